/*
 * Shows exercise evolution charts, rendered by a server page, in a WebView. The options menu lists
 * the evolution types that the ListaPlanoTreino singleton holds for the current plan type.
 * Choosing a type or a period button rebuilds the chart address in getChartsData, which then asks
 * AccessTokenUtilities for a token. onTokenChange loads that stored address with a bearer header,
 * or on failure clears the plan data and saved password and returns to the login screen.
 * currentIndex and interval carry the chosen type and period between these calls.
 */
package com.syrevan.PointFit;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Spinner;

import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.EvolucaosPlanoTreino;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VirtualGymChartsEvolutionActivity extends AppCompatActivity implements TokenObserver {

    private WebView webView;
    private ProgressDialog progressDialog;
    private String idExercicio, numSocio, nomeExercicio, tipoPlanoTreino;
    private Spinner spinnerChartOptions;
    private ArrayList<EvolucaosPlanoTreino> allEvolutionsTypes;
    private ArrayList<String> allEvolutionsDesc;
    private Subject mAccessTokenUtilities;
    private int idPlanoTreino;
    private Button bt_lastWeek, bt_lastMonth, bt_last2Month;
    /**
     * Index into allEvolutionsTypes of the shown chart, equal to the menu item id; it can hold an
     * id past the list while the general chart is shown.
     */
    private int currentIndex = 0;
    /**
     * Built by getChartsData and read by onTokenChange, so each load uses the address of the
     * latest request.
     */
    private String urlFinal;
    /**
     * Chart period in days, set to 7, 30 or 60 by the period buttons; it starts at 7.
     */
    private int interval;

    /**
     * Reads the exercise, member and plan extras and finds the views; no chart loads until the
     * options menu is created.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chart_evolutions);
        ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();

        // finish() only asks for the screen to close; the rest of onCreate still runs.
        if (planoTreino.receberTamanho() == 0)
            finish();

        Bundle b = getIntent().getExtras();
        nomeExercicio = b.getString("nomeExercicio");
        idExercicio = b.getString("idExe");
        numSocio = b.getString("numSocio");
        tipoPlanoTreino = b.getString("tipoPlanoTreino");
        idPlanoTreino = b.getInt("idPlanoTreino");

        webView = (WebView) findViewById(R.id.chartview);
        bt_lastWeek = (Button) findViewById(R.id.bt_lastWeek);
        bt_lastMonth = (Button) findViewById(R.id.bt_lastMonth);
        bt_last2Month = (Button) findViewById(R.id.bt_last2Month);
        spinnerChartOptions = (Spinner) findViewById(R.id.spinnerChartOptions);

        interval = 7;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A token answer that arrives after the screen has closed no longer reaches it.
        if (mAccessTokenUtilities != null) {
            mAccessTokenUtilities.removeObserver(this);
        }
    }

    /**
     * The menu is where the evolution types are read, so the first chart also loads here as soon
     * as the menu exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chart_top_menu, menu);
        allEvolutionsTypes = new ArrayList<>();

        // The plan type picks the entry of getEvolucoesPlanoTreino: 1 for "TREINO FUNCIONAL", 3
        // for "MUSCULAÇÃO", 2 for any other type; a null entry becomes an empty list.
        if (tipoPlanoTreino.equals("TREINO FUNCIONAL")) {
            allEvolutionsTypes = (ArrayList) ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino().get(1);
        } else if (tipoPlanoTreino.equals("MUSCULA\u00c7\u00c3O")) {
            allEvolutionsTypes = (ArrayList) ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino().get(3);
        } else {
            allEvolutionsTypes = (ArrayList) ListaPlanoTreino.getSingletonInstance().getEvolucoesPlanoTreino().get(2);
        }
        if (allEvolutionsTypes == null)
            allEvolutionsTypes = new ArrayList<>();

        currentIndex = 0;

        // With an empty list nothing loads here and no type items are added.
        if (allEvolutionsTypes.size() >= 1) {
            EvolucaosPlanoTreino init = allEvolutionsTypes.get(currentIndex);
            getSupportActionBar().setTitle(init.descricaoEvolucao);
            bt_lastWeek.setVisibility(View.VISIBLE);
            bt_lastMonth.setVisibility(View.VISIBLE);
            bt_last2Month.setVisibility(View.VISIBLE);
            getChartsData(init.chartIndex, "new", init.idRelacaoEvolucaoGruposTreino, init.descricaoEvolucao, init.abreviatura);
        }

        int i = 0;
        // Each item id is its list index, which onOptionsItemSelected uses to find the type again;
        // for example, three types give items 0, 1 and 2.
        for(EvolucaosPlanoTreino evolucaosPlanoTreino: allEvolutionsTypes){
            menu.add(Menu.NONE, i, Menu.NONE, evolucaosPlanoTreino.descricaoEvolucao);
            i++;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else {
            currentIndex = id;
            // Any id past the last list index selects the general chart for the whole plan, which
            // takes no period, so the period buttons are hidden.
            if((allEvolutionsTypes.size() - 1) < id) {
                bt_lastWeek.setVisibility(View.GONE);
                bt_lastMonth.setVisibility(View.GONE);
                bt_last2Month.setVisibility(View.GONE);
                getChartsData(Constants.URL_GERAL_CHARTS, "geral", 0, "", "");
            } else {
                EvolucaosPlanoTreino evolucaosPlanoTreino = allEvolutionsTypes.get(currentIndex);
                getSupportActionBar().setTitle(evolucaosPlanoTreino.descricaoEvolucao);
                bt_lastWeek.setVisibility(View.VISIBLE);
                bt_lastMonth.setVisibility(View.VISIBLE);
                bt_last2Month.setVisibility(View.VISIBLE);
                getChartsData(evolucaosPlanoTreino.chartIndex, "new", evolucaosPlanoTreino.idRelacaoEvolucaoGruposTreino, evolucaosPlanoTreino.descricaoEvolucao, evolucaosPlanoTreino.abreviatura);
            }
        }

        return true;
    }

    /**
     * Builds the chart address into urlFinal and requests a token; the page itself is loaded later
     * by onTokenChange. "geral" takes urlChart as a full address, and other attributes are
     * prefixed with Constants.BASE_URL. Example on a phone with interval 30, id 5 and desc "Peso
     * Corporal": BASE_URL + urlChart +
     * "?width=0&height=0&widthC=540&heightC=235&numSocio=…&idExe=…&interval=30&attribute=new&id=5&desc=Peso%20Corporal&unidade=…".
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void getChartsData(String urlChart, String attribute, int id, String desc, String unidade) {
        String urlAddress;

        if (!attribute.equals("geral"))
            urlAddress = Constants.BASE_URL + urlChart;
        else
            urlAddress = urlChart;

        // The chart size sent to the page is 540 by 235 below a large screen, and 1005 by 425 on
        // large and xlarge screens.
        int screenLayout = getResources().getConfiguration().screenLayout;

        // check screen size
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {

            urlAddress += "?width=0&height=0&widthC=540&heightC=235";
        } else {
            //On tablet
            urlAddress += "?width=0&height=0&widthC=1005&heightC=425";
        }
        // Uri.encode escapes the free-text description and unit so spaces and symbols keep the
        // query intact; the general chart needs only the member and plan ids.
        if (!attribute.equals("geral"))
            urlAddress += "&numSocio=" + numSocio + "&idExe=" + idExercicio + "&interval=" + interval + "&attribute=" + attribute + "&id=" + id + "&desc=" + Uri.encode(desc) + "&unidade=" + Uri.encode(unidade);
        else
            urlAddress += "&numSocio=" + numSocio + "&id_planoTreino=" + idPlanoTreino;

        urlFinal = urlAddress;

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);

        AccessTokenUtilities.maxRequest = 0;
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(this);
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(this, getApplicationContext(), progressDialog);

        // This client only dismisses a progress dialog once a page finishes, and only when one
        // exists.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    public void openChartsOptionsListView(View v) {
        spinnerChartOptions.performClick();
    }

    /**
     * Each period button highlights itself, darkens the other two, sets interval and reloads the
     * current type. These buttons are hidden while the general chart shows, so they are not
     * pressed while currentIndex may lie past the list.
     */
    public void showLastWeek(View v) {
        bt_lastWeek.setBackgroundColor(Color.rgb(69, 192, 195));
        bt_lastMonth.setBackgroundColor(Color.rgb(0, 0, 0));
        bt_last2Month.setBackgroundColor(Color.rgb(0, 0, 0));
        interval = 7;
        getChartsData(allEvolutionsTypes.get(currentIndex).chartIndex, "new", allEvolutionsTypes.get(currentIndex).idRelacaoEvolucaoGruposTreino, allEvolutionsTypes.get(currentIndex).descricaoEvolucao, allEvolutionsTypes.get(currentIndex).abreviatura);
    }

    public void showLastMonth(View v) {
        bt_lastWeek.setBackgroundColor(Color.rgb(0, 0, 0));
        bt_lastMonth.setBackgroundColor(Color.rgb(69, 192, 195));
        bt_last2Month.setBackgroundColor(Color.rgb(0, 0, 0));
        interval = 30;
        getChartsData(allEvolutionsTypes.get(currentIndex).chartIndex, "new", allEvolutionsTypes.get(currentIndex).idRelacaoEvolucaoGruposTreino, allEvolutionsTypes.get(currentIndex).descricaoEvolucao, allEvolutionsTypes.get(currentIndex).abreviatura);
    }

    public void showLast2Month(View v) {
        bt_lastWeek.setBackgroundColor(Color.rgb(0, 0, 0));
        bt_lastMonth.setBackgroundColor(Color.rgb(0, 0, 0));
        bt_last2Month.setBackgroundColor(Color.rgb(69, 192, 195));
        interval = 60;
        getChartsData(allEvolutionsTypes.get(currentIndex).chartIndex, "new", allEvolutionsTypes.get(currentIndex).idRelacaoEvolucaoGruposTreino, allEvolutionsTypes.get(currentIndex).descricaoEvolucao, allEvolutionsTypes.get(currentIndex).abreviatura);
    }

    @Override
    public void onTokenChange(Integer res) {
        // For res 1, the token saved in preferences is sent as a Bearer Authorization header with
        // urlFinal, and loadUrl is posted so it runs on the thread that owns the WebView.
        if (res == 1) {
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            final Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", "Bearer " + prefs.getString("accessToken", "accessToken"));
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(urlFinal, headers);
                    Log.d("TESTE2", "RESTCLIENT -> " + urlFinal);
                }
            });
        }
        else{

            // Any other result ends the session: the plan singleton is dropped and the saved
            // password and mTitle are removed before the login screen opens.
            ListaPlanoTreino planoTreino = null;

            planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();

            final SharedPreferences prefs = getSharedPreferences("com.ovg_manager",
                    MODE_PRIVATE);

            prefs.edit().remove("password").apply();
            prefs.edit().remove("mTitle").apply();

            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // Clear the activities above the login screen
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            startActivity(loginScreen);
        }
    }
}
