/*
 * Shows one message thread, fetched from a REST endpoint either by a single message id or by
 * subject id, in a RecyclerView whose rows expand to show the text and can be swiped to reveal a
 * delete button. onCreate reads the thread identity from the intent extras, binds the views and
 * starts one of two loaders, and each loader fills the shared notificacoes list and hands it to
 * setAdapter. Replies open a send screen for a result and trigger a reload, while menu actions
 * hand a result code back to the caller and close. When a JSON body carries a status outside 200
 * to 299, the request records a numeric code in requestToReload and asks AccessTokenUtilities for
 * a new token. onTokenChange then replays that request or sends the user to the login screen.
 */
package com.syrevan.PointFit;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LayoutRes.SwipeController;
import com.syrevan.LayoutRes.SwipeControllerButtonHandler;
import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.DownloadMessageMediaToCacheTask;
import com.syrevan.PointFit.library.LayoutUtilities;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that AccessTokenUtilities can call onTokenChange once a token
 * renewal started by one of the request handlers has finished.
 */
public class VirtualGymNotificationDetails extends AppCompatActivity implements TokenObserver{
    private RecyclerView listViewNotifications;
    private TextView textViewAssunto;
    private TextView textviewFinalizarTreino;
    /**
     * The thread's messages in display order. Both loaders build a fresh list here, the adapter
     * holds the same list object, and the delete handler and the swipe button read and remove
     * entries from it by adapter position.
     */
    private ArrayList<NotificationDetails> notificacoes;
    private CustomRecyclerViewAdapter adapter;

    /**
     * Message id and subject id of the thread, as passed by the caller. A subject id given as the
     * text "null" means the thread has no subject and is loaded by message id instead.
     */
    private String fk_idFuncionarioMensagens;
    private String fk_idFuncionarioMensagensAssunto;
    private String assunto;

    private String numSocioDestino;
    private String nomeSocioDestino;

    private String numFuncDestino;

    private String nicknameDestino;

    private LinearLayout responderLinearLayout;

    private String numSocioRemetente;
    private String nomeSocioRemetente;

    /**
     * Employee number of the logged-in user, read from shared preferences. It is empty when
     * nothing is stored, and it is sent with every delete request.
     */
    private String numFuncLogado;

    private String numFuncRemetente;

    /**
     * Only checked for null; sendResponseActivity forwards a fixed value whenever it is present.
     */
    private String funcParaSocio;

    private String toRead;

    private ProgressDialog progressDialog;

    /**
     * Chooses the icon of the archive menu item; the result code sent back is the same in both
     * cases.
     */
    private Boolean filtroArchives;

    private Subject mAccessTokenUtilities;

    /**
     * Names the request to repeat after a token renewal: 1 loads by message id, 2 loads by
     * subject, 3 marks as read, 4 deletes itemToReload on side typeToReload. Null means no renewal
     * is pending.
     */
    private Integer requestToReload = null;
    private NotificationDetails itemToReload;
    private String typeToReload;

    /**
     * The caller's read state for the thread; setNotificationAsReaded skips its request when this
     * is the text "1".
     */
    private String statusLeitura;

    /**
     * Created anew by setAdapter and used by the row click listeners to scroll. It is null until
     * the first load has succeeded.
     */
    LinearLayoutManager linearLayoutManager;

    SharedPreferences prefs;

