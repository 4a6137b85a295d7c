/*
 * Fetches one member's training plan from the REST API, rebuilds the shared ListaPlanoTreino
 * singleton from the response, writes plan details to the "com.ovg_manager" SharedPreferences, and
 * reports the result through Observer.initPlan. loadTrainingPlan sends the request. On success,
 * the response text goes through preencherExerciciosPlanoTreino, then preencherDadosPlanoTreino,
 * then getTrainingPlans, and each step runs only if the one before it returned true. A non-2xx
 * "status" inside the body makes the loader register as a TokenObserver, save the request and ask
 * AccessTokenUtilities for a new token. onTokenChange then repeats the saved request or logs the
 * user out.
 */
package com.syrevan.PointFit.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.R;
import com.syrevan.PointFit.VirtualGymMainLoginActivity;
import com.syrevan.PointFit.VirtualGymTrainingPlanHistoryActivity;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainingPlanLoader implements TokenObserver {
    private Context context;
    private Observer observer;
    private Subject mAccessTokenUtilities;
    /**
     * These three fields hold the request to repeat after a token refresh. onSuccess sets them
     * together, and onTokenChange reads and clears them.
     */
    private Integer requestToReload = null;
    private Integer numSocioToReload = null;
    private Integer id_planoTreinoToReload = null;
    private SharedPreferences prefs;
    /**
     * Holds the "numEsquema" of the most recent successful response, which is also written to
     * preferences as a string.
     */
    private Integer numEsquemaInt;
    /**
     * Stays null until a load first reaches the "getOpenPlans" step of getTrainingPlans, which
     * replaces it with a new list. A load that fails earlier keeps the previous list.
     */
    public static ArrayList<String> openPlans;

    /**
     * loadTrainingPlan calls removeSingletonInstance and then fetches the instance again, so the
     * parsed data goes into the instance returned at that point.
     */
    private ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();

    /**
     * The first argument tells whether the load succeeded. Every failure path passes 'A' as the
     * plan letter, so the letter only carries meaning when the flag is true.
     */
    public interface Observer {
        void initPlan(Boolean res, char plano);
    }

    public TrainingPlanLoader(Observer observer , Context context) {
        this.observer = observer;
        this.context = context;
        // onTokenChange and loadTrainingPlan reopen this same preferences file by name, so all
        // three places must keep the same name.
        prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
    }

    /**
     * Returns at once. The outcome reaches the observer later from the HTTP callback, or after a
     * token refresh through onTokenChange. "numFuncionario" is sent as an empty string when it was
     * never stored.
     */
    public void loadTrainingPlan(final Integer numSocio,final Integer id_planoTreino) {

        // Runs before the request is sent, so the singleton is reset whether or not the request
        // later succeeds.
        planoTreino.removeSingletonInstance();
        planoTreino = ListaPlanoTreino.getSingletonInstance();
        RequestParams params = new RequestParams();
        params.put("numSocio", String.valueOf(numSocio));
        params.put("id_planoTreino", id_planoTreino);
        params.put("numFuncionario", prefs.getString("numFuncionario",""));

        // The token is read again on every call and falls back to the literal "accessToken" when
        // none is stored. It goes into a static field of RestClient, so it affects every request
        // that class sends afterwards.
        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getTrainingPlanInformationById", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse ="";

                try {
                    // UTF-8 is always available on the Java platform. If decoding did fail,
                    // stringResponse would stay empty, new JSONObject("") would throw, and the
                    // outer catch would report failure.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);

                    try{ //codigo para verificar se  acesstoken ainda é válido.
                        // The HTTP call itself succeeded, so the token check relies on the
                        // "status" field in the body. For example, status 401 starts a refresh,
                        // while status 200 or no "status" key carries on with parsing. A
                        // non-numeric status throws JSONException, which the inner catch swallows,
                        // and parsing continues.
                        if(jsonResponse.has("status") && !(jsonResponse.getInt("status") >= 200 && jsonResponse.getInt("status") <= 299))
                        {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            // Registering lets AccessTokenUtilities call onTokenChange on this
                            // loader once the refresh finishes.
                            mAccessTokenUtilities.registerObserver(TrainingPlanLoader.this);

                            // The request is saved before generateAccessToken is called, so the
                            // values are already in place even if the callback arrives before that
                            // call returns. The context must be an Activity here, or the cast on
                            // the next line throws ClassCastException.
                            requestToReload = 1;
                            numSocioToReload = numSocio;
                            id_planoTreinoToReload = id_planoTreino;
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken((Activity) context,context,null);

                            // The observer is not told anything at this point. The result comes
                            // from the repeated request, or the user is logged out in
                            // onTokenChange.
                            return;
                        }

                    }
                    catch (JSONException e) {e.printStackTrace();}

                    jsonResponse = new JSONObject(stringResponse);
					// A missing key throws JSONException and leads to initPlan(false,'A'). Only
					// the value 1 counts as success.
					Integer res = jsonResponse.getInt("successGetTrainingPlanInformationById");
                    if (res == 1) {
                        numEsquemaInt = jsonResponse.getInt("numEsquema");

                        // numEsquema and id_planoTreino are saved before the plan is parsed, so
                        // they stay in preferences even if a later step fails.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("numEsquema", String.valueOf(numEsquemaInt));
                        editor.putString("id_planoTreino", String.valueOf(id_planoTreino));
                        editor.apply();

						// If one step returns false, the steps after it are skipped and one
						// failure report is sent. The success report is sent from inside
						// getTrainingPlans, so nothing is sent from here when all three steps
						// pass.
						boolean passed =preencherExerciciosPlanoTreino(stringResponse);
						if(passed) passed = preencherDadosPlanoTreino(stringResponse);
						if(passed) passed=   getTrainingPlans(stringResponse);
                        if(!passed)  observer.initPlan(false,'A');

					} else {
                        observer.initPlan(false,'A');
					}
				} catch (JSONException e) {
					e.printStackTrace();
                    observer.initPlan(false,'A');

				}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                // A network or HTTP error does not trigger a token refresh. It is reported
                // straight away as a failure.
                observer.initPlan(false,'A');
            }
        });

    }

    /**
     * Adds exercises from "planExercises" to the singleton, then groups "evolutionsTypes" by
     * training group, then adds the optional "planEvolutionsTypes". A JSONException makes it
     * return false, but exercises already inserted stay in the singleton.
     */
    private boolean preencherExerciciosPlanoTreino(String stringResponse) {
        boolean res = true;
        JSONArray json_planData;
        try {
            json_planData = new JSONObject(stringResponse).getJSONArray("planExercises");
            JSONObject json_plano;
            int i,j;
            for (i = 0; i < json_planData.length(); i++){
                SubPlanoTreino subPlanoTreino=null;
                json_plano = json_planData.getJSONObject(i);
                /* 1 - Funcional
                         2 - Cardio
                         3 - Musculação
                         4 - Alongamentos
                         5 - Aulas de grupo
                 */
                switch (Integer.parseInt(json_plano.getString("typePlan"))){
                    // A "typePlan" outside 1 to 5 leaves subPlanoTreino null, so that exercise is
                    // skipped. Its "lastRecords" array is still read below, so that key must be
                    // present.
                    case 1:
						// "figura" is passed as an empty string, and "descricao" fills the
						// musculoAgonista parameter of TreinoFuncional.
						subPlanoTreino = new TreinoFuncional(json_plano.getString("plano").charAt(0),
								json_plano.getString("nome"),json_plano.getString("sequencia"),
								json_plano.getString("series"),json_plano.getString("carga"),
								json_plano.getString("repeticoes"),json_plano.getString("intervalo"),"",
								json_plano.getString("especificacao"),
								json_plano.getString("id"),json_plano.getString("descricao")
								,json_plano.getString("tempo"),
								json_plano.getString("observacoes"),
								json_plano.getString("regCarga"),
								json_plano.getString("regRepeticoes"));

						planoTreino.insereExercicio(subPlanoTreino);

						break;
                    case 2:

						subPlanoTreino = new CardioFitness(json_plano.getString("plano").charAt(0),
								json_plano.getString("nome"),json_plano.getString("sequencia"),
								json_plano.getString("tempo"),json_plano.getString("velocidade"),
								json_plano.getString("inclinacaoNivel"),json_plano.getString("FCT"),"",
								json_plano.getString("especificacao"),
								json_plano.getString("id"),
								json_plano.getString("observacoes"),
								json_plano.getString("regDistancia"),
								json_plano.getString("regCalorias"),
								json_plano.getString("regFC"));

						planoTreino.insereExercicio(subPlanoTreino);
                        break;
                    case 3:

						subPlanoTreino = new Musculacao(json_plano.getString("plano").charAt(0),
								json_plano.getString("nome"),json_plano.getString("sequencia"),
								json_plano.getString("series"),json_plano.getString("carga"),
								json_plano.getString("repeticoes"),json_plano.getString("intervalo"),"",
								json_plano.getString("especificacao"),
								json_plano.getString("id"),
								json_plano.getString("descricao"),
								json_plano.getString("id_along"),
								json_plano.getString("numeroMaq"),
								json_plano.getString("observacoes"),
								json_plano.getString("regCarga"),
								json_plano.getString("regCargaRM"));

						planoTreino.insereExercicio(subPlanoTreino);
                        break;
                    case 4 :

                        subPlanoTreino = new Alongamentos(json_plano.getString("plano").charAt(0),
                                json_plano.getString("nome"),json_plano.getString("sequencia"),
                                json_plano.getString("series"),json_plano.getString("tempo"),"",
                                json_plano.getString("especificacao"),
                                json_plano.getString("id"),
                                json_plano.getString("descricao"),json_plano.getString("observacoes"));

                        planoTreino.insereExercicio(subPlanoTreino);

                        break;
					case 5:

						// Group classes always get the plan letter 'Z' and do not read "plano".
						subPlanoTreino = new AulasGrupo('Z', json_plano.getString("nome"),json_plano.getString("sequencia"),
								json_plano.getString("dia_semana"),json_plano.getString("hora"),
								json_plano.getString("duracao"),
								json_plano.getString("gasto_calorico"),json_plano.getString("localAtividade"),
								json_plano.getString("nickname"),
								json_plano.getString("numFuncionario"),
								json_plano.getString("nome_imagem"),
								json_plano.getString("descricao_breve"),
								json_plano.getString("code"),
								json_plano.getString("lotacaoTotal"),
								json_plano.getString("especificacao"),
								json_plano.getString("id"),
								json_plano.getString("observacoes")
						);


						planoTreino.insereExercicio(subPlanoTreino);

						break;
                }
                // A missing "lastRecords" key on any entry throws JSONException and ends the whole
                // method with false.
                JSONArray lastRecord = json_plano.getJSONArray("lastRecords");
                if (subPlanoTreino != null){
                    for(j = 0; j < lastRecord.length(); j++){

                        // The cast assumes that every element of "lastRecords" is a JSON object.
                        JSONObject m = (JSONObject) lastRecord.get(j);
                       SubPlanoTreino.Record newLastRecord = new SubPlanoTreino.Record(m.getInt("id"),
                                m.getInt("fk_idRelacaoEvolucaoGruposTreino"),
                                m.getString("registo"), m.getInt("idEvolucoesTreino"),
                                m.getString("descricao"), m.getString("iconName"),
                                m.getString("abreviatura"));

                       subPlanoTreino.addLastRecord(newLastRecord);
                    }
                    subPlanoTreino.setVideo(json_plano.getString("video"));
                    // Only the exact text "1" counts as finished. "0" or "true" give false.
                    subPlanoTreino.setFinalizado(json_plano.getString("finalizado").equals("1"));
                    // A non-numeric id throws NumberFormatException, which is not a JSONException,
                    // so this method's catch does not handle it.
                    subPlanoTreino.setId_planoExercicio(Integer.parseInt(json_plano.getString("id_planoExercicio")));
                }
            }

            JSONArray evolutionsTypes = new JSONObject(stringResponse).getJSONArray("evolutionsTypes");
            JSONObject m;
            Integer idGruposPlanoTreino;
            EvolucaosPlanoTreino evolucao;
            // Entries are grouped by idGruposPlanoTreino, keeping response order within each list.
            // For example, ids 4, 7, 4 give {4: [first, third], 7: [second]}.
            HashMap<Integer,ArrayList<EvolucaosPlanoTreino>> evolucoesPorGrupo = new HashMap<>();
            for(i=0; i< evolutionsTypes.length();i++){
                m = evolutionsTypes.getJSONObject(i);
                idGruposPlanoTreino =m.getInt("idGruposPlanoTreino");
                evolucao = new EvolucaosPlanoTreino(m.getInt("idRelacaoEvolucaoGruposTreino"),idGruposPlanoTreino,
                        m.getString("descricaoGrupoTreino"),m.getString("chartIndex"),
                        m.getInt("idEvolucoesTreino"), m.getString("descricao"),
                        m.getString("iconName"), m.getString("abreviatura"),
                        m.getString("tipoResposta"), m.getString("regex"));

                if(evolucoesPorGrupo.containsKey(idGruposPlanoTreino)){
                    evolucoesPorGrupo.get(idGruposPlanoTreino).add(evolucao);
                }
                else {
                    // The first entry seen for a group creates its list. Later entries for that
                    // group are appended in the branch above.
                    evolucoesPorGrupo.put(idGruposPlanoTreino, new ArrayList<EvolucaosPlanoTreino>());
                    evolucoesPorGrupo.get(idGruposPlanoTreino).add(evolucao);
                }

            }
            planoTreino.setEvolucoesPlanoTreino(evolucoesPorGrupo);


            // This key is optional. When it is absent, no finishing evolutions are added.
            if(new JSONObject(stringResponse).has("planEvolutionsTypes")){
                JSONArray planEvolutionsTypes = new JSONObject(stringResponse).getJSONArray("planEvolutionsTypes");
                EvolucaosPlanoTreino evolucaoFinalizar;
                for(i=0; i< planEvolutionsTypes.length();i++){
                    m = planEvolutionsTypes.getJSONObject(i);
                    evolucaoFinalizar = new EvolucaosPlanoTreino(m.getInt("idEvolucoesTreino"), m.getString("descricao"),
                            m.getString("abreviatura"), m.getString("tipoResposta"),
                            m.getString("regex"));

                    planoTreino.addEvolucoesFinalizarPlanoTreino(evolucaoFinalizar);
                }
            }


		} catch (JSONException e) {
			e.printStackTrace();
			res = false;
		}
        return res;
    }

    /**
     * "getDataTrainingPlan" is optional. When it is absent, the empty array skips the loop and the
     * method returns true. Every entry writes the same preference keys, so with several entries
     * the last one wins.
     */
    private boolean preencherDadosPlanoTreino(String stringResponse) {
        boolean res = true;
        JSONArray json_planData = new JSONArray();
        JSONObject json_dadosPlanoTreino;
        try {

            if(new JSONObject(stringResponse).has("getDataTrainingPlan"))
                json_planData = new JSONObject(stringResponse).getJSONArray("getDataTrainingPlan");

            for (int i = 0; i < json_planData.length(); i++) {
                json_dadosPlanoTreino = json_planData.getJSONObject(i);
                String massa_gorda = "";
                // Android's org.json returns a JSON null as the text "null", which this check
                // turns into "---". A missing key throws JSONException instead.
                if (json_dadosPlanoTreino.getString("massa_gorda") == null || json_dadosPlanoTreino.getString("massa_gorda").equalsIgnoreCase("null")) {
                    massa_gorda = "---";
                }else {
                    massa_gorda = json_dadosPlanoTreino.getString("massa_gorda");
                }

                String patologias ="";

                // The text starts with resource _1, gets one resource appended for each flag equal
                // to 1, and ends with ".". For example, cifose "1" with all other flags "0" gives
                // _1 + _2 + ".". Any missing or non-numeric flag replaces the whole text with
                // no_pathologies.
                try{
                    patologias = context.getString(R.string.TrainingPlanLoader_1);

                    if(Integer.parseInt(json_dadosPlanoTreino.getString("cifose")) ==1)
                        patologias+=context.getString(R.string.TrainingPlanLoader_2);
                    if(Integer.parseInt(json_dadosPlanoTreino.getString("hiperlordose")) ==1)
                        patologias+=context.getString(R.string.TrainingPlanLoader_3);
                    if(Integer.parseInt(json_dadosPlanoTreino.getString("escleose")) ==1)
                        patologias+=context.getString(R.string.TrainingPlanLoader_4);
                    if(Integer.parseInt(json_dadosPlanoTreino.getString("costa_plana")) ==1)
                        patologias+=context.getString(R.string.TrainingPlanLoader_5);
                    if(Integer.parseInt(json_dadosPlanoTreino.getString("genorecurvado")) ==1)
                        patologias+=context.getString(R.string.TrainingPlanLoader_6);
                    if(Integer.parseInt(json_dadosPlanoTreino.getString("genoflexo")) ==1)
                        patologias+=context.getString(R.string.TrainingPlanLoader_7);
                    if(Integer.parseInt(json_dadosPlanoTreino.getString("genovalgo")) ==1)
                        patologias+=context.getString(R.string.TrainingPlanLoader_8);
                    if(Integer.parseInt(json_dadosPlanoTreino.getString("genovaro")) ==1)
                        patologias+=context.getString(R.string.TrainingPlanLoader_9);
                    if(Integer.parseInt(json_dadosPlanoTreino.getString("pe_plano")) ==1)
                        patologias+=context.getString(R.string.TrainingPlanLoader_10);
                    if(Integer.parseInt(json_dadosPlanoTreino.getString("pe_cavo")) ==1)
                        patologias+=context.getString(R.string.TrainingPlanLoader_11);
                    if(Integer.parseInt(json_dadosPlanoTreino.getString("pe_supinado")) ==1)
                        patologias+=context.getString(R.string.TrainingPlanLoader_12);
                    if(Integer.parseInt(json_dadosPlanoTreino.getString("pe_pronado")) ==1)
                        patologias+=context.getString(R.string.TrainingPlanLoader_13);
                    if(Integer.parseInt(json_dadosPlanoTreino.getString("pe_abduto")) ==1)
                        patologias+=context.getString(R.string.TrainingPlanLoader_14);
                    if(Integer.parseInt(json_dadosPlanoTreino.getString("pe_convergente")) ==1)
                        patologias+=context.getString(R.string.TrainingPlanLoader_15);

                    patologias+=".";
                }
                catch (Exception e){
                    patologias = context.getString(R.string.no_pathologies);
                }

                // Most values are stored with a leading space and some with a unit. For example,
                // altura "175" becomes " 175cm" and frequencia "3" becomes " 3x p/ semana". If a
                // key is missing here, JSONException is thrown before apply, so none of this
                // entry's values are saved.
                SharedPreferences.Editor editorPrefs = prefs.edit();
                editorPrefs.putString("programaTreino", "Programa de " + json_dadosPlanoTreino.getString("Objectivo"));
                editorPrefs.putString("emailProf",json_dadosPlanoTreino.getString("email"));
                editorPrefs.putString("metodoTreino"," " + json_dadosPlanoTreino.getString("metodoTreino"));
                editorPrefs.putString("modoAplicacao"," " + json_dadosPlanoTreino.getString("modoAplicacao"));
                editorPrefs.putString("tipoTrabalhoMuscular"," " + json_dadosPlanoTreino.getString("tipoTrabalhoMuscular"));
                editorPrefs.putString("intensidade"," " + json_dadosPlanoTreino.getString("intensidade"));
                editorPrefs.putString("altura"," " + json_dadosPlanoTreino.getString("altura") + "cm");
                editorPrefs.putString("peso"," " + json_dadosPlanoTreino.getString("peso") + "Kg");
                editorPrefs.putString("massa_gorda",massa_gorda);
                editorPrefs.putString("frequenciaTreino"," " + json_dadosPlanoTreino.getString("frequencia") + "x p/ semana");
                editorPrefs.putString("observacoesTreino"," " + json_dadosPlanoTreino.getString("observacoes"));
                editorPrefs.putString("professor"," " + json_dadosPlanoTreino.getString("Professor"));
                // This is a fixed value and does not come from the response.
                editorPrefs.putString("tipoPlanoTreino", "MUSCULA\u00c7\u00c3O");
                editorPrefs.putString("inicioPlano",json_dadosPlanoTreino.getString("inicio"));
                editorPrefs.putString("fimPlano",json_dadosPlanoTreino.getString("fim"));
                editorPrefs.putString("patologias",patologias);
                editorPrefs.putString("idade",json_dadosPlanoTreino.getString("idade"));
                editorPrefs.putString("sexo",json_dadosPlanoTreino.getString("sexo"));
                editorPrefs.apply();


            }
        } catch (JSONException e) {
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    /**
     * Stores the plan list, moves to the next plan once per day, refreshes openPlans, and sends
     * the only success report with the default plan letter.
     */
    private boolean getTrainingPlans(String stringResponse) {
        boolean res = true;
        JSONArray json_planData;
        StringBuilder planosTreino = new StringBuilder();
        JSONObject json_numPlanosTreino;
        try {
			json_planData = new JSONObject(stringResponse).getJSONArray("getNumberTrainingPlans");

            StringBuilder planos = new StringBuilder();
            for (int i = 0; i < json_planData.length(); i++) {
                json_numPlanosTreino = json_planData.getJSONObject(i);
                // Plans "A" and "B" give "PLANO A;PLANO B;" for display and "A;B;" in
                // planosTreino, which is used for the plan change below.
                planos.append("PLANO " + json_numPlanosTreino.getString("plano"));
                planos.append(";");
                planosTreino.append(json_numPlanosTreino.getString("plano") + ";");

            }

            SharedPreferences.Editor editorPrefs = prefs.edit();

            editorPrefs.putString("listOfPlans", planos.toString());

            editorPrefs.apply();
            String ultimaEntrada;
            String dateToday;

            // The date uses the device's local time and is compared as text in dd-MM-yyyy form.
            dateToday = (String) android.text.format.DateFormat.format("dd-MM-yyyy", new java.util.Date().getTime());
            ultimaEntrada = prefs.getString("LastTrainingPlanDate", "");
            // On the very first run, today's date is stored and treated as unchanged. Because of
            // that, the block below runs only if "LastTrainingPlan" has never been saved.
            if (ultimaEntrada.length() == 0) {
                editorPrefs.putString("LastTrainingPlanDate", dateToday);
                editorPrefs.commit();
                ultimaEntrada = dateToday;
            }

            if (!(ultimaEntrada.equalsIgnoreCase(dateToday)) || !prefs.contains("LastTrainingPlan")) {
                editorPrefs.putString("LastTrainingPlanDate", dateToday);
                String lastPlan = prefs.getString("LastTrainingPlan", "");
                // This branch sets the menu plan but never writes "LastTrainingPlan", so it runs
                // again on every load until that key exists.
                if (lastPlan.length() == 0) {
                    editorPrefs.putString("planoTreinoMenu", "A");
                    editorPrefs.commit();
                } else {
                    // Moves to the plan after the stored one and wraps around at the end, ignoring
                    // letter case. With "A;B;C", B becomes C and C becomes A. A stored plan that
                    // is not in the list stays unchanged.
                    String[] arrayPlanos = planosTreino.toString().split(";");
                    for (int i = 0; i < arrayPlanos.length; i++) {
                        if (arrayPlanos[i].equalsIgnoreCase(lastPlan)) {
                            if (i == arrayPlanos.length - 1) {
                                editorPrefs.putString("LastTrainingPlan", arrayPlanos[0]);
                            } else {
                                editorPrefs.putString("LastTrainingPlan", arrayPlanos[i + 1]);
                            }
                        }
                    }
                }
                editorPrefs.commit();
            }

            // "getOpenPlans" is required. If it is missing, the method returns false after the
            // preferences above have already been written.
            json_planData = new JSONObject(stringResponse).getJSONArray("getOpenPlans");
            openPlans = new ArrayList<>();
            for(int i=0; i< json_planData.length();i++){
                openPlans.add(json_planData.getJSONObject(i).getString("nome"));
            }

            char plano;
            // An empty "defaultPlan" throws StringIndexOutOfBoundsException, which is caught
            // below. The method then returns false, and the caller reports initPlan(false,'A').
            if(new JSONObject(stringResponse).has("defaultPlan"))
                plano = new JSONObject(stringResponse).getString("defaultPlan").charAt(0);
            else
                plano = 'A';
            // Nothing after this call can throw, so a success report is never followed by a
            // failure report for the same load.
            observer.initPlan(true,plano);



        } catch (JSONException | StringIndexOutOfBoundsException e) {
			e.printStackTrace();
			res = false;
		}
        return res;
    }

    /**
     * res equal to 1 means the refresh succeeded. Any other value logs the user out.
     */
    @Override
    public void onTokenChange(Integer res) {
        if(res==1){
            // The saved request is repeated at most once. The ids are cleared right after the
            // asynchronous call starts, and a new token failure would save them again in
            // onSuccess.
            if(requestToReload != null && requestToReload==1 && numSocioToReload!=null && id_planoTreinoToReload!=null){
                loadTrainingPlan(numSocioToReload,id_planoTreinoToReload);
                numSocioToReload = null;
                id_planoTreinoToReload =null;
            }
            // Cleared even when nothing was reloaded, so a later successful token change does not
            // repeat an old request.
            requestToReload = null;
        }else{ // do logout
            // The context must be an Activity, because the finish call below casts it.
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // Only the password is removed, so a later login cannot happen without entering it
            // again.
            prefs.edit().remove("password").commit();
            Intent loginScreen = new Intent(context, VirtualGymMainLoginActivity.class);
            // If the login screen is already in the task, CLEAR_TOP closes the activities above it
            // and brings it to the front.
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(loginScreen);
            ((Activity) context).finish();
        }

    }
}
