/*
 * Records evolution values for one exercise of the plan held in the ListaPlanoTreino singleton,
 * and lists, edits and deletes the stored history for the value type picked from a dialog.
 * onCreate reads the intent extras and fills parallel lists whose shared index, currentIndex,
 * selects the regex and ids each request sends. Every request copies the stored access token into
 * RestClient; a reply whose status lies outside 200–299 saves a request code and asks
 * AccessTokenUtilities for a new token, after which onTokenChange replays the request or logs out.
 * A work or rest countdown runs in CountdownTimerService and reports back through the local
 * "time_info" broadcast.
 */
package com.syrevan.PointFit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.CardioFitness;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.CountdownTimerService;
import com.syrevan.PointFit.library.CustomListViewHistoricByParameter;
import com.syrevan.PointFit.library.EvolucaosPlanoTreino;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.Musculacao;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.SubPlanoTreino;
import com.syrevan.PointFit.library.TrainingPlanLoader;
import com.syrevan.PointFit.library.TreinoFuncional;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one exercise of the plan; it expects the extras nomeExercicio, idExercicio,
 * tipoPlanoTreino, numSocio, id_planoTreino, plano and sequence. Its own touch handling, here and
 * in onTouch, only hides the soft keyboard.
 */
@SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
public class VirtualGymInsertDataActivity extends AppCompatActivity implements View.OnTouchListener, TokenObserver {
    private TextView nomeExercicio;
    private ImageView imagemExercicio;
    private String tipoPlanoTreino;
    private List<ListViewItem> items;
    private EditText editTextValor;
    private ListView listViewHistoricByParameter;
    private ArrayList<classeCardio> arrayValoresCardio;
    private ArrayList<classeMusculacao> arrayValoresMusc;
    private ArrayList<classeTreinoFuncional> arrayValoresTreinoFuncional;
    private CustomListViewHistoricByParameter adapter;
    private String idExercicio;
    private String numSocio;
    private Button spinnerTipoValor;
    private char plano;
    // Plan id taken from the id_planoTreino extra; it is forwarded to the charts screen, while
    // inserts send the id_planoTreino kept in shared preferences instead.
    private Integer idPlanoTreino = null;
    private String sequence;
    private LinearLayout linearLayoutTimer;
    private Button buttonRest, buttonDuration;
    private TextView textViewTimer;
    // Code of the request waiting for a fresh token: 1 history load, 2 insert, 3 update, 5 delete.
    // It is read and cleared in onTokenChange.
    private Integer requestToReload = null;
    // Arguments kept so a request can be replayed once the token is renewed; the update replay
    // needs both idRegistoToReload and valueToReload set.
    private String tipoToReload, tipoTreinoToReload, idRegistoToReload, valueToReload;
    private Subject mAccessTokenUtilities;
    // Variáveis do serviço de contagem decrescente
    private boolean isPaused = true;
    // Together with isPaused, true means no countdown is running, so the play button starts one;
    // the code always sets and clears the two flags together.
    private boolean isCanceled = true;
    private long reminingTime = 0;
    // Seconds the countdown restarts from: tempo in duration mode, intervalo in rest mode, as
    // chosen by selectChangeTimer.
    private int initTime = 0;
    private ImageView imageViewPlay;
    // One progress dialog shared by every request; each response handler dismisses whatever dialog
    // this field holds when the answer arrives.
    private ProgressDialog progressDialog;
    private RelativeLayout linearLayoutInsertData;
    private String repeticoes;
    private String cargaRM;
    private String cargaM;
    private String cargaTF;
    private String distancia;
    private String freq_cardiaca;
    private String calorias;
    private TreinoFuncional exercicioTF;
    private Musculacao exercicioM;
    private CardioFitness exercicioC;
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance(); // Objeto que identifica o plano de treino.
    // Listas das opções onde fica armazenado as respetivas evoluções do plano de treino em função do tipo de exercício
    ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinos;
    // Ids and descriptions of the evolution types, filled in the same loop as
    // evolucaosPlanoTreinos, so one index picks matching entries in all three lists.
    ArrayList<Integer> spinnerEscolhasId;
    ArrayList<String> spinnerEscolhasDesc;
    // Index into the three parallel lists; it starts at 0 and changes only through the selection
    // dialog.
    Integer currentIndex = 0;
    // Pattern the whole typed value must match (String.matches) before an insert or update; copied
    // from the selected evolution type.
    String regex = "";
    String resposta = "";
    CountDownTimer timer;
    // Work time and rest in seconds parsed from the exercise; 0 means the exercise has none, which
    // hides that timer button.
    int tempo = 0, intervalo = 0;
    // Caption handed to CountdownTimerService, either the time label or the rest label.
    String label = "";
    // True when the next start must reload the countdown from initTime; the pause path sets it
    // false so a restart resumes from the seconds left in the service.
    boolean isStopped = true;
    private TimerStatusReceiver receiver;
    private int error = 0;

    // Builds the screen in a fixed order: views must be bound by importarAssets before the extras
    // are shown, and the evolution lists must be filled before configLayout and
    // escolherPrimeiroTipoValor read index 0.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insert_data);
        // The receiver is created here but registered only at the end of onCreate, after the views
        // it updates exist.
        receiver = new TimerStatusReceiver();
        planoTreino = ListaPlanoTreino.getSingletonInstance();
        arrayValoresCardio = new ArrayList<>();
        arrayValoresMusc = new ArrayList<>();
        arrayValoresTreinoFuncional = new ArrayList<>();

        // Caso não exista um plano selecionado não será possível inserir registos.
        if (planoTreino.receberTamanho() == 0)
            finish();

        // The size bits are masked out of screenLayout and compared as numbers, so both LARGE and
        // XLARGE screens are locked to landscape and every smaller size to portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        importarAssets();

