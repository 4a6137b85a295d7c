/*
 * Lets the user pick employees or clients of the current gym as recipients of a notification,
 * either to continue to the send screen or, when opened with the typeOfRequest and jsonText
 * extras, to hand an edited recipient list back to the caller. Loading is chained: onCreate calls
 * getAllEmployees, whose success fills items and then calls getAllClients, which fills
 * itemsClient, dismisses the shared progress dialog and installs the client adapter. The two tab
 * buttons swap the adapter and the visible search and info rows, and the visibility of
 * linearLayoutInformacao later tells the send and edit handlers which list is active. A request
 * whose JSON carries a non-2xx status registers this activity as a token observer and records
 * which call to repeat, and onTokenChange either repeats it or sends the user to login. Selected
 * ids travel as a Gson JSON array, through SharedPreferences to the send screen or through a
 * result extra in edit mode.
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
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.CustomListViewNotificationsSendAdapter;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymChooseForWhoSendNotification extends AppCompatActivity implements TokenObserver {
    private TextView textViewNomeFuncSocio;
    private TextView textViewNumFuncSocio;
    private EditText inputSearch;
    private Button botaoClientes;
    private Button botaoFunc;
    private ListView listViewSendNotification;
    private ProgressDialog progressDialog;
    private RelativeLayout relativeLayoutPesquisa;
    /**
     * Rebuilt by getAllClients and by each tab click; the send, edit, select-all and search
     * handlers act on whichever adapter was set last, so they rely on getAllClients having
     * succeeded before the user taps.
     */
    private CustomListViewNotificationsSendAdapter adapter;
    /**
     * Visible while the client tab is shown, and at start; gone on the employee tab. The send and
     * edit handlers read its visibility to know which list is active.
     */
    private LinearLayout linearLayoutInformacao;
    private Button buttonRefresh;
    /**
     * Set to the AccessTokenUtilities singleton only when a request reports a non-2xx status, at
     * which point this activity also registers itself as its observer.
     */
    private Subject mAccessTokenUtilities;
    /**
     * Set just before a token refresh starts and reset to null after onTokenChange reports
     * success, so each refresh repeats at most one request.
     */
    private Integer requestToReload = null;//1 - getAllEmployees | 2 - getAllClients
    /**
     * Client rows appended by getAllClients from numSocio and nome.
     */
    private ArrayList<ListViewItemClient> itemsClient = new ArrayList<ListViewItemClient>();
    private LinearLayout linearLayoutAllClients;
    private TextView textViewSelecionarClientes;
    private LinearLayout enviarNot;
    private LinearLayout editNot;
    /**
     * Non-null only when the starting intent carried both typeOfRequest and jsonText; CLIENT or
     * EMPLOYEE puts the screen in edit mode and picks the tab that is opened.
     */
    String typeOfRequest = null;
    /**
     * Passed unchanged to the adapters built by the tab clicks; the first client adapter in
     * getAllClients gets null instead.
     */
    String jsonText = null;


    /**
     * Employee rows, appended by getAllEmployees from numFuncionario and nickname.
     */
    private ArrayList<ListViewItem> items = new ArrayList<ListViewItem>();


    /**
     * Selected client ids, filled by the send and edit handlers and emptied only in
     * onActivityResult, so they stay filled while the send screen is open.
     */
    private ArrayList<Integer> arrayOfClientToSend;
    /**
     * Selected employee ids, kept under the same rule as arrayOfClientToSend.
     */
    private ArrayList<Integer> arrayOfEmployeeToSend;


    /**
     * Locks orientation, reads the optional edit-mode extras, binds views, shows the progress
     * dialog and starts the employee-then-client load before wiring the listeners; the listeners
     * expect the adapter from getAllClients to exist by the time they fire.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_for_who_send_notification);

        // Keeps only the size bits of screenLayout; LARGE and XLARGE compare above SMALL and
        // NORMAL, so large screens get sensor-driven landscape and smaller ones are fixed to
        // portrait.
        int screenSizeBit = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSizeBit >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle b = getIntent().getExtras();
        if(b != null){
            // Both keys are required; with only one of them present the activity opens in normal
            // send mode.
            if(b.containsKey("typeOfRequest") && b.containsKey("jsonText")){
                typeOfRequest = b.getString("typeOfRequest");
                jsonText =  b.getString("jsonText");
            }
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        botaoFunc = (Button) findViewById(R.id.botaoFuncionarios);
        botaoClientes = (Button) findViewById(R.id.botaoClientes);
        listViewSendNotification= (ListView) findViewById(R.id.listViewSendNotification);
        textViewNomeFuncSocio = (TextView) findViewById(R.id.textViewNomeFuncSocio);
        textViewNumFuncSocio= (TextView) findViewById(R.id.textViewNumFuncSocio);
        relativeLayoutPesquisa = (RelativeLayout) findViewById(R.id.relativeLayoutPesquisa);
        inputSearch = (EditText) findViewById(R.id.inputSearch);
        linearLayoutInformacao = (LinearLayout) findViewById(R.id.linearLayoutInformacao);
        buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
        linearLayoutAllClients = (LinearLayout) findViewById(R.id.linearLayoutAllClients);
        textViewSelecionarClientes = (TextView) findViewById(R.id.textViewSelecionarClientes);
        enviarNot = (LinearLayout) findViewById(R.id.enviarNot);
        editNot = (LinearLayout) findViewById(R.id.editNot);

        // Same preferences file used by every request and handler below for gym, user, token and
        // hand-off values.
        final SharedPreferences prefs = getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE);

        // Stays up through both chained requests and is dismissed only when the client list
        // arrives or a request fails.
        progressDialog = ProgressDialog.show(this, "",getString(R.string.VirtualGymChooseForWhoSendNotification_1));

        // Start empty so getAllEmployees and getAllClients append to fresh lists.
        items = new ArrayList<ListViewItem>();
        itemsClient = new ArrayList<ListViewItemClient>();
        arrayOfClientToSend = new ArrayList<Integer>();
        arrayOfEmployeeToSend = new ArrayList<Integer>();

        // Starts in the client-tab layout, matching the client adapter that getAllClients
        // installs.
        textViewNumFuncSocio.setText(R.string.VirtualGymChooseForWhoSendNotification_2);
        relativeLayoutPesquisa.setVisibility(View.VISIBLE);
        linearLayoutInformacao.setVisibility(View.VISIBLE);
        // With the flag cleared here, the tab warnings appear only if the flag is set again while
        // this screen is open.
        prefs.edit().remove("mostrarMEnsagem").commit();

        getAllEmployees();

        // Clearing the text fires onTextChanged with an empty string, which is not a valid
        // integer, so the adapter is filtered in mode 1 with an empty query.
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputSearch.setText("");
            }
        });

        // Switches to employees: highlights this tab, hides the search, info and select-all rows,
        // gives the list weight 7.6 to take the freed space and installs a new employee adapter
        // over items.
        botaoFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                botaoClientes.setBackgroundResource(R.color.blackColor);
                botaoFunc.setBackgroundResource(R.color.gymColor);

                // The warning shows once per stored flag because the flag is removed before the
                // dialog opens.
                if(prefs.contains("mostrarMEnsagem")){
                    prefs.edit().remove("mostrarMEnsagem").commit();
                    showAlertDialogMessage(getString(R.string.warning),getString(R.string.VirtualGymChooseForWhoSendNotification_3));
                }
                try{
                    // The search is cleared before the adapter is swapped, so the text watcher
                    // filters the outgoing client adapter, not the new employee one.
                    if(inputSearch.length() >0){
                        inputSearch.setText("");
                    }
                }catch (Exception ex) {
                }
                textViewNumFuncSocio.setText(R.string.VirtualGymChooseForWhoSendNotification_5);
                relativeLayoutPesquisa.setVisibility(View.GONE);
                linearLayoutInformacao.setVisibility(View.GONE);
                linearLayoutAllClients.setVisibility(View.GONE);

                // The search box is being hidden, so the soft keyboard is dismissed with it.
                hideKeyboard();
                listViewSendNotification.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 7.6f));
                adapter = new CustomListViewNotificationsSendAdapter(getBaseContext(),  items,jsonText);
                listViewSendNotification.setAdapter(adapter);
            }
        });

        // Switches back to clients: shows the search, info and select-all rows, shrinks the list
        // to weight 5.5 and builds a fresh client adapter with the client count and the select-all
        // label.
        botaoClientes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                botaoClientes.setBackgroundResource(R.color.gymColor);
                botaoFunc.setBackgroundResource(R.color.blackColor);

                if(prefs.contains("mostrarMEnsagem")){
                    prefs.edit().remove("mostrarMEnsagem").commit();
                    showAlertDialogMessage(getString(R.string.warning),getString(R.string.VirtualGymChooseForWhoSendNotification_4));
                }

                textViewNumFuncSocio.setText(R.string.VirtualGymChooseForWhoSendNotification_2);
                relativeLayoutPesquisa.setVisibility(View.VISIBLE);
                linearLayoutInformacao.setVisibility(View.VISIBLE);
                linearLayoutAllClients.setVisibility(View.VISIBLE);

                listViewSendNotification.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 5.5f));
                adapter = new CustomListViewNotificationsSendAdapter(getBaseContext(),  itemsClient, itemsClient.size(), textViewSelecionarClientes,jsonText);
                listViewSendNotification.setAdapter(adapter);
            }
        });

        // Collects the ticked ids of the active list, warns if there are none, otherwise leaves
        // them in preferences and opens VirtualGymNotificationSendNew, waiting for its result.
        enviarNot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    HashMap<Integer, Integer> mpaClientToSend = new HashMap<>();
                // A visible info row means the client tab is active, so the adapter is asked with
                // 1 for clients; otherwise with 0 for employees.
                if (linearLayoutInformacao.getVisibility() == View.VISIBLE) {

                    mpaClientToSend = adapter.getArrayOfCLientsOrEmployee(1);
                    for (Map.Entry<Integer, Integer> valueOfHashMapClient : mpaClientToSend.entrySet()) {
                        // Map values act as flags; only entries equal to 1 count as selected, and
                        // the key is the id that is kept. Example: {12=1, 15=0, 20=1} adds 12 and
                        // 20, in the map's iteration order.
                        if (Integer.parseInt(valueOfHashMapClient.getValue().toString()) == 1) {
                            arrayOfClientToSend.add(Integer.parseInt(valueOfHashMapClient.getKey().toString()));
                        }
                    }
                }
                else{
                    mpaClientToSend = adapter.getArrayOfCLientsOrEmployee(0);
                    for (Map.Entry<Integer, Integer> valueOfHashMapEmployee : mpaClientToSend.entrySet()) {
                        if (Integer.parseInt(valueOfHashMapEmployee.getValue().toString()) == 1) {
                            arrayOfEmployeeToSend.add(Integer.parseInt(valueOfHashMapEmployee.getKey().toString()));
                        }
                    }
                }

                // With no ids in either list the user only gets a warning and stays on this
                // screen.
                if (arrayOfClientToSend.size() == 0 && arrayOfEmployeeToSend.size() == 0) {
                    showAlertDialogMessage(getString(R.string.warning), getString(R.string.VirtualGymChooseForWhoSendNotification_6));
                }
                else {
                    // This local variable shadows the jsonText field, which keeps the value from
                    // the starting intent.
                    String jsonText;
                    Gson gson = new Gson();
                    // Clients take precedence: when both lists hold ids, only the client ids are
                    // stored and the type is CLIENT.
                    if(arrayOfClientToSend.size() != 0) {
                        jsonText = gson.toJson(arrayOfClientToSend);
                        prefs.edit().putString("TypeOfRequest", "CLIENT").commit();
                    }
                    else {
                        jsonText = gson.toJson(arrayOfEmployeeToSend);
                        prefs.edit().putString("TypeOfRequest", "EMPLOYEE").commit();
                    }
                    // The intent below has no extras; the recipient type and the JSON array, for
                    // example [12,20], are left in preferences under these keys.
                    prefs.edit().putString("arrayOfClientOrEmployee",jsonText).commit();
                    Intent secondActivity = new Intent(getApplicationContext(), VirtualGymNotificationSendNew.class);
                    // The reply arrives in onActivityResult, which empties both id lists.
                    startActivityForResult(secondActivity, ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE);
                }
            }
        });

        // Edit mode: gathers the selection the same way as the send button, but returns the JSON
        // array to the caller in the jsonText extra and closes, without writing preferences.
        editNot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<Integer, Integer> mpaClientToSend = new HashMap<>();
                if (linearLayoutInformacao.getVisibility() == View.VISIBLE) {

                    mpaClientToSend = adapter.getArrayOfCLientsOrEmployee(1);
                    for (Map.Entry<Integer, Integer> valueOfHashMapClient : mpaClientToSend.entrySet()) {
                        if (Integer.parseInt(valueOfHashMapClient.getValue().toString()) == 1) {
                            arrayOfClientToSend.add(Integer.parseInt(valueOfHashMapClient.getKey().toString()));
                        }
                    }
                }
                else{
                    mpaClientToSend = adapter.getArrayOfCLientsOrEmployee(0);
                    for (Map.Entry<Integer, Integer> valueOfHashMapEmployee : mpaClientToSend.entrySet()) {
                        if (Integer.parseInt(valueOfHashMapEmployee.getValue().toString()) == 1) {
                            arrayOfEmployeeToSend.add(Integer.parseInt(valueOfHashMapEmployee.getKey().toString()));
                        }
                    }
                }

                if (arrayOfClientToSend.size() == 0 && arrayOfEmployeeToSend.size() == 0) {
                    showAlertDialogMessage(getString(R.string.warning), getString(R.string.VirtualGymChooseForWhoSendNotification_6));
                }
                else {
                    String jsonText;
                    Gson gson = new Gson();
                    // Same precedence as sending: client ids win if any were collected.
                    if(arrayOfClientToSend.size() != 0) {
                        jsonText = gson.toJson(arrayOfClientToSend);
                    }
                    else {
                        jsonText = gson.toJson(arrayOfEmployeeToSend);
                    }
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("jsonText", jsonText);
                    // The success constant is the result code itself, so the caller has to compare
                    // resultCode against it rather than against RESULT_OK.
                    setResult(ConstantsNew.EDIT_NOTIFICATION_PARTICIPANTS_REQUEST_CODE_SUCCESS, resultIntent);
                    finish();
                }
            }
        });

        // Select-all is delegated to the adapter, together with the label view it was built with.
        linearLayoutAllClients.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.updateCheckBoxOfClient(textViewSelecionarClientes);
            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // A query that parses fully as an int, such as 123 or -7, filters in mode 0;
                // anything else, such as ana, 12a or an empty string, filters in mode 1. Both are
                // lowercased with the default locale first.
                if (isValidInteger(inputSearch.getText().toString())) {
                    String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
                    adapter.filter(text, 0);
                } else {
                    String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
                    adapter.filter(text, 1);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }


    /**
     * The id lists are emptied on every return, so a later send starts from the adapter's current
     * ticks only.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        arrayOfClientToSend.clear();
        arrayOfEmployeeToSend.clear();

        // Only a success from the send screen closes this screen and forwards the result, with the
        // Notifications title in an extra; any other result from it leaves the user here to change
        // the selection.
        if(requestCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE){
            if(resultCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS){
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result_selected_item_Notifications",getString(R.string.title_Notifications));
                setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS,returnIntent);
                finish();
            }
        }else {
            // A return for any other request code sets the realodNot flag, drops the hand-off keys
            // written by the send button and closes the screen.
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            prefs.edit().putString("realodNot","SIM").commit();
            prefs.edit().remove("TypeOfRequest").commit();
            prefs.edit().remove("arrayOfClientOrEmployee").commit();
            finish();
        }
    }

    /**
     * Shows a dialog with a warning icon whose single button only dismisses it; showing it does
     * not block, so callers carry on right after.
     */
    public void showAlertDialogMessage(String title,String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.VirtualGymCheckPtAvailability_2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Uses the view that currently has focus for the window token; with no focused view there is
     * nothing to hide, and any exception is only logged.
     */
    private void hideKeyboard() {
        try {
            View view = VirtualGymChooseForWhoSendNotification.this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Integer.valueOf either returns a non-null value or throws, so the result is true exactly
     * when the whole string is a decimal int in range: 2147483647 gives true, 2147483648 overflows
     * and gives false, and an empty string gives false.
     */
    public static Boolean isValidInteger(String value) {
        Boolean res;
        try {
            Integer val = Integer.valueOf(value);
            res = (val != null ? true : false);
        } catch (NumberFormatException ex) {
            res = false;
        }
        return res;
    }

    /**
     * Back closes the screen without setting a result.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Every menu item, including the home/up button, closes the screen without setting a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    /**
     * First step of the load chain: fetches the gym's employees, appends them to items and then
     * calls getAllClients; a failed request, an unparsable body or a zero success flag dismisses
     * the dialog and closes the screen.
     */
    public void getAllEmployees(){
        final SharedPreferences prefs = getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("method", "getAllEmployeesDataByGym");
        // gymName falls back to an empty string when no current gym is stored.
        params.put("gymName",prefs.getString("ginasioActual",""));





        // The stored token is copied into the shared RestClient field before each call; with none
        // stored, the literal accessToken is sent.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    finish();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // A status outside 200..299 starts a token refresh: this activity registers as
                    // observer, records 1 so onTokenChange repeats this call, and hands the
                    // progress dialog to the refresher. Example: status 401 takes this path,
                    // status 200 falls through to normal parsing.
                    if(jsonResponse.has("status")){
                        if(jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymChooseForWhoSendNotification.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymChooseForWhoSendNotification.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException err) {
                    // A body that is not a JSON object, or a status that is not an integer, is
                    // only logged here; the parse below then decides the outcome.
                    err.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(stringResponse);

                    // The flag arrives as a string and is parsed; 0 closes the screen, 1 loads the
                    // list.
                    if (Integer.parseInt(json.getString("successGetAllEmployeesDataByGym")) == 0) {
                        progressDialog.dismiss();
                        finish();
                    } else if (Integer.parseInt(json.getString("successGetAllEmployeesDataByGym")) == 1) {

                        //Success getting all employees data
                        json = new JSONObject(stringResponse);
                        JSONArray json_planData = json.getJSONArray("getAllEmployeesDataByGym");
                        for (int i = 0; i < json_planData.length(); i++) {
                            JSONObject json_func = json_planData.getJSONObject(i);
                            items.add(new ListViewItem(json_func.getString("numFuncionario"), json_func.getString("nickname")));
                        }
                        // The dialog stays up because the client request continues the load.
                        getAllClients();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    finish();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                finish();
            }
        });

    }


    /**
     * Second step of the chain: fetches the clients tied to the stored employee number and role,
     * fills itemsClient, ends the loading dialog and, in edit mode, switches to the requested tab.
     */
    public void getAllClients() {
        final SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("method", "getAllClientsOfClientManagerWithAppByGymAndRole");
        // numFuncionario falls back to a spaced dash when none is stored.
        params.put("numFuncionario", prefs.getString("numFuncionario", " - "));
        // The role is cod_cargo when a non-empty one is stored, otherwise cargo; for example, an
        // empty cod_cargo with cargo set sends cargo.
        if (prefs.getString("cod_cargo", "").equals("")) {
            params.put("role", prefs.getString("cargo", ""));
        } else {
            params.put("role", prefs.getString("cod_cargo", ""));
        }


        params.put("gymName", prefs.getString("ginasioActual", ""));

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiTasks.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if(jsonResponse.has("status")){
                        // Same token check as the employee request, recording 2 so that only this
                        // request is repeated.
                        if(jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymChooseForWhoSendNotification.this);
                            requestToReload = 2;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymChooseForWhoSendNotification.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                }

                try {

                    JSONObject json = new JSONObject(stringResponse);
                    // A "0" result is an empty client list: the screen stays open with the
                    // employee data, and the adapter and edit mode are set up as for "1".
                    int successClients = Integer.parseInt(json.getString("successGetAllClientsOfClientManagerWithAppByGymAndRole"));
                    if (successClients == 0 || successClients == 1) {
                        //Success getting all clients data
                        json = new JSONObject(stringResponse);
                        JSONArray json_planData = successClients == 1 ? json.getJSONArray("getAllClientsOfClientManagerWithAppByGymAndRole") : new JSONArray();
                        for (int i = 0; i < json_planData.length(); i++) {
                            JSONObject json_client = json_planData.getJSONObject(i);
                            itemsClient.add(new ListViewItemClient(json_client.getString("numSocio"), json_client.getString("nome")));
                        }
                        progressDialog.dismiss();
                        // This first client adapter gets null in place of jsonText; in edit mode
                        // the tab click below replaces it with one built with jsonText.
                        adapter = new CustomListViewNotificationsSendAdapter(getBaseContext(), itemsClient, itemsClient.size(), textViewSelecionarClientes,null);
                        listViewSendNotification.setAdapter(adapter);

                        // Edit mode hides the tab row and the send button and shows the edit
                        // button; performClick runs the tab handler at once, so the adapter and
                        // layout match the requested type. Any other typeOfRequest value keeps the
                        // client list with the edit button.
                        if(typeOfRequest != null){
                            findViewById(R.id.linearLayoutFuncClientes).setVisibility(View.GONE);
                            enviarNot.setVisibility(View.GONE);
                            editNot.setVisibility(View.VISIBLE);

                            if(typeOfRequest.equals("CLIENT")){
                                botaoClientes.performClick();
                            }else if(typeOfRequest.equals("EMPLOYEE")){
                                botaoFunc.performClick();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    finish();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                finish();
            }
        });
    }


    /**
     * Callback from the token refresher. 1 means a new token: the call recorded in requestToReload
     * is repeated, where retrying employees also reloads clients through the chain, and the marker
     * is cleared. Any other value clears the ListaPlanoTreino singleton and the stored password,
     * then opens login with CLEAR_TOP and closes this screen.
     */
    @Override
    public void onTokenChange(Integer res) {
        if(res==1){
            if(requestToReload != null) {

                if(requestToReload == 1)
                    getAllEmployees();

                if(requestToReload==2){
                    getAllClients();
                }
            }
            requestToReload = null;
        }else{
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

    /*
    Modelo para usar na listView dos clientes
     */
    public class ListViewItemClient {
        /**
         * Client number from numSocio and name from nome, both kept as the strings received.
         */
        public String numero;
        public String nome;

        public ListViewItemClient(String numero, String nome) {
            this.numero = numero;
            this.nome = nome;
        }
    }

    /**
     * Employee row shaped like ListViewItemClient: numero from numFuncionario and nome from
     * nickname, both kept as the strings received.
     */
    public class ListViewItem {
        public String numero;
        public String nome;

        public ListViewItem(String numero, String nome) {
            this.numero = numero;
            this.nome = nome;
        }
    }

}
