package com.syrevan.PointFit;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.Alongamentos;
import com.syrevan.PointFit.library.AulasGrupo;
import com.syrevan.PointFit.library.CardioFitness;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.CustomListViewEditTrainPlanAdapter;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.Musculacao;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.SubPlanoTreino;
import com.syrevan.PointFit.library.TreinoFuncional;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so AccessTokenUtilities can call onTokenChange once a token refresh
 * ends; the activity registers itself as observer only inside a response handler that has just
 * seen a refused token, never at startup.
 */
public class VirtualGymEditTrainPlanActivity extends AppCompatActivity implements TokenObserver {

    /*
     * View attributes
     * */
    private LinearLayout linearLayoutDay, linearLayoutList;
    /**
     * Plain buttons used as pickers: a click opens a list dialog wired in setUpAdapters, and the
     * button text shows the chosen plan key.
     */
    private Button spinnerPlanoTreino;
    /**
     * Day picker for the group-class list; its text is currentDay, and the plan picker hides it
     * while a lettered plan is on screen.
     */
    private Button spinnerDay;
    /**
     * Header labels: scheme number, start date, end date and objective description, refreshed
     * whenever those values are loaded or edited.
     */
    private TextView numEsquemaTextView, inicioPlanoTextView, fimPlanoTextView, textViewObj;
    /**
     * Runs save(); getDataBaseData sets its label to Atualizar Plano when editing and to Finalizar
     * Plano for a new plan.
     */
    private Button buttonGuardar;
    private ImageButton imageButtonEditGeneralInfo;
    /**
     * Shows the adapter of currentPlan; switching plans swaps the whole adapter rather than
     * changing the data of one adapter.
     */
    private ListView listExercisesListView;
    /**
     * Created in importarAssets before any request starts; it is also handed to
     * generateAccessToken during a token refresh.
     */
    private ProgressDialog progressDialog;
    /**
     * Set to the AccessTokenUtilities singleton only when a response asks for a new token.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Holds one of the request tag fields while a token refresh is pending; onTokenChange compares
     * it by identity with those same fields and then sets it back to null.
     */
    private Integer requestToReload = null;

    /**
     * Number of days between inicio and fim for a new plan, read from prolongamentoPlanoTreino and
     * forwarded to the general-info screen.
     */
    private int addDays;
    /**
     * Request tags 1, 2, 3, 5, 6, 7 and 8 are spread over the fields of this class; each value is
     * distinct, so during a replay onTokenChange runs exactly one branch.
     */
    private Integer namesOfPreDefinedTrainingPlansOfEmployeeRequest=7;
    // Store day to load if api request fails
    private Integer idToReload;
    // Store info to reload if pos predef fails
    Integer fk_idObjectivoToReload;
    /**
     * Arguments of the last savePreDefinedPlan call, stored together with fk_idObjectivoToReload
     * when its response asks for a new token and cleared after the replay.
     */
    String nomePlanoToReload;
    Integer fk_idGinasioToReload;
    //
    private ArrayList<String> planos;
    /**
     * Lookup tables from a description shown to the user to its database id, filled by
     * getDataBaseData; save and savePreDefinedPlan send the id that matches the current
     * description.
     */
    private HashMap<String, Integer> metodosTreino, modosAplicacao, tiposMusculares, objetivos;
    /**
     * Maps each plan key from planos to its exercise list; it is null until the first load, and
     * every load creates all seven keys before any row is added.
     */
    private HashMap<String, ArrayList<SubPlanoTreino>> planDetails;
    /**
     * One adapter per plan key, replaced as a whole each time setUpAdapters runs.
     */
    private HashMap<String, CustomListViewEditTrainPlanAdapter> adapters;
    /**
     * Filled by the menu request: objective id to objective name, and plan id to menu title, for
     * the employee's own plans and for club plans; the plan ids double as menu item ids.
     */
    private HashMap<Integer, String> preDefObj, preDefPlans, preDefObjClub, preDefPlansClub;
    /**
     * Objective descriptions for the save-as-pre-defined spinner, built once from the objetivos
     * keys the first time the dialog opens.
     */
    ArrayList<String> planObjectiveDescs;

    /**
     * Launch extras kept as a field because getDataBaseData reads the plan info from them later,
     * after the first requests have returned.
     */
    Bundle b;
    /**
     * numEsquema stays null on a new plan without prevData; save then sends ultimoEsquema + 1
     * instead.
     */
    private Integer numSocio, numFuncionario, numEsquema;
    /**
     * Number of the client's last scheme; a new plan is labelled and saved as ultimoEsquema + 1,
     * so 3 gives 4.
     */
    private int ultimoEsquema = 0;
    /**
     * edit selects update versus create for every request and label; prevData makes a new plan
     * start from a previous plan's settings and exercises.
     */
    private Boolean prevData, edit;
    private ArrayList<String> visibleWeekDays;
    private ArrayList<String> notVisibleWeekDays; // To know which days are visible and not visible
    /**
     * Key in planos of the list on screen; kept across reloads because setUpAdapters only assigns
     * it while it is null.
     */
    private String currentPlan;
    /**
     * Day name currently chosen in the day picker, reset to the first visible day on every adapter
     * rebuild.
     */
    public String currentDay;
    // To store old position of item and where is the item over
    public static int PositionOfDraggedItem = -1;
    /**
     * Set by the long-click and drag listeners; -1 marks that no row has been recorded yet.
     */
    public int initialPositon, PositionOfItemDraggedOver = -1;

    /**
     * General plan info edited on the general-info screen; metodoTreino, tipoTrabalhoMuscular,
     * modoAplicacao and objetivo hold descriptions, which must be keys of the lookup tables to
     * become ids on save.
     */
    private String intensidade = "", metodoTreino = "", tipoTrabalhoMuscular = "", modoAplicacao = "", objetivo = "", observacoes = "";
    /**
     * id_planoTreino selects which plan getTrainingPlan fetches, the edited one or the previous
     * one; fk_idPlanoTreino is sent only when updating.
     */
    private Integer id_planoTreino, fk_idPlanoTreino;
    /**
     * Row index read by the drag listener as the row currently under the drag.
     */
    public int pos = 0;
    /**
     * Ids of the group classes already in the plan, used by the add-exercise flow to skip a class
     * that is already present.
     */
    public ArrayList<String> groupClassesIds;
    /**
     * True once the lists or info may differ from what was saved; it is only ever set, never
     * cleared, and decides whether leaving first asks to save.
     */
    public Boolean exitDialogFlag = false;

    /**
     * Plan start and end dates as strings; for a new plan getDataBaseData fills them in yyyy-MM-dd
     * form.
     */
    private String inicio = "", fim = "";

    /**
     * Bare plan names of club pre-defined plans, without the gym prefix, used to flag a duplicate
     * name in the save dialog.
     */
    public ArrayList<String> clubPlanNameList = new ArrayList<>();
    /**
     * Names of the employee's own pre-defined plans, used for the same duplicate-name check when
     * the club box is not ticked.
     */
    public ArrayList<String> myPlanNameList = new ArrayList<>();

    /**
     * Maps id_along to a display name, filled by getAllAlong; both plan loaders label bodybuilding
     * exercises from it, which is why it is loaded before them.
     */
    private HashMap<Integer, String> listaAlogamentos;

    /**
     * Binds the views, reads the launch extras and starts the load chain; the list stays empty
     * until that chain reaches setUpAdapters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before importarAssets, which looks up every view by id.
        setContentView(R.layout.edit_training_plan);

        // The seven plan keys in picker order; the lettered ones must keep the form PLANO X
        // because later code takes the letter with split(" ")[1].
        planos = new ArrayList<>();
        planos.add("PLANO A");
        planos.add("PLANO B");
        planos.add("PLANO C");
        planos.add("PLANO D");
        planos.add("PLANO E");
        planos.add("PLANO F");
        planos.add("AULAS DE GRUPO");

        // Must run before getAllAlong, which shows progressDialog, and before any listener setup
        // that touches the views.
        importarAssets();

        // Large and extra-large screen layouts are locked to landscape, every smaller size to
        // portrait.
        boolean isTablet = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isTablet){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Employee number stored as a string at login; "0" is parsed when it is missing.
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        numFuncionario = Integer.parseInt(prefs.getString("numFuncionario", "0"));

        // getInt and getBoolean return 0 and false for absent keys; fk_idPlanoTreino stays null
        // unless provided and is only sent when edit is true.
        b = getIntent().getExtras();
        numSocio = b.getInt("numSocio");
        ultimoEsquema = b.getInt("ultimoEsquema");
        edit = b.getBoolean("edit");
        prevData = b.getBoolean("prevData");
        if(b.containsKey("fk_idPlanoTreino")){
            fk_idPlanoTreino = b.getInt("fk_idPlanoTreino");
        }
        // Only attaches a click listener; the values it forwards are read at click time, so they
        // reflect whatever the later loads set.
        setImageButtonEditGeneralInfo();
        // Starts the chain getAllAlong, then getDataBaseData, then getTrainingPlan or an empty
        // plan, then setUpAdapters.
        getAllAlong();
        // Action bar title depends only on edit; prevData still counts as adding a plan.
        if(edit){
            getSupportActionBar().setTitle("Editar Plano de Treino");
        } else {
            getSupportActionBar().setTitle("Adicionar Plano de Treino");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Only defers to the superclass; nothing is reloaded on resume, and child-screen results
     * arrive through onActivityResult instead.
     */
    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Merges the results of the three child screens into this activity's state; each branch needs
     * its own request code and success result code, and each ORs the child's exitDialogFlag into
     * ours, so a change made there makes leaving ask to save.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 10001 is the only result code this branch accepts from the general-info screen; the
        // returned values replace the fields save uses, and the date and objective labels are
        // refreshed.
        if(requestCode == ConstantsNew.EDIT_GENERAL_INFO && resultCode == 10001){
            Bundle b = data.getExtras();
            inicio = b.getString("inicio");
            fim = b.getString("fim");
            intensidade = b.getString("intensidade");
            metodoTreino = b.getString("metodoTreino");
            tipoTrabalhoMuscular = b.getString("tipoTrabalhoMuscular");
            modoAplicacao = b.getString("modoAplicacao");
            objetivo = b.getString("objetivo");
            observacoes = b.getString("observacoes");
            exitDialogFlag |= b.getBoolean("exitDialogFlag");

            inicioPlanoTextView.setText(inicio);
            fimPlanoTextView.setText(fim);
            textViewObj.setText(objetivo);
        }

