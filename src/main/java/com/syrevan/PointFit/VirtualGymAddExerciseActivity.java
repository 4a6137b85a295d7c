/*
 * Lets a user pick exercises of one type (functional training, cardio, weight training, stretching
 * or group classes) from lists loaded from the server, and returns them as a JSON result to the
 * calling activity. onCreate binds the views, then getAllExercises fetches exercises and muscle
 * groups. On success it chains to getAllGroupClasses, whose callback runs setUpAdapters to build
 * one list adapter per type and wire the type, muscle and day selectors. The selectors and the
 * search box all feed the current adapter's filter with either a muscle-group id or a weekday id,
 * plus the search term. Per-type values and notes are edited in a separate activity and merged
 * back in onActivityResult, and save packs every exercise marked for adding into the result. When
 * a response carries a status outside 2xx, the activity registers as a token observer and replays
 * the failed request from onTokenChange.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.CustomListViewAddExerciseAdapter;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so the access-token helper can call back into onTokenChange after a
 * token refresh started by either network request.
 */
public class VirtualGymAddExerciseActivity extends AppCompatActivity implements TokenObserver {

    private Button buttonSelectType;
    private Button buttonSelectMuscle;
    private Button buttonSelectDay;
    private Button buttonEditar;
    private Button buttonGuardar;
    /**
     * Container for the search input; shown and hidden by the action-bar search item, and hidden
     * again when Enter is pressed in the input.
     */
    private LinearLayout linearLayoutSearch;

    private ListView listViewContent;

    /**
     * Plan name from the launching intent. The exact value "AULAS DE GRUPO" limits the screen to
     * group classes; any other value removes group classes from the type list.
     */
    private String plano;

    /**
     * Exercise lists keyed by type name. The five keys are created in getAllExercises, and the
     * same literal strings pick the adapter, the value array and the JSON "type" field, so
     * renaming one key needs matching changes at every comparison.
     */
    private HashMap<String, List<Exercise>> exercises;
    /**
     * One adapter per type left in exercisesTypes after setUpAdapters. It stays null until the
     * group-class request completes, which is why the search handlers check it before filtering.
     */
    private HashMap<String, CustomListViewAddExerciseAdapter> adapters;
    /**
     * Labels for the muscle-group dialog. Index 0 is the catch-all label from string resource _1,
     * followed by the server's groups in response order.
     */
    private ArrayList<String> muscularTypes;
    private ArrayList<String> exercisesTypes;
    /**
     * Maps each muscle-group label to its server id. The catch-all label maps to 0, the same value
     * filterId starts with.
     */
    private HashMap<String, Integer> muscularId;

    /**
     * Weekday id used as the filter key while group classes are shown, looked up from the day
     * label through ConstantsNew.WEEK_DAYS_ID.
     */
    private Integer currentDayId;
    /**
     * Type whose adapter is on screen. It is null until setUpAdapters picks the first remaining
     * type, and the edit button ignores clicks until then.
     */
    private String currentType;
    /**
     * Weekday label shown on the day button. It is set to the first entry of
     * ConstantsNew.WEEK_DAYS whenever at least one active group class is loaded, or when the user
     * picks a day.
     */
    private String currentDay;
    /**
     * Created in importarAssets, which must run before getAllExercises because both request
     * methods show and dismiss this dialog.
     */
    private ProgressDialog progressDialog;

    //Global token variables
    private Integer requestToReload = null;
    /**
     * Token helper singleton. It is assigned only when a response reports a status outside
     * 200–299.
     */
    private Subject mAccessTokenUtilities;

    /**
     * Staff number from preferences. It is sent with the member number as a parameter of
     * getExercisesMobile.
     */
    private Integer numFuncionario;
    private Integer numSocio;

    /**
     * Current search text, shared by every filter call so that switching type, muscle or day keeps
     * the search applied.
     */
    private String searchTerm = "";
    /**
     * Muscle-group id used as the filter key for the non-class types. 0 is the id given to the
     * catch-all entry.
     */
    private Integer filterId = 0;
    /**
     * Label shown on the muscle button. onCreate sets it from the same string resource as the
     * catch-all entry, so label and filterId 0 agree from the start.
     */
    private String filter = "";

    /**
     * Becomes true once any edit screen returns exitDialogFlag true. From then on Back and Up
     * confirm through exitDialog instead of simply finishing.
     */
    public boolean exitDialogFlag = false;
    /**
     * Sent back to the caller by save as the "exitDialogFlag" extra.
     */
    public boolean exitDialogFlag2 = false;

    /**
     * Values shared by all selected functional-training exercises, in the order the edit button
     * labels them: load, sets, repetitions, interval, time/duration. Each entry is "0" until
     * edited.
     */
    private String[] treinoFunionalData = new String[] {"0","0","0","0","0"};
    /**
     * Cardio values in the order time, speed, incline/level, FCT.
     */
    private String[] cardioData = new String[] {"0","0","0","0"};
    /**
     * Weight-training values in the order load, sets, repetitions, interval.
     */
    private String[] musculacaoData = new String[] {"0","0","0","0"};
    /**
     * Stretching values in the order time, sets.
     */
    private String[] alongamentosData = new String[] {"0","0"};

