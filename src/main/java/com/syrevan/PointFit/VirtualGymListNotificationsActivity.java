/*
 * Lists the logged-in employee's message conversations in a paged RecyclerView and lets the user
 * open, delete, archive or mark each one unread. The list comes from the server, filtered by date,
 * conversation type and archive state and by name and subject searches. getAllNotifications builds
 * the request from allFilters, dynamicFilter and the search fields, appends the parsed rows to
 * notificacoes, and setAdapter copies them into notificacoesFiltered for display. The paging state
 * (page, lastPage, isLoadingMoreItems) is shared with the scroll listener. A request rejected for
 * its token is recorded in requestToReload and replayed from onTokenChange. setFilterArrays must
 * run before any load.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LayoutRes.SwipeController;
import com.syrevan.LayoutRes.SwipeControllerButtonHandler;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.DinamicFilterDialog;
import com.syrevan.PointFit.library.Filtro;
import com.syrevan.PointFit.library.LayoutUtilities;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.TipoFiltros;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.Context.MODE_PRIVATE;

/**
 * Implements TokenObserver so that, after a token renewal started from one of its request
 * callbacks, it is called back through onTokenChange to repeat the rejected request.
 */
public class VirtualGymListNotificationsActivity extends Fragment implements TokenObserver{

    /**
     * Employee number read from the "numFuncionario" preference in onCreateView and sent as the
     * intervenient in every request. It stays empty when the preference is missing.
     */
    private String numFuncLogado;
    private RecyclerView listViewNotifications;
    /**
     * Every row loaded so far, across all pages, in server order. Null means the next load starts
     * a fresh list from page 1; filter sets it to null for that reason.
     */
    private ArrayList<Notification> notificacoes;
    /**
     * The list the adapter and the swipe buttons actually index into. addAllNotification refills
     * it from notificacoes, and delete and archive remove items from both lists so the two stay in
     * step.
     */
    private ArrayList<Notification> notificacoesFiltered;
    /**
     * One dialog shared by all requests. Each action replaces it with a new one, and a token
     * renewal is handed the current one.
     */
    private ProgressDialog progressDialog;
    /**
     * Set to the AccessTokenUtilities singleton only when a response reports a bad status, just
     * before this fragment registers itself as its observer.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Codes 1, 2, 3 and 4 identify the request to repeat after a token renewal.
     */
    private Integer requestToReload = null;
    /**
     * Conversation that a delete, archive or read-status request was acting on when its token was
     * rejected, kept for the replay.
     */
    private Notification itemToReload = null;
    /**
     * Selection state by filter key and option id. "conversationType" has options 1 to 3;
     * "archived" has 1 for archived and 2 for not archived. getAllNotifications reads the Boolean
     * for each option.
     */
    private HashMap<String, HashMap<Integer,Boolean>> dynamicFilter;
    /**
     * Option lists per filter key, handed to DinamicFilterDialog together with dynamicFilter and
     * allFilters.
     */
    private HashMap<String,List<Filtro>> dynamicFilterKeys;
    /**
     * The three filter types, with ids 1000001 (dates), 1000002 (conversation type) and 1000003
     * (archived), walked in order when the list request is built.
     */
    private ArrayList<TipoFiltros> allFilters;
    /**
     * Null makes the next setAdapter create a new adapter, layout manager, swipe helper and scroll
     * listener. A reload sets it to null for that reason.
     */
    private CustomRecyclerViewAdapter adapter;
    /**
     * Conversation whose details screen is open. startDetailsActivity sets it; onActivityResult
     * applies any delete, archive or unread result to it and then clears it.
     */
    private Notification openNotification;
    /**
     * Footer progress bar shown only while a further page loads, together with the viewCorrect
     * overlay.
     */
    private ProgressBar progressBarAddMoreItems;
    private View viewCorrect;
    private RelativeLayout relativeLayoutSearch;
    private EditText inputSearch;
    private EditText inputSearchSubject;

    /**
     * Set by the cancel buttons just before they clear a field, so the resulting text change
     * filters at once instead of waiting for the typing delay. statusSearchCanceled serves the
     * name field and statusSearchCanceled2 the subject field.
     */
    boolean statusSearchCanceled = false;
    boolean statusSearchCanceled2 = false;
    /**
     * Debounce for both search fields: each change reposts searchCallback, which runs filter only
     * after typing has paused.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchCallback = new Runnable() {
        @Override
        public void run() {
            filter();
        }
    };


    /**
     * Rows per request. page is the number of the last page asked for (null before the first), and
     * pageOffset is (page - 1) * pageSize; for example, page 3 starts at offset 50.
     */
    int pageSize = 25;
    int totalPages = 1;
    /**
     * True while a list request is in flight. The scroll listener refuses to start another load
     * while it is set.
     */
    boolean isLoadingMoreItems = false;
    /**
     * Set once a response holds fewer than pageSize rows, which stops further scroll-triggered
     * loads until a new load resets it.
     */
    boolean lastPage = false;
    Integer page;
    int pageOffset;

    /**
     * Kept so that setSwipeController can detach the previous helper before attaching a new one,
     * leaving only one swipe handler on the list.
     */
    ItemTouchHelper itemTouchhelper;

