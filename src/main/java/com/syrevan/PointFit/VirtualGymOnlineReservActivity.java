/*
 * Loads the reservation types for the current gym from the REST API and shows them as a horizontal
 * row of tabs, with a fixed first tab of id 0 ahead of them. The active tab's screen is shown as a
 * child fragment in R.id.content. The flow runs from onCreateView through importAssets and
 * getBlocksReservationTypes. On success, configTabLayout builds the adapter, which picks the
 * active tab, and then calls changeFragment; tapping a tab calls changeFragment again. A response
 * status outside 200–299 starts token regeneration, and onTokenChange then reloads or logs out.
 * State is shared through the "com.ovg_manager" preferences.
 */
package com.syrevan.PointFit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymOnlineReservActivity extends Fragment implements TokenObserver {

    ImageView imageViewIcon;
    TextView textViewDescricao;
    LinearLayout linearLayoutEmpty;
    RecyclerView listViewFilterCategories;
    /**
     * Assigned in importAssets and read by getBlocksReservationTypes and the adapter constructor,
     * so importAssets must run before either.
     */
    SharedPreferences prefs;
    /**
     * Shown when a request starts and dismissed on every callback outcome except token expiry,
     * where it is handed to token generation instead.
     */
    ProgressDialog progressDialog;
    /**
     * Recreated empty at the start of each request, so a reload after a token refresh does not
     * duplicate tabs. The adapter copies it after the fixed tab.
     */
    ArrayList<Filter> dinamicFilterItems;
    CustomHorizontalFilterAdapter customAdapterFilter;
    /**
     * Text of tab 0. It starts from a string resource and is replaced by the server's label when
     * the response has one.
     */
    String groupClassesMobileLabel="";

    /**
     * Binds views and creates the progress dialog; must be called with the inflated root before
     * any request is made.
     */
    public void importAssets (View v) {

        prefs = getActivity().getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE);

        imageViewIcon = (ImageView)v.findViewById(R.id.imageViewIcon);
        textViewDescricao = (TextView)v.findViewById(R.id.textViewDescricao);
        listViewFilterCategories = (RecyclerView) v.findViewById(R.id.listViewFilterCategories);

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.VirtualGymOnlineReservActivity_1));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set before the request so tab 0 still has a label if the server sends none.
        groupClassesMobileLabel = getString(R.string.VirtualGymOnlineReservActivity_2);

        //large screens and above use landscape, smaller ones portrait
        if((getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.online_reservs_layout, container, false);
        setHasOptionsMenu(true);

        // importAssets must come first because the request uses prefs and progressDialog.
        importAssets(rootView);
        getBlocksReservationTypes();


        return rootView;
    }

    //Table Filters
    class Filter {
        /**
         * Id 0 is reserved for the fixed group classes tab; server ids fill the other tabs.
         */
        int id;
        String descricao;
        /**
         * Stays 0 for the fixed tab; for server tabs it is set from the response and passed on as
         * a fragment argument.
         */
        int percentagem;
        int esconderLotacaoCinza;
        
        Filter(int id, String descricao) {
            this.id = id;
            this.descricao = descricao;
        }
    }

    /**
     * Requests the reservation types for the gym stored under "lastOpenReservesGym", fills
     * dinamicFilterItems, and builds the tabs on success.
     */
    private void getBlocksReservationTypes () {

        // With no gym chosen yet, the first entry of the ';'-separated "listOfGyms" is used as a
        // preference key whose string value is the gym id. For example, "a;b" looks up key "a",
        // which may hold "7", and 7 is stored. If that key is absent, "2" is used.
        if(!prefs.contains("lastOpenReservesGym")) {
            ArrayList<String> gyms = new ArrayList<>(Arrays.asList(prefs.getString("listOfGyms", "")
                    .split(";")));
            if(gyms.size()>0)
                prefs.edit().putInt("lastOpenReservesGym", Integer.parseInt(prefs.getString(gyms.get(0), "2"))).apply();
        }

        progressDialog.show();

        dinamicFilterItems = new ArrayList<>();

        RequestParams params = new RequestParams();
        // Falls back to gym 2 when nothing has been stored.
        params.put("fk_idGinasio", prefs.getInt("lastOpenReservesGym", 2));
        // RestClient.currentToken is a static field read by the request, so it is refreshed from
        // preferences just before each call.
        RestClient.currentToken = getActivity().
                getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).
                getString("accessToken", "accessToken");
        RestClient.get("apiCalendarAndSchedule.php?method=getBlocksReservationTypes", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                // The screen may have been replaced in the hub while loading
                if (!isAdded()) { progressDialog.dismiss(); return; }

                String stringResponse = "";
                try {
                    // If decoding fails, stringResponse stays empty. The JSON parse below then
                    // throws, and the no-communication dialog is shown.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                //checks if token is expired
                try {
                    JSONObject jsonObject = new JSONObject(stringResponse);
                    // A body status outside 200–299 is treated as an expired token. The fragment
                    // registers as an observer and sets requestToReload to 1, so onTokenChange
                    // will rerun this method. The return skips parsing, and the dialog is not
                    // dismissed here because token generation receives it.
                    if (jsonObject.has("status") && (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymOnlineReservActivity.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(stringResponse);
                    // getInt throws if the key is missing, which leads to the catch below and the
                    // no-communication dialog.
                    int result = jsonObject.getInt("successGetBlocksReservationTypes");
                    if(result == 1) {
                        JSONArray jsonArray = new JSONArray();
                        // A missing array leaves it empty, so only tab 0 is built.
                        if(jsonObject.has("getBlocksReservationTypes")) {
                            jsonArray = jsonObject.getJSONArray("getBlocksReservationTypes");
                        }

                        for(int i=0; i<jsonArray.length(); i++){
                            JSONObject jsonObjectItem = jsonArray.getJSONObject(i);
                            // Each item needs idTiposReserva, descricao, percentagem and
                            // esconderLotacaoCinza. One missing key throws, stopping the loop with
                            // the earlier items already added, and configTabLayout is not reached.
                            Filter f = new Filter(jsonObjectItem.getInt("idTiposReserva"), jsonObjectItem.getString("descricao"));
                            f.percentagem = jsonObjectItem.getInt("percentagem");
                            f.esconderLotacaoCinza = jsonObjectItem.getInt("esconderLotacaoCinza");
                            dinamicFilterItems.add(f);
                        }

                        //gets the label to replace Group classes name
                        if(jsonObject.has("groupClassesMobileLabel")) {
                            groupClassesMobileLabel = jsonObject.getString("groupClassesMobileLabel");
                        }

                        configTabLayout();
                        progressDialog.dismiss();
                    } else {
                        // When the success flag is not 1, the server supplies the dialog's title
                        // and message.
                        showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // called when response HTTP status is other than 200
                if (!isAdded()) { progressDialog.dismiss(); return; }

                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Builds the tab adapter from dinamicFilterItems and groupClassesMobileLabel, so both must be
     * filled first. It then shows the active tab's screen.
     */
    public void configTabLayout() {
        // use a linear layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        customAdapterFilter = new CustomHorizontalFilterAdapter(linearLayoutManager);
        listViewFilterCategories.setAdapter(customAdapterFilter);
        listViewFilterCategories.setLayoutManager(linearLayoutManager);

        // With no server types, the tab row is hidden and only tab 0's content shows.
        if (dinamicFilterItems != null) {
            if (dinamicFilterItems.size() == 0) {
                listViewFilterCategories.setVisibility(View.GONE);
            }
        } else {
            listViewFilterCategories.setVisibility(View.GONE);
        }
        changeFragment();
    }

    /**
     * Replaces the content area with the screen for the adapter's active tab. Id 0 gets the class
     * list; any other id gets the reservation fragment with that tab's values as arguments.
     */
    public void changeFragment() {

        Fragment newFragment;

        // Reads adapter state, so configTabLayout must have created customAdapterFilter first.
        int id = customAdapterFilter.activeID;
        Filter filter = customAdapterFilter.activeFilter;

        if (id == 0) {
            newFragment =  new VirtualGymListClassesActivity();
        } else {
            newFragment = new VirtualGymGymReservationsFragment();
            Bundle args = new Bundle();
            args.putInt("idTiposReserva", id);
            args.putInt("percentagem", filter.percentagem);
            args.putInt("esconderLotacaoCinza", filter.esconderLotacaoCinza);
            args.putString("descricao", filter.descricao);
            newFragment.setArguments(args);
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Fragments are tagged with the tab id as text, so tab 5 uses tag "5".
        Fragment topFragment = fragmentManager.findFragmentByTag(String.valueOf(id));

        // Reuse the existing fragment for this tag if there is one
        if (topFragment == null) {
            fragmentTransaction.replace(R.id.content, newFragment, String.valueOf(id))
                    .addToBackStack(String.valueOf(id));
            fragmentTransaction.commit();
        }
        else {
            fragmentTransaction.replace(R.id.content, topFragment, String.valueOf(id))
                    .addToBackStack(String.valueOf(id));
            fragmentTransaction.commit();
        }
    }

    /**
     * Uses getActivity(), so callers check isAdded() before calling it. The OK button only closes
     * the dialog.
     */
    public void showAlertDialogMessage(String title, String message) {
        android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Position 0 always holds the fixed tab, followed by the server types in response order.
     * activeID and activeFilter describe the highlighted tab and are read by changeFragment.
     */
    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        LinearLayoutManager linearLayoutManager;
        ArrayList<Filter> filterItems;
        int activeID;
        Filter activeFilter;

        public CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager) {
            this.linearLayoutManager = linearLayoutManager;
            filterItems = new ArrayList<>();
            filterItems.add(new Filter(0, groupClassesMobileLabel));
            filterItems.addAll(dinamicFilterItems);

            // Tab 0 is active unless "idTiposReservaForReload" matches a tab id. If several tabs
            // share that id, the last one wins.
            activeID = 0;
            activeFilter = filterItems.get(0);

            for(Filter f : filterItems){
                if(f.id == prefs.getInt("idTiposReservaForReload", 0)){
                    activeID = f.id;
                    activeFilter = f;
                }
            }
            // The key is removed so only this construction restores the saved tab.
            prefs.edit().remove("idTiposReservaForReload").apply();
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.multimedia_horizontal_filter_item, parent, false);
            return new ViewHolderFilters(view);
        }

        @Override
        public void onBindViewHolder(ViewHolderFilters holder, final int position) {
            // Get element from your dataset at this position and replace the contents of the view
            // with that element
            final Filter item = filterItems.get(position);
            holder.textViewDesc.setText(item.descricao);

            // Highlight is decided by id, so every tab sharing activeID is drawn as active.
            if (item.id == activeID) {
                holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                holder.textViewDesc.setTypeface(null, Typeface.BOLD);
            } else {
                holder.textViewDesc.setBackgroundResource(R.color.transparent_event);
                holder.textViewDesc.setTypeface(null, Typeface.NORMAL);
            }

            // The size is in raw pixels, so it does not scale with screen density or the user's
            // font setting.
            holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);

            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping the tab that is already active does nothing.
                    if (activeID != item.id) {

                        activeID = item.id;
                        activeFilter = item;
                        changeFragment();

                        // Rebinds every item so the highlight moves from the old tab to the new
                        // one.
                        notifyDataSetChanged();

                        // If the tapped tab is at the first visible position it is scrolled to; if
                        // it is at the last visible position it is moved to the start edge with a
                        // 1 pixel offset.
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

    class ViewHolderFilters extends RecyclerView.ViewHolder {

        /**
         * The whole item view, which receives the tab click.
         */
        View vi;
        TextView textViewDesc;

        public ViewHolderFilters(View itemView) {
            super(itemView);
            vi = itemView;
            textViewDesc = (TextView)vi.findViewById(R.id.textViewDesc);
        }
    }

    //Request to reload data when token is successfully generated
    private Integer requestToReload = null;
    /**
     * Set when token regeneration starts. It is typed as Subject and cast to AccessTokenUtilities
     * to call generateAccessToken.
     */
    private Subject mAccessTokenUtilities;

    @Override
    public void onTokenChange(final Integer res) {
        // A result of 1 means a new token was issued. Any other value logs the user out. This
        // assumes the hosting activity is MainActivity, so a screen already replaced in the hub
        // does nothing.
        if (!isAdded()) return;
        if (res == 1) {

            // Only the types request sets a reload code, and 1 reruns it. The code is cleared
            // afterwards so later token notifications do not reload again.
            if(requestToReload != null) {

                if (requestToReload == 1) {
                    getBlocksReservationTypes();
                }
            }
            requestToReload = null;
        } else {
            ((MainActivity) getActivity()).logout();
        }
    }
}
