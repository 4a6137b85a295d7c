/*
 * Shows a staff member the group classes of one gym for one day at a time, with buttons to step a
 * day back or forward and a horizontal strip of activity filters. getAllClasses asks the server
 * for the chosen date, then adds each returned class to the aulasDaSemana cache under its "dia"
 * key and records that key in loadedPosition. The day buttons reuse a cached day through
 * filterArray and only fetch when the day is missing. If the server reports a non-2xx status, the
 * fragment registers as a TokenObserver, and onTokenChange repeats the fetch once after a renewed
 * token. The gym comes from the "ginasioActual" preference, which the options menu can change.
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
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.lazyImages.ImageLoaderImageGroupClass;
import com.syrevan.PointFit.library.CustomListViewClassesAdapter;
import com.syrevan.PointFit.library.LayoutUtilities;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the screen and the owner of shared state: the inner ClassesItem and filter adapter
 * read its adapter and filterArrayList fields directly.
 */
public class VirtualGymListClassesActivity extends Fragment implements TokenObserver {

    /**
     * Static, so the value last read from a server response is seen by every instance and by other
     * classes; it stays at 0 until a response carries "modoPreReserva".
     */
    public static int modoPreReserva = 0;
    private LinearLayout BarraPrincipal;

    public CustomListViewClassesAdapter adapter;


    /**
     * Set to 1 just before a token renewal so that onTokenChange knows a class fetch is waiting to
     * be repeated; null means nothing is pending.
     */
    private Integer requestToReload = null;
    private Subject mAccessTokenUtilities;

    /**
     * Holds the activity names already turned into filters during the current response, so each
     * name gets exactly one Filter even when it appears in many classes.
     */
    private ArrayList<String> idAtividadesGrupoList;
    private String role;

    private ListView listViewHistory;
    private RecyclerView listViewFilterCategories;
    private ImageButton imageViewHideExpand;
    private ImageView previousButton, nextButton;
    private TextView textViewGymAtual;
    private ArrayList<String> arrayImagens;
    CustomHorizontalFilterAdapter customAdapterFilter;
    public ImageLoaderImageGroupClass imageLoaderGroupClasses;
    private String numFunc;
    private ProgressDialog progressDialog;
    private TextView anoActual, mesActual;
    /**
     * Cache of all days fetched so far, keyed by the "dia" string of each class, with insertion
     * order kept by LinkedHashMap; it grows across day changes and is emptied only by reload.
     */
    private LinkedHashMap<String, ArrayList<ClassesItem>> aulasDaSemana;
    private ArrayList<Filter> filterArrayList;

    /**
     * Gives the key format used for aulasDaSemana, loadedPosition and the "selectedDate" request
     * parameter, so all three must keep using this same pattern.
     */
    SimpleDateFormat mainDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Produces the weekday name followed by a comma for the mesActual label, while the next format
     * gives the day, month name and year for anoActual.
     */
    SimpleDateFormat DATE_FORMAT_MES = new SimpleDateFormat("EEEE','");
    SimpleDateFormat DATE_FORMAT_ANO = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
    Date choosenDate;
    /**
     * Lists the day keys that have received at least one class, and is checked before fetching; a
     * day whose response had no classes is never added, so revisiting it fetches again.
     */
    ArrayList<String> loadedPosition = new ArrayList<>();

    /**
     * Kept so that a later onCreateView can return the same view tree instead of inflating a new
     * one, which preserves the list and filters already on screen.
     */
    View rootView = null;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The local rootView shadows the field; it is copied into the field only on the first
        // creation path below.
        View rootView = inflater.inflate(R.layout.list_classes, container,
                false);

