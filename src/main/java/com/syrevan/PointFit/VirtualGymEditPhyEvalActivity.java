/*
 * Lets a staff member edit a member's existing physical evaluation, or create a new one, through a
 * form whose questions are downloaded from the server. onCreate reads the member, the mode and any
 * existing dates and notes from the launching intent, then calls one of two loaders. Each loader
 * fills the shared maps typeID/typeDesc, groupID/groupDesc and data, then runs
 * configEvalTypesButton, configGroupButton, updateAdapters and loadType, in that order, so the
 * list shows the first group of the selected type. Saving runs configGuardar(), then a yes/no
 * dialog, then configGuardar(1), which checks every answer of the current type and posts one JSON
 * object. Any response with a status outside 2xx registers this activity as a token observer and
 * stores in requestToReload which request onTokenChange must repeat.
 */
package com.syrevan.PointFit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.CustomListViewEditPhyEvalAdapter;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.VariaveisAF;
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
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that, after a failed request starts access-token regeneration,
 * onTokenChange can repeat that request or send the user back to login.
 */
public class VirtualGymEditPhyEvalActivity extends AppCompatActivity implements TokenObserver {

    /**
     * One dialog, created in importarAssets, shared by loading, saving and token regeneration;
     * every path that shows it must also dismiss it or hand it on.
     */
    private ProgressDialog progressDialog;
    private Integer sex;
    /**
     * The two Boolean flags mirror the inverse of the date checkboxes: a checked box means "no
     * date", so the flag is true only while the box is unchecked.
     */
    private Boolean evalDateExists;
    private Boolean nextDateExists;
    /**
     * Holds the evaluation date in "yyyy-MM-dd HH:mm:ss" form, both when read from the intent and
     * when picked. An empty string means none has been chosen yet.
     */
    private String evalDate;
    /**
     * Records which request a token refresh must repeat: 1 reloads for update, 2 reloads for
     * create, 3 repeats the save. onTokenChange resets it to null.
     */
    private Integer requestToReload = null;
    /**
     * Nested as type id, then group id, then an entry key, then VariaveisAF. The key is a variable
     * id for ordinary questions and a test-variable id for test rows. It is 1000000 plus the
     * variable id for the single header entry added per test variable.
     */
    private HashMap<Integer, HashMap<Integer, HashMap<Integer, VariaveisAF>>> data;
    /**
     * Same type and group keys as data. The loaders set each group to null, and updateAdapters
     * replaces it with an adapter only when the group has entries.
     */
    private HashMap<Integer, HashMap<Integer, CustomListViewEditPhyEvalAdapter>> adapters;
    /**
     * edit is true when an existing evaluation is opened (no "new" extra). newFromOld, together
     * with edit, means the old answers are loaded but saved as a new evaluation. Only edit &&
     * !newFromOld updates in place.
     */
    private boolean edit =  true, newFromOld = false;
    private LinearLayout linearLayoutProxDate, linearLayoutEvalDate,linearLayoutContent;
    private Integer numSocio, fk_numFuncionario, idAvaliacaoFisica;
    private Button buttonSelectType, buttonRepor, buttonGuardar;
    private ImageView imageViewEditTypeEval;
    /**
     * fk_idTiposAvaliacaoFisica is the type stored on the evaluation being edited. currentTypeID
     * is the type the user is viewing, and it is also the one saved.
     */
    private Integer fk_idTiposAvaliacaoFisica, currentTypeID;
    /**
     * typeID and typeDesc are parallel lists filled together, so index i of one matches index i of
     * the other. The type-picker dialog relies on this when it maps the chosen index back to an
     * id.
     */
    private ArrayList<Integer> typeID;
    private ArrayList<String> typeDesc;
    /**
     * Per type, groupID and groupDesc are parallel lists in server order. configGuardar uses a
     * running index to find the description of the group it is checking.
     */
    private HashMap<Integer, ArrayList<Integer>> groupID;
    private HashMap<Integer, ArrayList<String>> groupDesc;
    private HashMap<Integer, HashMap<Integer, String[]>> groupUnits;
    /**
     * obj, ati and notes are free texts edited through showTextDialogNotes and sent as
     * observacoes, recomendacoes and notas. nextDate holds the chosen next-evaluation date string,
     * or "" when none.
     */
    private String currentTypeDesc, currentGroupDesc, obj, ati, notes, nextDate;
    private Integer currentGroupID;
    public Integer idCarga, idFlex, idCardio;

    /**
     * Static maps keyed by a variable's tag, holding its current answer and its description. They
     * outlive this instance: onCreate clears tagValues but never tagDescriptions.
     */
    public static HashMap<String, String> tagValues = new HashMap<>();
    public static HashMap<String, String> tagDescriptions = new HashMap<>();
    /**
     * Static flag consulted by exitDialog. It is reset to false on every creation, and only when
     * it is true does leaving ask for confirmation.
     */
    public static boolean changed;

    private TextView textViewEvalDate, textViewProxEvalExiste, textViewProxDateExiste, textViewEvaluationNumber, textViewProxDate;
    private ListView listViewContent;
    private CheckBox checkboxProxDate, checkboxEvalDate;
    private ImageButton buttonPicker, buttonPickerEval;

    private Subject mAccessTokenUtilities;