        // getExtras returns null when the intent carries no extras, so this screen has to be
        // opened with them.
        Bundle b = getIntent().getExtras();

        nomeExercicio.setText(b.getString("nomeExercicio"));
        idExercicio = b.getString("idExercicio");
        tipoPlanoTreino = b.getString("tipoPlanoTreino");
        numSocio = b.getString("numSocio");
        // getInt yields 0 when the extra is absent.
        idPlanoTreino = b.getInt("id_planoTreino");

        spinnerEscolhasId = new ArrayList<>();
        spinnerEscolhasDesc = new ArrayList<>();

        // Verificar de onde está a chegar um registo de evolução e procurar na classe principal que dados inserir
        if (tipoPlanoTreino.equals("TREINO FUNCIONAL")) {
            // The evolution lists are kept by position: index 1 for "TREINO FUNCIONAL", 3 for
            // "MUSCULAÇÃO", 2 for "CARDIO FITNESS". Any other tipoPlanoTreino leaves the field
            // null, which leads to finish below.
            evolucaosPlanoTreinos = (ArrayList) planoTreino.getEvolucoesPlanoTreino().get(1);
        } else if (tipoPlanoTreino.equals("MUSCULAÇÃO")) {
            evolucaosPlanoTreinos = (ArrayList) planoTreino.getEvolucoesPlanoTreino().get(3);
        } else if (tipoPlanoTreino.equals("CARDIO FITNESS")) {
            evolucaosPlanoTreinos = (ArrayList) planoTreino.getEvolucoesPlanoTreino().get(2);
        }
        if (evolucaosPlanoTreinos != null && !evolucaosPlanoTreinos.isEmpty()) {
            for (EvolucaosPlanoTreino ept : evolucaosPlanoTreinos) {
                spinnerEscolhasId.add(ept.idRelacaoEvolucaoGruposTreino);
                spinnerEscolhasDesc.add(ept.descricaoEvolucao);
            }
        } else {
            finish();
            return;
        }

        // plano and sequence pick the exercise inside the plan in configLayout; plano is also
        // matched by isFinalize and sent with every insert.
        plano = b.getChar("plano");
        sequence = b.getString("sequence");

        Bitmap bitmap = null;

        configLayout(sequence, bitmap);

        // Por defeito surge o primeiro tipo de valor possível de inserir
        escolherPrimeiroTipoValor();

        imagemExercicio.setImageBitmap(bitmap);