        // The adapter is only created after a successful fetch, so a null adapter marks a fragment
        // whose views have never been set up; otherwise the saved view is reused and none of this
        // setup runs again.
        if (adapter == null) {
            //noinspection ResourceType
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                // on a large screen device ...
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Must run before the click listeners below, because it is what looks up
            // previousButton, nextButton and the other views, and it also sets the prefs field
            // used by the menu methods.
            importarAssets(rootView);

            this.imageLoaderGroupClasses = new ImageLoaderImageGroupClass(getActivity().getApplicationContext());

            // A separate local prefs handle; the field of the same name has just been set inside
            // importarAssets on the same preference file.
            SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // Removes the "UpdateView" flag every time this screen is freshly built.
            prefs.edit().remove("UpdateView").commit();

            numFunc = prefs.getString("numFuncionario", "");
            // Prefers "cod_cargo" as the role sent to the server and falls back to "cargo" only
            // when "cod_cargo" is empty or absent.
            if (prefs.getString("cod_cargo", "").equals("")) {
                role = prefs.getString("cargo", "");
            } else {
                role = prefs.getString("cod_cargo", "");
            }

            ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.VirtualGymListClassesActivity_1));

            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    previousButton();
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    nextButton();
                }
            });
            // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this
            // fragment.
            setHasOptionsMenu(true);
            this.rootView = rootView;
        } else {
            rootView = this.rootView;
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.users_menu, menu);

        // Splits the stored gym list on semicolons; for example "A;B" gives two gyms and shows the
        // gym filter item, while an empty value splits into one empty name and hides it.
        ArrayList<String> gyms = new ArrayList<>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));
        menu.findItem(R.id.calendartype_filter).setVisible(gyms.size() > 1);

        SharedPreferences.Editor editorPrefs = prefs.edit();
        // When no gym has been chosen yet, the first listed gym becomes the current one, so a
        // later getAllClasses has a gym to send.
        if (prefs.getString("ginasioActual", "").equals("")) {
            editorPrefs.putString("ginasioActual", gyms.get(0));
            editorPrefs.apply();
        }
        // The dialog in onOptionsItemSelected reads this list, so the menu must have been created
        // before the gym filter item can be used.
        spinnerArray = gyms;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.calendartype_filter:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // 2. Chain together various setter methods to set the dialog characteristics
                builder.setTitle(getString(R.string.choose_gym_group_classes))
                        .setItems(spinnerArray.toArray(new CharSequence[spinnerArray.size()]), new DialogInterface.OnClickListener() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The position picked in the dialog indexes spinnerArray, which
                                // was filled from the same list that built the dialog items.
                                currentGymIndex = which;

                                // Saves the chosen gym name so that the next getAllClasses sends
                                // it as "gymName".
                                SharedPreferences.Editor editorPrefs = prefs.edit();
                                editorPrefs.putString("ginasioActual", spinnerArray.get(currentGymIndex));
                                editorPrefs.apply();

                                // set gym position  on shared prefs
                                prefs.edit().putInt("lastOpenReservesGym",
                                        Integer.parseInt(prefs.getString(spinnerArray.get(currentGymIndex), "2")))
                                        .apply();

                                // The gym preference is saved even if the fragment is detached,
                                // but reloading through MainActivity only happens while an
                                // activity is attached.
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).reloadOnlineReservs();
                            }
                        });

                // 3. Get the AlertDialog from create()
                AlertDialog dialog = builder.create();

                dialog.show();

                return true;

            case R.id.refreshItem:
                // A manual refresh drops every cached day before fetching again.
                reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The first resume fetches into an empty cache; later resumes call reload so that returning to
     * this screen always shows fresh data for the chosen date.
     */
    public void onResume() {
        super.onResume();
        if (adapter == null) {
            getAllClasses();
        } else {
            reload();
        }

        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.VirtualGymListClassesActivity_1));
    }

    /**
     * Both caches must be cleared together: if only loadedPosition were cleared, old entries in
     * aulasDaSemana would still be shown and would receive duplicate classes.
     */
    private void reload() {
        loadedPosition.clear();
        aulasDaSemana.clear();
        getAllClasses();
    }

    /**
     * Looks up every view the fragment uses and wires the toggle that hides or shows the filter
     * strip and the gym label; it reads preferences, so it needs an attached activity.
     */
    public void importarAssets(View view) {

        // Assigns the prefs field that onCreateOptionsMenu and the gym dialog later depend on.
        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.VirtualGymListClassesActivity_2));
        BarraPrincipal = (LinearLayout) view.findViewById(R.id.BarraPrincipal);
        listViewHistory = (ListView) view.findViewById(R.id.listHistory);

        previousButton = (ImageView) view.findViewById(R.id.previousButton);
        nextButton = (ImageView) view.findViewById(R.id.nextButton);
        anoActual = (TextView) view.findViewById(R.id.anoActual);
        mesActual = (TextView) view.findViewById(R.id.mesActual);

        listViewFilterCategories = (RecyclerView) view.findViewById(R.id.listViewFilterCategories);

        textViewGymAtual = (TextView) view.findViewById(R.id.textViewGymAtual);

        // Adds the location icon at the left of the gym label; the last argument is passed as a
        // size value to LayoutUtilities.
        LayoutUtilities.setLeftDrawable(getContext(), textViewGymAtual, R.drawable.location_square, 50);

        imageViewHideExpand = (ImageButton) view.findViewById(R.id.imageViewHideExpand);

        imageViewHideExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The strip and the gym label are treated as one unit: both are shown only when
                // both are gone, and any other mix hides both and switches the arrow icon to point
                // down.
                if (listViewFilterCategories.getVisibility() == View.GONE
                        && textViewGymAtual.getVisibility() == View.GONE) {

                    listViewFilterCategories.setVisibility(View.VISIBLE);
                    textViewGymAtual.setVisibility(View.VISIBLE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_up);

                } else {
                    listViewFilterCategories.setVisibility(View.GONE);
                    textViewGymAtual.setVisibility(View.GONE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_down);
                }
            }
        });

        // Shows the gym saved at setup time; the label is not updated here when the gym changes in
        // the dialog.
        textViewGymAtual.setText(prefs.getString("ginasioActual",""));
    }


    /**
     * Builds a new filter adapter over the current filterArrayList, so it must run after that list
     * has been filled from a response; each call resets the active filter to the first entry.
     */
    public void configHorizontalFilter() {

        LinearLayoutManager linearLayoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        // The adapter keeps this layout manager to scroll the strip when a filter near an edge is
        // tapped.
        customAdapterFilter = new CustomHorizontalFilterAdapter(linearLayoutManager);
        listViewFilterCategories.setAdapter(customAdapterFilter);
        listViewFilterCategories.setLayoutManager(linearLayoutManager);
    }

    /**
     * Moves the chosen date one calendar day back, updates both date labels, then either shows the
     * cached day or asks the server for it.
     */
    private void previousButton() {

        Calendar aux = Calendar.getInstance();

        aux.setTime(choosenDate);
        // Adding -1 to DAY_OF_MONTH lets Calendar roll across month and year edges, so the first
        // of a month steps back to the last day of the previous month.
        aux.add(Calendar.DAY_OF_MONTH, -1);
        choosenDate = aux.getTime();

        anoActual.setText(DATE_FORMAT_ANO.format(choosenDate));
        mesActual.setText(DATE_FORMAT_MES.format(choosenDate));

        // Fetches only when the day is neither recorded as loaded nor present in the cache;
        // otherwise it redraws from memory.
        if (!loadedPosition.contains(mainDateFormat.format(choosenDate)) &&
                aulasDaSemana.get(mainDateFormat.format(choosenDate)) == null) {
            getAllClasses();
        } else {
            filterArray(mainDateFormat.format(choosenDate));
        }
    }

    /**
     * Same as previousButton but one day forward; Calendar carries the month and year over when
     * the month ends.
     */
    private void nextButton() {

        Calendar aux = Calendar.getInstance();
        aux.setTime(choosenDate);
        aux.add(Calendar.DAY_OF_MONTH, 1);
        choosenDate = aux.getTime();

        anoActual.setText(DATE_FORMAT_ANO.format(choosenDate));
        mesActual.setText(DATE_FORMAT_MES.format(choosenDate));

        if (!loadedPosition.contains(mainDateFormat.format(choosenDate)) &&
                aulasDaSemana.get(mainDateFormat.format(choosenDate)) == null) {
            getAllClasses();
        } else {
            filterArray(mainDateFormat.format(choosenDate));
        }
    }

    /**
     * Builds a one-day map holding only the entry whose key equals dia, since keys in the cache
     * are unique, and hands it to a new list adapter; with no match the list is hidden but keeps
     * its old adapter.
     */
    public void filterArray(String dia) {

        LinkedHashMap<String, ArrayList<ClassesItem>> diaAula = new LinkedHashMap<>();

        for (Map.Entry<String, ArrayList<ClassesItem>> entry : aulasDaSemana
                .entrySet()) {
            String key = entry.getKey();

            if(key.equals(dia)){
                diaAula.put(key, entry.getValue());
            }

        }

        if (diaAula.size() > 0) {
            listViewHistory.setVisibility(View.VISIBLE);
            // A new adapter is made on each call; the ClassesItem objects still point to the
            // fragment's adapter field, so image updates go to this latest one.
            adapter = new CustomListViewClassesAdapter(getContext(), diaAula, dia, VirtualGymListClassesActivity.this);
            listViewHistory.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            // INVISIBLE rather than GONE keeps the list's space in the layout while a day without
            // classes is shown.
            listViewHistory.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resets the filters and image list, then, only when a current gym is set, sends one request
     * for the chosen date; results are merged into the day cache and shown through a new adapter.
     */
    private void getAllClasses() {

        // The first fetch uses the device's current date; after that, choosenDate is only changed
        // by the day buttons.
        if (choosenDate == null) {
            choosenDate = new Date();
        }
        // Clears the static filter of the list adapter so that a new fetch starts with no activity
        // filter, matching the strip being reset to its first entry.
        CustomListViewClassesAdapter.filter = null;

        if (aulasDaSemana == null) {
            aulasDaSemana = new LinkedHashMap<>();
        }

        arrayImagens = new ArrayList<>();

        // The three fixed filters always take ids 0, 1 and 2 with idAux 0; filters for activity
        // names start at id 3 further down.
        filterArrayList = new ArrayList<>();
        filterArrayList.add(new Filter(0, getString(R.string.VirtualGymListClassesActivity_3), 0));
        filterArrayList.add(new Filter(1, getString(R.string.VirtualGymListClassesActivity_4), 0));
        filterArrayList.add(new Filter(2, getString(R.string.VirtualGymListClassesActivity_5), 0));

        idAtividadesGrupoList = new ArrayList<>();

        SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager",
                Context.MODE_PRIVATE);
        // With no gym saved, nothing is requested and no progress dialog is shown, so the list
        // keeps whatever it showed before.
        if (!prefs.getString("ginasioActual", "").equals("")) {

            RequestParams params = new RequestParams();

            params.put("role", role);
            params.put("numFuncionario", numFunc);
            params.put("gymName", prefs.getString("ginasioActual", ""));
            // The server is asked for this single date in the yyyy-MM-dd form that is also used as
            // the cache key.
            params.put("selectedDate", mainDateFormat.format(choosenDate));

            // Every path of the response handler dismisses this dialog, or passes it to the token
            // renewal.
            progressDialog.show();

            // Copies the stored token into RestClient before the call, using the literal
            // "accessToken" as the fallback when none is saved.
            RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

            RestClient.get("apiGroupClasses.php?method=getAllGroupClassesMapByEmployee", params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                            progressDialog.dismiss();

                            // If decoding fails the string stays empty, the JSON parses below then
                            // throw and are caught, and the screen is left unchanged.
                            String succesResponse = "";
                            try {
                                succesResponse = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            try {
                                JSONObject jsonResponse = new JSONObject(succesResponse);

                                // A body with a "status" outside 200 to 299 is taken as an expired
                                // or rejected token, not as class data.
                                if (jsonResponse.has("status")) {
                                    if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                        mAccessTokenUtilities.registerObserver(VirtualGymListClassesActivity.this);
                                        // Marks the fetch for repetition; onTokenChange runs
                                        // getAllClasses again when the renewal reports 1.
                                        requestToReload = 1;
                                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(),
                                                getContext(), progressDialog);
                                        // Returning here skips all class parsing, so the list only
                                        // changes after the renewed request answers.
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                JSONObject json = new JSONObject(succesResponse);

                                // A success flag of 0 removes the list adapter, leaving an empty
                                // list; the flag arrives as a string and must hold an integer, or
                                // parseInt throws.
                                if (Integer.parseInt(json.getString("successGetAllGroupClassesMapByEmployee")) == 0) {
                                    listViewHistory.setAdapter(null);
                                } else {

                                    // The response is parsed again for each lookup here; json
                                    // above already holds the same object.
                                    if (new JSONObject(succesResponse).has("modoPreReserva")) {
                                        modoPreReserva = new JSONObject(succesResponse).getInt("modoPreReserva");
                                    }

                                    // Each element of this array is one class occurrence, carrying
                                    // its own "dia" date key.
                                    JSONArray json_arrayData = new JSONObject(succesResponse).getJSONArray("getAllGroupClassesMapByEmployee");

                                    /* itera todos os elementos do json array */
                                    int idCal = 3;

                                    // Any missing field in an element throws JSONException, which
                                    // ends the whole loop; classes added before that stay in the
                                    // cache but the adapter below is not rebuilt.
                                    for (int i = 0; i < json_arrayData.length(); i++) {

                                        JSONObject json_data = json_arrayData.getJSONObject(i);

                                        // Filters are keyed by activity name, not by id: for
                                        // example names A, B, A in that order give A id 3 and B id
                                        // 4, and the second A adds nothing.
                                        if (!idAtividadesGrupoList.contains(json_data.getString("nomeAtividade"))) {

                                            idAtividadesGrupoList.add(json_data.getString("nomeAtividade"));

                                            // idAux keeps the server's id_AtividadesGrupo for the
                                            // first class seen with this name.
                                            Filter filter = new Filter(idCal, json_data.getString("nomeAtividade"),
                                                    json_data.getInt("id_AtividadesGrupo"));
                                            idCal++;
                                            filterArrayList.add(filter);
                                        }

                                        // Uses the constructor that takes capacity and reservation
                                        // totals; the image is passed as null and filled in later
                                        // through setImagem.
                                        ClassesItem newNotif = new ClassesItem(
                                                json_data.getString("id_funcionariosAtividadesGrupo"),
                                                json_data.getString("dia_semana"),
                                                json_data.getString("hora"),
                                                json_data.getString("localAtividade"),
                                                json_data.getString("professorResponsavel"),
                                                json_data.getString("nomeAtividade"),
                                                json_data.getString("duracao"),
                                                json_data.getString("nome_imagem"),
                                                json_data.getString("gasto_calorico"),
                                                json_data.getString("intensidadeAula"),
                                                json_data.getString("code"),
                                                json_data.getString("lotacaoTotal"),
                                                json_data.getString("totalPreReservasLevantadas"),
                                                json_data.getString("totalPreReservasEfetuadas"),
                                                json_data.getString("totalReservas"),
                                                json_data.getString("dia"),
                                                null,
                                                json_data.getString("lotacaoPreReservas"),
                                                json_data.getString("lotacaoTotalOnline"),
                                                json_data.getString("totalPreReservas"),
                                                json_data.getString("totalReservasOnline")
                                        );

                                        // Stored after construction because neither constructor
                                        // takes this id.
                                        newNotif.id_AtividadesGrupo = json_data.getInt("id_AtividadesGrupo");

                                        if (json_data.has("message")) {
                                            newNotif.message = json_data.getString("message");
                                        }

                                        // Scans every key of the element for live links: a key
                                        // such as "platform##Live" with a non-empty value adds the
                                        // description "Live" and that value as a link.
                                        Iterator<String> it = json_data.keys();
                                        while (it.hasNext()) {

                                            String key = it.next();
                                            String platformLink = json_data.getString(key);

                                            if (key.contains("platform##") && !platformLink.equals("")) {
                                                String platformName = key.replace("platform##", "");
                                                newNotif.addLink(platformName, platformLink);
                                            }
                                        }

                                        // verifica se já existe uma chave identica
                                        if (aulasDaSemana.containsKey(json_data.getString("dia"))) {
                                            // existe uma chave igual
                                            aulasDaSemana.get(json_data.getString("dia")).add(newNotif);
                                        } else {
                                            // A new day key is recorded in loadedPosition and
                                            // given its own list the first time any class for that
                                            // day arrives.
                                            loadedPosition.add(json_data.getString("dia"));
                                            aulasDaSemana.put(json_data.getString("dia"), new ArrayList<ClassesItem>());
                                            aulasDaSemana.get(json_data.getString("dia")).add(newNotif);
                                        }

                                        // Keeps arrayImagens free of repeats so that each image
                                        // name is requested once per fetch, however many classes
                                        // share it.
                                        boolean verificaImagem = false;

                                        if (arrayImagens.size() > 0) {
                                            for (String imagem : arrayImagens) {
                                                if (imagem.equals(json_data.getString("nome_imagem"))) {
                                                    verificaImagem = true;
                                                    break;
                                                }
                                            }

                                            if (!verificaImagem) {
                                                arrayImagens.add(json_data.getString("nome_imagem"));
                                            }

                                        } else {
                                            arrayImagens.add(json_data.getString("nome_imagem"));
                                        }
                                    }

                                    // Runs even when the array is empty, so the strip then offers
                                    // only the three fixed filters.
                                    configHorizontalFilter();

                                    // An empty array shows a notice and hides the previous day's rows.
                                    if (json_arrayData.length() == 0) {
                                        listViewHistory.setVisibility(View.INVISIBLE);
                                        showAlertDialogMessage(getString(R.string.VirtualGymListClassesActivity_6),
                                                getString(R.string.VirtualGymListClassesActivity_7));
                                    } else {

                                        // Each image name becomes a request to the image loader,
                                        // which receives the whole cache so that it can reach the
                                        // classes that use that image.
                                        for (String imagemPedido : arrayImagens) {

                                            String imageUrlGroupClasses = "https://images.example/group_classes/mobile/" +
                                                    imagemPedido + ".jpg";
                                            imageLoaderGroupClasses.DisplayImage(imageUrlGroupClasses, aulasDaSemana, imagemPedido);
                                        }

                                        // The server's current time must be a "yyyy-MM-dd HH:mm"
                                        // string; a different form throws ParseException, which is
                                        // logged, and the list is still shown.
                                        String date = json.getString("currDateTime");
                                        SimpleDateFormat DATE_FORMAT_currDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                        try {

                                            // Builds a window of five minutes either side of the
                                            // device clock, cut to whole minutes by formatting and
                                            // parsing; for a device at 10:00 the window is 09:55
                                            // to 10:05, so a server time of 10:07 falls outside.
                                            Calendar deviceTime5Less = Calendar.getInstance();
                                            Calendar deviceTime5More = Calendar.getInstance();

                                            deviceTime5Less.add(Calendar.MINUTE, -5);
                                            deviceTime5More.add(Calendar.MINUTE, 5);

                                            String deviceTime5LessString = DATE_FORMAT_currDate.format(deviceTime5Less.getTime());
                                            String deviceTime5MoreString = DATE_FORMAT_currDate.format(deviceTime5More.getTime());

                                            Date serverDate = DATE_FORMAT_currDate.parse(date);

                                            Date deviceTimeDate5Less = DATE_FORMAT_currDate.parse(deviceTime5LessString);
                                            Date deviceTimeDate5More = DATE_FORMAT_currDate.parse(deviceTime5MoreString);

                                            // When the clocks differ by more than the window, a
                                            // warning is shown and the method returns before the
                                            // list, the main bar and the date labels are set.
                                            if (serverDate.before(deviceTimeDate5Less) || serverDate.after(deviceTimeDate5More)) {
                                                showAlertDialogMessage(getString(R.string.VirtualGymListClassesActivity_8),
                                                        getString(R.string.VirtualGymListClassesActivity_9) + "\n\n" +
                                                        getString(R.string.VirtualGymListClassesActivity_10));
                                                return;
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                        // The bar with the day buttons is only made visible after
                                        // a non-empty response that passes the clock check.
                                        BarraPrincipal.setVisibility(View.VISIBLE);

                                        listViewHistory.setVisibility(View.VISIBLE);
                                        // The adapter gets the whole cache plus the chosen date's
                                        // key, not the one-day map that filterArray builds.
                                        adapter = new CustomListViewClassesAdapter(getContext(), aulasDaSemana,
                                                mainDateFormat.format(choosenDate), VirtualGymListClassesActivity.this);

                                        listViewHistory.setAdapter(adapter);
                                        anoActual.setText(DATE_FORMAT_ANO.format(choosenDate));
                                        mesActual.setText(DATE_FORMAT_MES.format(choosenDate));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {

                            // Any transport failure shows a dialog that cannot be dismissed by
                            // tapping outside; "yes" repeats the same request with the same chosen
                            // date and gym.
                            progressDialog.dismiss();

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                            alertDialogBuilder.setTitle(R.string.warning);
                            alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                            // set dialog message
                            alertDialogBuilder
                                    .setMessage(R.string.no_comunication_message_try_again)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    getAllClasses();
                                                }
                                            })
                                    .setNegativeButton(R.string.no,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            // show it
                            alertDialog.show();
                        }
                    });
        }
    }

    /**
     * Shows a simple alert with one "Ok" button that only closes it.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing but close the dialog
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // 3. Get the AlertDialog from create()
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Orders dates from latest to earliest: a later e1 gives -1, so it sorts before e2, and equal
     * dates give 0.
     */
    public class MyDateCompator implements Comparator<Date> {

        @Override
        public int compare(Date e1, Date e2) {
            if (e1.after(e2)) {
                return -1;
            } else if (e2.after(e1)) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * One class occurrence as received from the server; it is an inner class so that setImagem can
     * reach the fragment's current list adapter.
     */
    public class ClassesItem {

        public String id_funcionariosAtividadesGrupo, dia_semana, hora, localAtividade, professorResponsavel,
                nomeAtividade, duracao, nome_imagem, gasto_calorico, intensidadeAula, code, lotacao,
                totalPreReservasLevantadas, totalPreReservasEfetuadas, totalReservas, dia;

        /**
         * Set from the response after construction, not by either constructor.
         */
        public int id_AtividadesGrupo;

        public Bitmap imagem;
        public String data_atividade, dataRegistoReserva, favoritos;

        public String lotacaoTotalPreReservas;
        public String lotacaoTotal, lotacaoTotalOnline, totalPreReservas, totalReservasOnline;

        /**
         * Parallel lists filled only through addLink, so the same index in liveDescs and liveLinks
         * always names and points to the same link.
         */
        public ArrayList<String> liveLinks = new ArrayList<>();
        public ArrayList<String> liveDescs = new ArrayList<>();
        public String message = "";

        /**
         * Fills the booking view of a class; totalPreReservasLevantadas and
         * totalPreReservasEfetuadas stay null here.
         */
        public ClassesItem(String id_funcionariosAtividadesGrupo, String dia_semana, String hora, String localAtividade,
                           String professorResponsavel, String nomeAtividade, String duracao, String nome_imagem, String gasto_calorico,
                           String intensidadeAula, String code, String lotacao, String data_atividade, String dataRegistoReserva,
                           String totalReservas, String favoritos, String dia, Bitmap imagem, String lotacaoTotalPreReservas,
                           String lotacaoTotal, String lotacaoTotalOnline, String totalPreReservas, String totalReservasOnline) {

            this.id_funcionariosAtividadesGrupo = id_funcionariosAtividadesGrupo;
            this.dia_semana = dia_semana;
            this.hora = hora;
            this.localAtividade = localAtividade;
            this.professorResponsavel = professorResponsavel;
            this.nomeAtividade = nomeAtividade;
            this.duracao = duracao;
            this.nome_imagem = nome_imagem;
            this.gasto_calorico = gasto_calorico;
            this.intensidadeAula = intensidadeAula;
            this.code = code;
            this.lotacao = lotacao;

            this.data_atividade = data_atividade;
            this.dataRegistoReserva = dataRegistoReserva;
            this.totalReservas = totalReservas;
            this.favoritos = favoritos;
            this.dia = dia;
            this.imagem = imagem;

            this.lotacaoTotalPreReservas = lotacaoTotalPreReservas;
            this.lotacaoTotal = lotacaoTotal;
            this.lotacaoTotalOnline = lotacaoTotalOnline;
            this.totalPreReservas = totalPreReservas;
            this.totalReservasOnline = totalReservasOnline;
        }

        /**
         * The form used by getAllClasses: lotacao is copied from lotacaoTotal, and the booking
         * fields get fixed placeholder values.
         */
        public ClassesItem(String id_funcionariosAtividadesGrupo, String dia_semana, String hora, String localAtividade,
                           String professorResponsavel, String nomeAtividade, String duracao, String nome_imagem, String gasto_calorico,
                           String intensidadeAula, String code, String lotacaoTotal,
                           String totalPreReservasLevantadas,
                           String totalPreReservasEfetuadas, String totalReservas, String dia, Bitmap imagem, String lotacaoTotalPreReservas,
                           String lotacaoTotalOnline, String totalPreReservas, String totalReservasOnline) {

            this.id_funcionariosAtividadesGrupo = id_funcionariosAtividadesGrupo;
            this.dia_semana = dia_semana;
            this.hora = hora;
            this.localAtividade = localAtividade;
            this.professorResponsavel = professorResponsavel;
            this.nomeAtividade = nomeAtividade;
            this.duracao = duracao;
            this.nome_imagem = nome_imagem;
            this.gasto_calorico = gasto_calorico;
            this.intensidadeAula = intensidadeAula;
            this.code = code;
            // Both lotacao and lotacaoTotal end up holding the same value, so readers of either
            // field get the total capacity.
            lotacao = lotacaoTotal;
            this.totalPreReservasLevantadas = totalPreReservasLevantadas;
            this.totalPreReservasEfetuadas = totalPreReservasEfetuadas;
            this.totalReservas = totalReservas;
            this.dia = dia;
            this.imagem = imagem;

            // These are the four-letter text "null", not Java null, and favoritos is the text "0".
            data_atividade = "null";
            dataRegistoReserva = "null";
            favoritos = "0";

            this.lotacaoTotalPreReservas = lotacaoTotalPreReservas;
            this.lotacaoTotal = lotacaoTotal;
            this.lotacaoTotalOnline = lotacaoTotalOnline;
            this.totalPreReservas = totalPreReservas;
            this.totalReservasOnline = totalReservasOnline;
        }

        /**
         * Adds the description and the link together to keep the two lists the same length.
         */
        public void addLink(String desc, String link) {
            liveDescs.add(desc);
            liveLinks.add(link);
        }

        /**
         * Called when an image has been loaded; the list is redrawn only if an adapter exists by
         * then.
         */
        public void setImagem(Bitmap imagem) {
            this.imagem = imagem;

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        public Bitmap getImagem() {
            return this.imagem;
        }

    }

    /**
     * Opens the class detail screen, passing the class fields as extras; the date is sent both as
     * the raw "dia" string and as a long label built from it.
     */
    public void startInfo(ClassesItem item, String horario) {

        Intent secondActivity = new Intent(getActivity().getApplicationContext(),
                VirtualGymDetailsGroupClasses_ClassesSector.class);

        /* passa o id_funcionariosAtividadesGrupo para o intent */
        secondActivity.putExtra("fk_idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);

        /* passa o NUMERO total de lugares para o intent */
        secondActivity.putExtra("lotacao", item.lotacao);

        /* passa o NUMERO total de reservas para o intent */
        secondActivity.putExtra("totalReservas", item.totalReservas);

        /* passa o NUMERO total de pre-reservas para o intent */
        secondActivity.putExtra("prereserves", item.totalPreReservas);

        /* passa o LOCAL da aula para o intent */
        secondActivity.putExtra("local", item.localAtividade);

        /* passa a duração da aula para o intent */
        secondActivity.putExtra("duracao", item.duracao);

        // horario must contain at least one "|", since the part after the first one is sent as
        // "horario"; without it the index 1 access throws.
        String horarioParts[] = horario.split("\\|");

        /* passa o horário para a segunda atividade */
        secondActivity.putExtra("horario", horarioParts[1]);

        /* passa o nome da atividade para o intent */
        secondActivity.putExtra("nome", item.nomeAtividade);

        /* passa o id da imagem para o intent */
        secondActivity.putExtra("nome_imagem", item.nome_imagem);

        /* passa o id do Código para o intent */
        secondActivity.putExtra("code", item.code);

        /* passa o id da Intensidade da aula para o intent */
        secondActivity.putExtra("intensidadeAula", item.intensidadeAula);

        /* passa o gasto calórico para o intent */
        secondActivity.putExtra("gasto_calorico", item.gasto_calorico);

        /* passa o Professor da atividade para o intent */
        secondActivity.putExtra("professor", item.professorResponsavel);

        /* passa o dia da atividade para o intent */
        secondActivity.putExtra("dia", item.dia);

        // Same pattern as DATE_FORMAT_ANO, so the detail screen's "dataLabel" matches the top
        // label of this screen.
        SimpleDateFormat DATE_FORMAT_AUX = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");

        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

        // item.dia must parse as yyyy-MM-dd; if parsing fails, dataLabel stays null and formatting
        // it below throws.
        Date dataLabel = null;
        try {
            dataLabel = DATE_FORMAT.parse(item.dia);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        /* passa a data ao inves do dia da semana */
        secondActivity.putExtra("data", item.dia);

        /* passa a data ao inves do dia da semana */
        secondActivity.putExtra("dataLabel", DATE_FORMAT_AUX.format(dataLabel));

        /* inicia a atividade de detalhes */
        startActivity(secondActivity);
    }

    /**
     * Opens the evolution charts for a class, passing its id, hour, name and the weekday name of
     * its date.
     */
    public void startHistoryChartsDetails(ClassesItem item) {
        Intent secondActivity = new Intent(getActivity().getApplicationContext(),
                VirtualGymChartsEvolutionGroupClassesActivity.class);

        /* passa o id_funcionariosAtividadesGrupo para o intent */
        secondActivity.putExtra("fk_idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);

        /* passa as horas para o intent */
        secondActivity.putExtra("horas", item.hora);

        /* passa o nome da atividade para o intent */
        secondActivity.putExtra("nome", item.nomeAtividade);

        // The same weekday-with-comma pattern as DATE_FORMAT_MES, so the charts receive the
        // weekday in the form shown on this screen.
        SimpleDateFormat DATE_FORMAT_AUX = new SimpleDateFormat("EEEE','");

        String inputDateString = item.dia;

        DateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd");

        Date da = null;
        try {
            da = inputFormatter.parse(inputDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Like startInfo, this expects item.dia to parse as yyyy-MM-dd, since a null date cannot
        // be formatted.
        secondActivity.putExtra("dia_semana", DATE_FORMAT_AUX.format(da));

        /* inicia a atividade de gráficos */
        startActivity(secondActivity);
    }

    /**
     * Index into spinnerArray of the gym last picked in the dialog; it is not read back from
     * preferences.
     */
    private int currentGymIndex = 0;
    /**
     * Set in importarAssets; the menu and gym dialog use it, so they rely on importarAssets having
     * run first.
     */
    SharedPreferences prefs;
    /**
     * Filled by onCreateOptionsMenu with the gym names, in the same order as the dialog items.
     */
    private ArrayList<String> spinnerArray = new ArrayList<>();

    /**
     * Draws the horizontal filter strip from filterArrayList and, on a tap, marks one filter
     * active and passes it to the class list adapter.
     */
    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters> {
        ArrayList<Filter> filterItems;
        Filter choosenFilter;
        /**
         * Compared with Filter.id, not with the list position; 0 selects the first fixed filter,
         * which is also choosenFilter at start.
         */
        int activeID = 0;
        LinearLayoutManager linearLayoutManager;

        /**
         * Keeps a reference to the fragment's current filterArrayList rather than a copy, so it
         * needs at least one entry for get(0); the three fixed entries always cover that.
         */
        public CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager) {
            this.linearLayoutManager = linearLayoutManager;
            filterItems = filterArrayList;
            choosenFilter = filterItems.get(0);
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.multimedia_horizontal_filter_item, parent, false);
            return new ViewHolderFilters(view);
        }

        /**
         * Highlights the filter whose id equals activeID with a bold face and the active
         * background, and resets every other row, since recycled rows may carry the old style.
         */
        @Override
        public void onBindViewHolder(ViewHolderFilters holder, final int position) {
            final Filter item = filterItems.get(position);

            holder.textViewDesc.setText(item.descricao);

            if (item.id == activeID) {
                holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                holder.textViewDesc.setTypeface(null, Typeface.BOLD);
            } else {
                holder.textViewDesc.setBackgroundResource(R.color.transparent_event);
                holder.textViewDesc.setTypeface(null, Typeface.NORMAL);
            }

            // A fixed size of 40 raw pixels, so the text does not follow screen density or the
            // user's font scale.
            holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);

            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /**
                     * atualiza a variavel choosenFilter e os views de forma a que
                     * o filtro esteja sempre a first position se possivel
                      */
                    if (activeID != item.id) {

                        // Only a tap on a filter that is not already active changes state, so
                        // tapping the active one again does nothing.
                        activeID = item.id;
                        choosenFilter = item;

                        notifyDataSetChanged();
                        // The fragment's list adapter may not exist yet, since a fetch can build
                        // this strip without creating it.
                        if (adapter != null) {
                            adapter.filter(customAdapterFilter.choosenFilter);
                        }

                        // A tap on the first visible item scrolls to show it, and a tap on the
                        // last visible one scrolls it to an offset of 1 pixel from the start,
                        // bringing the next filters into view.
                        if (linearLayoutManager.findFirstVisibleItemPosition() == position) {
                            linearLayoutManager.scrollToPosition(position);
                        } else if (linearLayoutManager.findLastVisibleItemPosition() == position) {

                            linearLayoutManager.scrollToPositionWithOffset(position, 1);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }
    }

    /**
     * Holds the row view, which takes the click, and its label, which shows the filter name.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewDesc;

        public ViewHolderFilters(View itemView) {
            super(itemView);
            vi = itemView;

            textViewDesc = (TextView) vi.findViewById(R.id.textViewDesc);
        }
    }

    /**
     * A filter entry: id is the strip's own number used for highlighting, and idAux is the
     * server's activity id, or 0 for the three fixed filters.
     */
    public static class Filter {

        /**
         * Ids are 0 to 2 for the fixed filters and then count up from 3 in the order activity
         * names first appear in the response.
         */
        public int id, idAux;
        public String descricao;

        Filter(int id, String descricao, int idAux) {
            this.id = id;
            this.descricao = descricao;
            this.idAux = idAux;
        }
    }

    /**
     * Called by the token utility after a renewal; 1 means success, and any other value logs the
     * user out through MainActivity.
     */
    @Override
    public void onTokenChange(Integer res) {
        // 1 = token renovado com sucesso
        if (res == 1) {
            // The fetch is repeated at most once per renewal, because the flag is cleared right
            // after it.
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getAllClasses();
                }
                // Cleared even for a code other than 1, so a later token change does not repeat an
                // old request.
                requestToReload = null;
            }
        } else {
            ((MainActivity) getActivity()).logout();
        }
    }
}
