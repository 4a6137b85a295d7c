/*
 * Shows a member's physical evaluations as server-rendered charts in two tabs. The GRUPOS tab
 * loads the member's evaluation dates and chart groups, then the latest evaluation's notes and
 * activities, and displays a chart comparing two chosen evaluations. The PARAMETROS tab loads the
 * member's goals on its first visit and pages through their evolution charts. Each REST call reads
 * the stored access token, and a reply whose status lies outside 200–299 starts a token refresh,
 * with requestToReload recording which step onTokenChange must rerun. Chart pages are loaded into
 * the WebViews only from onTokenChange, with the token sent as a Bearer header, and a failed
 * refresh sends the user back to login.
 */
package com.syrevan.PointFit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.ConstantsNew;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so the token helper can call onTokenChange after each refresh this
 * screen asks for.
 */
public class VirtualGymPhysicalCondictionData extends AppCompatActivity implements TokenObserver {

    /**
     * The tags double as the tab indicator labels until configTabs overwrites the title text.
     * TAB_2_TAG is also compared in the tab-change listener to start the goals load.
     */
    private static final String TAB_1_TAG = "GRUPOS";
    private static final String TAB_2_TAG = "PARAMETROS";

    // Valores para os tamanhos de letra dos registos físicos nos gráficos
    private static final Integer REGIST_TEXT_SIZE_1 = 50;
    /**
     * The sizes step down by 5 for each extra character of the displayed value;
     * loadEvolutionCharts maps lengths 1 to 4 onto these four constants.
     */
    private static final Integer REGIST_TEXT_SIZE_2 = 45;
    private static final Integer REGIST_TEXT_SIZE_3 = 40;
    private static final Integer REGIST_TEXT_SIZE_4 = 35;

    // Valor padrão para o tamanho de letra dos Tabs
    private static final Integer TAB_TEXT_SIZE = 14;

    //WebVIews da aplicação
    private WebView webView;
    private WebView webView2;

    /**
     * Describes the selected chart group. The id is sent as fk_idGrupoAvaliacaoFisica, the index
     * string names the chart page, and the array index points into the parallel typesID, typesDesc
     * and typesIndex lists.
     */
    private Integer currentChartTypeID;
    private String currentChartTypeIndex;
    private Integer currentChartArrayIndex;

    // Controlar as op/oes de visualiza/o nos tabs da p/gina
    private Boolean flagDatesDone = false;

    //Variaves relativos ao separador PARAMETROS
    private String currentEvolutionChartIndex;
    /**
     * Position of the goal shown in the PARAMETROS tab, wrapping at both ends of evaluationGoals.
     * currentEvolutionChartIndex holds that goal's chart URL, not a position.
     */
    private Integer currentEvolutionChartArrayIndex;

    // Array de metas
    private ArrayList<EvaluationGoal> evaluationGoals = null;

    // Tipos de avalia/es fisicas
    private ArrayList<Integer> typesID;
    /**
     * typesID, typesDesc and typesIndex are filled together and share positions. Only groups with
     * a non-empty chartIndex are kept.
     */
    private ArrayList<String> typesDesc;
    private ArrayList<String> typesIndex;

    // Numero do cliente final
    private String numSocio;

    //TextView da interface da janela
    private TextView evaluationDate;        //Data da avalia/o

    // TabHost
    private TabWidget tabs;

    // Spinner
    private Spinner chartsOptions;

    // Button
    private Button bt_PhyChartsOptions;

    // ImageButton
    private ImageButton imageButtonPrev;
    private ImageButton imageButtonNext;
    private ImageButton imageButtonPrev2;
    private ImageButton imageButtonNext2;

    // LinearLayout
    private LinearLayout linearLayoutArrows;

    /**
     * Spinner shown while a chart WebView waits for a token. onTokenChange hides it once the page
     * load has been started.
     */
    private ProgressBar progressBarLoadWebView;

    private TextView otherActivities;       //Atividades recomendadas
    private TextView textViewGoalName;      //Nome do objetivo
    private TextView textViewLastRegist;    //Última avaliação
    private TextView textViewLastRegistUni; //Unidade da ultima avaliação
    private TextView textViewGoal;          //Valor do objetivo
    private TextView textViewGoalUni;       //Unidade do valor objetivo
    private TextView notes;                 //Notas
    /**
     * Raw server date of the latest evaluation, stored exactly as received.
     */
    private String   ultima_data_registo;

    //ProgressDialog da interface da janela
    private ProgressDialog progressDialog;

    // Buttons
    private Button bt_dataInicio;
    private Button bt_dataFim;
    private Date dataInicio;
    private Date dataFim;
    private String dataInicioString;
    private String dataFimString;
    /**
     * Evaluation ids of the chosen start and end dates, sent as idAvaliacaoFisica1 and
     * idAvaliacaoFisica2 in the group chart URL.
     */
    private Integer id1;
    private Integer id2;
    /**
     * datas holds the raw server dates, datasFormated holds the dd-MM-yyyy HH:mm:ss labels offered
     * in the pickers, and phyEvalId holds the matching evaluation ids. A tapped picker row is used
     * as an index into all three lists.
     */
    private ArrayList<String> datas;
    private ArrayList<String> datasFormated;
    private ArrayList<Integer> phyEvalId;

    /**
     * Token helper that this activity registers with before each refresh and unregisters from in
     * onDestroy.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Records which step onTokenChange reruns: 1 is dates and chart types, 2 is the latest
     * evaluation, 3 is goals, 4 is the group chart page and 5 is the goal chart page. It is null
     * when nothing is pending. Because this is a single field, the most recent request decides
     * which step runs.
     */
    private Integer requestToReload = null;
    /**
     * Full group chart URL built by getChartsData and loaded in case 4 of onTokenChange.
     */
    private String urlFinal;

