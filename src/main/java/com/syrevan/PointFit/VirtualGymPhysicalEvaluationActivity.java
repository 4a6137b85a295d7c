/*
 * Shows one member's physical evaluations in a list, refetched from the server on every resume,
 * and lets the user open a graph screen, add an evaluation, compare body images, or delete an
 * evaluation after confirming. Both server calls copy the stored access token into
 * RestClient.currentToken before sending. When a JSON reply carries a status outside 200–299, the
 * activity registers itself with AccessTokenUtilities as a token observer and records which
 * request to retry. onTokenChange then reruns that request, or clears the saved password and opens
 * the login screen. importarAssets must run in onCreate before onResume, because the fetch uses
 * the list view and progress dialog it creates.
 */
package com.syrevan.PointFit;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.CustomListViewPhysicalEvaluationAdapter;
import com.syrevan.PointFit.library.Inquiry;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so the token singleton can call onTokenChange after a refresh, and
 * EvaluationInterface so the list adapter can ask for a delete through delete().
 */
public class VirtualGymPhysicalEvaluationActivity extends AppCompatActivity implements TokenObserver,
        CustomListViewPhysicalEvaluationAdapter.EvaluationInterface {

    /**
     * Replaced by a new list at the start of each fetch and handed to a new adapter once all rows
     * are parsed.
     */
    public List<Inquiry> physEval; //this is the one that will be use to fill the list view

    /**
     * Parsed from the "numSocio" string extra in onCreate. It is sent as the fetch parameter and
     * passed as an Integer extra to every screen this activity opens.
     */
    private Integer numSocio; // user id number

    /**
     * Sex code: 1 for "M", 2 for "F", 0 for any other string. It stays null when the intent has no
     * "sex" extra and the server reply has no "sexo".
     */
    private Integer sex;

    /**
     * Set to zero only in importarAssets, and each fetch adds its rows to it. The graph menu item
     * only checks that it is above zero.
     */
    private Integer numberOfEval;  //to know the number of evaluations

    private ListView listViewPhyEval;

    /**
     * Evaluation id to delete again after a token refresh. It is set only when the delete reply
     * signals an expired token, and cleared in onTokenChange.
     */
    private Integer idAvaliacaoFisicaToReload;

    /**
     * One dialog shared by the fetch, the delete and generateAccessToken, which receives it as an
     * argument.
     */
    private ProgressDialog progressDialog;

    /**
     * Request to retry after a token refresh: null for none, 1 for the fetch, 2 for the delete.
     */
    private Integer requestToReload = null;
    /**
     * Kept as a Subject for registering observers, and cast to AccessTokenUtilities to request a
     * new token.
     */
    private Subject mAccessTokenUtilities;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.physical_evaluation);

        // Must come first, because getAllPhysicalEvaluations in onResume uses the list view,
        // dialog and counter set up here.
        importarAssets();

        // Masks the screen-size bits, then locks large and extra-large screens to landscape and
        // everything smaller to portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=  Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        Bundle b = getIntent().getExtras();
        // Integer.parseInt throws NumberFormatException on a missing or non-numeric "numSocio"
        // string, so the caller must always supply a numeric one.
        numSocio = Integer.parseInt(b.getString("numSocio"));
        // For example, an extra of "F" gives sex = 2. The value may later be overwritten by the
        // server's "sexo" field.
        if(b.containsKey("sex")){
            if(b.getString("sex").equals("M")){
                this.sex = 1;
            }
            else if(b.getString("sex").equals("F")){
                this.sex = 2;
            }
            else{
                this.sex = 0;
            }
        }

        getSupportActionBar().setTitle(R.string.VirtualGymPhysicalEvaluationActivity_1);

        // Display the home button in the activity bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on each resume rebuilds the list after returning from the add or compare
        // screens.
        getAllPhysicalEvaluations();
    }

    //_______________ Generate de menu ______________
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.physical_evaluation_menu, menu);
        return true;
    }

    //_______________ Menu options ______________
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Handle item selection
        Integer id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        else if (id == R.id.itemGraph) {
            // Only counts loaded so far matter here. With no evaluations, an alert is shown
            // instead of opening the graph screen.
            if(numberOfEval > 0) {
                Intent physicalCondictionData = new Intent(getApplicationContext(), VirtualGymPhysicalCondictionData.class);
                physicalCondictionData.putExtra("numSocio", numSocio);
                startActivity(physicalCondictionData);
            }
            else{
                showAlertDialogMessage("", getString(R.string.VirtualGymPhysicalEvaluationActivity_2));
            }
        }
        else if (id == R.id.itemAddPhyEval) {
            Intent editPhyEvalActivity = new Intent(getApplicationContext(), VirtualGymEditPhyEvalActivity.class);
            editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            editPhyEvalActivity.putExtra("numSocio", numSocio);
            // Forwards the sex code, which may still be null if neither the intent nor the server
            // supplied one.
            editPhyEvalActivity.putExtra("sex", this.sex);
            editPhyEvalActivity.putExtra("new", "new");
            startActivity(editPhyEvalActivity);
        }
        else if (id == R.id.itemImagensCorporais) {
            Intent editPhyEvalActivity = new Intent(getApplicationContext(), VirtualGymCompareImages.class);
            editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            editPhyEvalActivity.putExtra("numSocio", numSocio);
            startActivity(editPhyEvalActivity);
        }
        // Every item except home also reaches the superclass handler, whose return value becomes
        // the result.
        return super.onOptionsItemSelected(item);

    }

    /**
     * Sends numSocio to the getAllPhysicalEvaluations endpoint, turns each returned row into an
     * Inquiry, and swaps a fresh adapter into the list. It runs from onResume and again from
     * onTokenChange when requestToReload is 1.
     */
    private void getAllPhysicalEvaluations(){

        physEval = new ArrayList<>();

        progressDialog.setMessage(getString(R.string.VirtualGymPhysicalEvaluationActivity_3));
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        // Get access token from shared preferences
        SharedPreferences sharedPref = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        // If no token is stored, the literal "accessToken" is sent instead. The server then
        // presumably replies with an error status that triggers a refresh.
        RestClient.currentToken = sharedPref.getString("accessToken", "accessToken");

        RestClient.get("apiPhysicalEvaluation.php?method=getAllPhysicalEvaluations", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // Dismissed before parsing, so any later alert or token refresh starts with no
                // progress dialog open.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Get response in UTF-8 format
                String jsonString = "";
                // If decoding fails, jsonString stays "". Both parses then throw, and the second
                // catch shows the no-communication alert.
                try {
                    jsonString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Check if token is expired
                try {
                    JSONObject jsonResponse = new JSONObject(jsonString);
                    // A reply status of 401 is above 299 and triggers a refresh. A reply without
                    // "status" skips this check and goes straight to parsing the data.
                    if(jsonResponse.has("status") && (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymPhysicalEvaluationActivity.this);

                        /*
                            1 - Get all physical evaluations
                            2 - Delete physical evaluation
                         */
                        requestToReload = 1;

                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPhysicalEvaluationActivity.this, getApplicationContext(), progressDialog);
                        // Returns so the rejected reply is not parsed. The list is filled when
                        // onTokenChange reruns the fetch.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject jsonResponse = new JSONObject(jsonString);
                    // getInt throws when the flag is missing, which reaches the catch below and
                    // shows the no-communication alert.
                    Integer isSuccess = jsonResponse.getInt("successGetAllPhysicalEvaluations");

                    if (isSuccess == 1) {

                        // The server's sex value overrides the one taken from the intent and is
                        // stamped onto every Inquiry built below.
                        if(jsonResponse.has("sexo")){
                            String sexo = jsonResponse.getString("sexo");

                            if(sexo.equals("M")){
                                VirtualGymPhysicalEvaluationActivity.this.sex = 1;
                            }
                            else if(sexo.equals("F")){
                                VirtualGymPhysicalEvaluationActivity.this.sex = 2;
                            }
                            else{
                                VirtualGymPhysicalEvaluationActivity.this.sex = 0;
                            }
                        }

                        // Defaults to an empty array, so a reply without the key gives an empty
                        // list rather than an error.
                        JSONArray getAllPhysicalEvaluations = new JSONArray();
                        if (jsonResponse.has("getAllPhysicalEvaluations")) {
                            getAllPhysicalEvaluations = jsonResponse.getJSONArray("getAllPhysicalEvaluations");
                        }
                        // looping through all physical evaluation
                        for (int i = 0; i < getAllPhysicalEvaluations.length(); i++) {
                            JSONObject row = getAllPhysicalEvaluations.getJSONObject(i);

                            // Any missing field throws JSONException mid-loop. The adapter is then
                            // never replaced, and the catch shows the alert.
                            Inquiry physicalEvaluation = new Inquiry(
                                    row.getInt("idAvaliacaoFisica"),
                                    row.getString("dataRegisto"),
                                    row.getInt("fk_numFuncionario"),
                                    row.getString("nickname"),
                                    VirtualGymPhysicalEvaluationActivity.this.sex,
                                    row.getString("observacoes"),
                                    row.getString("recomendacoes"),
                                    row.getString("notas"),
                                    row.getInt("fk_idTiposAvaliacaoFisica")
                            );
                            physicalEvaluation.setNextDate(row.getString("proximaAvaliacao"));

                            physEval.add(physicalEvaluation);
                            // Counts rows across fetches, since the counter is not reset here.
                            numberOfEval++;
                        }
                        // Add all the inquires to a custom array adapter that extends the arrayAdapter
                        //( the physical evaluation inside the listView)
                        listViewPhyEval.setAdapter(null);
                        // Passes this activity as the adapter's EvaluationInterface, so a delete
                        // in a row comes back through delete().
                        CustomListViewPhysicalEvaluationAdapter adapter = new CustomListViewPhysicalEvaluationAdapter(getApplicationContext(), physEval, numSocio, VirtualGymPhysicalEvaluationActivity.this);
                        listViewPhyEval.setAdapter(adapter);

                    } else {
                        // Any success flag other than 1 is treated as a communication failure.
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A transport failure never triggers a token refresh, only this alert.
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }


    // ______________________________
    // ______________________________ SUPORT METHODS ______________________________
    // ______________________________
    private void importarAssets(){ //assets == resources
        //aqui que vamos buscar os gets da interface(layout)
        listViewPhyEval = (ListView) findViewById(R.id.listViewPhyEval);

        // inicialization
        //this is used to show a progress dialog to give the user information
        //about what is going on
        this.progressDialog = new ProgressDialog(this);

        // Starts the evaluation counter that the graph menu item checks.
        numberOfEval = 0;
    }

    /**
     * The alert's OK button only closes it.
     */
    private void showAlertDialogMessage(String title, String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Posts {"idAvaliacaoFisica": id} as UTF-8 JSON to the deletePhysicalEvaluation endpoint. It
     * is called from the confirmation dialog and from onTokenChange when a delete is retried.
     */
    public void deleteAF(final Integer idAvaliacaoFisica){

        JSONObject jsonInput = new JSONObject();

        progressDialog.setMessage(getString(R.string.VirtualGymPhysicalEvaluationActivity_4));
        progressDialog.show();

        try {
            // If put throws, the body is sent as an empty JSON object.
            jsonInput.put("idAvaliacaoFisica", idAvaliacaoFisica);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        // Get access token from shared preferences
        SharedPreferences sharedPref = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        // Re-reads the token on each call, so a retry after a refresh uses the newly stored value.
        RestClient.currentToken = sharedPref.getString("accessToken", "accessToken");

        RestClient.postJson(this, Constants.BASE_URL, "apiPhysicalEvaluation.php?method=deletePhysicalEvaluation", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Get response in UTF-8 format
                String jsonString = "";
                try {
                    jsonString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Check if token is expired
                try {
                    JSONObject jsonResponse = new JSONObject(jsonString);
                    // Same expiry test as the fetch. The id is kept as well, so the retry deletes
                    // the same evaluation.
                    if(jsonResponse.has("status") && (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymPhysicalEvaluationActivity.this);

                        /*
                            1 - Get all physical evaluations
                            2 - Delete physical evaluation
                         */
                        requestToReload = 2;
                        idAvaliacaoFisicaToReload = idAvaliacaoFisica;

                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPhysicalEvaluationActivity.this, getApplicationContext(), progressDialog);
                        // Stops before reading the success flag, which a rejected reply would not
                        // contain.
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject jsonResponse = new JSONObject(jsonString);

                    // The flag is read as a string and parsed, so JSON 1 and "1" both count as
                    // success.
                    String successDeletePhysicalEvaluation = jsonResponse.getString("successDeletePhysicalEvaluation");
                    Integer isSuccess = Integer.parseInt(successDeletePhysicalEvaluation);

                    if (isSuccess == 1) {
                        // On success, this dialog's OK button restarts the activity, which reloads
                        // the list.
                        showAlertDialogMessage2(getString(R.string.VirtualGymPhysicalEvaluationActivity_5), getString(R.string.VirtualGymPhysicalEvaluationActivity_6));
                    } else {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                // The alert is shown before the progress dialog is dismissed; the fetch's failure
                // handler does the reverse.
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });

    }



    // Show alert dialog message to confirm the action
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showAlertDialogMessageConfirmAction(String title, String message, final Integer idAvaliacaoFisica) {

        // Not cancelable, so the user must answer yes or no. Only yes deletes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Delete the physical evaluation
                deleteAF(idAvaliacaoFisica);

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

    /**
     * Its OK button calls finish and then startActivity(getIntent()). That relaunches the activity
     * with the same extras, so onCreate and onResume rebuild the list without the deleted row.
     */
    private void showAlertDialogMessage2(String title, String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
                startActivity(getIntent());
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onTokenChange(Integer res) {
        // A result of 1 retries the pending request. Any other value logs the user out.
        if(res == 1){

            if (requestToReload != null) {

                if (requestToReload == 1) {
                    getAllPhysicalEvaluations();
                }

                // Skips the delete when no id was saved, and clears the id either way so it cannot
                // be deleted twice.
                if (requestToReload == 2) {
                    if (idAvaliacaoFisicaToReload != null) {
                        deleteAF(idAvaliacaoFisicaToReload);
                    }
                    idAvaliacaoFisicaToReload = null;
                }
            }

            // Cleared after the retry starts. If the retried call hits an expired token again, it
            // sets this field anew.
            requestToReload = null;

        }else{

            // Get singleton instance
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            // Drops the cached training-plan singleton before returning to login.
            planoTreino.removeSingletonInstance();

            // Removes password from shared preferences
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            // commit writes synchronously, so the password is gone before the login screen opens.
            prefs.edit().remove("password").commit();

            // Open Login screen
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // CLEAR_TOP finishes activities above an existing login instance, and finish removes
            // this one too.
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }

    @Override
    public void delete(String title, String message, Integer idAvaliacao){
        // The adapter's delete request only opens the confirmation dialog. The actual delete waits
        // for the user's yes.
        showAlertDialogMessageConfirmAction(title, message, idAvaliacao);
    }

}