    /**
     * Notes per type, taken from the edit screen's result. obsAulas is set instead through
     * showTextDialogNotes.
     */
    private String obsFuncional = "";
    private String obsCardio = "";
    private String obsMusc = "";
    private String obsAlong = "";
    private String obsAulas = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_exercise);

        // Starts the muscle button on the catch-all label, matching filterId 0.
        filter = getString(R.string.VirtualGymAddExerciseActivity_1);

        // Must come before getAllExercises, which uses progressDialog, and before setUpAdapters,
        // which uses the buttons and list looked up here.
        importarAssets();

        // Masks out the screen-size bits. Large and extra-large screens are locked to landscape,
        // and all smaller sizes to portrait.
        if ((getResources ().getConfiguration ().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SharedPreferences settings = getSharedPreferences("com.ovg_manager",MODE_PRIVATE);
        // A missing key yields "0", so parseInt always gets text to parse. A stored non-numeric
        // value would throw NumberFormatException here.
        numFuncionario   = Integer.parseInt(settings.getString("numFuncionario","0"));

        //get numero Socio
        Bundle b = getIntent().getExtras();
        // The launching intent must carry extras with "plano" and "numSocio". getExtras returns
        // null when there are none, and this line then throws.
        plano 			= b.getString("plano");
        numSocio 		= b.getInt("numSocio");

        // Only starts the asynchronous load. Lists, adapters and selector listeners are set up
        // later, inside the response callbacks.
        getAllExercises();

        // The action bar title and Up arrow are set after the request starts. The Up arrow is
        // handled in onOptionsItemSelected.
        getSupportActionBar().setTitle(R.string.VirtualGymAddExerciseActivity_2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_exercise_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();
        Boolean res = false;

        // The Up arrow behaves like Back: it confirms through exitDialog when an edit returned the
        // flag, and otherwise finishes directly.
        if(id == android.R.id.home){
            if(exitDialogFlag == true)
                exitDialog();
            else this.finish();
            res = true;
        }
        else{
            // The search item toggles the search bar, then still falls through to the superclass,
            // whose result is returned.
            if(id == R.id.action_search){
                if(linearLayoutSearch.getVisibility() == View.VISIBLE)
                    linearLayoutSearch.setVisibility(View.GONE);
                else linearLayoutSearch.setVisibility(View.VISIBLE);
            }
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    /**
     * Same rule as the Up arrow, so both exits share one confirmation path.
     */
    public void onBackPressed() {
        if(exitDialogFlag == true)
            exitDialog();
        else this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Merges only results from the edit-values screen that carry the success code. Any other
        // request or result code leaves all values unchanged.
        if (requestCode == ConstantsNew.EDIT_VALUES) {
            if(resultCode == ConstantsNew.EXERCISE_SUCCESS){

                Bundle b = data.getExtras();
                String nome = b.getString("nome");
                String values = b.getString("values");
                String obs = b.getString("obs");
                // OR-assignment, so one true result keeps the flag set even if a later edit
                // returns false.
                exitDialogFlag |= b.getBoolean("exitDialogFlag");

                // The returned "nome" is the currentType sent by the edit button, so these
                // branches mirror the type keys. An unrecognised name is ignored.
                if(nome.equals("Treino Funcional")){
                    // The returned text is split per line and replaces the whole array, so its
                    // length follows the returned line count. For example, "10\n3\n12\n60\n5"
                    // gives five entries.
                    treinoFunionalData = values.split("\n");
                    obsFuncional = obs;
                }else if(nome.equals("Cardio")){
                    cardioData = values.split("\n");
                    obsCardio = obs;
                }else if(nome.equals("Musculação")){
                    musculacaoData = values.split("\n");
                    obsMusc = obs;
                }else if(nome.equals("Alongamentos")){
                    alongamentosData = values.split("\n");
                    obsAlong = obs;
                }
                else if(nome.equals("Aulas de Grupo")){
                    // Group classes have no value array, only notes.
                    obsAulas = obs;
                }
            }
        }
    }

    /**
     * Fetches the member's exercises and the muscle groups, fills the per-type lists, and on
     * success chains to getAllGroupClasses. All maps and lists are recreated first, so a replay
     * from onTokenChange starts from empty lists and does not duplicate entries.
     */
    private void getAllExercises(){

        exercises = new HashMap<>();
        exercisesTypes = new ArrayList<>();
        muscularTypes = new ArrayList<>();
        muscularId = new HashMap<>();

        // The order of exercisesTypes sets the order of the type dialog and which type
        // setUpAdapters shows first.
        exercises.put("Treino Funcional", new ArrayList<VirtualGymAddExerciseActivity.Exercise>());
        exercises.put("Cardio", new ArrayList<VirtualGymAddExerciseActivity.Exercise>());
        exercises.put("Musculação", new ArrayList<VirtualGymAddExerciseActivity.Exercise>());
        exercises.put("Alongamentos", new ArrayList<VirtualGymAddExerciseActivity.Exercise>());
        exercises.put("Aulas de Grupo", new ArrayList<VirtualGymAddExerciseActivity.Exercise>());

        exercisesTypes.add("Treino Funcional");
        exercisesTypes.add("Cardio");
        exercisesTypes.add("Musculação");
        exercisesTypes.add("Alongamentos");
        exercisesTypes.add("Aulas de Grupo");

        progressDialog.setMessage(getString(R.string.VirtualGymAddExerciseActivity_3));
        progressDialog.show();

        RequestParams params = new RequestParams();

        params.put("numFuncionario",numFuncionario);
        params.put("numSocio",numSocio);

        //Obter token de acesso
        RestClient.currentToken = getSharedPreferences("com.ovg_manager",MODE_PRIVATE).getString("accessToken","accessToken");

        RestClient.get("api.php?method=getExercisesMobile", params, new AsyncHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                String stringResponse = "";
                try {
                    // If decoding fails, the response stays empty, and the JSON parse below throws
                    // and ends in the error dialog.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                //Erro no token de acesso, nova tentativa
                try {
                    JSONObject serverResp = new JSONObject(stringResponse);
                    // A "status" outside 200–299, for example 401, starts a token refresh instead
                    // of parsing. requestToReload 1 tells onTokenChange to rerun this method.
                    if(serverResp.has("status")){
                        if(serverResp.getInt("status") < 200 || serverResp.getInt("status") > 299){

                            //Obter novo token
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymAddExerciseActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymAddExerciseActivity.this,getApplicationContext(),progressDialog);

                            //Sair da tentativa actual
                            return;
                        }
                    }
                } catch (JSONException e1) {
                    // A body that is not a JSON object falls through to the second parse, which
                    // throws again and shows the communication error.
                    e1.printStackTrace();
                }

                try {
                    JSONObject serverResp 		= new JSONObject(stringResponse);

                    // getInt throws if the flag is missing. That exception is caught below and
                    // shown as the communication error.
                    Integer successGetExercisesMobile 		= serverResp.getInt("successGetExercisesMobile");

                    if(successGetExercisesMobile == 1){

                        // Each array defaults to empty when its key is absent, so a missing
                        // category leaves that type's list empty instead of failing the whole
                        // load.
                        JSONArray getMuscleGroups	 				= new JSONArray();
                        if(serverResp.has("getMuscleGroups"))
                            getMuscleGroups=serverResp.getJSONArray("getMuscleGroups");

                        JSONArray getExercisesCardio	 				= new JSONArray();
                        if(serverResp.has("getExercisesCardio"))
                            getExercisesCardio=serverResp.getJSONArray("getExercisesCardio");

                        JSONArray getExercisesMusculacao	 				= new JSONArray();
                        if(serverResp.has("getExercisesMusculacao"))
                            getExercisesMusculacao=serverResp.getJSONArray("getExercisesMusculacao");

                        JSONArray getExercisesTreinoFuncional	 				= new JSONArray();
                        if(serverResp.has("getExercisesTreinoFuncional"))
                            getExercisesTreinoFuncional=serverResp.getJSONArray("getExercisesTreinoFuncional");

                        JSONArray getExercisesAlongamentos	 				= new JSONArray();
                        if(serverResp.has("getExercisesAlongamentos"))
                            getExercisesAlongamentos=serverResp.getJSONArray("getExercisesAlongamentos");

                        // Adds the catch-all entry first with id 0, so it sits at index 0 of the
                        // muscle dialog.
                        muscularTypes.add(getString(R.string.VirtualGymAddExerciseActivity_1));
                        muscularId.put(getString(R.string.VirtualGymAddExerciseActivity_1), 0);

                        // Muscle groups are parsed before the exercise arrays because the
                        // stretching and functional-training loops look up their group label in
                        // muscularTypes and muscularId.
                        for(int i = 0; i < getMuscleGroups.length(); i++){
                            JSONObject row = getMuscleGroups.getJSONObject(i);
                            muscularTypes.add(row.getString("descricao"));
                            muscularId.put(row.getString("descricao"), row.getInt("idGruposMusculares"));
                        }

                        for(int i = 0; i < getExercisesCardio.length(); i++){
                            JSONObject row = getExercisesCardio.getJSONObject(i);

                            Exercise e = new Exercise("Cardio",row.getString("idMaq"), row.getString("nome"), row.getString("especificacao"));
                            exercises.get("Cardio").add(e);
                        }

                        for(int i = 0; i < getExercisesAlongamentos.length(); i++){
                            JSONObject row = getExercisesAlongamentos.getJSONObject(i);

                            String musculoAgonista = "";
                            // Scans every label for one whose id equals the row's group id. On
                            // duplicate ids the last match wins, and no match leaves an empty
                            // string.
                            for(String type : muscularTypes)
                                if(muscularId.get(type) == row.getInt("fk_idGruposMusculares"))
                                    musculoAgonista = type;

                            Exercise e = new Exercise("Alongamentos",row.getString("idMaq"), row.getString("nome"), row.getString("especificacao"),
                                    row.getString("fk_idGruposMusculares"), musculoAgonista);
                            exercises.get("Alongamentos").add(e);
                        }

                        // Must run after the stretching loop. Here the agonist name is taken from
                        // the first stretching exercise with the same muscle-group id, not from
                        // muscularTypes, and no match leaves it empty.
                        for(int i = 0; i < getExercisesMusculacao.length(); i++){
                            JSONObject row = getExercisesMusculacao.getJSONObject(i);

                            Integer idType = row.getInt("fk_idGruposMusculares");

                            String musculoAgonista = "";
                            for(Exercise e : exercises.get("Alongamentos")){
                                // Parses the group id stored as a string on the stretching entry
                                // and compares it with the unboxed idType.
                                if(Integer.parseInt(e.idGrupoMuscular) == idType){
                                    musculoAgonista = e.nome;
                                    break;
                                }
                            }

                            Exercise e = new Exercise("Musculação",row.getString("idMaq"), row.getString("nome"),
                                    row.getString("especificacao"), row.getString("fk_idGruposMusculares"), musculoAgonista);
                            // Only weight-training exercises get a machine number. The other types
                            // keep the constructor's empty string, or null for group classes.
                            e.setNumMaq(row.getString("numeroMaq"));
                            exercises.get("Musculação").add(e);
                        }

                        for(int i = 0; i < getExercisesTreinoFuncional.length(); i++){
                            JSONObject row = getExercisesTreinoFuncional.getJSONObject(i);

                            String musculoAgonista = "";
                            for(String type : muscularTypes)
                                if(muscularId.get(type) == row.getInt("fk_idGruposMusculares"))
                                    musculoAgonista = type;

                            Exercise e = new Exercise("Treino Funcional",row.getString("idMaq"), row.getString("nome"),
                                    row.getString("especificacao"), row.getString("fk_idGruposMusculares"), musculoAgonista);
                            exercises.get("Treino Funcional").add(e);
                        }

                        // Group classes are always requested next, whatever the plan, and only
                        // that request's callback builds the adapters.
                        getAllGroupClasses();


                    }
                    else{
                        // A success flag other than 1 shows the error and stops the chain, so no
                        // adapters are built and the list stays empty.
                        showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));

                    }
                }catch (JSONException e) {
                    e.printStackTrace();

                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));

            }
        });
    }

    /**
     * Fetches the current gym's group classes, keeps only the active ones as "Aulas de Grupo"
     * exercises, and then calls setUpAdapters. A failed status triggers a token refresh with
     * requestToReload 2.
     */
    private void getAllGroupClasses(){

        progressDialog.setMessage(getString(R.string.VirtualGymAddExerciseActivity_4));
        progressDialog.show();

        RequestParams params = new RequestParams();

        // Sends the gym name from preferences, or an empty string when none is stored.
        params.put("gymName",getSharedPreferences("com.ovg_manager",MODE_PRIVATE).getString("ginasioActual",""));

        //Obter token de acesso
        RestClient.currentToken = getSharedPreferences("com.ovg_manager",MODE_PRIVATE).getString("accessToken","accessToken");

        RestClient.get("apiGroupClasses.php?method=getAllGroupClassesOfGym", params, new AsyncHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                //Erro no token de acesso, nova tentativa
                try {
                    JSONObject serverResp = new JSONObject(stringResponse);
                    if(serverResp.has("status")){
                        if(serverResp.getInt("status") < 200 || serverResp.getInt("status") > 299){

                            //Obter novo token
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymAddExerciseActivity.this);
                            // Value 2 makes onTokenChange rerun only this request, so the exercise
                            // lists already loaded are kept.
                            requestToReload = 2;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymAddExerciseActivity.this,getApplicationContext(),progressDialog);

                            //Sair da tentativa actual
                            return;
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                try {
                    JSONObject serverResp 		= new JSONObject(stringResponse);

                    Integer successGetAllGroupClassesOfGym 		= serverResp.getInt("successGetAllGroupClassesOfGym");

                    if(successGetAllGroupClassesOfGym == 1){

                        JSONArray getAllGroupClassesOfGym	 				= new JSONArray();
                        if(serverResp.has("getAllGroupClassesOfGym"))
                            getAllGroupClassesOfGym=serverResp.getJSONArray("getAllGroupClassesOfGym");

                        for(int i = 0; i < getAllGroupClassesOfGym.length(); i++){
                            JSONObject row = getAllGroupClassesOfGym.getJSONObject(i);

                            // Rows with "ativo" other than 1 are skipped.
                            if(row.getInt("ativo") == 1){
                                // Keeps only the text before the first " - " of the teacher field,
                                // so "X - Y" becomes "X". A value without the separator is kept
                                // whole.
                                Exercise e = new Exercise("Aulas de Grupo",row.getString("id_funcionariosAtividadesGrupo"), row.getString("nomeAtividade"),
                                        row.getString("hora"), row.getString("professorResponsavel").split(" - ")[0],
                                        row.getInt("dia_semana"), row.getInt("duracao"),
                                        row.getString("gasto_calorico"), row.getString("localAtividade"),
                                        row.getString("lotacaoTotal"));
                                exercises.get("Aulas de Grupo").add(e);

                                // Runs for each active class, always setting the first weekday.
                                // With no active class, currentDay keeps its previous value.
                                currentDay = ConstantsNew.WEEK_DAYS.get(0);
                            }
                        }

                        setUpAdapters();
                    }
                    else{
                        // A success flag other than 1 still builds the adapters with an empty
                        // group-class list, so the exercise types stay usable.
                        setUpAdapters();

                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error here shows the error dialog without building adapters.
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));

            }
        });
    }

    /**
     * Builds one adapter per remaining type, shows the current one, and wires the type, muscle and
     * day selector dialogs. It runs after every completed group-class load and replaces all
     * adapters. Removing a type already removed from exercisesTypes has no effect.
     */
    private void setUpAdapters(){

        adapters 	= new HashMap<>();

        // In the group-class plan, only "Aulas de Grupo" remains and the day button replaces the
        // muscle button. Otherwise, group classes are dropped and the four exercise types remain.
        if(plano.equals("AULAS DE GRUPO")){
            exercisesTypes.remove("Treino Funcional");
            exercisesTypes.remove("Cardio");
            exercisesTypes.remove("Musculação");
            exercisesTypes.remove("Alongamentos");

            buttonSelectMuscle.setVisibility(View.GONE);
            buttonSelectDay.setVisibility(View.VISIBLE);
        }else
            exercisesTypes.remove("Aulas de Grupo");

        for(String s : exercisesTypes){
            List<Exercise> items = exercises.get(s);
            // Each adapter gets the list held in exercises, so it works on the same Exercise
            // objects that save later iterates.
            CustomListViewAddExerciseAdapter adapter = new CustomListViewAddExerciseAdapter(getApplicationContext(),items, this);
            adapters.put(s, adapter);
        }

        // Keeps a type chosen before a reload. On the first load it picks index 0: "Aulas de
        // Grupo" in the group plan, "Treino Funcional" otherwise.
        if(currentType == null)
            currentType = exercisesTypes.get(0);

        buttonSelectType.setText(currentType);
        CustomListViewAddExerciseAdapter adapter = adapters.get(currentType);
        listViewContent.setAdapter(adapter);

        buttonSelectType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymAddExerciseActivity.this);
                builder.setTitle(R.string.VirtualGymAddExerciseActivity_5)
                        .setItems(exercisesTypes.toArray(new CharSequence[exercisesTypes.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped index into exercisesTypes, in the same order
                                // as the dialog items.
                                currentType = exercisesTypes.get(which);

                                // Cardio uses neither the muscle nor the day filter, group classes
                                // filter by day, and the other types filter by muscle group.
                                if(currentType.equals("Cardio")){
                                    buttonSelectMuscle.setVisibility(View.GONE);
                                    buttonSelectDay.setVisibility(View.GONE);
                                }else if(currentType.equals("Aulas de Grupo")){
                                    buttonSelectMuscle.setVisibility(View.GONE);
                                    buttonSelectDay.setVisibility(View.VISIBLE);
                                }else{
                                    buttonSelectMuscle.setVisibility(View.VISIBLE);
                                    buttonSelectDay.setVisibility(View.GONE);
                                }

                                buttonSelectType.setText(currentType);
                                CustomListViewAddExerciseAdapter adapter = adapters.get(currentType);
                                listViewContent.setAdapter(adapter);
                                // Reapplies filters on the newly shown adapter: the day id for
                                // group classes, the muscle id otherwise, plus the current search
                                // term.
                                adapter.filter(currentType.equals("Aulas de Grupo") ? currentDayId : filterId, searchTerm);
                            }
                        });
                builder.create().show();

            }
        });

        buttonSelectMuscle.setText(filter);
        buttonSelectMuscle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymAddExerciseActivity.this);
                builder.setTitle(R.string.VirtualGymAddExerciseActivity_6)
                        .setItems(muscularTypes.toArray(new CharSequence[muscularTypes.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                filter = muscularTypes.get(which);
                                // The label gives the server id, or 0 for the catch-all entry.
                                filterId = muscularId.get(filter);

                                buttonSelectMuscle.setText(muscularTypes.get(which));

                                CustomListViewAddExerciseAdapter adapter = adapters.get(currentType);
                                // Filters only the adapter on screen. Other adapters receive the
                                // muscle filter when the type dialog reapplies it on switching.
                                adapter.filter(filterId, searchTerm);

                            }
                        });
                builder.create().show();

            }
        });

        // Shows the day set while loading group classes, or the previous value if no active class
        // was found.
        buttonSelectDay.setText(currentDay);

        // In the group-class plan, the day filter is applied at once so the list opens filtered to
        // the shown day.
        if(plano.equals("AULAS DE GRUPO")){
            currentDayId = ConstantsNew.WEEK_DAYS_ID.get(currentDay);
            adapters.get(currentType).filter(currentDayId, searchTerm);
        }

        buttonSelectDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymAddExerciseActivity.this);
                builder.setTitle(R.string.VirtualGymAddExerciseActivity_7)
                        .setItems(ConstantsNew.WEEK_DAYS.toArray(new CharSequence[ConstantsNew.WEEK_DAYS.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                currentDay = ConstantsNew.WEEK_DAYS.get(which);
                                // Maps the chosen label to its id through
                                // ConstantsNew.WEEK_DAYS_ID, and that id becomes the adapter's
                                // filter key.
                                currentDayId = ConstantsNew.WEEK_DAYS_ID.get(currentDay);

                                buttonSelectDay.setText(currentDay);

                                CustomListViewAddExerciseAdapter adapter = adapters.get(currentType);
                                adapter.filter(currentDayId, searchTerm);
                            }
                        });
                builder.create().show();
            }
        });

    }

    @SuppressLint("SetTextI18n")
    private void importarAssets(){

        // Created here so that both requests, started from onCreate after this call, can show it.
        progressDialog = new ProgressDialog(this);

        linearLayoutSearch = (LinearLayout) findViewById(R.id.linearLayoutSearch);

        buttonSelectType = (Button) findViewById(R.id.buttonSelectType);
        buttonSelectMuscle = (Button) findViewById(R.id.buttonSelectMuscle);
        buttonSelectDay = (Button) findViewById(R.id.buttonSelectDay);
        buttonEditar = (Button) findViewById(R.id.buttonEditar);
        buttonGuardar = (Button) findViewById(R.id.buttonGuardar);
        listViewContent = (ListView) findViewById(R.id.listViewContent);

        buttonEditar.setText(R.string.VirtualGymAddExerciseActivity_8);
        buttonEditar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clicks are ignored until the lists are loaded and setUpAdapters has chosen a
                // type.
                if(currentType == null)
                    return;
                // Group classes edit notes in a dialog. Other types open
                // VirtualGymEditExerciseValuesActivity with the current values as labelled lines;
                // for example, untouched cardio values give "Tempo: 0\nVelocidade:
                // 0\nInclin/Nivel: 0\nFCT: 0".
                if(currentType.equals("Aulas de Grupo"))
                    showTextDialogNotes();
                else{

                    //Intent to VirtualGymEditExerciseValuesActivity
                    StringBuilder values = new StringBuilder("");
                    String obs = "";
                    if(currentType.equals("Treino Funcional")){
                        values.append("Carga(kg): "+treinoFunionalData[0]);
                        values.append("\nSéries: "+treinoFunionalData[1]);
                        values.append("\nRepetições: "+treinoFunionalData[2]);
                        values.append("\nIntervalo: "+treinoFunionalData[3]);
                        values.append("\nTempo/Duração: "+treinoFunionalData[4]);
                        obs = obsFuncional;
                    }else if(currentType.equals("Cardio")){
                        values.append("Tempo: "+cardioData[0]);
                        values.append("\nVelocidade: "+cardioData[1]);
                        values.append("\nInclin/Nivel: "+cardioData[2]);
                        values.append("\nFCT: "+cardioData[3]);
                        obs = obsCardio;
                    }else if(currentType.equals("Alongamentos")){
                        values.append("Tempo: "+alongamentosData[0]);
                        values.append("\nSéries: "+alongamentosData[1]);
                        obs = obsAlong;
                    }else if(currentType.equals("Musculação")){
                        values.append("Carga(kg): "+musculacaoData[0]);
                        values.append("\nSéries: "+musculacaoData[1]);
                        values.append("\nRepetições: "+musculacaoData[2]);
                        values.append("\nIntervalo: "+musculacaoData[3]);
                        obs = obsMusc;
                    }

                    Intent editExerciseValuesActivity = new Intent(getApplicationContext(), VirtualGymEditExerciseValuesActivity.class);
                    // currentType is sent as "nome", and onActivityResult relies on it coming back
                    // unchanged to pick the array to replace.
                    editExerciseValuesActivity.putExtra("nome", currentType);
                    editExerciseValuesActivity.putExtra("values", values.toString());
                    editExerciseValuesActivity.putExtra("obs", obs);
                    editExerciseValuesActivity.putExtra("plano", plano);
                    editExerciseValuesActivity.putExtra("sequencia", "");

                    // The result comes back to onActivityResult under ConstantsNew.EDIT_VALUES.
                    startActivityForResult(editExerciseValuesActivity, ConstantsNew.EDIT_VALUES);

                }
            }
        });

        buttonGuardar.setText("Adicionar");
        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the result and finishes without the confirmation dialog.
                save();
            }
        });

        final EditText inputSearch = (EditText) findViewById(R.id.inputSearch);
        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean res = false;
                // Enter commits the search and hides the bar. Other keys return false, so the
                // EditText still handles them.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {

                    hideKeyboard();

                    searchTerm = inputSearch.getText().toString();
                    linearLayoutSearch.setVisibility(View.GONE);
                    // Before setUpAdapters runs there is nothing to filter, but the Enter key is
                    // still consumed.
                    if(adapters == null)
                        return true;
                    CustomListViewAddExerciseAdapter adapter = adapters.get(currentType);
                    adapter.filter(currentType.equals("Aulas de Grupo") ? currentDayId : filterId, searchTerm);

                    res = true;
                }
                return res;
            }

        });
        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Filters on every text change, so Enter mainly closes the keyboard and the search
                // bar.
                searchTerm = s.toString();
                if(adapters == null)
                    return;
                CustomListViewAddExerciseAdapter adapter = adapters.get(currentType);
                adapter.filter(currentType.equals("Aulas de Grupo") ? currentDayId : filterId, searchTerm);
            }
        });

        // Reset Button
        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged with an empty term, which filters the
                // current list again.
                inputSearch.setText("");
                hideKeyboard();
            }
        });

    }



    /**
     * Shows a dialog for editing the group class notes
     * */
    public void showTextDialogNotes(){
        final EditText taskEditText = new EditText(VirtualGymAddExerciseActivity.this);

        // Shows an empty field both for empty notes and for the literal text "null".
        if (obsAulas.length() == 0 || obsAulas.equals("null")) {
            taskEditText.setText("");
        }else taskEditText.setText(obsAulas);

        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(VirtualGymAddExerciseActivity.this)
                .setTitle("Editar observações")
                .setView(taskEditText)
                .setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only Guardar stores the text; Cancelar leaves obsAulas unchanged. save
                        // writes these notes into every selected group class.
                        obsAulas = taskEditText.getText().toString();
                    }
                })
                .setNegativeButton("Cancelar", null)
                .create();
        dialog.show();
    }

    /**
     * Single OK button that only closes the dialog. All load failures report through this method.
     */
    private void showAlertDialogMessage(String title, String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    private void hideKeyboard(){
        InputMethodManager inputManager  = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus returns null when no view has focus; the catch covers that case and
        // keeps the screen running.
        try{
            if (inputManager.isAcceptingText())
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the exit dialog
     */
    public void exitDialog(){
        // Sim saves and finishes, Não finishes without setting a result, and Cancelar only closes
        // the dialog and stays on this screen.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Sair");
        builder.setMessage("Deseja adicionar os exercícios ao plano de treino?\nAtenção, se escolher 'Não', todas as alterações serão descartadas!");
        builder.setPositiveButton("Sim",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        save();
                        finish();
                    }
                });
        builder.setNegativeButton("Não",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        builder.setNeutralButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Serializes every exercise whose add is true, from all five type lists whatever the plan
     * shows, into an object with "plano" and "arrayResposta". It then returns that object as the
     * "resposta" extra with EXERCISE_SUCCESS and finishes.
     */
    private void save(){
        JSONObject resposta = new JSONObject();
        JSONArray arrayResposta = new JSONArray();
        JSONObject obj;

        // HashMap iteration order is unspecified, so arrayResposta is not grouped in type-dialog
        // order.
        for(String id : exercises.keySet()){
            List<Exercise> exes = exercises.get(id);
            for(Exercise exe : exes){
                // Only entries whose add flag is true are written; every constructor starts it
                // false.
                if(exe.add){
                    obj = new JSONObject();

                    try {
                        // Group classes get a fixed set of fields, with empty image, description,
                        // code and specification, numFuncionario "0", and the same obsAulas in
                        // every entry.
                        if(id.equals("Aulas de Grupo")){

                            obj.put("type","Aulas de Grupo");
                            obj.put("nome",exe.nome);
                            obj.put("dia_semana",exe.diaSemana);
                            obj.put("hora",exe.hora);
                            obj.put("duracao",exe.duracao);
                            obj.put("gasto_calorico",exe.gasto_calorico);
                            obj.put("localAtividade",exe.localAtividade);
                            obj.put("nickname",exe.prof);
                            obj.put("numFuncionario","0");
                            obj.put("nome_imagem","");
                            obj.put("descricao_breve","");
                            obj.put("code","");
                            obj.put("lotacaoTotal",exe.lotacaoTotal);
                            obj.put("especificacao","");
                            obj.put("id",exe.id);
                            obj.put("observacoes",obsAulas);
                        }else{

                            obj.put("nome",exe.nome);

                            if(id.equals("Treino Funcional")){
                                obj.put("type", "Treino Funcional");
                                // All selected exercises of one type share the same values and
                                // notes, joined back with newlines. For example, untouched
                                // functional values give "0\n0\n0\n0\n0".
                                obj.put("values", TextUtils.join("\n", treinoFunionalData));
                                obj.put("obs", obsFuncional);
                            }
                            else if(id.equals("Cardio")){
                                obj.put("type", "Cardio");
                                obj.put("values", TextUtils.join("\n", cardioData));
                                obj.put("obs", obsCardio);
                            }
                            else if(id.equals("Alongamentos")){
                                obj.put("type", "Alongamentos");
                                obj.put("values", TextUtils.join("\n", alongamentosData));
                                obj.put("obs", obsAlong);
                            }
                            else if(id.equals("Musculação")){
                                // Only weight training adds musculoAgonista, the stretching name
                                // found during loading.
                                obj.put("musculoAgonista", exe.musculoAgonista);
                                obj.put("type", "Musculação");
                                obj.put("values", TextUtils.join("\n", musculacaoData));
                                obj.put("obs", obsMusc);
                            }

                            obj.put("especificacao",exe.esp);
                            obj.put("id",exe.id);
                            // Cardio exercises never set idGrupoMuscular, and JSONObject.put with
                            // a null value removes the key instead of writing null.
                            obj.put("id_along",exe.idGrupoMuscular);
                            obj.put("numeroMaq",exe.numMaq);

                        }

                        arrayResposta.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        try {
            resposta.put("plano", plano);
            resposta.put("arrayResposta", arrayResposta);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("resposta", resposta.toString());
        // Passes exitDialogFlag2 back as the caller's "exitDialogFlag" extra.
        resultIntent.putExtra("exitDialogFlag", exitDialogFlag2);
        setResult(ConstantsNew.EXERCISE_SUCCESS, resultIntent);
        finish();
    }

    @Override
    public void onTokenChange(Integer res) {
        if(res == 1){
            if(requestToReload != null){
                if(requestToReload == 1){
                    getAllExercises();
                }
                if(requestToReload == 2){
                    getAllGroupClasses();
                }
            }

            // Cleared so a later notification replays nothing unless another request fails first.
            requestToReload = null;
        }else{
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            prefs.edit().remove("password").commit();

            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);

            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }

    /**
     * One selectable row. Which fields are set depends on the constructor: the four-argument form
     * for cardio, the ten-argument form for group classes, and the six-argument form for exercises
     * tied to a muscle group.
     */
    public class Exercise {

        /**
         * Starts true for every instance, and no constructor changes it.
         */
        public Boolean filter = true;
        public String type;
        public String id;
        public String nome;
        public String esp;
        public String musculoAgonista;
        /**
         * Starts false in every constructor, and save exports only entries where it is true.
         */
        public Boolean add;
        public String numMaq;
        public String hora;
        public String prof;
        public Integer diaSemana;
        public Integer duracao;
        public String gasto_calorico;
        public String localAtividade;
        public String lotacaoTotal;
        public String idGrupoMuscular;

        /**
         * Cardio form: idGrupoMuscular stays null and musculoAgonista is empty, so the Musculação
         * loop in the load never reads these entries.
         */
        public Exercise(String type, String id, String nome, String esp) {
            this.type = type;
            this.id = id;
            this.nome = nome;
            this.esp = esp;
            this.musculoAgonista = "";
            this.add = false;
            this.numMaq = "";
        }

        /**
         * Group-class form: esp, numMaq, musculoAgonista and idGrupoMuscular stay null, and save
         * does not read them for group classes.
         */
        public Exercise(String type, String id, String nome, String hora, String prof, Integer diaSemana, Integer duracao,
                        String gasto_calorico, String localAtividade, String lotacaoTotal){
            this.type = type;
            this.id = id;
            this.nome = nome;
            this.hora = hora;
            this.prof = prof;
            this.diaSemana = diaSemana;
            this.duracao = duracao;
            this.add = false;
            this.gasto_calorico = gasto_calorico;
            this.localAtividade = localAtividade;
            this.lotacaoTotal = lotacaoTotal;
        }

        /**
         * Form for stretching, functional training and weight training. idGrupoMuscular keeps the
         * server's id text, which the weight-training loop parses to match stretching entries.
         */
        public Exercise(String type, String id, String nome, String esp, String idGrupoMuscular, String musculoAgonista) {
            this.type = type;
            this.id = id;
            this.nome = nome;
            this.esp = esp;
            this.idGrupoMuscular = idGrupoMuscular;
            this.musculoAgonista = musculoAgonista;
            this.add = false;
            this.numMaq = "";
        }

        public void setNumMaq(String numMaq) {
            this.numMaq = numMaq;
        }

        public void setAdd(Boolean add) {
            this.add = add;
        }
    }
}
