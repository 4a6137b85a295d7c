/*
 * Shows a gym's bookable time blocks one day at a time in a custom week view, colours each block
 * by how full it is, and shows a panel with the gym's live occupancy. Calendar settings are
 * fetched first, and until they arrive configsDone stays false, so the loader returns empty days.
 * After that, each day the view asks for that is neither cached nor outside the visible window
 * starts getData. Its response fills the events and eventsFiltered caches and, through
 * checkIfComplete, asks the view to redraw so the loader serves the cached list. A refused access
 * token makes either request wait for token renewal and run again from onTokenChange. The caches
 * are emptied on refresh, by NameObserver, and for one day after the block-details screen reports
 * a change.
 */
package com.syrevan.PointFit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alamkanak.weekview.CustomWeekViewGymReservations;
import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.Reservation;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.LayoutUtilities;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so the token-renewal subject can call onTokenChange after a refused
 * request.
 */
public class VirtualGymGymReservationsFragment extends Fragment implements TokenObserver {

    private static final int TYPE_DAY_VIEW = 1;
    private static final int TYPE_THREE_DAY_VIEW = 2;
    private static final int TYPE_WEEK_VIEW = 3;
    /**
     * Custom calendar view; configWeekView attaches mWeekViewLoader to supply its events and
     * mEventClickListener to handle taps.
     */
    private CustomWeekViewGymReservations mWeekView;
    private RelativeLayout relativeLayoutLiveLotation;
    private ImageButton imageViewHideExpand;

    private TextView textViewLotation;
    private TextView textViewLastUpdate;
    private TextView textViewMaxLotation;
    private TextView textViewGymAtual;
    private ProgressBar progressBar;
    private ProgressBar progressBarAux;
    private View viewCorrectLayout;

    private ImageView imageViewUpdate;

    private ProgressDialog progressDialog;

    private TextView textView1;
    private TextView textView2;
    private TextView textView3;

    private ImageView previousButton;
    private ImageView nextButton;
    private int currentGymIndex = 0;
    /**
     * Block capacity from the latest getRoomBlocks configs; each block's reservation count is
     * divided by it to get its occupancy, and it is passed to the details screen.
     */
    int maxLotation = 0;
    int inicioReserva =0;
    int fimReserva =0;
    Integer realTimeLotation = null;
    /**
     * Time of the last live-occupancy reading, parsed from lastUpdateDate; null when it could not
     * be parsed, which switches the panel to its other text.
     */
    Date lastUpdateDateDate = null;
    /**
     * Block length from showTamanhoBloco, handed to every Reservation built in getData.
     */
    int periodDuration = 0;
    /**
     * Number of days from today the client may load; onLoad requests only days inside this window,
     * and checkIfComplete treats 1 or less as a single pending response. setCalendarConfigurations
     * replaces it with the server value.
     */
    int nDaysVisibleToClient =7;

    /**
     * Legend labels from the configuration response; labels 1 to 3 are written into textView1 to
     * textView3.
     */
    String gym_reservation_state_0;
    String gym_reservation_state_1;
    String gym_reservation_state_2;
    String gym_reservation_state_3;

    Button buttomGymName;

    /**
     * Occupancy fraction at which a block, or the live panel, moves from state 1 to state 2; a
     * ratio of 1 or more is state 3. For example, with 0.6 and 20 places, 12 booked gives exactly
     * 0.6, which is state 2.
     */
    float calPercentage;

    /**
     * Database timestamp format, also used to pass block times to the details screen and to read
     * them back in onActivityResult.
     */
    SimpleDateFormat simpleDateFormatDataBase;

    SimpleDateFormat simpleDateFormatHour ;

    SimpleDateFormat simpleDateFormatDate ;
    SimpleDateFormat simpleDateFormatDateDisplay ;
    /**
     * First visible hour, recorded on every touch; configWeekView scrolls back to it when the view
     * is rebuilt, and to the current hour while it is null.
     */
    public Double currentScroledHour;
    /**
     * Recomputed from limiteMinutosPreReservas and limiteHorasPreReservas on each successful
     * getData response.
     */
    Calendar  preReservationStart;
    Calendar  preReservationEnd;

    /**
     * Last successful configuration response; while it is set, onCreateView applies it again
     * instead of downloading it.
     */
    JSONObject jsonResponse ;
    private int mWeekViewType = TYPE_DAY_VIEW;
    /**
     * Reservation type taken from the arguments; they are read only while this is still 0, so a
     * rebuilt view keeps the value.
     */
    private int idTiposReserva = 0;
    /**
     * percentagem and esconderLotacaoCinza come from the arguments and are handed unchanged to the
     * week view in configWeekView.
     */
    private int percentagem = 0;
    private int esconderLotacaoCinza = 0;
    private String descricao ="";

    /**
     * Starting values, replaced by the configs of each successful getData response.
     */
    int limiteMinutosPreReservas = -60;
    int limiteHorasPreReservas = 72;

    /**
     * gyms list
     */
    private ArrayList<String> spinnerArray = new ArrayList<>();

    /**
     * gyms ids list
     */
    private ArrayList<Integer> gymIds;
    /**
     * gym labels list
     */
    private ArrayList<String> gymDescs;

    /**
     * fast selected  gym pointer aux
     */
    private int currentGymIndexAux = 0;

    private SharedPreferences prefs;

    /**
     * Gate for mWeekViewLoader: until configurations are applied, every day loads as empty and no
     * block request is sent.
     */
    boolean configsDone = false;



