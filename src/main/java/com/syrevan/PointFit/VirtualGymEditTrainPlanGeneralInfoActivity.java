/*
 * Lets the user edit the general fields of a training plan and hands the edited values back to the
 * calling screen. onCreate reads the current values from the intent extras, keeps a second
 * "Original" copy of each, shows them, and calls getData to load the four option lists from the
 * REST API. Once the lists arrive, setSpinners attaches a pick-one dialog to each option button,
 * and showDateTimePicker checks start and end dates against today, addDays and each other. save
 * returns every value plus a changed/unchanged flag under result code 10001. If the response body
 * carries a non-2xx status, the activity registers as a token observer, and onTokenChange either
 * repeats the load or sends the user to login.
 */
package com.syrevan.PointFit;

import android.annotation.SuppressLint;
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymEditTrainPlanGeneralInfoActivity extends AppCompatActivity implements TokenObserver{

    /**
     * Pattern "yyyy-MM-dd", the form in which start and end dates arrive in the extras, appear in
     * the text views and are returned by save.
     */
    private SimpleDateFormat simpleDateFormatDataBase;
    private ProgressDialog progressDialog;
    private ImageButton imageButtonInicio, imageButtonFim;
    private Button buttonMetodo, buttonTrabalho, buttonAplicacao, buttonObj, buttonSave;
    private TextView textViewInicio, textViewFim;
    private EditText editTextIntensidade, editTextObs;
    /**
     * Filled by getData from the server response and read by the dialogs that setSpinners
     * attaches, so the option buttons only work after a successful load.
     */
    private ArrayList<String> metodosTreino, tiposMusculares, modosAplicacao, objetivos;
    /**
     * Set to 1 just before a token refresh is started; onTokenChange repeats getData only when it
     * holds 1, then clears it.
     */
    private Integer requestToReload = null;
    private Subject mAccessTokenUtilities;

    /**
     * addDays is how many days from today the latest selectable date may be; with 0 only today
     * passes the upper bound.
     */
    private Integer numSocio, numEsquema, addDays;
    /**
     * Each editable value has an "Original" twin taken from the same extra; save compares each
     * pair with equals to decide whether anything changed.
     */
    private String inicio="", inicioOriginal="", fim="",fimOriginal="", intensidade="", intensidadeOriginal="",
            metodoTreino="", metodoTreinoOriginal="", tipoTrabalhoMuscular="",tipoTrabalhoMuscularOriginal="",
            modoAplicacao="",modoAplicacaoOriginal="", objetivo="",objetivoOriginal="", observacoes="",observacoesOriginal="";

    private Boolean exitDialogFlag = false;

    /**
     * Must run right after setContentView and before onCreate reads the extras, because it binds
     * the views and creates the date format that onCreate uses to parse the original end date.
     */
    @SuppressLint("SimpleDateFormat")
    private void importarAssets(){

        /* db */
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd");

        progressDialog = new ProgressDialog(this);

        imageButtonInicio = (ImageButton) findViewById(R.id.imageButtonInicio);
        imageButtonFim = (ImageButton) findViewById(R.id.imageButtonFim);
        editTextIntensidade = (EditText) findViewById(R.id.editTextIntensidade);
        editTextObs = (EditText) findViewById(R.id.editTextObs);
        textViewInicio = (TextView) findViewById(R.id.textViewInicio);
        textViewFim = (TextView) findViewById(R.id.textViewFim);
        buttonMetodo = (Button) findViewById(R.id.buttonMetodo);
        buttonTrabalho = (Button) findViewById(R.id.buttonTrabalho);
        buttonAplicacao = (Button) findViewById(R.id.buttonAplicacao);
        buttonObj = (Button) findViewById(R.id.buttonObj);
        buttonSave = (Button) findViewById(R.id.buttonSave);

        // An empty intensity becomes "0" when focus leaves. On focus gain a field holding "0" is
        // cleared so the user can type straight away.
        editTextIntensidade.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && TextUtils.isEmpty(editTextIntensidade.getText().toString())) {
                    editTextIntensidade.setText("0");
                }else if(hasFocus && editTextIntensidade.getText().toString().equals("0")){
                    editTextIntensidade.setText("");
                }
            }
        });

        // Keeps intensidade in step with the box, including the "0"/"" rewrites made by the focus
        // listener above. Example: original "0", the user focuses and then leaves without typing;
        // the text goes "" then "0", so intensidade ends as "0" and save sees no change.
        editTextIntensidade.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                intensidade = s.toString();
            }
        });

        // Mirrors the observations box into observacoes, the value save returns and compares.
        editTextObs.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                observacoes = s.toString();
            }
        });

        // The picker parses the date now shown in the text view; if that text is not in yyyy-MM-dd
        // form, the ParseException is only printed and no dialog opens.
        imageButtonInicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showDateTimePicker("inicio");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        imageButtonFim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showDateTimePicker("fim");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
        
        // Saving only returns the current values to the caller and closes this screen; no request
        // is sent from here.
        buttonSave.setText(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_1);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_training_plan_general_info);

        // Large and extra-large screens are locked to landscape and all smaller ones to portrait,
        // so rotation does not recreate the activity mid-edit.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        importarAssets();

        // Bundle.getInt gives 0 for a missing key, so an absent addDays caps every date at today.
        Bundle extras = getIntent().getExtras();
        numSocio = extras.getInt("numSocio");
        numEsquema = extras.getInt("numEsquema");
        inicio = extras.getString("inicio");
        fim = extras.getString("fim");
        intensidade = extras.getString("intensidade");
        metodoTreino = extras.getString("metodoTreino");
        tipoTrabalhoMuscular = extras.getString("tipoTrabalhoMuscular");
        modoAplicacao = extras.getString("modoAplicacao");
        objetivo = extras.getString("objetivo");
        observacoes = extras.getString("observacoes");
        addDays = extras.getInt("addDays");

        // Snapshot of the incoming values; save compares the edited fields against these to set
        // exitDialogFlag.
        inicioOriginal = extras.getString("inicio");
        fimOriginal = extras.getString("fim");
        intensidadeOriginal = extras.getString("intensidade");
        metodoTreinoOriginal = extras.getString("metodoTreino");
        tipoTrabalhoMuscularOriginal = extras.getString("tipoTrabalhoMuscular");
        modoAplicacaoOriginal = extras.getString("modoAplicacao");
        objetivoOriginal = extras.getString("objetivo");
        observacoesOriginal = extras.getString("observacoes");

        textViewInicio.setText(inicio);
        textViewFim.setText(fim);
        editTextIntensidade.setText(intensidade);
        editTextObs.setText(observacoes);
        buttonMetodo.setText(metodoTreino);
        buttonTrabalho.setText(tipoTrabalhoMuscular);
        buttonAplicacao.setText(modoAplicacao);
        buttonObj.setText(objetivo);

        // The end date parses to midnight of that day, so any plan whose end is today or earlier
        // counts as ended, and its start button is hidden to stop the start being moved. An
        // unparseable end date only prints the exception and leaves the button visible.
        try {

            Date fimOriginalDate = simpleDateFormatDataBase.parse(fimOriginal);
            Date today = new Date();

            if(fimOriginalDate.before(today)){
                imageButtonInicio.setVisibility(View.INVISIBLE);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Starts the asynchronous load; the option buttons get their listeners only when it
        // succeeds.
        getData();
        getSupportActionBar().setTitle(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * The toolbar's up arrow behaves like back: it returns the values through save instead of just
     * closing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemSelected = false;
        Integer id = item.getItemId();

        if(id == android.R.id.home){
            save();
            itemSelected = true;
        }else{
            itemSelected = super.onOptionsItemSelected(item);
        }

        return itemSelected;
    }

    /**
     * super is not called because save calls finish itself after setting the result.
     */
    @Override
    public void onBackPressed() {
        save();
    }

    /**
     * Always returns every current value, changed or not, and leaves it to the caller to use
     * exitDialogFlag. Example: intensity edited from "5" to "8" and back to "5" still equals the
     * original, so if nothing else differs, the flag stays false.
     */
    public void save(){

        Intent resultIntent = new Intent();

        resultIntent.putExtra("inicio", inicio);
        resultIntent.putExtra("fim", fim);
        resultIntent.putExtra("intensidade", intensidade);
        resultIntent.putExtra("metodoTreino", metodoTreino);
        resultIntent.putExtra("tipoTrabalhoMuscular", tipoTrabalhoMuscular);
        resultIntent.putExtra("modoAplicacao", modoAplicacao);
        resultIntent.putExtra("objetivo", objetivo);
        resultIntent.putExtra("observacoes", observacoes);

        if(!inicio.equals(inicioOriginal)){ exitDialogFlag = true; }
        if(!fim.equals(fimOriginal)){ exitDialogFlag = true; }
        if(!metodoTreino.equals(metodoTreinoOriginal)){ exitDialogFlag = true; }
        if(!tipoTrabalhoMuscular.equals(tipoTrabalhoMuscularOriginal)){ exitDialogFlag = true; }
        if(!modoAplicacao.equals( modoAplicacaoOriginal)){ exitDialogFlag = true; }
        if(!objetivo.equals(objetivoOriginal)){ exitDialogFlag = true; }
        if(!observacoes.equals(observacoesOriginal)){ exitDialogFlag = true; }
        if(!intensidade.equals(intensidadeOriginal)){ exitDialogFlag = true; }

        resultIntent.putExtra("exitDialogFlag", exitDialogFlag);

        // The caller must check for this fixed result code; no cancelled result is ever set from
        // here.
        setResult(10001, resultIntent);
        finish();

    }

    /**
     * New lists on every call, so when a token refresh triggers a second load the options are not
     * listed twice.
     */
    private void getData(){

        metodosTreino = new ArrayList<>();
        tiposMusculares = new ArrayList<>();
        modosAplicacao = new ArrayList<>();
        objetivos = new ArrayList<String>();

        progressDialog.setMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_3));
        progressDialog.show();

        RequestParams params = new RequestParams();

        // The stored token is copied into the shared RestClient field before each request; if none
        // is stored, the literal default string is sent.
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getDatabaseData", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // The dialog is closed first, so it is not left on screen whichever path the
                // parsing below takes.
                if( progressDialog.isShowing() ) { progressDialog.dismiss(); }

                String serverStringResponse = "";

                try {
                    // Decodes the body as UTF-8; on failure the string stays empty, and the parse
                    // below then throws and shows the no-communication alert.
                    serverStringResponse = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // An HTTP success can still carry an error in the body's own "status" field. Any
                // value outside 200–299, for example 401, starts a token refresh and returns
                // before parsing. If the key is absent, the lists are read.
                try{
                    JSONObject response = new JSONObject(serverStringResponse);
                    if(response.has("status")){
                        if(response.getInt("status") < 200 || response.getInt("status") > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            // From here the reload is driven by onTokenChange, which the token
                            // utility calls once the refresh finishes.
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanGeneralInfoActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditTrainPlanGeneralInfoActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // All four arrays must be present and every element must have "descricao";
                // otherwise a JSONException skips setSpinners and shows the alert. Entries already
                // added stay in the lists, but no picker is attached.
                try{
                    JSONObject response = new JSONObject(serverStringResponse);
                    JSONArray jsonArray;
                    JSONObject jsonObject;

                    /* training methods */
                    jsonArray = response.getJSONArray("TrainingMethod");
                    // Options keep the server's order; the list index later picked in the dialog
                    // maps straight back to this order.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        metodosTreino.add(jsonObject.getString("descricao"));
                    }

                    /* muscle types */
                    jsonArray = response.getJSONArray("MuscularType");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        tiposMusculares.add(jsonObject.getString("descricao"));
                    }


                    /* application methods */
                    jsonArray = response.getJSONArray("ApplicationMethod");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        modosAplicacao.add(jsonObject.getString("descricao"));
                    }


                    /* training objectives */
                    jsonArray = response.getJSONArray("Objectives");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        objetivos.add(jsonObject.getString("descricao"));
                    }

                    // Runs only after all four lists are complete, so no picker can open on a
                    // half-filled list.
                    setSpinners();

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }

            }

            // Network errors and non-2xx HTTP responses land here; the lists stay empty and the
            // option buttons keep no picker.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                if( progressDialog.isShowing() ) { progressDialog.dismiss(); }
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

            }

        });

    }

    /**
     * Each button opens a list dialog over its matching list; tapping an entry stores it in the
     * field that save returns and shows it on the button. Picking the same text as the original
     * does not mark a change.
     */
    private void setSpinners(){

        buttonMetodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog reads the list when clicked, not when attached, so it always shows
                // the latest loaded contents.
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymEditTrainPlanGeneralInfoActivity.this);
                builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4))
                        .setItems(metodosTreino.toArray(new CharSequence[metodosTreino.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int position) {
                                metodoTreino = metodosTreino.get(position);
                                buttonMetodo.setText(metodoTreino);
                            }
                        });
                builder.create().show();
            }
        });

        buttonTrabalho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymEditTrainPlanGeneralInfoActivity.this);
                builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4))
                        .setItems(tiposMusculares.toArray(new CharSequence[tiposMusculares.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int position) {
                                tipoTrabalhoMuscular = tiposMusculares.get(position);
                                buttonTrabalho.setText(tipoTrabalhoMuscular);
                            }
                        });
                builder.create().show();
            }
        });

        buttonAplicacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymEditTrainPlanGeneralInfoActivity.this);
                builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4))
                        .setItems(modosAplicacao.toArray(new CharSequence[modosAplicacao.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int position) {
                                modoAplicacao = modosAplicacao.get(position);
                                buttonAplicacao.setText(modoAplicacao);
                            }
                        });
                builder.create().show();
            }
        });

        buttonObj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymEditTrainPlanGeneralInfoActivity.this);
                builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4))
                        .setItems(objetivos.toArray(new CharSequence[objetivos.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int position) {
                                objetivo = objetivos.get(position);
                                buttonObj.setText(objetivo);
                            }
                        });
                builder.create().show();
            }
        });

    }

    /**
     * Plain warning dialog whose only button just closes it; used for load failures and rejected
     * dates.
     */
    private void showAlertDialogMessage(String title, String message){

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * type is "inicio" or "fim"; only the date picker is shown, and the time widgets in the layout
     * stay hidden. The ParseException comes from reading the current date back from the text view.
     */
    public void showDateTimePicker(final String type) throws ParseException {

        final View dialogView = View.inflate(this, R.layout.date_time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        final Button buttonDate = (Button)dialogView.findViewById(R.id.buttonDate);
        final Button buttonHour = (Button)dialogView.findViewById(R.id.buttonHour);
        final DatePicker date_picker = (DatePicker) dialogView.findViewById(R.id.date_picker);
        final TimePicker time_picker = (TimePicker) dialogView.findViewById(R.id.time_picker);

        date_picker.setVisibility(View.VISIBLE);
        buttonDate.setVisibility(View.GONE);
        buttonHour.setVisibility(View.GONE);
        time_picker.setVisibility(View.GONE);

        time_picker.setIs24HourView(true);

        if(type.equals("fim")){
            // o fim só pode ser escolhido a partir de amanhã
            Calendar currentDate = new GregorianCalendar();
            currentDate.add(Calendar.DATE, 1);
            date_picker.setMinDate(currentDate.getTimeInMillis());
        }

        // Both kinds share this upper bound of today plus addDays; the check in the confirm
        // handler repeats it because the picker limit alone is not relied on.
        Calendar maxDate;
        maxDate = new GregorianCalendar();
        maxDate.add(Calendar.DATE, addDays);
        date_picker.setMaxDate(maxDate.getTimeInMillis());

        Calendar cal = Calendar.getInstance();

        // Opens the picker on the date now set for that field; with an empty value the picker
        // keeps its default of today.
        if(type.equals("inicio") && !inicio.equals("")){
            cal.setTime(simpleDateFormatDataBase.parse(textViewInicio.getText().toString()));
            date_picker.init (cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
        }else if(type.equals("fim") && !fim.equals("")){
            cal.setTime(simpleDateFormatDataBase.parse(textViewFim.getText().toString()));
            date_picker.init (cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), (cal.get(Calendar.DAY_OF_MONTH) + 1), null);
        }

        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The chosen day at midnight, while the bounds below carry the current time of
                // day. So the last allowed day passes the "after max" test, and today fails the
                // "before now" test used for the end date.
                Calendar calendar = new GregorianCalendar(date_picker.getYear(), date_picker.getMonth(), date_picker.getDayOfMonth());
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy");

                // Start date checks, in order: not past today plus addDays, and not after the end
                // date. An equal start and end is allowed because before is strict. An unparseable
                // end leaves finalDate null and skips the second check.
                if(type.equals("inicio")){

                    Calendar maxDate;
                    Calendar finalDate = null;
                    maxDate = new GregorianCalendar();
                    maxDate.add(Calendar.DATE, addDays);
                    try {
                        Date date = dateFormat.parse(fim);
                        finalDate = Calendar.getInstance();
                        finalDate.setTime(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Example: addDays 30 and a day 31 days ahead is picked; it is after maxDate,
                    // so the warning shows maxDate in dd-MM-yyyy and the dialog stays open.
                    if(calendar.after(maxDate)){
                        showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5),
                                String.format(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_6), dateFormat2.format(maxDate.getTime())));
                    }else if(finalDate != null && finalDate.before(calendar)){
                        showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5),
                                String.format(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_7), dateFormat2.format(finalDate.getTime())));
                    }else{
                        // Only an accepted date updates the field and closes the dialog; a
                        // rejection leaves it open so the user can pick again.
                        textViewInicio.setText(dateFormat.format(calendar.getTime()));
                        inicio = dateFormat.format(calendar.getTime());
                        alertDialog.dismiss();
                    }

                }else{

                    // End date checks, in order: not today or earlier, not past today plus
                    // addDays, and not before the start date. An unparseable start leaves iniDate
                    // null and skips the last check.
                    Calendar currentDate = new GregorianCalendar();
                    Calendar maxDate;
                    Calendar iniDate = null;
                    maxDate = new GregorianCalendar();
                    maxDate.add(Calendar.DATE, addDays);
                    try {
                        Date date = dateFormat.parse(inicio);
                        iniDate = Calendar.getInstance();
                        iniDate.setTime(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (calendar.before(currentDate)) {
                        showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5), getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_8));
                    }else if (calendar.after(maxDate)) {
                        showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5),
                                String.format(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_9), dateFormat2.format(maxDate.getTime())));
                    }else if(iniDate != null && iniDate.after(calendar)){
                        showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5),
                                String.format(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_10), dateFormat2.format(iniDate.getTime())));
                    }else{
                        // The text view and fim are updated together because a later opening of
                        // the picker reads the text view while save returns fim.
                        textViewFim.setText(dateFormat.format(calendar.getTime()));
                        fim = dateFormat.format(calendar.getTime());
                        alertDialog.dismiss();
                    }

                }

            }

        });

        // Shown once; the confirm handler alone decides when it closes.
        alertDialog.setView(dialogView);
        alertDialog.show();

    }

    /**
     * A result of 1 means the token was renewed, and the pending load is repeated. Any other value
     * clears the cached training plan list and the stored password, then opens the login screen.
     */
    @Override
    public void onTokenChange(Integer res) {

        if(res == 1){

            // Cleared after use so a later token change does not reload again unless a new failure
            // sets it.
            if(requestToReload != null && requestToReload == 1){ this.getData(); }
            requestToReload = null;

        }else{

            // apagar SingletonInstance
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // commit writes synchronously, so the password is gone before the login screen starts.
            prefs.edit().remove("password").commit();

            // Ir para a pagina de login
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // CLEAR_TOP removes activities above an existing login screen in the task, and this
            // one finishes too, so back cannot return to the edit form.
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();

        }

    }

}