        // The value editor returns the plan letter and sequencia, which together locate the entry,
        // plus newline-separated values in a per-type order.
        if(requestCode == ConstantsNew.EDIT_EXERCISE && resultCode == ConstantsNew.EXERCISE_SUCCESS){
            Bundle b = data.getExtras();
            String values = b.getString("values");
            String obs = b.getString("obs");
            String plano = b.getString("plano");
            String sequencia = b.getString("sequencia");
            exitDialogFlag |= b.getBoolean("exitDialogFlag");

            // Group classes carry the letter Z and live under AULAS DE GRUPO; any other letter
            // maps to its PLANO key, so C becomes PLANO C.
            if(plano.equals("Z")){
                plano = "AULAS DE GRUPO";
            } else {
                plano = "PLANO " + plano;
            }

            // Only the first entry whose sequencia matches, compared as a string, is updated; the
            // loop breaks right after it.
            for(SubPlanoTreino s : planDetails.get(plano)){
                String className = s.getClass().getSimpleName();
                if(s.getSequencia().equals(sequencia)){
                    s.setObservacoes(obs);
                    // Dispatches on the simple class name, ignoring case. Value order is carga,
                    // series, repetições, intervalo for Musculacao; the same plus tempo at index 4
                    // for TreinoFuncional; tempo, velocidade, inclinação/nível, FCT for
                    // CardioFitness; tempo then series for Alongamentos. An AulasGrupo entry only
                    // gets its observacoes.
                    if(className.equalsIgnoreCase("Musculacao")){
                        Musculacao m = (Musculacao)s;
                        m.setCarga(values.split("\n")[0]);
                        m.setSeries(values.split("\n")[1]);
                        m.setRepeticoes(values.split("\n")[2]);
                        m.setIntervalo(values.split("\n")[3]);
                    } else if(className.equalsIgnoreCase("TreinoFuncional")){
                        TreinoFuncional tf = (TreinoFuncional)s;
                        tf.setCarga(values.split("\n")[0]);
                        tf.setSeries(values.split("\n")[1]);
                        tf.setRepeticoes(values.split("\n")[2]);
                        tf.setIntervalo(values.split("\n")[3]);
                        tf.setTempo(values.split("\n")[4]);
                    } else if(className.equalsIgnoreCase("CardioFitness")){
                        CardioFitness c = (CardioFitness)s;
                        c.setTempo(values.split("\n")[0]);
                        c.setVelocidade(values.split("\n")[1]);
                        c.setInclinacaiNivel(values.split("\n")[2]);
                        c.setFCT(values.split("\n")[3]);
                    } else if(className.equalsIgnoreCase("Alongamentos")){
                        Alongamentos al = (Alongamentos)s;
                        al.setTempo(values.split("\n")[0]);
                        al.setSeries(values.split("\n")[1]);
                    }
                    // The entry object was changed in place, so notifying this plan's adapter is
                    // enough to redraw the list.
                    adapters.get(plano).notifyDataSetChanged();
                    break;
                }
            }
        }


