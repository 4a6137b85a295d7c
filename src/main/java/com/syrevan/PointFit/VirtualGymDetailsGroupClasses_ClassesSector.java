/*
 * Shows one group class on one date to staff. It loads the class's waiting list, reservations and
 * pre-reservations from the server into one shared list and one adapter, and each tab shows a
 * slice of that list through adapter.filter with a tab number. The search text and the dynamic
 * filter maps narrow the slice further through filter(). Attendance changes are set locally first,
 * posted one item at a time, and flipped back when the server refuses them. A response body whose
 * status lies outside 200-299 starts a token refresh, and onTokenChange then replays the request
 * named by requestToReload.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.CustomListViewUserReserveAdapter;
import com.syrevan.PointFit.library.DinamicFilterDialog;
import com.syrevan.PointFit.library.Filtro;
import com.syrevan.PointFit.library.LayoutUtilities;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.NotificationsUtilites;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.TipoFiltros;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a TokenObserver only when a response reports an expired token.
 * AccessTokenUtilities then reports through onTokenChange whether a new token was obtained, and a
 * result of 1 counts as success.
 */
public class VirtualGymDetailsGroupClasses_ClassesSector extends AppCompatActivity implements TokenObserver{
    /**
     * Built on a successful load over every item of all lists; tab changes, search and filters
     * only change which rows it shows. It stays null until a load returns reservation data, so
     * callers such as filter, checkIfCanCheck and changePresentStatus check for null first.
     */
    CustomListViewUserReserveAdapter adapter;
    /**
     * Code of the request to replay after a token refresh: 1 reloads the class details, 3 resends
     * the pending confirmation statuses, 4 repeats confirmPreReservation.
     */
    private Integer requestToReload = null;
    /**
     * Arguments of the last confirmPreReservation call that met an expired token, kept so
     * onTokenChange can repeat it with the same member and notes.
     */
    private String numSocioToReload = null;
    private String obsToReload = null;
    private String nomeToReload = null;
    /**
     * Id of the class schedule entry, taken from the intent; it goes into every request and into
     * each ClassReserveItem.
     */
    private String fk_idFuncionariosAtividadesGrupo;
    private TextView textViewDate;
    private TextView textViewDuration;
    private TextView textViewLocation;
    private TextView textViewLotacao;
    private ListView listReserves;
    private RelativeLayout relativeLayoutSearch;
    private EditText inputSearch;
    private Button buttonRefresh;
    private Button buttonSelectAll;
    private Button buttonCheckAllAsPresent;
    private String dia2;
    /**
     * Holds the "data" extra, which is sent to the server as dataAula and data_atividade and
     * passed on to AddReservationActivity as "dia"; dia2 holds the "dia" extra instead.
     */
    private String dia;
    /**
     * Null until the first load response is handled, so onCreateOptionsMenu leaves the
     * tab-dependent items alone until then.
     */
    private TabHost tabhost;
    /**
     * Capacity parsed from the "lotacao" extra; showAddReservationsDialog subtracts totalReservas
     * from it to cap multiple reservations.
     */
    private int lotacao;
    //Dinamic filter
    private ArrayList<TipoFiltros> allFilters;
    /**
     * Option list per filter key, handed to the dialog; the keys "presencas" and "entrada" must
     * match the ones filter() looks up.
     */
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    /**
     * Selected state per filter key, mapping option id to true or false; filter() unboxes these
     * values, so each key and the option ids 1 and 2 must exist in it.
     */
    private HashMap<String, HashMap<Integer,Boolean>> dynamicFilter;
    private HashMap<String, Boolean> dynamicSelectAll;

    /**
     * Called by DinamicFilterDialog when the user confirms; filter() then re-reads allFilters and
     * dynamicFilter, the same objects handed to the dialog, and applies them together with the
     * current search text.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
        @Override
        public void confirm() {
            filter();
        }
    };

    /**
     * Builds two filter types: id 1 under key "presencas" and id 2 under key "entrada", each with
     * options 1 and 2, all selected. filter() switches on these type ids and looks up these keys,
     * so renaming either side means changing the other. It must run before any call to filter(),
     * which is why onCreate calls it before the first load; calling it again resets every choice
     * the user made.
     */
    public void configFilters(){
        ////////////////////////
        //DYANMIC FILTER CONFIG
        allFilters = new ArrayList<TipoFiltros>();
        dynamicFilterKeys = new HashMap<String, List<Filtro>>();
        dynamicFilter = new HashMap<String,HashMap<Integer,Boolean>>();
        dynamicSelectAll = new HashMap<String, Boolean>();

        //FILTRO PRESENÇAS
        TipoFiltros presencasTipo = new TipoFiltros(1, getString(R.string.presencas),"presencas");
        // filter() reads only active types; presencas starts active, but with both of its options
        // selected it hides nothing at first.
        presencasTipo.active = true;
        allFilters.add(presencasTipo);

        //FILTRO PRESENÇAS - CHAVES
        List<Filtro> presencasChaves = new ArrayList<Filtro>();
        presencasChaves.add(new Filtro(1,getString(R.string.presentes), true));
        presencasChaves.add(new Filtro(2,getString(R.string.ausentes), true));
        dynamicFilterKeys.put("presencas",presencasChaves);

        //FILTRO PRESENÇAS - ESTADO
        HashMap<Integer,Boolean> presencasEstado = new HashMap<Integer, Boolean>();
        // Option 1 feeds the presente flag and option 2 the ausente flag in filter().
        presencasEstado.put(1,true);
        presencasEstado.put(2,true);
        dynamicFilter.put("presencas",presencasEstado);

        dynamicSelectAll.put("presencas",true);

        //FILTRO ENTRADAS
        TipoFiltros entradaTipo = new TipoFiltros(2, getString(R.string.entradas),"entrada");
        // Starts inactive, so filter() leaves withEntries and wOutEntries at true, and entry
        // status does not narrow the list until this type is activated.
        entradaTipo.active = false;
        allFilters.add(entradaTipo);

        //FILTRO ENTRADAS - CHAVES
        List<Filtro> entradaChaves = new ArrayList<Filtro>();
        entradaChaves.add(new Filtro(1,getString(R.string.com_entradas), true));
        entradaChaves.add(new Filtro(2,getString(R.string.sem_entradas), true));
        dynamicFilterKeys.put("entrada",entradaChaves);

        //FILTRO ENTRADAS - ESTADO
        HashMap<Integer,Boolean> entradaEstado = new HashMap<Integer, Boolean>();
        // Option 1 feeds withEntries and option 2 feeds wOutEntries in filter().
        entradaEstado.put(1,true);
        entradaEstado.put(2,true);
        dynamicFilter.put("entrada",entradaEstado);

        dynamicSelectAll.put("entrada",true);

        ///////////////////////////////
    }
    /**
     * Shared by the class load and confirmPreReservation, and handed to generateAccessToken when a
     * response reports an expired token.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced by a new empty list at the start of each load, then filled in order: waiting list,
     * reservations, pre-reservations.
     */
    private ArrayList<ClassReserveItem> reservasDaAula;
    private Subject mAccessTokenUtilities;
    /**
     * Per-category counts filled while a load is parsed. They feed the tab labels and are
     * decremented by updateReservationsNumber and updateWaitList. reserves counts modoReserva "1"
     * rows and onlineReserves counts modoReserva "2" rows.
     */
    private int reserves;
    private int onlineReserves;
    private int preReserves;
    private int waitList;
    private String inicio;
    private String fim;
    private String data;
    private String professor;
    /**
     * Items whose attendance update met an expired token. The first item added starts the single
     * token refresh, and onTokenChange resends them all and empties the list.
     */
    private final ArrayList<ClassReserveItem> itemsToReload = new ArrayList<ClassReserveItem>();
    private Boolean guestToReload = null;
    /**
     * Reservation count parsed from the "totalReservas" extra; it is used only for the
     * multiple-reservation cap.
     */
    private int totalReservas;
    /**
     * Set to true when the starting intent has an openReservationsTab extra, whatever its value;
     * it makes the first load open the reservations tab.
     */
    private Boolean openReservationsTab = false;
    /**
     * Tag of the tab whose rows filter() narrows. The tab listener keeps it in step, and it is set
     * to "tag2" when the pre-reservation tab is left out.
     */
    private String selectedTab = "tag1";
    /**
     * Read from showOnlineReservationsButton; only the value 1 adds the online reservations tab,
     * tag4.
     */
    private int modoOnlineReserva;
    /**
     * Read from the load response. When it is nonzero and there are no pre-reservations, the
     * pre-reservation tab is left out and the reservations tab comes first.
     */
    private int modoPreReserva;