    /**
     * Read from the extras with a default of 0. Only the value 1 makes the adapter show the
     * read-state label on the user's own messages.
     */
    int type = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_details);

        // Devices whose screen size class is large or extra large are locked to landscape, and
        // every smaller class is locked to portrait.
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // Every value below comes from the launching intent's extras. A missing string key gives
        // null, a missing int gives 0 and a missing boolean gives false.
        Bundle b = getIntent().getExtras();

        assunto = b.getString("assunto");
        fk_idFuncionarioMensagens = b.getString("fk_idFuncionarioMensagens");
        fk_idFuncionarioMensagensAssunto = b.getString("fk_idFuncionarioMensagensAssunto");

        numSocioDestino = b.getString("numSocioDestino");
        nomeSocioDestino = b.getString("nomeSocioDestino");

        numFuncDestino = b.getString("numFuncionarioDestino");
        nicknameDestino = b.getString("nicknameDestino");

        numSocioRemetente = b.getString("numSocioRemetente");
        nomeSocioRemetente = b.getString("nomeSocioRemetente");

        numFuncLogado = prefs.getString("numFuncionario", "");
        numFuncRemetente = b.getString("numFuncionarioRemetente");

        funcParaSocio = b.getString("funcParaSocio");

        toRead = b.getString("toRead");

        type = b.getInt("type");

        filtroArchives = b.getBoolean("filtroArchives");

        statusLeitura = b.getString("statusLeitura");

        // Must run before the setText calls below, because it is what assigns textViewAssunto and
        // the other view fields.
        importarAssets();

        // The subject id extra must be present, since equals is called on it directly. The text
        // "null" selects the load by message id; any other value selects the load by subject and
        // decodes the subject text for the header.
        if(fk_idFuncionarioMensagensAssunto.equals("null")){
            textViewAssunto.setText("Sem Assunto");

            getAllDetailsOfNotification();
        }else {
            textViewAssunto.setText(LayoutUtilities.decodeFromNonLossyAscii(assunto));

            getAllDetailsOfNotificationBySubject();
        }

        // The reply bar appears only for threads with a subject whose caller supplied a member
        // name or a nickname as the recipient.
        if((nomeSocioDestino != null || nicknameDestino != null) && !fk_idFuncionarioMensagensAssunto.equals("null")){
            responderLinearLayout.setVisibility(View.VISIBLE);
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The text view inside the reply bar starts the send screen for a result; onActivityResult
        // handles the answer.
        textviewFinalizarTreino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendResponseActivity(v);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The archive item switches between the unarchive and archive icons according to
     * filtroArchives. Returning true makes the menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.notifications_details_menu, menu);

        if(filtroArchives){
            menu.findItem(R.id.itemArchive).setIcon(R.drawable.unarchive);
        }else{
            menu.findItem(R.id.itemArchive).setIcon(R.drawable.archive);
        }

        return true;
    }

    /**
     * This screen never deletes, archives or marks anything itself. Each action sets a result code
     * with the extra "result_selected_item_Notifications" and finishes, which leaves the work to
     * the activity that started this one for a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        Integer id = item.getItemId();

        if(id ==  android.R.id.home){
            finish();
        }else if(id == R.id.itemDelete){
            // The confirmation cannot be dismissed with the back key, so the user must pick yes or
            // cancel. Only yes sets the delete result and closes the screen.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set title
            alertDialogBuilder.setTitle(R.string.eliminate_consersation_confirmation_dialog_title);

            // set dialog icon
            alertDialogBuilder.setIcon(android.R.drawable.ic_delete);

            // set dialog message
            alertDialogBuilder
                    .setMessage(R.string.eliminate_consersation_confirmation_dialog_message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("result_selected_item_Notifications", getString(R.string.title_Notifications));
                            setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_DELETE_NOTIFICATION, returnIntent);

                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }else if(id == R.id.itemArchive){
            // Same confirmation pattern as delete, but yes returns the archive result code
            // instead.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set title
            alertDialogBuilder.setTitle(R.string.archive_consersation_confirmation_dialog_title);

            // set dialog icon
            alertDialogBuilder.setIcon(android.R.drawable.ic_delete);

            // set dialog message
            alertDialogBuilder
                    .setMessage(R.string.archive_consersation_confirmation_dialog_message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("result_selected_item_Notifications", getString(R.string.title_Notifications));
                            setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_ARCHIVE_NOTIFICATION, returnIntent);

                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }else{
            // Marking as unread asks for no confirmation: the result is set and the screen
            // finishes at once. Every other id then goes to the superclass, whose answer becomes
            // the return value.
            if(id == R.id.itemMarkUnReaded){
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result_selected_item_Notifications", getString(R.string.title_Notifications));
                setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_MARK_UNREADED_NOTIFICATION, returnIntent);

                finish();
            }
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Loads the thread by message id. It shows a progress dialog, sends the message id, builds
     * NotificationDetails entries from the response, stores the count of unread entries in
     * preferences and shows the list. A token problem, a server-side failure flag or a transport
     * failure each take their own path below.
     */
    private void getAllDetailsOfNotification(){

        // Kept in a field because the response handlers and the token renewal both need to dismiss
        // it.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymNotificationDetails_3));

        // A new list for each call, so a reload or a retry replaces the old entries instead of
        // appending to them.
        notificacoes = new ArrayList<VirtualGymNotificationDetails.NotificationDetails>();
        RequestParams params = new RequestParams();

        params.put("fk_idFuncionarioMensagens",fk_idFuncionarioMensagens);

        // The token is read again before each request and stored in the shared static
        // RestClient.currentToken. When no token is stored, the text "accessToken" is sent
        // instead.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php?method=getAllNotificationDetails", params , new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";

                try {
                    // Every Java platform must support UTF-8, so the catch below is not expected
                    // to run; if it did, stringResponse would stay empty and both parses would
                    // fail.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // A "status" field outside 200 to 299, for example 401, is treated as an
                    // expired token. The activity registers as observer, records code 1 and starts
                    // the renewal, and parsing stops here. A body without "status", or with a
                    // value such as 200, continues to the normal parse.
                    if (jsonResponse != null && jsonResponse.has("status")) {
                        if(jsonResponse.getInt("status") <200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymNotificationDetails.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject( stringResponse );

                    // The success flag arrives as a string and is parsed as an int, where "0"
                    // means the server reported failure. A missing key throws JSONException, which
                    // the catch below handles by closing the progress dialog and leaving the list
                    // empty.
                    int verify =  Integer.parseInt(json.getString("successGetAllNotificationDetails"));

                    if (verify == 0){
                        progressDialog.dismiss();

                        showAlertDialogMessageOk(getString(R.string.no_comunication),getString(R.string.no_comunication_message));

                        // The OK button's own finish() closes the screen once the user has read
                        // the message.
                    }else{
                        JSONArray json_arrayData= new JSONObject(stringResponse).getJSONArray("getAllNotificationDetails");

                        // This local variable shadows the prefs field but opens the same
                        // preferences file.
                        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

                        NotificationDetails newNotif;
                        // Counts entries whose statusLeitura is "0". For example, statuses "1",
                        // "0", "0" give not = 2, which is stored as "2" under "numNotificacoes".
                        int not = 0;
                        for(int i=0; i < json_arrayData.length(); i++){
                            JSONObject json_data = json_arrayData.getJSONObject(i);

                            // org.json's getString turns a JSON null into the text "null", which
                            // is why the rest of this class compares fields against "null". Any
                            // missing key throws JSONException and aborts the whole list. This
                            // path never sets media, so media stays null and the adapter hides the
                            // thumbnail.
                            newNotif = new NotificationDetails(json_data.getString("id_funcionarios_mensagens"),
                                                               json_data.getString("data_registo"),
                                                                json_data.getString("mensagem"),
                                                                json_data.getString("numFuncionarioRemetente"),
                                                                json_data.getString("nicknameRemetente"),
                                                                json_data.getString("numFuncionarioDestino"),
                                                                json_data.getString("nicknameDestino"),
                                                                json_data.getString("numSocioRemetente"),
                                                                json_data.getString("nomeSocioRemetente"),
                                                                json_data.getString("numSocioDestino"),
                                                                json_data.getString("nomeSocioDestino"),
                                                                json_data.getString("statusLeitura"),
                                                                json_data.getString("fk_idFuncionarioMensagensAssunto"),
                                                                json_data.getString("deletedByRemetente"),
                                                                json_data.getString("deletedByDestino"));

                            notificacoes.add(newNotif);

                            if(json_data.getString("statusLeitura").equals("0")){
                                not++;
                            }
                        }

                        SharedPreferences.Editor editorPrefs = prefs.edit();

                        editorPrefs.putString("numNotificacoes", Integer.toString(not));

                        // commit writes synchronously, so the new unread count is stored before
                        // the list is shown.
                        editorPrefs.commit();

                        // Builds a new adapter and swipe helper around the freshly filled list.
                        setAdapter(notificacoes);

                        progressDialog.dismiss();
                    }
                }catch (JSONException e) {
                    progressDialog.dismiss();

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymNotificationDetails.this);

                // set title
                alertDialogBuilder.setTitle(R.string.warning);

                // set dialog icon
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

                // set dialog message
                alertDialogBuilder
                        .setMessage(R.string.no_comunication_message_try_again)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                //Tenta novamente a requisição
                                getAllDetailsOfNotification();
                            }
                        })
                        .setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                finish();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();

            }
        });
    }

    /**
     * Loads the thread by subject for the logged-in employee. It follows the same steps as the
     * load by message id but uses response code 2 for token renewal and also reads each entry's
     * attachment fields. It does not update the stored unread count.
     */
    private void getAllDetailsOfNotificationBySubject(){
        progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymNotificationDetails_3));

        notificacoes = new ArrayList<VirtualGymNotificationDetails.NotificationDetails>();
        RequestParams params = new RequestParams();

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        params.put("fk_idFuncionarioMensagensAssunto",fk_idFuncionarioMensagensAssunto);
        // The logged-in employee's number, or an empty string when none is stored.
        params.put("numFuncionario", prefs.getString("numFuncionario",""));

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php?method=getAllNotificationDetailsOfEmployeeBySubject", params , new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse != null && jsonResponse.has("status")) {
                        if(jsonResponse.getInt("status") <200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymNotificationDetails.this);
                            // Code 2 makes onTokenChange call this loader again after the renewal.
                            requestToReload = 2;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject( stringResponse );

                    int verify =  Integer.parseInt(json.getString("successGetAllNotificationDetailsOfEmployeeBySubject"));

                    if (verify == 0){
                        progressDialog.dismiss();

                        showAlertDialogMessageOk(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                    }else{
                        JSONArray json_arrayData= new JSONObject(stringResponse).getJSONArray("getAllNotificationDetailsOfEmployeeBySubject");

                        NotificationDetails newNotif;
                        for(int i=0; i < json_arrayData.length(); i++){
                            JSONObject json_data = json_arrayData.getJSONObject(i);

                            newNotif = new NotificationDetails(json_data.getString("id_funcionarios_mensagens"),
                                    json_data.getString("data_registo"),
                                    json_data.getString("mensagem"),
                                    json_data.getString("numFuncionarioRemetente"),
                                    json_data.getString("nicknameRemetente"),
                                    json_data.getString("numFuncionarioDestino"),
                                    json_data.getString("nicknameDestino"),
                                    json_data.getString("numSocioRemetente"),
                                    json_data.getString("nomeSocioRemetente"),
                                    json_data.getString("numSocioDestino"),
                                    json_data.getString("nomeSocioDestino"),
                                    json_data.getString("statusLeitura"),
                                    json_data.getString("fk_idFuncionarioMensagensAssunto"),
                                    json_data.getString("deletedByRemetente"),
                                    json_data.getString("deletedByDestino"));

                            // media and mediaType may hold comma-separated lists, and only the
                            // first element is kept. For example, "x,y" becomes "x".
                            String media = json_data.getString("media");
                            if(media.contains(",")){
                                media = media.split(",")[0];
                            }

                            String mediaTypeAux = json_data.getString("mediaType");
                            if(mediaTypeAux.contains(",")){
                                mediaTypeAux = mediaTypeAux.split(",")[0];
                            }

                            // The text "null" gives a null mediaType. Any other value that is not
                            // numeric throws NumberFormatException and stops the handler, since only
                            // JSONException is caught.
                            Integer mediaType = mediaTypeAux.equals("null") ? null : Integer.parseInt(mediaTypeAux);

                            // The text "null" becomes an empty string, and the adapter's isEmpty
                            // check then hides the thumbnail for that row.
                            if(!media.equals("null")){
                                newNotif.media = media;
                            }else{
                                newNotif.media = "";
                            }

                            newNotif.mediaType = mediaType;

                            notificacoes.add(newNotif);
                        }

                        setAdapter(notificacoes);

                        progressDialog.dismiss();
                    }
                }catch (JSONException e) {
                    progressDialog.dismiss();

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymNotificationDetails.this);

                // set title
                alertDialogBuilder.setTitle(R.string.warning);

                // set dialog icon
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

                // set dialog message
                alertDialogBuilder
                        .setMessage(R.string.no_comunication_message_try_again)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                //Tenta novamente a requisição
                                getAllDetailsOfNotificationBySubject();
                            }
                        })
                        .setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                finish();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });
    }

    /**
     * Only sends when the stored status is not "1". It marks by message id when the subject id is
     * null or the text "null", and otherwise by subject id.
     */
    private void setNotificationAsReaded(){

        if (!statusLeitura.equals("1")) {
            RequestParams params = new RequestParams();

            if (fk_idFuncionarioMensagensAssunto == null || fk_idFuncionarioMensagensAssunto.equals("null")) {
                params.put("fk_idFuncionarioMensagens", fk_idFuncionarioMensagens);
            } else {
                params.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
            }
            // Uses the same token handling as the loaders; a renewal records code 3 so
            // onTokenChange repeats this call.
            RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
            RestClient.get("apiUsers.php?method=setNotificationAsReaded", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    String stringResponse = "";

                    try {
                        stringResponse = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                    try {
                        JSONObject jsonResponse = new JSONObject(stringResponse);
                        if (jsonResponse != null && jsonResponse.has("status")) {
                            if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymNotificationDetails.this);
                                requestToReload = 3;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationDetails.this, getApplicationContext(), progressDialog);
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject json = new JSONObject(stringResponse);

                        // A non-zero flag sets the success result so the caller learns the thread
                        // changed. The screen stays open, and a zero flag changes nothing.
                        int verify = Integer.parseInt(json.getString("successSetNotificationAsReaded"));

                        if (verify != 0) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("result_selected_item_Notifications", getString(R.string.title_Notifications));
                            setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, returnIntent);
                        }
                    } catch (JSONException e) {
                        progressDialog.dismiss();

                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                }
            });
        }

    }

    /**
     * Binds the view fields from the layout set in onCreate. Nothing else in the class assigns
     * them, so it has to run before any of them is used.
     */
    public void importarAssets(){
        listViewNotifications = (RecyclerView) findViewById(R.id.listNotifications);

        responderLinearLayout = (LinearLayout) findViewById(R.id.responderLinearLayout);

        textViewAssunto = (TextView) findViewById(R.id.textViewAssunto);

        textviewFinalizarTreino = (TextView) findViewById(R.id.textviewFinalizarTreino);
    }

    /**
     * Shows a message whose OK button closes the screen. Unlike the other dialogs it is not marked
     * as non-cancelable, so the back key dismisses it and leaves the screen open.
     */
    private void showAlertDialogMessageOk(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymNotificationDetails.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Only a success result from the send screen counts. The thread is then reloaded with the same
     * branch choice as onCreate, and the success result is passed on to this screen's own caller.
     * Any other request or result code is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE) {
            if (resultCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS) {
                if(fk_idFuncionarioMensagensAssunto.equals("null")){
                    textViewAssunto.setText("Sem Assunto");

                    getAllDetailsOfNotification();
                }else {
                    textViewAssunto.setText(LayoutUtilities.decodeFromNonLossyAscii(assunto));

                    getAllDetailsOfNotificationBySubject();
                }

                Intent returnIntent = new Intent();
                returnIntent.putExtra("result_selected_item_Notifications", getString(R.string.title_Notifications));
                setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, returnIntent);
            }
        }
    }

    /**
     * Chooses the recipient extras for the reply. With an empty sender employee number, an empty
     * recipient employee number selects the member recipient and any other value the employee
     * recipient. With a non-empty sender number, a non-null recipient employee number selects the
     * employee recipient and null selects the member. The sender number must not be null, and in
     * the empty-sender branch neither may the recipient number, because equals is called on them.
     */
    public void sendResponseActivity(View v){
        Intent secondActivity = new Intent(getApplicationContext(),VirtualGymNotificationSendNew.class);

        if(numFuncRemetente.equals("")){
            if(numFuncDestino.equals("")){
                secondActivity.putExtra("numSocioDestino", numSocioDestino);
                secondActivity.putExtra("nomeSocioDestino", nomeSocioDestino);
                secondActivity.putExtra("numFuncionarioRemetente", numFuncRemetente);
            }else{
                secondActivity.putExtra("numFuncionarioDestino", numFuncDestino);
                secondActivity.putExtra("nicknameDestino", nicknameDestino);
                secondActivity.putExtra("numFuncionarioRemetente", numFuncRemetente);
            }
        }else{
            if(numFuncDestino != null){
                secondActivity.putExtra("numFuncionarioDestino", numFuncDestino);
                secondActivity.putExtra("nicknameDestino", nicknameDestino);
                secondActivity.putExtra("numFuncionarioRemetente", numFuncRemetente);
            }else{
                secondActivity.putExtra("numSocioDestino", numSocioDestino);
                secondActivity.putExtra("nomeSocioDestino", nomeSocioDestino);
                secondActivity.putExtra("numFuncionarioRemetente", numFuncRemetente);
            }
        }

        // Only the presence of the extra matters: the fixed value "paraSocio" is forwarded
        // whatever the original value was.
        if(funcParaSocio != null){
            secondActivity.putExtra("funcParaSocio","paraSocio");
        }

        // The subject id and text are forwarded unchanged, including the text "null" for threads
        // without a subject.
        secondActivity.putExtra("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
        secondActivity.putExtra("assunto", assunto);


        // onActivityResult matches the answer by this request code.
        startActivityForResult(secondActivity,ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE);
    }


    /**
     * One message of the thread. Every field holds the string that org.json returned, so JSON
     * nulls appear as the text "null". media and mediaType are set only by the load by subject:
     * media is then empty or one file reference, and mediaType is null when the server sent
     * "null".
     */
    public class NotificationDetails {
        public  String  id_funcionarios_mensagens,
                        data_registo,
                        mensagem,
                        numFuncionarioRemetente,
                        nicknameRemetente,
                        numFuncionarioDestino,
                        nicknameDestino,
                        numSocioRemetente,
                        nomeSocioRemetente,
                        numSocioDestino,
                        nomeSocioDestino,
                        statusLeitura,
                        fk_idFuncionarioMensagensAssunto,
                        deletedByRemetente,
                        deletedByDestino;

        public String media;
        public Integer mediaType;

        public NotificationDetails(String id_funcionarios_mensagens,
                                   String data_registo,
                                   String mensagem,
                                   String numFuncionarioRemetente,
                                   String nicknameRemetente,
                                   String numFuncionarioDestino,
                                   String nicknameDestino,
                                   String numSocioRemetente,
                                   String nomeSocioRemetente,
                                   String numSocioDestino,
                                   String nomeSocioDestino,
                                   String statusLeitura,
                                   String fk_idFuncionarioMensagensAssunto,
                                   String deletedByRemetente,
                                   String deletedByDestino) {

            this.id_funcionarios_mensagens = id_funcionarios_mensagens;
            this.data_registo = data_registo;
            this.mensagem = mensagem;
            this.numFuncionarioRemetente = numFuncionarioRemetente;
            this.nicknameRemetente = nicknameRemetente;
            this.numFuncionarioDestino = numFuncionarioDestino;
            this.nicknameDestino = nicknameDestino;
            this.numSocioRemetente = numSocioRemetente;
            this.nomeSocioRemetente = nomeSocioRemetente;
            this.numSocioDestino = numSocioDestino;
            this.nomeSocioDestino = nomeSocioDestino;
            this.statusLeitura = statusLeitura;
            this.fk_idFuncionarioMensagensAssunto = fk_idFuncionarioMensagensAssunto;
            this.deletedByRemetente = deletedByRemetente;
            this.deletedByDestino = deletedByDestino;
        }
    }

    /**
     * Shows each message as a row whose text can expand. lastposition and lastview remember the
     * expanded row, with -1 and null meaning none yet. Because items is the same list object as
     * notificacoes, removing from one is enough before notifyDataSetChanged.
     */
    public class CustomRecyclerViewAdapter extends  RecyclerView.Adapter<ViewHolder> {
        ArrayList<NotificationDetails> items;
        Context context;
        public int lastposition;
        public View lastview;

        public CustomRecyclerViewAdapter(ArrayList<NotificationDetails> items) { //Construtor do Adapter
            // The application context is used for preferences, the expand animation and the
            // thumbnail download.
            context = getApplicationContext();
            this.items = items;
            this.lastposition = -1;
            this.lastview = null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_notification_details, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Binds one message: the date subtitle, the message text with links, the optional
         * thumbnail, the sender label, the read state and the expand behaviour. Rows are recycled,
         * so each visibility is set again on every bind instead of relying on the inflated
         * default.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final NotificationDetails item = items.get(position);

            // Both formats use the device's default locale, so month names follow the system
            // language. If the date does not parse, the error is only printed and a recycled row
            // keeps its previous subtitle.
            SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat DATE_FORMAT2 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy '-' HH:mm");

            try {
                Date fdd = DATE_FORMAT.parse(item.data_registo);

                holder.itemTextViewSubTitle.setText(DATE_FORMAT2.format(fdd));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The stored text is decoded from non-lossy ASCII, extractUrls turns links into bold
            // anchors and newlines into line breaks, and Html.fromHtml renders the result.
            holder.itemTextViewMensagem.setText(Html.fromHtml(VirtualGymNotificationDetails.extractUrls(LayoutUtilities.decodeFromNonLossyAscii(item.mensagem))));

            // The attachment's thumbnail, downloaded to the device
            holder.imageExercise.setVisibility(item.media == null || item.media.isEmpty() ? View.GONE : View.VISIBLE);
            if (holder.imageExercise.getVisibility() == View.VISIBLE) {
                // Runs asynchronously with the thumbnail flag set and fills imageExercise when the
                // download finishes.
                DownloadMessageMediaToCacheTask thumbnail = new DownloadMessageMediaToCacheTask(null, null, holder.imageExercise, item, context);
                thumbnail.setThumbnail(true);
                thumbnail.execute();
            }

            SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

            // Hidden by default so that a recycled row does not keep the label of a previous own
            // message.
            holder.itemTextViewReadStatus.setVisibility(View.GONE);

            // Three sender/receiver shapes are handled: employee to employee, employee to member,
            // and member to employee.
            if(!item.numFuncionarioRemetente.equals("null") && !item.numFuncionarioDestino.equals("null")){
                // Messages sent by the logged-in employee are titled with the "me" string. When
                // type is 1 they also show one of two read-state strings, chosen by whether
                // statusLeitura is "1". A row that matches none of the three shapes keeps whatever
                // title its recycled view had.
                if(item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))){
                    holder.txtTitle.setText(R.string.me_label);
                    if(type == 1){
                        holder.itemTextViewReadStatus.setVisibility(View.VISIBLE);
                        if(item.statusLeitura.equals("1")){
                            holder.itemTextViewReadStatus.setText(R.string.VirtualGymNotificationDetails_1);
                        }else{
                            holder.itemTextViewReadStatus.setText(R.string.VirtualGymNotificationDetails_2);
                        }
                    }
                }else{
                    holder.txtTitle.setText(item.nicknameRemetente);
                }
            }else if(!item.numFuncionarioRemetente.equals("null") && !item.numSocioDestino.equals("null")){
                if(item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))){
                    holder.txtTitle.setText(R.string.me_label);
                    if(type == 1){
                        holder.itemTextViewReadStatus.setVisibility(View.VISIBLE);
                        if(item.statusLeitura.equals("1")){
                            holder.itemTextViewReadStatus.setText(R.string.VirtualGymNotificationDetails_1);
                        }else{
                            holder.itemTextViewReadStatus.setText(R.string.VirtualGymNotificationDetails_2);
                        }
                    }
                }else{
                    holder.txtTitle.setText(item.nicknameRemetente);
                }
            }else if(!item.numFuncionarioDestino.equals("null") && !item.numSocioRemetente.equals("null")){
                // In the member-to-employee shape the member's name is the title and no read state
                // is shown.
                holder.txtTitle.setText(item.nomeSocioRemetente);
            }

            // Final copy of the row view for the listener, compared against lastview to tell
            // whether another row is expanded.
            final View aux = holder.vi;

            // Tapping a row other than the last tapped one toggles its text, collapses the
            // previously expanded row and scrolls so the expanded text fits. Tapping the same
            // position again does nothing, since lastposition already equals it. position is the
            // value captured when the row was bound.
            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lastposition != position) {
                        if (holder.itemTextViewMensagem.getVisibility() == View.GONE) {
                            holder.itemTextViewMensagem.setVisibility(View.VISIBLE);

                            Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);

                            holder.itemTextViewMensagem.startAnimation(animation);
                        }else {
                            holder.itemTextViewMensagem.setVisibility(View.GONE);
                        }

                        if (lastview != null && lastview != aux) {
                            lastview.findViewById(R.id.itemTextViewMensagem).setVisibility(View.GONE);
                        }

                        // Collects the list's on-screen height and bottom, then the row's visible
                        // top and height. measure(0, 0) asks for the row's unconstrained natural
                        // height, which includes the text that has just been made visible.
                        Rect rectf = new Rect();
                        listViewNotifications.getGlobalVisibleRect(rectf);

                        int listHeight = rectf.height();

                        int listBottom = rectf.bottom;
                        int top = rectf.top;

                        rectf = new Rect();
                        holder.vi.getGlobalVisibleRect(rectf);

                        holder.vi.measure(0, 0);
                        int itemHeight = holder.vi.getMeasuredHeight();
                        int bottom = rectf.bottom;
                        int itemTop = rectf.top;
                        int itemCollapsedHeight = rectf.height();

                        //O tamanho do item não é mais que a lista
                        if ((listHeight > itemHeight) && position != items.size() - 1) {
                            if ((itemTop + itemHeight) > listBottom) {
                                linearLayoutManager.scrollToPositionWithOffset(position, listHeight - itemHeight);
                            }
                        } else {
                            linearLayoutManager.scrollToPositionWithOffset(position, itemCollapsedHeight);
                        }
                    }
                    // Updated on every tap, so a later tap on this same position is ignored until
                    // another row is tapped.
                    lastposition = position;
                    lastview = aux;
                }
            });

            // The first bind of the last message expands it while no row has been tapped. After
            // that, only the remembered position is shown expanded and every other row is
            // collapsed, which keeps recycled views from showing stale text.
            if (position == items.size() - 1 && lastview == null){
                holder.itemTextViewMensagem.setVisibility(View.VISIBLE);
                lastposition = position;
                lastview = holder.vi;
            } else if (position == lastposition) {
                holder.itemTextViewMensagem.setVisibility(View.VISIBLE);
                lastview = holder.vi;
            } else {
                holder.itemTextViewMensagem.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Finds the row's views once per inflated layout so that onBindViewHolder does not search for
     * them again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        ImageView imageExercise;
        View vi;
        RelativeLayout layout;
        TextView itemTextViewSubTitle;
        TextView itemTextViewMensagem;
        TextView itemTextViewReadStatus;

        public ViewHolder(View itemView) {
            super(itemView);
            vi = itemView;
            layout = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutExercises);
            imageExercise = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
            txtTitle = (TextView) vi.findViewById(R.id.itemTextViewTitle);
            itemTextViewSubTitle = (TextView) vi.findViewById(R.id.itemTextViewSubTitle);
            itemTextViewMensagem = (TextView) vi.findViewById(R.id.itemTextViewMensagem);
            itemTextViewReadStatus = (TextView) vi.findViewById(R.id.itemTextViewReadStatus);
        }
    }

    /**
     * A result of 1 means the renewal succeeded. The request named by requestToReload is then
     * repeated, and for a delete the saved item and side must both be non-null. Clearing
     * requestToReload afterwards keeps a later callback from repeating the request. Any other
     * result logs the user out: it drops the ListaPlanoTreino singleton, removes the stored
     * password, opens the login screen with FLAG_ACTIVITY_CLEAR_TOP and closes this screen.
     */
    @Override
    public void onTokenChange(Integer res) {
        if(res == 1){
            if(requestToReload != null){
                if(requestToReload != null) {
                    if (requestToReload == 1) {
                        getAllDetailsOfNotification();
                    }

                    if (requestToReload == 2) {
                        getAllDetailsOfNotificationBySubject();
                    }

                    if (requestToReload == 3) {
                        setNotificationAsReaded();
                    }

                    if (requestToReload == 4) {
                        if(itemToReload != null && typeToReload != null){
                            makeDeleteMessageRequest(itemToReload, typeToReload);
                        }

                        // Cleared whether or not the delete was replayed, so stale values cannot
                        // be reused by a later renewal.
                        itemToReload = null;
                        typeToReload = null;
                    }

                    requestToReload = null;
                }

                requestToReload = null;
            }
        }else{
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            prefs.edit().remove("password").commit();

            Intent loginScreen = new Intent(getApplicationContext(),VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }

    public static String extractUrls(String input)
    {
        List<String> result = new ArrayList<String>();
        String urlRegex =  "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        String wwwRegex = "((www.)+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";

        Pattern pattern = Pattern.compile(wwwRegex,Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);

        while (matcher.find())
        {
            result.add(input.substring(matcher.start(0), matcher.end(0)));
        }

        // Duplicates are dropped because String.replace already rewrites every occurrence of a
        // match; replacing the same text twice would prefix or wrap it twice.
        Set<String> hs = new HashSet<>();
        hs.addAll(result);
        result.clear();
        result.addAll(hs);

        for(String item : result){
            if(!item.contains("https://")){
                input = input.replace(item, "https://" + item);
            }
        }

        while(input.contains("https://https://") || input.contains("https://http://")){
            input = input.replace("https://https://", "https://");
            input = input.replace("https://http://", "http://");
        }

        result.clear();

        pattern = Pattern.compile(urlRegex,Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(input);

        while (matcher.find())
        {
            result.add(input.substring(matcher.start(0), matcher.end(0)));
        }

        hs = new HashSet<>();
        hs.addAll(result);
        result.clear();
        result.addAll(hs);



        for(String item : result){
            // The href value is written without quotes, and every occurrence of the URL in the
            // text is replaced at once.
            String replace = "<b><a href="+ item +">"+ item +"</a></b>";

            input = input.replace(item, replace);
        }

        input = input.replace("\n", "<br/>");

        return input;
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest integer. For example,
     * 5 dp at density 1.5 gives 7.5 + 0.5 = 8.0, which is 8 px.
     */
    protected int dp2px(int dp)
    {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale +0.5f);
    }

    /**
     * Replaces the adapter and the layout manager on every load, then attaches a swipe helper with
     * one trash button. The icon is scaled to 80 by 80 pixels and created with type 1, the only
     * type that HiddenMenuButton.onButtonClick acts on. The final scroll uses notificacoes rather
     * than the parameter; both callers pass that same list.
     */
    public void setAdapter(ArrayList<NotificationDetails> items){
        adapter = new CustomRecyclerViewAdapter(items);
        listViewNotifications.setAdapter(adapter);

        linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        listViewNotifications.setLayoutManager(linearLayoutManager);

        Bitmap trash = BitmapFactory.decodeResource(getResources(), R.drawable.trash);
        Bitmap resizedTrash = Bitmap.createScaledBitmap(trash, 80,80, false);

        HiddenMenuButton hiddenMenuButton = new HiddenMenuButton(ResourcesCompat.getColor(getResources(), R.color.hidden_button_color, null),resizedTrash,1);

        ArrayList<SwipeControllerButtonHandler> arrayList = new ArrayList<SwipeControllerButtonHandler>();
        arrayList.add(hiddenMenuButton);

        SwipeController controller  = new SwipeController(arrayList, 150);
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(controller);
        itemTouchhelper.attachToRecyclerView(listViewNotifications);

        linearLayoutManager.scrollToPositionWithOffset(notificacoes.size() - 1, 127);
    }

    /**
     * The swipe button's action. position indexes notificacoes, so it depends on the adapter and
     * that list holding the same entries in the same order.
     */
    class HiddenMenuButton extends com.syrevan.LayoutRes.HiddenMenuButton{
        public HiddenMenuButton(Integer color, Bitmap drawable, Integer type) {
            super(color, drawable, type);
        }

        @Override
        public void onButtonClick(int position) {
            NotificationDetails item = notificacoes.get(position);

            if(getType() == 1){
                //Apagar a mensagem

                //Descobrir se o Remetente é um funcionário ou Socio
                String type = "";

                // Works out which side of the message the logged-in employee is deleting:
                // "Remetente" for messages they sent and "Destino" for ones they received. An
                // employee-to-member message sent by someone else leaves type as an empty string,
                // and that empty value is still passed on.
                if(!item.numFuncionarioRemetente.equals("null") && !item.numFuncionarioDestino.equals("null")){
                    if(item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))){
                        type = "Remetente";
                    }else{
                        type = "Destino";
                    }
                }else if(!item.numFuncionarioRemetente.equals("null") && !item.numSocioDestino.equals("null")){
                    if(item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))){
                        type = "Remetente";
                    }
                }else if(!item.numFuncionarioDestino.equals("null") && !item.numSocioRemetente.equals("null")){
                    type = "Destino";
                }

                deleteMessage(item, type);
            }
        }
    }

    /**
     * Asks for confirmation in a dialog that cannot be dismissed with the back key. Only yes sends
     * the delete request; cancel closes the dialog and leaves the list untouched.
     */
    public void deleteMessage(final VirtualGymNotificationDetails.NotificationDetails item, final String type) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(R.string.VirtualGymNotificationDetails_4);

        // set dialog icon
        alertDialogBuilder.setIcon(android.R.drawable.ic_delete);

        // set dialog message
        alertDialogBuilder
                .setMessage(R.string.VirtualGymNotificationDetails_5)
                .setCancelable(false)
                .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        makeDeleteMessageRequest(item, type);
                    }
                })
                .setNegativeButton(R.string.cancel_label,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Deletes one side of a message on the server and updates the list. The message id, the side
     * ("Remetente", "Destino" or empty) and the logged-in employee number are sent. On a token
     * problem the item and side are saved with code 4 so that onTokenChange can send the same
     * delete again.
     */
    private void makeDeleteMessageRequest(final VirtualGymNotificationDetails.NotificationDetails item, final String type){
        progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymNotificationDetails_6));

        // Make RESTful webservice call using AsyncHttpClient object
        RequestParams params = new RequestParams();
        params.put("id_funcionarios_mensagens", item.id_funcionarios_mensagens);
        params.put("type", type);
        params.put("numFuncionario",numFuncLogado);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php?method=deleteNotificationOfClientOrEmployee", params , new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse != null && jsonResponse.has("status")) {
                        if(jsonResponse.getInt("status") <200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymNotificationDetails.this);
                            requestToReload = 4;
                            itemToReload = item;
                            typeToReload = type;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject( stringResponse );

                    int verify =  Integer.parseInt(json.getString("successDeleteNotificationOfClientOrEmployee"));

                    // A "0" flag leaves the list as it was and only shows a failure toast.
                    if (verify == 0){
                        progressDialog.dismiss();
                        Toast.makeText(VirtualGymNotificationDetails.this,R.string.VirtualGymNotificationDetails_7, Toast.LENGTH_LONG).show();
                    }else{
                        // NotificationDetails does not override equals, so this removes the very
                        // object that was swiped, not a look-alike entry.
                        notificacoes.remove(item);

                        adapter.notifyDataSetChanged();

                        progressDialog.dismiss();

                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("result_selected_item_Notifications", getString(R.string.title_Notifications));
                        // The success result tells the caller that the thread changed. Once the
                        // last message is gone, the screen closes.
                        setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, returnIntent);

                        Toast.makeText(VirtualGymNotificationDetails.this,R.string.VirtualGymNotificationDetails_8, Toast.LENGTH_LONG).show();

                        if(notificacoes.size() == 0){
                            finish();
                        }
                    }
                }catch (JSONException e) {
                    progressDialog.dismiss();

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                Toast.makeText(VirtualGymNotificationDetails.this,R.string.VirtualGymNotificationDetails_7, Toast.LENGTH_LONG).show();
            }
        });
    }

}
