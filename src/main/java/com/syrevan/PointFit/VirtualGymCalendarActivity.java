/*
 * Shows a scrollable calendar of tasks, schedule entries and blocked periods for the selected gym,
 * fetched one week at a time from the REST server and narrowed by server-defined filters and a
 * text search. onCreateView wires the WeekView and starts getAllMobileFilters, whose handlers fill
 * the filter maps and finally drop the visible week from the cache. The WeekViewLoader then
 * answers each week from eventsFiltered or calls getCalendarAndSchedule, which turns the JSON into
 * WeekViewEvents in events and runs filterEvents to rebuild eventsFiltered and redraw. Creating,
 * editing, cancelling, reopening and deleting go through other activities or POST calls, and each
 * success removes a week key so the next redraw refetches it. A response whose status falls
 * outside 200 to 299 stores a retry code and arguments, and onTokenChange replays the call once
 * the token utility reports back.
 */
package com.syrevan.PointFit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.DinamicFilterDialog;
import com.syrevan.PointFit.library.Filtro;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.ManagerUtilities;
import com.syrevan.PointFit.library.NotificationsUtilites;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.StringUtils;
import com.syrevan.PointFit.library.TipoFiltros;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that handles taps and long presses on the WeekView, receives token-refresh results
 * through TokenObserver, and implements the ManagerUtilities observer callbacks, all of which are
 * empty here.
 */
public class VirtualGymCalendarActivity extends Fragment implements WeekView.EventClickListener,  WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, TokenObserver, ManagerUtilities.Observer {
    /**
     * Offsets added to server ids when events are built and subtracted before an id goes back to
     * the server. Blocks use 20000000, temporary tasks 30000000 and schedule entries 10000000;
     * plain tasks keep their own id. For example, block 42 is shown as event 20000042 and
     * deleteBlock sends 42. The three ranges only stay apart while server ids are below 10000000.
     */
    private final static int BLOCK_ID_CORRETION = 20000000;
    private final static int TEMP_TASK_ID_CORRETION = 30000000;
    private final static int DISP_ID_CORRETION = 10000000;
    /**
     * Details dialog most recently opened by showDialog. onResume and both delete methods dismiss
     * it, and the button handlers inside it close it after starting their action.
     */
    private Dialog dialog;
    private Subject mAccessTokenUtilities;
    /**
     * Pending retry after a token refresh. The code says which call to repeat: 1 filters, 6 week
     * fetch, 7 cancel, 8 schedule delete, 9 block delete, 10 reopen. The fields below hold that
     * call's arguments. monthToReload carries the week number passed to getCalendarAndSchedule.
     */
    private Integer requestToReload = null;
    private Integer yearToReload = null;
    private Integer monthToReload = null;
    private HashMap<String, String> itemToReload = null;
    private WeekViewEvent eventToReload = null;
    /**
     * Becomes true only at the end of getFuncFilter and goes back to false when the name observer
     * fires. While it is false, getCalendarAndSchedule returns at once, so no week is fetched
     * before the filter lists exist.
     */
    private boolean filterDone = false;
    private int initialWeeksPending = 3;
    /**
     * Member-number bounds read from the filter response. filterEvents compares against them with
     * strict inequalities: with min 1000 and max 2000, member 1500 is inside the range but 1000
     * and 2000 are not.
     */
    Integer minNumSocioGuest;
    Integer maxNumSocioGuest;
    Integer minNumSocioEmployee;
    Integer maxNumSocioEmployee;
    /**
     * Filter types from the allFilters array, in server order. Entries whose tableName is the
     * string "null" have no option list; they are matched through filterResult in filterEvents.
     */
    private ArrayList<TipoFiltros> allFilters;
    /**
     * Same filter types keyed by tableName, so filterEvents can ask whether a given kind of filter
     * is active. If two types share a tableName, the later one wins.
     */
    private HashMap<String,TipoFiltros> allFiltersByTableName;
    /**
     * For each filter table, the option list built by saveFilterList. Each Filtro's active flag is
     * the selection that getStringArrays and the client-type check read.
     */
    private HashMap<String,List<Filtro>> dynamicFilterKeys;
    /**
     * For each filter table, option id mapped to whether it is selected. filterEvents looks ids up
     * here, so every id an event can carry needs an entry while that table's filter is active.
     */
    private HashMap<String,HashMap<Integer,Boolean>> dynamicFilter;
    private HashMap<String,Boolean> dynamicSelectAll;
    /**
     * Parallel lists of saved filters: entry i of customFilterDescs is the label and entry i of
     * customFilterID is the id. The id doubles as the menu item id in the saved-filters submenu.
     */
    ArrayList<String> customFilterDescs;
    ArrayList<Integer> customFilterID;

    /**
     * Role description mapped to role code. filterEvents uses it because a task carries its
     * responsible's role as text (cargoResponsavel) while the role filter is keyed by code.
     * Duplicate descriptions keep the last code read.
     */
    public HashMap<String, Integer> cargosId;

    private List<Filtro> filtrosConfirmKeys;
    /**
     * Static lists are shared with every other instance and code that reads them through the
     * class. Each filter load replaces them with new lists.
     */
    public static List<Filtro> filtrosDispKeys;
    private List<Filtro> filtrosCargosKeys;
    public static List<Filtro> filtrosTarefasKeys;
    public static List<Filtro> filtrosFuncKeys;

    /**
     * Per-type selection maps for the legacy filter lists, keyed by option id. They are rebuilt by
     * the get...Filter methods on each filter load.
     */
    public HashMap<Integer, Boolean> filtroDisp;
    public HashMap<Integer, Boolean> filtroTarefas;
    public HashMap<Integer, Boolean> filtroCargos;
    public HashMap<Integer, Boolean> filtroConfirm;
    public HashMap<Integer, Boolean> filtroFunc;

    private Boolean selectAllDisp;
    private Boolean selectAllTarefas;
    private Boolean selectAllCargos;
    private Boolean selectAllConfirm;
    private boolean selectAllFunc;

    private LinearLayout linearLayoutInput;
    private TextView textViewSearch;
    private EditText inputSearch;
    private Button buttonClean;
    /**
     * Current search text, which filterEvents reads. importarAssets writes it back into the input
     * box when the view is recreated.
     */
    private String searchTerm = "";

    /**
     * Which of the three layouts is shown. The view-switch menu cases compare against it, so
     * choosing the layout already in use does nothing.
     */
    private int mWeekViewType = TYPE_THREE_DAY_VIEW;
    public WeekView mWeekView;
    /**
     * Raw events per week, keyed by year followed by the unpadded week number, for example "20245"
     * for week 5 of 2024. eventsFiltered uses the same keys and holds what filterEvents let
     * through; it is the only map the loader reads.
     */
    private HashMap<String, List<WeekViewEvent>> events = new HashMap<>();;
    private HashMap<String, List<WeekViewEvent>> eventsFiltered = new HashMap<>();

    private static final int TYPE_DAY_VIEW = 1;
    private static final int TYPE_THREE_DAY_VIEW = 2;
    private static final int TYPE_WEEK_VIEW = 3;

    /**
     * One progress dialog shared by all requests. It is replaced when it is missing or not
     * showing, and filterEvents and the error paths dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * The "com.ovg_manager" preferences. They hold the current gym name (which is also the key of
     * its id), the employee number, the role, the access token and the pending week key
     * "reloadMounth".
     */
    private SharedPreferences prefs;

    // Número de tipos de tarefa que o funcionário pode criar
    private Integer nTasksToCreate = 0;

    /**
     * Title shown in the action bar: the default string, or the label of the saved filter in use.
     */
    String actionBarMenu = "";
    /**
     * Builds the calendar view. importarAssets must run first because it binds mWeekView and
     * creates progressDialog, and prefs must be read before getAllMobileFilters, which reads the
     * gym and employee from it. The week loader is registered here, but no events are fetched
     * until the filter response sets filterDone.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.calendar, container, false);
        // Screens in the large size class or above are locked to landscape and all others to
        // portrait. The request is repeated each time the view is created.
        boolean isLarge = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isLarge) {getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);} else {getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
        actionBarMenu = getString(R.string.VirtualGymCalendarActivity_1);
        // A fragment instance can outlive its view, so raw events and dynamic filter state left
        // from an earlier view are emptied before the filters are requested again.
        if (events != null){
            events.clear();
        }
        if (allFilters != null) {
            allFilters.clear();
        }
        if (allFiltersByTableName != null){
            allFiltersByTableName.clear();
        }
        if (dynamicFilterKeys != null){
            dynamicFilterKeys.clear();
        }
        if (dynamicFilter != null){
            dynamicFilter.clear();
        }
        if (dynamicSelectAll != null){
            dynamicSelectAll.clear();
        }
        importarAssets(rootView);
        // Read before getAllMobileFilters, which takes the gym id, employee number and role from
        // these preferences.
        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        getAllMobileFilters();
        setHasOptionsMenu(true);
        mWeekView.setOnEventClickListener(this);
        mWeekView.setWeekViewLoader(new WeekViewLoader() {
            @Override
            public double toWeekViewPeriodIndex(Calendar instance) {
                // Period index is week-year times 100 plus week, so week 7 of 2024 becomes 202407.
                // getWeekYear is used rather than YEAR so that a late-December day that falls in
                // week 1 gets the following year and the index does not jump backwards.
                int num_week = instance.get(Calendar.WEEK_OF_YEAR);
                int year = instance.getWeekYear();
                return year * 100 + num_week;
            }
            @Override
            public List<? extends WeekViewEvent> onLoad(int periodIndex) {
                List<WeekViewEvent> eventsNew;
                // Splits the index back apart: 202407 / 100 = 2024 and 202407 % 100 = 7, giving
                // the cache key "20247".
                int year = periodIndex / 100;
                int week = periodIndex % 100;
                // Reapplied on each load and in onResume, so Calendars and formats built with the
                // default locale use Portuguese rules. That includes the weekday names in
                // interpretDate and how weeks are numbered.
                Locale.setDefault(new Locale("pt", "PT"));
                // The cache key is the year followed by the unpadded week number; a week that is
                // not cached returns an empty list now and starts a fetch that fills
                // the cache and triggers a redraw later.
                Boolean hasData = eventsFiltered.containsKey(""+year+week);
                if (hasData){
                    eventsNew = eventsFiltered.get(""+year+week);
                }else{
                    eventsNew = new ArrayList<>();
                    getCalendarAndSchedule(year, week);
                }
                return eventsNew;
            }
        });
        mWeekView.setEventLongPressListener(this);
        mWeekView.setEmptyViewLongPressListener(this);
        // Scrolls so the view opens two hours before the current local hour. At 14:35 the first
        // row shown is 12:00.
        Date date = new Date();
        Double hour= (double)date.getHours();
        mWeekView.goToHour(hour - 2);
        // Starts with full weekday labels; only choosing the week view switches to one-letter
        // labels.
        setupDateTimeInterpreter(false);
        ((MainActivity)getActivity()).setActionBarTitle(actionBarMenu);
        return  rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity ma= (MainActivity) getActivity();
        // The same observer on every resume: the subject keeps it once.
        ma.ms.addObserver(nob);
        String weekCacheKey = prefs.getString("reloadMounth", "-");
        if(!weekCacheKey.equals("-")) {
            // commit writes at once, so the key is gone before the redraw and the same week is not
            // dropped again on the next resume.
            prefs.edit().remove("reloadMounth").commit();
            eventsFiltered.remove(weekCacheKey);
            mWeekView.notifyDatasetChanged();
            if(dialog != null){
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
            }
        }
        Locale.setDefault(new Locale("pt", "PT"));
    }

    /**
     * One observer instance, so repeated calls to addObserver in onResume pass the same object.
     */
    private final NameObserver nob = new NameObserver();
    /**
     * Receives change notifications from the MainActivity subject. Only a String argument starts a
     * reload; any other argument is just logged.
     */
    public class NameObserver implements Observer {
        private String name = null;

        public void update(Observable obj, Object arg) {
            System.out.println("updated para " + ((MainActivity)getActivity()).ms.s);
            if (arg instanceof String){
                // Cleared first so that the redraw below cannot fetch weeks until getFuncFilter
                // has rebuilt the filters and sets the flag again.
                filterDone = false;
                name = (String) arg;
                System.out.println("NameObserver: Name changed to " + name);
                // The other club's lists and weeks go: the filters and weeks are loaded for this one
                dynamicFilterKeys.clear();
                events.clear();
                // getAllMobileFilters is asynchronous. Clearing eventsFiltered and redrawing right
                // after it makes the loader ask for weeks, but those requests return immediately
                // while filterDone is false. getFuncFilter later drops the visible week, which
                // triggers the real fetch.
                getAllMobileFilters();
                eventsFiltered.clear();
                mWeekView.notifyDatasetChanged();
                selectAllDisp = false;
                selectAllTarefas = true;
                selectAllCargos = true;
                selectAllConfirm = true;
                selectAllFunc = true;
            }
            else
                System.out.println("NameObserver: Some other change to subject!");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any of the four editor request codes returning 101 means something was saved, so the
        // visible weeks are reloaded and a result message shown, the server's title and message
        // taking priority.
        if ((requestCode == ConstantsNew.EDIT_EVENT_REQUEST_CODE || requestCode == ConstantsNew.ADD_EVENT_REQUEST_CODE || requestCode == ConstantsNew.ADD_TASK_REQUEST_CODE || requestCode == ConstantsNew.EDIT_TASK_REQUEST_CODE) && (resultCode == 101)){
            // Key of the week holding the first visible day, built the same way as weekKey.
            Calendar cal = mWeekView.getFirstVisibleDay();
            Integer week = cal.get(Calendar.WEEK_OF_YEAR);
            String weekCacheKey = ""+cal.getWeekYear()+week;
            eventsFiltered.remove(weekCacheKey);
            // In the three-day and week views the last visible day can fall in the next week.
            cal.add(Calendar.DATE, mWeekView.getNumberOfVisibleDays() - 1);
            eventsFiltered.remove(weekKey(cal));
            mWeekView.notifyDatasetChanged();
            // A result with no extras is treated as an empty Bundle, which leads to the
            // per-request default message.
            Bundle b = data.getExtras() != null ? data.getExtras() : new Bundle();
            if(b != null) {
                if(b.containsKey("title") && b.containsKey("message")){
                    showAlertDialogMessage(b.getString("title"), b.getString("message"));
                }else {
                    if (requestCode == ConstantsNew.EDIT_EVENT_REQUEST_CODE) {
                        showAlertDialogMessage(VirtualGymCreateEventActivity.EDIT, getString(R.string.VirtualGymCalendarActivity_2));
                    } else if (requestCode == ConstantsNew.ADD_EVENT_REQUEST_CODE) {
                        showAlertDialogMessage(VirtualGymCreateEventActivity.ADD, getString(R.string.VirtualGymCalendarActivity_3));
                    } else if (requestCode == ConstantsNew.ADD_TASK_REQUEST_CODE) {
                        showAlertDialogMessage("ADICIONAR TAREFA", getString(R.string.VirtualGymCalendarActivity_4));
                    } else {
                        showAlertDialogMessage("EDITAR TAREFA", getString(R.string.VirtualGymCalendarActivity_5));
                    }
                }
            }else {
                showAlertDialogMessage(VirtualGymCreateEventActivity.EDIT, getString(R.string.VirtualGymCalendarActivity_2));
            }
        }
        // The close-task screens return here. Only the week of the first visible day is reloaded.
        if(requestCode == ConstantsNew.WEB_CLOSE_TASK && resultCode == ConstantsNew.WEB_CLOSE_TASK_RESPONSE_UPDATE){
            Calendar cal = mWeekView.getFirstVisibleDay();
            Integer week = cal.get(Calendar.WEEK_OF_YEAR);
            String weekCacheKey = ""+cal.getWeekYear()+week;
            eventsFiltered.remove(weekCacheKey);
            mWeekView.notifyDatasetChanged();
        }
    }