    /**
     * Order matters: importarAssets binds the views before the extras are written into them, and
     * configFilters builds the filter maps before any filter() call. The extras are required:
     * "horario" must contain " - " with text after it, and "lotacao" and "totalReservas" must be
     * integer strings, or this method throws. The reservations themselves arrive later, in the
     * callback of getDetailsOfGroupClass.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.details_group_class);
        // Set the orientation of the Activity depending on the screen size
        if((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE){
            // Large and extra-large screens both compare at or above SCREENLAYOUT_SIZE_LARGE, so
            // they get landscape; every smaller size gets portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        importarAssets();
        configFilters();

        Bundle b = getIntent().getExtras();
        fk_idFuncionariosAtividadesGrupo = b.getString("fk_idFuncionariosAtividadesGrupo");

        // For example, horario "10:00 - 11:00" with duracao "60" shows as "10:00 - 11:00 | 60'".
        textViewDuration.setText(b.getString("horario")+" | "+b.getString("duracao")+"'");
        textViewLocation.setText(b.getString("local"));
        textViewLotacao.setText(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_1),b.getString("lotacao")));
        dia = b.getString("data");
        textViewDate.setText(b.getString("dataLabel"));
        professor = b.getString("professor");
        data = b.getString("dataLabel");
        dia2 = b.getString("dia");
        // With horario "10:00 - 11:00", inicio becomes "10:00" and fim becomes "11:00"; both are
        // passed on to AddReservationActivity.
        inicio = b.getString("horario").split(" - ")[0];
        fim = b.getString("horario").split(" - ")[1];
        lotacao = Integer.parseInt(b.getString("lotacao"));
        totalReservas = Integer.parseInt(b.getString("totalReservas"));

        // Only the presence of the key is checked, so any value turns this on; onActivityResult
        // and confirmPreReservation add the key before they relaunch the screen.
        if(b.containsKey("openReservationsTab")){
            openReservationsTab = true;
        }

        // The request is asynchronous, so the tabs, the adapter and the search wiring are created
        // in its callback, not here.
        getDetailsOfGroupClass();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.VirtualGymDetailsGroupClasses_ClassesSector_2);
    }

    /**
     * The tab-dependent items are set only once tabhost exists; before that they keep the
     * visibility that the menu resource gives them. checkIfCanCheck calls invalidateOptionsMenu,
     * so this method runs again on every tab change. tag1 shows adding but hides the guest and
     * attendance items, tag2 shows all of them, and tag3 and tag4 hide adding, guests and
     * attendance.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater factory = getMenuInflater();
        factory.inflate(R.menu.group_classes_manage_menu, menu);
        if(tabhost != null){
            //Add button
            menu.findItem(R.id.showAddReservation).setVisible(true);
            menu.findItem(R.id.action_filter).setVisible(true);
            if(tabhost.getCurrentTabTag().equals("tag1")){
                menu.findItem(R.id.itemAddGuest).setVisible(false);
                menu.findItem(R.id.itemAddMultipleGuest).setVisible(false);
                menu.findItem(R.id.checkAsPresent).setVisible(false);
                menu.findItem(R.id.checkAsNotPresent).setVisible(false);
            }else
            if(tabhost.getCurrentTabTag().equals("tag2")){
                menu.findItem(R.id.itemAddGuest).setVisible(true);
                menu.findItem(R.id.itemAddMultipleGuest).setVisible(true);
                menu.findItem(R.id.checkAsPresent).setVisible(true);
                menu.findItem(R.id.checkAsNotPresent).setVisible(true);
            }else{
                menu.findItem(R.id.showAddReservation).setVisible(false);
                menu.findItem(R.id.itemAddGuest).setVisible(false);
                menu.findItem(R.id.itemAddMultipleGuest).setVisible(false);
                menu.findItem(R.id.checkAsPresent).setVisible(false);
                menu.findItem(R.id.checkAsNotPresent).setVisible(false);
            }
            if(tabhost.getCurrentTabTag().equals("tag3")){
                menu.findItem(R.id.showAddReservation).setVisible(false);
            }
        }
        return true;
    }

    /**
     * Items that return true stop here. Every other handled item acts and then still falls through
     * to super.onOptionsItemSelected. The send codes 1, 2 and 3 select SMS, email and in-app
     * notification in sendNotificationByType.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        Integer id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }else
        if(id == R.id.itemAddGuest){
            // Passes guest as true for a single guest. itemAdd below passes false, and
            // itemAddMultipleGuest asks for several guests, capped by the free places.
            showAddReservationsDialog(true);
            return true;
        }else
        if(id == R.id.itemAdd){
            showAddReservationsDialog(false);
            return true;
        }else
        if(id == R.id.itemAddMultipleGuest){
            showAddReservationsDialog(true, true);
            return true;
        }else
        if(id == R.id.action_search){
            //Abrir/fechar a barra de pesquisa
            if(relativeLayoutSearch.getVisibility() == View.VISIBLE){
                // Hiding the bar does not clear its text, so the current search keeps narrowing
                // the list.
                relativeLayoutSearch.setVisibility(View.GONE);
            }else{
                relativeLayoutSearch.setVisibility(View.VISIBLE);
            }
        }else
        if(id == R.id.sendSms){
            sendNotificationByType(1);
        }else
        if(id == R.id.sendEmail){
            sendNotificationByType(2);
        }else
        if(id == R.id.sendNotification){
            sendNotificationByType(3);
        }else
        if(id == R.id.checkAsPresent){
            // markAll is false, so only items selected through sendNotification change, or every
            // item when none is selected.
            changePresentStatus(true,false);
        }else
        if(id == R.id.checkAsNotPresent){
            changePresentStatus(false,false);
        }else
        if (id == R.id.action_filter) {
            // A new dialog is made on each tap, but it is handed the same filter maps, and
            // confirmInterface reapplies them when the user confirms.
            new DinamicFilterDialog(confirmInterface, VirtualGymDetailsGroupClasses_ClassesSector.this, dynamicFilterKeys,dynamicFilter,allFilters).showFilterDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the mark-all-present button only on the reservations tab and sets its state from the
     * data. It counts the items with confirmadPorProf 1 among those adapter.getItems returns, and
     * treats the set as all present when that count equals the size. With 5 items and 5 present,
     * the button offers to mark everyone not present; with 5 items and 4 present, it offers to
     * mark everyone present. It ends with invalidateOptionsMenu so the menu follows the current
     * tab.
     */
    public void checkIfCanCheck(){
        //Só depois de saber qual é a tab é que se pode apresentar ou não o botão de check as all as presente na tab das reservas
        if(tabhost.getCurrentTabTag().equals("tag2")){
            buttonCheckAllAsPresent.setVisibility(View.VISIBLE);
            int countPresents = 0;
            if(adapter != null) for(ClassReserveItem cri : adapter.getItems()){
                if(cri.confirmadPorProf == 1){
                    countPresents++;
                }
            }
            // A null adapter and an empty list both count as all present, since 0 equals 0, so the
            // button then offers the not-present action.
            if(adapter == null || adapter.getItems().size() == countPresents){
                buttonCheckAllAsPresentChecked = true;
            }else{
                buttonCheckAllAsPresentChecked = false;
            }
            if(buttonCheckAllAsPresentChecked){
                buttonCheckAllAsPresent.setText(getString(R.string.check_as_not_present_small));
                LayoutUtilities.setLeftDrawable(this,buttonCheckAllAsPresent,R.drawable.exercise_not_completed_ss, LayoutUtilities.dp2px(VirtualGymDetailsGroupClasses_ClassesSector.this,12));
            }else{
                buttonCheckAllAsPresent.setText(getString(R.string.check_as_present_small));
                LayoutUtilities.setLeftDrawable(this,buttonCheckAllAsPresent,R.drawable.check_2, LayoutUtilities.dp2px(VirtualGymDetailsGroupClasses_ClassesSector.this,12));
            }
        }else{
            buttonCheckAllAsPresent.setVisibility(View.GONE);
        }
        invalidateOptionsMenu();
    }

