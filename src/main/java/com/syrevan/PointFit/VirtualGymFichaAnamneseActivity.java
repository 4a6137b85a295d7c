/*
 * Loads, shows and saves one member's anamnesis questionnaire, including a fixed PAR-Q set and a
 * risk stratification with its computed risk factor. onCreate binds the views, reads the employee
 * and member data, then starts a chain of two GET requests. getAllGroupTypesAndAnswers fills the
 * shared answers map from the server and adds two local groups, and its success handler calls
 * getStratAnswers, which fills those two groups, builds one list adapter per group and wires the
 * buttons. The save button calls updateAnswers, which posts every answer as one JSON body. When a
 * reply carries a status outside 200–299, the step number is kept in requestToReload, a new token
 * is requested, and onTokenChange either reruns that step or sends the user to the login screen.
 */
package com.syrevan.PointFit;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.CustomListViewFichaAnamneseAdapter;
import com.syrevan.PointFit.library.FichaAnamnese;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymFichaAnamneseActivity extends AppCompatActivity implements TokenObserver {

    /**
     * Member number parsed from the "numSocio" intent extra; it is sent as fk_numSocio in every
     * request and in the saved body.
     */
    private int numSocio;
    /**
     * One dialog shared by all requests: created in importarAssets, shown before each request,
     * dismissed in each callback, and also handed to token generation.
     */
    private ProgressDialog progressDialog;
    // -> INFORMACOES CLIENTE
    private String sex;
    /**
     * Comes from the "age" intent extra or is recomputed from the server's birth date (0 when that
     * date cannot be parsed); compared with 45 and 55 in the risk rules.
     */
    private int age;
    // Observador do token
    private Subject mAccessTokenUtilities;
    /**
     * Which step to rerun after a token refresh: 1 reload the answers, 2 reload the
     * stratification, 3 save again; null when nothing is pending.
     */
    private Integer requestToReload = null;
    // -> ASSETS XML
    private Button buttonSelectType;
    /**
     * Never given a title here; importarAssets only sets its text once.
     */
    private TextView textViewEvaluationNumber;
    private ListView listViewContent;
    private Button buttonGuardar;
    private RadioGroup radioGroupRisco;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private TextView textViewRisco;
    private LinearLayout linearLayoutLista;
    private LinearLayout linearLayoutRisco;
    // -> DADOS OUTROS
    private ArrayList<Integer> typesId;
    private ArrayList<String> typesDesc;
    /**
     * Outer key is a group id, inner key a question id. The local groups reuse question ids 1 to
     * 10, so question ids are only unique within one group.
     */
    private HashMap<Integer, HashMap<Integer, FichaAnamnese>> answers;
    /**
     * Has the same keys as answers; each value stays null until updateAdapters replaces it with a
     * built adapter.
     */
    private HashMap<Integer, CustomListViewFichaAnamneseAdapter> groupTypesAdapters;
    // -> ONDE SE CARREGARAM OS DADOS
    private Integer currentTypeId;
    private String currentTypeDesc;
    // -> FLAGS
    public Boolean edit;
    /**
     * Only read here, by exitDialog, to decide whether leaving needs confirmation; being static,
     * it is shared by every instance of this activity and reset to false in onCreate.
     */
    public static boolean changed;
    // -> OUTRAS VARIAVEIS
    private int fk_numFuncionario;
    /**
     * Server id of this member's questionnaire, 0 when none exists yet; sent back unchanged when
     * saving.
     */
    private int idAnamneseQuestionarioClientes;
    /**
     * Risk class 1, 2 or 3, matching radioButton1 to radioButton3. It comes from the saved data or
     * a default, and calcRiskFator recomputes it.
     */
    private Integer fatorRisco;
    private String idQuestionarioEstratificacaoRisco;

    /**
     * Forces the orientation that fits the screen size, then binds views, reads identities and
     * starts the first request; the title setup at the end runs while that request is still
     * pending.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ficha_anamnese_edit);

        // Large and bigger screens are locked to landscape and smaller ones to portrait. When the
        // current orientation is the wrong one, the new orientation is requested and the method
        // returns before binding views or loading, so setup only runs once the screen is in the
        // wanted orientation.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return;
            }
        } else {
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return;
            }
        }

        // Must run before getAllGroupTypesAndAnswers, because it creates the progressDialog that
        // the request shows at once.
        importarAssets();

        // edit starts true and is switched to false only when the first reply reports
        // questionnaire id 0.
        edit = true;
        changed = false;

        // Get User Detail
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        // With no stored employee the default "1000000" is used; a stored value that is not a
        // number makes parseInt throw.
        String userDetails_CHValue = prefs.getString("numFuncionario","1000000");
        fk_numFuncionario = Integer.parseInt(userDetails_CHValue);

        // SE EXISTE SOCIO ENVIADO
        Bundle b = getIntent().getExtras();
        // numSocio is required: a missing extras bundle or a non-numeric value stops onCreate with
        // an exception. The sex and age extras below are optional and may be replaced by server
        // values.
        numSocio = Integer.parseInt(b.getString("numSocio"));

        if ( b.containsKey("sex") )
            sex = b.getString("sex");

        if ( b.containsKey("age") )
            age = Integer.parseInt(b.getString("age"));

        // Starts the load chain; getStratAnswers and the button wiring only follow from its
        // success handler.
        getAllGroupTypesAndAnswers();

        // Apply Toolbar/Title configs
        getSupportActionBar().setTitle("Ficha Anamnese");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow goes through the same unsaved-changes check as the back key.
        Integer id = item.getItemId();

        if ( id == android.R.id.home )
            exitDialog();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly, so every way out passes the changed check.
        exitDialog();
    }

    /**
     * Finishes at once when nothing changed. Otherwise a dialog asks: "Sim" finishes and discards,
     * while "Não" and "Cancelar" both just close the dialog and stay.
     */
    public void exitDialog() {
        if ( !changed ) {
            this.finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymFichaAnamneseActivity.this);
            builder.setTitle("Sair");
            builder.setMessage("Foram realizadas alterações na Ficha de Anamnese que não foram guardadas.\nTem a certeza que pretende sair e descartar as alterações?");
            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    VirtualGymFichaAnamneseActivity.this.finish();
                }
            });
            // The empty listener still closes the dialog, because AlertDialog buttons dismiss it
            // on click.
            builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**************************************************************************
     **************************        Rest Fetch         *********************
     *************************************************************************/

    /*                                     QUICK NAVIGATION                                     */
    /*
        -> getAllGroupTypesAndAnswers()

        -> getStratAnswers()

        -> updateAnswers() -> createAnamneseInquiry() | updateAnamneseInquiry()
     */

    // 1// FUNCAO QUE VAI DE GET TODAS AS RESPOSTAS DE FICHAS DE ANAMNESE JA GUARDADAS
    private void getAllGroupTypesAndAnswers() {

        // Comes before the collections are reset, so the loading dialog shows on a first load and
        // on a token retry alike.
        progressDialog.setMessage("A carregar ... Por favor, aguarde.");
        progressDialog.show();

        // All four collections are replaced rather than cleared, so a reload after a token refresh
        // starts empty instead of appending duplicate groups.
        typesId = new ArrayList<>();
        typesDesc = new ArrayList<>();
        answers = new HashMap<>();
        groupTypesAdapters = new HashMap<>();

        // Params CONFIG
        RequestParams params = new RequestParams();
        params.put("fk_numSocio", numSocio);

        // cURL REQUEST
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        // The stored access token is copied into RestClient right before each call, so a retry
        // uses whatever token is stored at that moment. The request sends fk_numSocio as a query
        // parameter.
        RestClient.get("apiAnamnese.php?method=getAnamneseAnswersClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Dismissed before the body is parsed, so error dialogs and the token flow never
                // open over the loading dialog.
                if ( progressDialog.isShowing() )
                    progressDialog.dismiss();

                // Function to convert each Object Byte[] to String
                String stringResponse = "";
                try {
                    // If decoding fails the string stays empty, the JSON parse below throws, and
                    // the error dialog is shown.
                    stringResponse = new String(response, "UTF-8");
                } catch ( UnsupportedEncodingException e ) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // A body whose status lies outside 200–299 is treated as a token failure: the
                    // activity registers as observer, marks step 1 and asks for a new token, and
                    // onTokenChange resumes later. A body without status, or one that is not JSON,
                    // skips this check.
                    if ( jsonResponse.has("status") ) {
                        if ( jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299 ) {
                            // GET TOKEN -> REQUEST RELOAD
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymFichaAnamneseActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymFichaAnamneseActivity.this, getApplicationContext(), progressDialog );
                            return;
                        }
                    }
                } catch ( JSONException e ) {
                    e.printStackTrace();
                }


                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // Any flag value other than 1 shows the error dialog, whose Ok goes through
                    // onBackPressed and so leaves the screen.
                    if (Integer.valueOf(jsonResponse.getInt("successGetAnamneseAnswersClient")) == 1) {

                        // Server sex and birth date override the intent extras; when a key is
                        // absent the extra's value is kept.
                        if ( jsonResponse.has("sexo") )
                            sex = jsonResponse.getString("sexo");

                        if ( jsonResponse.has("dataDeNascimento")) {
                            // Expects "yyyy-MM-dd", for example "1980-06-15"; any value that fails
                            // to parse sets age to 0, which never reaches the 45 or 55 thresholds.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            Calendar dob = Calendar.getInstance();
                            try {
                                dob.setTime(dateFormat.parse(jsonResponse.getString("dataDeNascimento")));
                                age = VirtualGymListUsersActivity.getAge(dob);
                            } catch ( ParseException e ) {
                                age = 0;
                            }
                        }

                        // Stored in the field for saving. The local copy below drives the
                        // create-or-update choice and is stored inside every answer row.
                        idAnamneseQuestionarioClientes = jsonResponse.getInt("idAnamneseQuestionarioClientes");

                        Integer idAnamneseQuestionarioClientes = jsonResponse.getInt("idAnamneseQuestionarioClientes");
                        if ( idAnamneseQuestionarioClientes == 0 ) {
                            edit = false;
                        }

                        // Adicionar ALL TYPES
                        JSONArray getAnamneseTypes = new JSONArray();
                        if ( jsonResponse.has("getAnamneseTypes") )
                            getAnamneseTypes = jsonResponse.getJSONArray("getAnamneseTypes");
                        // Each server group adds its id and description at the same index, an
                        // empty question map and a null adapter slot, so updateAdapters later
                        // builds an adapter for it.
                        for ( int i = 0; i < getAnamneseTypes.length(); i++) {
                            JSONObject row = getAnamneseTypes.getJSONObject(i);
                            typesId.add( row.getInt("idTipoAnamnese"));
                            typesDesc.add(row.getString("descricao"));
                            answers.put(row.getInt("idTipoAnamnese"), new HashMap<Integer, FichaAnamnese>());
                            groupTypesAdapters.put(row.getInt("idTipoAnamnese"), null);
                        }

                        // -> ADICIONAR TIPOS -> PAR_Q&YOU + ESTRATIFICACAO DE RISCO
                        typesId.add( 1000000 );
                        typesDesc.add("PAR_Q & YOU");
                        answers.put(1000000, new HashMap<Integer, FichaAnamnese>());
                        groupTypesAdapters.put(1000000, null);
                        typesId.add( 2000000 );
                        typesDesc.add("ESTRATIFICAÇÃO DO RISCO");
                        answers.put(2000000, new HashMap<Integer, FichaAnamnese>());
                        groupTypesAdapters.put(2000000, null);

                        // Respostas ACHEADAS e Perguntas GUARDADAS
                        JSONArray getAllAnswers = new JSONArray();
                        if ( jsonResponse.has("getAllAnswers") )
                            getAllAnswers =  jsonResponse.getJSONArray("getAllAnswers");
                        // j only grows when a new question is created, so rows for questions 12,
                        // 12 and 15 pass 0 and 1 as the third FichaAnamnese argument.
                        int j = 0;
                        for ( int i = 0; i < getAllAnswers.length(); i++) {
                            JSONObject row = getAllAnswers.getJSONObject(i);
                            Integer idAnamnesePerguntas = row.getInt("idAnamnesePerguntas");
                            Integer fk_idTipoPergunta = row.getInt("fk_idTipoPergunta");
                            Integer fk_idTipoAnamnese = row.getInt("fk_idTipoAnamnese");
                            Integer sexo = row.getInt("sexo");
                            Integer idAnamneseRespostas = row.getInt("idAnamneseRespostas");
                            String pergunta = row.getString("pergunta");
                            String placeHolder = row.getString("placeHolder");
                            String resposta = row.getString("resposta");
                            // Empty answers are normalised except for question type 3: type 5
                            // becomes "0" and any other type becomes "-"; for example an empty
                            // type-1 answer is stored as "-".
                            if ( resposta.equals("") && fk_idTipoPergunta != 3 ) {
                                if ( fk_idTipoPergunta == 5 ) {
                                    resposta = "0";
                                } else {
                                    resposta = "-";
                                }
                            }

                            // Criar nova pergunta na hashmap caso a pergunta ainda nao exista
                            if ( !answers.get(fk_idTipoAnamnese).containsKey(idAnamnesePerguntas) ) {
                                answers.get(fk_idTipoAnamnese).put(idAnamnesePerguntas, new FichaAnamnese(idAnamnesePerguntas, pergunta, j));
                                j++;
                            }
                            // Adicionar possibilidade de resposta
                            answers.get(fk_idTipoAnamnese).get(idAnamnesePerguntas).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(fk_idTipoPergunta, fk_idTipoAnamnese, sexo, idAnamneseQuestionarioClientes, idAnamneseRespostas, placeHolder, resposta));
                        }
                    } else {
                        // Falha obtenção das respostas
                        showAlertDialogMessage2("Falha no pedido","Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Falha conversão do objeto JSON
                    showAlertDialogMessage2("Falha no pedido","Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
                    return;
                }

                // The stratification data is loaded only after the first reply, since it fills
                // maps created here; it does not run after an error dialog was shown.
                getStratAnswers();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if ( progressDialog.isShowing() )
                    progressDialog.dismiss();

                // Falha pedido REST
                showAlertDialogMessage2("Falha no pedido","Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
            }
        });
    }

    // 2// FUNCAO DE INSERIR DADOS DE ESTRATIFICACAO
    private void getStratAnswers() {

        // Reached only from the first request's success or from a token retry, so answers already
        // holds the 1000000 and 2000000 maps.
        progressDialog.setMessage("A carregar ... Por favor, aguarde.");
        progressDialog.show();

        // Params CONFIG
        RequestParams params = new RequestParams();
        params.put("fk_numSocio", numSocio);

        // cURL REQUEST
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
                RestClient.get("apiAnamnese.php?method=getRiskStratificationData", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if ( progressDialog.isShowing() )
                    progressDialog.dismiss();

                // Function to convert each Object Byte[] to String
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch ( UnsupportedEncodingException e ) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if ( jsonResponse.has("status") ) {
                        if ( jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299 ) {
                            // GET TOKEN -> REQUEST RELOAD
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymFichaAnamneseActivity.this);
                            // Marking step 2 retries only this request, so the groups and answers
                            // from the first reply are kept.
                            requestToReload = 2;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymFichaAnamneseActivity.this, getApplicationContext(), progressDialog );
                            return;
                        }
                    }
                } catch ( JSONException e ) {
                    e.printStackTrace();
                }


                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);

                    // Success
                    Integer res = jsonResponse.getInt("successGetRiskStratificationData");
                    // On success both local groups get fixed questions from string resources:
                    // seven PAR-Q questions with ids 1 to 7, and ten risk questions with ids 1 to
                    // 10 plus two heading entries with ids 100 and 200.
                    if (res == 1) {

                        // Adicionar ALL QUERIES
                        // QS
                        answers.get(1000000).put(1, new FichaAnamnese(1, getString(R.string.qy1), 1));
                        answers.get(1000000).put(2, new FichaAnamnese(2, getString(R.string.qy2), 2));
                        answers.get(1000000).put(3, new FichaAnamnese(3, getString(R.string.qy3), 3));
                        answers.get(1000000).put(4, new FichaAnamnese(4, getString(R.string.qy4), 4));
                        answers.get(1000000).put(5, new FichaAnamnese(5, getString(R.string.qy5), 5));
                        answers.get(1000000).put(6, new FichaAnamnese(6, getString(R.string.qy6), 6));
                        answers.get(1000000).put(7, new FichaAnamnese(7, getString(R.string.qy7), 7));
                        // FR
                        // -> Gerais
                        answers.get(2000000).put(100, new FichaAnamnese(100, getString(R.string.fr_titulo1), 100));
                        // -> Fatores Risco PRIMARIO
                        answers.get(2000000).put(1, new FichaAnamnese(1, getString(R.string.fr1), 101));
                        answers.get(2000000).put(2, new FichaAnamnese(2, getString(R.string.fr2), 102));
                        answers.get(2000000).put(3, new FichaAnamnese(3, getString(R.string.fr3), 103));
                        answers.get(2000000).put(4, new FichaAnamnese(4, getString(R.string.fr4), 104));
                        answers.get(2000000).put(5, new FichaAnamnese(5, getString(R.string.fr5), 105));
                        answers.get(2000000).put(6, new FichaAnamnese(6, getString(R.string.fr6), 106));
                        answers.get(2000000).put(7, new FichaAnamnese(7, getString(R.string.fr7), 107));
                        answers.get(2000000).put(8, new FichaAnamnese(8, getString(R.string.fr8), 108));
                        // -> DOENCA CONHECIDA & SINAIS
                        answers.get(2000000).put(200, new FichaAnamnese(200, getString(R.string.fr_titulo2), 200));
                        answers.get(2000000).put(9, new FichaAnamnese(9, getString(R.string.fr9), 201));
                        answers.get(2000000).put(10, new FichaAnamnese(10, getString(R.string.fr10), 202));

                        // Array -> ainda sem dados guardados; Objeto -> dados ja guardados
                        Object item = jsonResponse.get("getRiskStratificationData");
                        if ( item instanceof JSONArray ) {
                            fatorRisco = 1;

                            // defaults qs
                            answers.get(1000000).get(1).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, "0"));
                            answers.get(1000000).get(2).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, "0"));
                            answers.get(1000000).get(3).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, "0"));
                            answers.get(1000000).get(4).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, "0"));
                            answers.get(1000000).get(5).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, "0"));
                            answers.get(1000000).get(6).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, "0"));
                            answers.get(1000000).get(7).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, "0"));
                            // defaults fr
                            answers.get(2000000).get(1).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(2).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(3).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(4).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(5).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(6).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(7).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(8).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(9).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));
                            answers.get(2000000).get(10).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, "0"));

                            // fator de risco pela idade
                            if ( sex.equals("M") && age >= 45 ) {
                                fatorRisco = 2;
                            }
                            if ( sex.equals("F") && age >= 55 ) {
                                fatorRisco = 2;
                            }
                        }

                        if ( item instanceof JSONObject ) {
                            JSONObject strat = (JSONObject) item;
                            // A stored risk factor is taken as saved and not recomputed on load.
                            fatorRisco = strat.getInt("fatorRisco");
                            // Answers
                            answers.get(1000000).get(1).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, strat.getString("resposta1_qy")));
                            answers.get(1000000).get(2).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, strat.getString("resposta2_qy")));
                            answers.get(1000000).get(3).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, strat.getString("resposta3_qy")));
                            answers.get(1000000).get(4).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, strat.getString("resposta4_qy")));
                            answers.get(1000000).get(5).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, strat.getString("resposta5_qy")));
                            answers.get(1000000).get(6).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, strat.getString("resposta6_qy")));
                            answers.get(1000000).get(7).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9998, strat.getString("resposta7_qy")));

                            answers.get(2000000).get(1).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, strat.getString("resposta1_fr")));
                            answers.get(2000000).get(2).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, strat.getString("resposta2_fr")));
                            answers.get(2000000).get(3).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, strat.getString("resposta3_fr")));
                            answers.get(2000000).get(4).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, strat.getString("resposta4_fr")));
                            answers.get(2000000).get(5).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, strat.getString("resposta5_fr")));
                            answers.get(2000000).get(6).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, strat.getString("resposta6_fr")));
                            answers.get(2000000).get(7).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, strat.getString("resposta7_fr")));
                            answers.get(2000000).get(8).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, strat.getString("resposta8_fr")));
                            answers.get(2000000).get(9).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, strat.getString("resposta_dc")));
                            answers.get(2000000).get(10).respostas.add(new FichaAnamnese.FichaAnamneseRespostas(9999, strat.getString("resposta_ssdc")));
                        }

                        // Checks the radio button that matches fatorRisco; it runs only when the
                        // success flag was 1.
                        updateRiskLabel();
                    } else {
                        // Falha obtenção das respostas
                        showAlertDialogMessage2("Falha no pedido","Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Falha conversão do objeto JSON
                    showAlertDialogMessage2("Falha no pedido","Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
                }

                // Runs even after an error dialog in this handler. Index 0 always exists, because
                // the first request always appends the two local groups.
                currentTypeId = typesId.get(0);
                currentTypeDesc = typesDesc.get(0);
                // Adapters have to be built before loadType, which hands the selected group's
                // adapter to the list; otherwise the list would get a null adapter.
                updateAdapters();

                loadType();
                // Both buttons are wired only here, so saving and switching groups cannot start
                // before both replies have been handled.
                configTypesButton();
                configGuardar();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if ( progressDialog.isShowing() )
                    progressDialog.dismiss();

                // Falha pedido REST
                showAlertDialogMessage2("Falha no pedido","Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
            }
        });
    }

    // 3// FUNCAO PARA ATUALIZAR AS RESPOSTAS (CREATE/UPDATE)
    public void updateAnswers() {
        // The body has three parts: header fields in jsonInput, one object per server-group answer
        // in anamneseData, and the local PAR-Q and risk answers flattened into riskData.
        JSONObject jsonInput = new JSONObject();
        JSONArray anamneseData = new JSONArray();
        JSONObject riskData = new JSONObject();

        // Dados estaticos
        try {
            jsonInput.put("numFuncionario", fk_numFuncionario);
            jsonInput.put("fk_numSocio", numSocio);
            jsonInput.put("idAnamneseQuestionarioClientes", idAnamneseQuestionarioClientes);
            jsonInput.put("isMobile", 1);

            // fatorRisco is sent as currently held, so whatever calcRiskFator last set is what
            // gets saved.
            riskData.put("fatorRisco", fatorRisco);
            riskData.put("fk_numSocio", numSocio);
            riskData.put("numFuncionario", fk_numFuncionario);

        } catch ( JSONException e ) {
            e.printStackTrace();
        }

        // Walks the groups in list order, so every group shown in the picker is visited once.
        for ( Integer id : typesId ) {

            // PAR-Q answers for questions 1 to 7 go to resposta1_qy through resposta7_qy, taking
            // only the first answer entry of each question.
            if ( id.intValue() == 1000000 ) {
                // PAR_Q & YOU
                HashMap<Integer, FichaAnamnese> qy = answers.get(id);
                try {
                    riskData.put("resposta1_qy", qy.get(1).respostas.get(0).resposta.toString());
                    riskData.put("resposta2_qy", qy.get(2).respostas.get(0).resposta);
                    riskData.put("resposta3_qy", qy.get(3).respostas.get(0).resposta);
                    riskData.put("resposta4_qy", qy.get(4).respostas.get(0).resposta);
                    riskData.put("resposta5_qy", qy.get(5).respostas.get(0).resposta);
                    riskData.put("resposta6_qy", qy.get(6).respostas.get(0).resposta);
                    riskData.put("resposta7_qy", qy.get(7).respostas.get(0).resposta);
                } catch ( JSONException e ) {
                    e.printStackTrace();
                }
            }

            // Risk questions 1 to 8 map to resposta1_fr to resposta8_fr, 9 to resposta_dc and 10
            // to resposta_ssdc; the heading entries 100 and 200 are not sent.
            if ( id.intValue() == 2000000 ) {
                // ESTRATIFICACAO RISCO
                HashMap<Integer, FichaAnamnese> qy = answers.get(id);
                try {
                    riskData.put("resposta1_fr", qy.get(1).respostas.get(0).resposta);
                    riskData.put("resposta2_fr", qy.get(2).respostas.get(0).resposta);
                    riskData.put("resposta3_fr", qy.get(3).respostas.get(0).resposta);
                    riskData.put("resposta4_fr", qy.get(4).respostas.get(0).resposta);
                    riskData.put("resposta5_fr", qy.get(5).respostas.get(0).resposta);
                    riskData.put("resposta6_fr", qy.get(6).respostas.get(0).resposta);
                    riskData.put("resposta7_fr", qy.get(7).respostas.get(0).resposta);
                    riskData.put("resposta8_fr", qy.get(8).respostas.get(0).resposta);
                    riskData.put("resposta_dc", qy.get(9).respostas.get(0).resposta);
                    riskData.put("resposta_ssdc", qy.get(10).respostas.get(0).resposta);
                } catch ( JSONException e ) {
                    e.printStackTrace();
                }
            }

            // Every answer row of every server group becomes one object carrying its answer id,
            // question id, type and current text. Row order follows HashMap iteration, not screen
            // order.
            if ( id.intValue() != 2000000 && id.intValue() != 1000000 ) {
                for ( Integer idAnamnesePerguntas : answers.get(id).keySet() ) {
                    for ( FichaAnamnese.FichaAnamneseRespostas far : answers.get(id).get(idAnamnesePerguntas).respostas ) {
                        Integer idAnamneseRespostas = far.idAnamneseRespostas;
                        String resposta = far.resposta;
                        Integer fk_idAnamnesePerguntas = idAnamnesePerguntas;
                        Integer fk_idTipoPergunta = far.fk_idTipoPergunta;

                        JSONObject temp = new JSONObject();
                        try {
                            temp.put("idAnamneseRespostas", idAnamneseRespostas);
                            temp.put("resposta", resposta);
                            temp.put("fk_idAnamnesePerguntas", fk_idAnamnesePerguntas);
                            temp.put("fk_idTipoPergunta", fk_idTipoPergunta);
                        } catch ( JSONException e ) {
                            e.printStackTrace();
                        }
                        anamneseData.put(temp);
                    }
                }
            }

        }
        try {
            jsonInput.put("anamneseData", anamneseData);
            jsonInput.put("riskData", riskData);
        } catch ( JSONException e ) {
            e.printStackTrace();
        }

        // The whole body is encoded as UTF-8, so accented answer text is kept.
        final StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        // ESCOLHER METODO DA API: ATUALIZAR OU CRIAR
        String url;
        // The same body goes to both endpoints; only the method name in the URL changes with edit.
        if ( edit ) {
            url = "apiAnamnese.php?method=updateAnamneseInquiry";
        } else {
            url = "apiAnamnese.php?method=createAnamneseInquiry";
        }
        progressDialog.setMessage("A guardar ficha de anamnese ... Por favor, aguarde.");
        progressDialog.show();

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, entity , new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Checked against null rather than isShowing; dismissing a dialog that is not
                // showing has no effect.
                if ( progressDialog != null )
                    progressDialog.dismiss();

                // Function to convert each Object Byte[] to String
                String stringResponse = "";
                try {
                    stringResponse = new String(response,"UTF-8");
                } catch ( UnsupportedEncodingException e ) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if( jsonResponse.has("status") ){
                        // Step 3 is marked, so after a token refresh updateAnswers rebuilds the
                        // body from the current answers and posts it again.
                        if ( jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299 ){
                        // GET TOKEN -> REQUEST RELOAD
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymFichaAnamneseActivity.this);
                        requestToReload = 3;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymFichaAnamneseActivity.this,getApplicationContext(),progressDialog);
                        return;
                    }}
                } catch ( JSONException e ) {
                    e.printStackTrace();
                }

                String wordEdit = "atualizada";
                if ( !edit )
                    wordEdit = "criada";

                try {
                    JSONObject json_Data = new JSONObject(stringResponse);

                    int res;
                    // The success key depends on edit, and its value is read as a string and
                    // parsed. A missing key or a non-numeric value lands in the generic catch and
                    // shows the retry error.
                    if( edit )
                        res = Integer.parseInt( json_Data.getString("successUpdateAnamneseInquiry") );
                    else
                        res = Integer.parseInt( json_Data.getString("successCreateAnamneseInquiry") );

                    // Both branches show the same text, differing only through wordEdit; the
                    // dialog's Ok then finishes the activity.
                    if ( res == 1 ) {
                        // EDIT
                        if( edit ) {
                            showAlertDialogMessage("Sucesso", "A ficha de anamnese foi " + wordEdit + " com sucesso");
                        // NEW
                        } else {
                            showAlertDialogMessage("Sucesso", "A ficha de anamnese foi " + wordEdit + " com sucesso");
                        }
                    } else {
                        // A failed save uses the cancelable error dialog, which leaves the
                        // activity open so the user can try again.
                        showAlertDialogMessageError("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
                    }

                } catch ( Exception e ) {
                    e.printStackTrace();
                    showAlertDialogMessageError("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
                }
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if ( progressDialog != null )
                    progressDialog.dismiss();

                showAlertDialogMessageError("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
            }
        });
    }

    /**************************************************************************
     **************************       Rest Control        *********************
     *************************************************************************/

    // Funcao para calcular fator de risco
    public void calcRiskFator() {

        // Rules in order: a "1" for known disease (question 9) or for signs of disease (question
        // 10) gives 3; otherwise a man aged 45 or more, or a woman aged 55 or more, gives 2;
        // otherwise it counts the "1" answers among questions 1 to 7, subtracts 1 if question 8 is
        // "1", and gives 1 below 2 and 2 from 2 upward. Example: questions 1 and 3 plus 8 answered
        // "1" gives 2 - 1 = 1, so class 1.
        Integer resultado = 0;

        // DOENCA CONHECIDA
        if ( answers.get(2000000).get(9).respostas.get(0).resposta.equals("1") ) {
            resultado++;

        } else if ( answers.get(2000000).get(10).respostas.get(0).resposta.equals("1")) {
            // ALGUM SINTOMA
            resultado++;

        }
        // CASO TENHA DOENCA CONHECIDA OU SINAIS DE DOENCA
        if ( resultado == 1 ) {
            // The radio buttons are only touched when the class actually changes.
            if ( fatorRisco != 3 ) {
                fatorRisco = 3;
                updateRiskLabel();
            }

        } else {
            // -> Homens >= 45 e mulheres >= 55
            if ( sex.equals("M") && age >= 45 ) {
                if ( fatorRisco != 2 ) {
                    fatorRisco = 2;
                    updateRiskLabel();
                }

            } else if ( sex.equals("F") && age >= 55 ) {
                if ( fatorRisco != 2 ) {
                    fatorRisco = 2;
                    updateRiskLabel();
                }

            } else {
                // Outros fatores de risco
                if (answers.get(2000000).get(1).respostas.get(0).resposta.equals("1"))
                    resultado++;
                if (answers.get(2000000).get(2).respostas.get(0).resposta.equals("1"))
                    resultado++;
                if (answers.get(2000000).get(3).respostas.get(0).resposta.equals("1"))
                    resultado++;
                if (answers.get(2000000).get(4).respostas.get(0).resposta.equals("1"))
                    resultado++;
                if (answers.get(2000000).get(5).respostas.get(0).resposta.equals("1"))
                    resultado++;
                if (answers.get(2000000).get(6).respostas.get(0).resposta.equals("1"))
                    resultado++;
                if (answers.get(2000000).get(7).respostas.get(0).resposta.equals("1"))
                    resultado++;
                // Fator negativo [-1]
                if (answers.get(2000000).get(8).respostas.get(0).resposta.equals("1"))
                    resultado--;

                if (resultado < 2) {
                    // Aparentemente Saudavel
                    if (fatorRisco != 1) {
                        fatorRisco = 1;
                        updateRiskLabel();
                    }
                } else {
                    // Risco aumentado
                    if (fatorRisco != 2) {
                        fatorRisco = 2;
                        updateRiskLabel();
                    }
                }
            }
        }
    }

    // Funcao para colocar as labels corretas
    public void updateRiskLabel() {
        // Only checks the matching button and never unchecks others; a value outside 1 to 3
        // changes nothing.
        if ( fatorRisco == 1 ) {
            radioButton1.setChecked(true);
        }
        if ( fatorRisco == 2 ) {
            radioButton2.setChecked(true);
        }
        if ( fatorRisco == 3 ) {
            radioButton3.setChecked(true);
        }
    }

    /**************************************************************************
     **************************       Generic Funcs       *********************
     *************************************************************************/

    private void importarAssets() {
        // Creates the progressDialog that every request uses; this is why importarAssets runs
        // before the first load.
        progressDialog = new ProgressDialog(this);
        buttonSelectType = (Button) findViewById(R.id.buttonSelectType);
        textViewEvaluationNumber = (TextView) findViewById(R.id.textViewEvaluationNumber);
        textViewRisco = (TextView) findViewById(R.id.textViewRisco);
        textViewEvaluationNumber.setText("Ficha Anamnese");
        listViewContent = (ListView) findViewById(R.id.listViewContent);
        linearLayoutLista = (LinearLayout) findViewById(R.id.linearLayoutLista);
        linearLayoutRisco = (LinearLayout) findViewById(R.id.linearLayoutRisco);
        buttonGuardar = (Button) findViewById(R.id.buttonGuardar);
        // ESTRATIFICACAO RISCO
        radioGroupRisco = (RadioGroup) findViewById(R.id.radioGroupRisco);
        // The group is disabled and each radio button made non-clickable, so the risk class can
        // only change through updateRiskLabel.
        radioGroupRisco.setEnabled(false);
        radioButton1 = (RadioButton) findViewById(R.id.radioButton1);
        radioButton1.setClickable(false);
        radioButton1.setText("APARENTEMENTE SAUDAVEL");
        radioButton2 = (RadioButton) findViewById(R.id.radioButton2);
        radioButton2.setClickable(false);
        radioButton2.setText("RISCO AUMENTADO");
        radioButton3 = (RadioButton) findViewById(R.id.radioButton3);
        radioButton3.setClickable(false);
        radioButton3.setText("DOENÇA CONHECIDA");
    }

    // BOTAO TIPOS
    public void configTypesButton() {
        // The picker lists typesDesc in order, and the chosen index is used in both parallel lists
        // to pick the group id and its title.
        buttonSelectType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymFichaAnamneseActivity.this);
                builder.setTitle("Escolha a ficha a visualizar")
                        .setItems(typesDesc.toArray(new CharSequence[typesDesc.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                currentTypeId = typesId.get(which);
                                currentTypeDesc = typesDesc.get(which);
                                loadType();
                            }
                        });
                builder.create().show();
            }
        });
    }

    // BOTAO GUARDAR/ATUALIZAR
    public void configGuardar() {
        // The label follows edit, which the first reply has already set by the time this runs.
        if ( !edit )
            buttonGuardar.setText("GUARDAR FICHA");
        else
            buttonGuardar.setText("ATUALIZAR FICHA");

        buttonGuardar.setOnClickListener(new View.OnClickListener(
        ) {
            @Override
            public void onClick(View view) {
                updateAnswers();
            }
        });
    }

    // FUNCAO PARA CARREGAR UM TIPO
    public void loadType() {
        // Shows the selected group's title on the picker button and gives its prebuilt adapter to
        // the list.
        buttonSelectType.setText(currentTypeDesc);
        listViewContent.setAdapter(groupTypesAdapters.get(currentTypeId));

        // The risk group shrinks the list to weight 8 and shows the risk panel; every other group
        // uses weight 10 and removes the panel, so the list takes its space.
        if ( currentTypeId == 2000000 ) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayoutLista.getLayoutParams();
            params.weight = 8;
            linearLayoutLista.setLayoutParams(params);
            linearLayoutRisco.setVisibility(View.VISIBLE);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayoutLista.getLayoutParams();
            params.weight = 10;
            linearLayoutLista.setLayoutParams(params);
            linearLayoutRisco.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a fresh adapter for every group key, including the two local groups, replacing the
     * null slots from the first load.
     */
    public void updateAdapters() {
        for ( Integer id : groupTypesAdapters.keySet() ) {
            // The values are copied into a new list and sorted by FichaAnamnese's own ordering,
            // leaving the map untouched.
            List<FichaAnamnese> list = new ArrayList<FichaAnamnese>( answers.get(id).values() );
            Collections.sort(list);
            CustomListViewFichaAnamneseAdapter adapter = new CustomListViewFichaAnamneseAdapter(getApplicationContext(), list, VirtualGymFichaAnamneseActivity.this);
            groupTypesAdapters.put(id, adapter);
        }
    }

    /**************************************************************************
     **************************       Dialog Funcs        *********************
     *************************************************************************/

    private void showAlertDialogMessage(String title, String message) {
        // Not cancelable, and Ok finishes the activity; it is used only after a successful save.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymFichaAnamneseActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                VirtualGymFichaAnamneseActivity.this.finish();
            }
        });

        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Not cancelable, and Ok calls onBackPressed, so it leaves through exitDialog: it finishes at
     * once unless changed is set, and then asks first.
     */
    private void showAlertDialogMessage2(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymFichaAnamneseActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                VirtualGymFichaAnamneseActivity.this.onBackPressed();
            }
        });

        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Cancelable, and Ok only closes it, leaving the screen and its answers in place for another
     * try.
     */
    private void showAlertDialogMessageError(String title, String message) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymFichaAnamneseActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /*************************************************************************************************
     ******************************                 TOKEN                    *************************
     ************************************************************************************************/

    // Handle Reload Token
    @Override
    public void onTokenChange(Integer res) {
        // On res 1 it reruns only the step marked in requestToReload, then clears the mark. Any
        // other value clears the plan singleton, removes the stored password and opens the login
        // screen with CLEAR_TOP before finishing.
        if( res == 1 ){
            // Feito Regenerate Token
            if ( requestToReload != null ) {
                // 1// FUNCAO QUE VAI DE GET TODAS AS RESPOSTAS DE FICHAS DE ANAMNESE JA GUARDADAS
                if ( requestToReload == 1 ) {
                    getAllGroupTypesAndAnswers();
                }

                // 2// FUNCAO DE INSERIR DADOS DE ESTRATIFICACAO
                if ( requestToReload == 2 ) {
                    getStratAnswers();
                }

                // 3// FUNCAO PARA ATUALIZAR AS RESPOSTAS (CREATE/UPDATE)
                if ( requestToReload == 3 ) {
                    updateAnswers();
                }
            }
            // Cleared right after the rerun starts; the request is asynchronous, so a new token
            // failure sets the mark again later in its own callback.
            requestToReload = null;
        } else {
            // Invalid Login | Server Error
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences( "com.ovg_manager", MODE_PRIVATE );
            // Only the password is removed; the other stored values, such as the employee number
            // and token, are left in place.
            prefs.edit().remove("password").commit();

            Intent loginScreen = new Intent( getApplicationContext(), VirtualGymMainLoginActivity.class );
            loginScreen.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity(loginScreen);
            this.finish();
        }
    }
}
