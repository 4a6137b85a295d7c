/*
 * Drives a paged member search from the server under an EditText. Typing a non-empty, non-integer
 * term restarts a one-second delay. When the delay fires, the result panel is shown and page 1 is
 * requested. Scrolling to the end of the list then fetches further pages until a short page marks
 * the end. Each response is parsed into AutoCompleteItem rows, which either go into a new
 * CustomAutoCompleteAdapter or are appended through update. A generation counter discards
 * responses that belong to an older search.
 */
package com.syrevan.PointFit.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.VirtualGymCalendarActivity;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoCompleteSetup {
    Context context;
    EditText editTextNumSocio;
    ListView listViewAutoCorrect;
    CustomAutoCompleteAdapter adapter;
    LinearLayout linearLayoutAutoCorrect;
    ProgressBar progressBarAddMoreItems;
    TextView textViewNoClientFound;
    CustomAutoCompleteAdapter.AutoCompleteInterface classInterface;
    SharedPreferences prefs;
    String searchTerm = "";
    /**
     * Rows per request. A response with fewer rows than this sets lastpage.
     */
    int pageSize = 5;
    /**
     * Set to (page - 1) * pageSize, so page 3 gives offset 10.
     */
    int pageOffset;
    /**
     * Null means no page of the current search has been requested yet.
     */
    Integer page;
    boolean lastpage = false;
    /**
     * While true, the next afterTextChanged neither clears the list nor searches, and then resets
     * the flag, so it suppresses exactly one text change.
     */
    public Boolean fromAutoCompleteSelected = false;
    /**
     * Keeps onScroll from sending a second request while one is in flight. It is cleared on every
     * response path of the current generation.
     */
    boolean isLoadingMoreItems = false;
    /**
     * Incremented at each fresh search. Each request captures the value, and its callbacks return
     * early if it has changed since.
     */
    int searchGeneration = 0;
    CustomAutoCompleteAdapter.AutoCompleteItem autoCompleteItemChoosen;
    public AutoCompleteSetup(Context context, EditText editTextNumSocio, ListView listViewAutoCorrect, LinearLayout linearLayoutAutoCorrect,
                             ProgressBar progressBarAddMoreItems, TextView textViewNoClientFound,
                             CustomAutoCompleteAdapter.AutoCompleteInterface classInterface) {
        this.context = context;
        this.editTextNumSocio = editTextNumSocio;
        this.listViewAutoCorrect = listViewAutoCorrect;
        this.linearLayoutAutoCorrect = linearLayoutAutoCorrect;
        this.progressBarAddMoreItems = progressBarAddMoreItems;
        this.textViewNoClientFound = textViewNoClientFound;
        this.classInterface = classInterface;

        prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        editTextNumSocio.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Any edit drops a previously chosen item.
                autoCompleteItemChoosen = null;
            }

            public void afterTextChanged(Editable s) {
                if (!fromAutoCompleteSelected) {
                    // clear the adapter, then schedule a server search if the term is not empty and not a number
                    if (adapter != null ) {
                        adapter.clear();
                    }
                    searchTerm = s.toString();
                    // For example, "ana" schedules a search, while "1234" or "" cancels any
                    // pending search and hides the panel.
                    if (!searchTerm.equals("") && !VirtualGymCalendarActivity.isInteger(searchTerm)) {
                        resetDisconnectTimer();
                    } else {
                        stopDisconnectTimer();
                        linearLayoutAutoCorrect.setVisibility(View.GONE);
                    }
                }
                // Reset on every change so the flag covers one change only.
                fromAutoCompleteSelected = false;
            }

        });

        listViewAutoCorrect.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list reports 0 first and 0 visible. Without this check, 0 ==
                // totalItemCount would trigger paging.
                if (firstVisibleItem == 0 && visibleItemCount == 0) {
                } else {
                    // For example, first 5 plus visible 5 gives lastItem 10; with a total of 10,
                    // the next page is requested.
                    int lastItem = firstVisibleItem + visibleItemCount;
                    if (lastItem == totalItemCount) {
                        // isLoadingMoreItems blocks duplicate requests from repeated onScroll
                        // calls, and lastpage stops paging after a short page.
                        if (!isLoadingMoreItems && !lastpage) {
                            getAutoCompleteUserData(false);
                        }
                    }
                }
            }
        });

    }

    //================================================================================
    // Functions
    //================================================================================
    private Handler searchHandler = new Handler();
    /**
     * Posted to the looper of the thread that created this object. It opens the panel and starts a
     * fresh search from page 1.
     */
    private Runnable searchCallback = new Runnable() {
        @Override
        public void run() {
            linearLayoutAutoCorrect.setVisibility(View.VISIBLE);
            getAutoCompleteUserData(true);
        }
    };

    /**
     * Each keystroke removes the pending search and posts a new one, so the search only fires
     * after a 1000 ms pause in typing.
     */
    public void resetDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }

    /**
     * Removes only the pending callback. A request that has already been sent still completes.
     */
    public void stopDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
    }
    /**
     * When resetPage is true, a new search starts from page 1 and the current adapter is dropped.
     * When it is false, the page after the last one is requested.
     */
    private void getAutoCompleteUserData(final boolean resetPage) {
        isLoadingMoreItems = true;
        progressBarAddMoreItems.setVisibility(View.VISIBLE);
        textViewNoClientFound.setVisibility(View.GONE);
        // Get params for request
        RequestParams params = new RequestParams();

        if (resetPage) {
            // With adapter null, the success handler creates a new adapter instead of appending to
            // the old results.
            adapter = null;
            page = null;
            lastpage = false;
            // Makes the callbacks of any earlier request still in flight stale.
            searchGeneration++;
        }
        final int requestGeneration = searchGeneration;

        /* ********* CATERING FOR PAGE VARIABLE ********* */
        if (page == null) {
            page = 1;
        } else {
            page++;
        }

        pageOffset = (page - 1) * (pageSize);
        params.put("pageOffset", pageOffset);
        params.put("pageSize", pageSize);
        // The gym id is read in two steps: the stored value of ginasioActual is itself used as the
        // key for the id.
        params.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));

        if (VirtualGymCalendarActivity.isInteger(searchTerm)) {
            params.put("numSocio", searchTerm);
        } else {
            params.put("name", searchTerm);
        }

        // Get the temporary TOKEN
        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php?method=getAutoCompleteUserData", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // A response for an older search is ignored, so it cannot overwrite the newer
                // search's list or flags.
                if (requestGeneration != searchGeneration) {
                    return;
                }
                // Get the returned response in JSON
                String stringResponse = "";
                try {
                    // If decoding fails, the empty string goes to JSONObject, which throws and
                    // ends up in the JSONException branch.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    Integer res = jsonResponse.getInt("successGetAutoComplete");
                    // Any other value leaves the list unchanged, but the loading state is still
                    // cleared below.
                    if (res == 1) {

                        ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> items = new ArrayList<>();

                        JSONArray getAutoComplete = jsonResponse.getJSONArray("getAutoComplete");

                        // A page with fewer rows than pageSize, such as 3 rows with pageSize 5,
                        // counts as the last one. A last page of exactly 5 rows costs one more
                        // request, which returns 0 rows and then sets the flag.
                        if (getAutoComplete.length() < pageSize) {
                            lastpage = true;
                        }

                        for (int i = 0; i < getAutoComplete.length(); i++) {
                            JSONObject row = getAutoComplete.getJSONObject(i);
                            // The gym is added to the subtitle only when the row has it, giving
                            // status | numSocio | ginasioCliente.
                            if (row.has("ginasioCliente")) {
                                items.add(new CustomAutoCompleteAdapter.AutoCompleteItem(row.getInt("numSocio"), row.getString("nome"),
                                        row.getString("status") + " | " + row.getString("numSocio") + " | " + row.getString("ginasioCliente")));
                            } else {
                                items.add(new CustomAutoCompleteAdapter.AutoCompleteItem(row.getInt("numSocio"), row.getString("nome"),
                                        row.getString("status") + " | " + row.getString("numSocio")));
                            }
                        }

                        // The adapter is null after a reset, so page 1 creates and attaches a new
                        // one; later pages append through update.
                        if (adapter == null) {
                            adapter = new CustomAutoCompleteAdapter(items, context, classInterface);
                            listViewAutoCorrect.setAdapter(adapter);
                        } else {
                            adapter.update(items);
                        }

                        // The no-client text appears only when the adapter is empty. It was hidden
                        // when the request started.
                        if (adapter.getCount() == 0) {
                            textViewNoClientFound.setVisibility(View.VISIBLE);
                        }
                    }
                    isLoadingMoreItems = false;
                    progressBarAddMoreItems.setVisibility(View.GONE);

                } catch (JSONException e) {
                    e.printStackTrace();
                    isLoadingMoreItems = false;
                    progressBarAddMoreItems.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if (requestGeneration != searchGeneration) {
                    return;
                }
                // Clearing the flag lets the next scroll send a request again.
                isLoadingMoreItems = false;
                progressBarAddMoreItems.setVisibility(View.GONE);
                // A failed next page is asked for again on the next scroll.
                if (!resetPage) page--;
            }
        });
    }

}