    //Menu
    private Menu menu;

    /**
     * Views must be bound and tabs set up before the network call, because its reply handler
     * writes to the date buttons, layouts and tabs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.physical_condiction_data);

        // Vinculação dos assets da janela aos da aplicação
        importarAssets();

        // Definir e configurar os Tabs
        configTabs();

        datas = new ArrayList<>();

        // The caller passes the member number as an int extra. It is sent as a string parameter on
        // every request and in the chart URLs.
        Bundle extras = getIntent().getExtras();
        numSocio = String.valueOf(extras.getInt("numSocio"));
        // Starts the load chain: dates and groups first, then the latest evaluation, then the
        // group chart.
        getAllEvaluationDatesAndChartTypes();

        getSupportActionBar().setTitle(R.string.VirtualGymPhysicalCondictionData_1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A token answer that arrives after the screen has closed no longer reaches it.
        if (mAccessTokenUtilities != null) {
            mAccessTokenUtilities.removeObserver(this);
        }
    }

    /*
    Criação do menu e alteração do seu estado para desabilitado caso não existam registo
    de avaliações fisicas do utilzador atual
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.physical_condition_menu, menu);

        // The menu is kept so the dates reply can hide the options item when it arrives later.
        this.menu = menu;

        // Hides the options item only when loading has finished with no dates. If the menu is
        // created before the reply arrives, the success handler hides the item itself for the
        // empty case.
        if (datas.size() == 0)
            if (menu != null && flagDatesDone) menu.findItem(R.id.options).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The options item opens a list to choose between the last notes and the recommended
     * activities. Home closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.options){
            // The chosen row is identified by comparing its label text, so the two labels must
            // differ. Notes open with type 1 and recommended activities with type 0.
            final ArrayList<String> ops = new ArrayList<String>() {{
                add(String.valueOf(getText(R.string.last_notes_label)));
                add(String.valueOf(getText(R.string.last_acti_label)));
            }};

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.VirtualGymPhysicalCondictionData_2).setItems(ops.toArray(new CharSequence[ops.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    if(ops.get(i).equals(String.valueOf(getText(R.string.last_notes_label)))){
                        showTextDialogNotes(1);
                    }else if(ops.get(i).equals(String.valueOf(getText(R.string.last_acti_label)))){
                        showTextDialogNotes(0);
                    }
                    dialog.dismiss();
                }
            });
            AlertDialog alertdialog = dialog.create();
            alertdialog.show();

            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the member's evaluation dates and chart groups, picks the default date range and
     * group, and wires the pickers and arrows. It then continues with loadEvaluationData.
     */
    public void getAllEvaluationDatesAndChartTypes() {

        datasFormated = new ArrayList<>();
        phyEvalId = new ArrayList<>();
        typesID = new ArrayList<>();
        typesDesc = new ArrayList<>();
        typesIndex = new ArrayList<>();

        RequestParams params = new RequestParams();
        params.put("numSocio",numSocio);

        // The token is read from shared preferences before each call and placed in RestClient's
        // static field. When no token is stored, the literal default string is sent instead.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiPhysicalEvaluation.php?method=getPhysicalEvaluationsEmployeesApp", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(stringResponse);
                    // An in-body status outside 200–299 is treated as an expired token. The
                    // activity registers as observer, marks step 1 for rerun and returns without
                    // touching the UI. A body without a status, or one that fails to parse, falls
                    // through to the next block.
                    if (jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)){
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymPhysicalCondictionData.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPhysicalCondictionData.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(stringResponse);

                    // Only a flag of exactly 1 counts as success, and any other value shows the
                    // error dialog. A missing flag also ends in the error dialog, because getInt
                    // then throws.
                    Integer res = Integer.valueOf(jsonObject.getInt("successGetPhysicalEvaluationsTypesAndDatesMobile"));
                    if (res == 1) {
                        JSONArray getPhysicalEvaluationsDatesOfClient = new JSONArray();

                        if (jsonObject.has("getPhysicalEvaluationsDatesOfClient")) {
                            getPhysicalEvaluationsDatesOfClient = jsonObject.getJSONArray("getPhysicalEvaluationsDatesOfClient");
                        }
                        for (int i = 0; i < getPhysicalEvaluationsDatesOfClient.length(); i++) {
                            JSONObject jsonChildNode;
                            jsonChildNode = getPhysicalEvaluationsDatesOfClient.getJSONObject(i);

                            datas.add(jsonChildNode.getString("dataRegisto"));

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            SimpleDateFormat sdfOut = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

                            try {
                                Date date = sdf.parse(jsonChildNode.getString("dataRegisto"));
                                datasFormated.add(sdfOut.format(date));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            phyEvalId.add(jsonChildNode.getInt("idAvaliacaoFisica"));
                        }

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        SimpleDateFormat sdfOut = new SimpleDateFormat("dd-MM-yyyy");

                        try {
                            // With two or more evaluations, entry 1 becomes the start and entry 0
                            // becomes the end, so the default range spans the first two entries
                            // returned. id1 and id2 follow the same positions.
                            if (datas.size() >= 2) {

                                dataInicio = sdf.parse(datas.get(1));
                                dataInicioString = datas.get(1);
                                bt_dataInicio.setText(getString(R.string.VirtualGymPhysicalCondictionData_3) + sdfOut.format(dataInicio));
                                id1 = phyEvalId.get(1);

                                dataFim = sdf.parse(datas.get(0));
                                dataFimString = datas.get(0);
                                bt_dataFim.setText(getString(R.string.VirtualGymPhysicalCondictionData_4) + sdfOut.format(dataFim));
                                id2 = phyEvalId.get(0);

                            } else if (datas.size() == 1) {
                                // A single evaluation is both start and end, so the chart compares
                                // it with itself. The date row is hidden and the chart area takes
                                // weight 8.
                                dataInicio = sdf.parse(datas.get(0));
                                dataInicioString = datas.get(0);
                                bt_dataInicio.setText(getString(R.string.VirtualGymPhysicalCondictionData_3) + sdfOut.format(dataInicio).toString());

                                dataFim = sdf.parse(datas.get(0));
                                dataFimString = datas.get(0);
                                bt_dataFim.setText(getString(R.string.VirtualGymPhysicalCondictionData_4) + sdfOut.format(dataFim).toString());
                                id2 = phyEvalId.get(0);

                                id1 = phyEvalId.get(0);

                                findViewById(R.id.linearLayoutDatas).setVisibility(View.GONE);
                                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutGraphs);

                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
                                params.weight = 8;
                                linearLayout.setLayoutParams(params);

                            } else if (datas.size() == 0) {
                                // With no evaluations the date strings are left empty, which later
                                // routes loadEvaluationDataWebContent to the blank page. The
                                // pickers, the menu item, the date and group rows, the arrows and
                                // the tabs are hidden, and a warning is shown.
                                dataInicio = new Date();
                                dataInicioString = "";
                                bt_dataInicio.setText(R.string.VirtualGymPhysicalCondictionData_5);
                                bt_dataInicio.setEnabled(false);

                                dataFim = new Date();
                                dataFimString = "";
                                bt_dataFim.setText(R.string.VirtualGymPhysicalCondictionData_6);
                                bt_dataFim.setEnabled(false);

                                menu.findItem(R.id.options).setVisible(false);

                                findViewById(R.id.linearLayoutDatas).setVisibility(View.GONE);
                                findViewById(R.id.linearLayoutTypes).setVisibility(View.GONE);
                                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutGraphs);
                                evaluationDate.setText(R.string.VirtualGymPhysicalCondictionData_7);

                                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
                                // The weight is 9 here rather than 8 as in the single-date case,
                                // because the group row is hidden as well.
                                params.weight = 9;
                                linearLayout.setLayoutParams(params);

                                linearLayoutArrows.setVisibility(View.GONE);

                                tabs.setVisibility(View.GONE);

                                showAlertDialogMessageError(getString(R.string.warning), getString(R.string.VirtualGymPhysicalCondictionData_8));
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }


                        JSONArray getPhysicalEvaluationsTypes = new JSONArray();
                        if (jsonObject.has("getPhysicalEvaluationsTypes"))
                            getPhysicalEvaluationsTypes = jsonObject.getJSONArray("getPhysicalEvaluationsTypes");

                        for (int i = 0; i < getPhysicalEvaluationsTypes.length(); i++) {
                            JSONObject jsonChildNode;
                            jsonChildNode = getPhysicalEvaluationsTypes.getJSONObject(i);

                            String chartIndex = jsonChildNode.getString("chartIndex");
                            // Groups with an empty chartIndex are skipped, because that index
                            // forms the chart page name.
                            if (!chartIndex.equals("")) {
                                typesID.add(jsonChildNode.getInt("idGrupoAvaliacaoFisica"));
                                typesDesc.add(jsonChildNode.getString("descricao"));
                                typesIndex.add(jsonChildNode.getString("chartIndex"));
                            }
                        }

                        // Defaults to the first kept group. With no groups the arrows get no
                        // listeners, and on a first load currentChartTypeIndex stays null, which
                        // later selects the blank page.
                        if (!typesID.isEmpty()) {
                            currentChartArrayIndex = 0;
                            currentChartTypeID = typesID.get(0);
                            currentChartTypeIndex = typesIndex.get(0);

                            bt_PhyChartsOptions.setText(typesDesc.get(0));
                            configPhyChartsButton();
                        }

                        // Picker listeners are attached only here, after a successful reply, so
                        // the date buttons do nothing before the lists exist.
                        configInitialDateButton();
                        configFinalDateButton();

                        // Continues the chain whatever number of dates or groups came back.
                        loadEvaluationData();

                        // Marks loading as complete so a later onCreateOptionsMenu can hide the
                        // options item when no dates came back.
                        flagDatesDone = true;
                    } else {
                        showAlertDialogMessageError(getString(R.string.VirtualGymPhysicalCondictionData_9), getString(R.string.VirtualGymPhysicalCondictionData_10));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessageError(getString(R.string.VirtualGymPhysicalCondictionData_9), getString(R.string.VirtualGymPhysicalCondictionData_10));
                }

            }