    /**
     * Loads the class's lists with a GET and builds the tabs in the callback. A body whose status
     * lies outside 200-299 starts a token refresh and stops there. A success flag of 0 shows a
     * message and two plain tabs. Otherwise the three arrays are parsed into reservasDaAula and
     * the full tab set is built. Any exception while parsing or building also ends in the two
     * plain tabs, and an HTTP failure offers to retry this same method or to close the screen.
     */
    private void getDetailsOfGroupClass() {
        progressDialog = ProgressDialog.show(VirtualGymDetailsGroupClasses_ClassesSector.this, "", getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_3));
        RequestParams params = new RequestParams();
        // A fresh list on each call, so a retry after a token refresh or a failure does not add
        // the same rows twice.
        reservasDaAula = new ArrayList<ClassReserveItem>();
        params.put("id_funcionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);
        params.put("dataAula", dia);
        // Staff number saved in preferences; an empty string is sent when none is stored.
        params.put("numFuncionario", getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("numFuncionario",""));

        // The token is read from preferences before every request, so a request replayed after a
        // refresh uses the new token.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE)
                .getString("accessToken", "accessToken");
        RestClient.get( "apiGroupClassesCalendar.php?method=getWeeklyGroupClassReservations", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    // UTF-8 is a charset that every Java platform must support, so this catch is
                    // not expected to fire.
                    stringResponse = new String(response, "UTF-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }

                /////////////////////////////////////////
                //CASO SEJA ERRO DE TOKEN EXPIRADO
                try {
                    JSONObject json = new JSONObject(stringResponse);

                    // A body such as {"status":401} arrives through onSuccess yet is treated as an
                    // expired token. The status is tested only when the key exists, so normal
                    // bodies without it pass on.
                    if (json.has("status") && (json.getInt("status") < 200 || json.getInt("status") > 299)) {
                        //MUDAR ACCESS TOKEN
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        // Registering before generateAccessToken lets the result reach
                        // onTokenChange, where code 1 reloads this class. The progress dialog
                        // stays open and is handed to the token request.
                        mAccessTokenUtilities.registerObserver(VirtualGymDetailsGroupClasses_ClassesSector.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymDetailsGroupClasses_ClassesSector.this, getApplicationContext(),progressDialog);
                        return;
                    }
                }
                catch(JSONException e){
                    // A body that is not a JSON object is only printed here; the next block parses
                    // it again, throws, and ends in the fallback tabs.
                    e.printStackTrace();
                }
                //////////////////////////////////////////////////

                try {
                    JSONObject json = new JSONObject(stringResponse);

                    // A success flag of "0" means there is no reservation data, and no adapter is
                    // created, so on a first load it stays null. modoPreReserva still holds its
                    // previous value at this point, which is 0 before any successful load, so the
                    // pre-reservation tab is shown then.
                    if(Integer.parseInt(json.getString("successGetWeeklyGroupClassReservations")) == 0){
                        progressDialog.dismiss();
                        Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, R.string.VirtualGymDetailsGroupClasses_ClassesSector_4, Toast.LENGTH_LONG).show();
                        tabhost = (TabHost) findViewById(R.id.tabHost2);
                        tabhost.setup();
                        if(modoPreReserva == 0){
                            TabHost.TabSpec ts = tabhost.newTabSpec("tag1");
                            ts.setContent(R.id.tab1);
                            ts.setIndicator(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_5));
                            tabhost.addTab(ts);
                        }
                        TabHost.TabSpec ts = tabhost.newTabSpec("tag2");
                        ts.setContent(R.id.tab2);
                        ts.setIndicator(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_6));
                        tabhost.addTab(ts);
                        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
                            @Override
                            public void onTabChanged(String arg0) {
                                // Without an adapter, a tab change only updates the mark-all
                                // button and the menu.
                                checkIfCanCheck();
                            }
                        });
                        checkIfCanCheck();
                    }else{
                        // The counts restart at zero because a reload parses every row again.
                        preReserves = 0;
                        reserves = 0;
                        onlineReserves = 0;
                        waitList = 0;
                        // Read before the tabs are built, since it decides whether tag1 exists.
                        modoPreReserva = new JSONObject(stringResponse).getInt("modoPreReserva");
                        //JSON com a lista de espera
                        JSONArray getGroupClassWaitingList = new JSONObject(stringResponse).getJSONArray("getGroupClassWaitingList");
                        // Waiting-list rows; each becomes an item of type "lista-espera" and adds
                        // one to waitList.
                        for(int i=0; i<getGroupClassWaitingList.length(); i++){
                            JSONObject row = getGroupClassWaitingList.getJSONObject(i);
                            // The row's "id" fills both the reservation id and the pre-reservation
                            // id. The other keys passed to the constructor are required, and a
                            // missing one throws into the fallback catch.
                            ClassReserveItem cri = new ClassReserveItem(row.getString("data_registo"), row.getString("fk_numSocio"), row.getString("nome"), row.getString("id"), "lista-espera", row.getString("dataBloqueioPreReservasMobile"), row.getString("id"), fk_idFuncionariosAtividadesGrupo, dia);
                            // Optional keys keep their defaults when absent: confirmadPorProf 0,
                            // hasEntry false, entryDate empty.
                            if(row.has("confirmadPorProf")){
                                cri.confirmadPorProf = row.getInt("confirmadPorProf");
                            }
                            if(row.has("hasEntry") && row.getInt("hasEntry") == 1){
                                cri.hasEntry = true;
                            }
                            // org.json returns the text "null" for a JSON null, so that text is
                            // skipped and entryDate stays empty.
                            if(row.has("entryDate") && !row.getString("entryDate").equals("null")){
                                cri.entryDate = row.getString("entryDate");
                            }
                            // hasApp, email and numeroTelemovel are required keys here;
                            // sendNotificationByType later compares them as strings.
                            cri.hasApp = row.getString("hasApp");
                            cri.email = row.getString("email");
                            cri.numeroTelemovel = row.getString("numeroTelemovel");
                            if(row.has("origem")) cri.origin = row.getString("origem");
                            // An empty funcionarioAtribuidor leaves the field null rather than
                            // empty.
                            if(row.has("funcionarioAtribuidor") && !row.getString("funcionarioAtribuidor").equals("")) cri.funcionarioAtribuidor = row.getString("funcionarioAtribuidor");
                            if(row.has("observacoes")) cri.obs = row.getString("observacoes");
                            waitList++;
                            reservasDaAula.add(cri);
                        }
                        //Verificar caso exista permissão de reservas online
                        modoOnlineReserva = new JSONObject(stringResponse).getInt("showOnlineReservationsButton");
                        //JSON com a lista reservas
                        JSONArray getGroupClassReservations = new JSONObject(stringResponse).getJSONArray("getGroupClassReservations");
                        // Reservation rows. modoReserva "2" counts as online with type
                        // "reservas-live", and "1" counts as regular with type "reservas". Any
                        // other value keeps the type empty and changes no count, though the item
                        // is still added.
                        for(int i=0; i<getGroupClassReservations.length(); i++){
                            JSONObject row = getGroupClassReservations.getJSONObject(i);
                            String type = "";
                            if(row.getString("modoReserva").equals("2")){
                                onlineReserves++;
                                type = "reservas-live";
                            }else if(row.getString("modoReserva").equals("1")){
                                reserves++;
                                type = "reservas";
                            }

                            ClassReserveItem cri = new ClassReserveItem(row.getString("data_registo"), row.getString("fk_numSocio"), row.getString("nome"), row.getString("id"), type, row.getString("dataBloqueioPreReservasMobile"), row.getString("id"), fk_idFuncionariosAtividadesGrupo, dia);
                            if(row.has("confirmadPorProf")){
                                cri.confirmadPorProf = row.getInt("confirmadPorProf");
                            }
                            if(row.has("hasEntry") && row.getInt("hasEntry") == 1){
                                cri.hasEntry = true;
                            }
                            if(row.has("entryDate") && !row.getString("entryDate").equals("null")){
                                cri.entryDate = row.getString("entryDate");
                            }
                            cri.hasApp = row.getString("hasApp");
                            cri.email = row.getString("email");
                            cri.numeroTelemovel = row.getString("numeroTelemovel");
                            if(row.has("origem")) cri.origin = row.getString("origem");
                            if(row.has("funcionarioAtribuidor") && !row.getString("funcionarioAtribuidor").equals("")) cri.funcionarioAtribuidor = row.getString("funcionarioAtribuidor");
                            if(row.has("observacoes")) cri.obs = row.getString("observacoes");
                            reservasDaAula.add(cri);
                        }

                        //JSON com a lista pre-reservas
                        JSONArray getGroupClassPreReservations = new JSONObject(stringResponse).getJSONArray("getGroupClassPreReservations");
                        // Pre-reservation rows, typed "pre-reservas", parsed with the same fields
                        // as the other two lists.
                        for(int i=0; i<getGroupClassPreReservations.length(); i++){
                            JSONObject row = getGroupClassPreReservations.getJSONObject(i);
                            ClassReserveItem cri = new ClassReserveItem(row.getString("data_registo"), row.getString("fk_numSocio"), row.getString("nome"), row.getString("id"), "pre-reservas", row.getString("dataBloqueioPreReservasMobile"), row.getString("id"), fk_idFuncionariosAtividadesGrupo, dia);
                            if(row.has("confirmadPorProf")){
                                cri.confirmadPorProf = row.getInt("confirmadPorProf");
                            }
                            if(row.has("hasEntry") && row.getInt("hasEntry") == 1){
                                cri.hasEntry = true;
                            }
                            if(row.has("entryDate") && !row.getString("entryDate").equals("null")){
                                cri.entryDate = row.getString("entryDate");
                            }
                            cri.hasApp = row.getString("hasApp");
                            cri.email = row.getString("email");
                            cri.numeroTelemovel = row.getString("numeroTelemovel");
                            if(row.has("origem")) cri.origin = row.getString("origem");
                            if(row.has("funcionarioAtribuidor") && !row.getString("funcionarioAtribuidor").equals("")) cri.funcionarioAtribuidor = row.getString("funcionarioAtribuidor");
                            if(row.has("observacoes")) cri.obs = row.getString("observacoes");
                            preReserves++;
                            reservasDaAula.add(cri);
                        }

                        progressDialog.dismiss();

                        // setup must run before addTab on a TabHost that is found by id rather
                        // than hosted by a TabActivity.
                        tabhost = (TabHost) findViewById(R.id.tabHost2);
                        tabhost.setup();
                        // With no pre-reservations and a nonzero modoPreReserva, tag1 is not
                        // added, and selectedTab moves to tag2 so filter() addresses the
                        // reservations. Otherwise the tag1 label shows the count; 3
                        // pre-reservations fill the format's placeholder with 3.
                        if(preReserves == 0 && modoPreReserva != 0){
                            selectedTab = "tag2";
                        }else{
                            TabHost.TabSpec ts = tabhost.newTabSpec("tag1");
                            ts.setContent(R.id.tab1);
                            ts.setIndicator(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_7),preReserves));
                            tabhost.addTab(ts);
                        }
                        // The reservations tab always exists. The tab indices used by
                        // updateReservationsNumber and updateWaitList depend on whether tag1 comes
                        // before it.
                        TabHost.TabSpec ts = tabhost.newTabSpec("tag2");
                        ts.setContent(R.id.tab2);
                        ts.setIndicator(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_8),reserves));
                        tabhost.addTab(ts);
                        //Se houver, fazer tab para a lista de espera
                        if(waitList != 0){
                            // tag3 and tag4 reuse the tab2 content, so one list view serves tags
                            // 2, 3 and 4, and adapter.filter with 2, 3 or 4 decides the rows.
                            ts = tabhost.newTabSpec("tag3");
                            ts.setContent(R.id.tab2);
                            ts.setIndicator(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_9),waitList));
                            tabhost.addTab(ts);
                        }
                        //Se permitido, fazer tab para as reservas online
                        if(modoOnlineReserva == 1){
                            // Added last, so updateReservationsNumber finds it at the final tab
                            // index.
                            ts = tabhost.newTabSpec("tag4");
                            ts.setContent(R.id.tab2);
                            ts.setIndicator(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_10),onlineReserves));
                            tabhost.addTab(ts);
                        }
                        //Mudar o tamanho dos titulos das abas
                        TabWidget tw = (TabWidget) tabhost.findViewById(android.R.id.tabs);
                        // Each tab's title view is resized to 12sp after all tabs have been added;
                        // a tab added later would keep the default size.
                        for(int i = 0; i < tw.getChildCount(); i++) {
                            View tabView = tw.getChildTabViewAt(i);
                            TextView tv = (TextView)tabView.findViewById(android.R.id.title);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        }

                        // One adapter over the whole list; the listener below and the initial tab
                        // choice decide which slice it shows.
                        adapter = new CustomListViewUserReserveAdapter(VirtualGymDetailsGroupClasses_ClassesSector.this, reservasDaAula);
                        listReserves.setAdapter(adapter);

                        // On every tab change the selection is cleared, the adapter switches to
                        // the tab's number, the search text is cleared and applied at once, the
                        // keyboard is hidden, and the mark-all button is refreshed.
                        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
                            @Override
                            public void onTabChanged(String arg0) {
                                //Mudar o estado do botão
                                changebuttonSelectAll(false);
                                // Tag number n maps to adapter.filter(n); filter() repeats the
                                // same mapping from selectedTab, so both places must change
                                // together.
                                if(arg0.equals("tag1")){
                                    adapter.filter(1);
                                    selectedTab = "tag1";
                                }else if(arg0.equals("tag2")){
                                    adapter.filter(2);
                                    selectedTab = "tag2";
                                }else if(arg0.equals("tag3")){
                                    adapter.filter(3);
                                    selectedTab = "tag3";
                                }else if(arg0.equals("tag4")){
                                    adapter.filter(4);
                                    selectedTab = "tag4";
                                }
                                //Reset searchbar
                                statusSearchCanceled = true;
                                // statusSearchCanceled is set just before the text is cleared, so
                                // afterTextChanged filters at once instead of waiting for the
                                // one-second delay.
                                inputSearch.setText("");
                                hideKeyboard();
                                //Verificar se se pode fazer checkall as present
                                checkIfCanCheck();
                            }
                        });

                        // Search is wired only on this path, after the adapter exists.
                        setSearch();

                        // Picks the starting tab. No pre-reservations with a nonzero
                        // modoPreReserva opens tag2, and so does an openReservationsTab relaunch;
                        // otherwise tag1 opens. TabHost does not fire the change listener when the
                        // tag is already current, and the first tab added is current, so
                        // adapter.filter is called here directly.
                        if(preReserves == 0 && modoPreReserva != 0){
                            tabhost.setCurrentTabByTag("tag2");
                            adapter.filter(2);
                        }else if(openReservationsTab){
                            tabhost.setCurrentTabByTag("tag2");
                            adapter.filter(2);
                        }else{
                            tabhost.setCurrentTabByTag("tag1");
                            adapter.filter(1);
                        }

                        //Verificar se se pode fazer checkall as present
                        checkIfCanCheck();
                    }

                }catch (Exception e){
                    // Fallback for any exception in the success path, including a missing key or a
                    // body that is not JSON. It builds two plain tabs without counts, and no
                    // adapter is created here. modoPreReserva keeps whatever value was read before
                    // the failure.
                    tabhost = (TabHost) findViewById(R.id.tabHost2);
                    tabhost.setup();
                    if(modoPreReserva == 0){
                        TabHost.TabSpec ts = tabhost.newTabSpec("tag1");
                        ts.setContent(R.id.tab1);
                        ts.setIndicator(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_5));
                        tabhost.addTab(ts);
                    }
                    TabHost.TabSpec ts = tabhost.newTabSpec("tag2");
                    ts.setContent(R.id.tab2);
                    ts.setIndicator(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_6));
                    tabhost.addTab(ts);
                    tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
                        @Override
                        public void onTabChanged(String arg0) {
                            checkIfCanCheck();
                        }
                    });
                    checkIfCanCheck();
                    progressDialog.dismiss();
                    e.printStackTrace();
                }


            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                // The alert cannot be cancelled: yes runs this whole load again with a new
                // progress dialog, and no closes the screen.
                progressDialog.dismiss();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymDetailsGroupClasses_ClassesSector.this);
                // set title
                alertDialogBuilder.setTitle(R.string.warning);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                // set dialog message
                alertDialogBuilder
                        .setMessage(R.string.no_comunication_message_try_again)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                getDetailsOfGroupClass();
                            }
                        })
                        .setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                finish();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }


        });
    }
    /**
     * One-shot flag read by the next afterTextChanged. True applies the search at once and drops
     * any pending delayed run; false schedules the delayed run. It is reset to false after each
     * text change.
     */
    boolean statusSearchCanceled = false;
    /**
     * Hooks up the refresh button and search box. filter() does nothing while adapter is null.
     */
    private void setSearch(){

        //reload list
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            // Refresh only clears the search; it does not reload any data from the server.
            @Override
            public void onClick(View v) {
                statusSearchCanceled = true;
                inputSearch.setText("");
                hideKeyboard();
            }
        });
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing posts filter to run one second after the last change, and each keystroke
                // cancels the earlier post. Typing "ana" quickly therefore filters once, a second
                // after the last letter.
                if(statusSearchCanceled){
                    filter();
                    stopDisconnectTimer();
                }else{
                    resetDisconnectTimer();
                }
                statusSearchCanceled = false;
            }
        });
    }

    /**
     * Created with the activity on the main thread, so its posted runnable also runs there and may
     * touch views.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchCallback = new Runnable(){
        public void run() {
            filter();
        }
    };

    /**
     * Debounce: removes any pending searchCallback and posts it again 1000 ms from now.
     */
    public void resetDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }

    /**
     * Cancels a pending search so that an immediate filter is not followed by a stale delayed one.
     */
    public void  stopDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
    }

    /**
     * If no view has focus, getCurrentFocus returns null, and the resulting exception is caught
     * and printed.
     */
    private void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try{
            if(inputManager.isAcceptingText()){
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Every flag starts true, so an inactive filter type never hides rows, and each active type
     * copies its two option states. With presencas active and options {1: true, 2: false},
     * presente is true and ausente is false. The flags and the current search text go to
     * adapter.filter along with the number of selectedTab, tag1 giving 1 and so on; an unknown tag
     * calls nothing.
     */
    private void filter(){

        //PRESENÇAS / AUSENCIAS
        boolean presente = true;
        boolean ausente = true;

        //COM ENTRADAS/SEM ENTRADAS
        boolean withEntries = true;
        boolean wOutEntries = true;

        for(TipoFiltros tp : allFilters){
            if(tp.active) {
                switch (tp.idTiposFiltro) {
                    //PRESENÇAS / AUSENCIAS
                    case 1:
                        presente = dynamicFilter.get("presencas").get(1);
                        ausente = dynamicFilter.get("presencas").get(2);
                        break;
                    //COM ENTRADAS/SEM ENTRADAS
                    case 2:
                        withEntries = dynamicFilter.get("entrada").get(1);
                        wOutEntries = dynamicFilter.get("entrada").get(2);
                        break;
                }
            }
        }

        // The flags are worked out first, but nothing is applied while there is no adapter.
        if (adapter == null) {
            return;
        }
        if (selectedTab.equals("tag1")) {
            adapter.filter(1, inputSearch.getText().toString(),presente,ausente,withEntries,wOutEntries);
        } else if (selectedTab.equals("tag2")) {
            adapter.filter(2, inputSearch.getText().toString(),presente,ausente,withEntries,wOutEntries);
        }else if (selectedTab.equals("tag3")) {
            adapter.filter(3, inputSearch.getText().toString(),presente,ausente,withEntries,wOutEntries);
        }else if (selectedTab.equals("tag4")) {
            adapter.filter(4, inputSearch.getText().toString(),presente,ausente,withEntries,wOutEntries);
        }
    }
    /**
     * Must run after setContentView, since it looks the views up by id. Each of the two click
     * listeners flips the stored boolean of its button and passes the new value on.
     */
    public void importarAssets(){
        textViewDuration = (TextView)  findViewById(R.id.textViewDuration);
        textViewLocation = (TextView) findViewById(R.id.textViewLocation);
        textViewLotacao = (TextView) findViewById(R.id.textViewLotacao);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        listReserves = (ListView) findViewById(R.id.listReserves);
        relativeLayoutSearch = (RelativeLayout) findViewById(R.id.relativeLayoutSearch);
        inputSearch = (EditText) findViewById(R.id.inputSearch);
        buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
        buttonSelectAll = (Button) findViewById(R.id.buttonSelectAll);
        LayoutUtilities.setLeftDrawable(VirtualGymDetailsGroupClasses_ClassesSector.this,buttonSelectAll,R.drawable.down_arrow, LayoutUtilities.dp2px(VirtualGymDetailsGroupClasses_ClassesSector.this,12));
        buttonSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changebuttonSelectAll(!buttonSelectAllChecked);
            }
        });

        buttonCheckAllAsPresent = (Button) findViewById(R.id.buttonCheckAllAsPresent);
        buttonCheckAllAsPresent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changebuttonCheckAllAsPresent(!buttonCheckAllAsPresentChecked);
            }
        });
    }

    /**
     * buttonCheckAllAsPresentChecked is also recomputed from the data by checkIfCanCheck;
     * buttonSelectAllChecked is reset to false on every tab change.
     */
    private Boolean buttonCheckAllAsPresentChecked = false;
    private Boolean buttonSelectAllChecked = false;
    /**
     * Updates the label and icon, then calls changePresentStatus with markAll false. With some
     * rows selected only those rows change; otherwise every row the adapter returns changes.
     */
    private void changebuttonCheckAllAsPresent(Boolean buttonCheckAllAsPresentChecked) {
        this.buttonCheckAllAsPresentChecked = buttonCheckAllAsPresentChecked;
        if(this.buttonCheckAllAsPresentChecked){
            buttonCheckAllAsPresent.setText(getString(R.string.check_as_not_present_small));
            LayoutUtilities.setLeftDrawable(VirtualGymDetailsGroupClasses_ClassesSector.this,buttonCheckAllAsPresent,R.drawable.exercise_not_completed_ss, LayoutUtilities.dp2px(VirtualGymDetailsGroupClasses_ClassesSector.this,12));
        }else{
            buttonCheckAllAsPresent.setText(getString(R.string.check_as_present_small));
            LayoutUtilities.setLeftDrawable(VirtualGymDetailsGroupClasses_ClassesSector.this,buttonCheckAllAsPresent,R.drawable.check_2, LayoutUtilities.dp2px(VirtualGymDetailsGroupClasses_ClassesSector.this,12));
        }
        if(adapter != null){
            changePresentStatus(this.buttonCheckAllAsPresentChecked,false);
        }
    }
    /**
     * Sets sendNotification on every item the adapter returns to the new state; that flag is the
     * selection read by changePresentStatus and sendNotificationByType.
     */
    private void changebuttonSelectAll(Boolean buttonSelectAllChecked) {
        this.buttonSelectAllChecked = buttonSelectAllChecked;
        if(this.buttonSelectAllChecked){
            buttonSelectAll.setText(getString(R.string.remove_selected));
        }else{
            buttonSelectAll.setText(getString(R.string.select_all_label));
        }
        if(adapter != null){
            List<ClassReserveItem> items = adapter.getItems();
            for(ClassReserveItem cri : items){
                cri.sendNotification = this.buttonSelectAllChecked;
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An SMS or call that waited for CALL_PHONE starts once it is granted
        NotificationsUtilites.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Only ADD_RESERVATION is handled. A result of 0, which is RESULT_CANCELED, leaves the screen
     * as it is. Any other result restarts the screen with its own intent, opening on the
     * reservations tab for ADD_RESERVATION_RELOAD and on the default tab otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ConstantsNew.ADD_RESERVATION:
                if(resultCode != 0){
                    Intent intent = getIntent();
                    // getIntent still holds the original extras, so the new instance reloads the
                    // same class and date; finish runs before startActivity, and the intent is
                    // edited in between.
                    finish();
                    if(resultCode == ConstantsNew.ADD_RESERVATION_RELOAD){
                        intent.putExtra("openReservationsTab", 1);
                    }else{
                        intent.removeExtra("openReservationsTab");
                    }
                    startActivity(intent);
                }
                break;
        }
    }

    public void showAddReservationsDialog(Boolean guest){
        showAddReservationsDialog(guest,false);
    }

    /**
     * Passes the class, the times and the current tab to AddReservationActivity, and waits for its
     * result in onActivityResult. The title extra is set only on tag1 and tag2. For multiple
     * reservations the cap is lotacao minus totalReservas from the starting intent, so a capacity
     * of 20 with 14 booked allows 6; a single reservation sends 0.
     */
    public void showAddReservationsDialog(Boolean guest,Boolean multipleReservation) {
        Intent addReservationIntent = new Intent(getApplicationContext(),AddReservationActivity.class);
        // Needs the tabhost that the first load builds; getCurrentTabTag cannot be called before
        // that.
        if(tabhost.getCurrentTabTag().equals("tag1")){
            addReservationIntent.putExtra("getSupportActionBarName",getString(R.string.add_reservation_menu_title_2));
        }else if(tabhost.getCurrentTabTag().equals("tag2")){
            addReservationIntent.putExtra("getSupportActionBarName",getString(R.string.add_reservation_menu_title));
        }
        addReservationIntent.putExtra("type","GROUPCLASSES");
        addReservationIntent.putExtra("tabhost",tabhost.getCurrentTabTag());
        addReservationIntent.putExtra("dia",dia);
        addReservationIntent.putExtra("fk_idFuncionariosAtividadesGrupo",fk_idFuncionariosAtividadesGrupo);
        addReservationIntent.putExtra("guest",guest);
        addReservationIntent.putExtra("professor",professor);
        addReservationIntent.putExtra("data",data);
        addReservationIntent.putExtra("inicio",inicio);
        addReservationIntent.putExtra("fim",fim);
        addReservationIntent.putExtra("multipleReservation",multipleReservation);
        if(multipleReservation){
            addReservationIntent.putExtra("multipleReservationMax",lotacao-totalReservas);
        }else{
            addReservationIntent.putExtra("multipleReservationMax",0);
        }
        startActivityForResult(addReservationIntent, ConstantsNew.ADD_RESERVATION);
    }

    /**
     * Shows a message whose OK restarts this screen; the reservations tab is reopened only when
     * reload is true and tag2 was selected.
     */
    private void showAlertDialogMessageReload(String title, String message, final Boolean reload){
        // create alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymDetailsGroupClasses_ClassesSector.this);
        // set title
        builder.setTitle(title);

        // set dialog message
        builder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        Intent intent = getIntent();
                        finish();
                        if(reload && selectedTab.equals("tag2")){
                            intent.putExtra("openReservationsTab", 1);
                        }else{
                            intent.removeExtra("openReservationsTab");
                        }
                        startActivity(intent);
                    }
                });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();

        // show it
        alertDialog.show();
    }
    /**
     * Shows a message that cannot be cancelled; its OK only closes it.
     */
    private void showAlertDialogMessage(String title, String message){
        // create alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymDetailsGroupClasses_ClassesSector.this);
        // set title
        builder.setTitle(title);

        // set dialog message
        builder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                     }
                });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Decrements one count and rewrites that tab's title. The reservations tab is at index 0 when
     * tag1 was left out and at 1 otherwise, the online tab is taken as the last tab, and the
     * pre-reservations tab is at index 0. With tabs tag1, tag2, tag3 and tag4 there are 4 tabs, so
     * an online removal updates index 3.
     */
    public void updateReservationsNumber(Boolean reserve, Boolean online){
        int tab;
        if(preReserves == 0 && modoPreReserva != 0){
            tab = 0;
        }else{
            tab = 1;
        }
        int tab2 = tabhost.getTabWidget().getTabCount()-1;
        if(reserve){
            if(!online){
                reserves--;
                TextView label = (TextView)tabhost.getTabWidget().getChildAt(tab).findViewById(android.R.id.title);
                label.setText(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_8),reserves));
            }else{
                onlineReserves--;
                TextView label = (TextView)tabhost.getTabWidget().getChildAt(tab2).findViewById(android.R.id.title);
                label.setText(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_10),onlineReserves));
            }
        }else{
            preReserves--;
            TextView label = (TextView)tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
            label.setText(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_7),preReserves));
        }
    }

    /**
     * The waiting-list tab follows the reservations tab: index 1 without tag1, index 2 with it.
     */
    public void updateWaitList(){
        int tab;
        if(preReserves == 0 && modoPreReserva != 0){
            tab = 1;
        }else{
            tab = 2;
        }
        waitList--;
        TextView label = (TextView)tabhost.getTabWidget().getChildAt(tab).findViewById(android.R.id.title);
        label.setText(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_9),waitList));
    }

    /**
     * Posts the item's current confirmadPorProf, so the caller sets the new value first. If the
     * server reports failure, the body cannot be read, or the request fails, the value is flipped
     * back between 0 and 1, a toast appears and the list redraws. For example, an item set from 0
     * to 1 returns to 0.
     */
    public void updateConfirmationStatusOfReserv(ClassReserveItem item) {
        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("idReservasAtividadesGrupo",item.fk_idReservasAtividadeGrupo);
            jsonInput.put("confirmadPorProf",item.confirmadPorProf);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON body is sent as UTF-8 text.
        StringEntity entity = new StringEntity(jsonInput.toString(),"UTF-8");
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE)
                .getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClasses.php?method=updateConfirmationStatusOfReserv",entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }

                /////////////////////////////////////////
                //CASO SEJA ERRO DE TOKEN EXPIRADO
                try {
                    JSONObject json = new JSONObject(stringResponse);

                    if (json.has("status") && (json.getInt("status") < 200 || json.getInt("status") > 299)) {
                        //MUDAR ACCESS TOKEN
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymDetailsGroupClasses_ClassesSector.this);
                        // Every pending item is kept so onTokenChange can resend them all after
                        // the token refresh.
                        requestToReload = 3;
                        itemsToReload.add(item);
                        // One token request serves every pending item.
                        if (itemsToReload.size() == 1)
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymDetailsGroupClasses_ClassesSector.this, getApplicationContext(),progressDialog);
                        return;
                    }
                }
                catch(JSONException e){
                    e.printStackTrace();
                }
                //////////////////////////////////////////////////

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    int res = Integer.parseInt(jsonResponse.getString("successUpdateConfirmationStatusOfReserv"));
                    // A success flag of 1 keeps the value already set locally.
                    if(res == 1) {
                    }else{
                        if(item.confirmadPorProf == 1){
                            item.confirmadPorProf = 0;
                        }else{
                            item.confirmadPorProf = 1;
                        }
                        Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, jsonResponse.getString("message"), Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                    }
                }catch(Exception e){
                    // Covers a missing or non-numeric success flag and a body that is not JSON.
                    if(item.confirmadPorProf == 1){
                        item.confirmadPorProf = 0;
                    }else{
                        item.confirmadPorProf = 1;
                    }
                    Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, R.string.VirtualGymDetailsGroupClasses_ClassesSector_23, Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if(item.confirmadPorProf == 1){
                    item.confirmadPorProf = 0;
                }else{
                    item.confirmadPorProf = 1;
                }
                Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, R.string.VirtualGymDetailsGroupClasses_ClassesSector_23, Toast.LENGTH_SHORT).show();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Posts a reservation of numSocio for this class and date, recording the staff number from
     * preferences as the assigner. observacoes is added only when obs is not null. On success a
     * dialog shows the server's message or a default text, then the screen restarts on the
     * reservations tab. On a failure flag the server's message is shown.
     */
    public void confirmPreReservation(String numSocio, String obs) throws JSONException {
        progressDialog = ProgressDialog.show(VirtualGymDetailsGroupClasses_ClassesSector.this, "", getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_18));
        String success = "successAddReservationOfClientToActivityGroupClasses";
        String message = "messageAddReservationOfClientToActivityGroupClasses";
        String defaultMessage = getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_19);
        String title = getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_20);
        String url = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClasses";
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        //JSON REQUEST
        JSONObject jsonInput = new JSONObject(); //usado

        // Client time is sent with hour precision only, in the device's default time zone.
        SimpleDateFormat DATE_FORMAT_AUX2 = new SimpleDateFormat("yyyy-MM-dd HH");


        // The member number goes out under both numSocio and fk_numSocio.
        jsonInput.put("numSocio",numSocio);
        jsonInput.put("fk_numSocio",numSocio);
        jsonInput.put("data_atividade",dia);
        jsonInput.put("clientDateTime",DATE_FORMAT_AUX2.format(Calendar.getInstance().getTime()));
        jsonInput.put("idFuncionariosAtividadesGrupo",fk_idFuncionariosAtividadesGrupo);
        jsonInput.put("gymName",prefs.getString("ginasioActual",""));
        jsonInput.put("desktop",1);
        jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario",""));
        if(obs != null){
            jsonInput.put("observacoes",obs);
        }
        StringEntity entity = new StringEntity(jsonInput.toString(),"UTF-8");

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE)
                .getString("accessToken", "accessToken");
        final String finalSuccess = success;
        final String finalTitle = title;
        final String finalDefaultMessage = defaultMessage;
        final String finalMessage = message;
        RestClient.postJson( getApplicationContext(), Constants.BASE_URL, url,entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }

                /////////////////////////////////////////
                //CASO SEJA ERRO DE TOKEN EXPIRADO
                try {
                    JSONObject json = new JSONObject(stringResponse);

                    if (json.has("status") && (json.getInt("status") < 200 || json.getInt("status") > 299)) {
                        //MUDAR ACCESS TOKEN
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymDetailsGroupClasses_ClassesSector.this);
                        // Code 4 with the saved arguments makes onTokenChange call this method
                        // again, which builds the body anew with a fresh client time.
                        requestToReload = 4;
                        numSocioToReload = numSocio;
                        obsToReload = obs;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymDetailsGroupClasses_ClassesSector.this, getApplicationContext(),progressDialog);
                        return;
                    }
                }
                catch(JSONException e){
                    e.printStackTrace();
                }
                //////////////////////////////////////////////////

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    int res = Integer.parseInt(jsonResponse.getString(finalSuccess));
                    // On success the dialog is shown, then the activity finishes and relaunches at
                    // once with openReservationsTab, so the reloaded screen opens on the
                    // reservations tab.
                    if(res == 1) {
                        if(jsonResponse.has("message")){
                            showAlertDialogMessage(finalTitle,jsonResponse.getString("message"));
                        }else{
                            showAlertDialogMessage(finalTitle,finalDefaultMessage);
                        }
                        Intent intent = getIntent();
                        finish();
                        intent.putExtra("openReservationsTab", 1);
                        startActivity(intent);
                    }else{
                        // A failure flag shows the text stored under the key named in
                        // finalMessage; if that key is missing, the catch shows the
                        // no-communication dialog instead.
                        showAlertDialogMessage(finalTitle,jsonResponse.getString(finalMessage));
                    }
                }catch(Exception e){
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
            }
        });
    }
    /**
     * A result of 1 replays the request named by requestToReload and then clears the code. Any
     * other result logs the session out: it removes the ListaPlanoTreino singleton and the saved
     * password, opens the login screen with FLAG_ACTIVITY_CLEAR_TOP, and finishes this screen.
     */
    @Override
    public void onTokenChange(Integer res) {
        if(res == 1) {
            if(requestToReload != null){
                if(requestToReload == 1) {
                    getDetailsOfGroupClass();
                }
                if(requestToReload == 3) {
                    // The pending items are copied and the list is emptied before they are resent,
                    // so an item that meets an expired token again starts a new batch and a new
                    // refresh.
                    ArrayList<ClassReserveItem> pending = new ArrayList<ClassReserveItem>(itemsToReload);
                    itemsToReload.clear();
                    for(ClassReserveItem cri : pending){
                        updateConfirmationStatusOfReserv(cri);
                    }
                }
                if(requestToReload == 4) {
                    try {
                        confirmPreReservation(numSocioToReload, obsToReload);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            requestToReload = null;
        }else{
            //Caso não consiga gerar o access token, necessita de voltar a fazer o login
            //Limpar
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // commit writes synchronously, so the password is removed before the login screen
            // starts.
            prefs.edit().remove("password").commit();
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }
    /**
     * One row of any of the four lists. typereturn marks the list: "lista-espera", "reservas",
     * "reservas-live" or "pre-reservas", or it is empty for an unknown modoReserva.
     * confirmadPorProf holds attendance as 0 or 1 and is changed locally before the server
     * confirms. As an inner class, each item keeps a reference to this activity.
     */
    public class ClassReserveItem{
        /**
         * Row selection rather than a record of anything sent: select-all sets it, and both
         * attendance and messaging act on the selected rows.
         */
        public boolean sendNotification = false;
        public boolean hasEntry = false;
        /**
         * Stays empty unless the server sent an entry date other than null.
         */
        public String entryDate = "";
        public String data_registo;
        public String numSocio;
        public String nome;
        /**
         * The loader fills this field and fk_idPreReservasAtividadeGrupo with the same row id;
         * updateConfirmationStatusOfReserv sends this one.
         */
        public String fk_idReservasAtividadeGrupo;
        public String typereturn;
        public String dataBloqueioPreReservasMobile;
        public String fk_idPreReservasAtividadeGrupo;
        public String email;
        public String numeroTelemovel;
        public String hasApp;
        public String fk_idFuncionariosAtividadesGrupo;
        public String dia;
        //status confirmacao
        public int confirmadPorProf;
        public String origin;
        public String funcionarioAtribuidor;
        public String obs;
        public void setDataBloqueioPreReservasMobile(String dataBloqueioPreReservasMobile){
            this.dataBloqueioPreReservasMobile = dataBloqueioPreReservasMobile;
        }

        /**
         * Attendance starts at 0; the loader overwrites it only when the row has confirmadPorProf.
         */
        public ClassReserveItem(String data_registo, String numSocio, String nome, String fk_idReservasAtividadeGrupo, String typereturn, String dataBloqueioPreReservasMobile, String fk_idPreReservasAtividadeGrupo, String fk_idFuncionariosAtividadesGrupo, String dia){
            this.data_registo = data_registo;
            this.numSocio = numSocio;
            this.nome = nome;
            this.fk_idReservasAtividadeGrupo = fk_idReservasAtividadeGrupo;
            this.typereturn = typereturn;
            this.dataBloqueioPreReservasMobile = dataBloqueioPreReservasMobile;
            this.fk_idPreReservasAtividadeGrupo = fk_idPreReservasAtividadeGrupo;
            this.fk_idFuncionariosAtividadesGrupo = fk_idFuncionariosAtividadesGrupo;
            this.dia = dia;
            confirmadPorProf = 0;
        }
    }

    /**
     * Asks for confirmation, then sets attendance. With no checked items the change applies to
     * every item the adapter returns. A separate server update is sent for each item whose state
     * changes. With markAll
     * true the checked list stays empty, so every item is updated.
     */
    private void changePresentStatus(final boolean present, boolean markAll){
        // Without an adapter, nothing is asked and nothing is sent.
        if(adapter != null){
            final ArrayList<ClassReserveItem> checked = new ArrayList<ClassReserveItem>();
            // With markAll true, checked stays empty, and the apply step below walks every item.
            if(!markAll) {
                for (ClassReserveItem cri : adapter.getItems()) {
                    if (cri.sendNotification) {
                        checked.add(cri);
                    }
                }
            }
            // Six messages cover the cases: markAll picks 5 or 6, no selection picks 1 or 2, and a
            // selection picks 3 or 4, the lower number in each pair being the present form.
            String message;
            if(markAll){
                if(present){
                    message = getString(R.string.checkReserves_5);
                }else{
                    message = getString(R.string.checkReserves_6);
                }
            }else{
                if(checked.size()==0){
                    if(present){
                        message = getString(R.string.checkReserves_1);
                    }else{
                        message = getString(R.string.checkReserves_2);
                    }
                }else{
                    if(present){
                        message = getString(R.string.checkReserves_3);
                    }else{
                        message = getString(R.string.checkReserves_4);
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder( VirtualGymDetailsGroupClasses_ClassesSector.this);
            builder.setTitle("");
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(checked.size() == 0){
                        for (ClassReserveItem cri : adapter.getItems()) {
                            // Items already in the target state are skipped: with 10 items of
                            // which 7 are present, marking all present sends 3 requests.
                            if(cri.confirmadPorProf == (present ? 1 : 0)){
                                continue;
                            }
                            if(present){
                                cri.confirmadPorProf = 1;
                            }else{
                                cri.confirmadPorProf = 0;
                            }
                            // The value is set before posting, and
                            // updateConfirmationStatusOfReserv flips it back if the server
                            // refuses.
                            updateConfirmationStatusOfReserv(cri);
                            adapter.notifyDataSetChanged();
                        }
                    }else{
                        // Only the selected items are touched here; the others keep their state.
                        for(ClassReserveItem cri : checked){
                            if(cri.confirmadPorProf == (present ? 1 : 0)){
                                continue;
                            }
                            if(present){
                                cri.confirmadPorProf = 1;
                            }else{
                                cri.confirmadPorProf = 0;
                            }
                            updateConfirmationStatusOfReserv(cri);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog, return to details scene

                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Gathers recipients from the selected items for one channel: member numbers of app users
     * joined with commas, phones and emails joined with semicolons, and for each channel the
     * members who lack it. If no selected member has the chosen contact, that builder stays null,
     * toString throws, and a message is shown instead of sending. When some members lack it, a
     * dialog lists them and lets the user send to the rest.
     */
    private void sendNotificationByType(int type){
        if(adapter != null){
            StringBuilder numbers = null;
            StringBuilder numSociosWithoutNumber = null;
            StringBuilder emails = null;
            StringBuilder numSociosWithoutEmail = null;
            StringBuilder apps = null;
            StringBuilder numSociosWithoutApp = null;
            for(ClassReserveItem cri : adapter.getItems()){
                if(cri.sendNotification){
                    // Only the exact string "1" counts as having the app.
                    if(cri.hasApp.equals("1")){
                        if(apps == null){
                            apps = new StringBuilder();
                            apps.append(cri.numSocio);
                        }else{
                            apps.append(",").append(cri.numSocio);
                        }
                    }else{
                        if(numSociosWithoutApp == null){
                            numSociosWithoutApp = new StringBuilder();
                            numSociosWithoutApp.append(cri.numSocio);
                        }else{
                            numSociosWithoutApp.append(";").append(cri.numSocio);
                        }
                    }

                    // For members 101 and 102 with phones and 103 without, numbers holds the two
                    // phones joined by ";" and numSociosWithoutNumber holds "103".
                    if(!cri.numeroTelemovel.equals("")){
                        if(numbers == null){
                            numbers = new StringBuilder();
                            numbers.append(cri.numeroTelemovel);
                        }else{
                            numbers.append(";").append(cri.numeroTelemovel);
                        }
                    }else{
                        if(numSociosWithoutNumber == null){
                            numSociosWithoutNumber = new StringBuilder();
                            numSociosWithoutNumber.append(cri.numSocio);
                        }else{
                            numSociosWithoutNumber.append(";").append(cri.numSocio);
                        }
                    }
                    if(!cri.email.equals("")){
                        if(emails == null){
                            emails = new StringBuilder();
                            emails.append(cri.email);
                        }else{
                            emails.append(";").append(cri.email);
                        }

                    }else{
                        if(numSociosWithoutEmail == null){
                            numSociosWithoutEmail = new StringBuilder();
                            numSociosWithoutEmail.append(cri.numSocio);
                        }else{
                            numSociosWithoutEmail.append(";").append(cri.numSocio);
                        }
                    }
                }
            }
            String param = "";
            // Only the builder for the chosen type is read; it is null when nobody selected has
            // that contact or when nothing is selected.
            try{
            if(type == 1){
                param = numbers.toString();
            }else if(type == 2){
                param = emails.toString();
            }else if(type == 3){
                // App recipients become a bracketed list such as "[101,102]".
                param = "["+apps.toString()+"]";
            }
            }catch(Exception e){
                showAlertDialogMessage("",getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_24));
                return;
            }

            // Warns only about members who lack the contact of the chosen channel; the missing
            // lists of the other channels are ignored.
            if((numSociosWithoutNumber != null && type == 1) || (numSociosWithoutEmail != null && type == 2) || (numSociosWithoutApp != null && type == 3)){
                AlertDialog.Builder builder = new AlertDialog.Builder( VirtualGymDetailsGroupClasses_ClassesSector.this);
                if(type == 1) {
                    builder.setTitle(R.string.VirtualGymDetailsGroupClasses_ClassesSector_28);
                    builder.setMessage(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_25) + numSociosWithoutNumber);
                }else if(type == 2){
                    builder.setTitle(R.string.VirtualGymDetailsGroupClasses_ClassesSector_29);
                    builder.setMessage(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_26)+numSociosWithoutEmail);
                }else if(type == 3){
                    builder.setTitle(R.string.VirtualGymDetailsGroupClasses_ClassesSector_30);
                    builder.setMessage(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_27)+numSociosWithoutApp);
                }
                builder.setCancelable(false);
                final String finalParam = param;
                // The positive button sends to the members who have the contact; the negative one
                // sends nothing.
                builder.setPositiveButton(R.string.VirtualGymDetailsGroupClasses_ClassesSector_31, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendNotificationByType(type, finalParam);
                    }
                });
                builder.setNegativeButton(R.string.VirtualGymDetailsGroupClasses_ClassesSector_32, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }else{
                sendNotificationByType(type,param);
            }
        }
    }

    /**
     * Hands the recipients to the chosen channel: an SMS intent for 1, an email chooser for 2, and
     * the in-app notification screen for 3. Any other type does nothing.
     */
    private void sendNotificationByType(int type, String param){
        if(type == 1){
            try{
            // The SMS intent is sent when the CALL_PHONE permission is granted; otherwise the
            // permission is asked for and the intent sent once it is granted.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The recipients go into the sms URI separated by semicolons, with an empty message
            // body.
            intent.putExtra("sms_body", ""); // Mensagem vazia
            intent.setData(Uri.parse("sms: "+param)); // Destinatários da mensagem
            NotificationsUtilites.startWithCallPermission(this, intent);
            }catch(Exception e){
                Toast.makeText(getApplicationContext(), R.string.VirtualGymDetailsGroupClasses_ClassesSector_33, Toast.LENGTH_LONG).show();
            }
        }else if(type == 2){
            try{
            // All addresses go into one mailto URI, joined with semicolons; any exception shows a
            // toast instead.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto",param, null));
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }catch(Exception e){
                Toast.makeText(getApplicationContext(), R.string.VirtualGymDetailsGroupClasses_ClassesSector_34, Toast.LENGTH_LONG).show();
            }
        }else if(type == 3){
            // The request type and the recipient list are stored in preferences before the
            // notification screen starts; each putString uses its own edit and a synchronous
            // commit.
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            prefs.edit().putString("TypeOfRequest", "CLIENT").commit();
            prefs.edit().putString("arrayOfClientOrEmployee", param).commit();

            Intent secondActivity = new Intent(getApplicationContext(),VirtualGymNotificationSendNew.class);
            // Its result comes back with SEND_NOTIFICATION_REQUEST_CODE, which onActivityResult
            // does not handle, so nothing follows on return.
            startActivityForResult(secondActivity, ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE);

        }
    }
}
