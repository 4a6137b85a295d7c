/*
 * Shows one client's questionnaire history for a single questionnaire type, taking the client
 * number, sex and type from the launching intent. Each time the activity resumes it fetches the
 * history from the server and fills the ListView through an adapter that receives this activity as
 * its delete callback. A delete posts the record id to the server, then reloads the list. If
 * either server reply carries a status outside 200–299, the activity registers as a token
 * observer, saves which request to repeat in requestToReload, and asks AccessTokenUtilities for a
 * new token. onTokenChange then repeats that request, or ends the session and returns to login.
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
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.CustomListViewPhysicalEvaluationAdapter;
import com.syrevan.PointFit.library.Inquiry;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *Class that shows the inquiry history of a client.
 */
public class VirtualGymInquiryHistoryActivity extends AppCompatActivity implements
        TokenObserver, CustomListViewPhysicalEvaluationAdapter.EvaluationInterface {
    /**
     * Rebuilt empty at the start of every getHistoric call, so repeated loads replace the entries
     * instead of adding to them.
     */
    public List<Inquiry> inquiryList;
    private ProgressDialog progressDialog;
    private Integer numSocio;
    private SharedPreferences prefs;
    /**
     * 1 for "M", 2 for "F", 0 for any other value; stays null if neither the intent extras nor the
     * server reply give a sex.
     */
    private Integer sex;
    private ListView listViewPhyEval;
    private Integer numberOfEval;
    private Subject mAccessTokenUtilities;
    /**
     * Request to repeat after a token refresh: null means none, 1 reloads the history, 2 repeats
     * the delete of idAvaliacaoToReload.
     */
    private Integer requestToReload = null;
    /**
     * Id of the record whose delete is repeated when requestToReload is 2; cleared once that
     * repeat starts.
     */
    Integer idAvaliacaoToReload;
    private Integer fk_idTipoQuestionario;

    private void importAssets() {
        listViewPhyEval = (ListView) findViewById(R.id.listViewPhyEval);
        progressDialog = new ProgressDialog(this);
        numberOfEval = 0;
        // The same preferences file supplies the access token, numFuncionario and the stored
        // password used elsewhere in this class.
        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
    }

    /**
     *
     * @param savedInstanceState the savedInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.physical_evaluation);

        this.importAssets();

        // Masks out the screen size bits; large and extra-large screens are locked to landscape,
        // smaller ones to portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle b = getIntent().getExtras();
        // The extras must exist and hold "numSocio" as a numeric string; a missing or non-numeric
        // value makes parseInt throw and onCreate fails.
        numSocio = Integer.parseInt(b.getString("numSocio"));
        if (b.containsKey("sex")) {
            if (b.getString("sex").equals("M")) {
                sex = 1;
            } else if (b.getString("sex").equals("F")) {
                sex = 2;
            } else {
                sex = 0;
            }
        }
        // Bundle.getInt returns 0 when the key is absent, so the questionnaire type falls back to
        // 0.
        fk_idTipoQuestionario = b.getInt("idTipoQuestionario");
        String title = "Questionário";
        if (b.containsKey("title")) {
            title = b.getString("title");
        }
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.physical_evaluation_menu, menu);
        // Only the add entry of the shared evaluation menu applies here, so the image and graph
        // entries are hidden.
        menu.findItem(R.id.itemImagensCorporais).setVisible(false);
        menu.findItem(R.id.itemGraph).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();
        boolean b = false;

        // The action bar Up arrow just closes this screen rather than navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            b = true;
        } else {
            if (id == R.id.itemAddPhyEval) {
                Intent editPhyEvalActivity = new Intent(getApplicationContext(),
                        GenericWebView.class);
                // NEW_TASK is required because the activity is started from the application
                // context, not from an activity context.
                editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Both ids are passed as strings; appending "" turns them into text, so a null
                // client number becomes the text "null".
                editPhyEvalActivity.putExtra("numSocio", numSocio + "");
                editPhyEvalActivity.putExtra("fk_idTipoQuestionario", fk_idTipoQuestionario + "");
                getApplicationContext().startActivity(editPhyEvalActivity);

            }
            // Every item other than Up, including the add item, also goes to the superclass, and
            // its result is returned.
            b = super.onOptionsItemSelected(item);
        }


        return b;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes entries added in GenericWebView appear when the user
        // comes back.
        getHistoric();

    }

    private void getHistoric() {
        inquiryList = new ArrayList<Inquiry>();
        progressDialog.setMessage(getString(R.string.VirtualGymInquiryHistoryActivity_1));
        progressDialog.show();

        RequestParams params = new RequestParams();

        params.put("fk_numSocio", numSocio);
        params.put("fk_idTipoQuestionario", fk_idTipoQuestionario);
        // Sent as an empty string when no employee number is stored.
        params.put("fk_numFuncionario", prefs.getString("numFuncionario", ""));

        // set current token
        RestClient.currentToken = getSharedPreferences("com.ovg_manager",
                Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // The request is async, so both callbacks dismiss the progress dialog themselves before
        // handling the reply.
        RestClient.get("apiInquiries.php?method=getEvaluationInquiries", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                String stringResponse = "";
                try {
                    // UTF-8 is always available on Android, so the catch should not run; if it
                    // did, the empty string would fail JSON parsing below.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);

                    // A reply such as {"status":401} starts a token refresh and stops here;
                    // replies without a status field skip to normal parsing. Unparseable JSON is
                    // only logged here and then fails again below, which shows the
                    // no-communication dialog.
                    if (jsonResponse.has("status") && ((jsonResponse.getInt("status") < 200) || (jsonResponse.getInt("status") > 299))) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymInquiryHistoryActivity.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInquiryHistoryActivity.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);

                    // A missing "successGetEvaluationInquiries" key throws JSONException, which
                    // ends in the no-communication dialog.
                    if (Integer.valueOf(jsonResponse.getInt("successGetEvaluationInquiries")) == 1) {
                        // A sex sent by the server overrides the one taken from the intent extras
                        // and is applied to every row built below.
                        if (jsonResponse.has("sexo")) {
                            String sexo = jsonResponse.getString("sexo");

                            if (sexo.equals("M")) {
                                sex = 1;
                            } else if (sexo.equals("F")) {
                                sex = 2;
                            } else {
                                sex = 0;
                            }
                        }

                        // Defaults to an empty array, so a reply without the list gives an empty
                        // ListView rather than an error.
                        JSONArray getEvaluationInquiries = new JSONArray();
                        if (jsonResponse.has("getEvaluationInquiries")) {
                            getEvaluationInquiries = jsonResponse.getJSONArray("getEvaluationInquiries");
                        }

                        for (int i = 0; i < getEvaluationInquiries.length(); i++) {
                            JSONObject row = getEvaluationInquiries.getJSONObject(i);
                            // Only id, date, employee number and nickname come from the row; the
                            // last four arguments are fixed as three empty strings and 0.
                            Inquiry inquiry = new Inquiry(
                                    row.getInt("idQuestionarios"),
                                    row.getString("dataRegisto"),
                                    row.getInt("numFuncionario"),
                                    row.getString("nickname"),
                                    sex, "", "", "", 0);
                            inquiryList.add(inquiry);
                            numberOfEval++;
                        }

                        // Clears the old adapter before a fresh one is built around the new
                        // inquiryList.
                        listViewPhyEval.setAdapter(null);
                        CustomListViewPhysicalEvaluationAdapter customListViewPhysicalEvaluationAdapter =
                                new CustomListViewPhysicalEvaluationAdapter(getApplicationContext(),
                                        inquiryList, numSocio, VirtualGymInquiryHistoryActivity.this, fk_idTipoQuestionario);
                        listViewPhyEval.setAdapter(customListViewPhysicalEvaluationAdapter);

                    } else if (jsonResponse.has("message")) {
                        showAlertDialogMessage("Erro", jsonResponse.getString("message"));
                    } else {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Shared by both requests for errors and server messages; the Ok handler is empty, so the
     * button only closes the dialog.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     *this method test if the token is correct after calling generateAccessToken
     */
    @Override
    public void onTokenChange(Integer res) {
        // 1 means the new token was obtained; any other value is handled as a session that can no
        // longer be renewed.
        if (res == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getHistoric();
                } else if(requestToReload == 2) {
                    // The delete is repeated only when an id was saved; the id is then cleared.
                    if(idAvaliacaoToReload != null) {
                        delete(idAvaliacaoToReload);
                        idAvaliacaoToReload = null;
                    }
                }
            }
            // Reset even when nothing was pending, so a later token change does not replay an old
            // request.
            requestToReload = null;
        } else {
            //Clear the training plan singleton when the session finishes
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            SharedPreferences sP = getSharedPreferences("com.ovg_manager",
                    Context.MODE_PRIVATE);
            sP.edit().remove("password").commit();

            Intent returnToLogin = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            returnToLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(returnToLogin);
            finish();
        }
    }

    @Override
    public void delete(String title, String message, Integer idAvaliacao) {
        // The title and message are ignored; this activity deletes at once and shows no
        // confirmation of its own.
        delete(idAvaliacao);
    }


    /**
     * this method is to delete evaluation based on the idAvaliacao
     * @param idAvaliacao
     */
    public void delete(Integer idAvaliacao) {
        // The dialog stays open on a successful delete, because getHistoric shows it again with
        // its own message and closes it when the reload reply arrives.
        progressDialog.setMessage(getString(R.string.VirtualGymInquiryHistoryActivity_2));
        progressDialog.show();

        // set current token
        RestClient.currentToken = getSharedPreferences("com.ovg_manager",
                Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        // The body names the record by client, questionnaire type and record id; a JSONException
        // here is only logged and the request is still sent.
        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("fk_numSocio", numSocio);
            jsonInput.put("fk_idTipoQuestionario", fk_idTipoQuestionario);
            jsonInput.put("idQuestionarios", idAvaliacao);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        entity = new StringEntity(jsonInput.toString(), "UTF-8");

        // set current token
        RestClient.currentToken = getSharedPreferences("com.ovg_manager",
                Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        // Unlike getHistoric, this call sends a JSON POST body against Constants.BASE_URL instead
        // of query parameters.
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiInquiries.php?method=deleteClientInquiry", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);

                    // Works like the check in getHistoric, but also saves the id so onTokenChange
                    // can repeat this delete with the new token.
                    if (jsonResponse.has("status") && ((jsonResponse.getInt("status") < 200) || (jsonResponse.getInt("status") > 299))) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymInquiryHistoryActivity.this);
                        requestToReload = 2;
                        idAvaliacaoToReload = idAvaliacao;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInquiryHistoryActivity.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse1 = new JSONObject(stringResponse);

                    // A missing key throws JSONException, so a reply without it also ends in the
                    // no-communication dialog.
                    Integer successDeleteClientFile = jsonResponse1.getInt("successDeleteClientInquiry");

                    // On success any server message is shown with an empty title while the list
                    // reloads behind it.
                    if (successDeleteClientFile == 1) {

                        if (jsonResponse1.has("message")) {
                            showAlertDialogMessage("", jsonResponse1.getString("message"));
                        }
                        getHistoric();

                    } else {
                        // On failure the dialog is closed first, because no reload follows to
                        // close it.
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        if (jsonResponse1.has("message")) {
                            showAlertDialogMessage("Erro", jsonResponse1.getString("message"));
                        } else {
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] response, Throwable error) {
                // Network or HTTP errors give the generic no-communication message and do not
                // start a token refresh.
                if (progressDialog.isShowing()) progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }
}