            // On the first load progressDialog is still null here, because it is first created in
            // loadEvaluationData, which runs only after a successful reply.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {

                if (progressDialog != null)
                    progressDialog.dismiss();

                showAlertDialogMessageError(getString(R.string.VirtualGymPhysicalCondictionData_9), getString(R.string.VirtualGymPhysicalCondictionData_10));
            }
        });
    }

    /**
     * Clears the group chart and shows the spinner, then hands getChartsData either the blank-page
     * marker or the chart page URL. It is called after every change of group or date.
     */
    public void loadEvaluationDataWebContent(){
        // Limpar o WebView de preenchimentos anteriores
        webView.clearView();

        // Mostrar ao utilizador a informação de que o web view está a ser carregado
        progressBarLoadWebView.setVisibility(View.VISIBLE);

        String url;

        // Falls back to the blank page when no group was kept or when either date string is empty,
        // as in the no-evaluations case.
        if (currentChartTypeIndex == null || dataInicioString.equals("") || dataFimString.equals("")) {
            getChartsData("SemDatas");
        } else {
            // The chart page URL is the base URL, then the group's chartIndex, then Mobile.php.
            // getChartsData appends the query string.
            url = Constants.BASE_URL + currentChartTypeIndex + "Mobile.php";
            getChartsData(url);
        }
    }



    /*
       Carregamento do layout com todos os dados relativos à avaliação física do utilizador final
       selecionado
     */
    public void loadEvaluationData() {

        //Mostrar uma mensagem de aguarde ao utilizador final
        progressDialog = ProgressDialog.show(VirtualGymPhysicalCondictionData.this, "", getString(R.string.VirtualGymPhysicalCondictionData_11));

        // Loads the most recent evaluation's date, recommended activities and notes, then the
        // group chart. The wait dialog shown just above stays up until getChartsData or the
        // page-finish callback dismisses it.
        RequestParams params = new RequestParams();
        params.put("numSocio",numSocio);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=getLastPhysicConditionEvaluation", params, new AsyncHttpResponseHandler() {

            @Override
            @SuppressLint("SetTextI18n")
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(stringResponse);
                    // Same token check as the dates request, but it marks step 2 so this load runs
                    // again after a refresh.
                    if (jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)){
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymPhysicalCondictionData.this);
                        requestToReload = 2;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPhysicalCondictionData.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                try {
                    // getJSONArray throws when the key is missing, which leads to the catch below.
                    JSONArray json_arrayData = new JSONObject(stringResponse).getJSONArray("getLastPhysicConditionEvaluation");

                    // Each entry overwrites the same fields, so with several entries the last one
                    // is shown. With none, the labels keep their previous text.
                    for(int i =0; i < json_arrayData.length(); i++){
                        JSONObject json_data = json_arrayData.getJSONObject(i);

                        SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        SimpleDateFormat sdfOut = new SimpleDateFormat("dd-MM-yyyy");
                        Date stringDate = null;
                        try {
                            stringDate = sdfIn.parse(json_data.getString("data_registo"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        String data = sdfOut.format(stringDate);
                        ultima_data_registo = json_data.getString("data_registo");

                        evaluationDate.setText("Ultima Avaliação:  " + data);
                        otherActivities.setText(json_data.getString("outras_atividades_recomendadas"));
                        notes.setText(json_data.getString("notas"));
                    }
                    // Runs after the text fields are set, and also when the array is empty.
                    loadEvaluationDataWebContent();

                } catch (JSONException e) {
                    // A malformed reply only closes the wait dialog; the chart is not requested.
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {

                progressDialog.dismiss();

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymPhysicalCondictionData.this);
                alertDialogBuilder.setTitle(R.string.VirtualGymPhysicalCondictionData_12);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder
                        .setMessage(R.string.no_comunication_message_try_again)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Choosing yes repeats the whole request, including a new wait
                                // dialog.
                                loadEvaluationData();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /*
        Configurar os listeners dos botões que permitem percorrer os tipos de
        gráficos disponíveis
     */
    public void configPhyChartsButton() {
        // The left arrow steps back through the groups and wraps to the last one. For example,
        // with 4 groups at position 0, newIndex is -1 and becomes 3.
        imageButtonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer maxArrayIndex = typesIndex.size() - 1;
                Integer newIndex = currentChartArrayIndex - 1;

                if (newIndex < 0) newIndex = maxArrayIndex;

                currentChartArrayIndex = newIndex;

                bt_PhyChartsOptions.setText(typesDesc.get(currentChartArrayIndex));
                currentChartTypeID = typesID.get(currentChartArrayIndex);
                currentChartTypeIndex = typesIndex.get(currentChartArrayIndex);

                loadEvaluationDataWebContent();
            }
        });

        // The right arrow wraps from the last group to the first. For example, with 4 groups at
        // position 3, newIndex 4 exceeds 3 and becomes 0.
        imageButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { Integer maxArrayIndex = typesIndex.size() - 1;
                Integer newIndex = currentChartArrayIndex + 1;

                if (newIndex > maxArrayIndex) newIndex = 0;

                currentChartArrayIndex = newIndex;

                bt_PhyChartsOptions.setText(typesDesc.get(currentChartArrayIndex));
                currentChartTypeID = typesID.get(currentChartArrayIndex);
                currentChartTypeIndex = typesIndex.get(currentChartArrayIndex);

                loadEvaluationDataWebContent();
            }
        });
    }

    /*
   Configurar o botão final das datas e do período a apresentar, demonstrando um pop-up com todas as datas existentes
    */
    public void configFinalDateButton() {
        // The end-date picker lists every evaluation. A choice earlier than the current start is
        // refused with a warning and the range stays unchanged; an equal date is accepted.
        bt_dataFim.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymPhysicalCondictionData.this);
                builder.setTitle(R.string.VirtualGymPhysicalCondictionData_13)
                        .setItems(datasFormated.toArray(new CharSequence[datasFormated.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                SimpleDateFormat sdfOut = new SimpleDateFormat("dd-MM-yyyy");

                                try {
                                    // which is the tapped row, used as an index into datas and
                                    // phyEvalId, so these lists must keep the same order as
                                    // datasFormated.
                                    Date newDate = sdf.parse(datas.get(which));
                                    if (newDate.before(dataInicio)) {
                                        showAlertDialogMessageError(getString(R.string.warning), getString(R.string.VirtualGymPhysicalCondictionData_14));
                                    } else {
                                        dataFim = sdf.parse(datas.get(which));
                                        dataFimString = datas.get(which);
                                        bt_dataFim.setText(getString(R.string.VirtualGymPhysicalCondictionData_4) + sdfOut.format(dataFim).toString());
                                        id2 = phyEvalId.get(which);

                                        loadEvaluationDataWebContent();
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builder.create().show();
            }
        });
    }

    /*
   Configurar o botão inicial das datas e do período a ser apresentado, demonstrando um pop-up com todas as datas possiveis
    */
    public void configInitialDateButton() {
        // Mirror of the end picker: a start later than the current end is refused, and an equal
        // one is accepted. Each accepted choice reloads the chart.
        bt_dataInicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymPhysicalCondictionData.this);
                builder.setTitle("Escolha uma data de inicio")
                        .setItems(datasFormated.toArray(new CharSequence[datasFormated.size()]), new DialogInterface.OnClickListener() {

                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                SimpleDateFormat sdfOut = new SimpleDateFormat("dd-MM-yyyy");

                                try {
                                    Date newDate = sdf.parse(datas.get(which));

                                    if (newDate.after(dataFim)) {
                                        showAlertDialogMessageError(getString(R.string.warning), getString(R.string.VirtualGymPhysicalCondictionData_15));
                                    } else {
                                        dataInicio = newDate;
                                        dataInicioString = datas.get(which);
                                        bt_dataInicio.setText(getString(R.string.VirtualGymPhysicalCondictionData_3) + sdfOut.format(dataInicio));
                                        id1 = phyEvalId.get(which);
                                        loadEvaluationDataWebContent();
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                builder.create().show();
            }
        });
    }

    /*
    Permite a obtenção dos gráficos, contruidos em JS, através do uso de webViews
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void getChartsData(String urlChart) {
        // The blank-page marker shows an empty transparent page and closes the wait dialog, with
        // no token request.
        if (urlChart.equals("SemDatas")) {
            webView.setBackgroundColor(Color.argb(0, 255, 255, 255));

            progressDialog.dismiss();

            // Minimal HTML page with an empty centred paragraph. It is loaded with no mime type
            // given, so the WebView treats it as HTML.
            String summary = "<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "\t<meta charset=\"UTF-8\">\n" +
                    "\t<title></title>\n" +
                    "</head>\n" +
                    "<body>\n\n" +
                    "\t<p align=\"center\" style=\"color: #ffffff\"><br/><br/><br/></p>\n\n" +
                    "</body>\n" +
                    "</html>";

            webView.loadData(summary, null, "UTF-8");
        } else {
            // Variaveis para o ajsutar os graficos a qualquer ecrã
            int width;
            // Large and larger screens ask for a 900 by 305 chart, and smaller screens ask for 265
            // by 265. width and height are sent as 0 in both cases.
            int height;
            int widthC;
            int heightC;

            // Teste para encontrar o tamanho do ecrã ativo
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE){
                width = 0;
                height = 0;
                widthC = 900;
                heightC = 305;
                urlChart += "?width=" + width +"&height=" + height + "&widthC=" + widthC +"&heightC=" + heightC;
            }else{
                width = 0;
                height = 0;
                widthC = 265;
                heightC = 265;
                urlChart += "?width=" + width +"&height=" + height + "&widthC=" + widthC +"&heightC=" + heightC;
            }

            // Example: with a small screen, member 42, evaluations 7 and 9 and group 3, the query
            // becomes
            // ?width=0&height=0&widthC=265&heightC=265&numSocio=42&idAvaliacaoFisica1=7&idAvaliacaoFisica2=9&fk_idGrupoAvaliacaoFisica=3.
            urlChart += "&numSocio=" + numSocio + "&idAvaliacaoFisica1=" + id1 + "&idAvaliacaoFisica2=" + id2 + "&fk_idGrupoAvaliacaoFisica=" + currentChartTypeID;

            // Guardar o URL criado para uso posterior na chamada do web viewa ao servidor com login
            urlFinal = urlChart;

            webView.setBackgroundColor(Color.argb(0, 255, 255, 255));

            // The wait dialog closes before the token request; the chart itself loads later, in
            // onTokenChange.
            progressDialog.dismiss();

            // Utilização do Java script no web view
            webView.getSettings().setJavaScriptEnabled(true);

            // Para usar os botões de ampliar o ecrã
            webView.getSettings().setBuiltInZoomControls(true);

            // Criação do access Token
            AccessTokenUtilities.maxRequest = 0;
            // maxRequest is reset to 0 before asking for a token. Step 4 is then marked, so
            // onTokenChange loads urlFinal with the new token as a Bearer header.
            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
            mAccessTokenUtilities.registerObserver(this);
            requestToReload = 4;
            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(this, getApplicationContext(), progressDialog);

            // Tratamento do fecho dos gráficos
            webView.setWebViewClient(new WebViewClient() {
                // Closes the wait dialog once the chart page has finished loading.
                @Override
                public void onPageFinished(WebView view, String url) {
                    progressDialog.dismiss();
                }
            });
        }
    }

    /*
    Construir e mostrar um janela de dialogo personalizado onde é caso o type seja diferente
    apresentado as notas sobre a avaliação física, caso contrário, apresenta as atividades
    recomendadas
     */
    public void showTextDialogNotes(int type) {
        // Type 0 shows the recommended activities and any other value shows the notes. The text is
        // copied from the labels filled by loadEvaluationData.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.text_dialog);

        if (type == 0) {
            dialog.setTitle(R.string.VirtualGymPhysicalCondictionData_16);
        } else {
            dialog.setTitle(R.string.VirtualGymPhysicalCondictionData_17);
        }

        ImageView imageView = (ImageView) dialog.findViewById(R.id.image);
        imageView.setImageResource(R.drawable.icon_notas);

        TextView text = (TextView) dialog.findViewById(R.id.text);
        if (type == 0) {
            // The server text may contain a literal backslash followed by n; replace turns each of
            // these into a real line break.
            text.setText(otherActivities.getText().toString().replace("\\n", "\n"));
        } else {
            text.setText(notes.getText().toString().replace("\\n", "\n"));
        }
        text.setTextColor(Color.parseColor("#ffffff"));

        // The scrolling movement method lets long text scroll within the dialog's text view.
        text.setMovementMethod(new ScrollingMovementMethod());

        dialog.show();
    }

    /*
    Efetua a vinculação dos assets xml ao da aplicação, permitindo obter
    os seus dados para serem veriáveis no contexto da aplicação
     */
    public void importarAssets() {
        // Must run after setContentView, since it looks up the view fields that every later method
        // writes to.
        evaluationDate = (TextView) findViewById(R.id.textViewEvaluationDate);
        otherActivities = (TextView) findViewById(R.id.textViewOtherActivities);

        final Button buttonOtherA = (Button) findViewById(R.id.buttonOtherActivities);
        buttonOtherA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mostra a janela de dialogo identificando as atividades recomendadas
                showTextDialogNotes(0);
            }
        });

        notes = (TextView) findViewById(R.id.textViewNotes);

        //EVOLUTION VIEW
        textViewGoalName = (TextView) findViewById(R.id.textViewGoalName);
        textViewLastRegist = (TextView) findViewById(R.id.textViewLastRegist);
        textViewLastRegistUni = (TextView) findViewById(R.id.textViewLastRegistUni);
        textViewGoal = (TextView) findViewById(R.id.textViewGoal);
        textViewGoalUni = (TextView) findViewById(R.id.textViewGoalUni);

        // Botão para apresentar as notas
        final Button buttonNotes = (Button) findViewById(R.id.buttonNotes);
        buttonNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mostra a janela de dialogo identificando as notas
                showTextDialogNotes(1);
            }
        });

        // WEBVIEWS
        webView = (WebView) findViewById(R.id.webViewCharts);
        // webView shows the group chart and webView2 shows the goal evolution chart.
        webView2 = (WebView) findViewById(R.id.webViewCharts2);

        // Botõess que definem as datas a serem usadas nos gráficos
        bt_dataFim = (Button) findViewById(R.id.bt_dataFim);
        bt_dataInicio = (Button) findViewById(R.id.bt_dataInicio);
        bt_PhyChartsOptions = (Button) findViewById(R.id.bt_PhyChartsOptions);

        // Botões para operarem com as anteriores e seguintes
        imageButtonPrev = (ImageButton) findViewById(R.id.imageButtonPrev);
        imageButtonPrev2 = (ImageButton) findViewById(R.id.imageButtonPrev2);
        imageButtonNext = (ImageButton) findViewById(R.id.imageButtonNext);
        imageButtonNext2 = (ImageButton) findViewById(R.id.imageButtonNext2);

        // Layouts
        linearLayoutArrows = (LinearLayout) findViewById(R.id.linearLayoutArrows);

        // Tabs for the manager
        tabs = (TabWidget) findViewById(android.R.id.tabs);

        // Progress Bar para ser carregadas as imagens trazidas do servidor como WebView
        progressBarLoadWebView = (ProgressBar) findViewById(R.id.progressBarLoadWebView);
    }

    /*
    Janela de dialogo que permite mostrar ao utilizador uma mensagem de erro
     */
    private void showAlertDialogMessageError(String title, String message) {
        // OK only closes the dialog; none of the callers retries anything.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // não faz nada
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /*
    Configuração dos Tabs que irão permitir realizar a navegação entre os vários gráficos da aplicação
     */
    public void configTabs() {
        // setup() must come before addTab because the TabHost is found by id rather than hosted by
        // a TabActivity.
        TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec(TAB_1_TAG);
        spec.setContent(R.id.tab1);
        spec.setIndicator(TAB_1_TAG);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec(TAB_2_TAG);
        spec.setContent(R.id.tab2);
        spec.setIndicator(TAB_2_TAG);
        tabHost.addTab(spec);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Goals load only while evaluationGoals is null. It stays null after a network
                // failure or a non-success flag, so opening the tab again retries.
                if (TAB_2_TAG.equals(tabId) && evaluationGoals == null) {
                    getClientPhysicalEvaluationGoalsMobile();
                }
            }
        });

        TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);  // Get the tabwidget
        // Both tab headers get the same background drawable.
        tabWidget.getChildAt(0).setBackgroundResource(R.drawable.selector_tab_host_2); // Background of active tab
        tabWidget.getChildAt(1).setBackgroundResource(R.drawable.selector_tab_host_2); // Background of inactive tab

        //Formatação do Tab Grupos
        TextView tv1 = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        tv1.setText(R.string.VirtualGymPhysicalCondictionData_18);
        tv1.setTextSize(TAB_TEXT_SIZE);
        tv1.setCompoundDrawablePadding(20);

        //Formatação do Tab Metas
        TextView tv2 = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        tv2.setText(R.string.VirtualGymPhysicalCondictionData_19);
        tv2.setTextSize(TAB_TEXT_SIZE);
        tv2.setCompoundDrawablePadding(20);
    }

    /*
    Pedido ao serviço do cliente final de todo o objeto do tipo EvaluationGoal, nomeadamente:
    id da meta, nome do objetivo, valor do objetivo, abreviatura do objetivo, abreviatura da meta, valor
    atual do cliente e o url do gráfico cujo é responsável mostrar a evolução do objetivo
     */
    public void getClientPhysicalEvaluationGoalsMobile(){
        // Loads the member's goals, builds an evolution chart URL for each, and shows the first
        // one. The wait dialog created here replaces any earlier one in progressDialog.
        progressDialog = ProgressDialog.show(VirtualGymPhysicalCondictionData.this, "", getString(R.string.VirtualGymPhysicalCondictionData_20));

        RequestParams params = new RequestParams();
        params.put("numSocio",numSocio);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiGoals.php?method=getClientPhysicalEvaluationGoalsMobile", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(stringResponse);
                    // Same token check as the other requests, but it marks step 3 so the goals
                    // load runs again.
                    if (jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymPhysicalCondictionData.this);
                        requestToReload = 3;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPhysicalCondictionData.this, getApplicationContext(), progressDialog);

                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(stringResponse);

                    Integer res = jsonObject.getInt("successGetClientPhysicalEvaluationGoalsMobile");
                    Date dataActual = new Date();
                    SimpleDateFormat sdfOut = new SimpleDateFormat("yyyy-MM-dd");
                    // Today's date, written year-month-day, is the upper limit of every goal
                    // chart.
                    String dataLimite = sdfOut.format(dataActual);

                    if (res == 1) {
                        EvaluationGoal evaluationGoal;
                        evaluationGoals = new ArrayList<>();

                        // Unlike the dates reply, this array is required. If it is missing,
                        // getJSONArray throws and the handler only closes the dialog, leaving
                        // evaluationGoals empty but non-null, so the tab does not retry.
                        JSONArray getClientGoalsMobile = jsonObject.getJSONArray("getClientGoalsMobile");
                        for (int i = 0; i < getClientGoalsMobile.length(); i++) {
                            JSONObject jsonChildNode;
                            jsonChildNode = getClientGoalsMobile.getJSONObject(i);

                            evaluationGoal =
                                    new EvaluationGoal(
                                            jsonChildNode.getInt("idMetas"),
                                            jsonChildNode.getString("nomeMeta"),
                                            jsonChildNode.getString("valorMeta"),
                                            jsonChildNode.getString("abreviatura"),
                                            jsonChildNode.getString("abreviaturaMeta"),
                                            jsonChildNode.getString("valorAtualCliente")
                                    );

                            // Each goal gets a chart URL made of a fixed path, the goal id, the
                            // member number, a fixed start date and today as the limit. The URL
                            // uses ConstantsNew's HTTP base, not the base used for the group
                            // charts.
                            StringBuilder url = new StringBuilder();
                            url.append(ConstantsNew.BASE_URL_HTTP).append("charts/lineChart/indexGoalRealValueMobile.php?");
                            url.append("fk_idMetas=").append(evaluationGoal.idMetas);
                            url.append("&fk_numSocio=").append(numSocio);
                            url.append("&dataInicio=2015-01-01");
                            url.append("&dataLimite=").append(dataLimite);

                            evaluationGoal.url = url.toString();
                            evaluationGoals.add(evaluationGoal);
                        }

                        // Arrow listeners are attached only when at least one goal exists, so with
                        // none the arrows do nothing.
                        currentEvolutionChartArrayIndex = 0;
                        if (!evaluationGoals.isEmpty()) {
                            configEvolutionButtons();
                            loadEvolutionCharts();
                        }

                        // The wait dialog closes on every outcome of this reply.
                        if (progressDialog != null)
                            progressDialog.dismiss();

                    } else {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });
    }

    /*
    Configurar os botões que irão permitir obter outros gráficos
    de evolução das metas possíveis para o cliente
     */
    public void configEvolutionButtons() {

        // webView2 settings are applied here, once goals exist and before any goal page is loaded
        // in onTokenChange.
        webView2.getSettings().setPluginState(WebSettings.PluginState.ON);
        WebSettings webSettings2 = webView2.getSettings();
        webSettings2.setJavaScriptEnabled(true);
        webSettings2.setLoadWithOverviewMode(true);
        webSettings2.setUseWideViewPort(true);
        webSettings2.setBuiltInZoomControls(true);
        webSettings2.setDisplayZoomControls(false);
        webView2.setBackgroundColor(Color.argb(0, 255, 255, 255));
        webView2.setWebViewClient(new WebViewClient() {

            // Links followed inside the chart page load in webView2 itself instead of handing the
            // URL to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {
            }
        });

        imageButtonPrev2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same wrap-around as the group arrows, over evaluationGoals: with 3 goals at
                // position 0, going back leads to position 2.
                Integer maxArrayIndex = evaluationGoals.size() - 1;
                Integer newIndex = currentEvolutionChartArrayIndex - 1;

                if (newIndex < 0) newIndex = maxArrayIndex;
                currentEvolutionChartArrayIndex = newIndex;

                loadEvolutionCharts();
            }
        });

        imageButtonNext2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer maxArrayIndex = evaluationGoals.size() - 1;
                Integer newIndex = currentEvolutionChartArrayIndex + 1;

                // Going forward from the last goal returns to position 0.
                if (newIndex > maxArrayIndex) newIndex = 0;
                currentEvolutionChartArrayIndex = newIndex;

                loadEvolutionCharts();
            }
        });

    }

    /*
    Carrega os dados de evolução de uma determinada meta
     */
    public void loadEvolutionCharts() {
        // Fills the goal labels from the selected entry and sizes the two numbers by their length.
        // It then requests a token so onTokenChange can load the goal chart.
        this.textViewGoalName.setText(evaluationGoals.get(currentEvolutionChartArrayIndex).nomeMeta);
        this.textViewLastRegistUni.setText(evaluationGoals.get(currentEvolutionChartArrayIndex).abreviatura);
        this.textViewGoalUni.setText(evaluationGoals.get(currentEvolutionChartArrayIndex).abreviaturaMeta);
        this.currentEvolutionChartIndex = evaluationGoals.get(currentEvolutionChartArrayIndex).url;

        String regist = evaluationGoals.get(currentEvolutionChartArrayIndex).valorAtualCliente;
        // Example: a current value of 72.5 has 4 characters and gets size 35. A value with 5 or
        // more characters, or an empty one, keeps whatever size the view had last.
        Integer registSize = regist.length();

        if (registSize == 1) {
            textViewLastRegist.setTextSize(REGIST_TEXT_SIZE_1);
        } else if (registSize == 2) {
            textViewLastRegist.setTextSize(REGIST_TEXT_SIZE_2);
        } else if (registSize == 3) {
            textViewLastRegist.setTextSize(REGIST_TEXT_SIZE_3);
        } else if (registSize == 4) {
            textViewLastRegist.setTextSize(REGIST_TEXT_SIZE_4);
        }

        this.textViewLastRegist.setText(regist);

        // The goal value is sized by the same length rule, independently of the current value.
        String goal = evaluationGoals.get(currentEvolutionChartArrayIndex).valorMeta;
        Integer goalSize = goal.length();

        if (goalSize == 1) {
            textViewGoal.setTextSize(REGIST_TEXT_SIZE_1);
        } else if (goalSize == 2) {
            textViewGoal.setTextSize(REGIST_TEXT_SIZE_2);
        } else if (goalSize == 3) {
            textViewGoal.setTextSize(REGIST_TEXT_SIZE_3);
        } else if (goalSize == 4) {
            textViewGoal.setTextSize(REGIST_TEXT_SIZE_4);
        }

        this.textViewGoal.setText(goal);

        // Apresentação do grafico dentro do webView2
        AccessTokenUtilities.maxRequest = 0;

        // clearView empties the previous goal chart before the new one arrives.
        webView2.clearView();

        // Mostrar ao utilizador a informação de que o web view está a ser carregado
        progressBarLoadWebView.setVisibility(View.VISIBLE);
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(this);
        // Step 5 makes onTokenChange load currentEvolutionChartIndex, the goal URL set above, into
        // webView2.
        requestToReload = 5;
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(this, getApplicationContext(), progressDialog);
    }

    /**
     * The token helper calls this with 1 after a successful refresh; any other value logs the user
     * out.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            // Each case reruns the step recorded before the refresh. The field is cleared
            // afterwards, so a later success does nothing unless a new step has been marked.
            if(requestToReload != null) {
                if (requestToReload == 1) {
                    getAllEvaluationDatesAndChartTypes();
                }

                if (requestToReload == 2) {
                    loadEvaluationData();
                }


                if(requestToReload == 3){
                    getClientPhysicalEvaluationGoalsMobile();
                }

                // Case 4 sends the refreshed token as a Bearer header when loading the group chart
                // page.
                if (requestToReload == 4) {
                    SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

                    final Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", "Bearer " + prefs.getString("accessToken", "accessToken"));

                    // The load is posted to the WebView's message queue, so it runs on the UI
                    // thread.
                    webView.post(new Runnable() {
                        public void run() {
                            WebSettings webSettings = webView.getSettings();
                            webSettings.setBuiltInZoomControls(true);

                            try {
                                // Any exception from hiding the zoom buttons is swallowed, so the
                                // chart still loads.
                                webSettings.setDisplayZoomControls(false);
                            } catch (Exception ex) {
                                // Do nothing lads
                            }

                            webView.loadUrl(urlFinal, headers);
                            progressBarLoadWebView.setVisibility(View.GONE);
                        }
                    });
                }

                // Case 5 loads the selected goal's chart in webView2 directly, without posting,
                // and sends the same headers.
                if (requestToReload == 5) {
                    SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
                    final Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", "Bearer " + prefs.getString("accessToken", "accessToken"));
                    webView2.loadUrl(currentEvolutionChartIndex, headers);
                    progressBarLoadWebView.setVisibility(View.GONE);
                }
            }

            requestToReload = null;
        } else {
            // Limpar a instancia singleton
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            // On a failed refresh, the shared training plan singleton is cleared, the stored
            // password is removed, and the login screen is brought up while this activity
            // finishes.
            planoTreino.removeSingletonInstance();

            // Limpar a password do user para que ele seja obrigado a fazer login novamente
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // commit writes synchronously, so the password is already gone when the login screen
            // starts.
            prefs.edit().remove("password").commit();

            // Retornar ao ecra principal do login
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // CLEAR_TOP removes any activities above an existing login instance in the task.
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }



    /**
     * Holds one goal as received from the server, and url is filled in by the goals request after
     * construction. The class is inner and non-static, so each instance keeps a reference to the
     * activity.
     */
    public class EvaluationGoal {

        // Dados a serem obtidos do servidor através de webServices
        public Integer idMetas;
        public String nomeMeta;
        public String valorMeta;
        public String abreviatura;
        public String abreviaturaMeta;
        public String valorAtualCliente;
        public String url;

        /**
         * All values are kept as the strings received, except the goal id. loadEvolutionCharts
         * measures valorMeta and valorAtualCliente by character count.
         */
        public EvaluationGoal(Integer idMetas, String nomeMeta, String valorMeta, String abreviatura, String abreviaturaMeta, String valorAtualCliente) {
            this.idMetas = idMetas;
            this.nomeMeta = nomeMeta;
            this.valorMeta = valorMeta;
            this.abreviatura = abreviatura;
            this.abreviaturaMeta = abreviaturaMeta;
            this.valorAtualCliente = valorAtualCliente;
        }
    }
}
