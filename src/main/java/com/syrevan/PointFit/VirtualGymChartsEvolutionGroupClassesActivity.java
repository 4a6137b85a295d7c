/*
 * Shows a group class's attendance chart between two chosen dates, loaded in a WebView. onCreate
 * reads the class id from the intent and fetches the list of past session dates, which becomes
 * historicoAulas. chooseDefaultDates picks a starting range from that list, and the date pickers
 * let the user change it. Each valid range reaches makeHTTPRequest, which asks
 * AccessTokenUtilities for a token; onTokenChange then loads the chart URL with a bearer header.
 * The shared requestToReload value tells onTokenChange which step to resume: 1 for the date
 * history, 2 for the chart. The chosen dates live only in the two buttons' text and are read back
 * by splitting on ": ".
 */
package com.syrevan.PointFit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that AccessTokenUtilities can call onTokenChange once a token
 * request ends.
 */
public class VirtualGymChartsEvolutionGroupClassesActivity extends Activity implements TokenObserver {

    private Spinner spinnerChartOptions;
    private String fk_idFuncionariosAtividadesGrupo, horas, nome,dia_semana;
    private Button bt_dataInicio, bt_dataFim;
    /**
     * Session dates as "dd-MM-yyyy" strings, in server order; the pickers index into this list
     * directly.
     */
    private ArrayList<String> historicoAulas;
    private ProgressDialog progressDialog;
    private int interval;
    private WebView chartview;
    /**
     * Chart URL kept between makeHTTPRequest and the token callback that loads it.
     */
    private String urlFinal;

