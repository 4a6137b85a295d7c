/*
 * Shows a member's training-plan history in a list and lets the user open a scheme, add a new plan
 * or start training. Each time the screen resumes, getAllTrainingPlanInfo fetches the history over
 * REST and rebuilds the adapter from plans of type 1 only. A response status outside 200–299 makes
 * the screen register as a token observer and ask for a new access token, and onTokenChange
 * repeats the fetch on success or sends the user to login on failure. The adapter reports a chosen
 * plan through changePlantOpen, which decides whether the menu shows the "start training" item.
 */
package com.syrevan.PointFit;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.CustomListViewTrainingPlanAdapter;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.TrainingPlanInfo;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTrainingPlanHistoryActivity extends AppCompatActivity implements TokenObserver {

    /**
     * Token source; stays null until a response status forces a token refresh, and only then is
     * this screen registered as its observer.
     */
    private Subject mAccessTokenUtilities;
    private ListView listViewTrainPlan;

    private ProgressDialog progressDialog;

    /**
     * Member number read from the launching intent; left null if the extra is missing or not
     * numeric.
     */
    private Integer numSocio;
    public Integer idUltimoPlanoTreino;

    /**
     * Plans shown in the list, replaced with a new empty list at the start of every fetch, so it
     * is empty until a successful response fills it.
     */
    public List<TrainingPlanInfo> trainingPlanInfos;
    StringBuilder planos;

    /**
     * Plan and scheme currently opened; a non-null plan id is what makes the "start training" menu
     * item visible.
     */
    private Integer idPlanoTreinoToOpen;
    private Integer numEsquemaToOpen;
    /**
     * Set to 1 before a token refresh so onTokenChange knows which request to repeat; null means
     * nothing is pending.
     */
    private Integer requestToReload = null;

    public int ultimoEsquema = 0;

    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();

    private int countHttpResponses;

    private Handler mHandler = new Handler();

    /**
     * Quando a opaçao e o esquema do treino em questao é modificado
     *
     * @param idTreino
     * @param esquema
     */
    public void changePlantOpen(Integer idTreino, Integer esquema) {
        numEsquemaToOpen = esquema;
        idPlanoTreinoToOpen = idTreino;
        invalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.training_plan);
        // Must run right after setContentView: it creates the progress dialog and finds the list
        // that the fetch in onResume uses.
        importarAssets();

        //validaçao da orientaçao do ecra
        if ((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();

        // Each extra is parsed on its own so that one missing or malformed value leaves only its
        // own field null.
        try {
            numSocio = Integer.parseInt(extras.getString("numSocio"));
        } catch (Exception e) {
        }

        try {
            numEsquemaToOpen = Integer.parseInt(extras.getString("numEsquema"));
        } catch (Exception e) {
        }
        try {
            idPlanoTreinoToOpen = Integer.parseInt(extras.getString("id_planoTreino"));
        } catch (Exception e) {
        }

        getSupportActionBar().setTitle(R.string.VirtualGymTrainingPlanHistoryActivity_1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        // chamar classe para ir buscar nova informaçao
        super.onResume();
        // Fetching here and not in onCreate reloads the list each time the user comes back, for
        // example after adding a plan.
        getAllTrainingPlanInfo();
    }

    /**
     * Obter todos os planos de treino para mostrar na activity
     */
    public void getAllTrainingPlanInfo() {
        // Reset before the request so that a repeated call after a token refresh does not append
        // duplicates to the previous list.
        trainingPlanInfos = new ArrayList<>();
        progressDialog.setMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_3));
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        // The stored access token is put into RestClient before the call; the default string is
        // used when no token has been saved yet.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getHistoricalOfTrainingPlan", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                //cancelar janela de progresso
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject((stringResponse));
                    // A body "status" outside 2xx, for example 401, is treated as an expired
                    // token: request a new one and stop here, because the fetch is repeated from
                    // onTokenChange once the token changes.
                    if (jsonResponse.has("status") && (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymTrainingPlanHistoryActivity.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymTrainingPlanHistoryActivity.this, getApplicationContext(), progressDialog);

                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // The body is parsed a second time so that an error in the status check above
                    // still lets the normal result be read.
                    JSONObject jsonResponse = new JSONObject((stringResponse));
                    if (Integer.valueOf(jsonResponse.getInt("successGetHistoricalOfTrainingPlan")) == 1) {

                        JSONArray getHistoricalOfTrainingPlan = new JSONArray();
                        // A success flag without the array key leaves an empty array, so the list
                        // is shown with no rows and no error dialog.
                        if (jsonResponse.has("getHistoricalOfTrainingPlan")) {
                            getHistoricalOfTrainingPlan = jsonResponse.getJSONArray("getHistoricalOfTrainingPlan");
                        }
                        for (int i = 0; i < getHistoricalOfTrainingPlan.length(); i++) {

                            JSONObject itemTrainingPlan = getHistoricalOfTrainingPlan.getJSONObject(i);

                            // Only plans whose type field equals 1 are listed; rows of any other
                            // type are skipped. A missing field in a row throws JSONException and
                            // replaces the whole list with the error dialog.
                            if (itemTrainingPlan.getInt("fk_idTipoPlanoTreino") == 1) {
                                TrainingPlanInfo trainingPlanInfo = new TrainingPlanInfo(itemTrainingPlan.getInt("id_planoTreino"), itemTrainingPlan.getString("Professor"), itemTrainingPlan.getInt("numEsquema"), itemTrainingPlan.getString("objectivo"), itemTrainingPlan.getString("inicio"), itemTrainingPlan.getString("fim"), itemTrainingPlan.getInt("frequencia"), itemTrainingPlan.getInt("peso"), itemTrainingPlan.getInt("altura"),
                                        itemTrainingPlan.getString("metodoTreino"), itemTrainingPlan.getString("modoAplicacao"), itemTrainingPlan.getString("tipoTrabalhoMuscular"), itemTrainingPlan.getString("intensidade"), itemTrainingPlan.getString("observacoes"));
                                trainingPlanInfos.add(trainingPlanInfo);
                            }

                        }
                        // A new adapter is built on every successful fetch and told which plan to
                        // show as open, so the selection from the intent or from changePlantOpen
                        // survives a reload.
                        CustomListViewTrainingPlanAdapter adapter = new CustomListViewTrainingPlanAdapter(VirtualGymTrainingPlanHistoryActivity.this, getApplicationContext(), trainingPlanInfos, numSocio, VirtualGymTrainingPlanHistoryActivity.this);
                        adapter.setIdPlanoTreinoOpen(idPlanoTreinoToOpen);
                        listViewTrainPlan.setAdapter(adapter);
                    } else {
                        showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_5));
                    }
                } catch (JSONException e) {
                    // When Error occur in JSON Object creation
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
                }

            }

            // When some error occured
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                //cancelar janela de progresso
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Network or HTTP failures get the same message as a JSON parse error.
                showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
            }
        });
    }

    /**
     * Mostrar o item "Iniciar esquema" apenas quando existe um plano de treino aberto
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.training_plan_menu, menu);
        //mostrar ou tirar item "Iniciar esquema"
        if (idPlanoTreinoToOpen == null) {
            //esconder o item
            menu.findItem(R.id.itemStartTrain).setVisible(false);
        } else {
            menu.findItem(R.id.itemStartTrain).setVisible(true);
        }

        return true;
    }

    /**
     * Acçoes que o utilizador faz quando um item é selecionado no menu
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.itemAddTrainPlan) {
            Intent i = new Intent(getApplicationContext(), VirtualGymEditTrainPlanActivity.class);
            // The edit screen is opened with edit and prevData false, so it starts a blank plan
            // for this member, with ultimoEsquema as its last scheme number.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("numSocio", numSocio);
            i.putExtra("ultimoEsquema", ultimoEsquema);
            i.putExtra("edit", false);
            i.putExtra("prevData", false);

            startActivity(i);
        } else {
            if (id == R.id.itemStartTrain) {
                //primeiro validar se existe algum esquema
                if (trainingPlanInfos.size() == 0) {
                    Toast.makeText(this, R.string.VirtualGymTrainingPlanHistoryActivity_2, Toast.LENGTH_LONG).show();
                } else {

                    SharedPreferences prefs;
                    prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
                    // The scheme and plan are saved to preferences before the exercise screen
                    // opens.
                    prefs.edit().putString("numEsquema", String.valueOf(ultimoEsquema)).apply();
                    prefs.edit().putString("id_planoTreino", String.valueOf(idUltimoPlanoTreino)).apply();

                    startCurrentTrain();
                }
            }

            // Start and any other item not handled above return the superclass result; home and
            // add return true directly.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Iniciar treino corrente do socio
     */
    public void startCurrentTrain(){
        Intent mainScreen = new Intent(getApplicationContext(), VirtualGymListExercisesActivity.class);
        // Values are sent as strings because the receiving screen reads them with getString, as
        // onCreate here does; a null field becomes the text "null".
        mainScreen.putExtra("numSocio",""+numSocio);
        mainScreen.putExtra("numEsquema",""+numEsquemaToOpen);
        mainScreen.putExtra("id_planoTreino",""+idPlanoTreinoToOpen);
        startActivity(mainScreen);
    }

    private void importarAssets() {
        progressDialog = new ProgressDialog(this);
        listViewTrainPlan = (ListView) findViewById(R.id.listViewTrainPlan);
    }

    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the Alert Dialog Title
        builder.setTitle(title);
        // Set the Alert Dialog Message
        builder.setMessage(message)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        // Show the Alert Dialog box
        alertDialog.show();
    }


    @Override
    public void onTokenChange(Integer res) {
        // A result of 1 means the token was renewed. The pending request runs once and the flag is
        // then cleared, so a later token change does not fetch again.
        if (res == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getAllTrainingPlanInfo();
                }
            }
            requestToReload = null;
        } else {
            //limpar singleton dados utilizador
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            SharedPreferences prefs;
            prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            prefs.edit().remove("password").commit();

            // Start login screen
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);

            // CLEAR_TOP removes activities above an existing login screen in the back stack, and
            // finish closes this one as well.
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Starting login screen
            startActivity(loginScreen);

            finish();
        }
    }

}