    /**
     * Adds the saved-filter submenu once the filter response has filled customFilterDescs.
     * getAllFilterByEmployeeAndTypeAux calls invalidateOptionsMenu, which runs this again; before
     * the first response the list is null and no submenu is added.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.calendar_menu, menu);
        if(customFilterDescs != null) {
            SubMenu customFiltersSubMenu = menu.addSubMenu(R.string.VirtualGymCalendarActivity_6);
            for (int i = 0; i < customFilterDescs.size(); i++) {
                int id = customFilterID.get(i);
                String desc = customFilterDescs.get(i);
                customFiltersSubMenu.add(0, id, 0, desc);
            }
        }
    }

    Integer predefined = null;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The label format is reset on every menu choice. Only the week-view item gives one-letter
        // weekdays, so any other item, search included, brings back full ones.
        setupDateTimeInterpreter(id == R.id.action_week_view);
        switch (id) {
            case R.id.action_search:
                // Toggles the search bar. The search itself is run by the listeners set in
                // importarAssets.
                if(this.linearLayoutInput.getVisibility() == View.VISIBLE) {
                    this.linearLayoutInput.setVisibility(View.GONE);
                } else {
                    this.linearLayoutInput.setVisibility(View.VISIBLE);
                }
                return true;
            case R.id.action_filter2:
                // Opens the dynamic filter dialog with the current filter maps and type list.
                // confirmInterface below is the callback handed to it.
                new DinamicFilterDialog(confirmInterface,getActivity(),dynamicFilterKeys,dynamicFilter,allFilters).showFilterDialog();
                return true;
            case R.id.add_task:
                // A null time makes add use the current time.
                add(null);
                return true;
            case R.id.action_today:
                mWeekView.goToToday();
                return true;
            case R.id.action_GoTo:
                showDatePicker();
                return true;
            case R.id.action_day_view:
                // Each layout switch takes the first visible day after changing the day count,
                // then calls goToHour and goToDate, so the same first day stays in view and
                // scrolls to two hours before the current hour. The day and three-day views share
                // the 8dp gap and 12sp text; the week view uses 2dp and 10sp.
                if (mWeekViewType != TYPE_DAY_VIEW) {
                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_DAY_VIEW;
                    mWeekView.setNumberOfVisibleDays(1);
                    // Lets change some dimensions to best fit the view.
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                    mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    Calendar aux = Calendar.getInstance();
                    aux.setTime(mWeekView.getFirstVisibleDay().getTime());
                    Date date = new Date();
                    Double hour= (double)date.getHours();
                    mWeekView.goToHour(hour - 2);
                    mWeekView.goToDate(aux);
                }
                return true;
            case R.id.action_three_day_view:
                if (mWeekViewType != TYPE_THREE_DAY_VIEW) {
                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_THREE_DAY_VIEW;
                    mWeekView.setNumberOfVisibleDays(3);
                    // Lets change some dimensions to best fit the view.
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                    mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    Calendar aux = Calendar.getInstance();
                    aux.setTime(mWeekView.getFirstVisibleDay().getTime());
                    Date date = new Date();
                    Double hour= (double)date.getHours();
                    mWeekView.goToHour(hour - 2);
                    mWeekView.goToDate(aux);
                }
                return true;
            case R.id.action_week_view:
                if (mWeekViewType != TYPE_WEEK_VIEW) {
                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_WEEK_VIEW;
                    mWeekView.setNumberOfVisibleDays(7);
                    // Lets change some dimensions to best fit the view.
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
                    mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
                    mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
                    Calendar aux = Calendar.getInstance();
                    aux.setTime(mWeekView.getFirstVisibleDay().getTime());
                    Date date = new Date();
                    Double hour= (double)date.getHours();
                    mWeekView.goToHour(hour - 2);
                    mWeekView.goToDate(aux);
                }
                return true;
            case R.id.action_reload:
                // Manual reload drops only the week of the first visible day. Other cached weeks
                // keep their filtered data.
                Calendar cal = mWeekView.getFirstVisibleDay();
                Integer week = cal.get(Calendar.WEEK_OF_YEAR);
                String weekCacheKey = ""+cal.getWeekYear()+week;
                eventsFiltered.remove(weekCacheKey);
                mWeekView.notifyDatasetChanged();
                return true;
            default:
                // Any other item id is matched against the saved filters. A match makes it the
                // predefined filter and updates the title. Its week is dropped so the next fetch
                // sends idFiltros, and the server reply can then bring filterDetailsMobile.
                for(int i = 0 ; i < customFilterDescs.size() ; i++){
                    if(customFilterID.get(i) == id){
                        predefined = id;
                        actionBarMenu = customFilterDescs.get(i);
                        ((MainActivity)getActivity()).setActionBarTitle(actionBarMenu);
                        Calendar cal2 = mWeekView.getFirstVisibleDay();
                        Integer week2 = cal2.get(Calendar.WEEK_OF_YEAR);
                        String weekCacheKey2 = ""+cal2.getWeekYear()+week2;
                        eventsFiltered.remove(weekCacheKey2);
                        mWeekView.notifyDatasetChanged();
                        break;
                    }
                }
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Runs when the filter dialog is confirmed. Choosing filters by hand always ends any saved
     * filter: predefined is cleared and the default title comes back.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
        @Override
        public void confirm() {
            // Read before predefined is cleared, because the comparison below needs to know
            // whether a saved filter was in use.
            boolean savedFilter = predefined != null;
            predefined = null;
            actionBarMenu = getString(R.string.VirtualGymCalendarActivity_1);
            ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);
            String[] getStringArrays = getStringArrays();
            // When no saved filter was in use and the status and gym selection are unchanged since
            // the last fetch, filtering the cached events is enough; otherwise the server must send
            // new data, so the visible week is dropped from the cache.
            if (!savedFilter && fk_idGinasio.equals(getStringArrays[1])
                    && statusTarefas.equals(getStringArrays[0])) {
                filterEvents();
            }else{
                Calendar cal = mWeekView.getFirstVisibleDay();
                Integer week = cal.get(Calendar.WEEK_OF_YEAR);
                String weekCacheKey = "" + cal.getWeekYear() + week;
                eventsFiltered.remove(weekCacheKey);
                mWeekView.notifyDatasetChanged();
            }
        }
    };

    @Override
    public void onEmptyViewLongPress(final Calendar time) {
        add(time);
    }


    /**
     * Chooses between creating a schedule entry (choice 0) and a task (choice 1). When the
     * employee may create no task type, the chooser is skipped and the schedule editor opens
     * directly.
     */
    private void add(Calendar time) {
        if(time == null){
            time = Calendar.getInstance();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        List<String> choices = new ArrayList<>();
        choices.add(getString(R.string.VirtualGymCalendarActivity_7));
        choices.add(getString(R.string.VirtualGymCalendarActivity_8));
        final Calendar finalTime = time;
        builder.setTitle(R.string.VirtualGymCalendarActivity_9)
                .setItems(choices.toArray(new CharSequence[choices.size()]), new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0){addDisp(finalTime);}
                        else if (which == 1){addTask(finalTime);}
                    }
                });
        if(nTasksToCreate == 0){
            addDisp(time);
        }else
            builder.create().show();
    }

    /**
     * Opens the schedule editor for a new entry at the given time, formatted as yyyy-MM-dd HH:mm.
     * arrayDisp lists the schedule types that may be created, with "days" taken from maxDiasCriar.
     * arrayFunc lists the employees whose filter option is active. The result arrives in
     * onActivityResult under ADD_EVENT_REQUEST_CODE.
     */
    public void addDisp(Calendar time){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        JSONArray arrayDisp = new JSONArray();
        for(Filtro t : filtrosDispKeys){
            // The entry with id 3 is excluded here and also has add set to false in getDispFilter.
            // The synthetic blocked-schedule option also has add false, so it never appears in the
            // list.
            if(t.id != 3 && t.add){
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("id", t.id);
                    jsonObject.put("desc", t.desc);
                    jsonObject.put("days", t.addTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                arrayDisp.put(jsonObject);
            }
        }
        JSONArray arrayFunc = new JSONArray();
        for(Filtro t : filtrosFuncKeys){
            JSONObject jsonObject = new JSONObject();
            try  {
                jsonObject.put("id", t.id);
                jsonObject.put("desc", t.desc);
            } catch (JSONException e) {e.printStackTrace();}
            if(t.active) {
                arrayFunc.put(jsonObject);
            }
        }
        Intent virtualGymCreateEventActivity = new Intent(getContext(),VirtualGymCreateEventActivity.class);
        virtualGymCreateEventActivity.putExtra("date",simpleDateFormat.format(time.getTime()));
        virtualGymCreateEventActivity.putExtra("arrayDisp", arrayDisp.toString());
        virtualGymCreateEventActivity.putExtra("arrayFunc", arrayFunc.toString());
        virtualGymCreateEventActivity.putExtra("edit", false);
        startActivityForResult(virtualGymCreateEventActivity, ConstantsNew.ADD_EVENT_REQUEST_CODE);
    }

    /**
     * Opens the task editor in create mode. Only the start time is passed; the task types come
     * from the static lists filled in getTaskFilter.
     */
    public void addTask(final Calendar time){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Intent newActivity = new Intent(getContext(), VirtualGymTaskEditorActivity.class);
        newActivity.putExtra("edit", false);
        newActivity.putExtra("date", simpleDateFormat.format(time.getTime()));
        startActivityForResult(newActivity, ConstantsNew.ADD_TASK_REQUEST_CODE);
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        // A tap on any event opens the details dialog, which adapts its content and buttons to the
        // "type" entry in the event's details.
        showDialog(getActivity(), event.getStartTime(), event.getEndTime(), event.getName(), event.getTaskDetails(), event);
    }

    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
    }

    /**
     * Sets how the WeekView labels day columns and hour rows. The interpreter is rebuilt on each
     * call, capturing shortDate.
     */
    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                // A weekday abbreviation such as Tue on 5 March becomes "TUE 5/3", or "T 5/3" in
                // short mode. Month and day are not zero-padded.
                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEE", Locale.getDefault());
                String weekday = weekdayNameFormat.format(date.getTime());
                SimpleDateFormat format = new SimpleDateFormat(" d/M", Locale.getDefault());
                // Em modo curto mostra apenas a primeira letra do dia da semana
                if (shortDate)
                    weekday = String.valueOf(weekday.charAt(0));
                return weekday.toUpperCase() + format.format(date.getTime());
            }
            @Override
            public String interpretTime(int hour) {
                // Pads single-digit hours: 9 gives "09:00", 0 gives "00:00" and 13 gives "13:00".
                return hour <= 9 ? "0" + hour + ":00" : hour + ":00";
            }
        });
    }

    /**
     * Requests every filter definition for the current gym, employee and role. The success handler
     * builds the dynamic maps, the saved-filter menu and the legacy per-type lists, ending in
     * getFuncFilter.
     */
    public void getAllMobileFilters(){
        // progressDialog is created unshown in importarAssets, so the second check replaces it
        // with a showing one. Nothing is replaced while a dialog is already visible.
        if(progressDialog == null){
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.VirtualGymCalendarActivity_10));
        }if(!progressDialog.isShowing()){
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.VirtualGymCalendarActivity_10));
        }
        RequestParams params = new RequestParams();
        // The gym is resolved in two steps: "ginasioActual" holds a name, and that name is itself
        // the preference key of the gym id.
        String nomeGinasio = prefs.getString("ginasioActual", "");
        String idGinasio = prefs.getString(nomeGinasio,"");
        params.put("fk_idGinasio", idGinasio);
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));
        params.put("cod_cargo", prefs.getString("cod_cargo", ""));
        params.put("idAreas", 2);
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiDynamicFilters.php?method=getAllMobileFilters", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {stringResponse = new String(response, "UTF-8");}catch (UnsupportedEncodingException e) {e.printStackTrace();}
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // The server reports token problems in the body. A status outside 200 to 299
                    // stores retry code 1 and asks the token utility for a new token;
                    // onTokenChange then calls this method again.
                    if (jsonResponse.has("status")) {
                        if ((jsonResponse.getInt("status") < 200) || (jsonResponse.getInt("status") > 299)) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    Integer res = jsonResponse.getInt("successGetAllMobileFilters");
                    // The task editor's static type lists are emptied or created here, then filled
                    // by getTaskFilter further down.
                    if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null){
                        VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
                    }else{
                        VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
                    }
                    if(res == 1) {
                        minNumSocioEmployee = jsonResponse.getInt("minNumSocioEmployee");
                        maxNumSocioEmployee = jsonResponse.getInt("maxNumSocioEmployee");
                        minNumSocioGuest = jsonResponse.getInt("minNumSocioGuest");
                        maxNumSocioGuest = jsonResponse.getInt("maxNumSocioGuest");
                        if (jsonResponse.has("predefined")){
                            predefined = jsonResponse.getInt("predefined");
                        }
                        // Order matters. allFilters builds the dynamic maps, the saved-filter list
                        // must exist before the title lookup just below, and getFuncFilter must
                        // run last because it sets filterDone and triggers the first week fetch.
                        allFilters(jsonResponse);
                        getAllFilterByEmployeeAndTypeAux(jsonResponse);
                        // When predefined is null, equals always returns false and the default
                        // title stays.
                        for (int i = 0; i < customFilterDescs.size(); i++){
                            if(customFilterID.get(i).equals(predefined)) {
                                actionBarMenu = customFilterDescs.get(i);
                                ((MainActivity)getActivity()).setActionBarTitle(actionBarMenu);
                                break;
                            }
                        }
                        getTaskFilter(jsonResponse);
                        getDispFilter(jsonResponse);
                        getCargoFilter(jsonResponse);
                        getConfirmFilter(jsonResponse);
                        getFuncFilter(jsonResponse);
                    }else{
                        progressDialog.dismiss();
                        showAlertDialogMessage(getString(R.string.no_comunication), jsonResponse.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Replaces the saved-filter lists with the ones in this response, then asks for the options
     * menu to be rebuilt so the submenu matches. The activity check covers a response that arrives
     * after the fragment has been detached.
     */
    public void getAllFilterByEmployeeAndTypeAux(JSONObject jsonObject) throws JSONException {
        // Inicialização dos filtros dinamicos
        customFilterDescs = new ArrayList<>();
        customFilterID = new ArrayList<>();
        JSONArray jsonArray = jsonObject.getJSONArray("getAllFilterByEmployeeAndTypeAux");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            customFilterDescs.add(obj.getString("descricao"));
            customFilterID.add(obj.getInt("idFiltros"));
        }
        if (getActivity() != null){
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Rebuilds the filter-type list and the table-name index from this response. For each type
     * with an option table it calls saveFilterList. Types whose tableName is the string "null" get
     * no options.
     */
    private void allFilters(JSONObject jsonObject) throws JSONException {
        // Inicialização dos filtros dinamicos
        allFilters = new ArrayList<>();
        allFiltersByTableName = new HashMap<>();
        JSONArray jsonArray = jsonObject.getJSONArray("allFilters");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            TipoFiltros tipoFiltros = new TipoFiltros(obj.getInt("idTiposFiltro"),obj.getString("descricao"),obj.getString("tableName"));
            allFilters.add(tipoFiltros);
            allFiltersByTableName.put(obj.getString("tableName"),tipoFiltros);
            if (!tipoFiltros.tableName.equals("null")) {
                saveFilterList(jsonObject, tipoFiltros.tableName);
            }
        }
    }

    @SuppressLint("UseSparseArrays")
    private void saveFilterList(JSONObject jsonObject, String tableName) throws JSONException {
        if(dynamicFilterKeys == null){
            dynamicFilterKeys = new HashMap<>();
        }
        if(!dynamicFilterKeys.containsKey(tableName)){
            dynamicFilterKeys.put(tableName,new ArrayList<Filtro>());
        }
        if(dynamicFilter == null){
            dynamicFilter = new HashMap<>();
        }
        if(!dynamicFilter.containsKey(tableName)){
            dynamicFilter.put(tableName,new HashMap<Integer ,Boolean>());
        }
        if(dynamicSelectAll == null){
            dynamicSelectAll = new HashMap<>();
        }
        if(!dynamicSelectAll.containsKey(tableName)){
            // The select-all flag defaults to true the first time a table is seen, and a later
            // reload keeps whatever value it has.
            dynamicSelectAll.put(tableName,true);
        }
        if(jsonObject.has(tableName)){
            JSONArray jsonArray = jsonObject.getJSONArray(tableName);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                Filtro filtro;
                // Each known table stores its id and label under its own field names; any other
                // table is read with the generic "id" and "desc" keys. Every option starts
                // selected. Task types also keep their five permission levels.
                if (tableName.equals("relacaoFiltrosTipoTarefa")) {
                    Integer id = obj.getInt("idTipoTarefa");
                    String desc = obj.getString("descricao");
                    filtro = new Filtro(id, desc, true);
                    filtro.addTask = obj.getInt("podeCriar");
                    filtro.editTaskHour = obj.getInt("podeEditar");
                    filtro.editTaskEmp = obj.getInt("podeEditarResponsavel");
                    filtro.cancelTask = obj.getInt("podeCancelar");
                    filtro.reopenTask = obj.getInt("podeReabrir");
                } else if (tableName.equals("relacaoFiltrosCodCargo")) {
                    Integer id = obj.getInt("cod_cargo");
                    String desc = obj.getString("descricao");
                    filtro = new Filtro(id, desc, true);
                } else if (tableName.equals("relacaoFiltrosStatusConfirmacao")) {
                    Integer id = obj.getInt("idStatusConfirmacao");
                    String desc = obj.getString("descricao");
                    filtro = new Filtro(id, desc, true);
                } else if (tableName.equals("relacaoFiltrosFuncionarios")) {
                    Integer id = obj.getInt("numFuncionario");
                    // Employee labels combine the nickname and the number, for example "nick -
                    // 12".
                    String desc = obj.getString("nickname") + " - " + id;
                    filtro = new Filtro(id, desc, true);
                } else if(tableName.equals("relacaoFiltrosTipoHorario")){
                        Integer id = obj.getInt("idREF_TipoHorario");
                        String desc = obj.getString("descricao");
                        filtro = new Filtro(id, desc, true);
                }else{
                    Integer id = obj.getInt("id");
                    String desc = obj.getString("desc");
                    filtro = new Filtro(id, desc, true);
                }
                dynamicFilterKeys.get(tableName).add(filtro);
                dynamicFilter.get(tableName).put(filtro.id,filtro.active);
            }
            // Adds a selected option with the id that getCalendarAndSchedule gives
            // blocked-schedule entries (fk_idTipoHorario "1000000"). filterEvents looks that id up
            // in the schedule-type map for every block.
            if(tableName.equals("relacaoFiltrosTipoHorario")) {
                Integer id = 1000000;
                String desc = "Horário Bloqueado";
                Filtro filtro = new Filtro(id, desc, true);
                dynamicFilterKeys.get(tableName).add(filtro);
                dynamicFilter.get(tableName).put(filtro.id,filtro.active);
            }
        }
    }

    /**
     * Rebuilds the task-type filter and the task editor's static type lists from the same array,
     * and counts the types the employee may create (podeCriar 1 or 2). For types with podeCriar 0,
     * 1 and 2 the count is 2, so add shows the chooser.
     */
    private void getTaskFilter(JSONObject jsonObject) throws JSONException {
        filtrosTarefasKeys = new ArrayList<>();
        filtroTarefas = new HashMap<>();
        nTasksToCreate = 0;
        if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null){
            VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
            VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
        }else{
            VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
            VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
        }
        JSONArray jsonArray = jsonObject.getJSONArray("relacaoFiltrosTipoTarefa");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            Integer id = obj.getInt("idTipoTarefa");
            String desc = obj.getString("descricao");
            Filtro filtro = new Filtro(id,desc, true);
            filtro.addTask = obj.getInt("podeCriar");
            filtro.editTaskHour = obj.getInt("podeEditar");
            filtro.editTaskEmp = obj.getInt("podeEditarResponsavel");
            filtro.cancelTask = obj.getInt("podeCancelar");
            filtro.reopenTask = obj.getInt("podeReabrir");
            filtrosTarefasKeys.add(filtro);
            filtroTarefas.put(id,true);
            // Blocos principais
            if(obj.getInt("tarefaPrincipal") == 1 && obj.getInt("showDateTime") == 1){
                filtro.blockable = true;
            }
            JSONArray duracoesAux = obj.getJSONArray("duracoes");
            ArrayList<Integer> duracoes = new ArrayList<>();
            for (int j = 0; j < duracoesAux.length(); j++) {
                duracoes.add(duracoesAux.getInt(j));
            }
            // The editor receives each type with its permissions and allowed durations, copied
            // from the "duracoes" array.
            VirtualGymTaskEditorActivity.todosTiposTarefas.add(new VirtualGymTaskEditorActivity.TipoTarefa(id, desc,obj.getInt("showDateTime"),
                    filtro.addTask,filtro.editTaskHour, filtro.editTaskEmp, filtro.cancelTask, duracoes));
            VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add(desc);
            // Contar os tipos de tarefa que podem ser criados
            if (filtro.addTask == 1 || filtro.addTask == 2){
                nTasksToCreate++;
            }
        }
    }

    @SuppressLint("UseSparseArrays")
    private void getDispFilter(JSONObject jsonObject) throws JSONException {
        filtrosDispKeys = new ArrayList<>();
        filtroDisp = new HashMap<>();
        JSONArray jsonArray = jsonObject.getJSONArray("relacaoFiltrosTipoHorario");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            Integer id = obj.getInt("idREF_TipoHorario");
            String desc = obj.getString("descricao");
            Filtro filtro = new Filtro(id,desc,false);
            // Entry id 3 gets no permissions and zero day limits, whatever the server sends for
            // it.
            if(id == 3){
                filtro.add = false;
                filtro.edit = false;
                filtro.remove = false;
                filtro.editInt = 0;
                filtro.addInt = 0;
                filtro.removeInt = 0;
                filtro.addTime = 0;
                filtro.editTime = 0;
                filtro.removeTime = 0;
            }else{
                // A permission level of 1 or 2 counts as allowed. The numeric levels are kept as
                // well, because editInt == 2 decides whether the schedule editor gets the employee
                // list.
                filtro.add = convertIntToBool(obj.getInt("podeCriar"));
                filtro.edit = convertIntToBool(obj.getInt("podeEditar"));
                filtro.remove = convertIntToBool(obj.getInt("podeRemover"));
                filtro.editInt = obj.getInt("podeEditar");
                filtro.addInt = obj.getInt("podeCriar");
                filtro.removeInt = obj.getInt("podeRemover");
                filtro.addTime = obj.getInt("maxDiasCriar");
                filtro.editTime = obj.getInt("maxDiasEditar");
                filtro.removeTime = obj.getInt("maxDiasRemover");
            }
            filtrosDispKeys.add(filtro);
            filtroDisp.put(id,false);
            if(id == 4){
                filtro.active = true;
                filtroDisp.put(id,true);
            }
        }
        // The blocked-period option is selected and can't be added, edited or removed through the
        // schedule-entry flow, with day limits of 1.
        Filtro filtro = new Filtro(1000000,getString(R.string.VirtualGymCalendarActivity_11),true);
        filtrosDispKeys.add(filtro);
        filtro.add = false;
        filtro.edit = false;
        filtro.remove = false;
        filtro.addTime = 1;
        filtro.editTime = 1;
        filtro.removeTime = 1;
        filtroDisp.put(1000000,true);
    }

    /**
     * Builds the role filter and the description-to-code map that filterEvents uses to turn a
     * task's role text into a code.
     */
    private void getCargoFilter(JSONObject jsonObject) throws JSONException {
        filtrosCargosKeys = new ArrayList<>();
        filtroCargos = new HashMap<>();
        cargosId = new HashMap<>();
        JSONArray jsonArray = jsonObject.getJSONArray("relacaoFiltrosCodCargo");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            Integer id = obj.getInt("cod_cargo");
            String desc = obj.getString("descricao");
            filtrosCargosKeys.add(new Filtro(id,desc,true));
            filtroCargos.put(id,true);
            cargosId.put(desc,id);
        }
    }

    /**
     * Builds the confirmation-status filter, with every status selected.
     */
    private void getConfirmFilter(JSONObject jsonObject) throws JSONException {
        filtrosConfirmKeys = new ArrayList<>();
        filtroConfirm = new HashMap<>();
        JSONArray jsonArray = jsonObject.getJSONArray("relacaoFiltrosStatusConfirmacao");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            Integer id = obj.getInt("idStatusConfirmacao");
            String desc = obj.getString("descricao");
            filtrosConfirmKeys.add(new Filtro(id,desc,true));
            filtroConfirm.put(id,true);
        }
    }

    /**
     * Builds the employee filter and then finishes the filter load. Setting filterDone and
     * dropping the visible week makes the next redraw fetch that week with the filters in place.
     */
    private void getFuncFilter(JSONObject jsonObject) throws JSONException {
        filtrosFuncKeys = new ArrayList<>();
        filtroFunc = new HashMap<>();
        JSONArray jsonArray = jsonObject.getJSONArray("relacaoFiltrosFuncionarios");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            Integer id = obj.getInt("numFuncionario");
            String desc = obj.getString("nickname") + " - " + id;
            filtrosFuncKeys.add(new Filtro(id,desc,true));
            filtroFunc.put(id,true);
        }
        filterDone = true;

        Calendar cal = mWeekView.getFirstVisibleDay();
        Integer week = cal.get(Calendar.WEEK_OF_YEAR);
        String weekCacheKey = "" + cal.getWeekYear() + week;
        eventsFiltered.remove(weekCacheKey);
        mWeekView.notifyDatasetChanged();
    }

    /**
     * The status and gym id lists sent with the last week fetch or set by a saved filter. confirm
     * compares them with the current selection to decide whether a refetch is needed.
     */
    String statusTarefas = "";
    String fk_idGinasio = "";

    /**
     * Builds the comma-joined lists sent to the server: index 0 holds the selected task status ids
     * and index 1 the gym ids. Status ids are only sent when that filter type is active. When the
     * gym filter type is inactive, every gym option is included whether selected or not. Any
     * exception, such as a missing table, leaves whatever was built so far.
     */
    private String[] getStringArrays() {
        String[] getStringArrays = new String[2];
        StringBuilder statusTarefas = new StringBuilder("");
        StringBuilder fk_idGinasio = new StringBuilder("");
        try {
            if (allFiltersByTableName.get("relacaoFiltrosStatusGlobalTarefas").active) {
                for (Filtro f : dynamicFilterKeys.get("relacaoFiltrosStatusGlobalTarefas")) {
                    if (f.active) {
                        // Commas go only between ids: active ids 1 and 3 give "1,3" and a single
                        // id 5 gives "5".
                        if (statusTarefas.toString().equals("")) {
                            statusTarefas.append(f.id);
                        } else {
                            statusTarefas.append(",").append(f.id);
                        }
                    }
                }
            }
            if (allFiltersByTableName.get("relacaoFiltrosGinasios").active) {
                for (Filtro f : dynamicFilterKeys.get("relacaoFiltrosGinasios")) {
                    if (f.active) {
                        if (fk_idGinasio.toString().equals("")) {
                            fk_idGinasio.append(f.id);
                        } else {
                            fk_idGinasio.append(",").append(f.id);
                        }
                    }
                }
            } else {
                for (Filtro f : dynamicFilterKeys.get("relacaoFiltrosGinasios")) {
                    if (fk_idGinasio.toString().equals("")) {
                        fk_idGinasio.append(f.id);
                    } else {
                        fk_idGinasio.append(",").append(f.id);
                    }
                }
            }
        }catch (Exception ignore){}

        getStringArrays[0] = statusTarefas.toString();
        getStringArrays[1] = fk_idGinasio.toString();
        return getStringArrays;
    }

    /**
     * Fetches one week of tasks, schedule entries and blocks and stores them under the week's
     * cache key. Nothing happens until the filter load has set filterDone.
     */
    private void getCalendarAndSchedule(final Integer year, final Integer week){
        if(filterDone) {
            progressDialog.setMessage(getString(R.string.VirtualGymCalendarActivity_12));
            progressDialog.show();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // Computes the Monday and Sunday of the requested week. With Monday as the first day,
            // setting DAY_OF_WEEK to Sunday moves forward within the same week. Under ISO rules,
            // 2024 week 10 gives 2024-03-04 to 2024-03-10.
            Calendar c = GregorianCalendar.getInstance();
            c.setFirstDayOfWeek(Calendar.MONDAY);
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            c.set(Calendar.YEAR, year);
            c.set(Calendar.WEEK_OF_YEAR, week);
            String firstDayOfWeek = dateFormat.format(c.getTime());
            c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            String lastDayOfWeek = dateFormat.format(c.getTime());
            String nomeGinasio = prefs.getString("ginasioActual", "");
            String idGinasio = prefs.getString(nomeGinasio, "");
            String numFuncionario = prefs.getString("numFuncionario", "");
            // Without a gym id or employee number no request is sent.
            if (!idGinasio.equals("") && !numFuncionario.equals("")) {
                RequestParams params = new RequestParams();
                params.put("dataInicio", firstDayOfWeek);
                params.put("dataFim", lastDayOfWeek);
                // The strings sent are saved in the fields so that confirm can tell later whether
                // the selection changed since this fetch.
                String[] getStringArrays = getStringArrays();
                statusTarefas = getStringArrays[0];
                fk_idGinasio = getStringArrays[1];
                if (!statusTarefas.equals("")) {
                    params.put("statusTarefas", statusTarefas);
                }
                params.put("fk_idGinasio", fk_idGinasio);
                params.put("numFuncionario", numFuncionario);
                params.put("isMobile", 1);
                // A saved filter is sent by id. The server can then reply with
                // filterDetailsMobile, which displayChosenFilter applies.
                if (predefined != null){
                    params.put("idFiltros",predefined);
                }
                RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                RestClient.get("apiCalendarAndSchedule.php?method=getCalendarAndSchedules", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String stringResponse = "";
                        try {stringResponse = new String(response, "UTF-8");}catch (UnsupportedEncodingException e) {e.printStackTrace();}
                        DateFormat dateFormat1 = new SimpleDateFormat("yyyy-mm-dd HH:mm:ss");
                        DateFormat dateFormat2 = new SimpleDateFormat("HH:mm");

                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            if (jsonResponse.has("status")) {
                                // Token failure stores retry code 6 with this year and week, so
                                // onTokenChange fetches the same week again.
                                if ((jsonResponse.getInt("status") < 200) || (jsonResponse.getInt("status") > 299)) {
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                                    requestToReload = 6;
                                    yearToReload = year;
                                    monthToReload = week;
                                    ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),progressDialog);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        ArrayList<WeekViewEvent> event = new ArrayList<>();
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            if (Integer.valueOf(jsonResponse.getInt("successGetCalendarAndSchedules")) == 1) {
                                // Employees who have tasks this week but were not in the filter
                                // response are added to both employee filters as selected, so
                                // their tasks are not dropped by the employee check in
                                // filterEvents.
                                JSONArray getEmployeesWithTasks = jsonResponse.getJSONArray("getEmployeesWithTasks");
                                for (int i = 0; i < getEmployeesWithTasks.length(); i++) {
                                    JSONObject obj = getEmployeesWithTasks.getJSONObject(i);
                                    Integer id = obj.getInt("numFuncionario");
                                    String desc = obj.getString("nickname") + " - " + id;
                                    if (!filtroFunc.containsKey(id)){
                                        filtrosFuncKeys.add(new Filtro(id,desc,true));
                                        filtroFunc.put(id,true);
                                    }
                                    if (!dynamicFilter.get("relacaoFiltrosFuncionarios").containsKey(id)){
                                        Filtro filtro = new Filtro(id, desc, true);
                                        dynamicFilterKeys.get("relacaoFiltrosFuncionarios").add(filtro);
                                        dynamicFilter.get("relacaoFiltrosFuncionarios").put(filtro.id,filtro.active);
                                    }
                                }
                                if( new JSONObject (stringResponse).has("filterDetailsMobile")){
                                    displayChosenFilter(new JSONObject (stringResponse).getJSONObject("filterDetailsMobile"));
                                }
                                JSONArray getCalendarTasks = new JSONArray();
                                if (jsonResponse.has("getCalendarTasks")) {
                                    getCalendarTasks = jsonResponse.getJSONArray("getCalendarTasks");
                                }
                                JSONArray getHorarioFuncionarioByGinasio = new JSONArray();
                                if (jsonResponse.has("getHorarioFuncionarioByGinasio")) {
                                    getHorarioFuncionarioByGinasio = jsonResponse.getJSONArray("getHorarioFuncionarioByGinasio");
                                }
                                for (int i = 0; i < getCalendarTasks.length(); i++) {
                                    JSONObject task = getCalendarTasks.getJSONObject(i);
                                    // Derived status, first match wins: 2 when data_conclusao is
                                    // set, 3 when a finishing employee other than "0" is set, 4
                                    // when fk_idStatusTarefa is 6 or 7, otherwise 1. It sets the
                                    // event's opacity and, later, which dialog buttons show.
                                    int fk_idStatusGlobalTarefas = 1;
                                    if(!task.getString("data_conclusao").equals("null")){
                                        fk_idStatusGlobalTarefas = 2;
                                    }else if(!task.getString("fk_idFuncionarioFinalizou").equals("null") && !task.getString("fk_idFuncionarioFinalizou").equals("0")){
                                        fk_idStatusGlobalTarefas = 3;
                                    }else if(task.getString("fk_idStatusTarefa").equals("6") || task.getString("fk_idStatusTarefa").equals("7")){
                                        fk_idStatusGlobalTarefas = 4;
                                    }
                                    String data_tarefa = task.getString("data_tarefa");
                                    String hora_tarefa = task.getString("hora_tarefa");
                                    String dataFimTarefa = task.getString("dataFimTarefa");
                                    // Tasks without a start hour or an end date-time are skipped
                                    // and never appear on the calendar.
                                    if (!hora_tarefa.equals("null") && !dataFimTarefa.equals("null")) {
                                        Integer idTarefas = task.getInt("idTarefas");
                                        String type = "T";
                                        // Type "1" marks a temporary task. Its id is shifted, so
                                        // 55 becomes 30000055, and its type is "TT".
                                        if(task.getString("type").equals("1")){
                                            idTarefas = idTarefas + TEMP_TASK_ID_CORRETION;
                                            type = "TT";
                                        }
                                        String titulo = task.getString("tipoTarefa");
                                        // The event title is start and end time as HH:mm, then the
                                        // member name, joined by " - ".
                                        StringBuilder tituloNoCalendario = new StringBuilder("");
                                        tituloNoCalendario.append(dateFormat2.format(dateFormat1.parse(data_tarefa + " " + hora_tarefa)));
                                        tituloNoCalendario.append(" - ");
                                        tituloNoCalendario.append(dateFormat2.format(dateFormat1.parse(dataFimTarefa)));
                                        tituloNoCalendario.append(" - ");
                                        tituloNoCalendario.append(task.getString("nome"));
                                        Integer dayOfMounth = Integer.parseInt(data_tarefa.split("-")[2]);
                                        Integer mounthParsed = Integer.parseInt(data_tarefa.split("-")[1]);
                                        Integer yearParsed = Integer.parseInt(data_tarefa.split("-")[0]);
                                        String r, g, b;
                                        // Colours arrive as "rgb(r, g, b)". Removing "rgb(" and
                                        // ")", splitting on commas and dropping spaces turns
                                        // "rgb(12, 200, 7)" into 12, 200 and 7.
                                        r = task.getString("color").replace("rgb(", "").replace(")", "").split(",")[0].replace(" ", "");
                                        g = task.getString("color").replace("rgb(", "").replace(")", "").split(",")[1].replace(" ", "");
                                        b = task.getString("color").replace("rgb(", "").replace(")", "").split(",")[2].replace(" ", "");

                                        int color_;
                                        int color = Color.rgb(Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b));
                                        // Only status 1 is drawn opaque. The others get alpha 127,
                                        // so 12, 200, 7 becomes "#7F0CC807".
                                        if(fk_idStatusGlobalTarefas == 1){
                                            String hex = String.format("#%02X%02X%02X%02X",255,Integer.parseInt(r),Integer.parseInt(g),Integer.parseInt(b));
                                            Log.d("TESTE2","hex -> " + hex);
                                            color_ = Color.parseColor(hex);
                                        }else {
                                            String hex = String.format("#%02X%02X%02X%02X",127,Integer.parseInt(r),Integer.parseInt(g),Integer.parseInt(b));
                                            Log.d("TESTE2","hex -> " + hex);
                                            color_ = Color.parseColor(hex);
                                        }

                                        float r1 = Float.parseFloat(r);
                                        r1 /= 255;
                                        float g1 = Float.parseFloat(g);
                                        g1 /= 255;
                                        float b1 = Float.parseFloat(b);
                                        b1 /= 255;

                                        // Start is rebuilt field by field from data_tarefa and an
                                        // HH:mm:ss hora_tarefa, with milliseconds zeroed. Parsing
                                        // fails if either string has fewer parts.
                                        Calendar startTime = Calendar.getInstance();
                                        startTime.set(Calendar.DAY_OF_MONTH, dayOfMounth);
                                        startTime.set(Calendar.MONTH, mounthParsed - 1);
                                        startTime.set(Calendar.YEAR, yearParsed);
                                        startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hora_tarefa.split(":")[0]));
                                        startTime.set(Calendar.MINUTE, Integer.parseInt(hora_tarefa.split(":")[1]));
                                        startTime.set(Calendar.SECOND, Integer.parseInt(hora_tarefa.split(":")[2]));
                                        startTime.set(Calendar.MILLISECOND, 0);

                                        Calendar endTime = Calendar.getInstance();
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Date date = dateFormat.parse(dataFimTarefa);
                                        endTime.setTime(date);
                                        WeekViewEvent e = new WeekViewEvent(idTarefas, tituloNoCalendario.toString(), startTime, endTime);
                                        e.setColor(color_);
                                        // The details are positional, and the argument order must
                                        // match what setTaskDetails expects, since later code
                                        // reads them back by key (numSocio, idTarefa, nome and so
                                        // on).
                                        e.setTaskDetails(type, task.getString("idTipoTarefa"), task.getString("tipoTarefa"),
                                                task.getString("nome"), task.getString("fk_numSocio"), task.getString("gestorCliente"),
                                                task.getString("statusTarefa"), task.getString("corStatusTarefa"), task.getString("Responsavel"),
                                                task.getString("idStatusConfirmacao"), task.getString("corStatusConfirmacao"), task.getString("observacoes"),
                                                task.getString("dataFimTarefa"), String.valueOf(idTarefas), task.getString("data_tarefa"),
                                                task.getString("hora_tarefa"), task.getString("showDateTime"), task.getString("NumFuncionario"),
                                                task.getString("cargoResponsavel"), task.getString("temCodigo"), task.getString("temPt"),
                                                task.getString("temDataHora"), task.getString("finalizarMobile"), task.getString("codigo"),
                                                task.getString("fk_idStatusTarefa"),task.getString("numeroTelemovel"),task.getString("email"),
                                                task.getString("hasApp"), task.getString("profiles"), task.getString("idStatusClientes"),
                                                task.getString("dataInscricao"), task.getString("dataUltimaEntrada"), task.getString("dataDeNascimento"),
                                                task.getString("isPT"), task.getString("archived"));
                                        // Added after setTaskDetails: the derived status is read
                                        // by the dialog and button setup, the gym id by the edit
                                        // button, and the last-change date by the date filter of
                                        // type 18.
                                        e.getTaskDetails().put("fk_idStatusGlobalTarefas", String.valueOf(fk_idStatusGlobalTarefas));
                                        e.getTaskDetails().put("fk_idGinasio", task.getString("fk_idGinasio"));
                                        e.getTaskDetails().put("dataUltimaAlteracao", task.getString("dataUltimaAlteracao"));
                                        event.add(e);
                                    }
                                }
                                // Schedule rows become either schedule entries ("AG", shifted by
                                // DISP_ID_CORRETION) or blocked periods ("B", shifted by
                                // BLOCK_ID_CORRETION), depending on whether fk_idTipoHorario is
                                // "1000000".
                                for (int i = 0; i < getHorarioFuncionarioByGinasio.length(); i++) {
                                    JSONObject task = getHorarioFuncionarioByGinasio.getJSONObject(i);
                                    Integer id = task.getInt("id");
                                    String start =  task.getString("start");
                                    String end =  task.getString("end");
                                    String title = task.getString("title");
                                    String r, g, b;
                                    r = task.getString("color").replace("rgb(", "").replace(")", "").split(",")[0].replace(" ", "");
                                    g = task.getString("color").replace("rgb(", "").replace(")", "").split(",")[1].replace(" ", "");
                                    b = task.getString("color").replace("rgb(", "").replace(")", "").split(",")[2].replace(" ", "");
                                    int color = Color.rgb(Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b));

                                    Calendar startTime = Calendar.getInstance();
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date date = dateFormat.parse(start);
                                    startTime.setTime(date);
                                    Calendar endTime = Calendar.getInstance();
                                    date = dateFormat.parse(end);
                                    endTime.setTime(date);
                                    StringBuilder tituloNoCalendario = new StringBuilder("");
                                    tituloNoCalendario.append(dateFormat2.format(dateFormat1.parse(start)));
                                    tituloNoCalendario.append(" - ");
                                    tituloNoCalendario.append(dateFormat2.format(dateFormat1.parse(end)));
                                    tituloNoCalendario.append(" - ");
                                    tituloNoCalendario.append(title);
                                    if (!start.equals("null") && !end.equals("null")) {
                                        if(!task.getString("fk_idTipoHorario").equals("1000000")){
                                            // Agendamentos
                                            WeekViewEvent e = new WeekViewEvent((id + DISP_ID_CORRETION), tituloNoCalendario.toString(), startTime, endTime);
                                            e.setColor(color);
                                            e.setTaskDetails("AG", task.getString("fk_idTipoHorario"), task.getString("TipoHorario"), task.getString("nickname"),
                                                    task.getString("titulo"), task.getString("cargoResponsavel"), task.getString("numFuncionario"), task.getString("observacoes"));
                                            event.add(e);
                                        }else {
                                            // Horários bloqueados
                                            StringBuilder employees = new StringBuilder("");
                                            JSONArray array = task.getJSONArray("employees");
                                            for(int j = 0 ; j < array.length() ; j++){
                                                employees.append(array.getString(j));
                                                if(j != array.length()-1){
                                                    employees.append(";");
                                                }
                                            }
                                            StringBuilder taskTypes = new StringBuilder("");
                                            array = task.getJSONArray("taskTypes");
                                            for(int j = 0 ; j < array.length() ; j++){
                                                taskTypes.append(array.getString(j));
                                                if(j != array.length()-1){
                                                    taskTypes.append(";");
                                                }
                                            }
                                            StringBuilder scheduleTypes = new StringBuilder("");
                                            array = task.getJSONArray("scheduleTypes");
                                            for(int j = 0 ; j < array.length() ; j++){
                                                scheduleTypes.append(array.getString(j));
                                                if(j != array.length()-1){
                                                    scheduleTypes.append(";");
                                                }
                                            }
                                            WeekViewEvent e = new WeekViewEvent((id + BLOCK_ID_CORRETION), tituloNoCalendario.toString(), startTime, endTime);
                                            e.setColor(color);
                                            e.setTaskDetails("B", task.getString("fk_idTipoHorario"), "Horário Bloqueado", task.getString("titulo"),
                                                    task.getString("observacoes"), employees.toString(), taskTypes.toString(), scheduleTypes.toString(), task.getString("id"));
                                            event.add(e);
                                        }
                                    }
                                }
                            } else {
                                // When the success flag is not 1 nothing is parsed, but execution
                                // still reaches the store below, so the week is cached as empty.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            // On a parse error the week is not stored, so the loader asks for it
                            // again on the next redraw.
                            return;
                        } catch (ParseException e) {
                            e.printStackTrace();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            return;
                        }
                        // Same key format as the loader, so "2024" and "5" give "20245".
                        events.put(String.valueOf(year)+String.valueOf(week), event);
                        // initialWeeksPending counts down the first fetched weeks; filtering runs
                        // only once it reaches zero and the filter lists have loaded, so the early
                        // parallel loads are not each filtered against half-built filter state.
                        if (initialWeeksPending > 0) {initialWeeksPending--;}
                        if(initialWeeksPending <= 0 && filterDone){
                            filterEvents();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }

                });
            }
        }
    }

    /**
     * Applies a saved filter's selection sent by the server. Each filter type whose table name
     * appears becomes active, and each of its options is selected only if its id is listed. Other
     * types may take their value from an "otherFilter" row with a matching fk_idTiposFiltro. Types
     * that are mentioned in neither place keep their state.
     */
    public void displayChosenFilter(JSONObject filterDetails){
        try {
            for (TipoFiltros tp:allFilters) {
                if(filterDetails.has(tp.tableName)){
                    tp.active = true;   // Turn active
                    // Get JSONArray List
                    ArrayList<Integer> filterList = new ArrayList<>();
                    try{
                        // The value may be an array of ids or a single number. A single 0 selects
                        // nothing, so every option of that table is then deselected.
                        JSONArray filter = filterDetails.getJSONArray(tp.tableName);
                        for(int i = 0; i < filter.length() ; i++)
                        {
                            filterList.add(filter.getInt(i));
                        }
                    }catch(JSONException je){
                        je.printStackTrace();
                        // Get Single Int
                        try {
                            Integer id = filterDetails.getInt(tp.tableName);
                            if(id != 0) {
                                filterList.add(id);
                            }
                        } catch (JSONException je2) {
                            je2.printStackTrace();
                        }
                    }
                    List<Filtro> aux = dynamicFilterKeys.get(tp.tableName);
                    if(aux != null){
                        for(Filtro f : aux){
                            if(filterList != null) {
                                f.active = filterList.contains(f.id);
                            }else{
                                f.active = false;
                            }
                            dynamicFilter.get(tp.tableName).put(f.id, f.active);
                        }
                    }
                }else if(filterDetails.has("otherFilter")){
                    JSONArray otherFilter = filterDetails.getJSONArray("otherFilter");
                    for(int i = 0; i < otherFilter.length() ; i++)
                    {
                        JSONObject row = otherFilter.getJSONObject(i);
                        if (tp.idTiposFiltro == row.getInt("fk_idTiposFiltro")) {
                            tp.active = true;   // Turn active
                            tp.filterResult = row.getString("valor");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The recomputed lists are stored so that a later confirm compares the user's changes
        // against the saved filter's selection, not against the last fetch.
        String[] getStringArrays = getStringArrays();
        statusTarefas = getStringArrays[0];
        fk_idGinasio = getStringArrays[1];
    }

    /**
     * Rebuilds eventsFiltered from every cached week using the current filters and search term,
     * then redraws and closes the progress dialog. Each week gets an entry, empty lists included,
     * so the loader does not refetch weeks that simply have nothing to show.
     */
    private void filterEvents(){
        this.eventsFiltered.clear();
        Integer searchTermId;
        // A numeric search matches member numbers and keeps its digits. Any other text has its
        // accents stripped, and the stripped text is stored back into searchTerm.
        if (isInteger(searchTerm)) {
            searchTermId = Integer.parseInt(searchTerm);
        } else {
            searchTermId = -1;
            searchTerm = StringUtils.stripAccents(searchTerm);
        }

        ArrayList<String> list = new ArrayList<>(events.keySet());
        for(String s : list){
            List<WeekViewEvent> l = this.events.get(s);
            List<WeekViewEvent> newl = new ArrayList<>();
            for(WeekViewEvent w : l){
                // A block is kept when any of its employees, task types or schedule types is
                // selected. A check only runs if the earlier ones found no match, and a filter
                // type that is inactive counts as a match. For example, employees "3;7" with only
                // 7 selected keep the block.
                if(w.getTaskDetails().get("type").equals("B")) {
                    //filter of employees
                    Integer id = Integer.parseInt(w.getTaskDetails().get("idtipoHorario"));
                    String[] employees = w.getTaskDetails().get("employees").split(";");
                    String[] taskTypes = w.getTaskDetails().get("taskTypes").split(";");
                    String[] scheduleTypes = w.getTaskDetails().get("scheduleTypes").split(";");
                    Boolean add = false;
                    if (allFiltersByTableName.get("relacaoFiltrosFuncionarios").active) {
                        for (int i = 0; i < employees.length; i++) {
                            try{
                                int idd = Integer.parseInt(employees[i]);
                                HashMap<Integer, Boolean> aux = dynamicFilter.get("relacaoFiltrosFuncionarios");
                                if(aux.containsKey(idd)){
                                    if(aux.get(idd)) {
                                        add = true;
                                    }
                                }
                            }catch (NumberFormatException e){
                                // Nada
                            }
                            if(add){
                                break;
                            }
                        }
                    } else {
                        add = true;
                    }
                    if (!add) {
                        if (allFiltersByTableName.get("relacaoFiltrosTipoTarefa").active) {
                            // FILTRO DE TIPOS DE TAREFAS
                            for (int i = 0; i < taskTypes.length; i++) {
                                try{
                                    int idd = Integer.parseInt(taskTypes[i]);
                                    HashMap<Integer, Boolean> aux = dynamicFilter.get("relacaoFiltrosTipoTarefa");
                                    if(aux.containsKey(idd)){
                                        if(aux.get(idd)) {
                                            add = true;
                                        }
                                    }
                                }catch (NumberFormatException e){
                                    // Nada
                                }
                                if(add){
                                    break;
                                }
                            }
                        } else {
                            add = true;
                        }
                    }
                    if (!add) {
                        if (allFiltersByTableName.get("relacaoFiltrosTipoHorario").active) {
                            // FILTRO DE TIPOS DE AGENDAMENTOS
                            for (int i = 0; i < scheduleTypes.length; i++) {
                                try{
                                    int idd = Integer.parseInt(scheduleTypes[i]);
                                    HashMap<Integer, Boolean> aux = dynamicFilter.get("relacaoFiltrosTipoHorario");
                                    if(aux.containsKey(idd)){
                                        if(aux.get(idd)) {
                                            add = true;
                                        }
                                    }
                                }catch (NumberFormatException e){
                                    // Nada
                                }
                                if(add){
                                    break;
                                }
                            }
                        } else {
                            add = true;
                        }
                    }
                    // Any non-empty search hides every block. With the schedule-type filter
                    // active, the block's own type (the blocked-period option) must also be
                    // selected.
                    if (searchTerm.equals("") && (!allFiltersByTableName.get("relacaoFiltrosTipoHorario").active || dynamicFilter.get("relacaoFiltrosTipoHorario").get(id)) && add){
                        newl.add(w);
                    }
                }else {
                    boolean clientTypeFilter;
                    try {
                        // An employee or a role that has no entry in its filter map is only looked
                        // up while its filter is active: get returns null then, and unboxing it
                        // throws; the catch below then drops the event silently.
                        if(allFiltersByTableName.get("relacaoFiltrosFuncionarios").active && !dynamicFilter.get("relacaoFiltrosFuncionarios").get(Integer.parseInt(w.getTaskDetails().get("numFuncionarioResponsavel")))){
                            continue;
                        }
                        if(allFiltersByTableName.get("relacaoFiltrosCodCargo").active && !dynamicFilter.get("relacaoFiltrosCodCargo").get(cargosId.get(w.getTaskDetails().get("cargoResponsavel")))){
                            continue;
                        }
                        // Tasks, both regular and temporary, must pass every active check:
                        // profile, client status, client type, the extra filters, then name or
                        // number search, task type and confirmation status.
                        if (w.getTaskDetails().get("type").equals("T") || w.getTaskDetails().get("type").equals("TT")) {
                            boolean profilesFilter = false;
                            // Profiles are comma-separated. One selected profile is enough, and
                            // ids missing from the map are skipped by the catch.
                            String[] profiles = w.getTaskDetails().get("profiles").split(",");
                            if (!allFiltersByTableName.get("relacaoFiltrosPerfis").active){
                                profilesFilter = true;
                            } else {
                                for (String profile : profiles) {
                                    try {
                                        if (dynamicFilter.get("relacaoFiltrosPerfis").get(Integer.parseInt(profile))) {
                                            profilesFilter = true;
                                            break;
                                        }
                                    } catch (Exception ignored) {}
                                }
                            }

                            boolean clientStatusFilter;
                            if (allFiltersByTableName.get("relacaoFiltrosStatusClientes").active && !dynamicFilter.get("relacaoFiltrosStatusClientes").get(Integer.parseInt(w.getTaskDetails().get("idStatusClientes")))) {
                                clientStatusFilter = false;
                            }else{clientStatusFilter = true;}

                            // FILTRAR TIPO DE CLIENTES

                            int numSocio = Integer.parseInt(w.getTaskDetails().get("numSocio"));
                            // The client-type options compare the member number with the exclusive
                            // ranges. Option 1 matches numbers outside both ranges, option 2
                            // numbers inside the employee range and option 3 numbers inside the
                            // guest range. Any active option that matches lets the task through.
                            clientTypeFilter = false;
                            if (allFiltersByTableName.get("relacaoFiltrosTipoSocio").active){
                                for(Filtro filtro : dynamicFilterKeys.get("relacaoFiltrosTipoSocio")) {
                                    if (filtro.id == 1 && filtro.active){
                                        if(!(numSocio > minNumSocioEmployee && numSocio < maxNumSocioEmployee) && !(numSocio > minNumSocioGuest && numSocio < maxNumSocioGuest)) {
                                            clientTypeFilter = true;
                                        }
                                    }else if(filtro.id == 2 && filtro.active){
                                        if(numSocio > minNumSocioEmployee && numSocio < maxNumSocioEmployee) {
                                            clientTypeFilter = true;
                                        }
                                    }else if(filtro.id == 3 && filtro.active){
                                        if(numSocio > minNumSocioGuest && numSocio < maxNumSocioGuest) {
                                            clientTypeFilter = true;
                                        }
                                    }
                                }
                            }else{clientTypeFilter = true;}
                            // OUTROS FILTROS

                            boolean otherFilter = true;
                            // Extra filters are the types without an option table that are active
                            // and have a non-empty filterResult. Every one of them must pass.
                            for (TipoFiltros tp:allFilters) {
                                // avaliar valor da outra opção
                                if (tp.tableName.equals("null")) {
                                    if (tp.active && !tp.filterResult.equals("")) {
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                        // Date filters strip the "dateFilter=1?" prefix and split
                                        // on "##" into an inclusive yyyy-MM-dd range. Type 11
                                        // checks dataInscricao, 18 checks dataUltimaAlteracao and
                                        // 12 checks the date part of dataUltimaEntrada. With
                                        // "2024-01-01##2024-01-31", 2024-01-31 passes and
                                        // 2024-02-01 fails.
                                        if (tp.idTiposFiltro == 11 || tp.idTiposFiltro == 12 || tp.idTiposFiltro == 18) {
                                            String[] filterResult = tp.filterResult.replace("dateFilter=1?","").split("##");
                                            Date initialDate = dateFormat.parse(filterResult[0]);
                                            Date finalDate = dateFormat.parse(filterResult[1]);
                                            Date date;
                                            if (tp.idTiposFiltro == 11) {
                                                date = dateFormat.parse(w.getTaskDetails().get("dataInscricao"));
                                            } else if(tp.idTiposFiltro == 18){
                                                date = dateFormat.parse(w.getTaskDetails().get("dataUltimaAlteracao"));
                                            }else{
                                                date = dateFormat.parse(w.getTaskDetails().get("dataUltimaEntrada").split(" ")[0]);
                                            }
                                            if( (date.before(initialDate) || date.after(finalDate))){
                                                otherFilter = false;
                                            }
                                        } else if (tp.idTiposFiltro == 15) {
                                            // Calcular idade
                                            Date date = dateFormat.parse(w.getTaskDetails().get("dataDeNascimento"));
                                            Calendar today = Calendar.getInstance();
                                            Calendar birthDate = Calendar.getInstance();
                                            birthDate.setTime(date);
                                            // Age is the difference in years, reduced by one in
                                            // the cases below. On 10 March 2024, someone born 20
                                            // March 1990 has day-of-year 79 against 70, a gap over
                                            // 3, so the age is 33.
                                            int age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
                                            if ((birthDate.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) > 3) || (birthDate.get(Calendar.MONTH) > today.get(Calendar.MONTH))) {
                                                age--;
                                            } else if ((birthDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)) && (birthDate.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH))) {
                                                age--;
                                            }
                                            // operacao?idade
                                            int operation = Integer.parseInt(tp.filterResult.split("\\?")[0].split("=")[1]);
                                            int ageToCompare = Integer.parseInt(tp.filterResult.split("\\?")[1]);
                                            if (operation == 1){
                                                // Igual
                                                if (age != ageToCompare){
                                                    otherFilter = false;
                                                }
                                            }else if(operation == 2){
                                                // Mais que
                                                if (age < ageToCompare){
                                                    otherFilter = false;
                                                }
                                            }else if(operation == 3){
                                                // Menos que
                                                if (age > ageToCompare){
                                                    otherFilter = false;
                                                }
                                            }
                                        } else if (tp.idTiposFiltro == 13) {
                                            if (!tp.filterResult.equals(w.getTaskDetails().get("isPT"))) {
                                                otherFilter = false;
                                            }
                                        } else if (tp.idTiposFiltro == 14) {
                                            if (!tp.filterResult.equals(w.getTaskDetails().get("archived"))) {
                                                otherFilter = false;
                                            }
                                        }
                                    }
                                }
                            }
                            Integer id = Integer.parseInt(w.getTaskDetails().get("idTipoTarefa"));
                            Integer idConfirm = Integer.parseInt(w.getTaskDetails().get("idConfirmacao"));
                            Boolean flag = false;
                            String nome = w.getTaskDetails().get("nome").toUpperCase();
                            // Each space-separated term becomes a lookahead, so every term must
                            // occur somewhere in the upper-cased, accent-stripped name in any
                            // order. "AB CD" matches "XCDYAB". An empty search gives one empty
                            // term, which matches any name.
                            String[] terms = searchTerm.toUpperCase().split(" ");
                            StringBuilder regex = new StringBuilder("^");
                            for (String str : terms) regex.append("(?=.*" + Pattern.quote(str) + ")");
                            regex.append(".*$");
                            if (StringUtils.stripAccents(nome).matches(regex.toString())) {
                                flag = true;
                            }
                            if ((flag || Integer.parseInt(w.getTaskDetails().get("numSocio")) == searchTermId || searchTerm.equals("")) && (!allFiltersByTableName.get("relacaoFiltrosTipoTarefa").active || dynamicFilter.get("relacaoFiltrosTipoTarefa").get(id)) && (!allFiltersByTableName.get("relacaoFiltrosStatusConfirmacao").active || dynamicFilter.get("relacaoFiltrosStatusConfirmacao").get(idConfirm)) && profilesFilter && clientStatusFilter && otherFilter && clientTypeFilter) {
                                newl.add(w);
                            }
                        }
                        // Schedule entries show only while the search is empty and their type is
                        // selected, or while the schedule-type filter is inactive.
                        if (w.getTaskDetails().get("type").equals("AG")){
                            Integer id = Integer.parseInt(w.getTaskDetails().get("idtipoHorario"));
                            if (searchTerm.equals("") && (!allFiltersByTableName.get("relacaoFiltrosTipoHorario").active || dynamicFilter.get("relacaoFiltrosTipoHorario").get(id))){
                                newl.add(w);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            eventsFiltered.put(s, newl);
        }
        mWeekView.notifyDatasetChanged();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Reports whether the whole string parses as an int. "12" and "-4" are true; "", " 12", "12a",
     * null and out-of-range values like "99999999999" are false.
     */
    public static boolean isInteger(String s)
    {
        try{
            Integer.parseInt(s);
        }catch(NumberFormatException | NullPointerException e){
            return false;
        }
        return true;
    }

    /**
     * Builds the details dialog for one event. The layout part is picked by type: tasks ("T",
     * "TT"), schedule entries ("AG") or blocks ("B"). Buttons are shown or hidden by permission,
     * and a click listener is attached to each whether it is visible or not.
     */
    private void showDialog(Activity activity, Calendar start, Calendar end, String titulo, HashMap<String,String> taskDetails, WeekViewEvent event) {
        dialog = new Dialog(activity);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.info_dialog);
        TextView textViewData = (TextView) dialog.findViewById(R.id.textViewData);
        TextView textViewHora = (TextView) dialog.findViewById(R.id.textViewHora);
        TextView textViewTitulo = (TextView) dialog.findViewById(R.id.textViewTitulo);
        LinearLayout linearLayoutTaskDetails = (LinearLayout) dialog.findViewById(R.id.linearLayoutTaskDetails);
        LinearLayout linearLayoutAGDetails = (LinearLayout) dialog.findViewById(R.id.linearLayoutAGDetails);
        LinearLayout linearLayoutCorrect = (LinearLayout) dialog.findViewById(R.id.linearLayoutCorrect);
        TextView textViewNomeSocio = (TextView) dialog.findViewById(R.id.textViewNomeSocio);
        TextView textViewNumSocio = (TextView) dialog.findViewById(R.id.textViewNumSocio);
        TextView textViewGestor = (TextView) dialog.findViewById(R.id.textViewGestor);
        TextView textViewStatus= (TextView) dialog.findViewById(R.id.textViewStatus);
        TextView textViewDialog= (TextView) dialog.findViewById(R.id.textViewDialog);
        TextView textViewStatusConfirmacao= (TextView) dialog.findViewById(R.id.textViewStatusConfirmacao);
        Button buttonEditar = (Button) dialog.findViewById(R.id.buttonEditar);
        buttonEditar.setText(R.string.VirtualGymCalendarActivity_13);
        buttonEditar.setBackgroundColor(getResources().getColor(R.color.buttonEditarColor));
        Button buttonFinalizar = (Button) dialog.findViewById(R.id.buttonFinalizar);
        buttonFinalizar.setText(R.string.VirtualGymCalendarActivity_14);
        buttonFinalizar.setBackgroundColor(getResources().getColor(R.color.buttonFinalizarColor));
        Button buttonCancelar= (Button) dialog.findViewById(R.id.buttonCancelar);
        buttonCancelar.setText(R.string.VirtualGymCalendarActivity_15);
        buttonCancelar.setBackgroundColor(getResources().getColor(R.color.buttonCancelarColor));
        Button buttonReOpen= (Button) dialog.findViewById(R.id.buttonReOpen);
        buttonReOpen.setText(R.string.VirtualGymCalendarActivity_16);
        buttonReOpen.setBackgroundColor(getResources().getColor(R.color.buttonFinalizarColor));
        Button buttonEditarAG = (Button) dialog.findViewById(R.id.buttonEditarAG);
        buttonEditarAG.setText(R.string.VirtualGymCalendarActivity_17);
        buttonEditarAG.setBackgroundColor(getResources().getColor(R.color.buttonEditarColor));
        Button buttonDeleteAG= (Button) dialog.findViewById(R.id.buttonDeleteAG);
        buttonDeleteAG.setText(R.string.VirtualGymCalendarActivity_18);
        buttonDeleteAG.setBackgroundColor(getResources().getColor(R.color.buttonCancelarColor));
        Button buttonCheckInquiry= (Button) dialog.findViewById(R.id.buttonCheckInquiry);
        buttonCheckInquiry.setText(R.string.VirtualGymCalendarActivity_33);
        buttonCheckInquiry.setBackgroundColor(getResources().getColor(R.color.grey_button));
        ImageView imageViewSendNotification = (ImageView) dialog.findViewById(R.id.imageViewSendNotification);
        ImageView imageViewClientMenu = (ImageView) dialog.findViewById(R.id.imageViewClientMenu);

        if(taskDetails.get("type").equals("T") || taskDetails.get("type").equals("TT")){
            configTaskDialogButtons(taskDetails, buttonEditar, buttonFinalizar, buttonCancelar, buttonReOpen, buttonCheckInquiry, imageViewSendNotification, imageViewClientMenu, linearLayoutCorrect, dialog);
        }else {
            imageViewSendNotification.setVisibility(View.GONE);
        }

        SimpleDateFormat format1 = new SimpleDateFormat("EEEE ',' dd 'de' MMMM 'de' yyyy");
        SimpleDateFormat format2 = new SimpleDateFormat("HH:mm");
        textViewData.setText(format1.format(start.getTime()));
        textViewHora.setText(format2.format(start.getTime()) + " - " + format2.format(end.getTime()));
        int fk_idStatusGlobalTarefas = 0;
        // Only tasks have a "tipoTarefa" entry, so only they read the derived status and get a
        // status suffix in the title. Other events show their schedule type.
        if(taskDetails.containsKey("tipoTarefa")){
            String textViewTituloStr = taskDetails.get("tipoTarefa");
            fk_idStatusGlobalTarefas = Integer.parseInt(taskDetails.get("fk_idStatusGlobalTarefas"));
            if(fk_idStatusGlobalTarefas == 2){
                textViewTituloStr+= getString(R.string.VirtualGymCalendarActivity_19);
            }else if(fk_idStatusGlobalTarefas == 3){
                textViewTituloStr+= getString(R.string.VirtualGymCalendarActivity_21);
            }else if(fk_idStatusGlobalTarefas == 4){
                textViewTituloStr+= getString(R.string.VirtualGymCalendarActivity_20);
            }
            textViewTitulo.setText(textViewTituloStr);
        }else{
            textViewTitulo.setText(taskDetails.get("tipoHorario"));
        }
        if(taskDetails.get("type").equals("AG")){
            linearLayoutTaskDetails.setVisibility(View.GONE);
            linearLayoutAGDetails.setVisibility(View.VISIBLE);
            textViewDialog.setText(taskDetails.get("tipoHorario") + " do(a): \n" + taskDetails.get("nickname"));
            textViewTitulo.setText(taskDetails.get("titulo"));
            Filtro t = null;
            // Finds the permissions of the entry's schedule type; if the id repeats, the last
            // match wins.
            for (Filtro tAux : filtrosDispKeys){
                if(tAux.id == Integer.parseInt(taskDetails.get("idtipoHorario"))){
                    t = tAux;
                }
            }
            // Editing is allowed back to midnight of today minus editTime days. With editTime 2 on
            // 10 March the cutoff is 8 March 00:00, so an entry starting on 7 March hides the
            // button and one on 8 March shows it. Removal below uses removeTime the same way.
            if(t.edit) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, t.editTime * -1);
                Date date = c.getTime();
                String todayString = new SimpleDateFormat("yyyy-MM-dd").format(date)+" 00:00:00";
                Date today = null;
                Date newDate = start.getTime();
                try {
                    today = dateFormat.parse(todayString);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                if(newDate.before(today)){
                    buttonEditarAG.setVisibility(View.GONE);
                }else {
                    buttonEditarAG.setVisibility(View.VISIBLE);
                }
            }else{
                buttonEditarAG.setVisibility(View.GONE);
            }

            if(t.remove) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, t.removeTime * -1);
                Date date = c.getTime();
                String todayString = new SimpleDateFormat("yyyy-MM-dd").format(date)+" 00:00:00";
                Date today = null;
                Date newDate = start.getTime();
                try {
                    today = dateFormat.parse(todayString);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                if(newDate.before(today)){
                    buttonDeleteAG.setVisibility(View.GONE);
                }else {
                    buttonDeleteAG.setVisibility(View.VISIBLE);
                }
            }else{
                buttonDeleteAG.setVisibility(View.GONE);
            }
        }else{
            if(taskDetails.get("type").equals("T") || taskDetails.get("type").equals("TT")) {
                linearLayoutTaskDetails.setVisibility(View.VISIBLE);
                linearLayoutAGDetails.setVisibility(View.GONE);
                textViewNumSocio.setText("Nº de sócio: " + taskDetails.get("numSocio"));
                // Temporary tasks hide the member number, the manager line and the confirmation
                // status. A member name of " - " hides the name line.
                if(taskDetails.get("type").equals("TT")){
                    textViewNumSocio.setVisibility(View.GONE);
                }
                if(taskDetails.get("nome").equals(" - ")){
                    textViewNomeSocio.setVisibility(View.GONE);
                }else{
                    textViewNomeSocio.setText(taskDetails.get("nome"));
                }
                textViewGestor.setText(String.format(getString(R.string.VirtualGymCalendarActivity_22), taskDetails.get("gestor")));
                if(taskDetails.get("type").equals("TT")){
                    textViewGestor.setVisibility(View.GONE);
                }
                // Status text and colour are left out for derived status 3. The colour uses the
                // same "rgb(r, g, b)" parsing as the event colour.
                if(fk_idStatusGlobalTarefas != 3) {
                    textViewStatus.setText("Tarefa " + taskDetails.get("statusTarefa"));
                    String r, g, b;
                    r = taskDetails.get("corTarefa").replace("rgb(", "").replace(")", "").split(",")[0].replace(" ", "");
                    g = taskDetails.get("corTarefa").replace("rgb(", "").replace(")", "").split(",")[1].replace(" ", "");
                    b = taskDetails.get("corTarefa").replace("rgb(", "").replace(")", "").split(",")[2].replace(" ", "");
                    int color = Color.rgb(Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b));
                    textViewStatus.setTextColor(color);
                }
                textViewDialog.setText(String.format(getString(R.string.VirtualGymCalendarActivity_23), taskDetails.get("responsavel")));
                String idConfirmacao = taskDetails.get("idConfirmacao");
                if (idConfirmacao.equals("1")) {
                    textViewStatusConfirmacao.setVisibility(View.VISIBLE);
                    textViewStatusConfirmacao.setText(R.string.VirtualGymCalendarActivity_24);
                }
                if (idConfirmacao.equals("2")) {
                    textViewStatusConfirmacao.setVisibility(View.VISIBLE);
                    textViewStatusConfirmacao.setText(R.string.VirtualGymCalendarActivity_25);
                }
                if (idConfirmacao.equals("3")) {
                    textViewStatusConfirmacao.setVisibility(View.VISIBLE);
                    textViewStatusConfirmacao.setText(R.string.VirtualGymCalendarActivity_26);
                }
                if(taskDetails.get("type").equals("TT")){
                    textViewStatusConfirmacao.setVisibility(View.GONE);
                }
            }else if(taskDetails.get("type").equals("B")) {
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.VISIBLE);
                textViewDialog.setText(taskDetails.get("tipoHorario"));
                buttonDeleteAG.setVisibility(View.VISIBLE);
                buttonEditarAG.setVisibility(View.VISIBLE);
            }else {
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.GONE);
            }
        }
        // Temporary tasks carry a shifted id, so the offset is removed before the editor receives
        // it. The id put just above is overwritten in both branches.
        buttonEditar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newActivity = new Intent(getContext(), VirtualGymTaskEditorActivity.class);
                newActivity.putExtra("edit", true);
                newActivity.putExtra("idTarefa", Integer.parseInt(taskDetails.get("idTarefa")));
                if(taskDetails.get("type").equals("TT")){
                    newActivity.putExtra("idTarefa", Integer.parseInt(taskDetails.get("idTarefa")) - TEMP_TASK_ID_CORRETION);
                }else{
                    newActivity.putExtra("idTarefa", Integer.parseInt(taskDetails.get("idTarefa")));
                }
                newActivity.putExtra("idTipoTarefa", Integer.parseInt(taskDetails.get("idTipoTarefa")));
                newActivity.putExtra("numSocio", Integer.parseInt(taskDetails.get("numSocio")));
                newActivity.putExtra("data_tarefa",taskDetails.get("data_tarefa"));
                newActivity.putExtra("hora_tarefa",taskDetails.get("hora_tarefa"));
                newActivity.putExtra("dataFimTarefa", taskDetails.get("dataFinalTarefa"));
                newActivity.putExtra("fk_idGinasio", Integer.parseInt(taskDetails.get("fk_idGinasio")));
                newActivity.putExtra("type", taskDetails.get("type"));
                newActivity.putExtra("numFuncionarioResponsavel", Integer.parseInt(taskDetails.get("numFuncionarioResponsavel")));
                startActivityForResult(newActivity, ConstantsNew.EDIT_TASK_REQUEST_CODE);
                dialog.dismiss();
            }
        });
        buttonFinalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // closeTaskProduction 1, or 2 together with employee number "1", uses the web
                // close screen; anything else uses the native one. Both use WEB_CLOSE_TASK, so a
                // result of WEB_CLOSE_TASK_RESPONSE_UPDATE reloads the visible week in either
                // case.
                if(ConstantsNew.closeTaskProduction == 1 || (ConstantsNew.closeTaskProduction == 2 && prefs.getString("numFuncionario"," - ").equals("1"))){
                    Intent webCloseTaskIntent = new Intent(getActivity().getApplicationContext(),VirtualGymWebCloseTask.class);
                    webCloseTaskIntent.putExtra("idTarefa", taskDetails.get("idTarefa"));
                    startActivityForResult(webCloseTaskIntent, ConstantsNew.WEB_CLOSE_TASK);
                } else{
                    Intent secondActivity = new Intent(getActivity().getApplicationContext(), VirtualGymCloseTask.class);
                    secondActivity.putExtra("edit", false);
                    secondActivity.putExtra("observacoes", taskDetails.get("observacoes"));
                    secondActivity.putExtra("numSocio", Integer.parseInt(taskDetails.get("numSocio")));
                    secondActivity.putExtra("nome", taskDetails.get("nome"));
                    secondActivity.putExtra("dataFinalTarefa", (taskDetails.get("dataFinalTarefa")).split(" ")[0]);
                    secondActivity.putExtra("idTarefa", taskDetails.get("idTarefa"));
                    secondActivity.putExtra("tipoTarefa", taskDetails.get("tipoTarefa"));
                    secondActivity.putExtra("idTipoTarefa", Integer.parseInt(taskDetails.get("idTipoTarefa")));
                    secondActivity.putExtra("ImagemUser", "null");
                    secondActivity.putExtra("idStatusTarefa", Integer.parseInt(taskDetails.get("idStatusTarefa")));
                    secondActivity.putExtra("codigoTarefa", taskDetails.get("temCodigo"));
                    secondActivity.putExtra("ptTarefa", taskDetails.get("temPt"));
                    secondActivity.putExtra("dataHoraTarefa", taskDetails.get("temDataHora"));
                    secondActivity.putExtra("codigo", taskDetails.get("codigo"));
                    secondActivity.putExtra("data_tarefa", taskDetails.get("data_tarefa"));
                    startActivityForResult(secondActivity, ConstantsNew.WEB_CLOSE_TASK);
                }
                dialog.dismiss();
            }
        });
        buttonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                mBuilder.setCancelable(false);
                mBuilder.setTitle(R.string.VirtualGymCalendarActivity_27);
                mBuilder.setMessage(R.string.VirtualGymCalendarActivity_28);
                // On confirmation the cancel request is sent and the task's week is stored under
                // "reloadMounth" at once, without waiting for the response. onResume later drops
                // that week.
                mBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try
                        {
                            cancelTask(taskDetails);
                        }
                        catch (JSONException e) { e.printStackTrace(); }
                        String dataTarefa = taskDetails.get("data_tarefa");
                        prefs.edit().putString("reloadMounth",weekKey(dataTarefa)).commit();
                        dialog.dismiss();
                    }
                });
                mBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {dialogInterface.dismiss();}
                });
                android.support.v7.app.AlertDialog dialog = mBuilder.create();
                dialog.show();
            }
        });
        buttonEditarAG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Schedule entries are edited with all employees in arrayFunc, not only the active
                // ones, and that list is passed only when the type's editInt is 2. maxDays is the
                // type's editTime. Blocks pass their ";"-joined lists and the block flag. Both
                // subtract their offset before passing the id.
                if(taskDetails.get("type").equals("AG")){
                    JSONArray arrayFunc = new JSONArray();
                    for(Filtro t : filtrosFuncKeys){
                        JSONObject jsonObject = new JSONObject();
                        try  {
                            jsonObject.put("id", t.id);
                            jsonObject.put("desc", t.desc);
                        } catch (JSONException e) {e.printStackTrace();}
                        arrayFunc.put(jsonObject);
                    }
                    Filtro t = null;
                    for (Filtro tAux : filtrosDispKeys){
                        if(tAux.id == Integer.parseInt(taskDetails.get("idtipoHorario"))){
                            t = tAux;
                        }
                    }
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Intent virtualGymCreateEventActivity = new Intent(getContext(),VirtualGymCreateEventActivity.class);
                    virtualGymCreateEventActivity.putExtra("dateInitial",simpleDateFormat.format(event.getStartTime().getTime()));
                    virtualGymCreateEventActivity.putExtra("dateFinal",simpleDateFormat.format(event.getEndTime().getTime()));
                    virtualGymCreateEventActivity.putExtra("fk_idTipoHorario",event.getTaskDetails().get("idtipoHorario"));
                    virtualGymCreateEventActivity.putExtra("TipoHorario",event.getTaskDetails().get("tipoHorario"));
                    virtualGymCreateEventActivity.putExtra("id",String.valueOf(event.getId()-DISP_ID_CORRETION));
                    virtualGymCreateEventActivity.putExtra("numFuncionario",event.getTaskDetails().get("numFuncionarioResponsavel"));
                    virtualGymCreateEventActivity.putExtra("titulo",event.getTaskDetails().get("titulo"));
                    virtualGymCreateEventActivity.putExtra("observacoes",event.getTaskDetails().get("observacoes"));
                    virtualGymCreateEventActivity.putExtra("maxDays",t.editTime);
                    for (Filtro f : filtrosDispKeys){
                        if (f.id == Integer.parseInt(event.getTaskDetails().get("idtipoHorario")) && f.editInt == 2){
                            virtualGymCreateEventActivity.putExtra("arrayFunc", arrayFunc.toString());
                        }
                    }
                    virtualGymCreateEventActivity.putExtra("edit",true);
                    startActivityForResult(virtualGymCreateEventActivity, ConstantsNew.EDIT_EVENT_REQUEST_CODE);
                }else if(taskDetails.get("type").equals("B")){
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Intent virtualGymCreateEventActivity = new Intent(getContext(),VirtualGymCreateEventActivity.class);
                    virtualGymCreateEventActivity.putExtra("dateInitial",simpleDateFormat.format(event.getStartTime().getTime()));
                    virtualGymCreateEventActivity.putExtra("dateFinal",simpleDateFormat.format(event.getEndTime().getTime()));
                    virtualGymCreateEventActivity.putExtra("fk_idTipoHorario",event.getTaskDetails().get("idtipoHorario"));
                    virtualGymCreateEventActivity.putExtra("TipoHorario",event.getTaskDetails().get("tipoHorario"));
                    virtualGymCreateEventActivity.putExtra("id",String.valueOf(event.getId()-BLOCK_ID_CORRETION));
                    virtualGymCreateEventActivity.putExtra("titulo",event.getTaskDetails().get("titulo"));
                    virtualGymCreateEventActivity.putExtra("observacoes",event.getTaskDetails().get("observacoes"));
                    virtualGymCreateEventActivity.putExtra("employees",event.getTaskDetails().get("employees"));
                    virtualGymCreateEventActivity.putExtra("taskTypes",event.getTaskDetails().get("taskTypes"));
                    virtualGymCreateEventActivity.putExtra("scheduleTypes",event.getTaskDetails().get("scheduleTypes"));
                    virtualGymCreateEventActivity.putExtra("edit",true);
                    virtualGymCreateEventActivity.putExtra("block",true);
                    startActivityForResult(virtualGymCreateEventActivity, ConstantsNew.EDIT_EVENT_REQUEST_CODE);
                }
                dialog.dismiss();
            }
        });
        buttonDeleteAG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Schedule entries and blocks go to different endpoints; the chosen method also
                // closes the details dialog.
                if(taskDetails.get("type").equals("AG")){
                    deleteEvent(event);
                }else if(taskDetails.get("type").equals("B")){
                    try {
                        deleteBlock(event);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        buttonCheckInquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the web view with the task id as stored in the details. A temporary task's
                // id is therefore still shifted.
                Intent checkResponses = new Intent(getContext(), GenericWebView.class);
                checkResponses.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                checkResponses.putExtra("idTarefas",taskDetails.get("idTarefa"));
                startActivity(checkResponses);
            }
        });
        dialog.show();
    }

    /**
     * Removes a schedule entry by sending it back with status "removed" to saveHorarioFuncionario,
     * as a one-element array. The id has its offset removed. The role is the role code, or the
     * role name when there is no code, URL-encoded into the query string.
     */
    public void deleteEvent(WeekViewEvent event){
        String id;
        String start;
        String end;
        id = String.valueOf(event.getId()-DISP_ID_CORRETION);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        start = dateFormat.format(event.getStartTime().getTime());
        end = dateFormat.format(event.getEndTime().getTime());

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        String nomeGinasio = prefs.getString("ginasioActual", "");
        String idGinasio = prefs.getString(nomeGinasio,"");
        try {
            jsonObject.put("fk_idGinasio", idGinasio);
            jsonObject.put("status", "removed");
            jsonObject.put("fk_idTipoHorario",event.getTaskDetails().get("idtipoHorario"));
            jsonObject.put("TipoHorario",event.getTaskDetails().get("tipoHorario"));
            jsonObject.put("start",start);
            jsonObject.put("end",end);
            jsonObject.put("titulo",event.getTaskDetails().get("titulo"));
            jsonObject.put("observacoes",event.getTaskDetails().get("observacoes"));
            jsonObject.put("numFuncionario",event.getTaskDetails().get("numFuncionarioResponsavel"));
            jsonObject.put("id",id);
        } catch (JSONException e1) {e1.printStackTrace();}
        jsonArray.put(jsonObject);
        StringEntity entity = new StringEntity(jsonArray.toString(),"UTF-8");
        String role ;
        if(prefs.getString("cod_cargo","").equals("")){
            role = prefs.getString("cargo","");
        }else{
            role = prefs.getString("cod_cargo","");
        }
        String fk_numFuncionarioAtribuidor = prefs.getString("numFuncionario","");
        StringBuilder url = new StringBuilder("apiCalendarAndSchedule.php?method=saveHorarioFuncionario");
        url.append("&fk_numFuncionarioAtribuidor=")
                .append(fk_numFuncionarioAtribuidor)
                .append("&role=").append(URLEncoder.encode(role));
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getContext(), Constants.BASE_URL, url.toString(), entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {stringResponse = new String(response, "UTF-8");}catch (UnsupportedEncodingException e) {e.printStackTrace();}
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")) {
                        // Token failure stores retry code 8 with the event, so onTokenChange
                        // deletes it again after a new token.
                        if ((jsonResponse.getInt("status") < 200) || (jsonResponse.getInt("status") > 299)) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                            requestToReload = 8;
                            eventToReload = event;
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // On success the server's title and message are shown and only the first
                    // visible week is reloaded.
                    if(Integer.parseInt(jsonResponse.getString("successSaveHorarioFuncionario")) == 1){
                        showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                        Calendar cal = mWeekView.getFirstVisibleDay();
                        Integer week = cal.get(Calendar.WEEK_OF_YEAR);
                        String weekCacheKey = ""+cal.getWeekYear()+week;
                        eventsFiltered.remove(weekCacheKey);
                        mWeekView.notifyDatasetChanged();
                    }else{
                        showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29), getString(R.string.VirtualGymCalendarActivity_30));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29),getString(R.string.VirtualGymCalendarActivity_30));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29), getString(R.string.VirtualGymCalendarActivity_30));
            }
        });
        // The details dialog closes as soon as the request is sent; the outcome is reported in a
        // separate alert.
        dialog.dismiss();
    }

    /**
     * Deletes a block by sending one restriction with the unshifted id and status "3" to
     * updateScheduleRestrictions, with override 0, together with the gym, the acting employee and
     * their role. A missing employee number falls back to "1".
     */
    public void deleteBlock(WeekViewEvent event) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        String nomeGinasio = prefs.getString("ginasioActual", "");
        String idGinasio = prefs.getString(nomeGinasio,"");
        String responsavel = prefs.getString("numFuncionario", "1");
        String cargo;
        if(prefs.getString("cod_cargo","").equals("")){
            cargo = prefs.getString("cargo","");
        }else{
            cargo = prefs.getString("cod_cargo","");
        }
        jsonObject.put("fk_idGinasio", idGinasio);
        jsonObject.put("fk_numFuncionarioAtribuidor", responsavel);
        jsonObject.put("override", 0);
        jsonObject.put("role", cargo);
        JSONArray restrictions = new JSONArray();
        JSONObject restrictionsObj = new JSONObject();
        restrictionsObj.put("id", String.valueOf(event.getId() - BLOCK_ID_CORRETION));
        restrictionsObj.put("status", "3");
        restrictions.put(restrictionsObj);
        jsonObject.put("restrictions", restrictions);
        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=updateScheduleRestrictions", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {stringResponse = new String(response, "UTF-8");}catch (UnsupportedEncodingException e) {e.printStackTrace();}
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")) {
                        // Token failure stores retry code 9 with the block event.
                        if ((jsonResponse.getInt("status") < 200) || (jsonResponse.getInt("status") > 299)) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                            requestToReload = 9;
                            eventToReload = event;
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if(Integer.parseInt(jsonResponse.getString("successUpdateScheduleRestrictions")) == 1){
                        showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                        Calendar cal = mWeekView.getFirstVisibleDay();
                        Integer week = cal.get(Calendar.WEEK_OF_YEAR);
                        String weekCacheKey = ""+cal.getWeekYear()+week;
                        eventsFiltered.remove(weekCacheKey);
                        mWeekView.notifyDatasetChanged();
                    }else{
                        showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29), getString(R.string.VirtualGymCalendarActivity_30));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29), getString(R.string.VirtualGymCalendarActivity_30));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29), getString(R.string.VirtualGymCalendarActivity_30));
            }
        });
        dialog.dismiss();
    }

    /**
     * The client menu opened from the details dialog is given this fragment as its observer; its
     * selection callbacks are not acted on here.
     */
    @Override
    public void onSelectedProf(ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void onSelectedArea(ManagerUtilities.SpinnerItem spinnerItem) {

    }

    @Override
    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem spinnerItem, ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void genericOperation(ManagerUtilities.SpinnerItem spinnerItem, int action) {

    }


    /**
     * Closes a task by force and reloads the visible week on success. The status sent comes from
     * getStatusTask. Temporary tasks send isTempTask 1 and their unshifted id, and the id travels
     * in the query string.
     */
    private void cancelTask(final HashMap<String, String> item) throws JSONException {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.VirtualGymCalendarActivity_31));
        JSONObject jsonParams = new JSONObject();
        int idTarefa = Integer.parseInt(item.get("idTarefa"));
        jsonParams.put("fk_idStatusTask", getStatusTask(item));
        if(item.get("type").equals("TT")){
            jsonParams.put("isTempTask", 1);
            idTarefa = idTarefa - TEMP_TASK_ID_CORRETION;
        }
        jsonParams.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", " - "));

        StringEntity entity = new StringEntity(jsonParams.toString(),"UTF-8");
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getActivity(), Constants.BASE_URL, "apiTasks.php?method=forceToCloseTask&idTarefa="+idTarefa, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {stringResponse = new String(response, "UTF-8");}catch (UnsupportedEncodingException e) {e.printStackTrace();}
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")) {
                        // Token failure stores retry code 7 with the task details.
                        if ((jsonResponse.getInt("status") < 200) || (jsonResponse.getInt("status") > 299)) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                            requestToReload = 7;
                            itemToReload = item;
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(),progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    String jsonData = jsonResponse.getString("successForceToCloseTask");
                    // A flag of 1 refreshes and a flag of 0 shows an error toast; any other value
                    // gives no message.
                    if (Integer.parseInt(jsonData) == 1) {
                        // Atualizar o conteúdo no calendario
                        Toast.makeText(getActivity(), R.string.VirtualGymCalendarActivity_32, Toast.LENGTH_LONG).show();
                        Calendar cal = mWeekView.getFirstVisibleDay();
                        Integer week = cal.get(Calendar.WEEK_OF_YEAR);
                        String weekCacheKey = ""+cal.getWeekYear()+week;
                        eventsFiltered.remove(weekCacheKey);
                        mWeekView.notifyDatasetChanged();
                    } else if (Integer.parseInt(jsonData) == 0){
                        Toast.makeText(getActivity(), getString(R.string.no_comunication_message), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getActivity(), getString(R.string.no_comunication_message), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Compares today's date with the task's date, both at midnight through the yyyy-MM-dd round
     * trip. A task dated before today gives "6"; a task today or later gives "7". With today
     * 2024-03-10, a task on 2024-03-09 gives "6" and one on 2024-03-10 gives "7".
     */
    public String getStatusTask(HashMap<String, String> item) {
        Calendar c = Calendar.getInstance();
        Date currentDate = c.getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(currentDate);
        Date currentDateFormated = null;
        Date dataFinaltarefa = null;
        try {
            currentDateFormated = df.parse(formattedDate);
            dataFinaltarefa = df.parse(item.get("data_tarefa"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return currentDateFormated.after(dataFinaltarefa) ? "6" : "7";
    }


    /**
     * Plain alert with the given title and message. The Ok button only closes it.
     */
    private void showAlertDialogMessage(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Binds the views and resets per-view state: no open details dialog, the selection flags at
     * their defaults, and a new progress dialog that is not yet shown. The saved search term is
     * restored before the text watcher is attached, so restoring it does not run filterEvents.
     */
    private void importarAssets(View rootView) {
        this.mWeekView = (WeekView) rootView.findViewById(R.id.weekView);
        progressDialog = new ProgressDialog(getActivity());
        dialog = null;
        selectAllDisp = false;
        selectAllTarefas = true;
        selectAllCargos = true;
        selectAllConfirm = true;
        selectAllFunc = true;

        this.textViewSearch = (TextView) rootView.findViewById(R.id.textViewSearch);
        this.linearLayoutInput = (LinearLayout) rootView.findViewById(R.id.linearLayoutInput);
        this.inputSearch = (EditText) rootView.findViewById(R.id.inputSearch);
        this.inputSearch.setText(searchTerm);
        this.inputSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter stores the term, hides the bar and filters; the text watcher has already
                // filtered on each change.
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    searchTerm = inputSearch.getText().toString();
                    linearLayoutInput.setVisibility(View.GONE);
                    filterEvents();
                    return true;
                }else {
                    return false;
                }
            }
        });
        this.inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-filters every cached week. Clearing the text with the clean button
                // goes through here too and brings back all events.
                searchTerm = s.toString();
                filterEvents();
            }
        });
        this.buttonClean = (Button) rootView.findViewById(R.id.buttonClean);
        this.buttonClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputSearch.setText("");
            }
        });
    }

    /**
     * Hides the soft keyboard for the focused view. Errors such as there being no focused view are
     * printed and ignored.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            if(inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the date and time picker layout with only the date picker visible. It opens on the
     * first visible day, and confirming moves the calendar to the chosen date at midnight.
     */
    public void showDatePicker() {
        final View dialogView = View.inflate(getActivity(), R.layout.date_time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        final Button buttonDate = (Button) dialogView.findViewById(R.id.buttonDate);
        final Button buttonHour = (Button) dialogView.findViewById(R.id.buttonHour);
        dialogView.findViewById(R.id.linearLayoutChooseMode).setVisibility(View.GONE);
        buttonDate.setVisibility(View.GONE);
        buttonHour.setVisibility(View.GONE);
        final DatePicker date_picker = (DatePicker) dialogView.findViewById(R.id.date_picker);
        final TimePicker time_picker = (TimePicker) dialogView.findViewById(R.id.time_picker);
        time_picker.setVisibility(View.GONE);
        buttonDate.setEnabled(false);
        buttonHour.setEnabled(true);
        date_picker.setVisibility(View.VISIBLE);
        time_picker.setVisibility(View.GONE);
        time_picker.setIs24HourView(true);
        Calendar cal = mWeekView.getFirstVisibleDay();
        date_picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
        buttonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonDate.setEnabled(false);
                buttonHour.setEnabled(true);
                date_picker.setVisibility(View.VISIBLE);
                time_picker.setVisibility(View.GONE);
            }
        });
        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
                Calendar calendar = new GregorianCalendar(datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth(),
                        0, 0);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                dateFormat.setTimeZone(calendar.getTimeZone());
                mWeekView.goToDate(calendar);
                alertDialog.dismiss();
            }
        });
        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Called after a token refresh. On 1, the stored retry code picks the call to repeat; that
     * call's arguments and then the code itself are cleared. Any other result logs the user out:
     * the singleton is removed, the saved password is deleted, the login screen opens with
     * CLEAR_TOP and the host activity finishes.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            if (this.requestToReload != null) {
                if(requestToReload == 1){
                    getAllMobileFilters();
                }
                if (requestToReload == 6) {
                    if (yearToReload != null && monthToReload != null) {
                        getCalendarAndSchedule(yearToReload, monthToReload);
                    }
                    yearToReload = null;
                    monthToReload = null;
                }
                if (requestToReload == 7) {
                    if (itemToReload != null) {
                        try {
                            cancelTask(itemToReload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    itemToReload = null;
                }
                if (requestToReload == 8) {
                    if (eventToReload != null) {
                        deleteEvent(eventToReload);
                    }
                    eventToReload = null;
                }
                if (requestToReload == 9) {
                    if (eventToReload != null) {
                        try {
                            deleteBlock(eventToReload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    eventToReload = null;
                }
                if (requestToReload == 10) {
                    if (itemToReload != null) {
                        try {
                            reopenTask(itemToReload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    itemToReload = null;
                }
                requestToReload = null;
            }
        }else{
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            SharedPreferences prefs = getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            prefs.edit().remove("password").apply();
            Intent loginScreen = new Intent(getContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            getActivity().finish();
        }
    }
    /**
     * Permission levels 1 and 2 count as allowed; 0 and any other value do not.
     */
    public boolean convertIntToBool(Integer i){
        if(i == 1 || i == 2){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Sets which task buttons show. Permission levels are read from the task type's filter: 2
     * allows anyone, 1 only the task's responsible employee, and anything else nobody. If the type
     * is unknown, edit, cancel and finish are hidden and the remaining controls are left as the
     * layout has them.
     */
    public void configTaskDialogButtons(final HashMap<String, String> taskDetails, Button buttonEditar, Button buttonFinalizar, Button buttonCancelar, Button buttonReOpen, Button buttonCheckInquiry, ImageView imageViewSendNotification, ImageView imageViewClientMenu, LinearLayout linearLayoutCorrect, Dialog dialog) {
        buttonCheckInquiry.setVisibility(View.GONE);
        Filtro filtro = null;
        for(Filtro t : filtrosTarefasKeys){
            if(t.id == Integer.parseInt(taskDetails.get("idTipoTarefa"))){
                filtro = t;
            }
        }
        if (filtro == null){
            buttonCancelar.setVisibility(View.GONE);
            buttonFinalizar.setVisibility(View.GONE);
            buttonEditar.setVisibility(View.GONE);
        } else {
            if (filtro.editTaskHour == 2 || (filtro.editTaskHour == 1 && taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", "")))) {
                buttonEditar.setVisibility(View.VISIBLE);
            } else {
                buttonEditar.setVisibility(View.GONE);
            }
            if (filtro.cancelTask == 2 || (filtro.cancelTask == 1 && taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", "")))){
                buttonCancelar.setVisibility(View.VISIBLE);
            }else{
                buttonCancelar.setVisibility(View.GONE);
            }

            // Finishing needs all three: the task is the user's own, it is a regular task ("T"),
            // and either finalizarMobile is "1" or the closeTaskProduction rule from the finish
            // handler allows it.
            if ((taskDetails.get("finalizarMobile").equals("1") || ConstantsNew.closeTaskProduction == 1 || (ConstantsNew.closeTaskProduction == 2 && prefs.getString("numFuncionario", " - ").equals("1"))) && taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", "")) && taskDetails.get("type").equals("T")){
                buttonFinalizar.setVisibility(View.VISIBLE);
            }else{
                buttonFinalizar.setVisibility(View.GONE);
            }
            // Counts the contact channels: app, email and phone. With none, the notification icon
            // is hidden and the row's end padding is halved, so 40 becomes 20; setPadding runs
            // last and also zeroes the other sides.
            int size = 0;
            if(taskDetails.get("hasApp").equals("1")){size++;}
            if(!taskDetails.get("email").equals("")){size++;}
            if(!taskDetails.get("numeroTelemovel").equals("")){size++;}
            if (size == 0) {
                imageViewSendNotification.setVisibility(View.GONE);
                imageViewSendNotification.setOnClickListener(null);
                int PaddingRight = linearLayoutCorrect.getPaddingRight() / 2;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    int PaddingRightRelative = linearLayoutCorrect.getPaddingEnd() / 2;
                    linearLayoutCorrect.setPaddingRelative(0, 0, PaddingRightRelative, 0);
                }
                linearLayoutCorrect.setPadding(0, 0, PaddingRight, 0);
            } else {
                imageViewSendNotification.setVisibility(View.VISIBLE);
                imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotificationsUtilites.chooseNotificationToSend(getContext(), taskDetails.get("email"), taskDetails.get("numeroTelemovel"), taskDetails.get("hasApp"), Integer.parseInt(taskDetails.get("numSocio")));
                        dialog.dismiss();
                    }
                });

            }
            imageViewClientMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    ManagerUtilities managerUtilities = new ManagerUtilities(getActivity(), inflater, VirtualGymCalendarActivity.this);
                    managerUtilities.showClientMenu(Integer.parseInt(taskDetails.get("numSocio")));
                }
            });

            int fk_idStatusGlobalTarefas = Integer.parseInt(taskDetails.get("fk_idStatusGlobalTarefas"));

            // Only derived status 1 keeps edit, finish and cancel. Status 2 adds the inquiry
            // button, and reopening is offered only for statuses other than 1 and 2, subject to
            // the type's reopen level.
            if(fk_idStatusGlobalTarefas != 1){
                buttonEditar.setVisibility(View.GONE);
                buttonFinalizar.setVisibility(View.GONE);
                buttonCancelar.setVisibility(View.GONE);
            }
            if(fk_idStatusGlobalTarefas==2){
                buttonCheckInquiry.setVisibility(View.VISIBLE);
            }

            if((fk_idStatusGlobalTarefas == 1 || fk_idStatusGlobalTarefas == 2) ){
                buttonReOpen.setVisibility(View.GONE);
            }else{
                if (filtro.reopenTask == 0) {
                    buttonReOpen.setVisibility(View.GONE);
                } else if (filtro.reopenTask == 1
                        && taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", ""))) {
                    buttonReOpen.setVisibility(View.VISIBLE);
                } else if (filtro.reopenTask == 2) {
                    buttonReOpen.setVisibility(View.VISIBLE);
                } else {
                    buttonReOpen.setVisibility(View.GONE);
                }
            }
            buttonReOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        reopenTask(taskDetails);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    /**
     * Reopens a task through tasksOperation with operation type 5. The single row carries the task
     * type, member, unshifted id, responsible employee, temporary flag and the task's unchanged
     * date and hour, and asks the server to validate the operation. Success reloads the visible
     * week; a refusal shows the server's title and message.
     */
    private void reopenTask(HashMap<String,String> taskDetails) throws JSONException {
        if(progressDialog == null){
            progressDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.wait_please_label));
        }
        if(!progressDialog.isShowing()){
            progressDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.wait_please_label));
        }
        JSONObject jsonInput = new JSONObject();
        jsonInput.put("numFuncionarioAtribuidor",getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("numFuncionario", ""));
        JSONObject operation = new JSONObject();
        operation.put("operationType", 5);
        jsonInput.put("operation", operation);
        JSONArray updateTasksList = new JSONArray();
        JSONObject updateTasksListRow1 = new JSONObject();
        updateTasksListRow1.put("fk_idTipoTarefa", taskDetails.get("idTipoTarefa"));
        updateTasksListRow1.put("fk_numSocio", taskDetails.get("numSocio"));
        boolean isTempTask = taskDetails.get("type").equals("TT");
        updateTasksListRow1.put("idTarefas", isTempTask ? String.valueOf(Integer.parseInt(taskDetails.get("idTarefa")) - TEMP_TASK_ID_CORRETION) : taskDetails.get("idTarefa"));
        updateTasksListRow1.put("numFuncionarioResponsavel", taskDetails.get("numFuncionarioResponsavel"));
        updateTasksListRow1.put("operationType", 5);
        updateTasksListRow1.put("temporaryTask", isTempTask ? 1 : 0);
        JSONObject toUpdate = new JSONObject();
        toUpdate.put("data_tarefa", taskDetails.get("data_tarefa"));
        toUpdate.put("hora_tarefa", taskDetails.get("hora_tarefa"));
        updateTasksListRow1.put("toUpdate", toUpdate);
        updateTasksListRow1.put("validateTaskOperation", 1);
        updateTasksList.put(updateTasksListRow1);
        jsonInput.put("updateTasksList", updateTasksList);
        StringEntity entity = new StringEntity(jsonInput.toString(),"UTF-8");
        RestClient.currentToken = getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getContext(), Constants.BASE_URL, "apiTasks.php?method=tasksOperation", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {stringResponse = new String(response, "UTF-8");}catch (UnsupportedEncodingException e) {e.printStackTrace();}
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")) {
                        // Token failure stores retry code 10 with the task details, so
                        // onTokenChange calls reopenTask again.
                        if ((jsonResponse.getInt("status") < 200) || (jsonResponse.getInt("status") > 299)) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                            requestToReload = 10;
                            itemToReload = taskDetails;
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken((MainActivity) getActivity(),getContext(),progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if(Integer.parseInt(jsonResponse.getString("successTasksOperation")) == 1){
                        Calendar cal = mWeekView.getFirstVisibleDay();
                        Integer week = cal.get(Calendar.WEEK_OF_YEAR);
                        String weekCacheKey = ""+cal.getWeekYear()+week;
                        eventsFiltered.remove(weekCacheKey);
                        mWeekView.notifyDatasetChanged();
                        progressDialog.dismiss();
                    }else {
                        showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getContext().getString(R.string.no_comunication), getContext().getString(R.string.no_comunication_message));
                    progressDialog.dismiss();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getContext().getString(R.string.no_comunication), getContext().getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }

    /** The cache key of a yyyy-MM-dd date: its week-year followed by the unpadded week number. */
    static String weekKey(String date) {
        // The month is zero-based in Calendar, hence the minus one, and the time of day stays at
        // the current time. Under ISO rules "2024-03-05" is week 10 and gives "202410".
        Calendar cal = Calendar.getInstance();
        cal.set(Integer.parseInt(date.split("-")[0]), Integer.parseInt(date.split("-")[1]) - 1, Integer.parseInt(date.split("-")[2]));
        return weekKey(cal);
    }

    /**
     * Same format as the loader key: week 5 of 2024 gives "20245", matching the "2024" plus "5"
     * built in onLoad.
     */
    static String weekKey(Calendar day) {
        return ""+day.getWeekYear()+day.get(Calendar.WEEK_OF_YEAR);
    }
}