    /**
     * Looks up all views and wires the two date rows. Each row has a checkbox meaning "no date", a
     * label, and a text view plus an image button that both open the date-time picker. The next
     * date uses picker type 1 and the evaluation date uses type 2. It must run before anything in
     * onCreate touches these views.
     */
    private void importarAssets(){
        linearLayoutProxDate = (LinearLayout) findViewById(R.id.linearLayoutProxDate);
        linearLayoutEvalDate = (LinearLayout) findViewById(R.id.linearLayoutEvalDate);
        linearLayoutContent = (LinearLayout) findViewById(R.id.linearLayoutContent);
        buttonSelectType = (Button) findViewById(R.id.buttonSelectType);
        imageViewEditTypeEval = (ImageView) findViewById(R.id.imageViewEditTypeEval);
        buttonRepor = (Button) findViewById(R.id.buttonRepor);
        buttonGuardar = (Button) findViewById(R.id.buttonGuardar);

        buttonPicker = (ImageButton) findViewById(R.id.buttonPicker);
        buttonPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePicker(textViewProxDateExiste, 1);
            }
        });

        textViewEvaluationNumber = (TextView) findViewById(R.id.textViewEvaluationNumber);
        textViewProxDate = (TextView) findViewById(R.id.textViewProxDate);

        textViewProxDateExiste = (TextView) findViewById(R.id.textViewProxDateExiste);
        textViewProxDateExiste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePicker(textViewProxDateExiste,1);
            }
        });

        listViewContent = (ListView) findViewById(R.id.listViewContent);
        checkboxProxDate = (CheckBox) findViewById(R.id.checkboxProxDate);
        // The box is checked before its listener is attached, so this initial state does not fire
        // the listener and nextDateExists keeps the value onCreate assigns.
        checkboxProxDate.setChecked(true);
        textViewProxDate.setText(R.string.VirtualGymEditPhyEvalActivity_1);
        progressDialog = new ProgressDialog(this);

        checkboxProxDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // nextDate must already be non-null when this fires, because it is compared with
                // "". onCreate sets it to "" right after importarAssets and before any
                // setChecked(false).
                nextDateExists = !b;
                if(!b){
                    textViewProxDate.setText(R.string.VirtualGymEditPhyEvalActivity_2);
                    textViewProxDateExiste.setVisibility(View.VISIBLE);
                    buttonPicker.setVisibility(View.VISIBLE);
                    // With no date chosen yet, the visible text shows the edit_phy_eval_3 string.
                    // showDateTimePicker compares against that same string to decide whether there
                    // is a date to pre-fill.
                    if (nextDate.equals("")){
                        textViewProxDateExiste.setText(R.string.edit_phy_eval_3);
                    }
                }else{
                    textViewProxDate.setText(R.string.VirtualGymEditPhyEvalActivity_1);
                    buttonPicker.setVisibility(View.GONE);
                    textViewProxDateExiste.setVisibility(View.GONE);
                }
            }
        });

        checkboxEvalDate = (CheckBox) findViewById(R.id.checkboxEvalDate);

        textViewEvalDate = (TextView) findViewById(R.id.textViewEvalDate);
        textViewProxEvalExiste = (TextView) findViewById(R.id.textViewProxEvalExiste);
        textViewProxEvalExiste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePicker(textViewProxEvalExiste,2);
            }
        });

        buttonPickerEval = (ImageButton) findViewById(R.id.buttonPickerEval);
        buttonPickerEval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePicker(textViewProxEvalExiste,2);
            }
        });
        checkboxEvalDate.setChecked(true);
        textViewEvalDate.setText(R.string.edit_phy_eval_1);

        checkboxEvalDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // The evaluation-date checkbox follows the same inverse rule as the next-date one:
                // unchecking it means an explicit evaluation date will be sent as dataAvaliacao.
                evalDateExists = !b;

                if(!b){
                    textViewEvalDate.setText(R.string.edit_phy_eval_2);
                    textViewProxEvalExiste.setVisibility(View.VISIBLE);
                    buttonPickerEval.setVisibility(View.VISIBLE);
                    if (evalDate.equals("")){
                        textViewProxEvalExiste.setText(R.string.edit_phy_eval_3);
                    }

                }else{
                    textViewEvalDate.setText(R.string.edit_phy_eval_1);
                    buttonPickerEval.setVisibility(View.GONE);
                    textViewProxEvalExiste.setVisibility(View.GONE);

                }
            }
        });

    }

    /**
     * Builds the screen, restores the mode and the stored values from the intent extras, and
     * starts the matching asynchronous loader. The extras bundle must be present, because
     * getExtras is dereferenced without a check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.physical_evaluation_edit);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only tagValues is emptied, so answers from an evaluation shown earlier cannot leak into
        // this one. The update loader then refills it from the server answers.
        tagValues.clear();

        // The masked screen-size bits are compared numerically: large and extra-large screens are
        // locked to landscape, and everything smaller to portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        importarAssets();

        // These resets come after importarAssets, so the checkbox listeners see a non-null
        // nextDate and evalDate when setChecked(false) fires them further down.
        nextDate = "";
        evalDate = "";
        nextDateExists = false;
        evalDateExists = false;
        changed = false;

        SharedPreferences tokenInfo = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        // The staff number is stored as a string in preferences and parsed here. A non-numeric
        // stored value would throw NumberFormatException during creation.
        fk_numFuncionario = Integer.parseInt(tokenInfo.getString("numFuncionario", "1000000"));
        Bundle b = getIntent().getExtras();
        numSocio = b.getInt("numSocio");
        sex = b.getInt("sex");

        // The presence of "new", not its value, selects create mode. Create mode starts with empty
        // texts and hides the reset button.
        if(b.containsKey("new")){
            edit = false;
            obj = "";
            ati= "";
            notes = "";
            buttonRepor.setVisibility(View.GONE);
        }else{
            idAvaliacaoFisica = b.getInt("idAvaliacaoFisica");
            obj = b.getString("obj");
            ati = b.getString("ati");
            notes = b.getString("notes");
            fk_idTiposAvaliacaoFisica = b.getInt("tipoAvaliacaoFisica");

            // The all-zero timestamp is the stored "no next date" value, and configGuardar sends
            // the same text back when no next date is set. Unchecking the box first runs its
            // listener, which may show the placeholder text, and then the formatted date
            // overwrites it.
            if (b.containsKey("nextDate") && !b.getString("nextDate").equals("0000-00-00 00:00:00")) {
                checkboxProxDate.setChecked(false);
                nextDateExists = true;
                nextDate = b.getString("nextDate");
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");;
                SimpleDateFormat formatter2= new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");;
                try {
                    // The server format "yyyy-MM-dd HH:mm:ss" is reparsed into "dd-MM-yyyy
                    // HH:mm:ss" for display. The same display pattern is what showDateTimePicker
                    // splits and configGuardar parses. A parse failure leaves the old text in
                    // place.
                    textViewProxDateExiste.setText(formatter2.format(formatter.parse(nextDate)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // The evaluation date only fills the hidden text. Its checkbox stays checked, so
            // evalDateExists stays false and no dataRegisto is sent unless the user unchecks the
            // box.
            if (b.containsKey("dataAvaliacao")) {
                evalDate = b.getString("dataAvaliacao");
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");;
                SimpleDateFormat formatter2= new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");;
                try {
                    textViewProxEvalExiste.setText(formatter2.format(formatter.parse(evalDate)));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        }

        if (b.containsKey("newFromOld")){
            newFromOld = true;
        }

        // Only a true in-place edit gets the update label and title. Both create mode and a new
        // evaluation made from an old one get the create wording.
        if (edit && !newFromOld){
            buttonGuardar.setText(R.string.VirtualGymEditPhyEvalActivity_3);
            getSupportActionBar().setTitle(R.string.VirtualGymEditPhyEvalActivity_5);
        }else{
            buttonGuardar.setText(R.string.VirtualGymEditPhyEvalActivity_4);
            getSupportActionBar().setTitle(R.string.VirtualGymEditPhyEvalActivity_6);
        }

        // newFromOld still loads through the update endpoint, because it needs the old answers.
        // Only the save step treats it as a creation.
        if (edit) {
            //editar
            getPhysicalEvaluationToUpdate();
        }else{
            //create
            getPhysicalEvaluationToCreate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.physical_evaluation_edit_menu, menu);
        return true;
    }

    /**
     * Home behaves like back: it goes through exitDialog. The three menu items open the same text
     * dialog with types 1, 2 and 3, which edit obj, ati and notes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();
        if (id == android.R.id.home){
            exitDialog();

        }else if(id == R.id.itemObjectivos){
            showTextDialogNotes(1);

        }else if(id == R.id.itemOutras){
            showTextDialogNotes(2);

        }else if(id == R.id.itemNotas){
            showTextDialogNotes(3);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        exitDialog();
    }

    /**
     * Leaves at once when nothing is marked as changed. Otherwise it asks first: yes finishes,
     * while no and cancel both just close the dialog, which keeps the user on the form.
     */
    public void exitDialog(){
        if (!changed){
            finish();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.VirtualGymEditPhyEvalActivity_7);
            builder.setMessage(R.string.VirtualGymEditPhyEvalActivity_8);

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }
    }


    /**
     * Loads an existing evaluation for editing. The request carries the member, the evaluation id
     * and the staff number. On success the response is parsed in a fixed order: types, groups,
     * ordinary variables, then cardio, weight and stretch tests. Each step indexes the containers
     * the previous step created. All six containers are rebuilt first, so a repeat after a token
     * refresh starts from empty state.
     */
    @SuppressLint("UseSparseArrays")
    public void getPhysicalEvaluationToUpdate(){

        progressDialog.setMessage(getString(R.string.edit_wait_progress_dialog));
        progressDialog.show();

        typeID = new ArrayList<>();
        typeDesc = new ArrayList<>();
        groupID = new HashMap<>();
        groupDesc = new HashMap<>();
        data = new HashMap<>();
        adapters = new HashMap<>();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("fk_idAvaliacaoFisica", idAvaliacaoFisica);
        params.put("numFuncionario", fk_numFuncionario);

        SharedPreferences tokenInfo = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        // The stored access token is copied into the shared RestClient field before every call. If
        // the preference is missing, the literal "accessToken" is sent and the server's non-2xx
        // status starts regeneration.
        RestClient.currentToken = tokenInfo.getString("accessToken", "accessToken");
        RestClient.get("apiPhysicalEvaluation.php?method=getPhysicalEvaluationToUpdateMobile", params ,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json_Data = new JSONObject(stringResponse);
                    // A body carrying a status outside 200–299 is treated as an expired token.
                    // Regeneration is started with the same progress dialog, and the method
                    // returns without dismissing it. requestToReload = 1 makes onTokenChange call
                    // this method again.
                    if (json_Data.has("status") && (json_Data.getInt("status") < 200 || json_Data.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymEditPhyEvalActivity.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditPhyEvalActivity.this, getApplicationContext(), progressDialog);
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                int res = 0;
                try {
                    JSONObject json_Data = new JSONObject(stringResponse);
                    // getInt throws when the success key is missing or not numeric. The catch
                    // below then shows the generic error dialog, whose OK button closes the
                    // activity.
                    res = Integer.valueOf(json_Data.getInt("successGetPhysicalEvaluationToUpdateMobile"));

                    if (res == 1) {

                        // datesPermission must be present. It sets the visibility of the two date
                        // rows before the form is built, and a missing object sends the load to
                        // the error path.
                        checkDatesPermissions(json_Data.getJSONObject("datesPermission"));

                    JSONArray getAllPhysicalEvaluationTypes = new JSONArray();
                    if (json_Data.has("getAllPhysicalEvaluationTypes")) {
                        getAllPhysicalEvaluationTypes = json_Data.getJSONArray("getAllPhysicalEvaluationTypes");
                    }

                    // Every listed type gets empty group lists, an empty data map and an empty
                    // adapter map. Later arrays index these directly, so they must only reference
                    // types listed here.
                    for (int i = 0; i < getAllPhysicalEvaluationTypes.length(); i++) {
                        JSONObject row = getAllPhysicalEvaluationTypes.getJSONObject(i);
                        Integer idTiposAvaliacaoFisica = row.getInt("idTiposAvaliacaoFisica");
                        String descricao = row.getString("descricao");
                        typeID.add(idTiposAvaliacaoFisica);
                        typeDesc.add(descricao);
                        groupID.put(idTiposAvaliacaoFisica,new ArrayList<Integer>());
                        groupDesc.put(idTiposAvaliacaoFisica,new ArrayList<String>());
                        data.put(idTiposAvaliacaoFisica,new HashMap<Integer, HashMap<Integer, VariaveisAF>>());
                        adapters.put(idTiposAvaliacaoFisica,new HashMap<Integer, CustomListViewEditPhyEvalAdapter>());
                    }

                    JSONArray getPhysicalEvaluationsTypes = new JSONArray();
                    if (json_Data.has("getPhysicalEvaluationsTypes")) {
                        getPhysicalEvaluationsTypes = json_Data.getJSONArray("getPhysicalEvaluationsTypes");
                    }

                    for (int i = 0; i < getPhysicalEvaluationsTypes.length(); i++) {
                        JSONObject row = getPhysicalEvaluationsTypes.getJSONObject(i);
                        Integer fk_idTiposAvaliacaoFisica = row.getInt("fk_idTiposAvaliacaoFisica");
                        Integer idGrupoAvaliacaoFisica = row.getInt("idGrupoAvaliacaoFisica");
                        String descricao = row.getString("descricao");
                        groupID.get(fk_idTiposAvaliacaoFisica).add(idGrupoAvaliacaoFisica);
                        groupDesc.get(fk_idTiposAvaliacaoFisica).add(descricao);
                        data.get(fk_idTiposAvaliacaoFisica).put(idGrupoAvaliacaoFisica,new HashMap<Integer, VariaveisAF>());
                        // A null adapter is stored for each group so updateAdapters iterates every
                        // group, including those that end up with no entries.
                        adapters.get(fk_idTiposAvaliacaoFisica).put(idGrupoAvaliacaoFisica, null);
                    }

                    JSONArray getAllPhysicalEvaluationsActiveVariables = new JSONArray();
                    if (json_Data.has("getAllPhysicalEvaluationsActiveVariables")) {
                        getAllPhysicalEvaluationsActiveVariables = json_Data.getJSONArray("getAllPhysicalEvaluationsActiveVariables");
                    }

                    // order runs across all ordinary variables of every type and group. It is
                    // never reset per group, so it keeps the server's row order inside each group
                    // once entries are sorted.
                    int order = 0;
                    for (int i = 0; i < getAllPhysicalEvaluationsActiveVariables.length(); i++) {
                        JSONObject row = getAllPhysicalEvaluationsActiveVariables.getJSONObject(i);
                        Integer idVariaveisAvaliacaoFisica = row.getInt("idVariaveisAvaliacaoFisica");
                        Integer fk_idTipoPergunta = row.getInt("fk_idTipoPergunta");
                        Integer fk_idGrupoAvaliacaoFisica = row.getInt("fk_idGrupoAvaliacaoFisica");
                        Integer required = row.getInt("required");
                        Integer fk_idTiposAvaliacaoFisica = row.getInt("fk_idTiposAvaliacaoFisica");
                        Integer idRespostasAvaliacaoFisica = row.getInt("idRespostasAvaliacaoFisica");
                        String descricao = row.getString("descricao");
                        String abreviaturaUnidade = row.getString("abreviaturaUnidade");
                        String tipoResposta = row.getString("tipoResposta");
                        String regex = row.getString("regex");
                        String resposta = row.getString("resposta");
                        VariaveisAF variaveisAF = new VariaveisAF(idVariaveisAvaliacaoFisica, descricao,fk_idTipoPergunta,regex,abreviaturaUnidade,fk_idGrupoAvaliacaoFisica,required,fk_idTiposAvaliacaoFisica);
                        String formula = row.getString("formula");
                        String tag = row.getString("tag");

                        // getString turns a JSON null into the text "null", so that text means the
                        // variable has no formula. casasDecimais is read only when a formula
                        // exists.
                        if (!formula.equals("null")){
                            variaveisAF.hasFormula = true;
                            variaveisAF.formula =  formula;
                            variaveisAF.casasDecimais = row.getInt("casasDecimais");
                        }

                        if (!tag.equals("null")){
                            variaveisAF.hasTag = true;
                            variaveisAF.tag = tag;
                            // Tagged answers are kept globally by tag, together with their
                            // descriptions. Only the update loader stores values; the create
                            // loader fills descriptions only.
                            tagValues.put(tag,resposta);
                            tagDescriptions.put(tag,descricao);
                        }

                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).put(idVariaveisAvaliacaoFisica, variaveisAF);
                        // setType(1) marks an ordinary question. configGuardar later puts type 1
                        // answers in "answers", and types 2, 3 and 4 in the cardio, weight and
                        // stretch arrays.
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisAvaliacaoFisica).setType(1);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisAvaliacaoFisica).setOrder(order);

                        // Valid codes: 3 is a required field still holding its placeholder ("0"
                        // for non-string answers, "-" for strings); 2 is an answer that fails its
                        // regex as a whole-string match; 1 is otherwise. For example, an optional
                        // answer "abc" under regex "\\d+" gets 2, while an optional "0" gets 1
                        // even though it fails the regex.
                        if (required == 1 && (!tipoResposta.equals("STRING")) && resposta.equals("0")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisAvaliacaoFisica).setValid(3);
                        }else if (required == 1 && tipoResposta.equals("STRING") && resposta.equals("-")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisAvaliacaoFisica).setValid(3);
                        } else if (!resposta.matches(regex) && !resposta.equals("0") && !resposta.equals("-")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisAvaliacaoFisica).setValid(2);
                        } else {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisAvaliacaoFisica).setValid(1);
                        }
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisAvaliacaoFisica).setInputType(tipoResposta);
                        // Keeps the id of the stored answer row so the save can send it back.
                        // configGuardar includes it only when it is above zero and the evaluation
                        // is being updated in place.
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisAvaliacaoFisica).setIdRespostasAvaliacaoFisica(idRespostasAvaliacaoFisica);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisAvaliacaoFisica).setAnswer(resposta);
                        order++;
                    }

                    JSONArray getCardioExams = new JSONArray();
                    if (json_Data.has("getCardioExams")) {
                        getCardioExams = json_Data.getJSONArray("getCardioExams");
                    }

                    // Each test array restarts order at 0, so test rows are ordered only among the
                    // rows of that same array.
                    order = 0;
                    for (int i = 0; i < getCardioExams.length(); i++) {
                        JSONObject row = getCardioExams.getJSONObject(i);
                        Integer idVariaveisAvaliacaoFisica = row.getInt("idVariaveisAvaliacaoFisica");
                        Integer fk_idGrupoAvaliacaoFisica = row.getInt("fk_idGrupoAvaliacaoFisica");
                        Integer required = row.getInt("required");
                        Integer fk_idTiposAvaliacaoFisica = row.getInt("fk_idTiposAvaliacaoFisica");
                        Integer fk_idTipoPergunta = row.getInt("fk_idTipoPergunta");
                        Integer idRespostasTestesCardio = row.getInt("idRespostasTestesCardio");
                        Integer idVariaveisTestesCardio = row.getInt("idVariaveisTestesCardio");
                        String descricao = row.getString("descricao");
                        String abreviaturaUnidade = row.getString("abreviaturaUnidade");
                        String tipoResposta = row.getString("tipoResposta");
                        String regex = row.getString("regex");
                        String resposta = row.getString("resposta");
                        String descricaoVariavel = row.getString("descricaoVariavel");


                        // The first row for a given variable in a group also creates one header
                        // entry, keyed by the offset id and built with the three-argument
                        // constructor. containsKey keeps later rows of the same variable from
                        // adding another. The header takes the current order and order advances,
                        // so the header sorts before its own test rows.
                        if(!data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).containsKey(1000000+idVariaveisAvaliacaoFisica)){
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).put(1000000+idVariaveisAvaliacaoFisica, new VariaveisAF(2,idVariaveisAvaliacaoFisica,descricao));
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(1000000+idVariaveisAvaliacaoFisica).setOrder(order);
                            order++;
                        }

                        // Test rows are keyed by their test-variable id, not the variable id. The
                        // save sends that key as fk_idVariaveisTestesCardio, and type 2 routes the
                        // row into cardioAnswers.
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).put(idVariaveisTestesCardio, new VariaveisAF(idVariaveisAvaliacaoFisica, descricao,fk_idTipoPergunta,regex,abreviaturaUnidade,fk_idGrupoAvaliacaoFisica,required,fk_idTiposAvaliacaoFisica,idVariaveisTestesCardio,descricaoVariavel));
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCardio).setType(2);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCardio).setOrder(order);

                        if (required == 1 && (!tipoResposta.equals("STRING")) && resposta.equals("0")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCardio).setValid(3);
                        }else if (required == 1 && tipoResposta.equals("STRING") && resposta.equals("-")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCardio).setValid(3);
                        } else if (!resposta.matches(regex) && !resposta.equals("0")  && !resposta.equals("-")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCardio).setValid(2);
                        } else {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCardio).setValid(1);
                        }
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCardio).setInputType(tipoResposta);
                        // The cardio answer-row id is kept in the same field ordinary answers use.
                        // The save emits it under the cardio-specific name
                        // idRespostasTestesCardio.
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCardio).setIdRespostasAvaliacaoFisica(idRespostasTestesCardio);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCardio).setAnswer(resposta);
                        order++;
                    }

                    JSONArray getWeightExams = new JSONArray();
                    if (json_Data.has("getWeightExams")) {
                        getWeightExams = json_Data.getJSONArray("getWeightExams");
                    }

                    order = 0;
                    for (int i = 0; i < getWeightExams.length(); i++) {
                        JSONObject row = getWeightExams.getJSONObject(i);
                        Integer idVariaveisAvaliacaoFisica = row.getInt("idVariaveisAvaliacaoFisica");
                        Integer fk_idGrupoAvaliacaoFisica = row.getInt("fk_idGrupoAvaliacaoFisica");
                        Integer required = row.getInt("required");
                        Integer fk_idTiposAvaliacaoFisica = row.getInt("fk_idTiposAvaliacaoFisica");
                        Integer fk_idTipoPergunta = row.getInt("fk_idTipoPergunta");
                        Integer idRespostasTestesCarga = row.getInt("idRespostasTestesCarga");
                        Integer idVariaveisTestesCarga = row.getInt("idVariaveisTestesCarga");
                        String descricao = row.getString("descricao");
                        String abreviaturaUnidade = row.getString("abreviaturaUnidade");
                        String tipoResposta = row.getString("tipoResposta");
                        String regex = row.getString("regex");
                        String resposta = row.getString("resposta");
                        String descricaoVariavel = row.getString("descricaoVariavel");

                        // Weight tests follow the cardio pattern: one header per variable per
                        // group, then entries keyed by idVariaveisTestesCarga with type 3, which
                        // the save writes into weightAnswers.
                        if(!data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).containsKey(1000000+idVariaveisAvaliacaoFisica)){
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).put(1000000+idVariaveisAvaliacaoFisica, new VariaveisAF(2,idVariaveisAvaliacaoFisica,descricao));
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(1000000+idVariaveisAvaliacaoFisica).setOrder(order);
                            order++;
                        }

                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).put(idVariaveisTestesCarga, new VariaveisAF(idVariaveisAvaliacaoFisica, descricao,fk_idTipoPergunta,regex,abreviaturaUnidade,fk_idGrupoAvaliacaoFisica,required,fk_idTiposAvaliacaoFisica,idVariaveisTestesCarga,descricaoVariavel));
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCarga).setType(3);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCarga).setOrder(order);

                        if (required == 1 && (!tipoResposta.equals("STRING")) && resposta.equals("0")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCarga).setValid(3);
                        }else if (required == 1 && tipoResposta.equals("STRING") && resposta.equals("-")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCarga).setValid(3);
                        } else if (!resposta.matches(regex) && !resposta.equals("0")  && !resposta.equals("-")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCarga).setValid(2);
                        } else {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCarga).setValid(1);
                        }
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCarga).setInputType(tipoResposta);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCarga).setIdRespostasAvaliacaoFisica(idRespostasTestesCarga);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCarga).setAnswer(resposta);
                        order++;
                    }

                    JSONArray getStretchExams = new JSONArray();
                    if (json_Data.has("getStretchExams")) {
                        getStretchExams = json_Data.getJSONArray("getStretchExams");
                    }

                    order = 0;
                    for (int i = 0; i < getStretchExams.length(); i++) {
                        JSONObject row = getStretchExams.getJSONObject(i);
                        Integer idVariaveisAvaliacaoFisica = row.getInt("idVariaveisAvaliacaoFisica");
                        Integer fk_idGrupoAvaliacaoFisica = row.getInt("fk_idGrupoAvaliacaoFisica");
                        Integer required = row.getInt("required");
                        Integer fk_idTiposAvaliacaoFisica = row.getInt("fk_idTiposAvaliacaoFisica");
                        Integer fk_idTipoPergunta = row.getInt("fk_idTipoPergunta");
                        Integer idRespostasTestesFlexibilidade = row.getInt("idRespostasTestesFlexibilidade");
                        Integer idVariaveisTestesFlexibilidade = row.getInt("idVariaveisTestesFlexibilidade");
                        String descricao = row.getString("descricao");
                        String abreviaturaUnidade = row.getString("abreviaturaUnidade");
                        String tipoResposta = row.getString("tipoResposta");
                        String regex = row.getString("regex");
                        String resposta = row.getString("resposta");
                        String descricaoVariavel = row.getString("descricaoVariavel");

                        // Stretch tests repeat the same pattern with
                        // idVariaveisTestesFlexibilidade and type 4, which the save writes into
                        // stretchAnswers.
                        if(!data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).containsKey(1000000+idVariaveisAvaliacaoFisica)){
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).put(1000000+idVariaveisAvaliacaoFisica, new VariaveisAF(2,idVariaveisAvaliacaoFisica,descricao));
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(1000000+idVariaveisAvaliacaoFisica).setOrder(order);
                            order++;
                        }

                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).put(idVariaveisTestesFlexibilidade, new VariaveisAF(idVariaveisAvaliacaoFisica, descricao,fk_idTipoPergunta,regex,abreviaturaUnidade,fk_idGrupoAvaliacaoFisica,required,fk_idTiposAvaliacaoFisica,idVariaveisTestesFlexibilidade,descricaoVariavel));
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesFlexibilidade).setType(4);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesFlexibilidade).setOrder(order);

                        if (required == 1 && (!tipoResposta.equals("STRING")) && resposta.equals("0")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesFlexibilidade).setValid(3);
                        }else if (required == 1 && tipoResposta.equals("STRING") && resposta.equals("-")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesFlexibilidade).setValid(3);
                        } else if (!resposta.matches(regex) && !resposta.equals("0")  && !resposta.equals("-")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesFlexibilidade).setValid(2);
                        } else {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesFlexibilidade).setValid(1);
                        }
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesFlexibilidade).setInputType(tipoResposta);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesFlexibilidade).setIdRespostasAvaliacaoFisica(idRespostasTestesFlexibilidade);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesFlexibilidade).setAnswer(resposta);
                        order++;
                    }

                    // The order matters. configEvalTypesButton picks currentTypeID,
                    // configGroupButton needs it to pick the first group, and updateAdapters
                    // builds the lists and resets the group again. loadType then attaches the
                    // adapter for that type and group.
                    configEvalTypesButton();
                    configGroupButton();
                    updateAdapters();
                    loadType();

                    // The save button is wired only after a successful load, so before then
                    // tapping it does nothing and cannot submit a form without data.
                    buttonGuardar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            configGuardar();
                        }
                    });

                    progressDialog.dismiss();

                } else {
                    // The server's errorMessage is shown in a dialog that cannot be cancelled and
                    // closes the screen on OK, because no form was built.
                    showGetEvalErrorMessageAlertDialog(getString(R.string.warning), json_Data.getString("errorMessage"));
                    progressDialog.dismiss();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                showGetEvalErrorMessageAlertDialog(getString(R.string.warning), getString(R.string.sql_exception_error_message));
                progressDialog.dismiss();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            showGetEvalErrorMessageAlertDialog(getString(R.string.warning), getString(R.string.server_comunication_error_message));
            progressDialog.dismiss();
        }
    });


    }

    /**
     * Builds an empty form for a new evaluation with the same parsing steps as the update loader.
     * It does not send an evaluation id, does not store answer-row ids, and does not fill
     * tagValues. A token refresh repeats it through requestToReload = 2.
     */
    @SuppressLint("UseSparseArrays")
    public void getPhysicalEvaluationToCreate(){

        progressDialog.setMessage(getString(R.string.wait_create_progress_dialog));
        progressDialog.show();

        typeID = new ArrayList<>();
        typeDesc = new ArrayList<>();
        groupID = new HashMap<>();
        groupDesc = new HashMap<>();
        data = new HashMap<>();
        adapters = new HashMap<>();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("numFuncionario", fk_numFuncionario);

        SharedPreferences tokenInfo = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        RestClient.currentToken= tokenInfo.getString("accessToken", "accessToken");
        RestClient.get("apiPhysicalEvaluation.php?method=getPhysicalEvaluationToCreateMobile", params ,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json_Data = new JSONObject(stringResponse);
                    // Same expired-token handling as the update loader, except that onTokenChange
                    // is told to call getPhysicalEvaluationToCreate again.
                    if (json_Data.has("status") && (json_Data.getInt("status") < 200 || json_Data.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymEditPhyEvalActivity.this);
                        requestToReload = 2;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditPhyEvalActivity.this, getApplicationContext(), progressDialog);
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                int res = 0;
                try {
                    JSONObject json_Data = new JSONObject(stringResponse);
                    res = Integer.valueOf(json_Data.getInt("successGetPhysicalEvaluationToCreateMobile"));

                    if (res == 1) {

                        checkDatesPermissions(json_Data.getJSONObject("datesPermission"));


                        JSONArray getAllPhysicalEvaluationTypes = new JSONArray();
                    if (json_Data.has("getAllPhysicalEvaluationTypes")) {
                        getAllPhysicalEvaluationTypes = json_Data.getJSONArray("getAllPhysicalEvaluationTypes");
                    }

                    for (int i = 0; i < getAllPhysicalEvaluationTypes.length(); i++) {
                        JSONObject row = getAllPhysicalEvaluationTypes.getJSONObject(i);
                        Integer idTiposAvaliacaoFisica = row.getInt("idTiposAvaliacaoFisica");
                        String descricao = row.getString("descricao");
                        typeID.add(idTiposAvaliacaoFisica);
                        typeDesc.add(descricao);
                        groupID.put(idTiposAvaliacaoFisica,new ArrayList<Integer>());
                        groupDesc.put(idTiposAvaliacaoFisica,new ArrayList<String>());
                        data.put(idTiposAvaliacaoFisica,new HashMap<Integer, HashMap<Integer, VariaveisAF>>());
                        adapters.put(idTiposAvaliacaoFisica,new HashMap<Integer, CustomListViewEditPhyEvalAdapter>());
                    }

                    JSONArray getPhysicalEvaluationsTypes = new JSONArray();
                    if (json_Data.has("getPhysicalEvaluationsTypes")) {
                        getPhysicalEvaluationsTypes = json_Data.getJSONArray("getPhysicalEvaluationsTypes");
                    }

                    for (int i = 0; i < getPhysicalEvaluationsTypes.length(); i++) {
                        JSONObject row = getPhysicalEvaluationsTypes.getJSONObject(i);
                        Integer fk_idTiposAvaliacaoFisica = row.getInt("fk_idTiposAvaliacaoFisica");
                        Integer idGrupoAvaliacaoFisica = row.getInt("idGrupoAvaliacaoFisica");
                        String descricao = row.getString("descricao");
                        groupID.get(fk_idTiposAvaliacaoFisica).add(idGrupoAvaliacaoFisica);
                        groupDesc.get(fk_idTiposAvaliacaoFisica).add(descricao);
                        data.get(fk_idTiposAvaliacaoFisica).put(idGrupoAvaliacaoFisica,new HashMap<Integer, VariaveisAF>());
                        adapters.get(fk_idTiposAvaliacaoFisica).put(idGrupoAvaliacaoFisica, null);
                    }

                    JSONArray getAllPhysicalEvaluationsActiveVariables = new JSONArray();
                    if (json_Data.has("getAllPhysicalEvaluationsActiveVariables")) {
                        getAllPhysicalEvaluationsActiveVariables = json_Data.getJSONArray("getAllPhysicalEvaluationsActiveVariables");
                    }

                    int order = 0;
                    for (int i = 0; i < getAllPhysicalEvaluationsActiveVariables.length(); i++) {
                        JSONObject row = getAllPhysicalEvaluationsActiveVariables.getJSONObject(i);
                        Integer idVariaveisAvaliacaoFisica = row.getInt("idVariaveisAvaliacaoFisica");
                        Integer fk_idTipoPergunta = row.getInt("fk_idTipoPergunta");
                        Integer fk_idGrupoAvaliacaoFisica = row.getInt("fk_idGrupoAvaliacaoFisica");
                        Integer required = row.getInt("required");
                        Integer fk_idTiposAvaliacaoFisica = row.getInt("fk_idTiposAvaliacaoFisica");
                        Integer idRespostasAvaliacaoFisica = row.getInt("idRespostasAvaliacaoFisica");
                        String descricao = row.getString("descricao");
                        String abreviaturaUnidade = row.getString("abreviaturaUnidade");
                        String tipoResposta = row.getString("tipoResposta");
                        String regex = row.getString("regex");
                        String resposta = row.getString("resposta");
                        VariaveisAF variaveisAF = new VariaveisAF(idVariaveisAvaliacaoFisica, descricao,fk_idTipoPergunta,regex,abreviaturaUnidade,fk_idGrupoAvaliacaoFisica,required,fk_idTiposAvaliacaoFisica);
                        String formula = row.getString("formula");
                        String tag = row.getString("tag");

                        if (!formula.equals("null")){
                            variaveisAF.hasFormula = true;
                            variaveisAF.formula =  formula;
                            variaveisAF.casasDecimais = row.getInt("casasDecimais");
                        }

                        if (!tag.equals("null")){
                            variaveisAF.hasTag = true;
                            variaveisAF.tag = tag;
                            // Only the description is stored for a tag here. tagValues stays as
                            // onCreate cleared it, empty, until other code fills it.
                            tagDescriptions.put(tag,descricao);
                        }

                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).put(idVariaveisAvaliacaoFisica, variaveisAF);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisAvaliacaoFisica).setType(1);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisAvaliacaoFisica).setOrder(order);

                        if (required == 1 && (!tipoResposta.equals("STRING")) && resposta.equals("0")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisAvaliacaoFisica).setValid(3);
                        }else if (required == 1 && tipoResposta.equals("STRING") && resposta.equals("-")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisAvaliacaoFisica).setValid(3);
                        } else if (!resposta.matches(regex) && !resposta.equals("0") && !resposta.equals("-")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisAvaliacaoFisica).setValid(2);
                        } else {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisAvaliacaoFisica).setValid(1);
                        }
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisAvaliacaoFisica).setInputType(tipoResposta);
                        // The server's default answer becomes the starting value. No answer-row id
                        // is set, so the save, which is never an in-place update in this mode,
                        // cannot send one.
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisAvaliacaoFisica).setAnswer(resposta);
                        order++;
                    }

                    JSONArray getCardioExams = new JSONArray();
                    if (json_Data.has("getCardioExams")) {
                        getCardioExams = json_Data.getJSONArray("getCardioExams");
                    }

                    order = 0;
                    for (int i = 0; i < getCardioExams.length(); i++) {
                        JSONObject row = getCardioExams.getJSONObject(i);
                        Integer idVariaveisAvaliacaoFisica = row.getInt("idVariaveisAvaliacaoFisica");
                        Integer fk_idGrupoAvaliacaoFisica = row.getInt("fk_idGrupoAvaliacaoFisica");
                        Integer required = row.getInt("required");
                        Integer fk_idTiposAvaliacaoFisica = row.getInt("fk_idTiposAvaliacaoFisica");
                        Integer fk_idTipoPergunta = row.getInt("fk_idTipoPergunta");
                        Integer idRespostasTestesCardio = row.getInt("idRespostasTestesCardio");
                        Integer idVariaveisTestesCardio = row.getInt("idVariaveisTestesCardio");
                        String descricao = row.getString("descricao");
                        String abreviaturaUnidade = row.getString("abreviaturaUnidade");
                        String tipoResposta = row.getString("tipoResposta");
                        String regex = row.getString("regex");
                        String resposta = row.getString("resposta");
                        String descricaoVariavel = row.getString("descricaoVariavel");

                        // Cardio headers are created exactly as in the update loader, one per
                        // variable and group, keyed by 1000000 plus the variable id.
                        if(!data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).containsKey(1000000+idVariaveisAvaliacaoFisica)){
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).put(1000000+idVariaveisAvaliacaoFisica, new VariaveisAF(2,idVariaveisAvaliacaoFisica,descricao));
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(1000000+idVariaveisAvaliacaoFisica).setOrder(order);
                            order++;
                        }

                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).put(idVariaveisTestesCardio, new VariaveisAF(idVariaveisAvaliacaoFisica, descricao,fk_idTipoPergunta,regex,abreviaturaUnidade,fk_idGrupoAvaliacaoFisica,required,fk_idTiposAvaliacaoFisica,idVariaveisTestesCardio,descricaoVariavel));
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCardio).setType(2);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCardio).setOrder(order);

                        if (required == 1 && (!tipoResposta.equals("STRING")) && resposta.equals("0")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCardio).setValid(3);
                        }else if (required == 1 && tipoResposta.equals("STRING") && resposta.equals("-")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCardio).setValid(3);
                        } else if (!resposta.matches(regex) && !resposta.equals("0") && !resposta.equals("-")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCardio).setValid(2);
                        } else {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCardio).setValid(1);
                        }
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCardio).setInputType(tipoResposta);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCardio).setAnswer(resposta);
                        order++;
                    }

                    JSONArray getWeightExams = new JSONArray();
                    if (json_Data.has("getWeightExams")) {
                        getWeightExams = json_Data.getJSONArray("getWeightExams");
                    }

                    order = 0;
                    for (int i = 0; i < getWeightExams.length(); i++) {
                        JSONObject row = getWeightExams.getJSONObject(i);
                        Integer idVariaveisAvaliacaoFisica = row.getInt("idVariaveisAvaliacaoFisica");
                        Integer fk_idGrupoAvaliacaoFisica = row.getInt("fk_idGrupoAvaliacaoFisica");
                        Integer required = row.getInt("required");
                        Integer fk_idTiposAvaliacaoFisica = row.getInt("fk_idTiposAvaliacaoFisica");
                        Integer fk_idTipoPergunta = row.getInt("fk_idTipoPergunta");
                        Integer idRespostasTestesCarga = row.getInt("idRespostasTestesCarga");
                        Integer idVariaveisTestesCarga= row.getInt("idVariaveisTestesCarga");
                        String descricao = row.getString("descricao");
                        String abreviaturaUnidade = row.getString("abreviaturaUnidade");
                        String tipoResposta = row.getString("tipoResposta");
                        String regex = row.getString("regex");
                        String resposta = row.getString("resposta");
                        String descricaoVariavel = row.getString("descricaoVariavel");


                        // Weight rows get the same header-then-entry treatment, with type 3 and
                        // keys taken from idVariaveisTestesCarga.
                        if(!data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).containsKey(1000000+idVariaveisAvaliacaoFisica)){
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).put(1000000+idVariaveisAvaliacaoFisica, new VariaveisAF(2,idVariaveisAvaliacaoFisica,descricao));
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(1000000+idVariaveisAvaliacaoFisica).setOrder(order);
                            order++;
                        }

                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).put(idVariaveisTestesCarga, new VariaveisAF(idVariaveisAvaliacaoFisica, descricao,fk_idTipoPergunta,regex,abreviaturaUnidade,fk_idGrupoAvaliacaoFisica,required,fk_idTiposAvaliacaoFisica,idVariaveisTestesCarga,descricaoVariavel));
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCarga).setType(3);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCarga).setOrder(order);

                        if (required == 1 && (!tipoResposta.equals("STRING")) && resposta.equals("0")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCarga).setValid(3);
                        }else if (required == 1 && tipoResposta.equals("STRING") && resposta.equals("-")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCarga).setValid(3);
                        } else if (!resposta.matches(regex) && !resposta.equals("0") && !resposta.equals("-")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCarga).setValid(2);
                        } else {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCarga).setValid(1);
                        }
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCarga).setInputType(tipoResposta);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesCarga).setAnswer(resposta);
                        order++;
                    }

                    JSONArray getStretchExams = new JSONArray();
                    if (json_Data.has("getStretchExams")) {
                        getStretchExams = json_Data.getJSONArray("getStretchExams");
                    }

                    order = 0;
                    for (int i = 0; i < getStretchExams.length(); i++) {
                        JSONObject row = getStretchExams.getJSONObject(i);
                        Integer idVariaveisAvaliacaoFisica = row.getInt("idVariaveisAvaliacaoFisica");
                        Integer fk_idGrupoAvaliacaoFisica = row.getInt("fk_idGrupoAvaliacaoFisica");
                        Integer required = row.getInt("required");
                        Integer fk_idTiposAvaliacaoFisica = row.getInt("fk_idTiposAvaliacaoFisica");
                        Integer fk_idTipoPergunta = row.getInt("fk_idTipoPergunta");
                        Integer idRespostasTestesFlexibilidade = row.getInt("idRespostasTestesFlexibilidade");
                        Integer idVariaveisTestesFlexibilidade = row.getInt("idVariaveisTestesFlexibilidade");
                        String descricao = row.getString("descricao");
                        String abreviaturaUnidade = row.getString("abreviaturaUnidade");
                        String tipoResposta = row.getString("tipoResposta");
                        String regex = row.getString("regex");
                        String resposta = row.getString("resposta");
                        String descricaoVariavel = row.getString("descricaoVariavel");

                        // Stretch rows get the same treatment, with type 4 and keys taken from
                        // idVariaveisTestesFlexibilidade.
                        if(!data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).containsKey(1000000+idVariaveisAvaliacaoFisica)){
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).put(1000000+idVariaveisAvaliacaoFisica, new VariaveisAF(2,idVariaveisAvaliacaoFisica,descricao));
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(1000000+idVariaveisAvaliacaoFisica).setOrder(order);
                            order++;
                        }

                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).put(idVariaveisTestesFlexibilidade, new VariaveisAF(idVariaveisAvaliacaoFisica, descricao,fk_idTipoPergunta,regex,abreviaturaUnidade,fk_idGrupoAvaliacaoFisica,required,fk_idTiposAvaliacaoFisica,idVariaveisTestesFlexibilidade,descricaoVariavel));
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesFlexibilidade).setType(4);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesFlexibilidade).setOrder(order);

                        if (required == 1 && (!tipoResposta.equals("STRING")) && resposta.equals("0")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesFlexibilidade).setValid(3);
                        }else if (required == 1 && tipoResposta.equals("STRING") && resposta.equals("-")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesFlexibilidade).setValid(3);
                        } else if (!resposta.matches(regex) && !resposta.equals("0") && !resposta.equals("-")) {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesFlexibilidade).setValid(2);
                        } else {
                            data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesFlexibilidade).setValid(1);
                        }
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesFlexibilidade).setInputType(tipoResposta);
                        data.get(fk_idTiposAvaliacaoFisica).get(fk_idGrupoAvaliacaoFisica).get(idVariaveisTestesFlexibilidade).setAnswer(resposta);
                        order++;
                    }

                    configEvalTypesButton();
                    configGroupButton();
                    updateAdapters();
                    loadType();

                    buttonGuardar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            configGuardar();
                        }
                    });

                    progressDialog.dismiss();


                } else {
                    showGetEvalErrorMessageAlertDialog(getString(R.string.warning), json_Data.getString("errorMessage"));
                    progressDialog.dismiss();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                showGetEvalErrorMessageAlertDialog(getString(R.string.warning), getString(R.string.sql_exception_error_message));
                progressDialog.dismiss();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            showGetEvalErrorMessageAlertDialog(getString(R.string.warning), getString(R.string.server_comunication_error_message));
            progressDialog.dismiss();
        }
    });


    }

    /**
     * Shows or hides the evaluation-date and next-date rows from two 0/1 flags and gives the
     * content area more layout weight for each hidden row. The weight starts at 8, so one hidden
     * row gives 9 and both hidden give 10. A missing flag only logs the exception and leaves that
     * row and the weight unchanged.
     */
    public void checkDatesPermissions(JSONObject datesPermission){
        int aux = 8;

        try {
            if (datesPermission.getInt("currentDatePermission") == 1) {
                linearLayoutEvalDate.setVisibility(View.VISIBLE);
            }else{
                linearLayoutEvalDate.setVisibility(View.GONE);
                aux++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            if (datesPermission.getInt("nextDatePermission") == 1) {
                linearLayoutProxDate.setVisibility(View.VISIBLE);
            }else{
                linearLayoutProxDate.setVisibility(View.GONE);
                aux++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)linearLayoutContent.getLayoutParams();
        layoutParams.weight = aux;
        linearLayoutContent.setLayoutParams(layoutParams);

    }

    /**
     * For every group with at least one entry, copies its VariaveisAF values, sorts them with
     * VariaveisAF's own ordering (the loaders have set an order value on each entry), and stores a
     * new adapter. Empty groups keep their null adapter. It ends by calling configGroupButton,
     * which resets the selection to the first group of the current type.
     */
    public void updateAdapters(){

        for (Iterator<Integer> it = adapters.keySet().iterator(); it.hasNext();) {
            Integer idType = it.next();

            for (Iterator<Integer> it2 = adapters.get(idType).keySet().iterator(); it2.hasNext();) {
                Integer id = it2.next();

                List<VariaveisAF> list = new ArrayList<>(data.get(idType).get(id).values());
                Collections.sort(list);
                if(list.size() > 0) {
                    CustomListViewEditPhyEvalAdapter adapter = new CustomListViewEditPhyEvalAdapter(getApplicationContext(), list);
                    adapters.get(idType).put(id, adapter);
                }
            }
        }

        configGroupButton();
    }

    /**
     * Refreshes the group button, the type label and the list from the current selection. A group
     * with no entries sets a null adapter, which leaves the list empty.
     */
    public void loadType(){
        buttonSelectType.setText(currentGroupDesc);
        textViewEvaluationNumber.setText(currentTypeDesc);
        listViewContent.setAdapter(adapters.get(currentTypeID).get(currentGroupID));
    }

    /**
     * First step of saving. When a next date is in use, a date before today's midnight blocks the
     * save with a warning; a time earlier today still passes. If the text cannot be parsed, for
     * example while it shows the placeholder, d stays null and the save goes on to the
     * confirmation. The confirmation text differs only between edit and create.
     */
    public void configGuardar(){
        if (!checkboxProxDate.isChecked()){

            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

            Calendar calTodayMid = new GregorianCalendar();
            calTodayMid.set(Calendar.HOUR_OF_DAY, 0);
            calTodayMid.set(Calendar.MINUTE, 0);
            calTodayMid.set(Calendar.SECOND, 0);
            calTodayMid.set(Calendar.MILLISECOND, 0);
            Date todayMid = calTodayMid.getTime();

            Date d = null;
            try {
                d = formatter.parse(textViewProxDateExiste.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if(d != null && d.before(todayMid)) {
                showAlertDialogMessage(getString(R.string.warning), getString(R.string.VirtualGymEditPhyEvalActivity_9) + "\n" + getString(R.string.VirtualGymEditPhyEvalActivity_10));
            }else{
                if (edit){
                    showAlertDialogMessageConfirmAction(getString(R.string.warning), getString(R.string.VirtualGymEditPhyEvalActivity_11));
                }else{
                    showAlertDialogMessageConfirmAction(getString(R.string.warning), getString(R.string.VirtualGymEditPhyEvalActivity_12));
                }
            }
        }else{
            if (edit){
                showAlertDialogMessageConfirmAction(getString(R.string.warning), getString(R.string.VirtualGymEditPhyEvalActivity_11));
            }else{
                showAlertDialogMessageConfirmAction(getString(R.string.warning), getString(R.string.VirtualGymEditPhyEvalActivity_12));
            }
        }

    }

    /**
     * Second step of saving, called by the confirmation dialog. resp 0 does nothing; any other
     * value checks the date flags, builds the payload, validates every entry of the current type,
     * and either lists the problem fields or posts the JSON.
     */
    public void configGuardar(Integer resp){

        if (resp != 0) {

            String auxNextDate;

            // A next date that is switched on but never picked stops the save with a message. When
            // it is switched off, the all-zero timestamp is sent instead.
            if (nextDateExists) {
                if (nextDate.equals("")) {
                    showAlertDialogMessage(getString(R.string.VirtualGymEditPhyEvalActivity_13), getString(R.string.VirtualGymEditPhyEvalActivity_14));
                    return;
                } else {
                    auxNextDate = nextDate;
                }
            } else {
                auxNextDate = "0000-00-00 00:00:00";
            }

            String auxEvalDate;

            // An evaluation date that is switched on must also have been picked. When it is
            // switched off, "" is used so dataRegisto is left out of the payload.
            if (evalDateExists) {
                if (evalDate.equals("")) {
                    showAlertDialogMessage(getString(R.string.VirtualGymEditPhyEvalActivity_13), getString(R.string.VirtualGymEditPhyEvalActivity_15));
                    return;
                } else {
                    auxEvalDate = evalDate;
                }
            } else {
                    auxEvalDate = "";
            }


            JSONObject object = new JSONObject();

            try {

                // Only an in-place update names the evaluation. A new evaluation made from an old
                // one omits the id, and so does create mode.
                if (edit && !newFromOld){
                    object.put("idAvaliacaoFisica", idAvaliacaoFisica);
                }

                // The four answer arrays start empty and are looked up by name as entries are
                // added, so every array is present even when it stays empty.
                object.put("answers", new JSONArray());
                object.put("cardioAnswers", new JSONArray());
                // The type saved is the one currently selected, which may differ from the
                // evaluation's stored type if the user switched types. Only that type's groups are
                // checked and sent below.
                object.put("fk_idTiposAvaliacaoFisica", currentTypeID);
                object.put("fk_numFuncionario", fk_numFuncionario);
                object.put("fk_numSocio", numSocio);
                object.put("notas", notes);
                object.put("observacoes", obj);
                object.put("proximaAvaliacao", auxNextDate);
                object.put("recomendacoes", ati);
                object.put("stretchAnswers", new JSONArray());
                object.put("weightAnswers", new JSONArray());
                object.put("isMobile", 1);

                if (!auxEvalDate.equals("")) {
                    object.put("dataRegisto", auxEvalDate);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Boolean update = true;
            Boolean obrigatorios = false;
            Boolean errados = false;
            StringBuilder camposObrigatorios = new StringBuilder("------------------------------------------\n" + getString(R.string.VirtualGymEditPhyEvalActivity_16) + "\n------------------------------------------");
            ArrayList<String> camposObrigatoriosGrupo = new ArrayList<>();
            StringBuilder camposErrados = new StringBuilder("------------------------------------------\n" + getString(R.string.VirtualGymEditPhyEvalActivity_17) + "\n------------------------------------------");
            ArrayList<String> camposErradosGrupo = new ArrayList<>();

            // i counts groups in groupID order. Because groupDesc was filled in the same order,
            // groupDesc.get(currentTypeID).get(i) is the description of the group being checked.
            Integer idType = currentTypeID;
            int i = 0;
            for (Integer id : groupID.get(currentTypeID)) {
                for (Iterator<Integer> it = data.get(idType).get(id).keySet().iterator(); it.hasNext(); ) {
                    Integer idVar = it.next();
                    VariaveisAF var = data.get(idType).get(id).get(idVar);
                    // Entries without a question type are skipped entirely, so they are never sent
                    // and never reported.
                    if (var.idTipoPergunta == null){
                        continue;
                    }
                    if (var.getValid() == 1) {

                        // A valid but empty answer is not sent. A valid non-empty one goes into
                        // the array that matches its type (1 answers, 2 cardio, 3 weight, 4
                        // stretch), keyed by its map key.
                        if (var.type == 1 && !var.getAnswer().equals("")) {

                            try {
                                JSONArray array = object.getJSONArray("answers");
                                JSONObject itemArray = new JSONObject();
                                if (edit && !newFromOld){
                                    itemArray.put("fk_idAvaliacaoFisica", idAvaliacaoFisica);
                                    // The answer-row id is sent only for an in-place update and
                                    // only when it is positive. Answers without one carry just the
                                    // evaluation id and the variable.
                                    if (var.idRespostasAvaliacaoFisica > 0){
                                        itemArray.put("idRespostasAvaliacaoFisica", var.idRespostasAvaliacaoFisica);
                                    }
                                }
                                itemArray.put("fk_idVariaveisAvaliacaoFisica", idVar);
                                itemArray.put("resposta", var.getAnswer());
                                array.put(itemArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (var.type == 2 && !var.getAnswer().equals("")) {

                            try {
                                JSONArray array = object.getJSONArray("cardioAnswers");
                                JSONObject itemArray = new JSONObject();
                                if (edit && !newFromOld){
                                    itemArray.put("fk_idAvaliacaoFisica", idAvaliacaoFisica);
                                    if (var.idRespostasAvaliacaoFisica > 0){
                                        itemArray.put("idRespostasTestesCardio", var.idRespostasAvaliacaoFisica);
                                    }
                                }
                                itemArray.put("fk_idVariaveisTestesCardio", idVar);
                                itemArray.put("resposta", var.getAnswer());
                                array.put(itemArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (var.type == 3 && !var.getAnswer().equals("")) {

                            try {
                                JSONArray array = object.getJSONArray("weightAnswers");
                                JSONObject itemArray = new JSONObject();
                                if (edit && !newFromOld){
                                    itemArray.put("fk_idAvaliacaoFisica", idAvaliacaoFisica);
                                    if (var.idRespostasAvaliacaoFisica > 0){
                                        itemArray.put("idRespostasTestesCarga", var.idRespostasAvaliacaoFisica);
                                    }
                                }
                                itemArray.put("fk_idVariaveisTestesCarga", idVar);
                                itemArray.put("resposta", var.getAnswer());
                                array.put(itemArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (var.type == 4 && !var.getAnswer().equals("")) {

                            try {
                                JSONArray array = object.getJSONArray("stretchAnswers");
                                JSONObject itemArray = new JSONObject();
                                if (edit && !newFromOld){
                                    itemArray.put("fk_idAvaliacaoFisica", idAvaliacaoFisica);
                                    if (var.idRespostasAvaliacaoFisica > 0){
                                        itemArray.put("idRespostasTestesFlexibilidade", var.idRespostasAvaliacaoFisica);
                                    }
                                }
                                itemArray.put("fk_idVariaveisTestesFlexibilidade", idVar);
                                itemArray.put("resposta", var.getAnswer());
                                array.put(itemArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                    } else if (var.getValid() == 2) {

                        // A group's heading is added to the message only for its first reported
                        // field; later fields of the same group are added under it. For example,
                        // two bad fields in one group produce one heading and two "- " lines.
                        String currentChartTypeDesc = groupDesc.get(currentTypeID).get(i);
                        errados = true;

                        if (var.type == 1) {

                            if (camposErradosGrupo.contains(currentChartTypeDesc)) {
                                camposErrados.append("\n");
                                camposErrados.append("\n\t\t - " + var.descricao);
                            } else {
                                camposErrados.append("\n\n" + currentChartTypeDesc + "\n");
                                camposErrados.append("\n\t\t - " + var.descricao);
                            }

                        } else {

                            // Test entries also show their descricaoVariavel in brackets, so
                            // several rows of the same test can be told apart in the message.
                            if (camposErradosGrupo.contains(currentChartTypeDesc)) {
                                camposErrados.append("\n\t\t - " + var.descricao + " (" + var.descricaoVariavel + ")\n");
                            } else {
                                camposErrados.append("\n\n" + currentChartTypeDesc + "\n");
                                camposErrados.append("\n\t\t - " + var.descricao + " (" + var.descricaoVariavel + ")\n");
                            }

                        }

                        camposErradosGrupo.add(currentChartTypeDesc);
                        // Any wrong or missing field sets update to false. The whole save is then
                        // replaced by the message, so no partial payload is ever posted.
                        update = false;

                    } else if (var.getValid() == 3) {

                        // Required-but-empty fields build a second list in the same way, with its
                        // own set of headings already shown.
                        String currentChartTypeDesc = groupDesc.get(currentTypeID).get(i);
                        obrigatorios = true;

                        if (var.type == 1) {

                            if (camposObrigatoriosGrupo.contains(currentChartTypeDesc)) {
                                camposObrigatorios.append("\n");
                                camposObrigatorios.append("\n\t\t - " + var.descricao);
                            } else {
                                camposObrigatorios.append("\n\n" + currentChartTypeDesc + "\n");
                                camposObrigatorios.append("\n\t\t - " + var.descricao);
                            }

                        } else {

                            if (camposObrigatoriosGrupo.contains(currentChartTypeDesc)) {
                                camposObrigatorios.append("\n\t\t - " + var.descricao + " (" + var.descricaoVariavel + ")\n");
                            } else {
                                camposObrigatorios.append("\n\n" + currentChartTypeDesc + "\n");
                                camposObrigatorios.append("\n\t\t - " + var.descricao + " (" + var.descricaoVariavel + ")\n");
                            }

                        }

                        camposObrigatoriosGrupo.add(currentChartTypeDesc);
                        update = false;

                    }
                }
                i++;
            }

            // The message shows wrong fields first, then missing required fields separated by a
            // blank line. Its OK button calls loadType, which reloads the list.
            if (!update) {

                StringBuilder m = new StringBuilder("");

                if (errados) {

                    m.append(camposErrados.toString());
                    if (obrigatorios){
                        m.append("\n\n"+camposObrigatorios.toString());
                    }

                } else {

                    if (obrigatorios) {
                        m.append(camposObrigatorios.toString());
                    }

                }


                showAlertDialogMessage("", m.toString());


            } else {

                // The JSON is sent as a UTF-8 body. The endpoint is the update method only for an
                // in-place edit, and the create method otherwise.
                StringEntity entity = new StringEntity(object.toString(), "UTF-8");
                String url;

                if (edit && !newFromOld){
                    url = "apiPhysicalEvaluation.php?method=updatePhysicalEvaluation";
                }else{
                    url = "apiPhysicalEvaluation.php?method=createPhysicalEvaluation";
                }

                progressDialog.setMessage(getString(R.string.VirtualGymEditPhyEvalActivity_18));
                progressDialog.show();

                SharedPreferences tokenInfo = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
                RestClient.currentToken = tokenInfo.getString("accessToken", "accessToken");

                RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        // The progress dialog is closed before the response is read, so the token
                        // path below passes a dialog that is already dismissed.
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
                            JSONObject json_Data = new JSONObject(stringResponse);
                            // An expired token during save sets requestToReload = 3. After
                            // regeneration, configGuardar(1) runs again and rebuilds the payload
                            // from the current form.
                            if (json_Data.has("status") && (json_Data.getInt("status") < 200 || json_Data.getInt("status") > 299)) {
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymEditPhyEvalActivity.this);
                                requestToReload = 3;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymEditPhyEvalActivity.this, getApplicationContext(), progressDialog);
                                return;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String wordEdit;
                        if (edit && !newFromOld) {
                            wordEdit = getString(R.string.VirtualGymEditPhyEvalActivity_19);
                        } else {
                            wordEdit = getString(R.string.VirtualGymEditPhyEvalActivity_20);
                        }
                        try {
                            JSONObject json_Data = new JSONObject(stringResponse);

                            int res;

                            if (edit && !newFromOld){
                                // The success field is read as a string and parsed. A missing or
                                // non-numeric value throws, and the catch below shows the
                                // no-communication dialog.
                                res = Integer.parseInt(json_Data.getString("successUpdatePhysicalEvaluation"));
                            }else{
                                res = Integer.parseInt(json_Data.getString("successCreatePhysicalEvaluation"));
                            }

                            // When the server sends its own title and message, these are shown as
                            // they are, and success (1) still closes the screen on OK.
                            if (json_Data.has("message")){

                                if (res == 1)
                                    showEditEvalSuccessMessageAlertDialog(json_Data.getString("title"), json_Data.getString("message"));
                                 else
                                    showEditEvalErrorMessageAlertDialog(json_Data.getString("title"), json_Data.getString("message"));

                            }else{

                                // Without a server message, 1 shows a success text for update or
                                // create. 0, 3, 5, 6 and 8 each fill a specific error template
                                // with the edit or create word, and any other code shows the
                                // no-communication message.
                                if (res == 1) {
                                    if (edit && !newFromOld) {
                                        showEditEvalSuccessMessageAlertDialog(getString(R.string.VirtualGymEditPhyEvalActivity_21), "" + getString(R.string.VirtualGymEditPhyEvalActivity_22));
                                    } else {
                                        showEditEvalSuccessMessageAlertDialog(getString(R.string.VirtualGymEditPhyEvalActivity_21), "" + getString(R.string.VirtualGymEditPhyEvalActivity_23));
                                    }
                                } else if (res == 0)
                                    showEditEvalErrorMessageAlertDialog(getString(R.string.VirtualGymEditPhyEvalActivity_24), String.format(getString(R.string.VirtualGymEditPhyEvalActivity_25), wordEdit));
                                else if (res == 3)
                                    showEditEvalErrorMessageAlertDialog(getString(R.string.VirtualGymEditPhyEvalActivity_24), String.format(getString(R.string.VirtualGymEditPhyEvalActivity_26), wordEdit));
                                else if (res == 5)
                                    showEditEvalErrorMessageAlertDialog(getString(R.string.VirtualGymEditPhyEvalActivity_24), String.format(getString(R.string.VirtualGymEditPhyEvalActivity_27), wordEdit));
                                else if (res == 6)
                                    showEditEvalErrorMessageAlertDialog(getString(R.string.VirtualGymEditPhyEvalActivity_24), String.format(getString(R.string.VirtualGymEditPhyEvalActivity_28), wordEdit));
                                else if (res == 8)
                                    showEditEvalErrorMessageAlertDialog(getString(R.string.VirtualGymEditPhyEvalActivity_24), String.format(getString(R.string.VirtualGymEditPhyEvalActivity_29), wordEdit));
                                else {
                                    showEditEvalErrorMessageAlertDialog(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

                                }

                            }
                        } catch (Exception e) {
                            // Catching every Exception also covers NumberFormatException from the
                            // success field, so any unreadable reply ends in the no-communication
                            // dialog.
                            e.printStackTrace();
                            showEditEvalErrorMessageAlertDialog(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        showEditEvalErrorMessageAlertDialog(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                });
            }

        }
    }

    /**
     * Selects the first type by default, or in edit mode the evaluation's stored type, whose
     * description is found by a linear scan of the parallel lists. typeDesc must not be empty. The
     * picker dialog changes the type, resets to that type's first group and reloads the list.
     */
    public void configEvalTypesButton(){
        currentTypeDesc = typeDesc.get(0);
        textViewEvaluationNumber.setText(currentTypeDesc);
        currentTypeID = typeID.get(0);

        if (edit){
            currentTypeID = fk_idTiposAvaliacaoFisica;
            for (int i = 0; i<typeDesc.size(); i++){
                if (typeID.get(i).equals(currentTypeID)){
                    currentTypeDesc = typeDesc.get(i);
                    textViewEvaluationNumber.setText(currentTypeDesc);
                }
            }
        }

        imageViewEditTypeEval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditPhyEvalActivity.this);

                builder.setTitle(R.string.VirtualGymEditPhyEvalActivity_30)
                        .setItems(typeDesc.toArray(new CharSequence[typeDesc.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                currentTypeDesc = typeDesc.get(which);
                                textViewEvaluationNumber.setText(currentTypeDesc);
                                currentTypeID = typeID.get(which);
                                configGroupButton();
                                loadType();
                            }
                        });
                builder.create().show();

            }
        });

    }

    /**
     * Selects the first group of the current type and rebuilds the group picker from that type's
     * lists. Each call replaces the listener, and the lists are read at click time, so the picker
     * always shows the current type's groups. That type must have at least one group.
     */
    public void configGroupButton(){
        currentGroupDesc = groupDesc.get(currentTypeID).get(0);
        buttonSelectType.setText(currentGroupDesc);
        currentGroupID = groupID.get(currentTypeID).get(0);

        buttonSelectType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditPhyEvalActivity.this);

                builder.setTitle(R.string.VirtualGymEditPhyEvalActivity_31)
                        .setItems(groupDesc.get(currentTypeID).toArray(new CharSequence[groupDesc.get(currentTypeID).size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                currentGroupDesc = groupDesc.get(currentTypeID).get(which);
                                buttonSelectType.setText(currentGroupDesc);
                                currentGroupID = groupID.get(currentTypeID).get(which);
                                loadType();
                            }
                        });
                builder.create().show();
            }
        });


    }

    /**
     * Opens a date/time dialog for one of the two date rows. Type 1 (next evaluation) cannot go
     * before today, and type 2 (evaluation date) cannot go after now. The chosen moment is stored
     * in nextDate or evalDate and shown on the given text view.
     */
    public void showDateTimePicker(final TextView textView, final int type) {
        final View dialogView = View.inflate(this, R.layout.date_time_picker,
                null);
        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();

        Button buttonDate = (Button) dialogView.findViewById(R.id.buttonDate);
        Button buttonHour = (Button) dialogView.findViewById(R.id.buttonHour);

        final DatePicker date_picker = (DatePicker) dialogView
                .findViewById(R.id.date_picker);

        if (type == 1){
            // Subtracting one second from the current time still lets today be picked as the
            // earliest day.
            date_picker.setMinDate(System.currentTimeMillis() - 1000);
        }else if (type == 2){
            date_picker.setMaxDate(System.currentTimeMillis());
        }

        final TimePicker time_picker = (TimePicker) dialogView
                .findViewById(R.id.time_picker);

        // Pre-filling runs only when the text is not the placeholder. The text must then be
        // "dd-MM-yyyy HH:mm:ss"; splitting on the space and on "-" gives the day, month and year
        // parts.
        if (!textView.getText().toString().equals(getString(R.string.edit_phy_eval_3))) {

            String cDate = textView.getText().toString().split(" ")[0];
            String cHour = textView.getText().toString().split(" ")[1];
            date_picker.init(Integer.parseInt(cDate.split("-")[2]),
                    Integer.parseInt(cDate.split("-")[1]),
                    Integer.parseInt(cDate.split("-")[0]), null);

            if (!textView.getText().toString().equals(getString(R.string.edit_phy_eval_3))) {
                // DatePicker months start at zero, so the shown month is lowered by one; for
                // example, text month 04 becomes 3.
                date_picker.init(Integer.parseInt(cDate.split("-")[2]),
                        Integer.parseInt(cDate.split("-")[1]) - 1,
                        Integer.parseInt(cDate.split("-")[0]), null);
                // setHour and setMinute exist only from API 23. On older devices the time picker
                // starts at its default time.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                    time_picker.setHour(Integer.parseInt(cHour.split(":")[0]));
                    time_picker.setMinute(Integer.parseInt(cHour.split(":")[1]));
                }
            }
        }

        // The dialog opens on the date page. The two buttons switch pages by disabling the active
        // button and swapping visibility.
        buttonDate.setEnabled(false);
        buttonHour.setEnabled(true);
        date_picker.setVisibility(View.VISIBLE);
        time_picker.setVisibility(View.GONE);
        time_picker.setIs24HourView(true);

        buttonDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonDate.setEnabled(false);
                buttonHour.setEnabled(true);
                date_picker.setVisibility(View.VISIBLE);
                time_picker.setVisibility(View.GONE);
            }
        });

        buttonHour.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonDate.setEnabled(true);
                buttonHour.setEnabled(false);
                date_picker.setVisibility(View.GONE);
                time_picker.setVisibility(View.VISIBLE);
            }
        });


        dialogView.findViewById(R.id.date_time_set).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        DatePicker datePicker = (DatePicker) dialogView
                                .findViewById(R.id.date_picker);

                        TimePicker timePicker = (TimePicker) dialogView
                                .findViewById(R.id.time_picker);

                        // Seconds are not read from the picker, so the constructed moment always
                        // has zero seconds.
                        Calendar calendar = new GregorianCalendar(
                                datePicker.getYear(), datePicker.getMonth(),
                                datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(),
                                timePicker.getCurrentMinute());

                        // f is the display pattern, and f2 is the server pattern also used when a
                        // date is loaded. Both picked dates are stored with f2, and the text view
                        // always gets the f form.
                        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        f.setTimeZone(calendar.getTimeZone());

                        if (type == 1){
                            nextDate = f2.format(calendar.getTime());
                        }else if (type == 2){
                            evalDate = f2.format(calendar.getTime());
                        }

                        textView.setText(f
                                .format(calendar.getTime()));
                        alertDialog.dismiss();
                    }
                });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Edits one of three free texts in a dialog that cannot be cancelled by tapping outside. Type
     * 1 is obj, type 2 is ati and type 3 is notes. Saving only updates the field; the server
     * receives it with the next save.
     */
    public void showTextDialogNotes(final int type){

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.text_dialog2);
        dialog.setCancelable(false);

        ImageView img = (ImageView) dialog.findViewById(R.id.image);
        img.setImageResource(R.drawable.edit_file_2);

        final EditText text = (EditText) dialog.findViewById(R.id.text);

        TextView title = (TextView) dialog.findViewById(R.id.title);

        Button buttonCancelarNotes = (Button) dialog.findViewById(R.id.buttonCancelarNotes);
        Button buttonGuardarNotes = (Button) dialog.findViewById(R.id.buttonGuardarNotes);


        if (type == 1){
            title.setText(R.string.VirtualGymEditPhyEvalActivity_32);
            text.setText(obj);
        }else if (type == 2){
            title.setText(R.string.VirtualGymEditPhyEvalActivity_33);
            text.setText(ati);
        }else if (type == 3){
            title.setText(R.string.VirtualGymEditPhyEvalActivity_34);
            text.setText(notes);
        }


        // The text color is fixed to white, so the typed text is visible regardless of the theme's
        // default text color.
        text.setTextColor(Color.parseColor("#ffffff"));
        text.setMovementMethod(new ScrollingMovementMethod());

        buttonCancelarNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        buttonGuardarNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == 1) {
                    obj = text.getText().toString();
                }else if (type == 2){
                    ati = text.getText().toString();
                }else if (type == 3){
                    notes = text.getText().toString();
                }
                dialog.dismiss();

            }
        });

        dialog.show();


    }

    /**
     * General message dialog. OK calls loadType so the current group's list is shown again after
     * the dialog closes.
     */
    private void showAlertDialogMessage(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditPhyEvalActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                loadType();
            }
        });
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Used when a load fails. The dialog cannot be cancelled and OK closes the activity, because
     * the form has nothing to edit.
     */
    public void showGetEvalErrorMessageAlertDialog(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditPhyEvalActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               finish();
            }
        });
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Used when a save fails. OK only closes the dialog, which leaves the form as it was so the
     * user can try again.
     */
    private void showEditEvalErrorMessageAlertDialog(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditPhyEvalActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Used after a successful save. OK closes the activity.
     */
    private void showEditEvalSuccessMessageAlertDialog(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditPhyEvalActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showAlertDialogMessageConfirmAction(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditPhyEvalActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                configGuardar(1);
            }
        });
        builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                configGuardar(0);
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * Callback from access-token regeneration. On success (1) it repeats the request recorded in
     * requestToReload. Any other result ends the session and opens the login screen.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1){
                    getPhysicalEvaluationToUpdate();
                }
                if (requestToReload == 2){
                    getPhysicalEvaluationToCreate();
                }
                if (requestToReload == 3){
                    configGuardar(1);
                }
            }
            // Cleared after a successful refresh, so a later token change cannot repeat a request
            // that has already been repeated.
            requestToReload = null;
        } else {
            // Clear the training plan and the stored password
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            prefs.edit().remove("password").commit();
            // GO TO LOGIN SCREEN
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // CLEAR_TOP removes the activities above an existing login screen, and finish()
            // removes this one, so back does not return to the form.
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }
}