    /**
     * Set only when a token request is made, which lets onDestroy skip removal if none was ever
     * made.
     */
    private Subject mAccessTokenUtilities;
    /**
     * null means nothing is pending. 1 repeats the history fetch and 2 loads urlFinal;
     * onTokenChange clears it after a successful token.
     */
    private Integer requestToReload = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart_evolutions_groupclasses_assiduity);

        // The intent must carry extras, or b is null and the next line throws; only the class id
        // is sent to the server.
        Bundle b = getIntent().getExtras();
        this.fk_idFuncionariosAtividadesGrupo = b.getString("fk_idFuncionariosAtividadesGrupo");
        this.horas = b.getString("horas");
        this.nome = b.getString("nome");
        this.dia_semana = b.getString("dia_semana");
        this.bt_dataInicio = (Button)findViewById(R.id.bt_dataInicio);
        this.bt_dataFim = (Button)findViewById(R.id.bt_dataFim);
        this.chartview = (WebView)findViewById(R.id.chartview);

        //GET INFORMATION FROM SERVER
        getAllGroupClassesFromId();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A token answer that arrives after the screen has closed no longer reaches it.
        if (mAccessTokenUtilities != null) {
            mAccessTokenUtilities.removeObserver(this);
        }
    }

    //GET HISTORIC 
    private void getAllGroupClassesFromId(){

        this.progressDialog = ProgressDialog.show(this, "", "A carregar detalhes...");
        RequestParams params = new RequestParams();
        this.historicoAulas = new ArrayList<>();

        params.put("fk_idFuncionariosAtividadesGrupo", this.fk_idFuncionariosAtividadesGrupo);

        //Set token
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        // Fallback sent as the token when none has been stored yet.
        String defaultValue = "accessToken";
        // The stored token goes into RestClient's static field before the call is made.
        RestClient.currentToken = prefs.getString("accessToken", defaultValue);

        RestClient.get("apiGroupClasses.php?method=getHistoricOfReservationsByGroupClass",
                params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String responseString = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject respObj = new JSONObject(responseString);
                    // A JSON status outside 200–299 means the token was refused: a new one is
                    // requested and the method returns, and onTokenChange with requestToReload 1
                    // repeats this fetch. The progress dialog is passed on rather than dismissed
                    // here.
                    if (respObj.has("status")) {

                        if (respObj.getInt("status") < 200 || respObj.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymChartsEvolutionGroupClassesActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymChartsEvolutionGroupClassesActivity.this, getApplicationContext(), progressDialog);

                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If the body was not JSON, this parse throws again and the catch below dismisses
                // the dialog, leaving the screen empty.
                try {
                    JSONObject respObj = new JSONObject(responseString);
                    // The flag arrives as a string; 0 means the class has no history, so the date
                    // buttons are hidden and no chart is requested.
                    int success = Integer.parseInt(respObj.getString("successGetHistoricOfReservationsByGroupClass"));
                    if(success == 0){
                        progressDialog.dismiss();
                        Toast.makeText(VirtualGymChartsEvolutionGroupClassesActivity.this, R.string.VirtualGymChartsEvolutionGroupClassesActivity_1, Toast.LENGTH_LONG).show();
                        bt_dataInicio.setVisibility(View.INVISIBLE);
                        bt_dataFim.setVisibility(View.INVISIBLE);
                    }else{
                        JSONArray json_arrayData = respObj.getJSONArray("getHistoricOfReservationsByGroupClass");
                        for(int i = 0 ; i < json_arrayData.length() ; i++){
                            JSONObject cmd_data = json_arrayData.getJSONObject(i);
                            historicoAulas.add(cmd_data.getString("data_atividade"));
                        }
                        progressDialog.dismiss();
                        // With an empty array, the dialog is dismissed and no dates or chart are
                        // set.
                        if(historicoAulas.size() > 0)
                            chooseDefaultDates();
                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                // The non-cancelable dialog forces a choice: yes reruns the whole fetch with a new
                // progress dialog, no closes the screen.
                progressDialog.dismiss();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymChartsEvolutionGroupClassesActivity.this);
                alertDialogBuilder.setTitle(R.string.warning);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setMessage(R.string.no_comunication_message_try_again)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getAllGroupClassesFromId();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( final DialogInterface dialog, final int id ) {
                                finish();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

        });

    }

    public void chooseDefaultDates(){

        // Entry 0 becomes the end date and also the first start date; each label resource must
        // format as "label: date" for the later split.
        this.bt_dataFim.setText(String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_2), this.historicoAulas.get(0)));
        this.bt_dataInicio.setText(String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_3), this.historicoAulas.get(0)));

        // Example: if entries 0 and 1 share a month and entry 2 is in another month, the loop sets
        // start to entry 1 and stops at entry 2. A parse error stops the loop with whatever start
        // was last set, and the chart is still requested.
        try{
            SimpleDateFormat DATE_FORMAT_AUX = new SimpleDateFormat("dd-MM-yyyy");
            SimpleDateFormat DATE_FORMAT_MES = new SimpleDateFormat("MM-yyyy");

            // The date is read back from the button text, not from the list, so it is the part
            // after ": ".
            Date data_fim = DATE_FORMAT_AUX.parse(this.bt_dataFim.getText().toString().split(": ")[1]);
            String mes = DATE_FORMAT_MES.format(data_fim);

            for(int i = 0 ; i < this.historicoAulas.size() ; i++){
                Date data_aux = DATE_FORMAT_AUX.parse(this.historicoAulas.get(i));
                String mes_aux = DATE_FORMAT_MES.format(data_aux);
                if(!mes_aux.equals(mes))
                    break;
                this.bt_dataInicio.setText(String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_3), this.historicoAulas.get(i)));
            }

        }catch(Exception e){}

        makeHTTPRequest();
    }

    public void chooseDataInicio(View v){
        // An empty list means no dates were loaded, so a toast replaces the picker.
        if(historicoAulas.size() == 0)
            Toast.makeText(this, getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_1) , Toast.LENGTH_LONG).show();
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.VirtualGymChartsEvolutionGroupClassesActivity_4)
                    .setItems(historicoAulas.toArray(new CharSequence[historicoAulas.size()]), new DialogInterface.OnClickListener() {
                        // which indexes historicoAulas in the order shown. The button keeps the
                        // new text even when the range is rejected, and only a valid range reloads
                        // the chart.
                        public void onClick(DialogInterface dialog, int which) {
                            VirtualGymChartsEvolutionGroupClassesActivity.this.bt_dataInicio.setText(String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_3), historicoAulas.get(which)));
                            if(checkDatasValidas())
                                makeHTTPRequest();
                        }
                    });
            builder.create().show();
        }
    }

    public void chooseDataFim(View v){
        if(this.historicoAulas.size() == 0)
            Toast.makeText(this, getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_1), Toast.LENGTH_LONG).show();
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.VirtualGymChartsEvolutionGroupClassesActivity_5)
                    .setItems(historicoAulas.toArray(new CharSequence[historicoAulas.size()]), new DialogInterface.OnClickListener() {
                        // Same as the start picker, but for the end date; the range is checked
                        // again against the current start.
                        public void onClick(DialogInterface dialog, int which) {
                            VirtualGymChartsEvolutionGroupClassesActivity.this.bt_dataFim.setText(String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_2), historicoAulas.get(which)));
                            if(checkDatasValidas())
                                makeHTTPRequest();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Returns true only when both dates parse and start is not after end, so equal dates pass. The
     * end date is checked first for the text in resource _8, then the start date; each case shows
     * its own toast. Parse errors leave the result false.
     */
    public boolean checkDatasValidas(){
        boolean datavalida = false;
        // Both texts must contain ": ", or indexing [1] throws an ArrayIndexOutOfBoundsException
        // here, outside the try.
        String dataInicial = bt_dataInicio.getText().toString().split(": ")[1];
        String dataFinal = this.bt_dataFim.getText().toString().split(": ")[1];

        if(dataFinal.contains(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_8)))
            Toast.makeText(this,R.string.VirtualGymChartsEvolutionGroupClassesActivity_6, Toast.LENGTH_SHORT).show();
        else if (dataInicial.contains(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_8)))
            Toast.makeText(this,R.string.VirtualGymChartsEvolutionGroupClassesActivity_7, Toast.LENGTH_SHORT).show();
        else {
            try{
                SimpleDateFormat DATE_FORMAT_AUX = new SimpleDateFormat("dd-MM-yyyy");

                Date data_inicio = DATE_FORMAT_AUX.parse(dataInicial);
                Date data_fim = DATE_FORMAT_AUX.parse(dataFinal);

                if(data_inicio.after(data_fim))
                    Toast.makeText(this, R.string.VirtualGymChartsEvolutionGroupClassesActivity_9, Toast.LENGTH_LONG).show();
                else
                    datavalida = true;
            }catch(Exception e){}
        }

        return datavalida;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void makeHTTPRequest(){

        // Stays open until onPageFinished, or until the token callback closes the screen.
        this.progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_10));

        String url = Constants.URL_GROUP_CLASSES_HISTORY_CHARTS;
        Log.d("TESTE2", "RESTCLIENT -> " + url);

        String datainicial = bt_dataInicio.getText().toString().split(": ")[1];
        String dataFinal = bt_dataFim.getText().toString().split(": ")[1];

        // The query is built by concatenation, with the id and the two dd-MM-yyyy dates inserted
        // as they stand.
        url +="?fk_idFuncionariosAtividadesGrupo=" + fk_idFuncionariosAtividadesGrupo;
        url += "&data_inicio=" + datainicial;
        url += "&data_fim=" + dataFinal;

        this.urlFinal = url;
        // JavaScript and DOM storage are turned on for the chart page, which is loaded only after
        // the token step.
        this.chartview.getSettings().setDomStorageEnabled(true);
        this.chartview.getSettings().setJavaScriptEnabled(true);
        this.chartview.getSettings().setBuiltInZoomControls(true);

        // The static counter is reset to 0 on each chart request before a new token is asked for.
        AccessTokenUtilities.maxRequest = 0;
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(this);
        // Marks the pending step so that a successful token loads urlFinal rather than refetching
        // the history.
        this.requestToReload = 2;
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymChartsEvolutionGroupClassesActivity.this, getApplicationContext(), progressDialog);

        // The client is attached before the page loads, since loadUrl runs only later from
        // onTokenChange.
        this.chartview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void onTokenChange(Integer res) {

        // Any result other than 1 is treated as a lost session and sends the user back to login.
        if(res == 1) {
            // requestToReload is cleared after each success, so a later notification with nothing
            // pending does nothing.
            if(requestToReload != null) {
                if(requestToReload == 1) {
                    getAllGroupClassesFromId();
                }
                if(requestToReload == 2) {
                    // The token is read from preferences at callback time, after the token step
                    // has run, and falls back to the same default as the fetch.
                    SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

                    final Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", "Bearer "  + prefs.getString("accessToken", "accessToken"));

                    // post queues loadUrl on the thread that owns the WebView, whatever thread
                    // this callback came from.
                    this.chartview.post(new Runnable() {
                        @Override
                        public void run() {
                            chartview.loadUrl(urlFinal, headers);
                        }
                    });
                }
            }
            requestToReload = null;
        } else {

            // Clears the cached training-plan singleton so the next login starts without it.
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            // Only the password is removed; other entries stay, and commit writes the change at
            // once.
            prefs.edit().remove("password").commit();

            // Back to the login screen
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);

            // CLEAR_TOP removes any activities stacked above an existing login screen, and finish
            // closes this one too.
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }
}
