/*
 * Drives a screen that either closes a member's task or, in edit mode, reschedules it and saves
 * its notes. onCreate reads the launching intent's extras and sets which sections show: a check
 * code, a PT yes/no choice and a date/time row. It also marks the task on time or late against its
 * deadline. Tapping the finish row validates the form and calls closeTask, or editTask and then
 * updateObservations. When a response body carries a status outside 200–299, the method records
 * which request to replay, registers as a token observer and asks for a new token. onTokenChange
 * then replays that request or sends the user to login, and finishAction reports whether the
 * caller should refresh.
 */
package com.syrevan.PointFit;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymCloseTask extends  AppCompatActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, TokenObserver {
    /**
     * Seed values for the date and time pickers, filled by addDate and addTime from today or from
     * the text already shown.
     */
    int year;
    int month;
    int day;
    int hour;
    int minute;
    /**
     * Zero-padded pieces built by onDateSet and onTimeSet before they are joined into the date and
     * time labels.
     */
    String yearFinal;
    String monthFinal;
    String dayFinal;
    String hourFinal;
    String minuteFinal;

    /**
     * Member photo passed as a parcelable extra, read only in close mode; when it is null,
     * onCreate draws the default user photo instead.
     */
    Bitmap imagemBitmap;

    /**
     * Week key derived from the task date and stored under "reloadMounth" in preferences, so the
     * calendar can tell which week to reload.
     */
    private String weekCacheKey;
    private String observacoes;
    /**
     * Expected check code from the extras, compared with the typed text by the watcher and by the
     * click handler; it is read only in close mode.
     */
    private String codigo;
    /**
     * These three flags and codigoTarefaExiste are numeric strings where "1" shows a section; edit
     * mode forces all of them to "0".
     */
    private String dataHoraTarefaExiste;
    private String ptTarefaExiste;
    private String horaTarefa;

    private String dataTarefa;
    private String tipoTarefa;
    private String nomeUser;
    private String dataFinalTarefa;
    private String codigoTarefaExiste;

    /**
     * Task id kept as text; it is appended to the closeTask and updateDateTimeOfTask URLs and sent
     * in the addTaskObservation body.
     */
    String idTarefas;
    private int numSocio;

    private int idTipoTarefa;
    /**
     * Whatever the extras hold, onCreate replaces this with 6 (late) or 7 (on time) before
     * closeTask can send it.
     */
    private int idStatusTarefa;

    /**
     * Employee number parsed from preferences in onCreate; a missing value parses from the "0"
     * default to 0, and editTask sends it.
     */
    private Integer numFuncionario;
    private TextView textViewDataFinalizarTarefa;

    private boolean edit;

    /**
     * One dialog shared by all three requests and by the token refresh; each handler dismisses it
     * on its own exit paths.
     */
    private ProgressDialog progressDialog;

    // Observer Pattern
    private Subject mAccessTokenUtilities;
    /**
     * Which request to replay after a token refresh: 1 is closeTask, 2 is editTask, 3 is
     * updateObservations, and null means none is pending.
     */
    private Integer requestToReload = null;

    ImageView imageViewFotoUser;
    TextView textViewNumUser;
    EditText editTextCodigo;
    EditText editTextObservacoes;
    TextView textViewFinalTarefa;
    LinearLayout linearLayoutFinalizarTarefa;
    LinearLayout linearLayoutInfo;
    TextView textViewInfo;
    TextView textViewNomeUser;
    LinearLayout linearLayoutCodigo;
    TextView textViewData;
    TextView textViewHora;
    LinearLayout LinearLayoutRadioButtonPT;
    ImageView imageViewInfo;
    RadioButton radioSim;
    RadioButton radioNao;
    RelativeLayout relativeLayoutRadioButtonPT;
    ImageView imageViewVericaCodigo;
    RelativeLayout relativeLayoutCodigo;
    RelativeLayout close_task;
    TextView textViewNomeTarefa;


    /**
     * Order matters here: the layout must be set and importarAssets run before any view field is
     * used, and the flags must be set before the visibility checks parse them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.close_task);

        // The size bits are masked out and compared, so large and extra-large screens lock to
        // sensor landscape and smaller ones lock to portrait.
        if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //RETRATO
        }

        /** Importar Assets do Layout */
        importarAssets();

        // Every method reads this same private preference file, for the employee number, gym,
        // access token and the CloseTask flag.
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        numFuncionario = Integer.parseInt(prefs.getString("numFuncionario", "0"));

        // The launching intent must carry extras, since every value below is read through b.
        Bundle b = getIntent().getExtras();

        edit = b.getBoolean("edit");
        numSocio = b.getInt("numSocio");
        observacoes = b.getString("observacoes");
        nomeUser = b.getString("nome");

        dataFinalTarefa = b.getString("dataFinalTarefa");
        idTarefas = b.getString("idTarefa");
        tipoTarefa = b.getString("tipoTarefa");

        // Edit mode needs the task's date and time. Writing the week key with commit stores it
        // synchronously, before the screen can finish.
        if(edit == true){
            dataTarefa = b.getString("data_tarefa");
            // The calendar's cache key of the task's week.
            weekCacheKey = VirtualGymCalendarActivity.weekKey(dataTarefa);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("reloadMounth", weekCacheKey).commit();
            horaTarefa = b.getString("hora_tarefa");

            // INVISIBLE hides the deadline row and keeps its space in the layout.
            findViewById(R.id.linearLayoutDateFinal).setVisibility(View.INVISIBLE);
        }

        // Close mode stores a week key only when a task date was passed. It also reads the section
        // flags, the expected code and the type and status ids.
        if (edit == false) {

            if (b.containsKey("data_tarefa")) {
                dataTarefa = b.getString("data_tarefa");
                weekCacheKey = VirtualGymCalendarActivity.weekKey(dataTarefa);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("reloadMounth", weekCacheKey).commit();
            }
            codigoTarefaExiste = b.getString("codigoTarefa");
            ptTarefaExiste = b.getString("ptTarefa");
            dataHoraTarefaExiste = b.getString("dataHoraTarefa");
            codigo = b.getString("codigo");

            idTipoTarefa = b.getInt("idTipoTarefa");
            idStatusTarefa = b.getInt("idStatusTarefa");

            imagemBitmap =  (Bitmap)getIntent().getParcelableExtra("ImagemUser");
        } else {
            // Edit mode never passes these flags. Setting them to "0" lets Integer.parseInt below
            // succeed and keeps the code and PT sections hidden.
            codigoTarefaExiste = "0";
            dataHoraTarefaExiste = "0";
            ptTarefaExiste = "0";
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /** Set Title */
        if(edit == true) {
            getSupportActionBar().setTitle(R.string.VirtualGymCloseTask_1);
        } else {
            getSupportActionBar().setTitle(R.string.VirtualGymCloseTask_2);
        }


        if(edit == true ){
            linearLayoutInfo.setVisibility(View.INVISIBLE);
            //Make Edit Task
            textViewDataFinalizarTarefa.setText(R.string.VirtualGymCloseTask_3);

            // The server date arrives as yyyy-MM-dd and is shown as dd-MM-yyyy by reversing the
            // three dash-separated parts. The literal text "null" or a missing value shows "----",
            // which later checks treat as "not chosen".
            if(dataTarefa != null && !dataTarefa.equals("null")){
                textViewData.setText(dataTarefa.split("-")[2] + "-" + dataTarefa.split("-")[1] + "-" + dataTarefa.split("-")[0]);
            }else{
                textViewData.setText("----");
            }
            if(horaTarefa != null && !horaTarefa.equals("null")){
                // Only hours and minutes are kept, so "09:30:00" shows as "09:30", which is the
                // form addTime and the senders split or append to.
                textViewHora.setText(horaTarefa.split(":")[0] + ":" + horaTarefa.split(":")[1]);
            }else{
                textViewHora.setText("----");
            }
        } else {
            textViewDataFinalizarTarefa.setText(R.string.VirtualGymCloseTask_4);
        }


        // A name sent as the literal text "null" is shown as empty.
        if(nomeUser.equals("null")){
            textViewNomeUser.setText("");
        } else {
            textViewNomeUser.setText(nomeUser);
        }

        // The fallback resource must be a bitmap drawable for this cast to succeed; either image
        // is clipped to a circle.
        if(imagemBitmap == null) {
            Drawable myDrawable = getResources().getDrawable(R.drawable.userphoto);
            Bitmap userPhoto = ((BitmapDrawable) myDrawable).getBitmap();
            imageViewFotoUser.setImageBitmap(getRoundedShape(userPhoto));
        } else {
            imageViewFotoUser.setImageBitmap(getRoundedShape(imagemBitmap));
        }


        // Código
        if(Integer.parseInt(codigoTarefaExiste) == 1 && edit == false ){
            // The code row shows only in close mode when the code flag is "1", and the PT row
            // follows the same rule. The date/time row shows when its flag is "1" or in edit mode.
            relativeLayoutCodigo.setVisibility(View.VISIBLE);
            editTextCodigo.setVisibility(View.VISIBLE);
        }else{
            relativeLayoutCodigo.setVisibility(View.GONE);
            editTextCodigo.setVisibility(View.GONE);
        }
        // Check Pt
        if(Integer.parseInt(ptTarefaExiste) == 1 && edit == false ){
            LinearLayoutRadioButtonPT.setVisibility(View.VISIBLE);
        }else{
            LinearLayoutRadioButtonPT.setVisibility(View.GONE);
        }
        // Avaliação - Data
        if(Integer.parseInt(dataHoraTarefaExiste) == 1 || edit == true ){
            textViewNomeTarefa.setText(tipoTarefa);
            // This row's visibility is the switch used later: the click handler requires a date
            // and time only while it is visible, and closeTask sends dataAvaliacao only then.
            linearLayoutCodigo.setVisibility(View.VISIBLE);

        }else{
            linearLayoutCodigo.setVisibility(View.GONE);
        }

        // The member number is shown with a "Nº " prefix.
        textViewNumUser.setText("Nº "+numSocio);

        // Notes given as the literal text "null" or as empty start the field blank.
        if(observacoes.equals("null") || observacoes.length() <= 0){
            editTextObservacoes.setText("");
        }else{
            editTextObservacoes.setText(observacoes);
        }


        // Today is formatted and then parsed back through the same yyyy-MM-dd formatter, which
        // drops the time of day. The comparison is therefore date against date.
        Calendar c = Calendar.getInstance();
        Date currentDate = c.getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(currentDate);

        Date currentDateFormated = null;
        Date dataFinaltarefa = null;
        try {
            currentDateFormated = df.parse(formattedDate);
            // dataFinalTarefa must parse as yyyy-MM-dd; the after() call below needs both dates to
            // be set.
            dataFinaltarefa = df.parse(dataFinalTarefa);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        // after() is strict, so a deadline equal to today counts as on time (status 7), and only a
        // later day gives late (status 6).
        if(currentDateFormated.after(dataFinaltarefa)){
            textViewInfo.setText(R.string.textViewForaPrazo);
            imageViewInfo.setImageResource(R.drawable.icon_imc_orange);
            idStatusTarefa = 6;
        }else{
            textViewInfo.setText(R.string.textViewDentroPrazo);
            imageViewInfo.setImageResource(R.drawable.icon_imc_green);
            idStatusTarefa = 7;
        }

        textViewFinalTarefa.setText(dataFinalTarefa);

        // The tick or cross next to the code field is refreshed on every edit, by comparing the
        // full text with the expected code.
        editTextCodigo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(codigo.equals(editTextCodigo.getText().toString())){
                    imageViewVericaCodigo.setImageResource(R.drawable.check_2);
                }else{
                    imageViewVericaCodigo.setImageResource(R.drawable.not_check_2);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Edit mode goes straight to editTask, which checks the date itself. In close mode, a
        // visible code must match before the date and time are checked. A hidden code field skips
        // that test, and each branch ends in closeTask or a toast.
        linearLayoutFinalizarTarefa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(edit == true) {
                    editTask();
                } else if(editTextCodigo.getVisibility() == View.VISIBLE && codigo.equals(editTextCodigo.getText().toString()) == true){
                    imageViewVericaCodigo.setImageResource(R.drawable.check_2);
                    if(textViewData.getText().toString().contains("----") && linearLayoutCodigo.getVisibility() == View.VISIBLE) {
                        Toast.makeText(getBaseContext(), R.string.VirtualGymCloseTask_6, Toast.LENGTH_SHORT).show();
                    }else if (textViewHora.getText().toString().contains("----") && linearLayoutCodigo.getVisibility() == View.VISIBLE) {
                        Toast.makeText(getBaseContext(), R.string.VirtualGymCloseTask_7, Toast.LENGTH_SHORT).show();
                    }else {
                        closeTask();
                    }
                }else if(editTextCodigo.getVisibility() == View.VISIBLE && codigo.equals(editTextCodigo.getText().toString()) == false){
                    imageViewVericaCodigo.setImageResource(R.drawable.not_check_2);
                    Toast.makeText(getBaseContext(), R.string.VirtualGymCloseTask_5, Toast.LENGTH_SHORT).show();
                }else if(textViewData.getText().toString().contains("----") && linearLayoutCodigo.getVisibility() == View.VISIBLE) {
                    Toast.makeText(getBaseContext(), R.string.VirtualGymCloseTask_6, Toast.LENGTH_SHORT).show();
                }else if (textViewHora.getText().toString().contains("----") && linearLayoutCodigo.getVisibility() == View.VISIBLE) {
                    Toast.makeText(getBaseContext(), R.string.VirtualGymCloseTask_7, Toast.LENGTH_SHORT).show();
                }else {
                    closeTask();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        boolean verifica = false;

        // An empty notes field and an untouched form exit at once with result 602. Any entered
        // data first asks for confirmation. Because the time test is not tied to the row's
        // visibility, any time other than "----" also asks. Only one dialog is opened, even when
        // both conditions are true.
        if (editTextObservacoes.getText().toString().equals("")) {
            if (editTextCodigo.getVisibility() == View.VISIBLE && editTextCodigo.getText().toString().equals("") == false) {
                verifica = true;
                voltarAtras();
            } else if ((linearLayoutCodigo.getVisibility() == View.VISIBLE && textViewData.getText().toString().contains("----") == false) ||
                    textViewHora.getText().toString().contains("----") == false) {
                verifica = true;
                voltarAtras();
            }
        } else {
            verifica = true;
            voltarAtras();
        }
        if (verifica == false) {
            finishAction(false);
        }
    }


    /**
     * The result code tells the caller whether its data changed; true is used only after a
     * successful close or after the edit flow's final dialog.
     */
    public void finishAction(Boolean update) {
        if(update == true){
            setResult(ConstantsNew.WEB_CLOSE_TASK_RESPONSE_UPDATE,
                    new Intent());
        } else {
            setResult(ConstantsNew.WEB_CLOSE_TASK_RESPONSE_NO_UPDATE,
                    new Intent());
        }
        finish();
    }


    /**
     * Gives the whole days from the chosen date's midnight to now. Integer division truncates
     * toward zero. At 15:00, a date two days ahead gives 33 hours, which is 1, and today's date
     * gives minus 15 hours, which is 0.
     */
    public String calcularDifDias(){

        String strThatDay = textViewData.getText().toString();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        Date d = null;
        try {
            // textViewData must hold dd-MM-yyyy; a failed parse leaves d null, and setTime then
            // throws. closeTask calls this only while the date row is visible, inside its
            // catch-all.
            d = formatter.parse(strThatDay);//catch exception
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar thatDay = Calendar.getInstance();
        thatDay.setTime(d);

        Calendar today = Calendar.getInstance(); //Today

        long days = (thatDay.getTimeInMillis() - today.getTimeInMillis()) / (24 * 60 * 60 * 1000);

        return  String.valueOf(days);
    }



    /**
     * Builds and posts the close-task body. The dialog stays visible until a response arrives, the
     * PT answer is missing, or building the body fails.
     */
    public void closeTask(){
        // A new dialog is shown when none exists or the previous one was dismissed, so a replay
        // after a token refresh shows it again.
        if (progressDialog == null)
            progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymCloseTask_8));
        if (!progressDialog.isShowing())
            progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymCloseTask_8));

        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        try {

            // The type and status ids are sent as strings and the member number as a number. The
            // status is the 6 or 7 worked out in onCreate.
            jsonParams.put("fk_idTipoTarefa", String.valueOf(idTipoTarefa));
            jsonParams.put("fk_idStatusTarefa",String.valueOf(idStatusTarefa));
            jsonParams.put("fk_numSocio", numSocio);
            jsonParams.put("observacoes",editTextObservacoes.getText().toString());
            // The current gym comes from preferences, with an empty string when it is not set.
            jsonParams.put("ginasio", prefs.getString("ginasioActual", ""));

            // The code goes only when the code flag is "1", which is never the case in edit mode.
            if(Integer.parseInt(codigoTarefaExiste) == 1){
                jsonParams.put("codigo", codigo);
            }

            // While the PT row is visible an answer is required. With neither radio checked, the
            // dialog is dismissed, a toast is shown and no request is sent.
            if(LinearLayoutRadioButtonPT.getVisibility() == View.VISIBLE) {
                boolean isPt;
                // Check which radio button was clicked
                if (radioSim.isChecked()) {
                    isPt = true;
                } else {
                    if (!radioNao.isChecked()) {
                        progressDialog.dismiss();
                        Toast.makeText(getBaseContext(), R.string.VirtualGymCloseTask_9, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    isPt = false;
                }

                if(isPt == true) {
                    jsonParams.put("isPT", "1");
                }else{
                    jsonParams.put("isPT", "0");
                }
            }

            // The shown dd-mm-yyyy date is rewritten as yyyy-mm-dd and joined with the time plus
            // ":00" seconds, so "09:30" is sent as "09:30:00".
            if(linearLayoutCodigo.getVisibility() == View.VISIBLE) {
                DateFormat inputFormat = new SimpleDateFormat("yyyy-mm-dd");
                DateFormat outputFormat = new SimpleDateFormat("dd-mm-yyyy");

                String inputDateStr = textViewData.getText().toString();
                String inputHourStr = textViewHora.getText().toString()+":00";

                Date date = outputFormat.parse(inputDateStr);
                String outputDateStr = inputFormat.format(date);

                jsonParams.put("dataAvaliacao", outputDateStr+" "+inputHourStr);
                // The day difference is sent as a string from calcularDifDias.
                jsonParams.put("diferencaDias", calcularDifDias());
            }

            // A failure anywhere above is logged, the dialog is dismissed and no request is
            // sent.
            entity = new StringEntity(jsonParams.toString(),"UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
            progressDialog.dismiss();
            return;
        }

        // The static token in RestClient is refreshed from preferences before each request; a
        // missing token falls back to the literal "accessToken".
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");

        // The employee number (default " - ") and the task id travel in the query string, and the
        // JSON body carries the rest.
        RestClient.postJson(this, Constants.BASE_URL,
                "apiTasks.php?method=closeTask&numFuncionario="+prefs.getString("numFuncionario", " - ")+"&idTarefa="+idTarefas, entity,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {
                        String stringResponse = "";
                        try {
                            // The body is decoded as UTF-8. If decoding fails, the string stays
                            // empty, and both parses below then fail.
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            // A body status outside 200–299 means the token must be renewed. The
                            // request is marked as 1, this screen registers as an observer, and
                            // the dialog is handed to the refresh so onTokenChange can replay
                            // closeTask.
                            if(jsonResponse.has("status") && ( jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299 ) ){
                                // Generate the token for updating the data
                                // Set he callback to the request to be reloaded
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymCloseTask.this);
                                requestToReload = 1;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymCloseTask.this,
                                        getApplicationContext(), progressDialog);
                                return;
                            }
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }


                        try {
                            JSONObject data = new JSONObject(stringResponse);
                            // successCloseTask arrives as a string and is parsed, so "1" counts as
                            // success. Success stores CloseTask=SIM and finishes with the update
                            // result.
                            if(Integer.parseInt(data.getString("successCloseTask")) == 1) {
                                progressDialog.dismiss();
                                prefs.edit().putString("CloseTask", "SIM").commit();
                                finishAction(true);
                            }else{
                                // On refusal the screen stays open and shows the server's
                                // errorMessage; the error dialog's OK only closes itself.
                                progressDialog.dismiss();


                                showAlertDialogError(getString(R.string.VirtualGymCloseTask_15),
                                        data.getString("errorMessage"));
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] errorResponse, Throwable e) {
                        // On a transport failure the dialog is dismissed and the screen stays open
                        // with no message, so the user can tap finish again.
                        progressDialog.dismiss();
                    }

                });
    }



    /**
     * Reschedules the task. On success it chains into updateObservations, and that call closes the
     * screen. date2 is null when the date is "----", and then no request is sent.
     */
    public void editTask(){
        if (progressDialog == null)
            progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymCloseTask_10));
        if (!progressDialog.isShowing())
            progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymCloseTask_10));

        Date date2 = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-mm-yyyy");
        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-mm-dd");
        try {
            date2 = simpleDateFormat.parse(textViewData.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date2 == null) {
            progressDialog.dismiss();
            Toast.makeText(getBaseContext(), R.string.VirtualGymCloseTask_6, Toast.LENGTH_SHORT).show();
            return;
        }
        // The shown date is rewritten as yyyy-mm-dd, and the time label is sent as it stands plus
        // ":00".
        String newDate = simpleDateFormat2.format(date2);
        String newHour = textViewHora.getText().toString();

        JSONObject jsonParams = new JSONObject();

        try {
            jsonParams.put("dataTarefa", newDate);
            jsonParams.put("horaTarefa", newHour+":00");
            // The employee number goes in the body here, while closeTask puts it in the URL.
            jsonParams.put("numFuncionario", numFuncionario);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        // The JSON text is encoded as UTF-8; a failure in the puts above still sends whatever
        // fields were added.
        entity = new StringEntity(jsonParams.toString(),"UTF-8");
        /** Setup the Token */
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        // The task id is the only query parameter, and the date, time and employee travel in the
        // body.
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTasks.php?method=updateDateTimeOfTask&idTarefa="+idTarefas, entity , new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] response) {

                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if(jsonResponse.has("status") && ( jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299 ) ){
                        // Generate the token for updating the data
                        // Set he callback to the request to be reloaded
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCloseTask.this);
                        // A replay code of 2 makes onTokenChange call editTask again, which
                        // reparses the shown date and rebuilds the body.
                        requestToReload = 2;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymCloseTask.this,
                                getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    Integer res = jsonResponse.getInt("successUpdateDateTimeOfTask");
                    if (res == 1) {
                        // Success keeps the dialog showing and chains straight into
                        // updateObservations, which dismisses it and closes the screen.
                        updateObservations();

                    } else {
                        // The server's errorMessage goes to the shared message dialog, whose OK
                        // still finishes the screen.
                        String errorMessage = jsonResponse.getString("errorMessage");
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        showAlertDialogMessage(getString(R.string.update_label).toUpperCase(),
                                             errorMessage, false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showAlertDialogMessage(getString(R.string.update_label).toUpperCase(),
                            getString(R.string.VirtualGymCloseTask_11), false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                // Transport failure also ends in the message dialog, so the screen finishes after
                // OK whatever the outcome.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                showAlertDialogMessage(getString(R.string.update_label).toUpperCase(),
                        getString(R.string.VirtualGymCloseTask_11), false);
            }

        });

    }

    /**
     * Posts the notes for the task as the last step of edit mode and always ends in the message
     * dialog or a token refresh.
     */
    public void updateObservations(){

        JSONObject jsonParams = new JSONObject();

        String observacao;
        if(editTextObservacoes.getText().toString() == null && editTextObservacoes.getText().toString().equals("")){
            observacao = "";
        }else{
            observacao = editTextObservacoes.getText().toString();
        }
        // The employee number is read again from preferences here, with "0" as the default,
        // instead of from the field set in onCreate.
        Integer fk_numFuncionario = Integer.parseInt(getApplicationContext().getSharedPreferences("com.ovg_manager", MODE_PRIVATE).
                getString("numFuncionario", "0"));


        try {
            jsonParams.put("idTarefas", idTarefas);
            jsonParams.put("observacoes", observacao);
            jsonParams.put("fk_numFuncionario", fk_numFuncionario);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        entity = new StringEntity(jsonParams.toString(),"UTF-8");


        /** Setup the Token */
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        // The task id, notes and employee number all travel in the body, and no query parameters
        // are added.
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTasks.php?method=addTaskObservation", entity , new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] response) {
                // The dialog is dismissed as soon as any response arrives, before the token check
                // runs.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if(jsonResponse.has("status") && ( jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299 ) ){
                        // Generate the token for updating the data
                        // Set he callback to the request to be reloaded
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCloseTask.this);
                        // A replay code of 3 makes onTokenChange resend the current notes.
                        requestToReload = 3;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymCloseTask.this,
                                getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    int res = jsonResponse.getInt("successAddTaskObservation");

                    // successAddTaskObservation is read as an int. The value 1 shows the success
                    // text and any other value shows the failure text, and both reach the same
                    // dialog.
                    if (res == 1) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        showAlertDialogMessage(getString(R.string.VirtualGymCloseTask_12),
                                getString(R.string.VirtualGymCloseTask_13), true);

                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        showAlertDialogMessage(getString(R.string.VirtualGymCloseTask_12),
                                getString(R.string.VirtualGymCloseTask_14), false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showAlertDialogMessage(getString(R.string.VirtualGymCloseTask_12),
                            getString(R.string.VirtualGymCloseTask_14), false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                showAlertDialogMessage(getString(R.string.VirtualGymCloseTask_12),
                        getString(R.string.VirtualGymCloseTask_14), false);
            }

        });

    }


    /**
     * Opens a date picker seeded with today, or with the shown date once one has been chosen; the
     * choice is written back by onDateSet.
     */
    public void addDate(View view){
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        // "----" holds dashes too, so it is excluded explicitly before the parts are parsed as
        // day, month and year.
        if(textViewData.getText().toString().contains("-") && !textViewData.getText().toString().equals("----")) {
            String dateSplit[] = textViewData.getText().toString().split("-");
            day = Integer.parseInt(dateSplit[0]);
            // The label's month is 1-based and the picker's is 0-based, so "03" becomes 2.
            month = Integer.parseInt(dateSplit[1]) - 1;
            year = Integer.parseInt(dateSplit[2]);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, this, year, month, day);
        // The earliest selectable day is now, so no past date can be picked.
        datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Opens a time picker seeded with now, or with the shown HH:mm once a time exists. onTimeSet
     * writes the result.
     */
    public void addTime(View view){
        Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        // "----" has no colon, so it falls back to the current time.
        if(textViewHora.getText().toString().contains(":")) {
            String hourSplit[] = textViewHora.getText().toString().split(":");
            hour = Integer.parseInt(hourSplit[0]);
            minute = Integer.parseInt(hourSplit[1]);
        }
        // The clock style follows the device's 24-hour setting.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, this, hour, minute,
                android.text.format.DateFormat.is24HourFormat(this));
        timePickerDialog.show();
    }


    /**
     * Runs the same confirmation rules as onBackPressed for any menu item, including the Up arrow
     * enabled in onCreate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // take action and return true if resource of item matched
        boolean verifica = false;
        if (editTextObservacoes.getText().toString().equals("")) {
            if (editTextCodigo.getVisibility() == View.VISIBLE && editTextCodigo.getText().toString().equals("") == false) {
                verifica = true;
                voltarAtras();
            } else if ((linearLayoutCodigo.getVisibility() == View.VISIBLE && textViewData.getText().toString().contains("----") == false) ||
                    textViewHora.getText().toString().contains("----") == false) {
                verifica = true;
                voltarAtras();
            }
        } else {
            verifica = true;
            voltarAtras();
        }
        if (verifica == false) {
            finishAction(false);
        }
        // Returning true marks every menu selection as handled.
        return true;
    }

    /**
     * Asks before discarding entered data; yes finishes with the no-update result, and no just
     * closes the dialog and leaves the form as it is.
     */
    public void voltarAtras(){
        new AlertDialog.Builder(this)
                .setTitle(R.string.warning)
                .setMessage(R.string.VirtualGymCloseTask_16)
                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishAction(false);
                    }
                })

                        // A null listener allows the button to dismiss the dialog and take no further action.
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Returns a new bitmap the same size as the input, with everything outside a centred circle
     * left transparent.
     */
    public Bitmap getRoundedShape(Bitmap scaleBitmapImage) {
        int targetWidth = scaleBitmapImage.getWidth();
        int targetHeight = scaleBitmapImage.getHeight();
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth,
                targetHeight,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        // The circle is centred at ((w-1)/2, (h-1)/2) and its radius is half the shorter side. A
        // 100x80 image gives centre (49.5, 39.5) and radius 40, so strips at the left and right
        // edges are cut away.
        path.addCircle(((float) targetWidth - 1) / 2,
                ((float) targetHeight - 1) / 2,
                (Math.min(((float) targetWidth),
                        ((float) targetHeight)) / 2),
                Path.Direction.CCW);

        canvas.clipPath(path);
        Bitmap sourceBitmap = scaleBitmapImage;
        // The source and target rectangles are the same size, so the image is drawn 1:1 inside the
        // clip.
        canvas.drawBitmap(sourceBitmap,
                new Rect(0, 0, sourceBitmap.getWidth(),
                        sourceBitmap.getHeight()),
                new Rect(0, 0, targetWidth, targetHeight), null);
        return targetBitmap;
    }


    /**
     * Binds every view field by id; it must run after setContentView and before onCreate touches
     * any of these fields.
     */
    public void importarAssets(){
        imageViewFotoUser = (ImageView) findViewById(R.id.imageViewFotoUser);
        textViewNumUser = (TextView) findViewById(R.id.textViewNumUser);
        editTextCodigo = (EditText) findViewById(R.id.editTextCodigo);
        editTextObservacoes = (EditText) findViewById(R.id.editTextObservacoes);
        textViewFinalTarefa = (TextView) findViewById(R.id.textViewFinalTarefa);
        textViewInfo = (TextView) findViewById(R.id.textViewInfo);
        linearLayoutFinalizarTarefa = (LinearLayout) findViewById(R.id.linearLayoutFinalizarTarefa);
        linearLayoutInfo = (LinearLayout)findViewById(R.id.linearLayoutInfo);
        textViewNomeUser = (TextView) findViewById(R.id.textViewNomeUser);
        linearLayoutCodigo = (LinearLayout)findViewById(R.id.linearLayoutCodigo);
        textViewData = (TextView) findViewById(R.id.textViewData);
        textViewHora = (TextView) findViewById(R.id.textViewHora);
        LinearLayoutRadioButtonPT = (LinearLayout) findViewById(R.id.LinearLayoutRadioButtonPT);
        imageViewInfo = (ImageView) findViewById(R.id.imageViewInfo);
        radioSim = (RadioButton) findViewById(R.id.radioSim);
        radioNao = (RadioButton) findViewById(R.id.radioNao);
        imageViewVericaCodigo = (ImageView) findViewById(R.id.imageViewVericaCodigo);
        relativeLayoutCodigo = (RelativeLayout) findViewById(R.id.relativeLayoutCodigo);
        close_task = (RelativeLayout) findViewById(R.id.close_task);
        relativeLayoutRadioButtonPT = (RelativeLayout) findViewById(R.id.relativeLayoutRadioButtonPT);
        textViewNomeTarefa = (TextView) findViewById(R.id.textViewNomeTarefa);
        textViewDataFinalizarTarefa = (TextView) findViewById(R.id.textViewDataFinalizarTarefa);
    }

    /**
     * The picker's month is 0-based, so one is added, and month and day are padded to two digits.
     * Month 2 with day 7 becomes "07-03-" followed by the year.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        yearFinal = String.valueOf(year);
        if((month+1) < 10){
            monthFinal = "0"+(month+1);
        }else{
            monthFinal = String.valueOf(month+1);
        }
        if(dayOfMonth < 10){
            dayFinal ="0"+dayOfMonth;
        }else{
            dayFinal = String.valueOf(dayOfMonth);
        }

        // The dd-MM-yyyy form matches what addDate, calcularDifDias, closeTask and editTask parse.
        textViewData.setText(dayFinal + "-" + monthFinal + "-" + yearFinal);
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {


        // Both parts are padded to two digits, so 9 and 5 give "09:05", the form addTime splits on
        // the colon.
        if(hourOfDay < 10 ){
            hourFinal = "0"+hourOfDay;
        }else{
            hourFinal = String.valueOf(hourOfDay);
        }

        if(minute < 10){
            minuteFinal = "0"+minute;
        }else{
            minuteFinal = String.valueOf(minute);
        }

        textViewHora.setText(hourFinal + ":" + minuteFinal);
    }

    /**
     * A dialog that cannot be cancelled. Its OK button stores CloseTask=SIM and finishes with the
     * update result whatever success holds, so every edit-flow outcome shown here ends the screen.
     */
    private void showAlertDialogMessage(String title, String message, Boolean success) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        final SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        prefs.edit().putString("CloseTask", "SIM").commit();
                        finishAction(true);
                    }
                });
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * A dialog that cannot be cancelled. Its OK only dismisses it and keeps the screen open, so
     * closeTask can be retried after a refused close.
     */
    private void showAlertDialogError(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Called when a token refresh started by one of the three requests completes. A res of 1 means
     * a new token was obtained.
     */
    @Override
    public void onTokenChange(Integer res) {
        if(res == 1){

            // Successfully retrieved the AccessToken, reloads the current request
            if(this.requestToReload != null){

                // Each replay rereads the current form and the new token from preferences, so
                // edits made while the token was renewed are included.
                if(this.requestToReload == 1) {
                    this.closeTask();
                }

                if(this.requestToReload == 2) {
                    this.editTask();
                }

                if(this.requestToReload == 3) {
                    this.updateObservations();
                }
            }

            // The marker is cleared after dispatch. The replayed request runs asynchronously, so
            // its own callback can set a new value later.
            this.requestToReload = null;

        } else {
            // Coudn't refresh the token
            // Session expired kill this activity

            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            // A failed refresh ends the session: the cached training plan is dropped and the
            // stored password is removed.
            planoTreino.removeSingletonInstance();

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            prefs.edit().remove("password").commit();

            // CLEAR_TOP brings the login screen forward and removes the activities above it in the
            // task.
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            // This screen also finishes with the no-update result.
            this.finishAction(false);
        }
    }
}