    /**
     * Supplies the week view's events for each day: a date is first turned into a period index by
     * toWeekViewPeriodIndex, and onLoad is then asked for the events of that index.
     */
    WeekViewLoader mWeekViewLoader = new WeekViewLoader() {



        // Besides building the index, this stores the date in currentDay, which the previous and
        // next buttons step from.
        @Override
        public double toWeekViewPeriodIndex(Calendar instance) {
            //build the period index (year + "000" + day of year) for the given date
            currentDay = instance;
            int day_of_year =  instance.get(Calendar.DAY_OF_YEAR);
            int year =  instance.get(Calendar.YEAR);

            // Example: 14 February 2024 is day 45, so the string is "2024" + "000" + "45", parsed
            // as 202400045; the year always fills the first four digits, which onLoad relies on.
            String period = "" +year +"000"+ day_of_year ;


            return Integer.parseInt(period);
        }

        @Override
        public List<? extends WeekViewEvent> onLoad(int periodIndex) {

            // Splits the index apart again: for 202400045 the first four characters give year
            // 2024, and removing "2024" leaves "00045", parsed as day 45.
            String period = String.valueOf(periodIndex);
            int year = Integer.parseInt(period.substring(0,4));
            int day = Integer.parseInt(period.replace(String.valueOf(year),""));


            List<WeekViewEvent> events;

            // Sets the process-wide default locale to Portuguese (Portugal) on every load; date
            // formats created after this point use it.
            Locale.setDefault(new Locale("pt", "PT"));

            if(configsDone) {
                // The cache key is the year followed by the unpadded day, e.g. "202445", the same
                // form getData and onActivityResult use.
                Boolean hasData = eventsFiltered.containsKey("" + year + day);
                if (hasData) {
                    events = eventsFiltered.get("" + year + day);
                } else {
                    // Nothing cached: an empty list is returned now; for a day inside the window,
                    // getData later fills the cache and triggers a redraw, which calls onLoad
                    // again.
                    events = new ArrayList<>();

                    Calendar today = Calendar.getInstance();
                    Calendar maxDay = Calendar.getInstance();
                    maxDay.add(Calendar.DATE, nDaysVisibleToClient-1);

                    // The two bounds and the day being tested all keep the current time of day;
                    // only the year and day fields of dayToLoad are replaced.
                    Calendar dayToLoad = Calendar.getInstance();
                    dayToLoad.set(Calendar.YEAR, year);
                    dayToLoad.set(Calendar.DAY_OF_YEAR, day);
                    if(dayToLoad.before(today) || dayToLoad.after(maxDay)) {
                        events = new ArrayList<>();
                    }else {
                        getData(year, day);
                    }
                }
            }else {
                events = new ArrayList<>();
            }

            return events;
        }
    };



    /**
     * Event id counter; it is never reset, so ids keep growing across every day this fragment
     * instance loads.
     */
    Integer idInt = 0;
    Integer lotacaoTempoReal = null;
    Integer lotacaoMaximaTempoReal = null;
    /**
     * Raw blocks for each day key, as built by getData.
     */
    private HashMap<String, List<WeekViewEvent>> events;
    /**
     * The lists actually returned to the week view, rebuilt from events by filterEvents; emptying
     * both maps forces the days to be fetched again.
     */
    private HashMap<String, List<WeekViewEvent>> eventsFiltered;