    /**
     * Read status (0 or 1) to resend when a read-status change is replayed after a token renewal.
     */
    Integer statusToReload;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.list_notifications, container, false);
        setHasOptionsMenu(true);

        numFuncLogado = "";


        // The filter state is built only once per fragment instance, so selections made in the
        // filter dialog survive when the view is created again.
        if (dynamicFilterKeys == null || dynamicFilter == null || allFilters == null) {
            setFilterArrays();
        }

        // Large and extra-large screens are locked to landscape, and all other sizes to portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must come before getAllNotifications, which reads the list padding and the search text
        // from these views.
        importarAssets(rootView);


        SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        numFuncLogado = prefs.getString("numFuncionario", "");

        // A first load with reload false moves page from null to 1 and requests offset 0 with
        // pageSize rows.
        getAllNotifications(false);


        return rootView;
    }

    /**
     * Looks up the list, the paging indicators and the search bar, and wires the two search
     * fields: cancel buttons, the Enter key and the delayed filtering on text changes.
     */
    public void importarAssets(View view){
        listViewNotifications = (RecyclerView) view.findViewById(R.id.listNotifications);
        progressBarAddMoreItems = (ProgressBar) view.findViewById(R.id.progressBarAddMoreItems);
        viewCorrect = view.findViewById(R.id.viewCorrect);

        // Both stay hidden until a further page loads, when getAllNotifications shows them under
        // the list.
        progressBarAddMoreItems.setVisibility(View.GONE);
        viewCorrect.setVisibility(View.GONE);

        relativeLayoutSearch = (RelativeLayout) view.findViewById(R.id.relativeLayoutSearch);
        inputSearch = (EditText) view.findViewById(R.id.inputSearch);
        inputSearchSubject = (EditText) view.findViewById(R.id.inputSearchSubject);

        Button cancel = (Button) view.findViewById(R.id.cancel);
        // The flag is set before the field is cleared, so the text change that clearing causes
        // filters immediately and the search bar then hides.
        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                statusSearchCanceled = true;
                inputSearch.setText("");
                hideKeyboard();

                relativeLayoutSearch.setVisibility(View.GONE);
            }
        });

        Button cancelSubject = (Button) view.findViewById(R.id.cancelSubject);
        cancelSubject.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                statusSearchCanceled2 = true;
                inputSearchSubject.setText("");
                hideKeyboard();

                relativeLayoutSearch.setVisibility(View.GONE);
            }
        });


        // Enter filters at once and drops any pending delayed filter, so the same search is not
        // sent twice.
        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_ENTER){
                    hideKeyboard();
                    filter();
                    stopDisconnectTimer();
                    return true;
                }
                return false;
            }
        });

        inputSearchSubject.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_ENTER){
                    hideKeyboard();
                    filter();
                    stopDisconnectTimer();
                    return true;
                }
                return false;
            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The flag is reset after every change, so only the one change caused by the cancel
            // button skips the delay.
            public void afterTextChanged(Editable s) {

                // Cleared by the cancel button: filter at once, otherwise wait for typing to stop
                if (statusSearchCanceled){
                    filter();
                    stopDisconnectTimer();
                }else{
                    resetDisconnectTimer();
                }
                statusSearchCanceled = false;

            }
        });

        inputSearchSubject.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {

                // Same handling as the name field, using statusSearchCanceled2 for the subject
                // field.
                if (statusSearchCanceled2){
                    filter();
                    stopDisconnectTimer();
                }else{
                    resetDisconnectTimer();
                }
                statusSearchCanceled2 = false;

            }
        });

    }

    /**
     * Removes the pending filter and posts a new one 1000 ms ahead, so each keystroke restarts the
     * wait. For keystrokes at 0, 400 and 700 ms, filter runs once, at 1700 ms.
     */
    public void resetDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }

    /**
     * Cancels the pending delayed filter; used whenever filtering has just been run directly.
     */
    public void stopDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
    }

    /**
     * Hides the soft keyboard only while the input method reports it is accepting text. A missing
     * focused view makes the token lookup throw, and the catch swallows it so the caller carries
     * on.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        try{
            if (inputManager.isAcceptingText()){
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the add, refresh, filter and search actions handled in onOptionsItemSelected.
        inflater.inflate(R.menu.notifications_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        // Handle item selection
        if (item.getItemId() == R.id.notifications_add) {
            startNewNotification();
            result = true;
        }else if (item.getItemId() == R.id.notifications_refresh) {
            getAllNotifications(true);
            result = true;
        }else if (item.getItemId() == R.id.notifications_filter) {
            // The dialog is given the same map and list objects that getAllNotifications reads
            // when it builds the request.
            new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
            result = true;
        }else if (item.getItemId() == R.id.action_search) {

            if (relativeLayoutSearch.getVisibility() == View.VISIBLE) {
                relativeLayoutSearch.setVisibility(View.GONE);
            }else{
                relativeLayoutSearch.setVisibility(View.VISIBLE);
            }

            result = true;
        }else
            result = super.onOptionsItemSelected(item);

        return result;

    }

    /**
     * Confirming the filter dialog runs filter, which discards the loaded rows and fetches page 1
     * with the current selections.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface(){

        @Override
        public void confirm() {
            filter();
        }
    };

    /**
     * Whether archived and non-archived rows belong to the current filter. They are set while the
     * request is built and read after an archive toggle, to decide whether the changed row must
     * leave the list.
     */
    boolean archivedFilter;
    boolean nonArchivedFilter;

    /**
     * With reload true, empties the list and fetches every page loaded so far in one request, at
     * offset 0 with pageSize * page rows. With reload false, fetches the next page and appends it,
     * or fetches page 1 when notificacoes is null. On success the rows are parsed into
     * Notification objects, shown through setAdapter, and a pending messageToRead is opened.
     */
    private void getAllNotifications(boolean reload){
        lastPage = false;
        SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        isLoadingMoreItems = true;

        // The side paddings are captured now so that both callbacks can restore the list padding,
        // with the bottom reset to 0.
        final int leftPadding = listViewNotifications.getPaddingLeft();
        final int leftRight = listViewNotifications.getPaddingRight();
        final boolean isReload = reload;

        // Dropping the adapter makes setAdapter build a fresh one after the reload.
        if (reload){
            adapter = null;
        }


        // A fresh list gets a full-screen progress dialog. A new one is created when none exists
        // yet or when the previous one is no longer showing.
        if (reload || notificacoes == null){
            notificacoes = new ArrayList<>();
            if(progressDialog == null){
                progressDialog = ProgressDialog.show(getActivity(), "",
                        getString(R.string.VirtualGymListNotificationsActivity_1));
            }
            if (!progressDialog.isShowing()){
                progressDialog = ProgressDialog.show(getActivity(), "",
                        getString(R.string.VirtualGymListNotificationsActivity_1));
            }
        }else{
            // A further page keeps the list visible. It is disabled, and 40 dp of bottom padding
            // makes room for the footer progress bar.
            progressBarAddMoreItems.setVisibility(View.VISIBLE);
            viewCorrect.setVisibility(View.VISIBLE);
            listViewNotifications.setEnabled(false);
            listViewNotifications.setPadding(leftPadding,0,leftRight, LayoutUtilities.dp2px(getContext(), 40));
        }



        JSONObject jsonParams = new JSONObject();
        try {

            // Each filter type adds its own keys. A type that adds nothing lets the server apply
            // no restriction for it.
            for(TipoFiltros tp:allFilters){

                // 1- Filtro por datas
                if (tp.idTiposFiltro == 1000001){
                    if (tp.active){

                        // The date filter result must have the form "dateFilter=1?start##end".
                        // When it does not split into exactly two parts, no dates are sent.
                        String[] split1 = tp.filterResult.replace("dateFilter=1?","").split("##");
                        if (split1.length == 2){
                            JSONObject dates = new JSONObject();
                            dates.put("dataInicio", split1[0]);
                            dates.put("dataFim", split1[1]);
                            jsonParams.put("dates", dates);
                        }

                    }
                }


                // 2- Filtro por tipo de conversações
                if (tp.idTiposFiltro == 1000002){
                    if (tp.active){
                        JSONArray notificationTypes = new JSONArray();

                        if (dynamicFilter.get("conversationType").get(1)){
                            notificationTypes.put("1");
                        }

                        if (dynamicFilter.get("conversationType").get(2)){
                            notificationTypes.put("2");
                            notificationTypes.put("3");
                        }

                        if (dynamicFilter.get("conversationType").get(3)){
                            notificationTypes.put("4");
                        }

                        jsonParams.put("notificationTypes", notificationTypes);
                    }else{
                        JSONArray notificationTypes = new JSONArray();
                        notificationTypes.put("1");
                        notificationTypes.put("2");
                        notificationTypes.put("3");
                        notificationTypes.put("4");
                        jsonParams.put("notificationTypes", notificationTypes);
                    }
                }


                // 3- Filtro por arquivo
                if (tp.idTiposFiltro == 1000003){
                    // Only archived selected sends "1", and only non-archived selected sends "0".
                    // Both or neither selected sends no "archived" key. An inactive filter sends
                    // "0" and marks only non-archived rows as in scope.
                    if (tp.active){

                        archivedFilter = dynamicFilter.get("archived").get(1);
                        nonArchivedFilter = dynamicFilter.get("archived").get(2);

                        if (dynamicFilter.get("archived").get(1) && !dynamicFilter.get("archived").get(2)){
                            jsonParams.put("archived", "1");
                        }

                        if (dynamicFilter.get("archived").get(2) && !dynamicFilter.get("archived").get(1)){
                            jsonParams.put("archived", "0");
                        }

                    }else{
                        archivedFilter = false;
                        nonArchivedFilter = true;
                        jsonParams.put("archived", "0");
                    }
                }

            }


            // Search terms are sent only when their field is non-empty.
            if (inputSearch.getText().toString().length() != 0){
                jsonParams.put("numOrName",inputSearch.getText().toString());
            }

            if (inputSearchSubject.getText().toString().length() != 0){
                jsonParams.put("subject",inputSearchSubject.getText().toString());
            }


            // A reload refetches all pages at once without changing page. For example, page 3
            // gives offset 0 and size 75.
            if(reload){
                int numberOfItems = pageSize * page;
                jsonParams.put("limitOffset",0);
                jsonParams.put("limitSize",numberOfItems);
            }else{
                // Further load: page goes from null to 1, or up by one. Page 2 gives offset 25 and
                // size 25.
                if (page == null){
                    page = 1;
                }else{
                    page = page + 1;
                }

                pageOffset = ((page-1) * pageSize);

                jsonParams.put("limitOffset",pageOffset);
                jsonParams.put("limitSize",pageSize);
            }



            jsonParams.put("numFuncionario", numFuncLogado);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;

        entity = new StringEntity(jsonParams.toString(),"UTF-8");

        // The stored access token is used for the request, or a fixed placeholder string when none
        // is stored.
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getContext(), Constants.BASE_URL, "apiPushNotifications.php?method=getAllEmployeeNotificationsWithFilters",
                entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // The loading flag and both progress indicators are cleared first, before
                        // the body is parsed, so they are reset on every path, including the
                        // token-renewal return.
                        isLoadingMoreItems = false;
                        progressDialog.dismiss();

                        progressBarAddMoreItems.setVisibility(View.GONE);
                        viewCorrect.setVisibility(View.GONE);
                        listViewNotifications.setEnabled(true);
                        listViewNotifications.setPadding(leftPadding,0,leftRight, 0);


                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }


                        JSONObject jsonResponse = null;
                        try {

                            jsonResponse = new JSONObject(stringResponse);
                            // A status outside 200 to 299 in the body is treated as a rejected
                            // token. The fragment registers for the renewal, records code 1
                            // (reload the list), and returns without touching the list.
                            if (jsonResponse.has("status")) {
                                int statusCode2 = jsonResponse.getInt("status");
                                if (statusCode2 < 200 || statusCode2 > 299) {
                                    // Token rejected: renew it and repeat this request afterwards
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymListNotificationsActivity.this);
                                    isLoadingMoreItems = false;
                                    requestToReload = 1;

                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(),progressDialog);


                                    return;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        try {

                            JSONArray json_arrayData = new JSONObject(stringResponse).getJSONArray("getAllEmployeeNotificationsWithFilters");

                            int not = 0;

                            // Rows the server reports as deleted by the intervenient still count
                            // toward a full page. For example, 20 rows plus 3 deleted is 23, below
                            // 25, so this is the last page; 22 plus 3 is 25, so more pages may
                            // follow.
                            if (new JSONObject(stringResponse).has("deletedByIntervenient")){
                                if ((json_arrayData.length() + new JSONObject(stringResponse).getInt("deletedByIntervenient")) < pageSize ){
                                    lastPage = true;
                                }
                            }else{
                                if (json_arrayData.length() < pageSize ){
                                    lastPage = true;
                                }
                            }



                            for (int i = 0; i < json_arrayData.length(); i++) {

                                JSONObject json_data = json_arrayData.getJSONObject(i);


                                String statusLeitura;

                                // Anything other than "1" is stored as "0" (unread), so the rest
                                // of the code only ever compares against these two values.
                                if (json_data.getString("statusLeitura").equals("1")) {
                                    statusLeitura = "1";
                                } else {
                                    statusLeitura = "0";
                                }

                                // A group id that arrives as the text "null" is stored as "0", and
                                // the archive and read-status requests send it in that form.
                                Notification newNotif = new Notification(
                                        json_data.getString("id_funcionarios_mensagens"),
                                        json_data.getString("fk_idGrupoNotificacoes").equals("null") ? "0" : json_data.getString("fk_idGrupoNotificacoes"),
                                        json_data.getString("data_registo"),
                                        json_data.getString("numFuncionarioRemetente"),
                                        json_data.getString("nicknameRemetente"),
                                        json_data.getString("numFuncionarioDestino"),
                                        json_data.getString("nicknameDestino"),
                                        json_data.getString("numSocioRemetente"),
                                        json_data.getString("nomeSocioRemetente"),
                                        json_data.getString("numSocioDestino"),
                                        json_data.getString("nomeSocioDestino"),
                                        statusLeitura,
                                        json_data.getString("fk_idFuncionarioMensagensAssunto"),
                                        json_data.getString("assunto"),
                                        json_data.getString("countMensagens"),
                                        json_data.getInt("type")
                                );




                                // The title is the other party's name, with the message count
                                // added in parentheses when the count is neither "0" nor "1", as
                                // in "X (5)". A named client recipient wins. Between two
                                // employees, group types 2 and 3 show the sender, and otherwise
                                // whichever side is not the logged-in employee is shown. Employee
                                // to client shows the client recipient, and client to employee
                                // shows the client sender. Any other combination leaves the title
                                // empty.
                                newNotif.firstLineName = "";


                                if (!newNotif.nomeSocioDestino.equals("")) {
                                    if (newNotif.countMensagens.equals("0") || (newNotif.countMensagens.equals("1"))) {
                                        newNotif.firstLineName = newNotif.nomeSocioDestino;
                                    } else {
                                        newNotif.firstLineName = newNotif.nomeSocioDestino + " (" + newNotif.countMensagens + ")";
                                    }


                                } else {
                                    if (!newNotif.numFuncionarioRemetente.equals("null") &&
                                            !newNotif.numFuncionarioDestino.equals("null")) {

                                        if (newNotif.type == 2 || newNotif.type == 3) {
                                            if (newNotif.countMensagens.equals("0") || (newNotif.countMensagens.equals("1"))) {
                                                newNotif.firstLineName = newNotif.nicknameRemetente;
                                            } else {
                                                newNotif.firstLineName = newNotif.nicknameRemetente + " (" + newNotif.countMensagens + ")";
                                            }
                                        } else {

                                            // Compared with the number stored in preferences: when
                                            // the logged-in employee sent the conversation, the
                                            // recipient's nickname is shown.
                                            if (newNotif.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))) {
                                                if (newNotif.countMensagens.equals("0") || (newNotif.countMensagens.equals("1"))) {
                                                    newNotif.firstLineName = newNotif.nicknameDestino;
                                                } else {
                                                    newNotif.firstLineName = newNotif.nicknameDestino + " (" + newNotif.countMensagens + ")";
                                                }

                                            } else {
                                                if (newNotif.countMensagens.equals("0") || (newNotif.countMensagens.equals("1"))) {
                                                    newNotif.firstLineName = newNotif.nicknameRemetente;
                                                } else {
                                                    newNotif.firstLineName = newNotif.nicknameRemetente + " (" + newNotif.countMensagens + ")";
                                                }
                                            }

                                        }
                                    } else {
                                        if (!newNotif.numFuncionarioRemetente.equals("null") &&
                                                !newNotif.numSocioDestino.equals("null")) {
                                            if (newNotif.countMensagens.equals("0") || (newNotif.countMensagens.equals("1"))) {
                                                newNotif.firstLineName = newNotif.nomeSocioDestino;
                                            } else {
                                                newNotif.firstLineName = newNotif.nomeSocioDestino + " (" + newNotif.countMensagens + ")";
                                            }
                                        } else {
                                            if (!newNotif.numFuncionarioDestino.equals("null") &&
                                                    !newNotif.numSocioRemetente.equals("null")) {
                                                if (newNotif.countMensagens.equals("0") || (newNotif.countMensagens.equals("1"))) {
                                                    newNotif.firstLineName = newNotif.nomeSocioRemetente;
                                                } else {
                                                    newNotif.firstLineName = newNotif.nomeSocioRemetente + " (" + newNotif.countMensagens + ")";
                                                }
                                            }
                                        }
                                    }
                                }


                                // arquivada starts at 0 in the constructor and is set to 1 only
                                // when the server flags the row as archived.
                                if (json_data.getInt("archived") == 1) {
                                    newNotif.arquivada = 1;
                                }

                                notificacoes.add(newNotif);

                                if (statusLeitura.equals("0")) {
                                    not++;
                                }
                            }

                            // The alert appears only when no rows have been loaded at all, across
                            // every page, not merely when the latest page is empty.
                            if (notificacoes.size() == 0) {
                                showAlertDialogMessage(getString(R.string.VirtualGymListNotificationsActivity_2),
                                        getString(R.string.VirtualGymListNotificationsActivity_3));
                            }

                            setAdapter();


                            // A message id left in MainActivity, for example by an incoming
                            // notification, opens its details as soon as that row is among the
                            // loaded rows. It is cleared only when found, so a later page load can
                            // still find it.
                            String aux = ((MainActivity) getActivity()).messageToRead;
                            if (aux != null) {
                                for (Notification e : notificacoes) {
                                    if (e.id_funcionarios_mensagens.equals(aux)) {
                                        Notification foundItem = e;
                                        startDetailsActivity(foundItem);
                                        ((MainActivity) getActivity()).messageToRead = null;
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        isLoadingMoreItems = false;
                        progressDialog.dismiss();


                        progressBarAddMoreItems.setVisibility(View.GONE);
                        viewCorrect.setVisibility(View.GONE);
                        listViewNotifications.setEnabled(true);
                        listViewNotifications.setPadding(leftPadding,0,leftRight, 0);

                        // A failed request leaves the current list as it is. A failed next page
                        // steps the page number back so that the same page is requested again.
                        if (!isReload && page != null && page > 1){
                            page = page - 1;
                        }
                        // getString needs an attached fragment, so the alert is skipped when the
                        // response arrives after the fragment has left its activity.
                        if (isAdded())
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                });
    }

    @Override
    public void onResume(){
        super.onResume();

        SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        if (prefs.contains("realodNot")){
            getAllNotifications(true);
        }
        prefs.edit().remove("realodNot").commit();
    }

    /**
     * Shows a one-button alert. The button only closes the dialog.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }


    /**
     * The result of the chooser comes back through onActivityResult, under the same request code
     * used for the details screen.
     */
    public void startNewNotification(){
        Intent myIntent = new Intent(getActivity(), VirtualGymChooseForWhoSendNotification.class);
        startActivityForResult(myIntent, ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE){



            if(resultCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS){
                //if notifications add new
                String mTitle = data.getStringExtra("result_selected_item_Notifications");
                data.putExtra("result_selected_item_Notifications", mTitle);

                getAllNotifications(true);
            }



            if(resultCode==ConstantsNew.SEND_NOTIFICATION_REQUEST_DELETE_NOTIFICATION){//DELETE
                if (openNotification != null) {
                    makeDeleteConversationRequest(openNotification);
                }
            }

            if(resultCode==ConstantsNew.SEND_NOTIFICATION_REQUEST_ARCHIVE_NOTIFICATION){//ARCHIVE
                if (openNotification != null) {
                    makeArchiveConversationRequest(openNotification);
                }
            }

            if(resultCode==ConstantsNew.SEND_NOTIFICATION_REQUEST_MARK_UNREADED_NOTIFICATION){//MARK_AS_UNREADED
                if (openNotification != null) {
                    markAsUnReaded(openNotification);
                }
            }
        }
        openNotification = null;

    }

    /**
     * Records the item as open, passes its ids and subject, and passes the parties oriented so
     * that the other side is the recipient. Extras are added only for the party combinations
     * handled here. It then marks the item as read (status 1) and starts the details screen. The
     * read-status request runs alongside the launch and updates the row when it succeeds.
     */
    public void startDetailsActivity(Notification item){
        openNotification = item;

        SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        Intent secondActivity = new Intent(getActivity().getApplicationContext(), VirtualGymNotificationDetails.class);

        secondActivity.putExtra("fk_idFuncionarioMensagens", item.id_funcionarios_mensagens);
        secondActivity.putExtra("fk_idFuncionarioMensagensAssunto", item.fk_idFuncionarioMensagensAssunto);
        secondActivity.putExtra("assunto", item.assunto);
        secondActivity.putExtra("statusLeitura", item.statusLeitura);
        secondActivity.putExtra("filtroArchives", item.arquivada == 1 ? true : false);
        secondActivity.putExtra("type",item.type);

        //TODO Confirmar
        if (!item.numFuncionarioRemetente.equals("null") &&
                !item.numFuncionarioDestino.equals("null")) {
            if (item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))) {
                secondActivity.putExtra("numFuncionarioDestino", item.numFuncionarioDestino);
                secondActivity.putExtra("nicknameDestino", item.nicknameDestino);
                secondActivity.putExtra("numFuncionarioRemetente", item.numFuncionarioRemetente);
            } else {
                secondActivity.putExtra("numFuncionarioDestino", item.numFuncionarioRemetente);
                secondActivity.putExtra("nicknameDestino", item.nicknameRemetente);
                secondActivity.putExtra("numFuncionarioRemetente", item.numFuncionarioDestino);
                secondActivity.putExtra("toRead", "SIM");
            }
        } else {
            // Employee to client: client and employee extras are added only when the logged-in
            // employee is the sender.
            if (!item.numFuncionarioRemetente.equals("null") &&
                    !item.numSocioDestino.equals("null")) {
                if (item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))) {
                    secondActivity.putExtra("numSocioDestino", item.numSocioDestino);
                    secondActivity.putExtra("nomeSocioDestino", item.nomeSocioDestino);
                    secondActivity.putExtra("numFuncionarioRemetente", numFuncLogado);
                    secondActivity.putExtra("funcParaSocio", "paraSocio");
                }
            } else {
                // Client to employee: the client sender becomes the recipient, and "toRead" is
                // added.
                if (!item.numFuncionarioDestino.equals("null") &&
                        !item.numSocioRemetente.equals("null")) {
                    secondActivity.putExtra("numSocioDestino", item.numSocioRemetente);
                    secondActivity.putExtra("nomeSocioDestino", item.nomeSocioRemetente);
                    secondActivity.putExtra("numFuncionarioRemetente", item.numFuncionarioDestino);
                    secondActivity.putExtra("funcParaSocio", "paraSocio");
                    secondActivity.putExtra("toRead", "SIM");
                }
            }
        }

        changeReadedStatus(item,1);

        startActivityForResult(secondActivity, ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE);
    }

    /**
     * Asks for confirmation before deleting. The dialog cannot be dismissed by back or outside
     * taps, so one of the two buttons must be chosen, and only "yes" sends the request.
     */
    public void deleteConversation(final Notification item){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.VirtualGymListNotificationsActivity_4);
        alertDialogBuilder.setIcon(android.R.drawable.ic_delete);
        alertDialogBuilder
                .setMessage(R.string.VirtualGymListNotificationsActivity_5)
                .setCancelable(false)
                .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        makeDeleteConversationRequest(item);
                    }
                })
                .setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Holds the row views for one conversation: layout, type icon, title, subject and date.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        RelativeLayout layout;
        ImageView imageExercise;
        TextView txtTitle;
        TextView itemTextViewAssunto;
        TextView itemTextViewData;


        public ViewHolder(View itemView) {
            super(itemView);
            vi = itemView;

            layout = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutExercises);

            imageExercise = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
            txtTitle = (TextView) vi.findViewById(R.id.itemTextViewTitle);
            itemTextViewAssunto = (TextView) vi.findViewById(R.id.itemTextViewAssunto);
            itemTextViewData = (TextView) vi.findViewById(R.id.itemTextViewData);
        }
    }

    /**
     * Binds rows straight from notificacoesFiltered, so changes to that list appear after
     * notifyDataSetChanged. The context is captured when the adapter is created.
     */
    public class CustomRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {
        Context context = getContext();

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_notification, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            final Notification item = notificacoesFiltered.get(position);

            String assunto;
            if (!item.fk_idFuncionarioMensagensAssunto.equals("null")) {
                assunto = item.assunto;
            }

            // A subject id of "null" shows the no-subject label. Otherwise the stored subject is
            // decoded with LayoutUtilities.decodeFromNonLossyAscii before display.
            holder.itemTextViewAssunto.setText(item.fk_idFuncionarioMensagensAssunto.equals("null") ? getString(R.string.no_subject_label) : LayoutUtilities.decodeFromNonLossyAscii(item.assunto));

            // The server time in "yyyy-MM-dd HH:mm:ss" is shown as day, month name, year and
            // hour:minute. When it does not parse, the date view keeps its previous text.
            SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat DATE_FORMAT2 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy '-' HH:mm");

            try {
                Date fdd = DATE_FORMAT.parse(item.data_registo);
                holder.itemTextViewData.setText(DATE_FORMAT2.format(fdd));

            } catch (ParseException e) {
                e.printStackTrace();
            }

            SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

            // The icon follows the type: 1, then 2 or 3 together, then 4. Any other type leaves
            // the image unchanged.
            if (item.type == 1) {
                holder.imageExercise.setImageResource(R.drawable.icon_notification_manager);
            } else if (item.type == 2 || item.type == 3) {
                holder.imageExercise.setImageResource(R.drawable.icon_group_classes);
            } else if (item.type == 4) {
                holder.imageExercise.setImageResource(R.drawable.alerts);
            }


            holder.txtTitle.setText(item.firstLineName);

            // Unread rows get a translucent grey background and bold title and subject. Read rows
            // return to transparent and normal type.
            if (item.statusLeitura.equals("0")) {
                holder.vi.setBackgroundColor(Color.argb(64, 184, 184, 184));
                holder.txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
                holder.itemTextViewAssunto.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                holder.vi.setBackgroundColor(Color.TRANSPARENT);
                holder.txtTitle.setTypeface(Typeface.DEFAULT);
                holder.itemTextViewAssunto.setTypeface(Typeface.DEFAULT);
            }


            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click goes through the fragment currently in R.id.container of
                    // MainActivity, so rows only respond while the context is MainActivity and
                    // this fragment is shown there.
                    VirtualGymListNotificationsActivity debitoPFActivity = (VirtualGymListNotificationsActivity) ((MainActivity)context).getSupportFragmentManager().findFragmentById(R.id.container);
                    debitoPFActivity.startDetailsActivity(item);
                }
            });

        }

        @Override
        public int getItemCount() {
            return notificacoesFiltered.size();
        }
    }


    /**
     * Swipe button that acts on the row at the given position in notificacoesFiltered. Type 1
     * deletes after confirmation, 2 toggles the archive state, and 3 marks the row unread.
     */
    class HiddenMenuButton extends com.syrevan.LayoutRes.HiddenMenuButton{

        public HiddenMenuButton(Integer color, Bitmap drawable, Integer type){
            super(color,drawable,type);
        }

        @Override
        public void onButtonClick(final int position) {
            if(getType() == 1){
                deleteConversation(notificacoesFiltered.get(position));
            }else if(getType() == 2){
                archiveConversation(notificacoesFiltered.get(position));
            }else if(getType() == 3){
                markAsUnReaded(notificacoesFiltered.get(position));
            }
        }
    }

    /**
     * Toggles the archive state straight away, with no confirmation, unlike delete.
     */
    public void archiveConversation(final Notification item){
        makeArchiveConversationRequest(item);
    }

    /**
     * Sends the delete as a GET with the message id, the subject id (or "0" when the subject is
     * "null") and the employee number. A "0" result shows a failure toast. Any other result
     * removes the item from both lists. A token rejection records code 2 with the item for the
     * replay.
     */
    private void makeDeleteConversationRequest(final Notification item){

        progressDialog = ProgressDialog.show(getActivity(), "",
                getString(R.string.VirtualGymListNotificationsActivity_6));

        RequestParams params = new RequestParams();
        params.put("id_funcionarios_mensagens", item.id_funcionarios_mensagens);
        if (item.fk_idFuncionarioMensagensAssunto.equals("null")) {
            params.put("fk_idFuncionarioMensagensAssunto", "0");
        } else {
            params.put("fk_idFuncionarioMensagensAssunto", item.fk_idFuncionarioMensagensAssunto);
        }
        params.put("numFuncionario", numFuncLogado);


        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=deleteAllNotificationOfClientOrEmployeeBySubject", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();

                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                JSONObject jsonResponse = null;
                try {

                    jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")){
                        int statusCode2 = jsonResponse.getInt("status");
                        if (statusCode2 < 200 || statusCode2 > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymListNotificationsActivity.this);
                            requestToReload = 2;
                            itemToReload = item;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(),progressDialog);
                            return ;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                try {
                    JSONObject jsonResponse2 = new JSONObject(stringResponse);

                    // The success flag arrives as a string and is parsed to an int. A non-numeric
                    // value throws NumberFormatException, which the JSONException catch does not
                    // handle.
                    Integer res = Integer.parseInt(jsonResponse2.getString("successDeleteAllNotificationOfClientOrEmployeeBySubject"));

                    if (res == 0) {
                        Toast.makeText(getActivity(),
                                getString(R.string.VirtualGymListNotificationsActivity_7) + "\n" +
                                        getString(R.string.VirtualGymListNotificationsActivity_8),
                                Toast.LENGTH_LONG).show();
                    } else {

                        // Removing by reference from both lists keeps them in step, since
                        // notificacoesFiltered holds the same objects.
                        notificacoes.remove(item);
                        notificacoesFiltered.remove(item);
                        adapter.notifyDataSetChanged();

                        Toast.makeText(getActivity(),
                                R.string.VirtualGymListNotificationsActivity_9,
                                Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), getString(R.string.VirtualGymListNotificationsActivity_7)+ "\n" +
                                getString(R.string.VirtualGymListNotificationsActivity_8),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Toggles the archive state: an archived item is sent 0 and any other item 1, and the progress
     * text differs between the two. On success the item's flag is updated and the row leaves the
     * list when the current filter no longer covers its new state. A token rejection records code
     * 3 for the replay.
     */
    private void makeArchiveConversationRequest(final Notification item){



        JSONObject jsonInput = new JSONObject();

        //1- arquivar
        //0- desarquivar
        Integer arquivada = 0;
        if (item.arquivada == 1){
            arquivada = 0;
        }else{
            arquivada = 1;
        }

        if (arquivada == 0){
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.VirtualGymListNotificationsActivity_10));
        }else{
            progressDialog = ProgressDialog.show(getActivity(), "",
                    getString(R.string.VirtualGymListNotificationsActivity_11));
        }

        try {
            jsonInput.put("fk_idFuncionarioMensagensAssunto", item.fk_idFuncionarioMensagensAssunto);
            jsonInput.put("fk_idGrupoNotificacoes", item.fk_idGrupoNotificacoes);

            jsonInput.put("intervenient",numFuncLogado);
            jsonInput.put("intervenientType",2); // 1- Socio | 2- Funcionário

            jsonInput.put("id_funcionarios_mensagens", item.id_funcionarios_mensagens);
            jsonInput.put("notificationType",item.type);
            jsonInput.put("archived",arquivada);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;
        entity = new StringEntity(jsonInput.toString(),"UTF-8");

        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        // Final copy so that the callback can store the new state on the item once the server
        // confirms.
        final Integer finalArquivada1 = arquivada;
        RestClient.postJson(getContext(), Constants.BASE_URL, "apiPushNotifications.php?method=updateArchiveStatus",
                entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        progressDialog.dismiss();


                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try{

                            JSONObject jsonResponse2 = new JSONObject(stringResponse);

                            // A rejected token is renewed and the archive request repeated (code 3)
                            if (jsonResponse2.has("status") && (jsonResponse2.getInt("status") < 200 || jsonResponse2.getInt("status") > 299)) {
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymListNotificationsActivity.this);
                                requestToReload = 3;
                                itemToReload = item;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                                return;
                            }

                            // A "message" field from the server replaces the default toast text,
                            // which is shown whatever the result.
                            int res = Integer.parseInt(jsonResponse2.getString("successUpdateArchiveStatus"));
                            String message = getString(R.string.VirtualGymListNotificationsActivity_12);
                            if (jsonResponse2.has("message")){
                                message = jsonResponse2.getString("message");
                            }

                            Toast.makeText(getActivity(), message,
                                    Toast.LENGTH_LONG).show();

                           // For example, under the default filter (only non-archived in scope),
                           // archiving a row sets arquivada to 1 while archivedFilter is false, so
                           // the row is removed from both lists.
                           if (res == 1){

                               item.arquivada = finalArquivada1;

                               if (item.arquivada == 1 && !archivedFilter){
                                   notificacoes.remove(item);
                                   notificacoesFiltered.remove(item);
                               }else if (item.arquivada == 0 && !nonArchivedFilter){
                                   notificacoes.remove(item);
                                   notificacoesFiltered.remove(item);
                               }

                                if(adapter != null){
                                    adapter.notifyDataSetChanged();
                                }
                            }

                        } catch (Exception e) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.VirtualGymListNotificationsActivity_12),
                                    Toast.LENGTH_LONG).show();
                        }
                    }//end onSucess

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        progressDialog.dismiss();
                        Toast.makeText(getActivity(),
                                getString(R.string.VirtualGymListNotificationsActivity_12),
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Marks the conversation unread by sending read status 0.
     */
    private void markAsUnReaded(Notification item){
        changeReadedStatus(item,0);
    }

    /**
     * Posts the new read status (1 read, 0 unread) for one conversation. On a success flag of 1 it
     * updates the item and redraws the list. A token rejection records code 4 with the item and
     * status and hands the dialog to the renewal instead of closing it.
     */
    private void changeReadedStatus(final Notification item, final int status){


        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.wait_please_label));


        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("fk_idFuncionarioMensagensAssunto", item.fk_idFuncionarioMensagensAssunto);
            jsonInput.put("fk_idGrupoNotificacoes", item.fk_idGrupoNotificacoes);

            jsonInput.put("intervenient",numFuncLogado);
            jsonInput.put("intervenientType",2); // 1- Socio | 2- Funcionário

            jsonInput.put("id_funcionarios_mensagens", item.id_funcionarios_mensagens);
            jsonInput.put("notificationType",item.type);
            jsonInput.put("statusLeitura",status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = null;

        entity = new StringEntity(jsonInput.toString(),"UTF-8");

        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getContext(), Constants.BASE_URL, "apiPushNotifications.php?method=setNotificationAsReaded",
                entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }


                        JSONObject jsonResponse = null;
                        try {

                            jsonResponse = new JSONObject(stringResponse);
                            if (jsonResponse.has("status")){
                                int statusCode2 = jsonResponse.getInt("status");
                                if (statusCode2 < 200 || statusCode2 > 299){
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymListNotificationsActivity.this);
                                    requestToReload = 4;
                                    itemToReload = item;
                                    statusToReload = status;
                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(),progressDialog);
                                    return ;
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try{
                            JSONObject jsonResponse2 = new JSONObject(stringResponse);
                            Integer res = jsonResponse2.getInt("successSetNotificationAsReaded");
                            if(res == 1){
                                item.statusLeitura = String.valueOf(status);
                                if(adapter != null){
                                    adapter.notifyDataSetChanged();
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        progressDialog.dismiss();
                    }


                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Always refreshes notificacoesFiltered first. The first time, or after a reload has dropped
     * the adapter, it also creates the adapter, layout manager and swipe controller and registers
     * the scroll listener that loads further pages. Otherwise it only notifies the existing
     * adapter.
     */
    private void setAdapter() {


        addAllNotification();




        if (adapter == null){


            adapter = new CustomRecyclerViewAdapter();

            listViewNotifications.setAdapter(adapter);



            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            listViewNotifications.setLayoutManager(layoutManager);




            setSwipeController();


            // A click listener makes the overlay consume taps while a page loads, so touches do
            // not reach the list beneath it.
            viewCorrect.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                }
            });


            listViewNotifications.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);



                    // Counts the visible rows from the first and last visible positions. For
                    // example, with 25 rows, first visible 18 and last 24, 7 rows are visible, 18
                    // + 7 = 25 equals the total, and the next page loads unless a load is running
                    // or the last page was reached.
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    int visibleItemCount = (layoutManager.findLastVisibleItemPosition() - firstVisibleItem) + 1;
                    int totalItemCount = layoutManager.getItemCount();



                    // Load the next page when the end of the list is reached
                    if ((firstVisibleItem != 0 || visibleItemCount != 0) && (firstVisibleItem + visibleItemCount) == totalItemCount && !isLoadingMoreItems && !lastPage) {
                        getAllNotifications(false);
                    }

                }
            });

        }else{
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Detaches any previous helper, then builds delete, archive and unread buttons with 80x80
     * icons and a shared colour and attaches a new SwipeController. The buttons are passed in the
     * order archive, delete, unread.
     */
    public void setSwipeController(){

        if (itemTouchhelper != null){
            itemTouchhelper.attachToRecyclerView(null);
        }

        Bitmap trash = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.trash), 80, 80, false);
        Bitmap archive = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.unarchive), 80, 80,false);
        Bitmap mark_unread = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.mark_unread), 80, 80,false);


        HiddenMenuButton delete = new HiddenMenuButton(ResourcesCompat.getColor(getResources(),R.color.hidden_button_color, null),trash, 1);
        HiddenMenuButton arquivar = new HiddenMenuButton(ResourcesCompat.getColor(getResources(), R.color.hidden_button_color, null),archive, 2);
        HiddenMenuButton unread = new HiddenMenuButton(ResourcesCompat.getColor(getResources(), R.color.hidden_button_color, null),mark_unread, 3);

        ArrayList<com.syrevan.LayoutRes.SwipeControllerButtonHandler> list = new ArrayList<>();
        list.add(arquivar);
        list.add(delete);
        list.add(unread);


        SwipeController controller = new SwipeController(list, 150.0F);
        itemTouchhelper = new ItemTouchHelper(controller);
        itemTouchhelper.attachToRecyclerView(listViewNotifications);
    }

    /**
     * Refills notificacoesFiltered as a full copy of notificacoes, keeping the same list object
     * the adapter reads. When an adapter already exists, the swipe controller is rebuilt before
     * the list is redrawn.
     */
    public void addAllNotification(){

        if (notificacoesFiltered == null) {
            notificacoesFiltered = new ArrayList<>();
        }else{
            notificacoesFiltered.clear();
        }

        notificacoesFiltered.addAll(notificacoes);


        if (adapter!= null){
            setSwipeController();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTokenChange(Integer res) {
        // A result of 1 means a new token was issued. The request recorded in requestToReload is
        // replayed: 1 reloads the list, 2 repeats the delete for itemToReload, 3 the archive toggle, and 4 repeats the
        // read-status change with statusToReload. Any other result logs the user out.
        if (res == 1) {
            //TOKEN CHANGE
            //Repor anterior Pedido
            if (requestToReload != null){
                // Code 1 replays as a full reload, so the pages loaded before the rejection are
                // fetched again.
                if(requestToReload == 1){
                    getAllNotifications(true);
                }
                if(requestToReload == 2){
                    if (itemToReload != null){
                        makeDeleteConversationRequest(itemToReload);
                    }
                    itemToReload = null;
                }else if (requestToReload == 3){
                    if (itemToReload != null){
                        makeArchiveConversationRequest(itemToReload);
                    }
                    itemToReload = null;
                }else if (requestToReload == 4){
                    // The read-status replay runs only when both the item and the status were
                    // recorded. requestToReload is cleared after any replay, so a later token
                    // change does not repeat the request.
                    if (itemToReload != null && statusToReload != null){
                        changeReadedStatus(itemToReload,statusToReload);
                        itemToReload = null;
                        statusToReload = null;
                    }
                }
                requestToReload = null;
            }
        }else{
            ((MainActivity) getActivity()).logout();
        }
    }



    /**
     * Builds the three filter types and their default selections: all three conversation types
     * selected, archived (option 1) off, and non-archived (option 2) on. The date filter has no
     * options here. The third argument of the other two types matches the "conversationType" and
     * "archived" keys used below.
     */
    public void setFilterArrays(){
        allFilters = new ArrayList<>();
        allFilters.add(new TipoFiltros(1000001
                ,getString(R.string.VirtualGymListNotificationsActivity_15)
                , "null"));

        allFilters.add(new TipoFiltros(1000002
                ,getString(R.string.VirtualGymListNotificationsActivity_16)
                , "conversationType"));

        allFilters.add(new TipoFiltros(1000003
                , getString(R.string.VirtualGymListNotificationsActivity_17)
                , "archived"));

        dynamicFilterKeys = new HashMap<>();
        dynamicFilter = new HashMap<>();


        List<Filtro> conversationType = new ArrayList<>();
        HashMap<Integer,Boolean> conversationTypeAux = new HashMap<>();

        conversationType.add(new Filtro(1
                , getString(R.string.VirtualGymListNotificationsActivity_19)
                , true));
        conversationTypeAux.put(1,true);

        conversationType.add(new Filtro(2
                , getString(R.string.VirtualGymListNotificationsActivity_20)
                , true));
        conversationTypeAux.put(2,true);

        conversationType.add(new Filtro(3
                , getString(R.string.VirtualGymListNotificationsActivity_21)
                , true));
        conversationTypeAux.put(3,true);

        dynamicFilterKeys.put("conversationType", conversationType);
        dynamicFilter.put("conversationType", conversationTypeAux);

        List<Filtro> archived = new ArrayList<>();
        HashMap<Integer,Boolean> archivedAux = new HashMap<>();
        archived.add(new Filtro(1
                , getString(R.string.VirtualGymListNotificationsActivity_22)
                , false));
        archivedAux.put(1,false);
        archived.add(new Filtro(2
                , getString(R.string.VirtualGymListNotificationsActivity_23)
                , true));
        archivedAux.put(2,true);
        dynamicFilterKeys.put("archived", archived);
        dynamicFilter.put("archived", archivedAux);
    }

    /**
     * Forgets the page number and every loaded row, so the next load fetches page 1 with the
     * current filters and search terms. The adapter is kept, and setAdapter redraws it with the
     * new rows.
     */
    public void filter(){
        page = null;
        notificacoes = null;
        getAllNotifications(false);
    }

    /**
     * One conversation row as returned by the server. Absent values are kept as the text "null".
     * statusLeitura is "0" or "1". arquivada starts at 0 and is set to 1 while parsing, and
     * firstLineName is filled in after construction.
     */
    public class Notification{
        public String id_funcionarios_mensagens;
        public String fk_idGrupoNotificacoes;
        public String data_registo;
        public String numFuncionarioRemetente;
        public String nicknameRemetente;
        public String numFuncionarioDestino;
        public String nicknameDestino;
        public String numSocioRemetente;
        public String nomeSocioRemetente;
        public String numSocioDestino;
        public String nomeSocioDestino;
        public String statusLeitura;
        public String fk_idFuncionarioMensagensAssunto;
        public String assunto;
        public String countMensagens;
        public Integer arquivada;
        public Integer type;
        public String firstLineName;

        public Notification(
                String id_funcionarios_mensagens,
                String fk_idGrupoNotificacoes,
                String data_registo,
                String numFuncionarioRemetente,
                String nicknameRemetente,
                String numFuncionarioDestino,
                String nicknameDestino,
                String numSocioRemetente,
                String nomeSocioRemetente,
                String numSocioDestino,
                String nomeSocioDestino,
                String statusLeitura,
                String fk_idFuncionarioMensagensAssunto,
                String assunto, String countMensagens, Integer type){
            this.id_funcionarios_mensagens = id_funcionarios_mensagens;
            this.fk_idGrupoNotificacoes = fk_idGrupoNotificacoes;
            this.data_registo = data_registo;
            this.numFuncionarioRemetente = numFuncionarioRemetente;
            this.nicknameRemetente = nicknameRemetente;
            this.numFuncionarioDestino = numFuncionarioDestino;
            this.nicknameDestino = nicknameDestino;
            this.numSocioRemetente = numSocioRemetente;
            this.nomeSocioRemetente = nomeSocioRemetente;
            this.numSocioDestino = numSocioDestino;
            this.nomeSocioDestino = nomeSocioDestino;
            this.statusLeitura = statusLeitura;
            this.fk_idFuncionarioMensagensAssunto = fk_idFuncionarioMensagensAssunto;
            this.assunto = assunto;
            this.countMensagens = countMensagens;
            this.arquivada = 0;
            this.type = type;
        }
    }

}