        // The button stands in for a spinner: each tap opens the type selection dialog.
        spinnerTipoValor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                escolherTipoValor();
            }
        });
        // Função para fechar o teclado quando se pressiona num outro local do ecrã
        linearLayoutInsertData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VirtualGymInsertDataActivity.hideSoftKeyboard(VirtualGymInsertDataActivity.this);
            }
        });

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Registo do receiver da contagem decrescente para ser possível atualizar esta atividade com o tempo em função do exercício
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("time_info"));
    }

    // Unregisters the countdown receiver added in onCreate so broadcasts no longer reach a
    // destroyed screen; the countdown service itself keeps running.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove o registo do receiver da contagem decrescente.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
    }

    // Binds every view field. It runs first in onCreate because the following steps call setText
    // and set listeners on these fields.
    public void importarAssets() {
        nomeExercicio = (TextView) findViewById(R.id.TextViewNomeExercicio);
        imagemExercicio = (ImageView) findViewById(R.id.imageViewexErcicio);
        spinnerTipoValor = (Button) findViewById(R.id.spinnerTipoValor);
        editTextValor = (EditText) findViewById(R.id.editTextValor);
        linearLayoutTimer = (LinearLayout) findViewById(R.id.linearLayoutTimer);
        buttonRest = (Button) findViewById(R.id.buttonRest);
        buttonDuration = (Button) findViewById(R.id.buttonDuration);
        textViewTimer = (TextView) findViewById(R.id.textViewTimer);
        imageViewPlay = (ImageView) findViewById(R.id.imageViewPlay);
        listViewHistoricByParameter = (ListView) findViewById(R.id.listViewHistoricByParameter);
        linearLayoutInsertData = (RelativeLayout) findViewById(R.id.linearLayoutInsertData);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    }

    // Função que deteta o toque no ecrã tem o objetivo de fechar o teclado caso seja possível identificar um toque fora do EditText.
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        hideSoftKeyboard(VirtualGymInsertDataActivity.this);
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow closes the screen like back; a result already set by a
        // successful insert stays in place.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    // Appends fixed value types for the given training type to the matching list; any type other
    // than the two named ones counts as cardio. Each call appends again, so calling it twice
    // leaves duplicate entries. The third argument is the id as a string.
    public void preencherArrayValores(String tipoTreino) {
        try {
            if (tipoTreino.equals("TREINO FUNCIONAL")) {
                classeTreinoFuncional tfRep = new classeTreinoFuncional("Repetições", "Reps", "1");
                classeTreinoFuncional tfCargaRm = new classeTreinoFuncional("Carga", "Kg", "2");
                // The functional list holds Carga (id "2") before Repetições (id "1").
                arrayValoresTreinoFuncional.add(tfCargaRm);
                arrayValoresTreinoFuncional.add(tfRep);

            } else if (tipoTreino.equals("MUSCULAÇÃO")) {
                classeMusculacao cmCarga = new classeMusculacao("Carga", "Kg", "1");
                classeMusculacao cmCargaRm = new classeMusculacao("Carga(RM)", "Kg", "2");

                arrayValoresMusc.add(cmCarga);
                arrayValoresMusc.add(cmCargaRm);

            } else {
                classeCardio cDistancia = new classeCardio("Distância", "Km", "1");
                classeCardio cCalorias = new classeCardio("Calorias", "Kcal", "2");
                classeCardio cFreqCard = new classeCardio("F.C. Máx", "Bpm", "3");

                arrayValoresCardio.add(cDistancia);
                arrayValoresCardio.add(cCalorias);
                arrayValoresCardio.add(cFreqCard);
            }
        } catch (Exception e) {
            return;
        }
    }

    // Returning true consumes the touch, so the touched view gets no further touch handling after
    // the keyboard is hidden.
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        hideSoftKeyboard(VirtualGymInsertDataActivity.this);
        return true;
    }

    // Shows the evolution descriptions as a list dialog; the tapped position becomes currentIndex,
    // which then sets the button text, the regex and the ids of the next history request.
    public void escolherTipoValor() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.VirtualGymInsertDataActivity_1).setItems(spinnerEscolhasDesc.toArray(new CharSequence[spinnerEscolhasDesc.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentIndex = which;
                spinnerTipoValor.setText(spinnerEscolhasDesc.get(currentIndex));
                regex = evolucaosPlanoTreinos.get(currentIndex).regex;
                loadHistoryByParameter();
            }
        });
        builder.create().show();
    }

    // Same result as picking the first dialog entry; it needs at least one evolution type, since
    // get(0) throws on an empty list.
    public void escolherPrimeiroTipoValor() {
        currentIndex = 0;
        spinnerTipoValor.setText(spinnerEscolhasDesc.get(currentIndex));
        regex = evolucaosPlanoTreinos.get(currentIndex).regex;
        loadHistoryByParameter();
    }

    // Fetches the history of the selected evolution type for this member and exercise and shows
    // it, replacing the adapter on every call.
    public void loadHistoryByParameter() {
        // A failure to show the dialog is ignored, so the request still goes out.
        try {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymInsertDataActivity_2));
        } catch (Exception e) {
        }
        RequestParams params = new RequestParams();
        params.put("fk_numSocio", numSocio);
        params.put("type", evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino);
        params.put("fk_idRelacaoEvolucaoGruposTreino", spinnerEscolhasId.get(currentIndex));
        params.put("fk_idMaq", idExercicio);
        params.put("newVersion", 1);

        // The stored token is copied into RestClient before each call; without a stored one the
        // literal default string is sent.
        RestClient.currentToken=getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");
        RestClient.get("api.php?method=getHistoricOfEvolutionsByParameterNew", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                items = new ArrayList<>();

                String stringResponse="";
                try {
                    stringResponse=new String(response,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //Generate new access token when required
                try {
                    // A status outside 200–299 means the token was refused: the screen registers
                    // as observer, stores code 1 and returns without touching the list, handing
                    // the still-open progress dialog to the token request.
                    final JSONObject jsonResponse = new JSONObject(stringResponse);
                    if(jsonResponse.has("status")){
                        if((jsonResponse.getInt("status")<200 )||(jsonResponse.getInt("status")>299) ){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);
                            requestToReload=1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this,getApplicationContext(), progressDialog);
                            return;
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The list is rebuilt on each answer; the adapter created below receives this new
                // list.
                items = new ArrayList<>();
                try {

                    final JSONObject json = new JSONObject(stringResponse);

                    // 0 hides the list and reports no communication, 1 fills it; any other value
                    // leaves the list and the progress dialog as they are.
                    if (Integer.parseInt(json.getString("successGetHistoricOfEvolutionsByParameter")) == 0) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                        Toast.makeText(getBaseContext(), getString(R.string.no_comunication_message), Toast.LENGTH_LONG).show();
                    } else if (Integer.parseInt(json.getString("successGetHistoricOfEvolutionsByParameter")) == 1) {

                        listViewHistoricByParameter.setVisibility(View.VISIBLE);

                        JSONObject jsonObject = new JSONObject(stringResponse);

                        JSONArray json_arrayData = jsonObject.getJSONArray("getHistoricOfEvolutionsByParameter");
                        for (int i = 0; i < json_arrayData.length(); i++) {
                            JSONObject json_data = json_arrayData.getJSONObject(i);

                            String idRegisto = json_data.getString("id");
                            String valorRegisto = json_data.getString("valor");
                            String dataRegisto = json_data.getString("data");
                            String unidadeRegisto = json_data.getString("unidade");

                            // Objeto introduzido numa lista para posteriormente ser mostrado a informação
                            ListViewItem listViewItem = new ListViewItem(idRegisto, valorRegisto, dataRegisto, unidadeRegisto);
                            // A "null" string from the server becomes 0; other values are parsed
                            // as integers.
                            listViewItem.numFuncionario = json_data.getString("fk_numFuncionario").equals("null") ? 0 : Integer.parseInt(json_data.getString("fk_numFuncionario"));

                            items.add(listViewItem);
                        }

                        adapter = new CustomListViewHistoricByParameter(VirtualGymInsertDataActivity.this, items);
                        listViewHistoricByParameter.setAdapter(adapter);

                        // Todos os dados foram obtidos e pode ser fechado a mensagem de conexão ao servidor
                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                        }
                    }

                } catch (JSONException e) {
                    // Malformed JSON or a missing field ends here: the list is hidden and an error
                    // toast shown.
                    progressDialog.dismiss();
                    listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                    Toast.makeText(getBaseContext(), R.string.VirtualGymInsertDataActivity_3, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                // On a network or HTTP failure the list is hidden so no earlier history remains on
                // screen.
                progressDialog.dismiss();
                listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                Toast.makeText(getBaseContext(), getString(R.string.no_comunication_message), Toast.LENGTH_LONG).show();
            }

        });
    }

    // Opens the charts screen for the same exercise, member, type and plan; the View argument lets
    // it serve as a click handler.
    public void openChartsEvolution(View v) {
        Intent chartScreen = new Intent(getApplicationContext(), VirtualGymChartsEvolutionActivity.class);
        chartScreen.putExtra("nomeExercicio", nomeExercicio.getText().toString());
        chartScreen.putExtra("idExe", idExercicio);
        chartScreen.putExtra("numSocio", numSocio);
        chartScreen.putExtra("tipoPlanoTreino", tipoPlanoTreino);
        chartScreen.putExtra("idPlanoTreino", idPlanoTreino);
        startActivity(chartScreen);
    }

    // Método para enviar os dados para guardar no Servidor
    public void inserirEvolucoesTreinoServidor(View v) {
        // Caso o registo da evolução esteja vazio
        if (editTextValor.length() == 0)
            Toast.makeText(this, R.string.VirtualGymInsertDataActivity_4, Toast.LENGTH_SHORT).show();
            // Caso o registo da evolução não esteja vazio e ultrapasse o valor máximo da frequência cardíaca (valor máximo = 220)
        else if (editTextValor.length() != 0 && spinnerTipoValor.getText().toString().equals("F.C. Máx") && Float.parseFloat(editTextValor.getText().toString()) > 220)
            Toast.makeText(this, R.string.VirtualGymInsertDataActivity_5, Toast.LENGTH_SHORT).show();
        else {
            // Caso o registo da evolução não esteja vazio e ultrapasse o valor máximo da frequência cardíaca (valor máximo = 1000)
            if (editTextValor.length() != 0 && spinnerTipoValor.getText().toString().equals("F.C. Máx") && Float.parseFloat(editTextValor.getText().toString()) > 1000)
                Toast.makeText(this, R.string.VirtualGymInsertDataActivity_6, Toast.LENGTH_SHORT).show();
            // Once isFinalize reports the plan as finished, nothing is sent and only a message
            // naming plano is shown.
            if (isFinalize()) {
                showAlertDialogMessage(String.format(getString(R.string.VirtualGymInsertDataActivity_7), plano), String.format(getString(R.string.VirtualGymInsertDataActivity_8), plano));
            } else {
                // Mensagem informativa do estado de ligação ao servidor
                progressDialog = ProgressDialog.show(VirtualGymInsertDataActivity.this, "", getString(R.string.VirtualGymInsertDataActivity_9));

                // The dialog opened above stays up until insertRegisteredData dismisses it, on a
                // regex mismatch or when the server answers.
                try {
                    insertRegisteredData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    // Reports whether the current plan letter is closed: its training is not among the open plans
    // that TrainingPlanLoader loaded.
    public boolean isFinalize() {
        return TrainingPlanLoader.openPlans != null && !TrainingPlanLoader.openPlans.contains(String.valueOf(plano));
    }

    // Mostra uma janela com mensagem personalizada para o utilizador.
    public void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // The OK button only closes the dialog.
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

    // Validates the typed value against the selected regex and, if it matches, posts it as JSON to
    // addEvolutions. On a mismatch it explains the expected number format from tipoResposta (FLOAT
    // or INT) and closes the dialog opened by inserirEvolucoesTreinoServidor.
    private void insertRegisteredData() throws JSONException {
        String registo = editTextValor.getText().toString();
        // Verifica se o padrão do regex é respeitado pelo registo
        if (!registo.matches(regex)) {
            StringBuilder message = new StringBuilder(getString(R.string.VirtualGymInsertDataActivity_10));
            message.append("\n");
            if (evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("FLOAT")) {
                message.append(getString(R.string.VirtualGymInsertDataActivity_11));
            } else if (evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("INT")) {
                message.append(getString(R.string.VirtualGymInsertDataActivity_12));
            }
            showAlertDialogMessage(getString(R.string.VirtualGymInsertDataActivity_13), message.toString());
            progressDialog.dismiss();
        } else {
            // Função para fechar o teclado
            JSONObject jsonParams = new JSONObject();
            hideKeyboard(VirtualGymInsertDataActivity.this);

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

            // The plan id comes from shared preferences, not from the id_planoTreino extra held in
            // idPlanoTreino.
            jsonParams.put("id_planoTreino", prefs.getString("id_planoTreino", ""));
            // plano is sent as a one-character string.
            jsonParams.put("plano", plano + "");

            // type and the relation id are captured as finals before the request, so the callback
            // uses the type selected when the value was sent even if the selection changes while
            // waiting.
            final int type = evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino;
            final int fk_idRelacaoEvolucaoGruposTreino = evolucaosPlanoTreinos.get(currentIndex).idRelacaoEvolucaoGruposTreino;

            jsonParams.put("type", type);
            jsonParams.put("idExercicio", idExercicio);
            jsonParams.put("numSocio", numSocio);
            jsonParams.put("fk_idRelacaoEvolucaoGruposTreino", fk_idRelacaoEvolucaoGruposTreino);
            jsonParams.put("registo", editTextValor.getText().toString());
            jsonParams.put("numFuncionario", prefs.getString("numFuncionario", ""));

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            RestClient.currentToken=getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");
            // The body is sent to Constants.BASE_URL with the stored token copied into
            // RestClient.currentToken just before, as for every request here.
            RestClient.postJson(this, Constants.BASE_URL, "api.php?method=addEvolutions", entity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String stringResponse="";
                    try {
                        stringResponse=new String(response,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    //Generate new access token when required
                    try {
                        // Refused token: code 2 is stored and onTokenChange calls
                        // insertRegisteredData again, which rereads the still-filled field and
                        // resends the same value.
                        final JSONObject jsonResponse = new JSONObject(stringResponse);
                        if(jsonResponse.has("status")){
                            if((jsonResponse.getInt("status")<200 )||(jsonResponse.getInt("status")>299) ){
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);
                                requestToReload=2;

                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this,getApplicationContext(), progressDialog);
                                return;
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    progressDialog.dismiss();

                    try {
                        SubPlanoTreino exe = null;

                        final JSONObject jsonData = new JSONObject(stringResponse);
                        int sucessValue;
                        // success 1 means the value was stored; any other number only shows an
                        // error toast, but both cases still reach the field clearing and history
                        // reload below.
                        if (jsonData.getString("success") != null) {
                            sucessValue = Integer.parseInt(jsonData.getString("success"));
                            if (sucessValue == 1) { // Se existir desempenho atualiza esse ao resultado a inserir
                                showMessage(getString(R.string.VirtualGymInsertDataActivity_14));
                                // The cached exercise of this screen (only the field of its
                                // kind is set) mirrors the new value.
                                exe = exercicioTF != null ? exercicioTF : exercicioM != null ? exercicioM : exercicioC;
                                if (exe != null) {
                                    Boolean recordExists = false;
                                    // Every cached record with the same relation id gets the new
                                    // value, so the plan shows it without a reload.
                                    if (exe.getLastRecord() != null) for (SubPlanoTreino.Record r : exe.getLastRecord()) {
                                        // Verifica se este tipo de desempenho existe
                                        if (fk_idRelacaoEvolucaoGruposTreino == r.idRelacaoEvolucaoGruposTreino) {
                                            r.registo = editTextValor.getText().toString();
                                            recordExists = true;
                                        }
                                    }
                                    // Caso este tipo de desempenho não exista no modelo atual
                                    if (!recordExists) {
                                        // Descriptors for a new record are copied from the
                                        // evolution type with the same relation id; if none
                                        // matches they stay empty.
                                        String descricao = "", iconName = "", abreviatura = "";
                                        for (EvolucaosPlanoTreino evolucaosPlanoTreino : evolucaosPlanoTreinos) {
                                            if (fk_idRelacaoEvolucaoGruposTreino == evolucaosPlanoTreino.idRelacaoEvolucaoGruposTreino) {
                                                descricao = evolucaosPlanoTreino.descricaoEvolucao;
                                                iconName = evolucaosPlanoTreino.iconName;
                                                abreviatura = evolucaosPlanoTreino.abreviatura;
                                            }
                                        }
                                        // O registo ainda não existe, é guardado de forma a apresentar no modelo atual.
                                        exe.addLastRecord(new SubPlanoTreino.Record(
                                                Integer.parseInt(exe.getIdExercicio()), fk_idRelacaoEvolucaoGruposTreino,
                                                editTextValor.getText().toString(), type, descricao, iconName, abreviatura));
                                    }
                                }

                                // RESULT_OK tells the calling screen a value was stored; this
                                // screen itself stays open.
                                Intent returnIntent = new Intent();
                                VirtualGymInsertDataActivity.this.setResult(Activity.RESULT_OK, returnIntent);

                                JSONObject jsonObject = new JSONObject(stringResponse);
                                // getJSONArray throws when goalsReached is absent, which jumps to
                                // the catch and skips clearing the field and reloading the
                                // history.
                                JSONArray json_arrayGoals = jsonObject.getJSONArray("goalsReached");
                                // Keyed by goal name, so a repeated name keeps only its last day
                                // count.
                                HashMap<String, String> arrayGoals = new HashMap<>();

                                if (json_arrayGoals != null) {
                                    for (int i = 0; i < json_arrayGoals.length(); i++) {
                                        JSONObject json_goals = json_arrayGoals.getJSONObject(i);
                                        String nomeMeta = json_goals.getString("nomeMeta");
                                        String diffDays = json_goals.getString("diffDays");
                                        // An empty or "null" day count becomes "0", which later
                                        // selects the message without a day count.
                                        if (diffDays.length() == 0 || diffDays.equals("null")) {
                                            diffDays = "0";
                                        }
                                        arrayGoals.put(nomeMeta, diffDays);
                                    }
                                }

                                // Builds one message: a singular or plural heading, then one line
                                // per goal, prefixed with "- " only when there are several.
                                // Example: {A=0, B=3} gives the plural heading, "- A" plus the
                                // reached text, and "- B em 3 dia(s)."; HashMap order decides
                                // which comes first.
                                if (arrayGoals.size() != 0) {
                                    String msgMeta = "";
                                    if (arrayGoals.size() == 1) {
                                        msgMeta += getString(R.string.VirtualGymInsertDataActivity_15);
                                    } else
                                        msgMeta += getString(R.string.VirtualGymInsertDataActivity_16);
                                    for (Map.Entry<String, String> entry : arrayGoals.entrySet()) {
                                        String key = entry.getKey();
                                        String value = entry.getValue();
                                        if (Integer.parseInt(value) == 0) {
                                            if (arrayGoals.size() > 1) {
                                                msgMeta += "- ";
                                            }
                                            msgMeta += key + getString(R.string.VirtualGymInsertDataActivity_17);
                                        } else {
                                            if (arrayGoals.size() > 1) {
                                                msgMeta += "- ";
                                            }
                                            msgMeta += key + " em " + value + " dia(s).\n";
                                        }
                                    }
                                    showAlertDialogMessage(getString(R.string.VirtualGymInsertDataActivity_18), msgMeta);
                                }
                            } else {
                                Toast.makeText(VirtualGymInsertDataActivity.this, R.string.VirtualGymInsertDataActivity_19, Toast.LENGTH_LONG).show();
                            }

                        }

                        // Runs after any parsed answer, success or not, so the list always shows
                        // the server's current history.
                        editTextValor.setText("");
                        loadHistoryByParameter();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // On a network failure the typed value stays in the field so it can be sent again.
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    Toast.makeText(getBaseContext(), R.string.VirtualGymInsertDataActivity_20, Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }
            });
        }
    }

    // Sends a new value for an existing history record via GET updateEvolutions after the same
    // regex check as an insert; on success it mirrors the value into the cached exercise and
    // reloads the history. The parameters are final so the callback and a token replay can reuse
    // them.
    public void updatRegisteredData(final String idRegisto, final String value) {

        RequestParams params = new RequestParams();
        final int type;
        final int fk_idRelacaoEvolucaoGruposTreino;

        if (!value.matches(regex)) {
            StringBuilder message = new StringBuilder(getString(R.string.VirtualGymInsertDataActivity_10));
            message.append("\n");
            if (evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("FLOAT")) {
                message.append(getString(R.string.VirtualGymInsertDataActivity_11));
            } else if (evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("INT")) {
                message.append(getString(R.string.VirtualGymInsertDataActivity_12));
            }
            showAlertDialogMessage(getString(R.string.VirtualGymInsertDataActivity_13), message.toString());
            progressDialog.dismiss();
        } else {

            params.put("idRegist", idRegisto);
            params.put("value", value);
            type = evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino;
            fk_idRelacaoEvolucaoGruposTreino = evolucaosPlanoTreinos.get(currentIndex).idRelacaoEvolucaoGruposTreino;
            params.put("type", type);


            hideKeyboard(VirtualGymInsertDataActivity.this);

            RestClient.currentToken=getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");
            RestClient.get("api.php?method=updateEvolutions", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String stringResponse="";
                    try {
                        stringResponse=new String(response,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    //Generate new access token when required
                    try {
                        final JSONObject jsonResponse = new JSONObject(stringResponse);
                        if(jsonResponse.has("status")){
                            // Refused token: code 3 and both arguments are saved so onTokenChange
                            // can call this method again with the same record and value.
                            if((jsonResponse.getInt("status")<200 )||(jsonResponse.getInt("status")>299) ){
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);
                                requestToReload=3;
                                idRegistoToReload=idRegisto;
                                valueToReload=value;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this,getApplicationContext(), progressDialog);
                                return;
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    progressDialog.dismiss();

                    try {
                        JSONObject json = new JSONObject(stringResponse);
                        // 0 hides the history list and reports no communication; 1 confirms,
                        // updates the cache and reloads the list.
                        if (Integer.parseInt(json.getString("successUpdateEvolutions")) == 0) {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                            Toast.makeText(getBaseContext(), getString(R.string.no_comunication_message), Toast.LENGTH_LONG).show();
                        } else if (Integer.parseInt(json.getString("successUpdateEvolutions")) == 1) {
                            Toast.makeText(getBaseContext(), R.string.VirtualGymInsertDataActivity_21, Toast.LENGTH_LONG).show();
                            SubPlanoTreino exe = exercicioTF != null ? exercicioTF : exercicioM != null ? exercicioM : exercicioC;
                            if (exe != null && exe.getLastRecord() != null) {
                                for (SubPlanoTreino.Record r : exe.getLastRecord()) {
                                    // Verifica se este tipo de desempenho existe
                                    if (fk_idRelacaoEvolucaoGruposTreino == r.idRelacaoEvolucaoGruposTreino && items.get(0).idRegisto == idRegisto) {
                                        r.registo = value;
                                    }
                                }
                            }
                            loadHistoryByParameter();

                        }

                        progressDialog.dismiss();

                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                        Toast.makeText(getBaseContext(), R.string.VirtualGymInsertDataActivity_22, Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    Toast.makeText(getBaseContext(), R.string.VirtualGymInsertDataActivity_22, Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }
            });

        }
    }

    // Toasts msg followed by the current date as dd - MM - yyyy and the time as HH:mm:ss in the
    // device's default time zone.
    @SuppressLint("SimpleDateFormat")
    public void showMessage(String msg) {
        Calendar c = Calendar.getInstance();

        // Formatação da data
        SimpleDateFormat df = new SimpleDateFormat("dd - MM - yyyy");
        String date = df.format(c.getTime());
        SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss");
        String time = df1.format(c.getTime());

        Toast.makeText(this, msg + date + "\n\tHora: " + time + ".", Toast.LENGTH_LONG).show();
    }

    // Hides the keyboard through the focused view's window; with no focused view getCurrentFocus
    // returns null, the exception is swallowed and nothing happens.
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }


    // Uses the content root view's window token instead of the focused view, so it also works when
    // nothing has focus.
    public static void hideKeyboard(Activity activity) {
        try {
            View view = activity.findViewById(android.R.id.content);
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    // Called by AccessTokenUtilities after a token request: res 1 means a new token exists and the
    // request named by requestToReload is replayed; any other value logs the user out.
    @Override
    public void onTokenChange(Integer res) {
        if(res==1){
            //new Access Token Generated
            if(requestToReload!=null) {
                if (requestToReload == 1) { //loadHistoryByParameter
                    loadHistoryByParameter();
                    tipoTreinoToReload = null;
                    tipoToReload = null;
                }
                if (requestToReload == 2) { //insertRegisteredData
                    try {
                        insertRegisteredData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (requestToReload == 3) { //updatRegisteredData
                    if(idRegistoToReload!=null&&valueToReload!=null) {
                        updatRegisteredData(idRegistoToReload,valueToReload);
                    }
                    idRegistoToReload=null;
                    valueToReload=null;
                }
                if (requestToReload == 5 && idRegistoToReload != null) { //deleteRegisteredData
                    deleteRegisteredData(idRegistoToReload);
                }

            }
            // Cleared after a replay so a later token change does not repeat the same request.
            requestToReload=null;
        }else{
            //Error Generating new Acess Token
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            // Token renewal failed: the cached plan is dropped, the stored password removed with a
            // synchronous commit, and login opened with CLEAR_TOP, which closes the activities
            // above an existing login screen.
            planoTreino.removeSingletonInstance();

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            prefs.edit().remove("password").commit();

            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            VirtualGymInsertDataActivity.this.finish();

        }
    }

    // Loads the exercise for plano and sequence into the matching field and sets up the timer,
    // which appears only when the exercise has a work time or rest and opens on work time when
    // there is one. Example: tempo 30 and intervalo 0 show the timer with only the duration button
    // and 30 on screen.
    public void configLayout(String sequence, Bitmap bitmap) {
        linearLayoutTimer.setVisibility(View.INVISIBLE);

        buttonRest.setText(R.string.rest_label);
        buttonDuration.setText(R.string.time_label);

        // Any exception while reading the exercise returns before configButtons, so the timer
        // controls then get no listeners.
        try {
            if (tipoPlanoTreino.equals("TREINO FUNCIONAL")) {
                exercicioTF = (TreinoFuncional) planoTreino.receberExerciciosPelaSequencia("TreinoFuncional", plano, sequence);
                exercicioTF.getImageExercise();

                try {
                    // Missing or non-numeric times fall back to 0, which counts as no timer.
                    tempo = Integer.parseInt(exercicioTF.getTempo());
                } catch (Exception e) {
                    tempo = 0;
                }
                try {
                    intervalo = Integer.parseInt(exercicioTF.getIntervalo());
                } catch (Exception e) {
                    intervalo = 0;
                }

                // With both values the duration mode is preselected; initial true keeps
                // selectChangeTimer from stopping a running service.
                if (tempo != 0 && intervalo != 0) { // Quando existe tempo e intervalo
                    linearLayoutTimer.setVisibility(View.VISIBLE);
                    buttonRest.setVisibility(View.VISIBLE);
                    buttonDuration.setVisibility(View.VISIBLE);
                    selectChangeTimer(1, true);
                } else if (tempo != 0) { // Quando existe só tempo
                    linearLayoutTimer.setVisibility(View.VISIBLE);
                    buttonRest.setVisibility(View.INVISIBLE);
                    buttonDuration.setVisibility(View.VISIBLE);
                    selectChangeTimer(1, true);
                } else if (intervalo != 0) { // Quando existe só intervalo
                    linearLayoutTimer.setVisibility(View.VISIBLE);
                    buttonRest.setVisibility(View.VISIBLE);
                    buttonDuration.setVisibility(View.INVISIBLE);
                    selectChangeTimer(2, true);
                }
            } else if (tipoPlanoTreino.equals("MUSCULAÇÃO")) {
                exercicioM = (Musculacao) planoTreino.receberExerciciosPelaSequencia("Musculacao", plano, sequence);
                exercicioM.getImageExercise();

                try {
                    intervalo = Integer.parseInt(exercicioM.getIntervalo());
                } catch (Exception e) {
                    intervalo = 0;
                }

                if (intervalo != 0) {  // Quando existe intervalo
                    linearLayoutTimer.setVisibility(View.VISIBLE);
                    buttonRest.setVisibility(View.VISIBLE);
                    buttonDuration.setVisibility(View.INVISIBLE);
                    selectChangeTimer(2, true);
                }
            } else {
                // Cardio exercises never show the timer.
                exercicioC = (CardioFitness) planoTreino.receberExerciciosPelaSequencia("CardioFitness", plano, sequence);
                exercicioC.getImageExercise();
            }
        } catch (Exception e) {
            return;
        }

        configButtons();
    }

    // Wires the timer controls. Switching mode sets isStopped so the next start reloads initTime;
    // the play button starts when nothing runs and pauses otherwise.
    public void configButtons() {
        buttonDuration.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isStopped = true;
                selectChangeTimer(1, false);
            }
        });

        buttonRest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isStopped = true;
                selectChangeTimer(2, false);
            }
        });

        imageViewPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isPaused and isCanceled are always changed together, so either one tells that no
                // countdown is running.
                if (isPaused || isCanceled) {

                    startService();
                } else {
                    // Pause: isStopped false keeps the remaining seconds on screen in stopService
                    // and stops startService from resetting the service's seconds, so play resumes
                    // where it stopped.
                    isStopped = false;
                    stopService();
                }
            }
        });
    }

    // Switches the timer mode: 1 shows tempo with the duration button highlighted, 2 shows
    // intervalo with rest highlighted; any other value only resets the play state. With initial
    // false a running countdown is stopped first.
    public void selectChangeTimer(int type, Boolean initial) {
        if (!initial) {
            stopService();
        }
        isCanceled = true;
        isPaused = true;
        imageViewPlay.setBackgroundResource(R.drawable.play);

        if (timer != null)
            timer.cancel();

        if (type == 1) {
            buttonDuration.setBackgroundResource(R.color.gymColor);
            buttonRest.setBackgroundResource(R.color.blackColor);
            textViewTimer.setText(String.valueOf(tempo));
            initTime = tempo;
            label = getString(R.string.time_label);

        } else if (type == 2) {
            buttonDuration.setBackgroundResource(R.color.blackColor);
            buttonRest.setBackgroundResource(R.color.gymColor);
            textViewTimer.setText(String.valueOf(intervalo));
            initTime = intervalo;
            label = getString(R.string.rest_label);
        }
    }

    // Hands the countdown to CountdownTimerService through its static fields. A running instance
    // is stopped before the fields change, and seconds is reset to initTime only when isStopped,
    // so a pause resumes. Name, label, type and id let the receiver check that later ticks belong
    // to this screen.
    public void startService() {
        CountdownTimerService.canceledOnStart = true;

        Intent intent = new Intent(VirtualGymInsertDataActivity.this, CountdownTimerService.class);
        stopService(intent);

        imageViewPlay.setBackgroundResource(R.drawable.pause);

        isPaused = false;
        isCanceled = false;
        if (isStopped) {
            CountdownTimerService.seconds = initTime;
        }

        CountdownTimerService.nomeExercicio = nomeExercicio.getText().toString();
        CountdownTimerService.label = label;
        CountdownTimerService.tipoPlanoTreino = tipoPlanoTreino;
        CountdownTimerService.idExercicio = idExercicio;


        Intent intent2 = new Intent(VirtualGymInsertDataActivity.this, CountdownTimerService.class);
        startService(intent2);
    }

    // Stops the service and marks the timer idle; the shown value returns to initTime only when
    // isStopped, otherwise the paused value stays.
    public void stopService() {
        imageViewPlay.setBackgroundResource(R.drawable.play);

        isPaused = true;
        isCanceled = true;

        if (isStopped)
            textViewTimer.setText("" + initTime);

        Intent intent = new Intent(VirtualGymInsertDataActivity.this, CountdownTimerService.class);
        stopService(intent);
    }

    // Deletes a history record via GET deleteEvolutions; the server's message is shown as sent and
    // success 1 reloads the history. Unlike an update, no cached exercise record is changed.
    public void deleteRegisteredData(final String idRegisto) {
        RequestParams params = new RequestParams();
        final int type;
        final int fk_idRelacaoEvolucaoGruposTreino;

        params.put("idRegist", idRegisto);
        type = evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino;
        fk_idRelacaoEvolucaoGruposTreino = evolucaosPlanoTreinos.get(currentIndex).idRelacaoEvolucaoGruposTreino;

        params.put("type", type);


        hideKeyboard(VirtualGymInsertDataActivity.this);

        RestClient.currentToken=getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");
        RestClient.get("api.php?method=deleteEvolutions", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse="";
                try {
                    stringResponse=new String(response,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //Generate new access token when required
                try {
                    final JSONObject jsonResponse = new JSONObject(stringResponse);
                    if(jsonResponse.has("status")){
                        // Refused token: code 5 and the record id are saved before a new token is
                        // requested.
                        if((jsonResponse.getInt("status")<200 )||(jsonResponse.getInt("status")>299) ){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);
                            requestToReload=5;
                            idRegistoToReload=idRegisto;

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this,getApplicationContext(), progressDialog);
                            return;
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(stringResponse);
                    // Both 0 and 1 toast the server's message text; only 1 reloads the list.
                    if (Integer.parseInt(json.getString("successDeleteEvolutions")) == 0) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        Toast.makeText(getBaseContext(), json.getString("message"), Toast.LENGTH_LONG).show();
                    } else if (Integer.parseInt(json.getString("successDeleteEvolutions")) == 1) {
                        Toast.makeText(getBaseContext(), json.getString("message"), Toast.LENGTH_LONG).show();
                        loadHistoryByParameter();

                    }

                    progressDialog.dismiss();

                } catch (JSONException e) {
                    progressDialog.dismiss();
                    listViewHistoricByParameter.setVisibility(View.INVISIBLE);
                    Toast.makeText(getBaseContext(), R.string.insert_data_23, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(getBaseContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });

    }

    // One row of the history list as parsed from the server; values stay the strings received, and
    // numFuncionario stays 0 until set after construction.
    public class ListViewItem {
        public String idRegisto;
        public String valorRegisto;
        public String dataRegisto;
        public String unidadeRegisto;
        public int numFuncionario;

        public ListViewItem(String idRegisto, String valorRegisto, String dataRegisto, String unidadeRegisto) {
            super();

            this.idRegisto = idRegisto;
            this.valorRegisto = valorRegisto;
            this.dataRegisto = dataRegisto;
            this.unidadeRegisto = unidadeRegisto;
            this.numFuncionario = 0;
        }
    }

    // Fixed cardio value type: display name, unit label and id as a string, created in
    // preencherArrayValores.
    public class classeCardio {
        public String nomeCardio, refCardio, idCardio;

        public classeCardio(String nomeCardio, String refCardio, String idCardio) {
            this.nomeCardio = nomeCardio;
            this.refCardio = refCardio;
            this.idCardio = idCardio;
        }

        public String getNomeCardio() {
            return this.nomeCardio;
        }

        public String getRefCardio() {
            return this.refCardio;
        }

        public String getIdCardio() {
            return this.idCardio;
        }
    }

    // Fixed value type for "TREINO FUNCIONAL": display name, unit label and id as a string,
    // created in preencherArrayValores.
    public class classeTreinoFuncional {

        public String nomeTf, refTf, idTf;

        public classeTreinoFuncional(String nomeTf, String refTf, String idTf) {
            this.nomeTf = nomeTf;
            this.refTf = refTf;
            this.idTf = idTf;
        }

        public String getNomeTf() {
            return this.nomeTf;
        }

        public String getRefTf() {
            return this.refTf;
        }

        public String getIdTf() {
            return this.idTf;
        }
    }

    // Fixed value type for "MUSCULAÇÃO": display name, unit label and id as a string, created in
    // preencherArrayValores.
    public class classeMusculacao {

        public String nomeMusc, refMusc, idMusc;

        public classeMusculacao(String nomeMusc, String refMusc, String idMusc) {
            this.nomeMusc = nomeMusc;
            this.refMusc = refMusc;
            this.idMusc = idMusc;
        }

        public String getNomeMusc() {
            return this.nomeMusc;
        }

        public String getRefMusc() {
            return this.refMusc;
        }

        public String getIdMusc() {
            return this.idMusc;
        }
    }

    // Receives countdown ticks from the local "time_info" broadcast. A VALUE other than STOPPED is
    // shown only when the service's type and exercise id match this screen, so another exercise's
    // countdown is ignored, and each tick marks the timer as running. STOPPED resets the controls
    // through stopService; since ticks already set isStopped, the text returns to initTime.
    private class TimerStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with another action or without a VALUE extra are ignored.
            if (intent == null || !intent.getAction().equals("time_info") || !intent.hasExtra("VALUE")) {
                return;
            }
            if (!intent.getStringExtra("VALUE").equals("STOPPED")) {
                if (CountdownTimerService.tipoPlanoTreino.equals(tipoPlanoTreino) && CountdownTimerService.idExercicio.equals(idExercicio)) {
                    isStopped = true;
                    imageViewPlay.setBackgroundResource(R.drawable.pause);
                    isPaused = false;
                    isCanceled = false;
                    textViewTimer.setText(intent.getStringExtra("VALUE"));
                }
            } else {
                stopService();
            }
        }
    }
}
