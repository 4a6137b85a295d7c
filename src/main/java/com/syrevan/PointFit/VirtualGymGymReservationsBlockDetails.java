/*
 * Shows the reservations of one booked time block and lets staff manage them. The block's bounds,
 * gym and reservation type come from the intent extras and are posted to the server, which returns
 * rows that are split into pre-reservations, reservations and entries without a reservation. Each
 * group gets its own tab, backed by a CustomAdapter and shown in one shared ListView. Staff can
 * search and filter, mark presence, block or unblock a client, delete a booking, confirm a
 * pre-reservation, add bookings through another activity, and message checked rows by SMS, email
 * or app notification. When a reply carries a status outside 200–299, the call to repeat is
 * recorded, a new token is requested, and onTokenChange replays that call or returns to login.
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
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.alamkanak.weekview.Reservation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.CircleTransform;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.DinamicFilterDialog;
import com.syrevan.PointFit.library.Filtro;
import com.syrevan.PointFit.library.LayoutUtilities;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.NotificationsUtilites;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.StringUtils;
import com.syrevan.PointFit.library.TipoFiltros;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a TokenObserver only when a request is refused, so onTokenChange is called
 * back only after one of the retry paths below has asked for a new token.
 */
public class VirtualGymGymReservationsBlockDetails extends AppCompatActivity implements TokenObserver {


    /**
     * Block bounds as "yyyy-MM-dd HH:mm:ss" text, taken from the extras and sent unchanged to the
     * server; dateFormatDataBase parses them for the header, and dataInicio is handed back to the
     * caller by finishActivity.
     */
    String dataInicio, dataFim;

    /**
     * Identifiers read from the extras and put into the request bodies and the add-reservation
     * intent; maxLotation is only displayed.
     */
    int fk_idGinasio, maxLotation, idTiposReserva;
    private LinearLayout BarraPrincipal;
    private ProgressDialog progressDialog;
    private TextView textViewDuration, textViewLocation, textViewDate, textViewLotacao;
    private SharedPreferences prefs;
    private SimpleDateFormat dateFormatDataBase, dateFormatDisplay, dateFormatDateDataBase;
    private SimpleDateFormat dateFormatDateDisplay;
    private SimpleDateFormat dateFormatDisplayDayExt;
    private Button buttonRefresh;
    private RelativeLayout relativeLayoutSearch;
    private TabHost tabhost;
    private EditText inputSearch;
    private Button buttonCheckAllAsPresent;
    /**
     * True when the bulk presence button offers "mark as not present", meaning every visible
     * reservation is already present; checkIfCanCheck recomputes it on each tab change and load.
     */
    private Boolean buttonCheckAllAsPresentChecked = false;
    private Button buttonSelectAll;
    /**
     * True after "select all" has set sendNotification on every visible row; it is reset to false
     * on each tab change.
     */
    private Boolean buttonSelectAllChecked = false;
    /**
     * True until the first setTabhostAndAdapter builds the tabs; later loads only rewrite the tab
     * labels, because the TabHost already holds its tabs.
     */
    private boolean setupTabhost = true;
    /**
     * The three lists are cleared and refilled in place by each getRoomBlockDetails. Each
     * CustomAdapter copies the same Reservation objects, so a flag changed through an adapter is
     * also seen through these lists.
     */
    ArrayList<Reservation> listPreReservations;
    ArrayList<Reservation> listReservations;
    ArrayList<Reservation> listEntries;

    /**
     * Rebuilt after every load so that they copy the fresh lists; their numbers 1, 2 and 3 choose
     * which list they copy.
     */
    CustomAdapter customAdapterPreReserves, customAdapterReserves, customAdapterEntries;
    private ListView listReserves;
    /**
     * Mirrors the current tab's tag and chooses the adapter that the bulk actions, search and
     * filter work on; it becomes "tag2" when the pre-reservation tab is left out.
     */
    String selectedTab = "tag1";
    /**
     * Filter definitions built by configFilters and handed to DinamicFilterDialog;
     * CustomAdapter.filter reads dynamicFilter by the keys "presencas" and "entrada" and the
     * option ids 1 and 2.
     */
    private ArrayList<TipoFiltros> allFilters;
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private HashMap<String, Boolean> dynamicSelectAll;
    /**
     * Row counts of the last load, shown in the tab labels, and used to decide whether the
     * pre-reservation and entry tabs exist.
     */
    int reserves, preReserves, entries;
    private SimpleDateFormat dateFormatHourDisplay;
    /**
     * Set just before the search box is cleared by code, so that the text watcher filters at once
     * instead of waiting for the one-second delay.
     */
    boolean statusSearchCanceled = false;
    /**
     * Defaults to 1 and is overwritten from each response before the tabs are built; while it is
     * 1, the pre-reservation tab is shown even with zero rows.
     */
    int modoPreReserva = 1;


    /**
     * Posts searchCallback on the main thread; resetDisconnectTimer and stopDisconnectTimer use it
     * to delay filtering while the user types.
     */
    private Handler searchHandler = new Handler();

    private Runnable searchCallback = new Runnable() {
        @Override
        public void run() {
            filter();
        }
    };

    /**
     * Capacity and current booking count from the extras; their difference caps how many bookings
     * a multiple-reservation request may add.
     */
    int lotacao = 0, totalReservas = 0;
    String descricao;

    /**
     * Must run after setContentView and before anything that touches the views, the progress
     * dialog or the date formats, which are all created here.
     */
    private void importarAssets() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("A carregar dados... Por favor, aguarde.");

        BarraPrincipal = (LinearLayout) findViewById(R.id.BarraPrincipal);
        textViewDuration = (TextView) findViewById(R.id.textViewDuration);
        textViewLocation = (TextView) findViewById(R.id.textViewLocation);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        textViewLotacao = (TextView) findViewById(R.id.textViewLotacao);

        inputSearch = (EditText) findViewById(R.id.inputSearch);
        buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
        relativeLayoutSearch = (RelativeLayout) findViewById(R.id.relativeLayoutSearch);
        tabhost = (TabHost) findViewById(R.id.tabHost2);
        listReserves = (ListView) findViewById(R.id.listReserves);


        // Holds "numFuncionario", the employee number sent with requests, and "accessToken", which
        // is copied into RestClient.currentToken before each call.
        prefs = this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // The database formats parse server and extra values; the display formats build the header
        // and row text. All of them use the device's default locale, so the weekday and month
        // names follow the device language.
        dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd");

        dateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        dateFormatDateDisplay = new SimpleDateFormat("EEEE, dd-MM-yyyy");
        dateFormatHourDisplay = new SimpleDateFormat("HH:mm");
        dateFormatDisplayDayExt = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");


        buttonSelectAll = (Button) findViewById(R.id.buttonSelectAll);
        // The arrow icon is fixed at 12 dp converted to pixels; only the label changes with the
        // state.
        LayoutUtilities.setLeftDrawable(this, buttonSelectAll, R.drawable.down_arrow, LayoutUtilities.dp2px(this, 12));
        buttonSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the flag: a first tap selects every visible row, and the next tap clears
                // them.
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
     * Updates the flag, label and icon, then opens the presence confirmation for the current tab,
     * using the new flag as the target state. With no rows checked, the confirmation covers every
     * visible row; otherwise it covers only the checked ones.
     */
    private void changebuttonCheckAllAsPresent(Boolean adding) {
        buttonCheckAllAsPresentChecked = adding;
        if (buttonCheckAllAsPresentChecked) {
            buttonCheckAllAsPresent.setText(getString(R.string.check_as_not_present_small));
            LayoutUtilities.setLeftDrawable(this, buttonCheckAllAsPresent, R.drawable.exercise_not_completed_ss, LayoutUtilities.dp2px(this, 12));
        } else {
            buttonCheckAllAsPresent.setText(getString(R.string.check_as_present_small));
            LayoutUtilities.setLeftDrawable(this, buttonCheckAllAsPresent, R.drawable.check_2, LayoutUtilities.dp2px(this, 12));
        }

        CustomAdapter adapter = null;
        if (selectedTab.equals("tag1")) {
            adapter = customAdapterPreReserves;
        } else if (selectedTab.equals("tag2")) {
            adapter = customAdapterReserves;
        } else if (selectedTab.equals("tag3")) {
            adapter = customAdapterEntries;
        }
        if (adapter != null) {
            // A true flag means every row is to become present; the second argument false makes
            // changePresentStatus collect the checked rows instead of treating this as a
            // single-row change.
            changePresentStatus(buttonCheckAllAsPresentChecked, false);
        }
    }