    /**
     * Binds the views, creates the date formats, and wires the panel toggle and the day buttons.
     * It runs on every onCreateView because each inflation creates new view objects, while the
     * data fields carry over.
     */
    @SuppressLint("SimpleDateFormat")
    private void importAssets(View rootView) {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.VirtualGymGymReservationsFragment_1));
        mWeekView = (CustomWeekViewGymReservations) rootView.findViewById(R.id.weekView);

        textView1 = (TextView) rootView.findViewById(R.id.textView1);
        textView2= (TextView) rootView.findViewById(R.id.textView2);;
        textView3= (TextView) rootView.findViewById(R.id.textView3);;
        relativeLayoutLiveLotation = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutLiveLotation);
        imageViewHideExpand = (ImageButton) rootView.findViewById(R.id.imageViewHideExpand);
        textViewLotation = (TextView) rootView.findViewById(R.id.textViewLotation);
        textViewLastUpdate = (TextView) rootView.findViewById(R.id.textViewLastUpdate);
        textViewMaxLotation = (TextView) rootView.findViewById(R.id.textViewMaxLotation);
        textViewGymAtual = (TextView) rootView.findViewById(R.id.textViewGymAtual);
        LayoutUtilities.setLeftDrawable(getContext(), textViewGymAtual, R.drawable.location_square, 50);
        imageViewUpdate = (ImageView) rootView.findViewById(R.id.imageViewUpdate);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBarAux = (ProgressBar) rootView.findViewById(R.id.progressBarAux);
        viewCorrectLayout = rootView.findViewById(R.id.viewCorrectLayout);

        // The same preferences file is read for the member, gym and token values throughout this
        // class.
        prefs = getContext().getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE);



        // The formats take no explicit locale, so they use the default in force here; getData's
        // yyyy-MM-dd output is what the server receives as dataInicio and dataFim.
        simpleDateFormatDate = new SimpleDateFormat("yyyy-MM-dd" );
        simpleDateFormatDateDisplay = new SimpleDateFormat("dd-MM-yyyy" );
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatHour = new SimpleDateFormat("HH:mm" );

        imageViewHideExpand.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Toggles the live-occupancy panel and sets the arrow icon to match its new state.
                if(relativeLayoutLiveLotation.getVisibility() == View.GONE) {
                    relativeLayoutLiveLotation.setVisibility(View.VISIBLE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_up);
                }else {
                    relativeLayoutLiveLotation.setVisibility(View.GONE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_down);
                }
            }
        });

        previousButton = (ImageView) rootView.findViewById(R.id.previousButton);
        nextButton = (ImageView) rootView.findViewById(R.id.nextButton);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //go back one day
                Calendar aux = Calendar.getInstance();
                // Works on a copy, so currentDay itself changes only when the loader next records
                // a date.
                aux.setTime(currentDay.getTime());
                aux.add(Calendar.DATE,-1);
                mWeekView.goToDate(aux);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //go forward one day
                Calendar aux = Calendar.getInstance();
                aux.setTime(currentDay.getTime());
                aux.add(Calendar.DATE,1);

                mWeekView.goToDate(aux);
            }
        });

    }

    // current day to show
    Calendar currentDay;

    /**
     * Builds the view each time the fragment is shown. The fragment object and its fields can
     * outlive its view, so the caches, configurations and scroll position are kept and recreated
     * only when they are missing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gym_reservation_layout, container, false);

        if(idTiposReserva == 0 ){
            idTiposReserva = getArguments().getInt("idTiposReserva");
            percentagem = getArguments().getInt("percentagem");
            esconderLotacaoCinza = getArguments().getInt("esconderLotacaoCinza");
            descricao = getArguments().getString("descricao");
        }

        // Data kept from an earlier view: the static lists are replaced with copies of this
        // instance's lists so they match its reservation type.
        if(events != null && eventsFiltered != null && idOpcoesReservaList != null){
            //refill the static lists from the instance lists

            idOpcoesReservaListStatic = new ArrayList<>();
            durationsListStatic = new ArrayList<>();
            opcoesDuracaoListStatic = new ArrayList<>();

            idOpcoesReservaListStatic.addAll(idOpcoesReservaList);
            durationsListStatic.addAll(durationsList);
            opcoesDuracaoListStatic.addAll(opcoesDuracaoList);

        }else {
            // First view: the caches start empty, and the duration-option lists are filled by the
            // first successful getData response.
            events = new HashMap<>();
            eventsFiltered = new HashMap<>();
            idOpcoesReservaList = new ArrayList<>();
            durationsList = new ArrayList<>();
            opcoesDuracaoList = new ArrayList<>();

            idOpcoesReservaListStatic = new ArrayList<>();
            durationsListStatic = new ArrayList<>();
            opcoesDuracaoListStatic = new ArrayList<>();

        }
        // Must come before the calls below, which use prefs, the formats and the views bound here.
        importAssets(rootView);


        numSocio = prefs.getString("numSocio", "");

        setHasOptionsMenu(true);

        // Configurations are downloaded when no configuration response is stored yet; otherwise
        // the cached jsonResponse is applied again without a request.
        if(jsonResponse == null) {
            getCalendarConfigurations();
        }else {
            try {
                setCalendarConfigurations();
                configsDone = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs after the configuration step, so a configuration applied again from jsonResponse is
        // already in place when the loader is attached.
        configWeekView();

        // At this point all three are non-null, because the else branch above has just created
        // them. The live panel is therefore redrawn from the stored figures, or hidden while none
        // have been received.
        if(events != null && eventsFiltered != null && idOpcoesReservaList != null){
            setUpLiveLotations();
        }

        setHasOptionsMenu(true);
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        MainActivity ma = (MainActivity)getActivity();
        // The same observer on every resume: the subject keeps it once.
        ma.ms.addObserver(nob);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Kept while the fragment waits on the reservations back stack, so a club change made
        // meanwhile still clears its caches.
        ((MainActivity) getActivity()).ms.deleteObserver(nob);
    }
    /**
     * A single observer instance, so the add in onResume and the delete in onDestroy act on the
     * same object.
     */
    private final NameObserver nob = new NameObserver();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.users_menu, menu);

        // Gym names are stored as one semicolon-separated string; an empty value splits into one
        // empty name, so the gym picker stays hidden unless there are at least two gyms.
        ArrayList<String> gyms = new ArrayList<>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));


        menu.findItem(R.id.calendartype_filter).setVisible(gyms.size() > 1);


        SharedPreferences.Editor editorPrefs = prefs.edit();
        //default the current gym to the first one
        if(prefs.getString("ginasioActual", "").equals("")){
            editorPrefs.putString("ginasioActual", gyms.get(0));
            editorPrefs.apply();
        }
        spinnerArray = gyms;

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.refreshItem:
                // Emptying both caches and redrawing means the loader finds no cached day and
                // requests the visible days again.
                events.clear();
                eventsFiltered.clear();
                mWeekView.notifyDatasetChanged();

                // Consume the event
                result = true;
                break;
            case R.id.calendartype_filter:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.choose_gym_block_reservations))
                        .setItems(spinnerArray.toArray(new CharSequence[spinnerArray.size()]), new DialogInterface.OnClickListener() {

                            @Override
                            @SuppressLint("SetTextI18n")
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped position in spinnerArray, the same list the
                                // dialog shows.
                                currentGymIndexAux = which;

                                SharedPreferences.Editor editorPrefs = prefs.edit();
                                //store the selected gym as the current one
                                editorPrefs.putString("ginasioActual", spinnerArray.get(currentGymIndexAux));
                                editorPrefs.apply();

                                //remember the id of the last opened gym
                                prefs.edit().putInt("lastOpenReservesGym", (Integer.parseInt(prefs.getString(spinnerArray.get(currentGymIndexAux), "2"))) ).apply();
                                prefs.edit().putInt("idTiposReservaForReload", idTiposReserva).apply();

                                //reload
                                if(getActivity() != null)
                                    ((MainActivity) getActivity()).reloadOnlineReservs();

                            }
                        });

                builder.create().show();

                // Consume the event
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Downloads the gym list and calendar settings for the member and reservation type; on success
     * it applies them and opens the loader gate. The progress dialog shown here stays up until a
     * response, a failure or the token-renewal path deals with it.
     */
    public void getCalendarConfigurations() {
        progressDialog.show();

        // Reset on every call, including a retry after token renewal, so gyms are not listed
        // twice.
        gymIds = new ArrayList<>();
        gymDescs = new ArrayList<>();

        RequestParams params = new RequestParams();
        params.put("numSocio", prefs.getString("numSocio", ""));
        params.put("idTiposReserva", idTiposReserva);

        // The token falls back to the literal "accessToken" when none is saved.
        RestClient.currentToken = getActivity().getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiCalendarAndSchedule.php?method=getAllCalendarConfigurationsForClientApp", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Detached fragment: the response is dropped without touching the views or the
                // dialog.
                if (getContext() == null)
                    return;
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Do something with the response
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // A status outside 200-299 means the request was refused: the fragment
                    // subscribes to token renewal, marks request 1 for onTokenChange and stops
                    // here. A body without a status falls through to the normal parse below, and
                    // so does a body that is not valid JSON.
                    if(jsonResponse.has("status")){
                        if(jsonResponse.getInt("status")<200 || jsonResponse.getInt("status")>299 ){

                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsFragment.this);
                            //remember which request to retry once the token is renewed
                            requestToReload = 1;

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Parsed a second time because the token check above keeps its object local to
                    // its own try block.
                    JSONObject jsonResponse = new JSONObject(stringResponse);


                    // A missing flag throws JSONException and ends in the communication alert.
                    Integer res = jsonResponse.getInt("successGetAllCalendarConfigurationsForClientApp");

                    if (res == 1) {
                        //load up each gym

                        JSONArray allGyms = new JSONArray();
                        if(jsonResponse.has("allGyms")){
                            allGyms = jsonResponse.getJSONArray("allGyms");
                        }

                        for(int i = 0; i<allGyms.length(); i++){
                            JSONObject row = allGyms.getJSONObject(i);
                            gymIds.add(row.getInt("idGinasio"));
                            gymDescs.add(row.getString("descricao"));

                        }

                        // Rebuilds the options menu now that the configuration has arrived.
                        getActivity().invalidateOptionsMenu();

                        // The field is set before setCalendarConfigurations, which reads it, and
                        // it stays set so a later onCreateView can reuse it.
                        VirtualGymGymReservationsFragment.this.jsonResponse = jsonResponse;

                        setCalendarConfigurations();
                        configsDone = true;

                        // Redraws so the loader, now past the gate, requests the visible days.
                        mWeekView.notifyDatasetChanged();
                    } else {
                        String title = jsonResponse.getString("title");
                        String message = jsonResponse.getString("message");
                        showAlertDialogMessage(title, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
                // Reached after success, after a server refusal and after a parse error; only the
                // token-renewal return skips it.
                progressDialog.dismiss();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if (getContext() == null)
                    return;
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }

    //calendar configruations
    public void setCalendarConfigurations() throws JSONException{



        // Needs the jsonResponse field set. Keys are read in order, so a missing one throws
        // JSONException after the earlier values have already been applied.
        nDaysVisibleToClient = jsonResponse.getInt("nDaysVisibleToClient");
        gym_reservation_state_0 = jsonResponse.getString("myReservesLabel");
        gym_reservation_state_1 = jsonResponse.getString("lowLabel");
        gym_reservation_state_2 = jsonResponse.getString("mediumLabel");
        gym_reservation_state_3 = jsonResponse.getString("highLabel");
        textView1.setText(gym_reservation_state_1);
        textView2.setText(gym_reservation_state_2);
        textView3.setText(gym_reservation_state_3);
        // Sent as a string and parsed into a fraction; the thresholds using it are in getData and
        // setUpLiveLotations.
        calPercentage = Float.parseFloat(jsonResponse.getString("calPercentage"));


        // Wired here rather than in importAssets, so the refresh button has no handler until
        // configurations are applied.
        imageViewUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                progressDialog.show();


                RequestParams params = new RequestParams();
                // An unknown gym name makes this lookup return "", so an empty id is sent.
                String nomeGinasio = prefs.getString("ginasioActual", "");
                String idGinasio = prefs.getString(nomeGinasio, "");

                params.put("fk_idGinasio", idGinasio);
                RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                RestClient.get("apiCalendarAndSchedule.php?method=getLiveGymLotation", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // Dismissed first, so every outcome below leaves the dialog closed.
                        progressDialog.dismiss();
                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Do something with the response
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            Integer res = jsonResponse.getInt("successGetLiveGymLotation");
                            // Any result other than success 1 passes success false, which hides
                            // the panel.
                            if (res == 1) {

                                setUpLiveLotations(jsonResponse.getJSONObject("lotationMap"), true);

                            } else {
                                //ocupação invalida
                                setUpLiveLotations(new JSONObject(), false);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            try {
                                setUpLiveLotations(new JSONObject(), false);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                        progressDialog.dismiss();
                        try {
                            setUpLiveLotations(new JSONObject(), false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });


    }

    /**
     * Opens the block details screen for a tapped block, passing the block times in database
     * format and its counts; the result comes back to onActivityResult under the same request
     * code.
     */
    CustomWeekViewGymReservations.EventClickListener mEventClickListener = new CustomWeekViewGymReservations.EventClickListener() {
        @Override
        public void onEventClick(WeekViewEvent event, RectF eventRect) {
            Intent secondActivity = new Intent(getActivity().getApplicationContext(),
                    VirtualGymGymReservationsBlockDetails.class);

            //send the block configs

            secondActivity.putExtra("maxLotation", maxLotation);
            secondActivity.putExtra("dataInicio", simpleDateFormatDataBase.format(event.getReservation().start.getTime()));
            secondActivity.putExtra("dataFim", simpleDateFormatDataBase.format(event.getReservation().end.getTime()));
            secondActivity.putExtra("idTiposReserva", idTiposReserva);
            secondActivity.putExtra("descricao", descricao );

            //lotation for that hour
            secondActivity.putExtra("lotacao",event.getReservation().maxReservations);
            secondActivity.putExtra("totalReservas",event.getReservation().nReservations);


            // idGinasio is the id used by the latest getData; when it is empty or not numeric, the
            // extra is left out and the screen still opens.
            try{
                secondActivity.putExtra("fk_idGinasio",Integer.parseInt( idGinasio));
            }catch (Exception e){

            }

            startActivityForResult(secondActivity, ConstantsNew.OPEN_BLOCK_DETAILS_REQUEST_CODE);
        }
    };

    /**
     * Attaches the loader and the click listener, sets sizes, and restores the day and scroll
     * position kept in fields from the previous view.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void configWeekView(){
        // One visible day; the same value selects the long date format in the interpreter.
        int n = 1;

        mWeekView.setWeekViewLoader(mWeekViewLoader);

        mWeekView.setOnEventClickListener(mEventClickListener);

        mWeekView.setNumberOfVisibleDays(n);

        mWeekView.percentagem = percentagem;
        mWeekView.esconderLotacaoCinza = esconderLotacaoCinza;

        // Sizes given in dp and sp are converted to pixels for the screen density; for example,
        // 8dp is 16 pixels at density 2.
        mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));



        Date date = new Date();
        // Current hour of day, 0 to 23, used only when no scroll position has been saved.
        Double hour = new Double(date.getHours());

        // currentDay outlives the view, so coming back to the screen reopens the last day shown.
        if(currentDay != null)
            mWeekView.goToDate(currentDay);

        if(currentScroledHour == null) {
            mWeekView.goToHour(hour);
        }else {
            mWeekView.goToHour(currentScroledHour);
        }

        // Set up a date time interpreter to interpret how the date and time will be formatted in
        // the week view.
        setupDateTimeInterpreter(false,n);

        mWeekView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the view's own scrolling; this listener only
                // records the position.
                currentScroledHour = mWeekView.getFirstVisibleHour();
                return false;
            }
        });

        RelativeLayout.LayoutParams viewCorrectLayoutParams = (RelativeLayout.LayoutParams) viewCorrectLayout.getLayoutParams();

        // Spacer height is matched to the week view's header text height.
        viewCorrectLayoutParams.height =  mWeekView.getHeaderTextHeight();

        viewCorrectLayout.requestLayout();
    }

    /**
     * Set up a date time interpreter which shows short or long date values.
     *  @param shortDate true if short date presentation is needed, false otherwise.
     * @param nDays number of visible days in week view
     */
    private void setupDateTimeInterpreter(final boolean shortDate, final int nDays) {
        // The formats are built inside each call, after the default locale is set to Portuguese
        // (Portugal), so weekday and month names come out in Portuguese.
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                Locale.setDefault(new Locale("pt", "PT"));

                SimpleDateFormat weekdayNameFormat;
                String weekday;
                SimpleDateFormat format;

                // One day: full weekday name plus a comma, then " dd de <month> de yyyy". Several
                // days: short weekday name plus a comma, then " d/M", e.g. " 14/2" for 14
                // February.
                if(nDays == 1) {
                    //single day view
                    weekdayNameFormat = new SimpleDateFormat("EEEE','");
                    weekday = weekdayNameFormat.format(date.getTime());
                    format = new SimpleDateFormat(" dd 'de' MMMM 'de' yyyy");
                }else{
                    //multiple dyas view
                    weekdayNameFormat = new SimpleDateFormat("EEE,");
                    weekday = weekdayNameFormat.format(date.getTime());
                    format = new SimpleDateFormat(" d/M");
                }


                // The short form keeps only the first letter of the weekday; this screen passes
                // false, so the full form is used.
                return shortDate ? ( String.valueOf(weekday.charAt(0)) +  format.format(date.getTime())) : weekday +  format.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {
                // Pads single digits: 7 becomes "07:00", while 13 becomes "13:00".
                return   hour <= 9 ? "0" + hour + ":00" : hour + ":00";

            }
        });
    }




    /**
     * Which request to repeat after token renewal: 1 is getCalendarConfigurations, 2 is getData
     * for the year and day stored beside it, and null means none.
     */
    private Integer requestToReload = null;
    private Integer yearToReload = null;
    private Integer dayToReload = null;


    String numSocio;
    /**
     * Gym id of the latest getData call, read by the block click listener.
     */
    String idGinasio;

    /**
     * Counter for checkIfComplete: the dataset is only refreshed and the dialog dismissed once it
     * reaches zero, so with more than one visible day the first response after creation only
     * decrements it.
     */
    int n = 2;
    /**
     * Requests one day's blocks for the current gym and reservation type and turns them into
     * coloured events cached under "year+day". Existing lists for that key are emptied first, so
     * the day shows nothing until the response arrives. The dialog stays up until checkIfComplete,
     * an error alert or the token path closes it.
     */
    public void getData(final int year, final int day) {

        String id = "" +year+day;
        if(events.containsKey(id))
            events.get(id).clear();

        if(eventsFiltered.containsKey(id))
            eventsFiltered.get(id).clear();


        // Local parser for block start and end times, using the same pattern as
        // simpleDateFormatDataBase.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss" );

        Calendar c = GregorianCalendar.getInstance();
        // Example: year 2024, day 45 formats as "2024-02-14", which is sent as both start and end
        // date, so one request covers one day.
        c.set(Calendar.DAY_OF_YEAR, day);
        c.set(Calendar.YEAR, year);

        String firstDayOfWeek = simpleDateFormatDate.format(c.getTime());


        progressDialog.show();

        String nomeGinasio = prefs.getString("ginasioActual", "");


        // The gym label is updated on every day request.
        textViewGymAtual.setText(nomeGinasio);

        idGinasio = prefs.getString(nomeGinasio, "");
        JSONObject jsonInput = new JSONObject();



        try {

            jsonInput.put("fk_idGinasio", idGinasio);
            jsonInput.put("dataInicio", firstDayOfWeek);
            jsonInput.put("dataFim", firstDayOfWeek);
            jsonInput.put("fk_idTiposReserva", idTiposReserva);
            jsonInput.put("modoReserva", 2);
            jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario",""));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The body is sent as UTF-8 JSON.
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        RestClient.currentToken = getActivity().getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=getRoomBlocks", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (getContext() == null)
                    return;

                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                // Do something with the response
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if(jsonResponse.has("status")){
                        // Refused request: the year and day are stored with marker 2 so
                        // onTokenChange can repeat this exact day.
                        if(jsonResponse.getInt("status")<200 || jsonResponse.getInt("status")>299 ){

                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsFragment.this);
                            //remember which request to retry once the token is renewed
                            requestToReload = 2;
                            yearToReload = year;
                            dayToReload = day;

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    Integer res = jsonResponse.getInt("successGetRoomBlocks");
                    if (res == 1) {

                        JSONObject configs = jsonResponse.getJSONObject("configs");

                        maxLotation = configs.getInt("lotacaoTotalBloco");
                        inicioReserva = configs.getInt("inicioReserva");
                        fimReserva = configs.getInt("fimReserva");

                        periodDuration = configs.getInt("showTamanhoBloco");

                        limiteMinutosPreReservas = configs.getInt("limiteMinutosPreReservas");
                        preReservationStart = Calendar.getInstance();
                        // Example: a limit of 30 puts the start 30 minutes before now; a negative
                        // limit such as the starting -60 puts it 60 minutes after now.
                        preReservationStart.add(Calendar.MINUTE, -limiteMinutosPreReservas);

                        limiteHorasPreReservas = configs.getInt("limiteHorasPreReservas");
                        preReservationEnd = Calendar.getInstance();
                        // Example: 72 puts the end three days after now.
                        preReservationEnd.add(Calendar.HOUR, limiteHorasPreReservas);



                        try {
                            //get realtime lotation
                            if(jsonResponse.has("lotationMap")){
                                setUpLiveLotations(jsonResponse.getJSONObject("lotationMap"), true);
                            }else {
                                setUpLiveLotations(new JSONObject(), false);
                            }
                        } catch (Exception e ) {
                            //ocupação invalida
                            setUpLiveLotations(new JSONObject(), false);
                        }

                        //load up opcoes de reserva only once
                        if(idOpcoesReservaList.size() == 0) {
                            JSONArray opcoesReserva = new JSONArray();
                            if(configs.has("duracoes")){
                                opcoesReserva = configs.getJSONArray("duracoes");
                            }

                            for(int i = 0; i<opcoesReserva.length(); i++){
                                JSONObject row = opcoesReserva.getJSONObject(i);
                                idOpcoesReservaList.add(row.getInt("idOpcoesReserva"));
                                durationsList.add(row.getInt("parametroValidacao"));
                                opcoesDuracaoList.add(row.getString("descricao"));

                            }


                            idOpcoesReservaListStatic.addAll(idOpcoesReservaList);
                            durationsListStatic.addAll(durationsList);
                            opcoesDuracaoListStatic.addAll(opcoesDuracaoList);
                        }


                        ArrayList<WeekViewEvent> event = new ArrayList<>();



                        JSONArray getRoomBlocks = new JSONArray();

                        if(jsonResponse.has("getRoomBlocks")){
                            getRoomBlocks = jsonResponse.getJSONArray("getRoomBlocks");
                        }

                        for(int i = 0; i<getRoomBlocks.length(); i++){
                            JSONObject row = getRoomBlocks.getJSONObject(i);
                            // Incremented before use, so the first event id is 1.
                            idInt = idInt + 1;
                            Integer totalReservations = row.getInt("totalReservations");

                            Date start = null;
                            Date end = null;

                            try {
                                start = dateFormat.parse(row.getString("start"));
                                end = dateFormat.parse(row.getString("end"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Rows whose times cannot be parsed are skipped; the other rows still
                            // load.
                            if(start == null || end == null)
                                continue;

                            Calendar calStart = new GregorianCalendar();

                            calStart.setTime(start);

                            Calendar calEnd = new GregorianCalendar();
                            calEnd.setTime(end);

                            int state;
                            int rColor;
                            // Float division, so a zero maxLotation gives infinity or NaN instead
                            // of an exception; both fail the first two tests and fall to state 3.
                            // Example with calPercentage 0.6 and 20 places: 8 booked gives 0.4,
                            // state 1; 15 gives 0.75, state 2; 20 gives 1.0, state 3.
                            float ocupationRate = (float) totalReservations/maxLotation ;

                            if ( ocupationRate >= 0 && ocupationRate < calPercentage) {
                                //verde
                                state = 1;
                                rColor =  R.color.gym_reservation_state_1;

                            } else if ( ocupationRate >= calPercentage && ocupationRate <1) {
                                //laranja
                                state = 2;
                                rColor =  R.color.gym_reservation_state_2;

                            }else {
                                //vermelho
                                state = 3;
                                rColor =  R.color.gym_reservation_state_3;
                            }


                            Reservation reservation = new Reservation(calStart, calEnd, periodDuration, totalReservations, maxLotation, state );
                            WeekViewEvent mWeekViewEvent = new WeekViewEvent(idInt, "", calStart, calEnd);
                            mWeekViewEvent.setReservation(reservation);
                            mWeekViewEvent.setColor(ContextCompat.getColor(getContext(), rColor));


                            event.add(mWeekViewEvent);
                        }

                        // Replaces the day's list with the new one; filterEvents then builds the
                        // filtered copy and runs the completion check.
                        events.put(id, event);

                        filterEvents(id);

                    } else {
                        String title = jsonResponse.getString("title");
                        String message = jsonResponse.getString("message");
                        showAlertDialogMessage(title, message);
                        // Server refusals and parse errors end here without checkIfComplete, so
                        // the n counter is not decremented.
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismiss();
                }



            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if (getContext() == null)
                    return;
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });



    }

    /**
     * hideTotal comes from the latest live-occupancy response; a value of 1 hides the maximum
     * line.
     */
    private void showLiveLotation(){
        progressBar.setVisibility(View.VISIBLE);
        textViewLotation.setVisibility(View.VISIBLE);
        textViewLastUpdate.setVisibility(View.VISIBLE);
        if(hideTotal == 1){
            textViewMaxLotation.setVisibility(View.GONE);
        }else {
            textViewMaxLotation.setVisibility(View.VISIBLE);
        }

        imageViewUpdate.setVisibility(View.VISIBLE);
        progressBarAux.setVisibility(View.VISIBLE);
    }
    private void hideLiveLotation(){
        progressBar.setVisibility(View.GONE);
        textViewLotation.setVisibility(View.GONE);
        textViewLastUpdate.setVisibility(View.GONE);
        textViewMaxLotation.setVisibility(View.GONE);

        imageViewUpdate.setVisibility(View.GONE);
        progressBarAux.setVisibility(View.GONE);
    }


    int asPercentage = 0;
    int hideTotal = 0;
    /**
     * Reads the live-occupancy map into fields. lotacaoTempoReal is cleared first, so a failed or
     * incomplete update hides the panel now and on later redraws until a good reading arrives.
     * Once both counts are present, asPercentage and hideTotal are required, and a missing one
     * throws JSONException to the caller.
     */
    public void setUpLiveLotations(JSONObject jsonResponse, boolean success) throws JSONException {

        //get realtime lotation
        lotacaoTempoReal = null;
        if(jsonResponse.has("lotacaoTempoReal") && jsonResponse.has("lotacaoMaximaTempoReal") && success){

            lotacaoTempoReal = jsonResponse.getInt("lotacaoTempoReal");
            lotacaoMaximaTempoReal = jsonResponse.getInt("lotacaoMaximaTempoReal");

            asPercentage = jsonResponse.getInt("asPercentage");
            hideTotal = jsonResponse.getInt("hideTotal");

            try {
                // An unparseable date keeps the rest of the reading and only changes the
                // last-update text.
                lastUpdateDateDate = simpleDateFormatDataBase.parse(jsonResponse.getString("lastUpdateDate"));
            } catch (ParseException e) {

                lastUpdateDateDate = null;
                e.printStackTrace();
            }

            setUpLiveLotations();

        }else{
            //ocupação invalida
            hideLiveLotation();

        }

    }
    /**
     * Draws the panel from the stored fields; onCreateView also calls it to restore the panel on a
     * new view.
     */
    public void setUpLiveLotations(){
        if(lotacaoTempoReal == null || lotacaoMaximaTempoReal == null){
            //ocupação invalida
            hideLiveLotation();
        }else {

            if(lastUpdateDateDate != null) {
                String lastUpdateDate = simpleDateFormatDateDisplay.format(lastUpdateDateDate);
                String lastUpdateHour = simpleDateFormatHour.format(lastUpdateDateDate);

                textViewLastUpdate.setText(getString(R.string.VirtualGymGymReservationsFragment_2) + "\n" + getString(R.string.VirtualGymGymReservationsFragment_3) + lastUpdateDate + " " +lastUpdateHour );
            }else {
                textViewLastUpdate.setText(getString(R.string.VirtualGymGymReservationsFragment_2) + "\n"+getString(R.string.VirtualGymGymReservationsFragment_4));
            }
            int rColor;
            // Example: 37 of 120 gives 0.308, shown as progress 30 and, when asPercentage is 1, as
            // "30%"; the cast drops the fraction rather than rounding.
            float ocupationRate = (float) lotacaoTempoReal/lotacaoMaximaTempoReal;
            int ocupationRatePerc = (int) (ocupationRate * 100);

            // Same thresholds as the block colours in getData.
            if ( ocupationRate >= 0 && ocupationRate < calPercentage) {
                //percentagem menor que x % da lotação
                rColor =  R.color.gym_reservation_state_1;


            } else if ( ocupationRate >= calPercentage && ocupationRate <1) {
                //percentagem entre x % e 100% da lotação
                rColor =  R.color.gym_reservation_state_2;


            }else {
                //percentagem maior que 100% da lotação
                rColor =  R.color.gym_reservation_state_3;
            }

            int color = ContextCompat.getColor(getContext(), rColor );
            Drawable drawable = progressBar.getProgressDrawable();
            // Tints the bar's current drawable with the state colour by multiplying.
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

            progressBar.setProgressDrawable(drawable);


            if(asPercentage == 1){
                int percentage = (int) ( ocupationRate*100);
                textViewLotation.setText(percentage + "%");
            }else {
                textViewLotation.setText( "" + lotacaoTempoReal);
            }

            textViewMaxLotation.setText(getString(R.string.VirtualGymGymReservationsFragment_5) + lotacaoMaximaTempoReal);
            progressBar.setProgress(ocupationRatePerc);


            showLiveLotation();
        }
    }

    /**
     * Copies every event of a day from events into a new list in eventsFiltered; both branches
     * add, so all events pass. events must already hold idWeek.
     */
    private void filterEvents(String idWeek){

        eventsFiltered.put(idWeek, new ArrayList<WeekViewEvent>());


        for(WeekViewEvent event : events.get(idWeek)){

            if(event.isAllDay()) {
                eventsFiltered.get(idWeek).add(event);
            }else{
                eventsFiltered.get(idWeek).add(event);

            }
        }



        checkIfComplete();

    }
    /**
     * Posts the countdown to a Handler on the calling thread's looper, so it runs after the
     * current callback has finished. Once n reaches 0 it stays 0, so every later completion
     * refreshes straight away.
     */
    public void checkIfComplete(){
        //post the refresh so it runs after the current work is done

        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(n!=0)
                    n--;
                if(nDaysVisibleToClient <= 1)
                    n = 0;

                if(n==0) {
                    mWeekView.notifyDatasetChanged();

                    progressDialog.dismiss();
                }
            }
        });

    }

    /**
     * When the details screen reports a change, the block's day is removed from both caches and
     * the view is redrawn, so the loader fetches that day again. Example: dataInicio "2024-02-14
     * 10:00:00" removes key "202445".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // check that it is the block details activity asking for a reload
        if (requestCode == ConstantsNew.OPEN_BLOCK_DETAILS_REQUEST_CODE) {
            if (resultCode == ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD) {
                Bundle b = data.getExtras();
                if (b != null) {
                    try {
                        Calendar date = Calendar.getInstance();
                        date.setTime(simpleDateFormatDataBase.parse(b.getString("dataInicio")));


                        int day_of_year =  date.get(Calendar.DAY_OF_YEAR);
                        int year =  date.get(Calendar.YEAR);


                        String period = "" +year +  day_of_year ;
                        events.remove(period);
                        eventsFiltered.remove(period);

                        mWeekView.notifyDatasetChanged();
                        //reload
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }
        }


    }

    /**
     * Duration options of the current reservation type, filled once from getData.
     */
    public ArrayList<String>  opcoesDuracaoList;
    public ArrayList<Integer>  durationsList;
    public ArrayList<Integer>  idOpcoesReservaList;

    /**
     * Static copies of the lists above, readable without a reference to this fragment;
     * onCreateView refills them from the instance lists.
     */
    public static ArrayList<String> opcoesDuracaoListStatic;
    public static ArrayList<Integer>  durationsListStatic;
    public static ArrayList<Integer>  idOpcoesReservaListStatic;

    /**
     * Alert whose only button, OK, just closes it.
     */
    public void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Token-renewal subject this fragment registers with when a request is refused.
     */
    private Subject mAccessTokenUtilities;

    /**
     * Called after token renewal. On success the request marked in requestToReload is repeated and
     * the marker cleared; any other result logs the user out through MainActivity.
     */
    @Override
    public void onTokenChange(Integer res){
        if( res == 1) {

            if(requestToReload != null) {
                if (requestToReload == 1) {
                    getCalendarConfigurations();
                } else if (requestToReload == 2) {
                    if (yearToReload != null && dayToReload != null) {

                        getData(yearToReload, dayToReload); //reload data after the token has been renewed
                        yearToReload = null;
                        dayToReload = null;
                    }

                }

                requestToReload = null;
            }


        }else{
            if(getActivity() != null)
                ((MainActivity) getActivity()).logout();
        }

    }

    /**
     * Registered with the activity in onResume; any String notification empties both caches and
     * redraws, so the days are fetched again, and other argument types are ignored.
     */
    public class NameObserver implements Observer {

        private String name = null;

        @Override
        public void update(Observable observable, Object arg) {

            if (arg instanceof String){

                events.clear();
                eventsFiltered.clear();

                mWeekView.notifyDatasetChanged();

            }
        }
    }


}