        // The add-exercise screen returns a JSON string with the target plan key and
        // arrayResposta, one row per exercise to add. Both day lists are rebuilt from scratch here
        // so the day picker matches the group classes after the additions.
        if(requestCode == ConstantsNew.ADD_EXERCISE && resultCode == ConstantsNew.EXERCISE_SUCCESS){
            visibleWeekDays = new ArrayList<>();
            notVisibleWeekDays = new ArrayList<>();
            notVisibleWeekDays.addAll(ConstantsNew.WEEK_DAYS);
            notVisibleWeekDays.remove("Todos");
            Bundle b = data.getExtras();
            exitDialogFlag |= b.getBoolean("exitDialogFlag");

            try {
                JSONObject resposta = new JSONObject(b.getString("resposta"));
                // Takes the letter after PLANO, so PLANO B gives 'B'; every lettered exercise
                // created below carries this letter.
                char planoID = resposta.getString("plano").split(" ")[1].charAt(0);
                // Highest sequencia found in the target plan; new rows are numbered after it.
                Integer lastSeq = 0;
                // filterDay(-1) is applied to the group-class adapter before its list is modified;
                // the day picker passes WEEK_DAYS_ID values instead.
                adapters.get("AULAS DE GRUPO").filterDay(-1);

                // The returned plano must be one of the planos keys; new lettered exercises are
                // appended to that list.
                List<SubPlanoTreino> listPlan = planDetails.get(resposta.getString("plano"));

                List<SubPlanoTreino> listPlanAulas = planDetails.get("AULAS DE GRUPO");

                // Finds the largest sequencia, so sequences 1, 2 and 5 give 5 and the new rows get
                // 6, 7 and so on; every sequencia must parse as an integer.
                for(SubPlanoTreino plan : listPlan){
                    if(Integer.parseInt(plan.getSequencia()) > lastSeq){
                        lastSeq = Integer.parseInt(plan.getSequencia());
                    }
                }

                JSONArray arrayResposta = resposta.getJSONArray("arrayResposta");
                for (int i = 0; i < arrayResposta.length(); i++) { // Traverse the jsons arrayResposta

                    JSONObject row = arrayResposta.getJSONObject(i);
                    // Incremented for every row, group-class rows included, even though those
                    // compute their own seq below.
                    lastSeq = lastSeq + 1;
                    // Row types are category labels sent by the add-exercise screen; a row with
                    // any other type is ignored but still uses up a sequence number.
                    switch(row.getString("type")){
                        case "Musculação":
                            // values holds carga, series, repetições and intervalo; the
                            // constructor takes series before carga, hence index 1 before index 0.
                            // The two trailing fields, which a loaded plan fills from regCarga and
                            // regCargaRM, start empty.
                            String[] values = row.getString("values").split("\n");
                            String musculoAgonista = row.getString("musculoAgonista");
                            SubPlanoTreino exercise = new Musculacao(planoID,
                                    row.getString("nome"),
                                    lastSeq.toString(),
                                    values[1],
                                    values[0],
                                    values[2],
                                    values[3],
                                    "",
                                    row.getString("especificacao"),
                                    row.getString("id"),
                                    musculoAgonista,
                                    row.getString("id_along"),
                                    row.getString("numeroMaq"),
                                    row.getString("obs"),
                                    "",
                                    "");

                            listPlan.add(exercise);
                            break;
                        case "Cardio":
                            // Here the value order already matches the constructor, tempo,
                            // velocidade, inclinação/nível, FCT, so indices run 0 to 3; the three
                            // trailing fields that a loaded plan fills from regDistancia,
                            // regCalorias and regFC start empty.
                            values = row.getString("values").split("\n");
                            exercise = new CardioFitness(planoID,
                                    row.getString("nome"),
                                    lastSeq.toString(),
                                    values[0],
                                    values[1],
                                    values[2],
                                    values[3],
                                    "",
                                    row.getString("especificacao"),
                                    row.getString("id"),
                                    row.getString("obs"),
                                    "",
                                    "",
                                    "");

                            listPlan.add(exercise);
                            break;
                        case "Alongamentos":
                            // values holds tempo then series, while the constructor takes series
                            // first, so index 1 comes before index 0.
                            values = row.getString("values").split("\n");
                            exercise = new Alongamentos(planoID,
                                    row.getString("nome"),
                                    lastSeq.toString(),
                                    values[1],
                                    values[0],
                                    "",
                                    row.getString("especificacao"),
                                    row.getString("id"),
                                    "",
                                    row.getString("obs"));

                            listPlan.add(exercise);
                            break;
                        case "Treino Funcional":
                            // Same first four values as bodybuilding, carga before series in the
                            // text, plus tempo at index 4, passed after the empty descricao.
                            values = row.getString("values").split("\n");
                            exercise = new TreinoFuncional(planoID,
                                    row.getString("nome"),
                                    lastSeq.toString(),
                                    values[1],
                                    values[0],
                                    values[2],
                                    values[3],
                                    "",
                                    row.getString("especificacao"),
                                    row.getString("id"),
                                    "",
                                    values[4],
                                    row.getString("obs"),
                                    "",
                                    "");

                            listPlan.add(exercise);
                            break;
                        case "Aulas de Grupo":
                            // A class already in the plan, tracked by id in groupClassesIds, is
                            // skipped.
                            if (groupClassesIds.contains(row.getString("id"))) { break; }

                            // seq keeps 1 only when the group-class list is empty; diaSemana and
                            // hora of the new class drive the ordered insert below.
                            Integer seq = 1;
                            Integer diaSemana = Integer.parseInt(row.getString("dia_semana"));
                            String hora = row.getString("hora");
                            Boolean flagInserted = false;

                            // Inserts the class so the list stays ordered by day, then by "hora"
                            // compared as a string. Once the slot is found, every later entry's
                            // sequencia is moved up by one. If no earlier slot is found, seq ends
                            // at the last entry's sequencia plus one. With an empty list seq stays
                            // 1.
                            for(int j = 0; j < listPlanAulas.size(); j++) {
                                // Every entry of the group-class list must be an AulasGrupo.
                                // Example: entries (day 0, 09:00, seq 1), (day 0, 18:00, seq 2),
                                // (day 2, 10:00, seq 3) and a new class on day 0 at 12:00. The
                                // first entry sets seq 2, the second starts later so the class
                                // takes seq 2 and that entry becomes 3, and the third entry
                                // becomes 4.
                                AulasGrupo aulasGrupo = (AulasGrupo)listPlanAulas.get(j);

                                Integer currentSeq = Integer.parseInt(aulasGrupo.getSequencia());

                                Integer diaSemanaAux = Integer.parseInt(aulasGrupo.getdiaSemana());
                                String horaAux = aulasGrupo.getHora();

                                if (flagInserted) { //If already flaginserted, just update seq
                                    currentSeq = currentSeq + 1;
                                    aulasGrupo.setSequencia(currentSeq + "");
                                } else if (diaSemana <= diaSemanaAux) { // If the current day is not after the one on the list
                                    if (diaSemana < diaSemanaAux || hora.compareTo(horaAux) < 0) { // If the new class starts earlier, it takes this position and the rest shift
                                        flagInserted = true;

                                        seq = currentSeq;

                                        currentSeq = currentSeq + 1;
                                        aulasGrupo.setSequencia(currentSeq + "");
                                    } else {
                                        // Same day with the same or a later hora: the new class
                                        // goes after this entry, so an equal time keeps the
                                        // existing class first.
                                        seq = currentSeq + 1;
                                    }
                                } else {
                                    // The new class falls on a later day than this entry, so for
                                    // now it follows it.
                                    seq = currentSeq + 1;
                                }
                            }

                            // Group classes always use plan letter Z, whatever plan key the
                            // response named.
                            exercise = new AulasGrupo('Z',
                                    row.getString("nome"),
                                    seq + "",
                                    row.getString("dia_semana"),
                                    row.getString("hora"),
                                    row.getString("duracao"),
                                    row.getString("gasto_calorico"),
                                    row.getString("localAtividade"),
                                    row.getString("nickname"),
                                    row.getString("numFuncionario"),
                                    row.getString("nome_imagem"),
                                    row.getString("descricao_breve"),
                                    row.getString("code"),
                                    row.getString("lotacaoTotal"),
                                    row.getString("especificacao"),
                                    row.getString("id"),
                                    row.getString("observacoes"));

                            // The class goes into the group-class list whatever the target plan
                            // key was, its id is recorded so a second add of the same class is
                            // skipped, and the list is re-sorted by SubPlanoTreino's natural
                            // order.
                            listPlanAulas.add(exercise);
                            groupClassesIds.add(row.getString("id"));
                            Collections.sort(listPlanAulas);
                            break;
                    }
                }

                for(int j = 0; j < listPlanAulas.size(); j++){
                    // Recomputes visibility from every group class now in the list: dia_semana 0
                    // to 6 maps to Segunda through Domingo, and each day found is taken out of
                    // notVisibleWeekDays; values outside 0 to 6 change nothing.
                    switch(Integer.parseInt(((AulasGrupo)listPlanAulas.get(j)).getdiaSemana())){
                        case 0:
                            if (notVisibleWeekDays.contains("Segunda")) {
                                notVisibleWeekDays.remove("Segunda");
                            }
                            break;
                        case 1:
                            if (notVisibleWeekDays.contains("Terça")) {
                                notVisibleWeekDays.remove("Terça");
                            }
                            break;
                        case 2:
                            if (notVisibleWeekDays.contains("Quarta")) {
                                notVisibleWeekDays.remove("Quarta");
                            }
                            break;
                        case 3:
                            if (notVisibleWeekDays.contains("Quinta")) {
                                notVisibleWeekDays.remove("Quinta");
                            }
                            break;
                        case 4:
                            if (notVisibleWeekDays.contains("Sexta")) {
                                notVisibleWeekDays.remove("Sexta");
                            }
                            break;
                        case 5:
                            if (notVisibleWeekDays.contains("Sabado")) {
                                notVisibleWeekDays.remove("Sabado");
                            }
                            break;
                        case 6:
                            if (notVisibleWeekDays.contains("Domingo")) {
                                notVisibleWeekDays.remove("Domingo");
                            }
                            break;
                        default:
                            break;
                    }
                }

                for (String s : ConstantsNew.WEEK_DAYS) {
                    if (!notVisibleWeekDays.contains(s)) {
                        visibleWeekDays.add(s);
                    }
                }

                // Rebuilds every adapter and the list, so both the lettered plan and the
                // group-class list show the additions, while currentPlan is kept.
                setUpAdapters();

            } catch (JSONException e) {
                // Parsing stops at the first bad row: rows already added stay in planDetails and
                // setUpAdapters is not called.
                e.printStackTrace();
            }
        }
    }

    /**
     * Inflates the static items, then fills two submenus of pre-defined plans from the server. The
     * request is asynchronous, so the method returns true at once and the submenu items appear
     * when the response arrives. It runs again after invalidateOptionsMenu, which is why it resets
     * both name lists and all four maps first.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        clubPlanNameList = new ArrayList<>();
        myPlanNameList = new ArrayList<>();

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.training_plan_edit_menu, menu);

        preDefObj = new HashMap<>();
        preDefPlans = new HashMap<>();

        preDefObjClub = new HashMap<>();
        preDefPlansClub = new HashMap<>();

        // Objective id to its nested submenu, so plans that share an objective land in the same
        // submenu; one map for own plans, one for club plans.
        HashMap<Integer, SubMenu> subMenuObj = new HashMap<>();
        HashMap<Integer, SubMenu> subMenuObjClub = new HashMap<>();

        SubMenu subMenuPreDef = menu.addSubMenu("Planos Pré-definidos");
        SubMenu subMenuPreDefClub = menu.addSubMenu("Planos Pré-definidos do clube");

        SharedPreferences prefs= getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        // Add user parameters
        RequestParams params = new RequestParams();
        // The role sent is cod_cargo when it is stored and non-empty, otherwise cargo.
        params.put("numEmployee", prefs.getString("numFuncionario", ""));

        if (prefs.getString("cod_cargo","").equals("")) {
            params.put("role", prefs.getString("cargo", ""));
        } else {
            params.put("role", prefs.getString("cod_cargo", ""));
        }

        // RestClient.currentToken is a shared static; each request in this class refreshes it from
        // the stored accessToken right before sending, falling back to the literal accessToken.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getNamesOfPreDefinedTrainingPlansOfEmployee", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // An UnsupportedEncodingException leaves stringResponse empty, so the JSON parse
                // below fails and ends in its catch block.
                String stringResponse = "";
                // Convert raw binary data to a String:
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Check if has access token, if not, ask for one
                try {
                    // A body with a status outside 200–299 is treated as a token problem: the
                    // activity registers as observer, tags this request and starts a refresh, and
                    // the body is not processed further. A body without status, or one that is not
                    // JSON, falls through to normal parsing.
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")){
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                            // Replaying this tag in onTokenChange restarts the whole activity
                            // rather than re-running only the menu request.
                            requestToReload = namesOfPreDefinedTrainingPlansOfEmployeeRequest;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditTrainPlanActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // getInt throws when the success key is missing, which shows the menu error
                    // dialog; a value other than 1 shows the same dialog.
                    Integer res = jsonResponse.getInt("successGetNamesOfPreDefinedTrainingPlansOfEmployee");

                    if(res == 1){
                        int i;
                        JSONArray getNamesOfPreDefinedTrainingPlansOfEmployee = new JSONArray();
                        if(jsonResponse.has("getNamesOfPreDefinedTrainingPlansOfEmployee")) {
                            getNamesOfPreDefinedTrainingPlansOfEmployee = jsonResponse.getJSONArray("getNamesOfPreDefinedTrainingPlansOfEmployee");
                        }

                        // Each row adds a menu item whose item id is fk_idPadraoPlanoTreino, so
                        // onOptionsItemSelected finds the plan in preDefPlans by item id.
                        for (i = 0; i < getNamesOfPreDefinedTrainingPlansOfEmployee.length(); i++) {
                            JSONObject row = (JSONObject) getNamesOfPreDefinedTrainingPlansOfEmployee.get(i);
                            Integer idObj = row.getInt("idObjetivo");

                            // The first row of an objective creates its nested submenu; later rows
                            // with the same idObjetivo reuse it.
                            if (!preDefObj.containsKey(idObj)) {
                                preDefObj.put(idObj, row.getString("objetivo"));
                                subMenuObj.put(idObj, subMenuPreDef.addSubMenu(row.getString("objetivo")));
                            }

                            (subMenuObj.get(idObj)).add(0, row.getInt("fk_idPadraoPlanoTreino"), 0, row.getString("nomePlano"));
                            // Also records the plain name so the save dialog can warn about a
                            // duplicate own plan name.
                            preDefPlans.put(row.getInt("fk_idPadraoPlanoTreino"), row.getString("nomePlano"));
                            myPlanNameList.add(row.getString("nomePlano"));
                        }

                        JSONArray getNamesOfPreDefinedTrainingPlansOfGym = new JSONArray();
                        if(jsonResponse.has("getNamesOfPreDefinedTrainingPlansOfGym")) {
                            getNamesOfPreDefinedTrainingPlansOfGym = jsonResponse.getJSONArray("getNamesOfPreDefinedTrainingPlansOfGym");
                        }

                        for (i = 0; i < getNamesOfPreDefinedTrainingPlansOfGym.length(); i++) {
                            JSONObject row = (JSONObject) getNamesOfPreDefinedTrainingPlansOfGym.get(i);
                            Integer idObj = row.getInt("idObjetivo");

                            if (!preDefObjClub.containsKey(idObj)) {
                                preDefObjClub.put(idObj, row.getString("objetivo"));
                                subMenuObjClub.put(idObj, subMenuPreDefClub.addSubMenu(row.getString("objetivo")));
                            }

                            (subMenuObjClub.get(idObj)).add(0, row.getInt("fk_idPadraoPlanoTreino"), 0, row.getString("ginasio") + ": " + row.getString("nomePlano"));
                            // Club plans are titled ginasio: nomePlano in the menu and in
                            // preDefPlansClub, while clubPlanNameList keeps only the bare name for
                            // the duplicate check.
                            preDefPlansClub.put(row.getInt("fk_idPadraoPlanoTreino"), row.getString("ginasio") + ": " + row.getString("nomePlano"));
                            clubPlanNameList.add(row.getString("nomePlano"));
                        }

                    } else {
                        showAlertDialogMessage("Menu", "Não foi possivel carregar o menu. Por favor, tente mais tarde");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage("Menu", "Não foi possivel carregar o menu. Por favor, tente mais tarde");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                // progressDialog may not be showing for this request, so it is dismissed only when
                // it is.
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                showAlertDialogMessage("Menu", "Não foi possivel carregar o menu. Por favor, tente mais tarde");
            }
        });

        return true;
    }

    /**
     * Up/home leaves the screen, asking to save first when exitDialogFlag is set, and returns
     * true; every other item is handled here and then also passed to the superclass, whose result
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean back = true;
        Integer id = item.getItemId();

        if(id == android.R.id.home) {
            if(exitDialogFlag){
                exitDialog();
            } else {
                finish();
            }

        } else {
            if(id == R.id.itemAddExercise){
                // The add-exercise screen receives the plan on screen and the client number; its
                // result comes back through the ADD_EXERCISE branch of onActivityResult.
                Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymAddExerciseActivity.class);
                addExerciseActivity.putExtra("plano", currentPlan);
                addExerciseActivity.putExtra("numSocio", numSocio);
                startActivityForResult(addExerciseActivity, ConstantsNew.ADD_EXERCISE);
            } else if(id == R.id.itemSaveAsPreDefined){
                savePlanAsPreDefinedDialog();
            } else {
                // Any other item id is checked against both pre-defined maps. On a new, unchanged
                // plan the chosen plan loads at once; otherwise the user confirms first, because
                // loading replaces every list. The two checks are independent of each other.
                if(preDefPlans.containsKey(item.getItemId())){
                    if(!exitDialogFlag && !edit) {
                        // Set before loading because the lists will then differ from anything
                        // saved.
                        exitDialogFlag = true;
                        getPreDefTrainingPlan(item.getItemId());
                    } else {
                        showAlertDialogPreDefAlert(item.getTitle().toString(), item.getItemId());
                    }
                }

                if(preDefPlansClub.containsKey(item.getItemId())){
                    if(!exitDialogFlag && !edit) {
                        exitDialogFlag = true;
                        getPreDefTrainingPlan(item.getItemId());
                    } else {
                        showAlertDialogPreDefAlert(item.getTitle().toString(), item.getItemId());
                    }
                }
            }
            back = super.onOptionsItemSelected(item);
        }
        return back;
    }

    /**
     * Dialog for saving the current lists as a pre-defined plan: the user picks an objective, a
     * name and, when allowed, a club. It reads objetivos, so getDataBaseData must have succeeded
     * first.
     */
    public void savePlanAsPreDefinedDialog(){
        if(planObjectiveDescs == null) {
            planObjectiveDescs = new ArrayList<>();
            planObjectiveDescs.addAll(objetivos.keySet());
        }

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View mView = inflater.inflate(R.layout.save_plan_as_pre_def_dialog, null);

        final Spinner spinnerSelectTypeOfPlan = (Spinner) mView.findViewById(R.id.spinnerSelectTypeOfPlan);
        final CheckBox checkboxGymPlan = (CheckBox) mView.findViewById(R.id.checkboxGymPlan);
        // The club option is shown only when ConstantsNew.canUpdateClubPreDefinedPlans is true;
        // otherwise the box stays hidden and unticked, so the plan is saved as personal.
        if(ConstantsNew.canUpdateClubPreDefinedPlans) { checkboxGymPlan.setVisibility(View.VISIBLE); } else { checkboxGymPlan.setVisibility(View.GONE); }
        final Spinner spinnerSelectGym = (Spinner) mView.findViewById(R.id.spinnerSelectGym);
        final EditText editTextNomePlano = (EditText) mView.findViewById(R.id.editTextNomePlano);
        final TextView textViewError = (TextView) mView.findViewById(R.id.textViewError);
        final TextView textViewSelectGym = (TextView) mView.findViewById(R.id.textViewSelectGym);

        ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, planObjectiveDescs);
        myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectTypeOfPlan.setAdapter(myAdapter);

        spinnerSelectGym.setVisibility(View.GONE);
        textViewSelectGym.setVisibility(View.GONE);

        // Ticking the club box shows the gym picker and re-checks the name against the list that
        // now applies: club names when ticked, personal names when not.
        checkboxGymPlan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    spinnerSelectGym.setVisibility(View.VISIBLE);
                    textViewSelectGym.setVisibility(View.VISIBLE);

                    // A duplicate gets a red border and the error text; the Guardar handler does
                    // not read this state.
                    if(clubPlanNameList.contains(editTextNomePlano.getText().toString())) {
                        editTextNomePlano.setBackgroundResource(R.drawable.border_red);
                        textViewError.setVisibility(View.VISIBLE);
                    } else {
                        editTextNomePlano.setBackgroundResource(R.color.transparent_event);
                        textViewError.setVisibility(View.GONE);
                    }
                } else {
                    spinnerSelectGym.setVisibility(View.GONE);
                    textViewSelectGym.setVisibility(View.GONE);

                    if(myPlanNameList.contains(editTextNomePlano.getText().toString())) {
                        editTextNomePlano.setBackgroundResource(R.drawable.border_red);
                        textViewError.setVisibility(View.VISIBLE);
                    } else {
                        editTextNomePlano.setBackgroundResource(R.color.transparent_event);
                        textViewError.setVisibility(View.GONE);
                    }
                }
            }
        });

        final SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        // listOfGyms is a ';'-separated list of gym names shown in the gym picker.
        ArrayList<String> gyms = new ArrayList<String>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));

        ArrayAdapter<String> myAdapter1 = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, gyms);
        myAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSelectGym.setAdapter(myAdapter1);

        // Re-runs the duplicate check after every edit of the name; the comparison is exact,
        // including case and spaces.
        editTextNomePlano.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if(checkboxGymPlan.isChecked()){
                    if(clubPlanNameList.contains(s.toString())) {
                        editTextNomePlano.setBackgroundResource(R.drawable.border_red);
                        textViewError.setVisibility(View.VISIBLE);
                    } else {
                        editTextNomePlano.setBackgroundResource(R.color.transparent_event);
                        textViewError.setVisibility(View.GONE);
                    }
                } else {
                    if(myPlanNameList.contains(s.toString())) {
                        editTextNomePlano.setBackgroundResource(R.drawable.border_red);
                        textViewError.setVisibility(View.VISIBLE);
                    } else {
                        editTextNomePlano.setBackgroundResource(R.color.transparent_event);
                        textViewError.setVisibility(View.GONE);
                    }
                }
            }
        });

        mBuilder.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The objective id comes from the selected description; the gym id is read from a
                // preference keyed by the gym's name, "0" when absent, and is only sent when the
                // club box is ticked.
                int fk_idObjectivo = objetivos.get((String) spinnerSelectTypeOfPlan.getSelectedItem());
                String nomePlano = editTextNomePlano.getText().toString();
                Integer fk_idGinasio = null;
                if(checkboxGymPlan.isChecked()){
                    fk_idGinasio = Integer.parseInt(prefs.getString((String) spinnerSelectGym.getSelectedItem(), "0"));
                }

                try {
                    savePreDefinedPlan(fk_idObjectivo, nomePlano, fk_idGinasio);
                } catch (JSONException e) {
                    // A JSONException while building the body is only printed; no request is sent
                    // in that case.
                    e.printStackTrace();
                }
            }
        });

        mBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        mBuilder.setView(mView);
        AlertDialog dialog = mBuilder.create();
        dialog.show();
    }

    /**
     * Tag 8: onTokenChange re-runs savePreDefinedPlan with the stored objective, name and gym.
     */
    private Integer savePreDefinedPlanRequest = 8;

    /**
     * Posts the current lettered plans as a new standard plan. The parameters are final so the
     * response handler can store them for a replay after a token refresh. Group classes are not
     * part of this body.
     */
    public void savePreDefinedPlan(final int fk_idObjectivo, final String nomePlano, final Integer fk_idGinasio) throws JSONException {
        progressDialog.setMessage("A guardar plano... Por favor, aguarde.");
        progressDialog.show();

        SharedPreferences prefs= getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        JSONObject jsonInput = new JSONObject();

        JSONObject planInfo = new JSONObject();
        // Ids of the current general info; a description missing from its table yields null, and
        // org.json's put with a null value removes the key, so that field is then left out.
        planInfo.put("fk_idMetodoTreino", metodosTreino.get(metodoTreino));
        planInfo.put("fk_idModoAplicacao", modosAplicacao.get(modoAplicacao));
        planInfo.put("fk_idObjectivo", fk_idObjectivo);
        planInfo.put("fk_idTipoTrabalhoMuscular", tiposMusculares.get(tipoTrabalhoMuscular));
        if(fk_idGinasio != null) {
            planInfo.put("fk_idGinasio", fk_idGinasio);
        }
        planInfo.put("nomePlano", nomePlano);
        planInfo.put("numFuncionario", prefs.getString("numFuncionario", ""));
        planInfo.put("isMobile", 1);
        jsonInput.put("planInfo", planInfo);

        // calExerciseArray also calls filterDay(-1) on the group-class adapter as part of building
        // the arrays.
        JSONObject res = calExerciseArray();
        // This endpoint expects shorter key names than save uses for the same four arrays.
        jsonInput.put("functionalExercises", res.getJSONArray("functionalTrainingExercises"));
        jsonInput.put("cardioExercises", res.getJSONArray("cardioExercises"));
        jsonInput.put("bodybuildExercises", res.getJSONArray("bodyBuildingExercises"));
        jsonInput.put("stretchExercises", res.getJSONArray("stretchingExercises"));

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "api.php?method=createStandardTrainingPlan", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Dismissed before the token check, so a refresh shows its own progress instead.
                progressDialog.dismiss();

                String stringResponse = "";
                // Convert raw binary data to a String:
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Check if has access token, if not, ask for one
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")){
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                            fk_idObjectivoToReload = fk_idObjectivo;
                            nomePlanoToReload = nomePlano;
                            fk_idGinasioToReload = fk_idGinasio;
                            requestToReload = savePreDefinedPlanRequest;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditTrainPlanActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // The success flag is read as a string and parsed; any exception in this
                    // block, a parse failure included, shows the generic communication error.
                    int res = Integer.parseInt(jsonResponse.getString("successCreateStandardTrainingPlan"));
                    String title = null;
                    String message = null;
                    if(jsonResponse.has("title"))
                        title = jsonResponse.getString("title");
                    if(jsonResponse.has("message"))
                        message = jsonResponse.getString("message");

                    // Server-provided title and message override the defaults when present.
                    if(title == null)
                        title = "Criação de Plano Pré-Definido";

                    if (res == 1) {
                        if(message == null)
                            message = "O Plano de Treino Pré-Definido foi criado com sucesso.";
                        showAlertDialogMessageError(title, message, false);
                        // Rebuilding the menu re-runs onCreateOptionsMenu and refetches the names,
                        // so the new plan appears and counts in the duplicate check.
                        invalidateOptionsMenu();
                    } else {
                        if(message == null)
                            message = "Lamentamos, mas não foi possível criar o plano de treino pré-definido.\n\nPor favor, tente novamente.";
                        showAlertDialogMessageError(title, message, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessageError("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente", false);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                showAlertDialogMessageError("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente", false);
            }
        });
    }

    @Override
    public void onBackPressed(){
        // Same rule as the home button: ask to save only when exitDialogFlag is set, otherwise
        // close at once.
        if(exitDialogFlag){
            exitDialog();
        } else {
            finish();
        }
    }

    /**
     * Get the training plan data from server
     * Then call function "setUpAdapters"
     */
    private Integer trainingPlanRequest = 1;
    /**
     * Fetches plan id_planoTreino of numSocio into fresh lists; typePlan 1 to 5 selects
     * TreinoFuncional, CardioFitness, Musculacao, Alongamentos or AulasGrupo. planDetails,
     * groupClassesIds and day visibility are reset first, so a replay after a token refresh starts
     * clean. Ends in setUpAdapters.
     */
    private void getTrainingPlan(){
        planDetails = new HashMap<>();
        groupClassesIds = new ArrayList<>();
        visibleWeekDays = new ArrayList<>();
        notVisibleWeekDays = new ArrayList<>();
        notVisibleWeekDays.addAll(ConstantsNew.WEEK_DAYS);
        notVisibleWeekDays.remove("Todos");

        // All seven keys exist before any row arrives, so get() on any key of planos returns a
        // list.
        for(String s : planos) {
            planDetails.put(s, new ArrayList<SubPlanoTreino>());
        }

        progressDialog.setMessage("A carregar os plano de treino. Por favor, aguarde.");
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        // id_planoTreino is the edited plan when edit is true, or the previous plan when a new
        // plan starts from prevData.
        params.put("id_planoTreino", id_planoTreino);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getTraininPlanMobileByID", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                String stringResponse = "";
                // Convert raw binary data to a String:
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Check if has access token, if not, ask for one
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")){
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                            requestToReload = trainingPlanRequest;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditTrainPlanActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    Integer res = Integer.valueOf(jsonResponse.getInt("successGetTrainingPlanMobile"));

                    if(res == 1){
                        JSONArray user = new JSONArray();
                        if(jsonResponse.has("user")) {
                            user = jsonResponse.getJSONArray("user");
                        }
                        for(int i = 0; i < user.length(); i++){
                            JSONObject row = user.getJSONObject(i);
                            // Rows name a plan letter; PLANO plus that letter is the map key, so B
                            // goes to PLANO B.
                            String plano = "PLANO " + row.getString("plano");
                            SubPlanoTreino exercise = null;

                            switch (Integer.parseInt(row.getString("typePlan"))) {
                                case 1:
                                    exercise = new TreinoFuncional(row.getString("plano").charAt(0),
                                            row.getString("nome"),
                                            row.getString("sequencia"),
                                            row.getString("series"),
                                            row.getString("carga"),
                                            row.getString("repeticoes"),
                                            row.getString("intervalo"),
                                            "",
                                            row.getString("especificacao"),
                                            row.getString("id"),
                                            row.getString("descricao"),
                                            row.getString("tempo"),
                                            row.getString("observacoes"),
                                            row.getString("regCarga"),
                                            row.getString("regRepeticoes"));
                                    break;
                                case 2:
                                    exercise = new CardioFitness(row.getString("plano").charAt(0),
                                            row.getString("nome"),
                                            row.getString("sequencia"),
                                            row.getString("tempo"),
                                            row.getString("velocidade"),
                                            row.getString("inclinacaoNivel"),
                                            row.getString("FCT"),
                                            "",
                                            row.getString("especificacao"),
                                            row.getString("id"),
                                            row.getString("observacoes"),
                                            row.getString("regDistancia"),
                                            row.getString("regCalorias"),
                                            row.getString("regFC"));
                                    break;
                                case 3:
                                    // The muscle label is looked up in listaAlogamentos by
                                    // id_along; an id missing from that table gives null.
                                    exercise = new Musculacao(row.getString("plano").charAt(0),
                                            row.getString("nome"),
                                            row.getString("sequencia"),
                                            row.getString("series"),
                                            row.getString("carga"),
                                            row.getString("repeticoes"),
                                            row.getString("intervalo"),
                                            "",
                                            row.getString("especificacao"),
                                            row.getString("id"),
                                            listaAlogamentos.get(row.getInt("id_along")),
                                            row.getString("id_along"),
                                            row.getString("numeroMaq"),
                                            row.getString("observacoes"),
                                            row.getString("regCarga"),
                                            row.getString("regCargaRM"));
                                    break;
                                case 4:
                                    exercise = new Alongamentos(row.getString("plano").charAt(0),
                                            row.getString("nome"),
                                            row.getString("sequencia"),
                                            row.getString("series"),
                                            row.getString("tempo"),
                                            "",
                                            row.getString("especificacao"),
                                            row.getString("id"),
                                            row.getString("descricao"),
                                            row.getString("observacoes"));
                                    break;
                                case 5:
                                    exercise = new AulasGrupo('Z',
                                            row.getString("nome"),
                                            row.getString("sequencia"),
                                            row.getString("dia_semana"),
                                            row.getString("hora"),
                                            row.getString("duracao"),
                                            row.getString("gasto_calorico"),
                                            row.getString("localAtividade"),
                                            row.getString("nickname"),
                                            row.getString("numFuncionario"),
                                            row.getString("nome_imagem"),
                                            row.getString("descricao_breve"),
                                            row.getString("code"),
                                            row.getString("lotacaoTotal"),
                                            row.getString("especificacao"),
                                            row.getString("id"),
                                            row.getString("observacoes"));

                                    // Recorded so the add-exercise flow skips this class later;
                                    // the switch that follows maps dia_semana 0 to 6 onto Segunda
                                    // through Domingo and marks that day visible.
                                    groupClassesIds.add(row.getString("id"));

                                    // filter all unavailable weekdays
                                    switch(Integer.parseInt(row.getString("dia_semana"))){
                                        case 0:
                                            if (notVisibleWeekDays.contains("Segunda")) {
                                                notVisibleWeekDays.remove("Segunda");
                                            }
                                            break;
                                        case 1:
                                            if (notVisibleWeekDays.contains("Terça")) {
                                                notVisibleWeekDays.remove("Terça");
                                            }
                                            break;
                                        case 2:
                                            if (notVisibleWeekDays.contains("Quarta")) {
                                                notVisibleWeekDays.remove("Quarta");
                                            }
                                            break;
                                        case 3:
                                            if (notVisibleWeekDays.contains("Quinta")) {
                                                notVisibleWeekDays.remove("Quinta");
                                            }
                                            break;
                                        case 4:
                                            if (notVisibleWeekDays.contains("Sexta")) {
                                                notVisibleWeekDays.remove("Sexta");
                                            }
                                            break;
                                        case 5:
                                            if (notVisibleWeekDays.contains("Sabado")) {
                                                notVisibleWeekDays.remove("Sabado");
                                            }
                                            break;
                                        case 6:
                                            if (notVisibleWeekDays.contains("Domingo")) {
                                                notVisibleWeekDays.remove("Domingo");
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                            }

                            // Rows whose key is not one of planos are dropped, except PLANO Z,
                            // which goes to the group-class list.
                            if(planDetails.containsKey(plano)) {
                                planDetails.get(plano).add(exercise);
                            } else {
                                if(plano.equals("PLANO Z")){
                                    planDetails.get("AULAS DE GRUPO").add(exercise);
                                }
                            }
                        }

                        for (String s : ConstantsNew.WEEK_DAYS) {
                            if (!notVisibleWeekDays.contains(s)) {
                                visibleWeekDays.add(s);
                            }
                        }

                        setUpAdapters();
                    } else {
                        // With a failure flag the lists stay empty, the adapters are not rebuilt
                        // and only a notice is shown.
                        showAlertDialogMessage("Info", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage("Info", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                showAlertDialogMessage("Info", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
            }
        });
    }

    /**
     * Get the pre-defined training plan data from server
     * Then call function "setUpAdapters"
     */
    private Integer preDefinedTrainingPlanRequest = 2;
    /**
     * Replaces every list with a pre-defined plan chosen from the menu. Unlike getTrainingPlan,
     * the recorded-value fields and descricao are sent empty, and the objective description is
     * updated from the menu maps. id is final so the token path can store it in idToReload.
     */
    private void getPreDefTrainingPlan(final Integer id){
        // planDetails is replaced before the request; the adapters keep showing the old lists
        // until setUpAdapters runs on success.
        planDetails = new HashMap<>();
        groupClassesIds = new ArrayList<>();
        visibleWeekDays = new ArrayList<>();
        notVisibleWeekDays = new ArrayList<>();
        notVisibleWeekDays.addAll(ConstantsNew.WEEK_DAYS);
        notVisibleWeekDays.remove("Todos");

        for(String s : planos) {
            planDetails.put(s, new ArrayList<SubPlanoTreino>());
        }

        progressDialog.setMessage("A carregar os plano de treino. Por favor, aguarde.");
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("fk_idPadraoPlanoTreino", id);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getPreDefinedTrainingPlanOfEmployeeOrGym", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                String stringResponse = "";
                // Convert raw binary data to a String:
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Check if has access token, if not, ask for one
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")){
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                            requestToReload = preDefinedTrainingPlanRequest;
                            idToReload = id;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditTrainPlanActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    Integer res = Integer.valueOf(jsonResponse.getInt("successGetPreDefinedTrainingPlanOfEmployee"));

                    if(res == 1){
                        Integer idObj = jsonResponse.getInt("idObjetivo");

                        // The objective description comes from the employee map first, then the
                        // club map; if neither holds the id, objetivo keeps its previous value.
                        if(preDefObj.containsKey(idObj)){
                            objetivo = preDefObj.get(idObj);
                        } else if(preDefObjClub.containsKey(idObj)){
                            objetivo = preDefObjClub.get(idObj);
                        }

                        textViewObj.setText(objetivo);

                        int i;
                        JSONArray preDefinedTrainingPlan = new JSONArray();
                        if(jsonResponse.has("preDefinedTrainingPlan")) {
                            preDefinedTrainingPlan = jsonResponse.getJSONArray("preDefinedTrainingPlan");
                        }
                        for(i = 0; i < preDefinedTrainingPlan.length(); i++){
                            JSONObject row = preDefinedTrainingPlan.getJSONObject(i);
                            String plano = "PLANO " + row.getString("plano");
                            SubPlanoTreino exercise = null;

                            switch (Integer.parseInt(row.getString("typePlan"))) {
                                case 1:
                                    exercise = new TreinoFuncional(row.getString("plano").charAt(0),
                                            row.getString("nome"),
                                            row.getString("sequencia"),
                                            row.getString("series"),
                                            row.getString("carga"),
                                            row.getString("repeticoes"),
                                            row.getString("intervalo") ,
                                            "",
                                            row.getString("especificacao"),
                                            row.getString("id"),
                                            "",
                                            row.getString("tempo"),
                                            row.getString("observacoes"),
                                            "",
                                            "");

                                    break;
                                case 2:
                                    exercise = new CardioFitness(row.getString("plano").charAt(0),
                                            row.getString("nome"),
                                            row.getString("sequencia"),
                                            row.getString("tempo"),
                                            row.getString("velocidade"),
                                            row.getString("inclinacaoNivel"),
                                            row.getString("FCT"),
                                            "",
                                            row.getString("especificacao"),
                                            row.getString("id"),
                                            row.getString("observacoes"),
                                            "",
                                            "",
                                            "");

                                    break;
                                case 3:
                                    // numeroMaq is optional in this response and defaults to an
                                    // empty string.
                                    String numMaq = "";
                                    if(row.has("numeroMaq")) {
                                        numMaq = row.getString("numeroMaq");
                                    }

                                    exercise = new Musculacao(row.getString("plano").charAt(0),
                                            row.getString("nome"),
                                            row.getString("sequencia"),
                                            row.getString("series"),
                                            row.getString("carga"),
                                            row.getString("repeticoes"),
                                            row.getString("intervalo"),
                                            "",
                                            row.getString("especificacao"),
                                            row.getString("id"),
                                            listaAlogamentos.get(row.getInt("id_along")),
                                            row.getString("id_along"),
                                            numMaq,
                                            row.getString("observacoes"),
                                            "",
                                            "");

                                    break;
                                case 4:
                                    exercise = new Alongamentos(row.getString("plano").charAt(0),
                                            row.getString("nome"),
                                            row.getString("sequencia"),
                                            row.getString("series"),
                                            row.getString("tempo"),
                                            "",
                                            row.getString("especificacao"),
                                            row.getString("id"),
                                            "",
                                            row.getString("observacoes"));

                                    break;
                                case 5:
                                    exercise = new AulasGrupo('Z',
                                            row.getString("nome"),
                                            row.getString("sequencia"),
                                            row.getString("dia_semana"),
                                            row.getString("hora"),
                                            row.getString("duracao"),
                                            row.getString("gasto_calorico"),
                                            row.getString("localAtividade"),
                                            row.getString("nickname"),
                                            row.getString("numFuncionario"),
                                            row.getString("nome_imagem"),
                                            row.getString("descricao_breve"),
                                            row.getString("code"),
                                            row.getString("lotacaoTotal"),
                                            row.getString("especificacao"),
                                            row.getString("id"),
                                            row.getString("observacoes"));

                                    groupClassesIds.add(row.getString("id"));

                                    //filter all unavailable weekdays
                                    switch(Integer.parseInt(row.getString("dia_semana"))){
                                        case 0:
                                            if (notVisibleWeekDays.contains("Segunda")) {
                                                notVisibleWeekDays.remove("Segunda");
                                            } break;
                                        case 1:
                                            if (notVisibleWeekDays.contains("Terça")) {
                                                notVisibleWeekDays.remove("Terça");
                                            } break;
                                        case 2:
                                            if (notVisibleWeekDays.contains("Quarta")) {
                                                notVisibleWeekDays.remove("Quarta");
                                            } break;
                                        case 3:
                                            if (notVisibleWeekDays.contains("Quinta")) {
                                                notVisibleWeekDays.remove("Quinta");
                                            } break;
                                        case 4:
                                            if (notVisibleWeekDays.contains("Sexta")) {
                                                notVisibleWeekDays.remove("Sexta");
                                            } break;
                                        case 5:
                                            if (notVisibleWeekDays.contains("Sabado")) {
                                                notVisibleWeekDays.remove("Sabado");
                                            } break;
                                        case 6:
                                            if (notVisibleWeekDays.contains("Domingo")) {
                                                notVisibleWeekDays.remove("Domingo");
                                            } break;
                                        default: break;
                                    }
                                    break;
                            }

                            if(planDetails.containsKey(plano)) {
                                planDetails.get(plano).add(exercise);
                            } else {
                                if(plano.equals("PLANO Z")){
                                    planDetails.get("AULAS DE GRUPO").add(exercise);
                                }
                            }
                        }

                        for (String s : ConstantsNew.WEEK_DAYS) {
                            if (!notVisibleWeekDays.contains(s)) {
                                visibleWeekDays.add(s);
                            }
                        }

                        setUpAdapters();

                        // Shown after the lists are set up, so the loaded plan is already on
                        // screen behind the message.
                        if(jsonResponse.has("inactiveDefaultExercisesMessage")) {
                            showAlertDialogMessage("Obter plano pré-definido", jsonResponse.getString("inactiveDefaultExercisesMessage"));
                        }
                    } else {
                        showAlertDialogMessage("Obter plano pré-definido", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage("Obter plano pré-definido", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
                showAlertDialogMessage("Obter plano pré-definido", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
            }
        });

    }

    /**
     * Setup of plan and day adapters
     * */
    private void setUpAdapters(){
        // Builds one adapter per plan key over its sorted list, shows currentPlan and resets
        // currentDay to the first visible day; visibleWeekDays must not be empty here. It installs
        // the drag listeners and both picker dialogs again on every call, replacing the earlier
        // listeners.
        adapters = new HashMap<>();
        for(String s : planos){
            List<SubPlanoTreino> items = planDetails.get(s);
            // Sorts each list in place by SubPlanoTreino's natural order before the adapter
            // receives it.
            Collections.sort(items);

            CustomListViewEditTrainPlanAdapter adapter = new CustomListViewEditTrainPlanAdapter(getApplicationContext(), items, numSocio, VirtualGymEditTrainPlanActivity.this);
            adapters.put(s, adapter);
        }

        // Set up current plan and current day
        if(currentPlan == null) {
            // The first load shows PLANO A; later rebuilds keep the plan the user picked.
            currentPlan = planos.get(0);
        }
        spinnerPlanoTreino.setText(currentPlan);

        // currentDay is reset on every rebuild, even when currentPlan is kept.
        currentDay = visibleWeekDays.get(0);
        spinnerDay.setText(currentDay);

        CustomListViewEditTrainPlanAdapter adapter = adapters.get(currentPlan);
        listExercisesListView.setAdapter(adapter);

        setUpListeners();

        spinnerPlanoTreino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plan picker: choosing a key swaps the list's adapter and sets up the view for
                // that kind of plan.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditTrainPlanActivity.this);
                builder.setTitle("Escolha o plano a visualizar")
                        .setItems(planos.toArray(new CharSequence[planos.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                currentPlan = planos.get(which);
                                spinnerPlanoTreino.setText(currentPlan);
                                CustomListViewEditTrainPlanAdapter adapter = adapters.get(currentPlan);
                                listExercisesListView.setAdapter(adapter);
                                // Group classes are filtered by day and cannot be dragged: the day
                                // row appears, the list gets weight 9 to make room, and the
                                // long-click listener is removed. Lettered plans hide the day row,
                                // take weight 10 and get the drag listeners back.
                                if(currentPlan.equals("AULAS DE GRUPO")){
                                    linearLayoutDay.setVisibility(View.VISIBLE);
                                    spinnerDay.setVisibility(View.VISIBLE);
                                    ((LinearLayout.LayoutParams) linearLayoutList.getLayoutParams()).weight = 9f;
                                    // WEEK_DAYS_ID turns the day name into the id the adapter
                                    // filters by.
                                    adapter.filterDay(ConstantsNew.WEEK_DAYS_ID.get(currentDay));
                                    listExercisesListView.setOnItemLongClickListener(null);
                                } else {
                                    ((LinearLayout.LayoutParams) linearLayoutList.getLayoutParams()).weight = 10f;
                                    spinnerDay.setVisibility(View.GONE);
                                    linearLayoutDay.setVisibility(View.GONE);
                                    setUpListeners();
                                }
                            }
                        });
                builder.create().show();
            }
        });

        spinnerDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Day picker: offers only visibleWeekDays, and choosing one re-filters the
                // group-class adapter by that day's id.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditTrainPlanActivity.this);
                builder.setTitle("Escolha o dia a visualizar")
                        .setItems(visibleWeekDays.toArray(new CharSequence[visibleWeekDays.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                currentDay = visibleWeekDays.get(which);
                                spinnerDay.setText(currentDay);
                                adapters.get("AULAS DE GRUPO").filterDay(ConstantsNew.WEEK_DAYS_ID.get(currentDay));
                            }
                        });
                builder.create().show();
            }
        });
    }

    // Handle the dragged/overed views
    public void setUpListeners(){
        // A long press starts a platform drag of the pressed row after collapsing the adapter's
        // rows; the drag listener below only tracks the hovered row and scrolls the list near its
        // edges.
        listExercisesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                adapters.get(currentPlan).colapseAll();

                // Both positions start at the pressed row; PositionOfDraggedItem is static and
                // public, so it is shared beyond this instance.
                initialPositon = position;
                PositionOfDraggedItem = position;

                CustomListViewEditTrainPlanAdapter.ViewHolder vh = (CustomListViewEditTrainPlanAdapter.ViewHolder) view.getTag();
                // The adapter's ViewHolder keeps the last touch point inside the row; adding 0.5
                // before the int cast rounds a non-negative coordinate to the nearest pixel, so
                // 12.6 becomes 13, and the shadow sits under the finger.
                final int touchedX =  (int) (vh.lastTouchedX + 0.5f);
                final int touchedY =  (int) (vh.lastTouchedY + 0.5f);

                // The pressed view is passed as the drag's local state, and no ClipData is
                // attached.
                view.startDrag(null, new View.DragShadowBuilder(view) {
                    @Override
                    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                        super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);

                        shadowTouchPoint.x = touchedX;
                        shadowTouchPoint.y = touchedY;
                    }

                    @Override
                    public void onDrawShadow(Canvas canvas) {
                        super.onDrawShadow(canvas);
                    }
                }, view, 0);

                return true;
            }
        });

        listExercisesListView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Enter and end events are accepted without action; only location events do work.
                final int action = event.getAction();

                switch (action) {
                    case DragEvent.ACTION_DRAG_ENTERED:
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                        break;
                    case DragEvent.ACTION_DRAG_LOCATION:
                        // -1 means no origin was recorded, so the row now hovered becomes the
                        // origin.
                        if(PositionOfDraggedItem == -1){
                            PositionOfDraggedItem = pos;
                        }
                        PositionOfItemDraggedOver = pos;

                        int PositionOfLastVisibleView = listExercisesListView.getLastVisiblePosition();
                        int PositionOfFirstVisibleView = listExercisesListView.getFirstVisiblePosition();
                        // Scrolls only while hovering a row other than the origin. Within one row
                        // of the last visible position it scrolls to one past it; within one row
                        // of the first, to one before it. Example: rows 3 to 9 visible, hovering 8
                        // scrolls to 10 and hovering 4 scrolls to 2.
                        if(PositionOfItemDraggedOver != -1) {
                            if (PositionOfItemDraggedOver != PositionOfDraggedItem) {
                                if (PositionOfItemDraggedOver == PositionOfLastVisibleView - 1 || PositionOfItemDraggedOver == PositionOfLastVisibleView || PositionOfItemDraggedOver == PositionOfLastVisibleView + 1){
                                    listExercisesListView.smoothScrollToPosition(PositionOfLastVisibleView + 1);
                                } else if (PositionOfItemDraggedOver == PositionOfFirstVisibleView - 1 || PositionOfItemDraggedOver == PositionOfFirstVisibleView + 1|| PositionOfItemDraggedOver == PositionOfFirstVisibleView){
                                    listExercisesListView.smoothScrollToPosition(PositionOfFirstVisibleView - 1);
                                }
                            }
                        }
                        break;
                }

                // Returning true keeps this listener receiving the rest of the drag events.
                return true;
            }
        });
    }

    /**
     * Opens the value editor for one exercise; plano is the plan letter and sequencia the entry's
     * sequence, which onActivityResult uses, as returned, to find the entry to update.
     */
    public void editExercise(String nome, String values, String obs, String plano, String sequencia) {
        Intent editExerciseValuesActivity = new Intent(getApplicationContext(), VirtualGymEditExerciseValuesActivity.class);
        editExerciseValuesActivity.putExtra("nome", nome);
        editExerciseValuesActivity.putExtra("values", values);
        editExerciseValuesActivity.putExtra("obs", obs);
        editExerciseValuesActivity.putExtra("plano", plano);
        editExerciseValuesActivity.putExtra("sequencia", sequencia);
        startActivityForResult(editExerciseValuesActivity, ConstantsNew.EDIT_EXERCISE);
    }

    private void importarAssets() {
        // Created first because every request method shows or dismisses it.
        progressDialog = new ProgressDialog(this);

        numEsquemaTextView = (TextView) findViewById(R.id.numEsquemaTextView);
        inicioPlanoTextView = (TextView) findViewById(R.id.inicioPlanoTextView);
        fimPlanoTextView = (TextView) findViewById(R.id.fimPlanoTextView);
        textViewObj = (TextView) findViewById(R.id.textViewObj);

        linearLayoutList = (LinearLayout) findViewById(R.id.linearLayoutList);
        linearLayoutDay = (LinearLayout) findViewById(R.id.linearLayoutDay);

        spinnerPlanoTreino = (Button) findViewById(R.id.spinnerPlanoTreino);
        spinnerDay = (Button) findViewById(R.id.spinnerDay);
        buttonGuardar = (Button) findViewById(R.id.buttonGuardar);
        // The save button is wired here once; its label changes later but its action stays save().
        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        listExercisesListView = (ListView) findViewById(R.id.listExercisesListView);
        imageButtonEditGeneralInfo = (ImageButton) findViewById(R.id.imageButtonEditGeneralInfo);
    }

    /**
     * Serialises planDetails into five JSON arrays, one per exercise class, under the keys save
     * and savePreDefinedPlan read. Array order follows HashMap key order, so the sequencia field,
     * not array position, carries the order. Entries whose class matches none of the five names
     * are skipped.
     */
    private JSONObject calExerciseArray() throws JSONException{
        JSONObject res = new JSONObject();
        JSONArray treinoFuncional = new JSONArray();
        JSONArray cardio = new JSONArray();
        JSONArray musculacao = new JSONArray();
        JSONArray alongamentos = new JSONArray();
        JSONArray aulasGrupo = new JSONArray();

        // The day filter is the only screen state this method touches.
        adapters.get("AULAS DE GRUPO").filterDay(-1);
        for (String plano : planDetails.keySet()) {
            List<SubPlanoTreino> exercicios = planDetails.get(plano);

            for(SubPlanoTreino exe : exercicios) {
                String className = exe.getClass().getSimpleName();

                if (className.equalsIgnoreCase("Musculacao")) {
                    JSONObject obj = new JSONObject();

                    obj.put("nomeExercicio", ((Musculacao) exe).getNome());
                    // The plan letter comes from the map key, so PLANO C gives C; the group-class
                    // branch does not read it.
                    obj.put("plano", plano.split(" ")[1]);
                    // Text fields get a backslash before each single and double quote, so 5'30
                    // becomes 5\'30; name, sequencia and id are sent unchanged.
                    obj.put("carga", ((Musculacao) exe).getCarga().replace("'", "\\'").replace("\"", "\\\""));
                    obj.put("series", ((Musculacao) exe).getSeries().replace("'", "\\'").replace("\"", "\\\""));
                    obj.put("repeticoes", ((Musculacao) exe).getRepeticoes().replace("'", "\\'").replace("\"", "\\\""));
                    obj.put("intervalo", ((Musculacao) exe).getIntervalo().replace("'", "\\'").replace("\"", "\\\""));
                    // The alongamento field carries the bodybuilding entry's musculoAgonista
                    // value.
                    obj.put("alongamento", ((Musculacao) exe).getMusculoAgonista());
                    obj.put("observacoes", ((Musculacao) exe).getObservacoes().replace("'", "\\'").replace("\"", "\\\""));
                    obj.put("sequencia", ((Musculacao) exe).getSequencia());
                    obj.put("id", exe.getIdExercicio());

                    musculacao.put(obj);
                } else if (className.equalsIgnoreCase("TreinoFuncional")) {
                    JSONObject obj = new JSONObject();

                    obj.put("nomeExercicio", ((TreinoFuncional) exe).getNome());
                    obj.put("plano", plano.split(" ")[1]);
                    obj.put("carga", ((TreinoFuncional) exe).getCarga().replace("'", "\\'").replace("\"", "\\\""));
                    obj.put("series", ((TreinoFuncional) exe).getSeries().replace("'", "\\'").replace("\"", "\\\""));
                    obj.put("repeticoes", ((TreinoFuncional) exe).getRepeticoes().replace("'", "\\'").replace("\"", "\\\""));
                    obj.put("intervalo", ((TreinoFuncional) exe).getIntervalo().replace("'", "\\'").replace("\"", "\\\""));
                    // tempo is the one functional field sent without quote escaping.
                    obj.put("tempo", ((TreinoFuncional) exe).getTempo());
                    obj.put("observacoes", ((TreinoFuncional) exe).getObservacoes().replace("'", "\\'").replace("\"", "\\\""));
                    obj.put("sequencia", ((TreinoFuncional) exe).getSequencia());
                    obj.put("id", exe.getIdExercicio());

                    treinoFuncional.put(obj);
                } else if (className.equalsIgnoreCase("CardioFitness")) {
                    JSONObject obj = new JSONObject();

                    obj.put("nomeExercicio", ((CardioFitness) exe).getNome());
                    obj.put("plano", plano.split(" ")[1]);
                    obj.put("tempo", ((CardioFitness) exe).getTempo().replace("'", "\\'").replace("\"", "\\\""));
                    obj.put("velocidade", ((CardioFitness) exe).getVelocidade().replace("'", "\\'").replace("\"", "\\\""));
                    obj.put("inclinacaoNivel", ((CardioFitness) exe).getInclinacaoNivel().replace("'", "\\'").replace("\"", "\\\""));
                    obj.put("FCT", ((CardioFitness) exe).getFCT().replace("'", "\\'").replace("\"", "\\\""));
                    obj.put("observacoes", ((CardioFitness) exe).getObservacoes().replace("'", "\\'").replace("\"", "\\\""));
                    obj.put("sequencia", ((CardioFitness) exe).getSequencia());
                    obj.put("id", exe.getIdExercicio());

                    cardio.put(obj);
                } else if (className.equalsIgnoreCase("Alongamentos")) {
                    JSONObject obj = new JSONObject();

                    obj.put("nomeExercicio", ((Alongamentos) exe).getNome());
                    obj.put("plano", plano.split(" ")[1]);
                    obj.put("tempo", ((Alongamentos) exe).getTempo().replace("'", "\\'").replace("\"", "\\\""));
                    obj.put("series", ((Alongamentos) exe).getSeries().replace("'", "\\'").replace("\"", "\\\""));
                    obj.put("observacoes", ((Alongamentos) exe).getObservacoes().replace("'", "\\'").replace("\"", "\\\""));
                    obj.put("sequencia", ((Alongamentos) exe).getSequencia());
                    obj.put("id", exe.getIdExercicio());

                    alongamentos.put(obj);
                } else if (className.equalsIgnoreCase("AulasGrupo")) {
                    JSONObject obj = new JSONObject();
                    // A group class is sent by id, observations and sequence only; its schedule
                    // fields are not included.
                    obj.put("idFuncionarioAtividadesGrupo", ((AulasGrupo) exe).getIdExercicio());
                    obj.put("observacoes", ((AulasGrupo) exe).getObservacoes().replace("'", "\\'").replace("\"", "\\\""));
                    obj.put("sequencia", ((AulasGrupo) exe).getSequencia());
                    aulasGrupo.put(obj);
                }
            }
        }

        res.put("functionalTrainingExercises", treinoFuncional);
        res.put("cardioExercises", cardio);
        res.put("bodyBuildingExercises", musculacao);
        res.put("stretchingExercises", alongamentos);
        res.put("groupClasses", aulasGrupo);

        return res;
    }

    /**
     * Tag 3: onTokenChange re-runs save(), which repeats the validation and rebuilds the body from
     * the current lists.
     */
    private Integer saveTrainingPlanRequest = 3;
    /**
     * Checks that the filled lettered plans form a run starting at A, then posts planInfo plus the
     * five arrays to the update or create endpoint depending on edit. On success the result
     * dialog's Ok closes the screen; on any failure the screen stays open with the lists intact.
     */
    private void save() {
        Boolean prevPlanHasData;
        Integer frequencia = 0;

        // Counts every key with at least one entry, the group-class list included, so A, B and
        // group classes filled give frequencia 3.
        for (ArrayList<SubPlanoTreino> plano : planDetails.values()){
            if(plano.size() > 0){
                frequencia = frequencia + 1;
            }
        }

        Iterator<String> it = planDetails.keySet().iterator();

        // prevPlanHasData is null before A, then tells whether the previous plan had entries. A
        // filled plan after an empty one sets valid to its letter and stops, and the letters
        // passed are appended to errorMessage. Example: A and B filled, C empty, D filled gives Se
        // prescreveu o D, então tem de prescrever o(s) plano(s): A, B, C. With A empty and B
        // filled the list is just A.
        prevPlanHasData = null;
        String valid = "";
        String errorMessage = "então tem de prescrever o(s) plano(s): A";
        for( String plano : planos){
            if(plano.equals("AULAS DE GRUPO")){ continue; }
            List<SubPlanoTreino> exercicios = planDetails.get(plano);

            if(prevPlanHasData == null){
                if(exercicios.size() == 0){
                    prevPlanHasData = false;
                    continue;
                }
                prevPlanHasData = true;
            } else if(prevPlanHasData){
                errorMessage += ", " + plano.split(" ")[1];

                if(exercicios.size() == 0){
                    prevPlanHasData = false;
                } else {
                    prevPlanHasData = true;
                }
            } else {
                if(exercicios.size() > 0) {
                    valid = plano.split(" ")[1];
                    break;
                } else {
                    errorMessage += ", " + plano.split(" ")[1];
                }
            }
        }

        if(!valid.equals("")){
            errorMessage = "Se prescreveu o " + valid + ", " + errorMessage + ".";
            showAlertDialogMessageError("Validação plano", errorMessage, false);
        } else if (planDetails.get("PLANO A").size() == 0) {
            // Validation prevention
            showAlertDialogMessageError("Validação plano", "Tem de preencher o plano A!", false);
        } else {
            // Definitive save
            progressDialog.setMessage("A guardar plano... Por favor, aguarde.");
            // Shown only once validation passed; the response handler dismisses it.
            progressDialog.show();
            JSONObject jsonInput = new JSONObject();

            JSONObject planInfo = new JSONObject();
            try {
                // altura and peso are always sent empty from this screen.
                planInfo.put("altura", "");
                planInfo.put("fim", fim);
                planInfo.put("fk_idMetodoTreino", metodosTreino.get(metodoTreino));
                planInfo.put("fk_idModoAplicacao", modosAplicacao.get(modoAplicacao));
                // A description unknown to its table gives a null id, which org.json's put drops
                // from planInfo.
                planInfo.put("fk_idObjectivo", objetivos.get(objetivo));
                if (edit) {
                    planInfo.put("fk_idPlanoTreino", fk_idPlanoTreino);
                }
                planInfo.put("fk_idTipoTrabalhoMuscular", tiposMusculares.get(tipoTrabalhoMuscular));
                planInfo.put("fk_numSocio", numSocio);
                planInfo.put("frequencia", frequencia);
                planInfo.put("inicio", inicio);
                // An update keeps the loaded scheme number, while a new plan takes ultimoEsquema +
                // 1, matching the header label.
                if (edit) {
                    planInfo.put("numEsquema", numEsquema);
                } else {
                    planInfo.put("numEsquema", ultimoEsquema + 1);
                }
                planInfo.put("numFuncionario", numFuncionario);
                // Same quote escaping as the exercise text fields.
                planInfo.put("observacoes", observacoes.replace("'", "\\'").replace("\"", "\\\""));
                planInfo.put("peso", "");
                planInfo.put("intensidade", intensidade);
                planInfo.put("isMobile", 1);
                jsonInput.put("planInfo", planInfo);

                JSONObject res = calExerciseArray();
                jsonInput.put("functionalTrainingExercises", res.getJSONArray("functionalTrainingExercises"));
                jsonInput.put("cardioExercises", res.getJSONArray("cardioExercises"));
                jsonInput.put("bodyBuildingExercises", res.getJSONArray("bodyBuildingExercises"));
                jsonInput.put("stretchingExercises", res.getJSONArray("stretchingExercises"));
                jsonInput.put("groupClasses", res.getJSONArray("groupClasses"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // Endpoint and success key both depend on edit: update for an existing plan, create
            // otherwise.
            StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
            String url;

            if(edit) {
                url = "api.php?method=updateTrainingPlanAndExercises";
            } else {
                url = "api.php?method=createTrainingPlan";
            }

            RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
            RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // Guarded by a null check; the dialog exists from onCreate, so it is dismissed
                    // in every case.
                    if(progressDialog != null){
                        progressDialog.dismiss();
                    }

                    String stringResponse = "";
                    // Convert raw binary data to a String:
                    try {
                        stringResponse = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // Check if has access token, if not, ask for one
                    try {
                        JSONObject jsonResponse = new JSONObject(stringResponse);
                        if (jsonResponse.has("status")){
                            if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299){
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                                requestToReload = saveTrainingPlanRequest;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditTrainPlanActivity.this, getApplicationContext(), progressDialog);
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonResponse = new JSONObject(stringResponse);
                        int res;
                        // The success flag key matches the endpoint that was called and is parsed
                        // from a string.
                        if (edit) {
                            res = Integer.parseInt(jsonResponse.getString("successUpdateTrainingPlanAndExercises"));
                        } else {
                            res = Integer.parseInt(jsonResponse.getString("successCreateTrainingPlan"));
                        }

                        String title = null;
                        String message = null;
                        if(jsonResponse.has("title"))
                            title = jsonResponse.getString("title");
                        if(jsonResponse.has("message"))
                            message = jsonResponse.getString("message");

                        if(title == null){
                            if (edit) {
                                title = "Atualizar Plano de Treino";
                            } else {
                                title = "Criação do Plano de Treino";
                            }
                        }

                        if (res == 1) {
                            if(message == null){
                                if (edit) {
                                    message = "O Plano de Treino foi atualizado com sucesso.";
                                } else {
                                    message = "O Plano de Treino foi criado com sucesso.";
                                }
                            }

                            // Its Ok finishes the activity, which is also how the Sim choice of
                            // exitDialog finally leaves.
                            showAlertDialogMessage2(title, message);
                        } else {
                            if(message == null){
                                if (edit) {
                                    message = "Lamentamos, mas não foi possível atualizar o plano de treino.\n\nPor favor, tente novamente.";
                                } else {
                                    message = "Lamentamos, mas não foi possível criar o plano de treino.\n\nPor favor, tente novamente.";
                                }
                            }

                            showAlertDialogMessageError(title, message, false);
                        }
                    } catch (Exception e) {
                        // Any exception, a missing or non-numeric success flag included, ends here
                        // with the screen left open.
                        showAlertDialogMessageError("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente", false);
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    if(progressDialog != null){
                        progressDialog.dismiss();
                    }

                    showAlertDialogMessageError("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente", false);
                }
            });
        }
    }

    /**
     * Load the stretching exercises list
     * Then call getDataBaseData
     */
    private Integer getAllAlongRequest = 5;
    /**
     * First request of the load chain: fills listaAlogamentos with idMaq to nome and, on success
     * only, calls getDataBaseData. It shows progressDialog, which later handlers in the chain
     * dismiss.
     */
    private void getAllAlong(){
        progressDialog.setMessage("A carregar os plano de treino. Por favor, aguarde.");
        progressDialog.show();
        listaAlogamentos = new HashMap<>();

        RequestParams params = new RequestParams();
        params.put("numFuncionario", numFuncionario);
        params.put("numSocio", numSocio);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getExercisesMobile", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                String stringResponse = "";
                // Convert raw binary data to a String:
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Check if has access token, if not, ask for one
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")){
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                            requestToReload = getAllAlongRequest;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditTrainPlanActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    Integer res = jsonResponse.getInt("successGetExercisesMobile");

                    if(res == 1){
                        int i;
                        JSONArray getExercisesAlongamentos = new JSONArray();
                        if(jsonResponse.has("getExercisesAlongamentos")) {
                            getExercisesAlongamentos = jsonResponse.getJSONArray("getExercisesAlongamentos");
                        }

                        for(i = 0; i < getExercisesAlongamentos.length(); i++){
                            JSONObject row = getExercisesAlongamentos.getJSONObject(i);
                            listaAlogamentos.put(row.getInt("idMaq"), row.getString("nome"));
                        }

                        // Chained here so the table exists before any plan row becomes a
                        // bodybuilding entry.
                        getDataBaseData();
                    } else {
                        showAlertDialogMessage("Info", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage("Info", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                showAlertDialogMessage("Info", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
            }
        });
    }

    /**
     *  Load the training methods, muscular work types, application modes and objectives,
     *  then fill in the plan info:
     *
     *  - when editing: from the current scheme
     *  - otherwise: for a new scheme
     */
    private Integer getDatabaseDataRequest = 6;
    /**
     * Loads four description-to-id tables and the default plan length, then sets up the plan info
     * by launch mode: edit loads the plan being edited, prevData copies a previous plan's info and
     * exercises into a new one, and otherwise a blank plan with default choices is shown.
     */
    private void getDataBaseData() {
        metodosTreino = new HashMap<>();
        tiposMusculares = new HashMap<>();
        modosAplicacao = new HashMap<>();
        objetivos = new HashMap<>();

        RequestParams params = new RequestParams();

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getDatabaseData", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                String stringResponse = "";
                // Convert raw binary data to a String:
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Check if has access token, if not, ask for one
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")){
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymEditTrainPlanActivity.this);
                            requestToReload = getDatabaseDataRequest;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditTrainPlanActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    int i;
                    // getJSONArray throws when any of the four arrays is missing, which ends in
                    // the error dialog with no plan set up.
                    JSONArray trainingMethod = jsonResponse.getJSONArray("TrainingMethod");
                    for(i = 0; i < trainingMethod.length(); i++){
                        JSONObject row = (JSONObject) trainingMethod.get(i);
                        // Keyed by description because the screen stores descriptions; a later row
                        // with the same description replaces an earlier one.
                        metodosTreino.put(row.getString("descricao"),row.getInt("idMetodoTreino"));
                    }

                    JSONArray muscularType = jsonResponse.getJSONArray("MuscularType");
                    for(i = 0; i < muscularType.length(); i++){
                        JSONObject row = (JSONObject) muscularType.get(i);
                        tiposMusculares.put(row.getString("descricao"),row.getInt("idTipoTrabalhoMuscular"));
                    }

                    JSONArray applicationMethod = jsonResponse.getJSONArray("ApplicationMethod");
                    for(i = 0; i < applicationMethod.length(); i++){
                        JSONObject row = (JSONObject) applicationMethod.get(i);
                        modosAplicacao.put(row.getString("descricao"),row.getInt("idModoAplicacao"));
                    }

                    JSONArray objectives = jsonResponse.getJSONArray("Objectives");
                    for(i = 0; i < objectives.length(); i++){
                        JSONObject row = (JSONObject) objectives.get(i);
                        objetivos.put(row.getString("descricao"),row.getInt("idObjetivo"));
                    }

                    // Default plan length in days, used below for fim and forwarded to the
                    // general-info screen.
                    addDays = jsonResponse.getInt("prolongamentoPlanoTreino");

                    // Editing: every plan field comes from the launch extras and the scheme label
                    // shows numEsquema.
                    if(edit){
                        numEsquema = b.getInt("numEsquema");
                        id_planoTreino = b.getInt("id_planoTreino");
                        inicio = b.getString("inicio");
                        fim = b.getString("fim");
                        intensidade = b.getString("intensidade");
                        metodoTreino = b.getString("metodoTreino");
                        tipoTrabalhoMuscular = b.getString("tipoTrabalhoMuscular");
                        modoAplicacao = b.getString("modoAplicacao");
                        objetivo = b.getString("objetivo");
                        observacoes = b.getString("observacoes");
                        numEsquemaTextView.setText(String.valueOf(numEsquema) + "º Esquema");
                        inicioPlanoTextView.setText(inicio);
                        fimPlanoTextView.setText(fim);
                        textViewObj.setText(objetivo);
                        buttonGuardar.setText("Atualizar Plano");
                        // Fetches the exercises of id_planoTreino; the adapters are built when it
                        // returns.
                        getTrainingPlan();
                    } else {
                        planDetails = new HashMap<>();

                        for(String s : planos) {
                            planDetails.put(s, new ArrayList<SubPlanoTreino>());
                        }

                        visibleWeekDays = new ArrayList<>();
                        visibleWeekDays.add("Todos");
                        setUpAdapters();

                        // The label uses ultimoEsquema + 1, the same number save sends for a new
                        // plan.
                        Integer n = ultimoEsquema + 1;
                        numEsquemaTextView.setText(n + "º Esquema");

                        // inicio is today and fim is today plus addDays, both yyyy-MM-dd; with
                        // addDays 30, fim lands 30 calendar days after inicio, across month ends.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Calendar today = GregorianCalendar.getInstance();
                        inicio = dateFormat.format(today.getTime());

                        today.add(GregorianCalendar.DATE, addDays);
                        fim = dateFormat.format(today.getTime());

                        // prevData copies the previous scheme's settings and, through
                        // getTrainingPlan with its id_planoTreino, its exercises; the dates stay
                        // the new ones computed above.
                        if(prevData){
                            numEsquema = b.getInt("numEsquema");
                            id_planoTreino = b.getInt("id_planoTreino");
                            intensidade = b.getString("intensidade");
                            metodoTreino = b.getString("metodoTreino");
                            tipoTrabalhoMuscular = b.getString("tipoTrabalhoMuscular");
                            modoAplicacao = b.getString("modoAplicacao");
                            objetivo = b.getString("objetivo");
                            observacoes = b.getString("observacoes");
                            getTrainingPlan();
                        } else {
                            // groupClassesIds is created here because getTrainingPlan, which
                            // normally creates it, does not run on this path.
                            groupClassesIds = new ArrayList<>();
                            // Defining defaultish values if no preview plan exists
                            intensidade = "0";
                            // Defaults are the first key each HashMap yields, an order not tied to
                            // insertion; each table needs at least one entry here.
                            metodoTreino = metodosTreino.keySet().iterator().next();
                            tipoTrabalhoMuscular = tiposMusculares.keySet().iterator().next();
                            modoAplicacao = modosAplicacao.keySet().iterator().next();
                            objetivo = objetivos.keySet().iterator().next();
                            observacoes = "";
                        }

                        // Header labels are refreshed after both new-plan variants.
                        inicioPlanoTextView.setText(inicio);
                        fimPlanoTextView.setText(fim);
                        textViewObj.setText(objetivo);
                        buttonGuardar.setText("Finalizar Plano");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage("Info", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                if(progressDialog.isShowing()){
                    progressDialog.dismiss();
                }

                showAlertDialogMessage("Info", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
            }
        });
    }

    private void setImageButtonEditGeneralInfo(){
        // Sends the current general info and addDays to the general-info screen; the edited values
        // come back through the EDIT_GENERAL_INFO branch of onActivityResult.
        imageButtonEditGeneralInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent editTrainPlanGeneralInfoActivity = new Intent(getApplicationContext(), VirtualGymEditTrainPlanGeneralInfoActivity.class);
                editTrainPlanGeneralInfoActivity.putExtra("numSocio", numSocio);
                editTrainPlanGeneralInfoActivity.putExtra("numEsquema", numEsquema);
                editTrainPlanGeneralInfoActivity.putExtra("inicio", inicio);
                editTrainPlanGeneralInfoActivity.putExtra("fim", fim);
                editTrainPlanGeneralInfoActivity.putExtra("intensidade", intensidade);
                editTrainPlanGeneralInfoActivity.putExtra("metodoTreino", metodoTreino);
                editTrainPlanGeneralInfoActivity.putExtra("tipoTrabalhoMuscular", tipoTrabalhoMuscular);
                editTrainPlanGeneralInfoActivity.putExtra("modoAplicacao", modoAplicacao);
                editTrainPlanGeneralInfoActivity.putExtra("objetivo", objetivo);
                editTrainPlanGeneralInfoActivity.putExtra("observacoes", observacoes);
                editTrainPlanGeneralInfoActivity.putExtra("addDays", addDays);

                startActivityForResult(editTrainPlanGeneralInfoActivity, ConstantsNew.EDIT_GENERAL_INFO);
            }
        });
    }

    /**
     * Plain notice whose Ok only closes it; the dialog can also be cancelled.
     */
    private void showAlertDialogMessage(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // 3. Get the AlertDialog from create()
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Notice whose Ok finishes the activity; used only after a successful save or update.
     */
    private void showAlertDialogMessage2(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        // 3. Get the AlertDialog from create()
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Notice that cannot be cancelled; its Ok finishes the activity only when b is true, and every
     * call in this class passes false.
     */
    private void showAlertDialogMessageError(String title, String message, final boolean b) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(b){
                    finish();
                }
            }
        });

        // 3. Get the AlertDialog from create()
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asked before leaving when exitDialogFlag is set: Sim saves, Não leaves, Cancelar stays.
     */
    public void exitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle("Sair");
        builder.setMessage("Deseja guardar as alterações ao plano de treino?\nAtenção, se escolher 'Não', todas as alterações seram descartadas!");

        builder.setPositiveButton("Sim",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // save() is asynchronous: its result dialog's Ok closes the screen.
                save();
            }
        });

        // Leaves without saving; every change since the last load is dropped.
        builder.setNegativeButton("Não",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        builder.setNeutralButton("Cancelar",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // 3. Get the AlertDialog from create()
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Confirmation before loading a pre-defined plan over the current lists; Sim marks the plan as
     * changed and starts the load, and Não does nothing.
     */
    private void showAlertDialogPreDefAlert(String nomePlano, final Integer idPlano){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        // 2. Chain together various setter methods to set the dialog characteristics
        builder.setTitle("Carregar Plano Predefinido");
        builder.setMessage(nomePlano + " \n\nTem a certeza que pretende carregar este plano predefinido? \n\nAtenção que todos os dados não guardados serão perdidos!");
        builder.setCancelable(false);

        builder.setPositiveButton("Sim",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                exitDialogFlag = true;
                getPreDefTrainingPlan(idPlano);
            }
        });

        builder.setNeutralButton("Não",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { }
        });

        // 3. Get the AlertDialog from create()
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Called by AccessTokenUtilities when a refresh ends. With res 1 the tagged request is
     * replayed, each tag matching only its own branch by identity. Any other res ends the session:
     * the plan-list singleton is removed, the stored password deleted and the login screen opened.
     */
    @Override
    public void onTokenChange(Integer res) {
        if(res == 1){
            if(requestToReload != null){
                if(requestToReload == trainingPlanRequest){
                    getTrainingPlan();
                }

                if(requestToReload == preDefinedTrainingPlanRequest){
                    // idToReload is null when no pre-defined load is pending; it is cleared after
                    // use either way.
                    if(idToReload != null) {
                        getPreDefTrainingPlan(idToReload);
                    }

                    idToReload = null;
                }

                if(requestToReload == saveTrainingPlanRequest){
                    save();
                }

                if(requestToReload == getAllAlongRequest){
                    getAllAlong();
                }

                if(requestToReload == getDatabaseDataRequest){
                    getDataBaseData();
                }

                // For the menu request the activity restarts with its own intent, which redoes the
                // whole load chain and rebuilds the menu.
                if(requestToReload == namesOfPreDefinedTrainingPlansOfEmployeeRequest){
                    finish();
                    startActivity(getIntent());
                } else if(requestToReload == savePreDefinedPlanRequest){
                    // Replays only when both required arguments were stored, then clears all
                    // three.
                    if(fk_idObjectivoToReload != null && nomePlanoToReload != null) {
                        try {
                            savePreDefinedPlan(fk_idObjectivoToReload, nomePlanoToReload, fk_idGinasioToReload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    fk_idObjectivoToReload = null;
                    nomePlanoToReload = null;
                    fk_idGinasioToReload = null;
                }
            }
            // Cleared after every res 1 call, so a later refresh cannot replay an old request.
            requestToReload = null;
        } else {
            //Reabrir janela login
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            // commit writes the removal synchronously before the login screen opens.
            prefs.edit().remove("password").commit();

            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // CLEAR_TOP removes the activities above an existing login activity in the task before
            // showing it.
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }
}