    /**
     * Sets sendNotification on every row that is currently visible in the selected tab's adapter.
     * Rows hidden by the search or filter keep their old flag, because getItems returns only the
     * filtered list.
     */
    private void changebuttonSelectAll(Boolean adding) {
        buttonSelectAllChecked = adding;
        if (buttonSelectAllChecked) {
            buttonSelectAll.setText(getString(R.string.remove_selected));
        } else {
            buttonSelectAll.setText(getString(R.string.select_all_label));
        }
        CustomAdapter adapter = null;
        if (selectedTab.equals("tag1")) {
            adapter = customAdapterPreReserves;
        } else if (selectedTab.equals("tag2")) {
            adapter = customAdapterReserves;
        } else if (selectedTab.equals("tag3")) {
            adapter = customAdapterEntries;
        }
        if (adapter != null) {
            List<Reservation> items = adapter.getItems();
            for (Reservation r : items) {
                r.sendNotification = buttonSelectAllChecked;
            }

            // Redraws the rows so that their selection checkboxes show the new flag.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The bulk presence button appears only on the reservations tab. It starts as "mark as not
     * present" when the count of rows with confirmadoPorProf equal to 1 matches the row count. An
     * empty list therefore counts as all present, since 0 equals 0.
     */
    public void checkIfCanCheck() {
        if (tabhost.getCurrentTabTag().equals("tag2")) {
            buttonCheckAllAsPresent.setVisibility(View.VISIBLE);

            CustomAdapter adapter = null;
            if (selectedTab.equals("tag1")) {
                adapter = customAdapterPreReserves;
            } else if (selectedTab.equals("tag2")) {
                adapter = customAdapterReserves;
            } else if (selectedTab.equals("tag3")) {
                adapter = customAdapterEntries;
            }

            int countPresents = 0;
            for (Reservation r : adapter.getItems()) {
                if (r.confirmadoPorProf == 1) {
                    countPresents++;
                }
            }

            if (adapter.getItems().size() == countPresents) {
                buttonCheckAllAsPresentChecked = true;
            } else {
                buttonCheckAllAsPresentChecked = false;
            }
            if (buttonCheckAllAsPresentChecked) {
                buttonCheckAllAsPresent.setText(getString(R.string.check_as_not_present_small));
                LayoutUtilities.setLeftDrawable(this, buttonCheckAllAsPresent, R.drawable.exercise_not_completed_ss, LayoutUtilities.dp2px(this, 12));
            } else {
                buttonCheckAllAsPresent.setText(getString(R.string.check_as_present_small));
                LayoutUtilities.setLeftDrawable(this, buttonCheckAllAsPresent, R.drawable.check_2, LayoutUtilities.dp2px(this, 12));
            }
        } else {
            buttonCheckAllAsPresent.setVisibility(View.GONE);
        }
        // Makes Android call onCreateOptionsMenu again, so that the menu items shown for each tab
        // match the new tab.
        invalidateOptionsMenu();
    }

    /**
     * First called after the first load, because the tab labels and the adapters need the counts
     * and lists. On that first call it builds the tabs and the tab listener; on every call it
     * rebuilds the three adapters, binds the current one and wires the search box.
     */
    private void setTabhostAndAdapter() {

        if (setupTabhost) {
            TabHost.TabSpec ts;
            tabhost.setup();

            // The pre-reservation tab is added when the block runs in pre-reservation mode or
            // already holds pre-reservations; otherwise the first tab is the reservations tab, and
            // selectedTab must point to it.
            if (modoPreReserva == 1 || preReserves != 0) {
                ts = tabhost.newTabSpec("tag1");
                ts.setContent(R.id.tab1);
                ts.setIndicator("Pré-Reservas(" + preReserves + ")");
                tabhost.addTab(ts);
            } else {
                selectedTab = "tag2";
            }


            ts = tabhost.newTabSpec("tag2");
            ts.setContent(R.id.tab2);
            ts.setIndicator("Reservas(" + reserves + ")");
            tabhost.addTab(ts);

            if (entries != 0) {
                // The entry tab reuses the reservations tab's content id, since every tab shows
                // the same ListView with a different adapter.
                ts = tabhost.newTabSpec("tag3");
                ts.setContent(R.id.tab2);
                ts.setIndicator("Entradas Sem Reserva(" + entries + ")");
                tabhost.addTab(ts);
            }


            tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    // Selection is cleared before the switch, because select-all and bulk actions
                    // work on the current adapter's rows.
                    changebuttonSelectAll(false);
                    if (tabId.equals("tag1")) {
                        selectedTab = "tag1";
                    } else if (tabId.equals("tag2")) {
                        selectedTab = "tag2";
                    } else if (tabId.equals("tag3")) {
                        selectedTab = "tag3";
                    }
                    setAdapter();

                    // Clearing the search with the flag set makes the watcher filter the new tab's
                    // adapter at once, with the empty term.
                    statusSearchCanceled = true;
                    inputSearch.setText("");
                    hideKeyboard();
                    checkIfCanCheck();
                }
            });

            setupTabhost = false;
        } else {

            // The tab set is fixed after the first call. Here the first tab is the pre-reservation
            // tab, or the reservations tab when it was left out, and only the first one or two
            // labels are rewritten with the new counts.
            if (modoPreReserva == 1 || preReserves != 0) {
                TextView label = (TextView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
                label.setText("Pré-Reservas(" + preReserves + ")");
                label = (TextView) tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
                label.setText("Reservas(" + reserves + ")");
            } else {
                TextView label = (TextView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
                label.setText("Reservas(" + reserves + ")");
            }

        }
        // New adapters start unfiltered, copying the lists just refilled by getRoomBlockDetails.
        customAdapterPreReserves = new CustomAdapter(1);
        customAdapterReserves = new CustomAdapter(2);
        customAdapterEntries = new CustomAdapter(3);

        setAdapter();
        checkIfCanCheck();
        // Refresh only clears the search: the flag makes the watcher apply the empty term at once
        // and cancel any pending delayed filter.
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusSearchCanceled = true;
                inputSearch.setText("");
                hideKeyboard();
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
                // When the text was cleared by code, filtering happens now and any delayed run is
                // dropped; when the user typed, filtering is postponed until one second after the
                // last change.
                if (statusSearchCanceled) {
                    filter();
                    stopDisconnectTimer();
                } else {
                    resetDisconnectTimer();
                }
                statusSearchCanceled = false;
            }
        });

    }

    /**
     * Unchecks every row of all three lists before binding the adapter of selectedTab, so a
     * selection made on one tab never carries into a send or bulk action on another.
     */
    private void setAdapter() {
        for (Reservation r : listPreReservations) {
            r.sendNotification = false;
        }
        for (Reservation r : listReservations) {
            r.sendNotification = false;
        }
        for (Reservation r : listEntries) {
            r.sendNotification = false;
        }

        if (selectedTab.equals("tag1")) {
            listReserves.setAdapter(customAdapterPreReserves);
        } else if (selectedTab.equals("tag2")) {
            listReserves.setAdapter(customAdapterReserves);
        } else if (selectedTab.equals("tag3")) {
            listReserves.setAdapter(customAdapterEntries);
        }
    }

    /**
     * Each call drops the pending filter and posts a new one 1000 ms later. For example, three
     * keystrokes 300 ms apart lead to a single filter run, one second after the third.
     */
    public void resetDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1 * 1000);
    }

    public void stopDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
    }


    /**
     * getCurrentFocus can return null when no view has focus; the resulting exception is caught
     * and logged, and the keyboard is left as it is.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                this.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defines two filter groups. "presencas" is active from the start, with present (id 1) and
     * absent (id 2) both enabled. "entrada" is inactive, with rows that have an entry (id 1) and
     * rows without one (id 2). With every option on, a group lets all rows through.
     */
    public void configFilters() {
        allFilters = new ArrayList<TipoFiltros>();
        TipoFiltros tipoFiltros = new TipoFiltros(1, getString(R.string.presencas), "presencas");
        tipoFiltros.active = true;
        allFilters.add(tipoFiltros);

        dynamicFilterKeys = new HashMap<>();
        List<Filtro> auxFilters = new ArrayList<Filtro>();
        auxFilters.add(new Filtro(1, getString(R.string.presentes), true));
        auxFilters.add(new Filtro(2, getString(R.string.ausentes), true));
        dynamicFilterKeys.put("presencas", auxFilters);

        dynamicFilter = new HashMap<>();
        HashMap<Integer, Boolean> auxFilters2 = new HashMap<Integer, Boolean>();
        auxFilters2.put(1, true);
        auxFilters2.put(2, true);
        dynamicFilter.put("presencas", auxFilters2);

        dynamicSelectAll = new HashMap<>();
        dynamicSelectAll.put("presencas", true);

        tipoFiltros = new TipoFiltros(2, getString(R.string.entradas), "entrada");
        tipoFiltros.active = false;
        allFilters.add(tipoFiltros);

        auxFilters = new ArrayList<Filtro>();
        auxFilters.add(new Filtro(1, getString(R.string.com_entradas), true));
        auxFilters.add(new Filtro(2, getString(R.string.sem_entradas), true));
        dynamicFilterKeys.put("entrada", auxFilters);

        auxFilters2 = new HashMap<Integer, Boolean>();
        auxFilters2.put(1, true);
        auxFilters2.put(2, true);
        dynamicFilter.put("entrada", auxFilters2);
        dynamicSelectAll.put("entrada", true);

    }

    /**
     * Applies the current search text to the selected tab's adapter only; the other tabs keep
     * their own filtered state until their next filter call.
     */
    private void filter() {
        if (selectedTab.equals("tag1")) {
            customAdapterPreReserves.filter(inputSearch.getText().toString());
        } else if (selectedTab.equals("tag2")) {
            customAdapterReserves.filter(inputSearch.getText().toString());

        } else if (selectedTab.equals("tag3")) {
            customAdapterEntries.filter(inputSearch.getText().toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_group_class);

        // The size bits of screenLayout choose the orientation: large and extra-large screens are
        // locked to landscape, and every other size to portrait.
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Views, formats, progress dialog and filters must exist before the extras are used,
        // because setBarraPrincipal and getRoomBlockDetails rely on them. Without extras no
        // request is sent and the lists stay null.
        importarAssets();
        configFilters();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            dataInicio = extras.getString("dataInicio");
            dataFim = extras.getString("dataFim");
            fk_idGinasio = extras.getInt("fk_idGinasio");
            maxLotation = extras.getInt("maxLotation");
            idTiposReserva = extras.getInt("idTiposReserva");
            descricao = extras.getString("descricao");
            lotacao = extras.getInt("lotacao");
            totalReservas = extras.getInt("totalReservas");
            setBarraPrincipal();

            getRoomBlockDetails();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Gestão de Reservas");
    }

    /**
     * Fills the header: start and end hours as "HH:mm - HH:mm", the spelled-out day taken from
     * dataFim, the location text and the capacity. For example, bounds at 09:00:00 and 10:30:00
     * show "09:00 - 10:30". A parse failure leaves the time and date views unset, but the location
     * and capacity are still written.
     */
    private void setBarraPrincipal() {
        String horaInicio;
        String horaFim;
        String day;
        try {
            horaInicio = dateFormatHourDisplay.format(dateFormatDataBase.parse(dataInicio));
            horaFim = dateFormatHourDisplay.format(dateFormatDataBase.parse(dataFim));
            day = dateFormatDisplayDayExt.format(dateFormatDataBase.parse(dataFim));
            textViewDuration.setText(horaInicio + " - " + horaFim);
            textViewDate.setText(day);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        textViewLocation.setText(descricao);
        textViewLotacao.setText("Lotação: " + maxLotation);
    }

    /**
     * Called again after each invalidateOptionsMenu. On the pre-reservation tab the guest and
     * presence items are hidden; on the reservations tab they are shown; on the entry tab "add
     * reservation" is hidden. Any exception leaves the items in the state the menu resource and
     * the earlier calls gave them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_classes_manage_menu, menu);

        try {

            if (tabhost != null) {
                menu.findItem(R.id.showAddReservation).setVisible(true);
                menu.findItem(R.id.action_filter).setVisible(true);
                if (tabhost.getCurrentTabTag().equals("tag1")) {
                    menu.findItem(R.id.itemAddGuest).setVisible(false);
                    menu.findItem(R.id.itemAddMultipleGuest).setVisible(false);

                    menu.findItem(R.id.checkAsPresent).setVisible(false);
                    menu.findItem(R.id.checkAsNotPresent).setVisible(false);

                } else if (tabhost.getCurrentTabTag().equals("tag2")) {
                    menu.findItem(R.id.itemAddGuest).setVisible(true);
                    menu.findItem(R.id.itemAddMultipleGuest).setVisible(true);

                    menu.findItem(R.id.checkAsPresent).setVisible(true);
                    menu.findItem(R.id.checkAsNotPresent).setVisible(true);

                }

                if (tabhost.getCurrentTabTag().equals("tag3")) {
                    menu.findItem(R.id.showAddReservation).setVisible(false);
                }
            }
        } catch (Exception e) {

        }


        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The boxed id is unboxed in each comparison with an int resource id.
        Integer id = item.getItemId();

        if (id == android.R.id.home) {
            finishActivity();
            return true;
        } else if (id == R.id.itemAddGuest) {

            showAddReservationsDialog(true);
            return true;

        } else if (id == R.id.itemAdd) {

            showAddReservationsDialog(false);
            return true;

        } else if (id == R.id.itemAddMultipleGuest) {

            showAddReservationsDialog(true, true);
            return true;

        } else if (id == R.id.action_search) {
            if (relativeLayoutSearch.getVisibility() == View.VISIBLE) {
                relativeLayoutSearch.setVisibility(View.GONE);
            } else {
                relativeLayoutSearch.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.sendSms) {

            sendNotificationByType(1);

        } else if (id == R.id.sendEmail) {

            sendNotificationByType(2);

        } else if (id == R.id.sendNotification) {

            sendNotificationByType(3);

        } else if (id == R.id.checkAsPresent) {
            changePresentStatus(true, false);
        } else if (id == R.id.checkAsNotPresent) {
            changePresentStatus(false, false);
        } else if (id == R.id.action_filter) {
            // The dialog receives the same filter maps that CustomAdapter.filter reads; its
            // confirm callback calls filter() to apply the current selection.
            new DinamicFilterDialog(confirmInterface, this, dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
        @Override
        public void confirm() {
            filter();
        }
    };

    /**
     * Sends back navigation through finishActivity, so the caller always gets the result code and
     * dataInicio.
     */
    @Override
    public void onBackPressed() {
        finishActivity();
    }

    /**
     * Starts as "no reload" and switches to the reload code after a pre-reservation is confirmed,
     * a booking is deleted or one is added, telling the caller that the block changed.
     */
    int activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_NO_RELOAD;

    private void finishActivity() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("dataInicio", dataInicio);

        setResult(activityResult, resultIntent);
        finish();
    }

    /**
     * Loads the block from the server and rebuilds the whole screen from the reply. The lists are
     * cleared in place, or created on the first call. The current adapters hold their own copies,
     * so they keep showing old rows until setTabhostAndAdapter replaces them.
     */
    private void getRoomBlockDetails() {
        if (listPreReservations == null) {
            listPreReservations = new ArrayList<Reservation>();
        } else {
            listPreReservations.clear();
        }
        if (listReservations == null) {
            listReservations = new ArrayList<Reservation>();
        } else {
            listReservations.clear();
        }
        if (listEntries == null) {
            listEntries = new ArrayList<Reservation>();
        } else {
            listEntries.clear();
        }
        if (listStartDates == null) {
            listStartDates = new ArrayList<>();
        } else {
            listStartDates.clear();
        }

        // Stays visible until the reply arrives. It is dismissed at the start of onSuccess, or
        // handed to the token generator when a refresh is needed.
        progressDialog.show();

        JSONObject jsonInput = new JSONObject();

        try {
            jsonInput.put("dataInicio", dataInicio);
            jsonInput.put("dataFim", dataFim);
            jsonInput.put("fk_idGinasio", fk_idGinasio);
            jsonInput.put("fk_idTiposReserva", idTiposReserva);
            // An employee number missing from the preferences is sent as an empty string.
            jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        // The token is read from the preferences on each call, so a token saved by a refresh is
        // used by the next request; when none is stored, the literal default is sent.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=getRoomBlockDetails", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();
                String stringResponse = "";


                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // A reply without "status" goes straight to parsing. A status outside 200–299,
                    // for example 401, records request 1 for onTokenChange to repeat and asks for
                    // a new token.
                    if (jsonResponse.has("status")) {
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            //access DENIED - GENERATE NEW TOKEN

                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // The success flag arrives as text; "1" means success. Any other value shows
                    // the server's title and message. A missing key or non-numeric text falls to
                    // the outer catch, which shows the generic no-communication dialog.
                    int res = Integer.parseInt(jsonResponse.getString("successGetRoomBlockDetails"));
                    if (res == 1) {
                        int idReservasTipoHorario;
                        int idPreReservasTipoHorario;


                        JSONArray reservations = new JSONArray();
                        if (jsonResponse.has("getRoomBlockDetails")) {
                            JSONObject getRoomBlockDetails = jsonResponse.getJSONObject("getRoomBlockDetails");
                            // Read before the tabs are built, because it decides whether the
                            // pre-reservation tab exists.
                            modoPreReserva = getRoomBlockDetails.getInt("modoPreReserva");
                            if (getRoomBlockDetails.has("reservations")) {
                                reservations = getRoomBlockDetails.getJSONArray("reservations");
                            }
                        }

                        // Each row is sorted by its two ids. A non-zero pre-reservation id adds it
                        // to the pre-reservations, a non-zero reservation id adds it to the
                        // reservations, and both ids at zero make it an entry. A row with both ids
                        // non-zero becomes two separate Reservation objects, one in each list.
                        for (int i = 0; i < reservations.length(); i++) {
                            JSONObject row = reservations.getJSONObject(i);
                            idPreReservasTipoHorario = row.getInt("idPreReservasTipoHorario");
                            idReservasTipoHorario = row.getInt("idReservasTipoHorario");

                            Date start = null, end = null, regist = null;
                            // The registration date is parsed first, so when start and end are
                            // both set, regist is set too. A row whose start or end fails to parse
                            // is skipped entirely.
                            try {
                                regist = dateFormatDataBase.parse(row.getString("data_registo"));
                                start = dateFormatDataBase.parse(row.getString("data_reserva"));
                                end = dateFormatDataBase.parse(row.getString("dataFimReserva"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }


                            if (start != null && end != null) {
                                // Whole minutes between the start and end times, with leftover
                                // seconds dropped by integer division; for example, a start at
                                // 18:00 and an end at 19:30 gives 90.
                                int minutes = (int) ((end.getTime() - start.getTime()) / (1000 * 60));

                                Calendar calStart = new GregorianCalendar();
                                calStart.setTime(start);

                                Calendar calEnd = new GregorianCalendar();
                                calEnd.setTime(end);

                                Calendar calRegist = new GregorianCalendar();
                                calRegist.setTime(regist);

                                if (idPreReservasTipoHorario != 0) {
                                    Reservation reservation = new Reservation(calStart, calEnd, minutes, 0, 0, 0);
                                    reservation.definitive = false;
                                    reservation.id = idPreReservasTipoHorario;
                                    reservation.fk_numSocio = row.getInt("fk_numSocio");
                                    reservation.nome = row.getString("nome");
                                    reservation.dataBloqueioPreReservasMobile = row.getString("dataBloqueioPreReservasMobile");
                                    reservation.email = row.getString("email");
                                    reservation.numeroTelemovel = row.getString("numeroTelemovel");
                                    reservation.hasApp = row.getString("hasApp");
                                    // Optional fields. An empty assigning employee stays unset, so
                                    // getView hides that line, and an entryDate holding the text
                                    // "null" is ignored, keeping the field's default.
                                    if (row.has("observacoes"))
                                        reservation.obs = row.getString("observacoes");
                                    if (row.has("origem"))
                                        reservation.origin = row.getString("origem");
                                    if (row.has("funcionarioAtribuidor"))
                                        if (!row.getString("funcionarioAtribuidor").equals(""))
                                            reservation.funcionarioAtribuidor = row.getString("funcionarioAtribuidor");
                                    if (row.has("hasEntry")) {
                                        if (row.getInt("hasEntry") == 1) {
                                            reservation.hasEntry = true;
                                        }
                                    }
                                    if (row.has("entryDate")) {
                                        if (!row.getString("entryDate").equals("null")) {
                                            reservation.entryDate = row.getString("entryDate");
                                        }
                                    }
                                    // Sent as text and parsed here; a non-integer value throws and
                                    // sends the whole reply to the generic error dialog.
                                    reservation.confirmadoPorProf = Integer.parseInt(row.getString("confirmadoPorProf"));
                                    reservation.regist = calRegist;
                                    listPreReservations.add(reservation);

                                }
                                if (idReservasTipoHorario != 0) {
                                    Reservation reservation = new Reservation(calStart, calEnd, minutes, 0, 0, 0);
                                    reservation.definitive = true;
                                    reservation.id = idReservasTipoHorario;
                                    reservation.fk_numSocio = row.getInt("fk_numSocio");
                                    reservation.nome = row.getString("nome");
                                    reservation.dataBloqueioPreReservasMobile = row.getString("dataBloqueioPreReservasMobile");
                                    reservation.email = row.getString("email");
                                    reservation.numeroTelemovel = row.getString("numeroTelemovel");
                                    reservation.hasApp = row.getString("hasApp");
                                    if (row.has("observacoes"))
                                        reservation.obs = row.getString("observacoes");
                                    if (row.has("origem"))
                                        reservation.origin = row.getString("origem");
                                    if (row.has("funcionarioAtribuidor"))
                                        if (!row.getString("funcionarioAtribuidor").equals(""))
                                            reservation.funcionarioAtribuidor = row.getString("funcionarioAtribuidor");

                                    if (row.has("hasEntry")) {
                                        if (row.getInt("hasEntry") == 1) {
                                            reservation.hasEntry = true;
                                        }
                                    }
                                    if (row.has("entryDate")) {
                                        if (!row.getString("entryDate").equals("null")) {
                                            reservation.entryDate = row.getString("entryDate");
                                        }
                                    }
                                    reservation.confirmadoPorProf = Integer.parseInt(row.getString("confirmadoPorProf"));
                                    reservation.regist = calRegist;
                                    listReservations.add(reservation);
                                }


                                if (idReservasTipoHorario == 0 && idPreReservasTipoHorario == 0) {
                                    Reservation reservation = new Reservation(calStart, calEnd, minutes, 0, 0, 0);
                                    reservation.entrie = true;
                                    // An entry has no booking id, so its id is 0; its remove,
                                    // block and confirm buttons are hidden in getView.
                                    reservation.id = idReservasTipoHorario;
                                    reservation.fk_numSocio = row.getInt("fk_numSocio");
                                    reservation.nome = row.getString("nome");
                                    reservation.dataBloqueioPreReservasMobile = row.getString("dataBloqueioPreReservasMobile");
                                    reservation.email = row.getString("email");
                                    reservation.numeroTelemovel = row.getString("numeroTelemovel");
                                    reservation.hasApp = row.getString("hasApp");
                                    if (row.has("observacoes"))
                                        reservation.obs = row.getString("observacoes");
                                    if (row.has("origem"))
                                        reservation.origin = row.getString("origem");
                                    if (row.has("funcionarioAtribuidor"))
                                        if (!row.getString("funcionarioAtribuidor").equals(""))
                                            reservation.funcionarioAtribuidor = row.getString("funcionarioAtribuidor");

                                    if (row.has("hasEntry")) {
                                        if (row.getInt("hasEntry") == 1) {
                                            reservation.hasEntry = true;
                                        }
                                    }
                                    if (row.has("entryDate")) {
                                        if (!row.getString("entryDate").equals("null")) {
                                            reservation.entryDate = row.getString("entryDate");
                                        }
                                    }
                                    reservation.confirmadoPorProf = Integer.parseInt(row.getString("confirmadoPorProf"));
                                    reservation.regist = calRegist;
                                    listEntries.add(reservation);
                                }

                            }
                        }


                        // The block's slot start times, stored as "HH:mm" text in listStartDates
                        // and passed to the add-reservation screen; a slot whose start fails to
                        // parse is skipped silently.
                        JSONArray blockDetails = new JSONArray();
                        if (jsonResponse.has("getRoomBlockDetails")) {
                            JSONObject getRoomBlockDetails = jsonResponse.getJSONObject("getRoomBlockDetails");
                            if (getRoomBlockDetails.has("blockDetails")) {
                                blockDetails = getRoomBlockDetails.getJSONArray("blockDetails");
                            }
                        }


                        for (int i = 0; i < blockDetails.length(); i++) {
                            JSONObject row = blockDetails.getJSONObject(i);
                            try {
                                listStartDates.add(dateFormatHourDisplay.format(dateFormatDataBase.parse(row.getString("start"))));
                            } catch (Exception e) {
                            }
                        }

                        // Counted only after all rows are sorted; setTabhostAndAdapter uses these
                        // counts for the labels and for choosing which tabs to show.
                        preReserves = listPreReservations.size();
                        reserves = listReservations.size();
                        entries = listEntries.size();


                        setTabhostAndAdapter();
                    } else {
                        showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }


    /**
     * Turns a pre-reservation into a definitive booking (modoReserva 2), skipping the server's
     * timing check. The end is the start plus the duration: date "yyyy-MM-dd", hour "HH:mm" and
     * ":00" are parsed, then duration minutes are added. For example, a start at 18:30 with 45
     * minutes gives an end at 19:15:00. If that text cannot be parsed, nothing is sent.
     */
    public void confirmPreReservation(int fk_numSocio, String date, String hour, int fk_idOpcoesReserva, int duration, String obs) {

        String success = "successAddGenericReservation";
        String url = "apiCalendarAndSchedule.php?method=addGenericReservation";

        // Replaces the shared dialog field, so the dismiss calls made later by getRoomBlockDetails
        // act on this dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait_please_label));
        progressDialog.show();


        String data_reserva = date + " " + hour;

        String dataFimReserva;
        Calendar calendarAux = Calendar.getInstance();
        try {
            calendarAux.setTime(dateFormatDataBase.parse(data_reserva + ":00"));
        } catch (ParseException e1) {
            return;
        }

        calendarAux.add(Calendar.MINUTE, duration);
        dataFimReserva = dateFormatDataBase.format(calendarAux.getTime());

        JSONObject jsonInput = new JSONObject();
        JSONObject jsonInputAux = new JSONObject();

        try {
            jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
            jsonInput.put("fk_numSocio", fk_numSocio);
            jsonInput.put("fk_idGinasio", fk_idGinasio);
            jsonInput.put("ignoreTimingValidation", 1);
            jsonInput.put("modoReserva", 2);
            jsonInput.put("data_reserva", data_reserva);
            jsonInput.put("dataFimReserva", dataFimReserva);
            jsonInput.put("fk_idTiposReserva", idTiposReserva);
            jsonInput.put("fk_idOpcoesReserva", fk_idOpcoesReserva);
            if (obs != null) {
                jsonInput.put("observacoes", obs);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        String finalSuccess = success;
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {

                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // A missing or non-numeric success key leads to the catch. Otherwise the
                    // server's title and message are shown, and the block is marked changed and
                    // reloaded whatever the flag's value.
                    Integer res = Integer.parseInt(jsonResponse.getString(finalSuccess));

                    String title = jsonResponse.getString("title");
                    String message = jsonResponse.getString("message");

                    showAlertDialogMessage(title, message);

                    progressDialog.dismiss();

                    activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD;
                    getRoomBlockDetails();

                } catch (Exception e) {

                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismiss();

                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismiss();

            }
        });
    }

    /**
     * Lifts a client's block on making pre-reservations with a GET carrying the member number. On
     * success the block is reloaded, and that reload dismisses the progress dialog. A refused
     * token records request 6 with the reservation so that it can be repeated.
     */
    private void desbloquearClienteServico(final Reservation r) {
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("fk_numSocio", r.fk_numSocio);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGroupClasses.php?method=removeBlockClientMakePreReservationsToGroupClasses", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";


                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")) {
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            //access DENIED - GENERATE NEW TOKEN

                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                            requestToReload = 6;
                            itemToReload = r;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);

                    // getInt accepts the flag as a number or as numeric text; a missing key throws
                    // JSONException, which is handled below.
                    Integer res = jsonResponse.getInt("successRemoveBlockClientMakePreReservationsToGroupClasses");

                    if (res == 1) {
                        getRoomBlockDetails();
                    } else {
                        progressDialog.dismiss();
                        showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Sends a presence change that the caller has already applied to the Reservation and to the
     * screen. It shows no progress dialog, so the list stays usable. A refused reply or transport
     * failure flips the value back through revertConfirmOperation; a refused token records request
     * 2 with the item.
     */
    private void updateConfirmationStatusOfReservation(final Reservation item) {
        JSONObject jsonInput = new JSONObject();

        try {
            jsonInput.put("idReservasTipoHorario", item.id);
            jsonInput.put("confirmadoPorProf", item.confirmadoPorProf);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=updateConfirmationStatusOfReservation", entity, new AsyncHttpResponseHandler() {
            @Override

            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";


                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")) {
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            //access DENIED - GENERATE NEW TOKEN
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                            requestToReload = 2;
                            itemToReload = item;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    int res = Integer.parseInt(jsonResponse.getString("successUpdateConfirmationStatusOfReservation"));

                    if (res != 1) {
                        revertConfirmOperation(jsonResponse.getString("message"), item);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    revertConfirmOperation("Lamentamos, mas não foi possivel realizar a operação.", item);

                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                revertConfirmOperation("Lamentamos, mas não foi possivel realizar a operação.", item);
            }
        });
    }

    /**
     * Flips confirmadoPorProf back to the value it had before the rejected change and shows the
     * message briefly. Only the reservations adapter is refreshed, because presence checkboxes are
     * visible only on definitive bookings.
     */
    public void revertConfirmOperation(String message, Reservation item) {
        if (item.confirmadoPorProf == 1) {
            item.confirmadoPorProf = 0;
        } else {
            item.confirmadoPorProf = 1;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        customAdapterReserves.notifyDataSetChanged();
    }

    /**
     * Blocks a client from making pre-reservations for i days; the block dialog offers 7, 15 or
     * 30. A refused token records request 4 together with the reservation and the day count, since
     * the retry needs both.
     */
    private void bloquearClienteServico(final Reservation r, final int i) {

        JSONObject params = new JSONObject();
        StringEntity entity = null;
        try {
            params.put("periodInDays", i);
            params.put("fk_numSocio", r.fk_numSocio);

            entity = new StringEntity(params.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClasses.php?method=blockClientMakePreReservationsToGroupClasses", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();
                String stringResponse = "";


                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")) {
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            //access DENIED - GENERATE NEW TOKEN
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                            requestToReload = 4;
                            itemToReload = r;
                            durationToReload = i;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    int success = Integer.parseInt(jsonResponse.getString("successBlockClientMakePreReservationsToGroupClasses"));

                    if (success == 1) {
                        // A reload replaces the adapters, so the row's block or unblock buttons
                        // are redrawn from the new dataBloqueioPreReservasMobile value.
                        getRoomBlockDetails();
                    } else {
                        showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }

        });
    }

    /**
     * Asks before deleting. Definitive bookings and pre-reservations use different message texts,
     * each filled with the member number. Only "yes" goes on to the request.
     */
    public void deleteReservation(final Reservation r) {
        AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
        if (r.definitive) {
            deleteBuilder.setMessage(String.format(this.getApplicationContext().getString(R.string.CustomListViewUserReserveAdapter_8), String.valueOf(r.fk_numSocio)));
        } else {
            deleteBuilder.setMessage(String.format(this.getApplicationContext().getString(R.string.CustomListViewUserReserveAdapter_9), String.valueOf(r.fk_numSocio)));
        }
        deleteBuilder.setCancelable(true);
        deleteBuilder.setPositiveButton(this.getApplicationContext().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteReservationAux(r);
                    }
                });

        deleteBuilder.setNegativeButton(this.getApplicationContext().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog deleteAlert = deleteBuilder.create();
        deleteAlert.show();
    }

    /**
     * Deletes a booking by id. modoReserva 2 tells the server it is a definitive booking and 1 a
     * pre-reservation. On success the caller is marked for reload and the block is reloaded; a
     * refused token records request 5.
     */
    public void deleteReservationAux(final Reservation r) {

        JSONObject jsonInput = new JSONObject();
        try {
            JSONObject jsonInputAux = new JSONObject();
            jsonInputAux.put("id", r.id);

            jsonInput.put("reservationData", jsonInputAux);

            if (r.definitive) {
                jsonInput.put("modoReserva", 2);
            } else {
                jsonInput.put("modoReserva", 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
        progressDialog.show();

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=deleteRoomReservation", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";


                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")) {
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            //access DENIED - GENERATE NEW TOKEN

                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                            requestToReload = 5;
                            itemToReload = r;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    int res = Integer.parseInt(jsonResponse.getString("successDeleteRoomReservation"));
                    if (res == 1) {
                        activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD;
                        getRoomBlockDetails();
                    } else {

                        String title = jsonResponse.getString("title");
                        String message = jsonResponse.getString("message");

                        showAlertDialogMessage(title, message);
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Single-booking shortcut; the maximum sent is 0.
     */
    public void showAddReservationsDialog(Boolean guest) {
        showAddReservationsDialog(guest, false);
    }

    /**
     * Opens the add-reservation screen with the block's context and a title chosen by tab. The tab
     * value sent is "tag2" on the reservations tab and "tag1" on every other tab. For a multiple
     * booking the maximum is capacity minus existing bookings: a capacity of 20 with 14 booked
     * allows 6. The result comes back in onActivityResult.
     */
    public void showAddReservationsDialog(Boolean guest, Boolean multipleReservation) {

        Intent addReservationIntent = new Intent(this.getApplicationContext(), AddReservationActivity.class);

        String tabhostAux = "tag1";
        if (tabhost.getCurrentTabTag().equals("tag1")) {
            addReservationIntent.putExtra("getSupportActionBarName", getString(R.string.add_reservation_menu_title_2));
        } else if (tabhost.getCurrentTabTag().equals("tag2")) {
            addReservationIntent.putExtra("getSupportActionBarName", getString(R.string.add_reservation_menu_title));
            tabhostAux = "tag2";
        }
        addReservationIntent.putExtra("type", "GENERICRESERVES");

        String data = "";
        try {
            // The date is shown in the "EEEE, dd-MM-yyyy" form; a parse failure sends an empty
            // string.
            data = dateFormatDateDisplay.format(dateFormatDataBase.parse(dataInicio));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        addReservationIntent.putExtra("data", data);
        addReservationIntent.putExtra("guest", guest);
        addReservationIntent.putExtra("listStartDates", listStartDates);
        addReservationIntent.putExtra("dataInicio", dataInicio);
        addReservationIntent.putExtra("fk_idGinasio", fk_idGinasio);
        addReservationIntent.putExtra("idTiposReserva", idTiposReserva);
        addReservationIntent.putExtra("tabhost", tabhostAux);

        addReservationIntent.putExtra("multipleReservation", multipleReservation);
        if (multipleReservation)
            addReservationIntent.putExtra("multipleReservationMax", lotacao - totalReservas);
        else
            addReservationIntent.putExtra("multipleReservationMax", 0);
        startActivityForResult(addReservationIntent, ConstantsNew.ADD_RESERVATION);

    }


    /**
     * Refilled by each load with the block's slot start times as "HH:mm"; as an ArrayList of
     * strings, it can be put straight into an intent extra.
     */
    ArrayList<String> listStartDates;


    /**
     * The OK button has an empty handler; the dialog still closes when it is pressed.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymGymReservationsBlockDetails.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * The token singleton, fetched and observed again in each retry path before a new token is
     * requested.
     */
    private Subject mAccessTokenUtilities;

    /**
     * A result of 1 means the new token is ready, and the recorded call is repeated. Request 5
     * reopens the delete confirmation rather than deleting directly. requestToReload is cleared
     * afterwards, so a second notification repeats nothing. Any other result clears the
     * training-plan singleton, removes the stored password, opens the login screen above a cleared
     * stack and closes this activity.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getRoomBlockDetails();
                } else if (requestToReload == 2 && itemToReload != null) {
                    updateConfirmationStatusOfReservation(itemToReload);
                    itemToReload = null;
                } else if (requestToReload == 4 && itemToReload != null && durationToReload != null) {
                    bloquearClienteServico(itemToReload, durationToReload);
                    itemToReload = null;
                    durationToReload = null;
                } else if (requestToReload == 5 && itemToReload != null) {
                    deleteReservation(itemToReload);
                    itemToReload = null;
                } else if (requestToReload == 6 && itemToReload != null) {
                    desbloquearClienteServico(itemToReload);
                    itemToReload = null;
                }
                requestToReload = null;
            }
        } else {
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
     * Only one pending retry is kept; a second refused call before the token refresh overwrites
     * the first call's code, item and duration.
     */
    private  Integer requestToReload = null;
    private Reservation itemToReload = null;
    private Integer durationToReload = null;

    private void changePresentStatus(boolean todos, final boolean justOne) {

        CustomAdapter adapter = null;
        if (selectedTab.equals("tag1")) {
            adapter = customAdapterPreReserves;
        } else if (selectedTab.equals("tag2")) {
            adapter = customAdapterReserves;
        } else if (selectedTab.equals("tag3")) {
            adapter = customAdapterEntries;
        }
        if (adapter != null) {

            final ArrayList<Reservation> checked = new ArrayList<>();

            if (!justOne) {
                for (Reservation reservation : adapter.getItems()) {
                    if (reservation.sendNotification) {
                        checked.add(reservation);
                    }
                }
            }

            String message;


            // Six message texts cover single-row, all-rows and checked-rows cases, each in a
            // present and an absent form.
            if (justOne) {
                if (todos) {
                    message = getString(R.string.checkReserves_5);
                } else {
                    message = getString(R.string.checkReserves_6);
                }
            } else if (checked.size() == 0) {
                if (todos) {
                    message = getString(R.string.checkReserves_1);
                } else {
                    message = getString(R.string.checkReserves_2);
                }
            } else {
                if (todos) {
                    message = getString(R.string.checkReserves_3);
                } else {
                    message = getString(R.string.checkReserves_4);
                }
            }


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage(message);
            // The dialog cannot be dismissed by touching outside it, so the user must choose yes
            // or no.
            builder.setCancelable(false);
            final CustomAdapter finalAdapter = adapter;
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    // One request is sent per row; for example, 12 visible rows lead to 12
                    // separate updates. Each row's value is set first, so the list shows the new
                    // state while the requests run.
                    if (checked.size() == 0) {
                        for (Reservation r : finalAdapter.getItems()) {
                            if (todos) {
                                r.confirmadoPorProf = 1;
                            } else {
                                r.confirmadoPorProf = 0;
                            }
                            updateConfirmationStatusOfReservation(r);
                            finalAdapter.notifyDataSetChanged();
                        }
                    } else {
                        for (Reservation r : checked) {
                            if (todos) {
                                r.confirmadoPorProf = 1;
                            } else {
                                r.confirmadoPorProf = 0;
                            }

                            updateConfirmationStatusOfReservation(r);
                            finalAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

    }


    /**
     * Gathers contacts from the rows checked in the current tab. App members are joined with
     * commas so that type 3 can wrap them as "[12,34]"; phone numbers, emails and the member
     * numbers missing each channel are joined with semicolons. For example, member 12 with the app
     * and member 34 without it give "[12]" for type 3, and 34 is listed as missing.
     */
    private void sendNotificationByType(final int type) {

        CustomAdapter adapter = null;
        if (selectedTab.equals("tag1")) {
            adapter = customAdapterPreReserves;
        } else if (selectedTab.equals("tag2")) {
            adapter = customAdapterReserves;
        } else if (selectedTab.equals("tag3")) {
            adapter = customAdapterEntries;
        }

        if (adapter != null) {

            StringBuilder apps = null;
            StringBuilder emails = null;
            StringBuilder numbers = null;

            StringBuilder numSociosWithoutApp = null;
            StringBuilder numSociosWithoutEmail = null;
            StringBuilder numSociosWithoutNumber = null;

            for (Reservation r : adapter.getItems()) {
                if (r.sendNotification) {
                    // hasApp is compared as the text "1"; any other value puts the member in the
                    // no-app list.
                    if (r.hasApp.equals("1")) {
                        if (apps == null) {
                            apps = new StringBuilder();
                            apps.append(r.fk_numSocio);
                        } else {
                            apps.append(",").append(r.fk_numSocio);
                        }
                    } else {
                        if (numSociosWithoutApp == null) {
                            numSociosWithoutApp = new StringBuilder();
                            numSociosWithoutApp.append(r.fk_numSocio);
                        } else {
                            numSociosWithoutApp.append(";").append(r.fk_numSocio);
                        }
                    }

                    if (!r.numeroTelemovel.equals("")) {
                        if (numbers == null) {
                            numbers = new StringBuilder();
                            numbers.append(r.numeroTelemovel);
                        } else {
                            numbers.append(";").append(r.numeroTelemovel);
                        }
                    } else {
                        if (numSociosWithoutNumber == null) {
                            numSociosWithoutNumber = new StringBuilder();
                            numSociosWithoutNumber.append(r.fk_numSocio);
                        } else {
                            numSociosWithoutNumber.append(";").append(r.fk_numSocio);
                        }
                    }

                    if (!r.email.equals("")) {
                        if (emails == null) {
                            emails = new StringBuilder();
                            emails.append(r.email);
                        } else {
                            emails.append(";").append(r.email);
                        }
                    } else {
                        if (numSociosWithoutEmail == null) {
                            numSociosWithoutEmail = new StringBuilder();
                            numSociosWithoutEmail.append(r.fk_numSocio);
                        } else {
                            numSociosWithoutEmail.append(";").append(r.fk_numSocio);
                        }
                    }
                }
            }

            // A channel with no qualifying checked row leaves its builder null, so toString
            // throws. The catch turns this into the "no client available" message, which also
            // covers the case where no row is checked.
            String param = "";
            try {
                if (type == 1) {
                    param = numbers.toString();
                } else if (type == 2) {
                    param = emails.toString();
                } else if (type == 3) {
                    param = "[" + apps.toString() + "]";
                }
            } catch (Exception e) {
                showAlertDialogMessage("", "Nenhum dos clientes está disponivel para esse tipo de notificação");
                return;
            }


            // && binds before ||, so each pair checks that the missing list belongs to the chosen
            // channel. When it does, the user confirms before the message goes only to the members
            // who have that channel.
            if (numSociosWithoutNumber != null && type == 1 || numSociosWithoutEmail != null && type == 2 || numSociosWithoutApp != null && type == 3) {
                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);

                if (type == 1) {
                    confirmBuilder.setTitle("Enviar SMS");
                    confirmBuilder.setMessage("Os seguintes sócios não têm numero de telefone associado:\n" + numSociosWithoutNumber);
                } else if (type == 2) {
                    confirmBuilder.setTitle("Enviar EMAIL");
                    confirmBuilder.setMessage("Os seguintes sócios não têm email associado:\n" + numSociosWithoutEmail);
                } else if (type == 3) {
                    confirmBuilder.setTitle("Enviar notificação");
                    confirmBuilder.setMessage("Os seguintes sócios não têm conta na aplicação:\n" + numSociosWithoutApp);
                }

                confirmBuilder.setCancelable(false);
                final String finalParam = param;
                confirmBuilder.setPositiveButton("Enviar mesmo assim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        sendNotificationByType(type, finalParam);
                    }
                });
                confirmBuilder.setNegativeButton("Não enviar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                confirmBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                AlertDialog alertDialog = confirmBuilder.create();

                alertDialog.show();
            } else {
                sendNotificationByType(type, param);
            }
        }

    }

    /**
     * Hands the joined contacts to the matching channel. SMS opens a "sms:" view intent through
     * the CALL_PHONE permission helper. Email opens a chooser for a mailto intent. App
     * notifications store the request type and member list in preferences, then open the
     * notification screen.
     */
    private void sendNotificationByType(int type, String param) {
        if (type == 1) {
            try {
                // The SMS intent is started when CALL_PHONE is granted; otherwise the permission
                // is asked for and the intent started once it is granted.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("sms_body", "");
                intent.setData(Uri.parse("sms: " + param));
                NotificationsUtilites.startWithCallPermission(this, intent);
            } catch (Exception e) {
                Toast.makeText(this.getApplicationContext(), "Não é possível enviar sms através deste dispositivo", Toast.LENGTH_LONG).show();
            }
        } else if (type == 2) {
            try {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", param, null));
                startActivity(Intent.createChooser(intent, "Send email..."));
            } catch (Exception e) {
                Toast.makeText(this.getApplicationContext(), "Não é possível enviar email através deste dispositivo", Toast.LENGTH_LONG).show();
            }
        } else if (type == 3) {
            SharedPreferences prefs = this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

            // commit writes synchronously, so both values are stored before the notification
            // screen starts and reads them.
            prefs.edit().putString("TypeOfRequest", "CLIENT").commit();
            prefs.edit().putString("arrayOfClientOrEmployee", param).commit();

            Intent secondActivity = new Intent(this.getApplicationContext(), VirtualGymNotificationSendNew.class);
            startActivityForResult(secondActivity, ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An SMS or call that waited for CALL_PHONE starts once it is granted
        NotificationsUtilites.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Only an add-reservation result with the reload code marks the caller for reload and fetches
     * the block again; other results, such as from the notification screen, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ConstantsNew.ADD_RESERVATION && resultCode == ConstantsNew.ADD_RESERVATION_RELOAD) {
            activityResult = ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD;
            getRoomBlockDetails();
        }
    }


    /**
     * Backs one tab. allItems is a fixed copy of the chosen list made at construction, and items
     * is the filtered subset the ListView shows. Both hold the activity's Reservation objects, so
     * checkbox and presence changes are shared with the lists.
     */
    class CustomAdapter extends BaseAdapter {

        ArrayList<Reservation> items = new ArrayList<>();
        ArrayList<Reservation> allItems = new ArrayList<>();

        LayoutInflater inflater;

        public CustomAdapter(int type) {

            // Type 1 copies the pre-reservations, 2 the reservations and 3 the entries; the lists
            // must be filled before the adapter is built.
            if (type == 1) {
                items.addAll(listPreReservations);
            } else if (type == 2) {
                items.addAll(listReservations);
            } else if (type == 3) {
                items.addAll(listEntries);
            }

            allItems.addAll(items);

            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Reservation getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row's position in the filtered list, so it changes whenever the filter
            // changes.
            return position;
        }

        /**
         * Returns the live filtered list; the bulk actions and sends iterate it, so they only ever
         * see visible rows.
         */
        public List<Reservation> getItems() {
            return items;
        }

        /**
         * Rebuilds items from allItems, keeping their order. The presence filter applies only on
         * the reservations tab while its group is active; the entry filter applies on any tab
         * while active. With a search term, a row must also match by name or member number.
         */
        public void filter(String searchTerm) {
            boolean presente = true;
            boolean ausente = true;
            boolean withEntries = true;
            boolean wOutEntries = true;
            for (TipoFiltros tp : allFilters) {
                if (tp.active) {
                    // The ids match configFilters: 1 is the presence group and 2 the entry group.
                    // Inside each map, option 1 is present or with entry, and option 2 is absent
                    // or without entry.
                    if (tp.idTiposFiltro == 1 && selectedTab.equals("tag2")) {
                        presente = dynamicFilter.get("presencas").get(1);
                        ausente = dynamicFilter.get("presencas").get(2);
                    }

                }
                if (tp.active) {
                    if (tp.idTiposFiltro == 2) {
                        withEntries = dynamicFilter.get("entrada").get(1);
                        wOutEntries = dynamicFilter.get("entrada").get(2);
                    }
                }
            }


            // every search word must appear somewhere in the name
            String[] terms = StringUtils.stripAccents(searchTerm.toLowerCase()).split(" ");
            // One lookahead per word, so words may appear in any order. For example, "ana silva"
            // builds ^(?=.*\Qana\E)(?=.*\Qsilva\E).*$, which matches "silva, ana maria".
            // Pattern.quote keeps symbols typed by the user literal.
            StringBuilder regex = new StringBuilder("^");
            for (String term : terms) {
                regex.append("(?=.*" + Pattern.quote(term) + ")");
            }
            regex.append(".*$");

            int numSocioSearch = 0;

            // A purely numeric term also matches a member number exactly; "12" finds member 12 and
            // any name containing "12". A term of "0" sets the number to 0, which turns this match
            // off.
            if (VirtualGymCalendarActivity.isInteger(searchTerm)) {
                numSocioSearch = Integer.parseInt(searchTerm);
            }

            items.clear();
            if (searchTerm.equals("")) {
                // if search term is empty, only the presence and entry filters apply
                for (Reservation r : allItems) {
                    // A row passes when its presence value is enabled: present rows need option 1
                    // and absent rows option 2. Its entry state must also be enabled. With all
                    // four options on, every row passes.
                    if ((presente && r.confirmadoPorProf == 1) || (ausente && r.confirmadoPorProf == 0)) {
                        if ((withEntries && r.hasEntry) || (wOutEntries && !r.hasEntry)) {
                            items.add(r);
                        }
                    }
                }
            } else {
                for (Reservation r : allItems) {

                    boolean matchesSearch = false;

                    // Names and the search words are both lowercased and accent-stripped.
                    if (StringUtils.stripAccents(r.nome.toLowerCase()).matches(regex.toString()) || (numSocioSearch != 0 && r.fk_numSocio == numSocioSearch)) {
                        matchesSearch = true;
                    }

                    if (matchesSearch) {
                        if ((presente && r.confirmadoPorProf == 1) || (ausente && r.confirmadoPorProf == 0)) {
                            if ((withEntries && r.hasEntry) || (wOutEntries && !r.hasEntry)) {
                                items.add(r);
                            }
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Inflates a fresh row on every call, so the visibility and listeners set below always
         * start from the layout's defaults.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Reservation item = items.get(position);

            View vi = inflater.inflate(R.layout.item_list_user_reserve, null);

            RelativeLayout itemRelativeLayoutNotSelected = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutNotSelected);
            LinearLayout linearButtonBloquear = (LinearLayout) vi.findViewById(R.id.linearButtonBloquear);
            Button buttonBlock = (Button) vi.findViewById(R.id.buttonBlock);
            Button buttonUnBlock = (Button) vi.findViewById(R.id.buttonUnBlock);
            Button buttonRemove = (Button) vi.findViewById(R.id.buttonRemove);
            Button buttonConfirm = (Button) vi.findViewById(R.id.buttonConfirm);
            TextView textBlock = (TextView) vi.findViewById(R.id.textBlock);
            CheckBox checkBoxGroupClasses = (CheckBox) vi.findViewById(R.id.checkBoxGroupClasses);
            ImageView imageUser = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
            ImageView barraLateralTasks = (ImageView) vi.findViewById(R.id.barraLateralTasks);
            ImageView itemImageViewCallCellPhone = (ImageView) vi.findViewById(R.id.itemImageViewCallCellPhone);
            TextView itemTextViewNome = (TextView) vi.findViewById(R.id.itemTextViewNome);
            TextView itemTextViewDiff = (TextView) vi.findViewById(R.id.itemTextViewDiff);
            TextView itemTextViewEntDate = (TextView) vi.findViewById(R.id.itemTextViewEntDate);
            TextView itemTextViewAtribuidorSelected = (TextView) vi.findViewById(R.id.itemTextViewAtribuidorSelected);
            TextView itemTextViewClientInfo = (TextView) vi.findViewById(R.id.itemTextViewClientInfo);
            LinearLayout itemObservacoesLL = (LinearLayout) vi.findViewById(R.id.itemObservacoesLL);
            ImageView itemTextViewObservacoesIV = (ImageView) vi.findViewById(R.id.itemTextViewObservacoesIV);
            TextView itemTextViewObservacoesLabel = (TextView) vi.findViewById(R.id.itemTextViewObservacoesLabel);
            TextView itemTextViewObservacoesSelected = (TextView) vi.findViewById(R.id.itemTextViewObservacoesSelected);
            ImageView imageViewSendNotification = (ImageView) vi.findViewById(R.id.imageViewSendNotification);
            TextView itemTextViewFuncionarioAtribuidor = (TextView) vi.findViewById(R.id.itemTextViewFuncionarioAtribuidor);

            TextView textViewObs = (TextView) vi.findViewById(R.id.textViewObs);
            textViewObs.setVisibility(View.GONE);
            textViewObs.setOnClickListener(null);
            // Notes stored as the text "null" or as empty are treated as absent; otherwise a tap
            // shows the full note in a dialog.
            if (item.obs != null && !item.obs.equals("") && !item.obs.equals("null")) {

                textViewObs.setVisibility(View.VISIBLE);
                LayoutUtilities.setLeftDrawable(VirtualGymGymReservationsBlockDetails.this, textViewObs, R.drawable.view_white, 40);
                textViewObs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builderAux = new AlertDialog.Builder(VirtualGymGymReservationsBlockDetails.this);
                        builderAux.setMessage(item.obs);
                        builderAux.setCancelable(true);
                        builderAux.setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alertAux = builderAux.create();
                        alertAux.show();
                    }
                });
            }

            itemTextViewNome.setText(item.nome);
            SpannableStringBuilder clientInfo = new SpannableStringBuilder();

            clientInfo.append(getString(R.string.client_number) + " ");
            // The start index is taken before the value is appended, so only the value, not its
            // label, is made bold.
            int start2 = clientInfo.length();
            clientInfo.append("" + item.fk_numSocio);
            clientInfo.setSpan(new StyleSpan(Typeface.BOLD), start2, clientInfo.length(), 0);

            itemTextViewClientInfo.setText(clientInfo);

            SpannableStringBuilder registDiff = new SpannableStringBuilder();

            registDiff.append(getString(R.string.regi_date) + "\n");
            start2 = registDiff.length();
            registDiff.append(dateFormatDisplay.format(item.regist.getTime()));
            registDiff.setSpan(new StyleSpan(Typeface.BOLD), start2, registDiff.length(), 0);

            registDiff.append("\n" + getString(R.string.hourlabel) + "\n");
            start2 = registDiff.length();
            // The hours come from the Calendar objects built in getRoomBlockDetails and are shown
            // as "HH:mm às HH:mm".
            registDiff.append(dateFormatHourDisplay.format(item.start.getTime()));
            registDiff.append(" às ");
            registDiff.append(dateFormatHourDisplay.format(item.end.getTime()));
            registDiff.setSpan(new StyleSpan(Typeface.BOLD), start2, registDiff.length(), 0);


            itemTextViewDiff.setText(registDiff);

            // An empty entry date hides the line; getRoomBlockDetails sets it only when the
            // server's value is not the text "null".
            if (item.entryDate.equals("")) {
                itemTextViewEntDate.setVisibility(View.GONE);
            } else {
                itemTextViewEntDate.setVisibility(View.VISIBLE);
                SpannableStringBuilder entryDateText = new SpannableStringBuilder();

                entryDateText.append(getString(R.string.ent_date) + "\n");
                start2 = entryDateText.length();
                entryDateText.append(item.entryDate);
                entryDateText.setSpan(new StyleSpan(Typeface.BOLD), start2, entryDateText.length(), 0);

                itemTextViewEntDate.setText(entryDateText);
            }

            // Row type decides the controls. Entries hide remove, block and confirm, and the
            // presence box is made invisible but keeps its space. Definitive bookings show the
            // presence box; pre-reservations show the confirm button instead.
            if (item.entrie) {
                buttonRemove.setVisibility(View.GONE);
                buttonBlock.setVisibility(View.GONE);
                checkBoxGroupClasses.setVisibility(View.INVISIBLE);
                buttonConfirm.setVisibility(View.GONE);
            } else if (item.definitive) {
                buttonRemove.setText("REMOVER RESERVA");
                checkBoxGroupClasses.setVisibility(View.VISIBLE);
                buttonConfirm.setVisibility(View.GONE);
            } else {
                buttonRemove.setText("REMOVER \nPRE-RESERVA");
                checkBoxGroupClasses.setVisibility(View.INVISIBLE);
                buttonConfirm.setVisibility(View.VISIBLE);
            }

            if (buttonConfirm.getVisibility() == View.VISIBLE) {
                buttonConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Finds the position of the reservation's duration in the static durations
                        // list; the same index then picks the booking option id from the parallel
                        // list. For example, durations 30, 45 and 60 with a 45-minute
                        // pre-reservation give index 1, the second option id.
                        int index = 0;
                        for (Integer duration : VirtualGymGymReservationsFragment.durationsListStatic) {
                            if (duration == item.duration) {
                                break;
                            }
                            index++;
                        }

                        confirmPreReservation(item.fk_numSocio, dateFormatDateDataBase.format(item.start.getTime()), dateFormatHourDisplay.format(item.start.getTime()), VirtualGymGymReservationsFragment.idOpcoesReservaListStatic.get(index), item.duration, item.obs);
                    }
                });
            } else {
                buttonConfirm.setOnClickListener(null);
            }


            // Photo URL made from the base constant and the member number, for example member 12
            // gives ".../12.jpg". The placeholder is shown until Picasso loads the image, and
            // CircleTransform is applied to it.
            String imagem = Constants.AMAZON_USER_IMAGES_URL + item.fk_numSocio + ".jpg";

            Picasso.get().load(imagem).placeholder(R.drawable.userphoto)
                    .transform(new CircleTransform())
                    .into(imageUser);

            setBlockButton(buttonBlock, buttonUnBlock, textBlock, item);

            setButtonRemove(buttonRemove, item);

            setNotificationButtom(imageViewSendNotification, item);

            setConfirmationCheck(checkBoxGroupClasses, item);

            CheckBox checkboxSelectToSendNotificatio = (CheckBox) vi.findViewById(R.id.checkboxSelectToSendNotificatio);
            // The listener is removed before setChecked, so restoring the stored state does not
            // run a handler, and is attached again afterwards.
            checkboxSelectToSendNotificatio.setOnCheckedChangeListener(null);
            checkboxSelectToSendNotificatio.setChecked(item.sendNotification);
            checkboxSelectToSendNotificatio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Written straight into the shared Reservation, where select-all, bulk
                    // presence and the notification send read it.
                    item.sendNotification = isChecked;
                }
            });

            // origin and assigning employee
            TextView textViewOriginLabel = (TextView) vi.findViewById(R.id.textViewOriginLabel);
            TextView textViewOrigin = (TextView) vi.findViewById(R.id.textViewOrigin);

            // Origin and assigning employee are optional; when they are unset, both the label and
            // the value are hidden.
            if (item.origin != null) {
                textViewOriginLabel.setVisibility(View.VISIBLE);
                textViewOrigin.setVisibility(View.VISIBLE);
                textViewOrigin.setText(item.origin);
            } else {
                textViewOriginLabel.setVisibility(View.GONE);
                textViewOrigin.setVisibility(View.GONE);
                textViewOrigin.setText("");
            }

            if (item.funcionarioAtribuidor != null) {
                itemTextViewFuncionarioAtribuidor.setVisibility(View.VISIBLE);

                SpannableStringBuilder funcionarioText = new SpannableStringBuilder();

                funcionarioText.append(getString(R.string.by_label) + "\n");
                start2 = funcionarioText.length();
                funcionarioText.append(item.funcionarioAtribuidor);
                funcionarioText.setSpan(new StyleSpan(Typeface.BOLD), start2, funcionarioText.length(), 0);

                itemTextViewFuncionarioAtribuidor.setText(funcionarioText);
            } else {
                itemTextViewFuncionarioAtribuidor.setVisibility(View.GONE);
                itemTextViewFuncionarioAtribuidor.setText("");
            }

            return vi;
        }

        /**
         * Uses a click listener rather than a checked-change listener, so only a user's tap
         * toggles presence. Each tap flips the value and the label at once, then sends the update;
         * a rejection flips it back through revertConfirmOperation.
         */
        private void setConfirmationCheck(final CheckBox checkBoxGroupClasses, final Reservation item) {
            checkBoxGroupClasses.setChecked(item.confirmadoPorProf == 1);
            if (item.confirmadoPorProf == 1) {
                checkBoxGroupClasses.setText("Presente");
            } else {
                checkBoxGroupClasses.setText("Confirmar Presença");
            }
            checkBoxGroupClasses.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.confirmadoPorProf == 1) {
                        item.confirmadoPorProf = 0;
                        checkBoxGroupClasses.setText("Confirmar Presença");
                    } else {
                        item.confirmadoPorProf = 1;
                        checkBoxGroupClasses.setText("Presente");
                    }
                    updateConfirmationStatusOfReservation(item);
                }
            });
        }

        /**
         * Counts the channels the member can be reached by: app, email and phone. With none, the
         * icon is made invisible and has no listener; otherwise a tap lets the user choose among
         * the member's channels.
         */
        private void setNotificationButtom(ImageView imageViewSendNotification, final Reservation item) {
            imageViewSendNotification.setImageResource(R.drawable.notifications);
            int size = 0;
            if (item.hasApp.equals("1")) {
                size++;
            }
            if (!item.email.equals("")) {
                size++;
            }
            if (!item.numeroTelemovel.equals("")) {
                size++;
            }
            if (size == 0) {
                imageViewSendNotification.setVisibility(View.INVISIBLE);
                imageViewSendNotification.setOnClickListener(null);
            } else {
                imageViewSendNotification.setVisibility(View.VISIBLE);
                imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotificationsUtilites.chooseNotificationToSend(VirtualGymGymReservationsBlockDetails.this, item.email, item.numeroTelemovel, item.hasApp, item.fk_numSocio);
                    }
                });
            }
        }

        private void setButtonRemove(Button buttonRemove, final Reservation item) {
            buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteReservation(item);
                }
            });
        }

        /**
         * Parses the block end date as midnight of that day. A block is shown only while the
         * current time is before that midnight, so on the end date itself the client already
         * appears unblocked. A date that cannot be parsed is treated as no block, and the block
         * button stays hidden for entries.
         */
        private void setBlockButton(Button buttonBlock, Button buttonUnBlock, TextView textBlock, final Reservation r) {

            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date dataActual = new Date();
                dateFormat.format(dataActual);

                Date dataFimBloqueio = dateFormat.parse(r.dataBloqueioPreReservasMobile);


                if (dataActual.before(dataFimBloqueio)) {
                    SimpleDateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy");
                    SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = null;
                    try {
                        date = originalFormat.parse(r.dataBloqueioPreReservasMobile);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    textBlock.setText("Bloqueado até" + "\n" + targetFormat.format(date));
                    textBlock.setVisibility(View.VISIBLE);
                    buttonUnBlock.setVisibility(View.VISIBLE);
                    buttonBlock.setVisibility(View.GONE);
                } else {
                    textBlock.setVisibility(View.GONE);
                    buttonUnBlock.setVisibility(View.GONE);
                    if (!r.entrie)
                        buttonBlock.setVisibility(View.VISIBLE);
                }
            } catch (ParseException e) {
                textBlock.setVisibility(View.GONE);
                buttonUnBlock.setVisibility(View.GONE);
                if (!r.entrie)
                    buttonBlock.setVisibility(View.VISIBLE);
            }

            buttonBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymGymReservationsBlockDetails.this);
                    builder.setTitle("Bloquear cliente de efetuar \nPré-Reservas na sua App");
                    // List positions map to block lengths: 0 is 7 days, 1 is 15, 2 is 30, and 3
                    // cancels.
                    builder.setItems(new CharSequence[]
                            {"Uma semana", "15 Dias", "1 Mês", "Cancelar"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    bloquearClienteServico(r, 7);
                                    break;
                                case 1:
                                    bloquearClienteServico(r, 15);
                                    break;
                                case 2:
                                    bloquearClienteServico(r, 30);
                                    break;
                                case 3:
                                    dialog.cancel();
                                    break;
                            }
                        }
                    });

                    builder.create().show();
                }
            });

            buttonUnBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sent without a confirmation step; the reload after success redraws the row
                    // without the block text.
                    desbloquearClienteServico(r);
                }
            });
        }
    }
}
