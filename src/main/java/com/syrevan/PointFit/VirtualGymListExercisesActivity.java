/*
 * Shows a gym member's training plan and drives its sessions. TrainingPlanLoader reports back
 * through initPlan, which fills the header (scheme number, plan dates, body-fat icon, birthday
 * banner). It then builds one of two lists: an exercise list for a lettered plan, or a
 * weekday-grouped expandable list of group classes when the shared `plano` field is 'Z'. The
 * buttons and the plan dialog change `plano` and rebuild the lists with loadListOfExercises.
 * Starting, previewing and finalizing a session are REST calls; a response status outside 200–299
 * stores a code in requestToReload, asks AccessTokenUtilities for a new token, and then either
 * replays the request in onTokenChange or logs the user out.
 */
package com.syrevan.PointFit;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.lazyImages.LazyAdapterExeImages;
import com.syrevan.PointFit.library.Alongamentos;
import com.syrevan.PointFit.library.AulasGrupo;
import com.syrevan.PointFit.library.CardioFitness;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.CustomExpandableListViewTrainingClassesAdapter;
import com.syrevan.PointFit.library.CustomListViewExercisesAdapter;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The overrides below (initPlan, updateFinalizados, registTrainingData, showAlertDialogMessage,
 * getOpenPlans, onTokenChange) are the callbacks the implemented interfaces call, so their
 * signatures must stay as they are.
 */
public class VirtualGymListExercisesActivity extends AppCompatActivity implements TokenObserver, TrainingPlanLoader.Observer, CustomListViewExercisesAdapter.ExerciseAtivity {
	/**
	 * Letter of the plan on screen; 'Z' selects the group-class timetable. It is sent with the
	 * start, preview and finalize requests, and isFinalize reads it, so it must be set before any
	 * of these run.
	 */
	private char plano;
	/**
	 * Shared plan data held by the singleton; initPlan reads it again after each load so the
	 * activity sees the current instance.
	 */
	ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
	/**
	 * One row of the exercise list, built by loadListOfExercises from a SubPlanoTreino and given
	 * to CustomListViewExercisesAdapter.
	 */
	public static class ListViewItem { //THIS IS THE FORMAT OF EACH ITEM THAT THE LISTVIEW SHOWS TO USER. Isto é usado dentro do exemplo de IMAGE + TEXTO 
																//apresentado nas listas
		public String title, maquina, camposLeft, camposRight, observacoes, sequence, typePlan,
				regCarga, regRepeticoesTF, regDistanciaC, regCaloriasC, regFrequenciaCardiacaC, regCargaRMM;
		/**
		 * Plan letter of the exercise itself; registTrainingData forwards it to the data-entry
		 * screen.
		 */
		public char plano;
		public String videoLink;
		public Bitmap image;
		/**
		 * Pairs of [label, value] rows, such as {"Séries: ", series}. It stays null for
		 * Alongamentos and for any type loadListOfExercises does not recognise.
		 */
		public String[][] labels;
		/**
		 * Boxed flag that updateFinalizados unboxes when it counts, so it must be set on every
		 * item before that count runs.
		 */
		public Boolean finalizado;
		public Date datafinalizado;
		public SubPlanoTreino subPlanoTreino;
		/**
		 * Previous records of this exercise, passed through from SubPlanoTreino.getLastRecord.
		 */
		public ArrayList<SubPlanoTreino.Record> lastRecord;

		/**
		 * Parameters come in a different order from the field declarations: regCargaRMM comes
		 * before the three cardio values. Every parameter here is a String, so a swapped argument
		 * still compiles. labels, videoLink, finalizado, datafinalizado and subPlanoTreino are not
		 * set here and are assigned after construction.
		 */
		public ListViewItem(Bitmap image, String title, String maquina, String camposLeft, String camposRight, String observacoes, String sequence, String typePlan, char plano, String regCarga, String regRepeticoesTF, String regCargaRMM, String regDistanciaC, String regCaloriasC, String regFrequenciaCardiacaC, ArrayList<SubPlanoTreino.Record> lastRecord) {
			super();
			this.image = image;
			this.title = title;
			this.maquina = maquina;
			this.camposLeft = camposLeft;
			this.camposRight = camposRight;
			this.observacoes = observacoes;
			this.sequence = sequence;
			this.typePlan = typePlan;
			this.plano = plano;
			this.regCarga = regCarga;
			this.regRepeticoesTF = regRepeticoesTF;
			this.regDistanciaC = regDistanciaC;
			this.regCaloriasC = regCaloriasC;
			this.regFrequenciaCardiacaC = regFrequenciaCardiacaC;
			this.regCargaRMM = regCargaRMM;
			this.lastRecord = lastRecord;
		}
	}

	/**
	 * One group-class entry in the timetable view; loadListOfExercises files it under the header
	 * of its weekday.
	 */
	public static class ListViewItemClasses {
		String diaSemana, descricao_breve, nome_imagem;
		public String hora, nickname, numFuncionario, descricaoAula, duracao, localAtividade, observacoes, code;
		public String videoLink;
		String gastoCalorico, lotacaoTotal;

		/**
		 * Parameter order is not the field order: descricaoAula is third and gastoCalorico fifth.
		 * Callers must match it by position, because every argument is a String.
		 */
		ListViewItemClasses(String diaSemana, String hora, String descricaoAula, String duracao, String gastoCalorico, String localAtividade, String nickname, String numFuncionario, String nome_imagem, String descricao_breve, String code, String lotacaoTotal, String observacoes) {
			super();
			this.diaSemana = diaSemana;
			this.hora = hora;
			this.descricaoAula = descricaoAula;
			this.duracao = duracao;
			this.gastoCalorico = gastoCalorico;
			this.localAtividade = localAtividade;
			this.nickname = nickname;
			this.numFuncionario = numFuncionario;
			this.descricao_breve = descricao_breve;
			this.code = code;
			this.lotacaoTotal = lotacaoTotal;
			this.nome_imagem = nome_imagem;
			this.observacoes = observacoes;
		}
	}

	/**
	 * Preferences file "com.ovg_manager", the source of the scheme number, plan dates, body fat,
	 * age, sex, birth date, plan list, staff number and access token.
	 */
	private SharedPreferences prefs;
	private LinearLayout belowPanel, linearLayoutListViewExercises, linearLayoutTreinoAulas, linearLayoutExpandableList, linearLayoutBirthday;
	private RelativeLayout relativeLayoutSize;
	private ExpandableListView expandableListExercisesListView;
	private ListView listViewExercises;
	private Button spinnerPlanoTreino, botaoMapaAulas, botaoPlanoTreino;
	private ImageView iconIMC;
	private ProgressDialog progressDialog;
	private TextView numIMC, numEsquema, inicioPlanoTextView, fimPlanoTextView, textViewMensagemAulas, novoTreinoTextView, finalizarTreinoTextView, exerciciosFinalizadosTextView;
	private ImageButton imageButtonGoToData, imageButtonShowColorCode;
	LazyAdapterExeImages lazyAdapter;
	/**
	 * Plan id, taken from a String extra in onCreate and sent with every request.
	 */
	private Integer id_planoTreino;
	/**
	 * Member number kept as text and parsed to int where an API needs it; the data button does
	 * nothing if parsing fails.
	 */
	private String numSocio;
	/**
	 * Rows of the current exercise list. Each loadListOfExercises replaces it, and both the
	 * adapter and ExercicioObserver read it, so it must be non-null before either runs.
	 */
	private List<ListViewItem> items;
	/**
	 * Static, so every instance shares it. Each view switch sets it to 0 and each
	 * loadListOfExercises adds one.
	 */
	private static int varStatic;
	private int cont = 0;
	private int numAuxiliar = 0;
	private String numEsquemaInt;
	/**
	 * Exercises of the plan last loaded. initPlan overwrites it with the 'Z' list after building
	 * the view, and only checks that list's size there.
	 */
	private ArrayList<SubPlanoTreino> listExercises;
	/**
	 * Position of the evolution picked in the finalize dialog spinner; the text watcher writes the
	 * typed answer into the entry at this index.
	 */
	public int choosenFinalizeIndex = 0;
	/**
	 * Finished-exercise count for the footer, recomputed from scratch by updateFinalizados.
	 */
	int nFinalizados = 0;
	int nTotal = 0;
	private CustomExpandableListViewTrainingClassesAdapter listAdapter;
	private CustomListViewExercisesAdapter adapter;
	/**
	 * Class entries keyed by weekday header text; the keys must match the strings in
	 * listDataHeader for the expandable adapter to find the children.
	 */
	HashMap<String, List<ListViewItemClasses>> listDataChild;
	List<String> listDataHeader;
	private Subject mAccessTokenUtilities; //Token de acesso aos serviços REST
	private Integer requestToReload = null; //pedido a repetir depois de renovar o token de acesso (1 = iniciar treino, 2 = finalizar treino, 3 = pré-visualização)

	/**
	 * Finalize preview grouped as exercise description → evolution description → recorded values.
	 * getPreview empties it before each fill.
	 */
	public HashMap<String, HashMap<String, List<Integer>>> histPreview;
	/**
	 * Summary text built from histPreview and appended to the finalize dialog message; it must
	 * exist before finalizeTrainingPlanRequest runs.
	 */
	StringBuilder histPreviewString;

	Parcelable state;

	/**
	 * Binds the views declared in list_exercises_listview, so it must run after setContentView. It
	 * also wires the data button, which needs a numeric numSocio.
	 */
	public void importarAssets() { //THIS FUNCTION WILL ALLOW TO IMPORT ALL ASSETS FROM LAYOUT AND MANAGE THEM
		prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
		belowPanel = findViewById(R.id.belowPanel);
		linearLayoutListViewExercises = findViewById(R.id.linearLayoutExercisesListView);
		expandableListExercisesListView = findViewById(R.id.expandableListExercisesListView);
		linearLayoutExpandableList = findViewById(R.id.linearLayoutExpandableList);
		linearLayoutBirthday = findViewById(R.id.linearLayoutBirthday);
		imageButtonShowColorCode = findViewById(R.id.imageButtonShowColorCode);
		listViewExercises = findViewById(R.id.listExercisesListView);
		numEsquema = findViewById(R.id.numEsquemaTextView); //numero de esquema de treino
		inicioPlanoTextView = findViewById(R.id.inicioPlanoTextView);
		fimPlanoTextView = findViewById(R.id.fimPlanoTextView);
		numIMC = findViewById(R.id.numIMCTextView); //numero de IMC
		iconIMC = findViewById(R.id.iconIMCImageView);
		novoTreinoTextView = findViewById(R.id.textviewNovoTreino);
		finalizarTreinoTextView = findViewById(R.id.textviewFinalizarTreino);
		exerciciosFinalizadosTextView = findViewById(R.id.textviewFinalizados);
		linearLayoutTreinoAulas = findViewById(R.id.linearLayoutTreinoAulas);
		textViewMensagemAulas = findViewById(R.id.textViewMensagemAulas);
		spinnerPlanoTreino = findViewById(R.id.spinnerPlanoTreino);
		botaoPlanoTreino = findViewById(R.id.botaoPlanoTreino);
		botaoMapaAulas = findViewById(R.id.botaoMapaAulas);
		relativeLayoutSize = findViewById(R.id.relativeLayoutSize);

		imageButtonGoToData = findViewById(R.id.imageButtonGoToData);
		imageButtonGoToData.setOnClickListener(new OnClickListener() { //funcao que e executada quando carregamos no botao de dados
			@Override
			public void onClick(View v) {
				Intent VirtualGymTrainingDataActivity = new Intent(getApplicationContext(), VirtualGymTrainingDataActivity.class); //passa para a datas screen
				// With CLEAR_TOP, an existing instance of the data screen in the task has the
				// activities above it closed instead of a second copy being stacked.
				VirtualGymTrainingDataActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					// A null or non-numeric member number throws here; the catch returns, so the
					// click opens nothing.
					VirtualGymTrainingDataActivity.putExtra("numSocio", Integer.parseInt(numSocio));
				} catch (Exception e) {
					return;
				}
				startActivity(VirtualGymTrainingDataActivity);
			}
		});
	}

	/**
	 * Order matters: layout first, then view binding, then the extras, and only then the
	 * asynchronous plan load, which needs numSocio and id_planoTreino.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_exercises_listview);//THIS VIEW AS ASSETS REGISTED ON XML

		// SCREENLAYOUT_SIZE_MASK isolates the size class. Normal (2) and small screens get
		// portrait, while large (3) and xlarge (4) pass the >= test and get landscape.
		int screenLayout = getResources().getConfiguration().screenLayout;

		if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Views must be bound before initPlan runs, since it writes to them.
		importarAssets();
		Bundle b = getIntent().getExtras();//Recebendo getIntent da outra classe
		// Both extras are required: loadTrainingPlan parses numSocio as an int, and id_planoTreino
		// is parsed here from its String form.
		if (b != null) {
			numSocio = b.getString("numSocio");
			id_planoTreino = Integer.parseInt(b.getString("id_planoTreino"));
		}

		// Asynchronous; the result arrives in initPlan, which fills the screen.
		loadTrainingPlan();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	/**
	 * Opens a progress dialog that initPlan closes. The loader gets this activity both as context
	 * and as the observer that receives initPlan. Each call, including the reloads after starting
	 * a session or returning from data entry, fetches the whole plan again.
	 */
	public void loadTrainingPlan() { //THIS FUNCTION WILL LOAD ALL PERSONAL INFORMATION (INCLUING TRAINING PLAN) UNDER THE UPPER PANEL -> CALL INSTANCE INFORMATION
		progressDialog = ProgressDialog.show(this, "Aguarde!", "Estamos a carregar informações do plano de treino...");
		TrainingPlanLoader loader = new TrainingPlanLoader(this, this);
		loader.loadTrainingPlan(Integer.parseInt(numSocio), id_planoTreino);
	}
	/**
	 * The action-bar up arrow (android.R.id.home) closes the screen; any other item goes to the
	 * default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Integer id = item.getItemId();
		boolean retorno;
		if (id == android.R.id.home) {
			finish();
			retorno = true;
		} else {
			retorno = super.onOptionsItemSelected(item);
		}
		return retorno;
	}

	/**
	 * Receives the plan-load result. The scheme number is shown even on failure, with "0" as the
	 * default. On success the header and lists are rebuilt, and the progress dialog is closed in
	 * both cases.
	 */
	@Override
	public void initPlan(Boolean success, char planoSelecionado) {
		numEsquemaInt = prefs.getString("numEsquema", "0"); //NUMERO DE ESQUEMA DE TREINO
		numEsquema.setText(numEsquemaInt);
		if (success) {
			planoTreino = ListaPlanoTreino.getSingletonInstance();
			plano = planoSelecionado;

			spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) + " " + plano);
			// 'Z' is the class timetable, but the screen opens on the exercise view, so a 'Z'
			// selection falls back to plan A.
			if (plano == 'Z') {
				plano = 'A';
				spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) + " A");
			}

			// A selected plan with no exercises also falls back to A, so the first view is not an
			// empty list.
			if (planoTreino.receberExerciciosPorPlano(plano) == 0) {
				plano = 'A';
				spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) + " A");
			}
			lazyAdapter = new LazyAdapterExeImages(this, planoTreino, null, null);

			numEsquema.setText(numEsquemaInt + "º Esquema");
			inicioPlanoTextView.setText(prefs.getString("inicioPlano", ""));
			fimPlanoTextView.setText(prefs.getString("fimPlano", ""));


			// Header steps: end-date colour, body-fat icon, birthday banner. Each reads only prefs
			// and views, so they are independent of the list build.
			checkDateOfTraning();

			calcularMG_Actual();

			checkBirthdayDateOfUser();

			// Listeners are wired on every successful load, so a reload replaces them instead of
			// adding to them.
			configButtons();
			// Builds the list for `plano` before listExercises is replaced by the 'Z' list below.
			loadListOfExercises();

			listExercises = planoTreino.receberListaExercicios('Z');
			// The plan/class toggle bar appears only if the member has group classes. Hiding it
			// gives the list area weight 8.4 in place of 7.7, so the list takes the freed space.
			if (listExercises.size() > 0){
				linearLayoutTreinoAulas.setVisibility(View.VISIBLE);
				botaoMapaAulas.setVisibility(View.VISIBLE);
				botaoPlanoTreino.setVisibility(View.VISIBLE);
				relativeLayoutSize.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 7.7f));
			} else {
				botaoMapaAulas.setVisibility(View.GONE);
				botaoPlanoTreino.setVisibility(View.GONE);
				linearLayoutTreinoAulas.setVisibility(View.GONE);
				relativeLayoutSize.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 8.4f));
			}

			// Picks between the "new training" and "finalize" labels for the plan now shown.
			updateFinalize();
		}
		// The dialog is dismissed whether loading succeeded or failed.
		progressDialog.dismiss();
	}

	/**
	 * Wires the two view toggles, the plan chooser, the start and finalize actions, and the
	 * colour-code screen. All of them share `plano` and the visibility of the two list views.
	 */
	private void configButtons() {
		botaoPlanoTreino.setOnClickListener(new OnClickListener() { //funcao que e executada quando carregamos no botao de plano de treino
			@Override
			public void onClick(View v) {
				botaoMapaAulas.setBackgroundResource(R.color.blackColor);
				botaoPlanoTreino.setBackgroundResource(R.color.gymColor);
				imageButtonShowColorCode.setVisibility(View.VISIBLE);
				// Recovers the plan letter from the button text by removing the label and its
				// trailing space. If the label resource reads L, the text "L C" leaves "C", so
				// `plano` becomes 'C'.
				plano = spinnerPlanoTreino.getText().toString().replace(getString(R.string.training_plan_list_exercicses_label) + " ", "").charAt(0);
				spinnerPlanoTreino.setVisibility(View.VISIBLE);
				textViewMensagemAulas.setVisibility(View.INVISIBLE);
				expandableListExercisesListView.setVisibility(View.GONE);
				linearLayoutExpandableList.setVisibility(View.GONE);
				listViewExercises.setVisibility(View.VISIBLE);
				belowPanel.setVisibility(View.VISIBLE);
				varStatic = 0;
				loadListOfExercises();
			}
		});
		botaoMapaAulas.setOnClickListener(new OnClickListener() { //funcao que e executada quando carregamos no botao de mapa de aulas
			@Override
			public void onClick(View v) {
				botaoMapaAulas.setBackgroundResource(R.color.gymColor);
				botaoPlanoTreino.setBackgroundResource(R.color.blackColor);
				imageButtonShowColorCode.setVisibility(View.GONE);
				spinnerPlanoTreino.setVisibility(View.INVISIBLE);
				textViewMensagemAulas.setVisibility(View.VISIBLE);
				// 'Z' makes loadListOfExercises build the weekday class timetable instead of an
				// exercise list.
				plano = 'Z';
				expandableListExercisesListView.setVisibility(View.VISIBLE);
				linearLayoutExpandableList.setVisibility(View.VISIBLE);
				listViewExercises.setVisibility(View.GONE);
				belowPanel.setVisibility(View.GONE);
				varStatic = 0;
				loadListOfExercises();
			}
		});
		spinnerPlanoTreino.setOnClickListener(new OnClickListener() { //funcao que e executada quando carregamos no botao de escolher plano de treino
			@Override
			public void onClick(View v) {
				// Plans are stored as one semicolon-separated preference. If the preference is
				// empty, split returns one empty string, so the dialog offers a single blank
				// entry.
				ArrayList<String> listOfPlans = new ArrayList<>(Arrays.asList(prefs.getString("listOfPlans", "").split(";")));//Recebendo os planos do plano de treino do aluno
				escolherTipoValor(listOfPlans);
			}
		});
		novoTreinoTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startTrainingPlanRequest();
			}
		});
		finalizarTreinoTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getPreview();
			}
		});
		imageButtonShowColorCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs only when the plan has entries. charAt(6) takes the seventh character of
				// the button text, which is the plan letter only when the label and its space are
				// six characters long, e.g. a five-letter label.
				if (planoTreino.receberTamanho() != 0) {
					Intent listPlanDataScreen = new Intent(getApplicationContext(), VirtualGymPlanosListViewActivity.class);
					char plano = spinnerPlanoTreino.getText().toString().charAt(6);
					int numberExeTreinoFuncional = planoTreino.receberExerciciosPorTipo("TreinoFuncional", plano);
					int numberExeCardioFitness = planoTreino.receberExerciciosPorTipo("CardioFitness", plano);
					int numberExeMusculacao = planoTreino.receberExerciciosPorTipo("Musculacao", plano);
					int numberExeAlongamento = planoTreino.receberExerciciosPorTipo("Alongamentos", plano);

					listPlanDataScreen.putExtra("numberExeTreinoFuncional", numberExeTreinoFuncional);
					listPlanDataScreen.putExtra("numberExeCardioFitness", numberExeCardioFitness);
					listPlanDataScreen.putExtra("numberExeMusculacao", numberExeMusculacao);
					listPlanDataScreen.putExtra("numberExeAlongamentos", numberExeAlongamento);
					listPlanDataScreen.putExtra("noAction", "1");
					// Request code 1 is shared with registTrainingData; onActivityResult reloads
					// the plan for either screen when it returns RESULT_OK.
					startActivityForResult(listPlanDataScreen, 1); // call the intent, returning object
				}
			}
		});
	}

	/**
	 * Asks the server to open a session for the current plan and staff member. On success it
	 * reloads the plan; on a token error it renews the token and replays through requestToReload =
	 * 1.
	 */
	public void startTrainingPlanRequest() { //THIS FUNCTION WILL REGIST A NEW TRINNING TO USER
		// An exception while showing the dialog is swallowed, so the request is still sent.
		try {
			progressDialog = ProgressDialog.show(this, "", getString(R.string.saving_train_data_progress_message));
		} catch (Exception e) {
		}

		JSONObject jsonInput = new JSONObject();
		try {
			jsonInput.put("numSocio", numSocio);
			jsonInput.put("id_planoTreino", id_planoTreino);
			jsonInput.put("plano", String.valueOf(plano));
			jsonInput.put("numFuncionario", prefs.getString("numFuncionario", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The JSON body is sent as UTF-8; a JSONException above leaves out only the fields not yet
		// added.
		StringEntity se = new StringEntity(jsonInput.toString(), "UTF-8");

		//para enviar token de acesso caso o mesmo exista
		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
		// The stored token is copied into the static client before each call. The literal
		// "accessToken" is used when none is stored.
		RestClient.currentToken = prefs.getString("accessToken", "accessToken");

		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "api.php?method=startTrainningPlan", se, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String stringResponse = "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				try {
					JSONObject json = null;
					try {
						json = new JSONObject(stringResponse);
						// A status field outside 200–299 in the body is treated as a token
						// failure. The code 1 tells onTokenChange to call this method again once
						// renewal succeeds. The progress dialog goes along with the renewal and is
						// not closed here.
						if (json.has("status")) {
							if (json.getInt("status") < 200 || json.getInt("status") > 299) {
								mAccessTokenUtilities = AccessTokenUtilities.getInstance();
								mAccessTokenUtilities.registerObserver(VirtualGymListExercisesActivity.this);
								requestToReload = 1;
								((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymListExercisesActivity.this, getApplicationContext(), progressDialog);
								return;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Parsed again because the first parse sits in its own try. The flag arrives
					// as text; only "1" counts as success and triggers a full reload.
					json = new JSONObject(stringResponse);
					int res = Integer.parseInt(json.getString("successStartTrainningPlan"));
					if (res == 1) {
						progressDialog.dismiss();
						loadTrainingPlan();
					} else {
						progressDialog.dismiss();
						Toast.makeText(getApplicationContext(), R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					progressDialog.dismiss();
					Toast.makeText(getApplicationContext(), R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Fetches the records logged for the current plan and, only if the server reports success,
	 * opens the finalize dialog with a summary. A failed request shows an error message, and a
	 * success flag other than 1 shows nothing to the user.
	 */
	public void getPreview() {
		// The map is reused across calls and emptied first, so a second preview never mixes in
		// rows from the first.
		if (histPreview == null) {
			histPreview = new HashMap<>();
		} else {
			histPreview.clear();
		}
		RequestParams params = new RequestParams();
		params.put("id_planoTreino", id_planoTreino);
		// The plan letter is sent as a one-character string; a 'Z' here would ask for the class
		// timetable.
		params.put("plano", plano + "");
		params.put("numSocio", numSocio);
		params.put("numFuncionario", prefs.getString("numFuncionario", ""));

		// This local shadows the field but reads the same preferences file.
		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
		RestClient.currentToken = prefs.getString("accessToken", "accessToken");

		RestClient.get("api.php?method=getPlanFinalizationPreview", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String stringResponse = "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				try {
					JSONObject json = new JSONObject(stringResponse);
					// Same token rule as the start request, with code 3, so a successful renewal
					// calls getPreview again from the top.
					if (json.has("status") && (json.getInt("status") < 200 || json.getInt("status") > 299)) {
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						mAccessTokenUtilities.registerObserver(VirtualGymListExercisesActivity.this);
						requestToReload = 3;
						((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymListExercisesActivity.this, getApplicationContext(), progressDialog);
						return;
					}
					// getInt accepts a number or numeric text. A value other than 1 ends the
					// handler with no dialog and no message.
					Integer res = json.getInt("successGetPlanFinalizationPreview");
					if (res == 1) {

						JSONArray getPlanFinalizationPreview = json.getJSONArray("getPlanFinalizationPreview");
						// Groups rows by exercise, then by evolution type. Rows (Supino, Carga,
						// 40), (Supino, Carga, 45) and (Supino, Reps, 10) give {Supino: {Carga:
						// [40, 45], Reps: [10]}}.
						for (int i = 0; i < getPlanFinalizationPreview.length(); i++) {
							JSONObject row = getPlanFinalizationPreview.getJSONObject(i);
							String descricaoExercicio = row.getString("descricaoExercicio");
							String descricaoEvolucao = row.getString("descricaoEvolucao");
							Integer registo = row.getInt("registo");

							// Creates the inner map and list the first time an exercise appears,
							// and only the list when just the evolution type is new.
							if (!histPreview.containsKey(descricaoExercicio)) {
								histPreview.put(descricaoExercicio, new HashMap<String, List<Integer>>());
								histPreview.get(descricaoExercicio).put(descricaoEvolucao, new ArrayList<Integer>());
							} else if (!histPreview.get(descricaoExercicio).containsKey(descricaoEvolucao)) {
								histPreview.get(descricaoExercicio).put(descricaoEvolucao, new ArrayList<Integer>());
							}
							histPreview.get(descricaoExercicio).get(descricaoEvolucao).add(registo);
						}

						// Renders as "Supino\n\tCarga: 40; 45\n\tReps: 10". HashMap iteration sets
						// the order, so exercises need not follow the server's row order.
						histPreviewString = new StringBuilder();
						histPreviewString.append("\n\n");
						for (String descricaoExercicio : histPreview.keySet()) {
							histPreviewString.append(descricaoExercicio).append("\n");
							for (String descricaoEvolucao : histPreview.get(descricaoExercicio).keySet()) {
								String listString = TextUtils.join("; ", histPreview.get(descricaoExercicio).get(descricaoEvolucao));
								histPreviewString.append("\t").append(descricaoEvolucao).append(": ").append(listString).append("\n");
							}
						}

						// The dialog reads histPreviewString, which is why it opens only after the
						// string is built.
						finalizeTrainingPlanRequest();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				Toast.makeText(getApplicationContext(), R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Needs histPreviewString from getPreview. "Yes" sends the request through
	 * finalizeTrainingPlanRequestAux; "No" only closes the dialog.
	 */
	public void finalizeTrainingPlanRequest() { //THIS FUNCTION WILL ASK FOR CONFIRMATION BEFORE FINALIZING THE TRAINING PLAN
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.finalize_train_confirm_dialog_title)
				.setMessage(getString(R.string.finalize_train_confirm_dialog_message) + "\n" + histPreviewString.toString())
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finalizeTrainingPlanRequestAux();
					}
				})
				.setNegativeButton(getString(R.string.no), null);

		//Pick up the custom view from XML:
		View mView = LayoutInflater.from(this).inflate(R.layout.dialog_finalize_plan, null);

		Spinner mSpinner = mView.findViewById(R.id.spinner);
		final EditText editText = mView.findViewById(R.id.editText);

		// When the plan defines evolutions, a spinner lists their descriptions and one EditText
		// edits the answer of the selected entry. With none, both are hidden and nothing extra is
		// sent.
		if (planoTreino.getEvolucoesFinalizarPlanoTreino().size() > 0) {
			ArrayList<String> descs = new ArrayList<>();
			for (EvolucaosPlanoTreino evolucaosPlanoTreino : planoTreino.getEvolucoesFinalizarPlanoTreino()) { //getting the headers
				descs.add(evolucaosPlanoTreino.descricaoEvolucao);
			}

			ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, descs);
			myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner.setAdapter(myAdapter);

			mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// Selecting an entry shows its stored answer. That setText also fires the
					// watcher below, which writes the same value back.
					choosenFinalizeIndex = pos;
					{
						editText.setText(planoTreino.getEvolucoesFinalizarPlanoTreino().get(choosenFinalizeIndex).resposta);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					// Each edit is written straight into the shared evolution object. Answers
					// survive spinner changes and are read later by
					// finalizeTrainingPlanRequestAux.
					planoTreino.getEvolucoesFinalizarPlanoTreino().get(choosenFinalizeIndex).resposta = editable.toString();
				}
			});
		} else {
			mSpinner.setVisibility(View.GONE);
			editText.setVisibility(View.GONE);
		}

		mBuilder.setView(mView);
		AlertDialog dialog = mBuilder.create();

		dialog.show();
	}

	/**
	 * Sends the finalize request with the plan id, letter, staff number and the non-empty
	 * evolution answers. On success it marks the plan closed locally; on a token error it replays
	 * with code 2.
	 */
	public void finalizeTrainingPlanRequestAux() {
		try {
			progressDialog = ProgressDialog.show(this, "", getString(R.string.saving_train_data_progress_message));
		} catch (Exception e1) {
		}

		StringEntity entity = null;
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("id_planoTreino", id_planoTreino);
			jsonParams.put("plano", plano + "");

			JSONArray finalizationParams = new JSONArray();
			for (EvolucaosPlanoTreino evolucaosPlanoTreino : planoTreino.getEvolucoesFinalizarPlanoTreino()) {
				// Only answered evolutions go out; answers "", "72" and "" produce one entry.
				// resposta must be non-null, since equals is called on it.
				if (!evolucaosPlanoTreino.resposta.equals("")) {
					JSONObject param = new JSONObject();
					param.put("idEvolucoesTreino", evolucaosPlanoTreino.idEvolucoesTreino);
					param.put("resposta", evolucaosPlanoTreino.resposta);
					finalizationParams.put(param);
				}
			}

			jsonParams.put("finalizationParams", finalizationParams);

			jsonParams.put("numFuncionario", prefs.getString("numFuncionario", ""));
			entity = new StringEntity(jsonParams.toString(), "UTF-8");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		//para enviar token de acesso caso o mesmo exista
		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
		RestClient.currentToken = prefs.getString("accessToken", "accessToken");

		// The member number travels in the query string as fk_numSocio, while the body carries the
		// plan data.
		RestClient.postJson(this, Constants.BASE_URL, "api.php?method=finishTrainingPlanOfClient&fk_numSocio=" + numSocio, entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) { //THIS FUNCTION IS CALL CASE EVERYTHING GOES OK WHEN THE REGIST IS MADE FROM database
				VirtualGymListExercisesActivity.this.progressDialog.dismiss();//DISMISS DIALOG THAT SHOWS THAT ITS ARE SAVING DATA

				String stringResponse = "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				try {
					JSONObject json = null;
					try {
						json = new JSONObject(stringResponse);
						if (json.has("status")) {
							// Token failure: code 2 makes onTokenChange resend this request, with
							// the answers kept in the shared evolution objects.
							if (json.getInt("status") < 200 || json.getInt("status") > 299) {
								mAccessTokenUtilities = AccessTokenUtilities.getInstance();
								mAccessTokenUtilities.registerObserver(VirtualGymListExercisesActivity.this);
								requestToReload = 2;
								((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymListExercisesActivity.this, getApplicationContext(), progressDialog);
								return;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					json = new JSONObject(stringResponse);
					// "0" shows an error. "1" removes the plan letter from the shared open-plan
					// list, swaps the labels through updateFinalize and redraws the rows. Any
					// other value does nothing.
					if (Integer.parseInt(json.getString("successFinishTrainingPlanOfClient")) == 0) {
						Toast.makeText(getBaseContext(), R.string.finalize_train_error_toast_message, Toast.LENGTH_LONG).show();
					} else if (Integer.parseInt(json.getString("successFinishTrainingPlanOfClient")) == 1) {
						TrainingPlanLoader.openPlans.remove(String.valueOf(VirtualGymListExercisesActivity.this.plano));
						updateFinalize();
						adapter.notifyDataSetChanged();
						Toast.makeText(VirtualGymListExercisesActivity.this, getString(R.string.finalize_train_success_toast_message1) + VirtualGymListExercisesActivity.this.plano + getString(R.string.finalize_train_success_toast_message2), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e2) {
					Toast.makeText(getBaseContext(), R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) { //THIS FUNCTION IS CALL CASE EVERYTHING FAILS WHEN THE REGIST IS MADE FROM database
				VirtualGymListExercisesActivity.this.progressDialog.dismiss();//DISMISS DIALOG THAT SHOWS THAT ITS ARE SAVING DATA
				Toast.makeText(getBaseContext(), R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Lists the member's plans in a dialog. Choosing one switches to the exercise view for that
	 * plan and refreshes the start/finalize labels.
	 */
	public void escolherTipoValor(ArrayList<String> planos) { //THIS FUNCTION WILL PUT ON AN DIALOG THE USER'S PLANS. TO CAN SHOW EXERCISES DETAIL BY PLANS
		final ArrayList<String> nomeSpiner = new ArrayList<String>();
		try {
			for (String s : planos) {
				nomeSpiner.add(s);//FILL THE ARRAY WITH USER'S PLANS
			}
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);//create an alert dialog to choose the plan
			builder.setTitle("Escolha um plano de treino").setItems(nomeSpiner.toArray(new CharSequence[nomeSpiner.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					spinnerPlanoTreino.setText(nomeSpiner.get(which)); //SET THE PLAN SELECTED
					// Strips the "PLANO " prefix and keeps the next character, so "PLANO B" sets
					// `plano` to 'B'.
					plano = nomeSpiner.get(which).replace("PLANO ", "").charAt(0);
					expandableListExercisesListView.setVisibility(View.GONE);
					linearLayoutExpandableList.setVisibility(View.GONE);
					listViewExercises.setVisibility(View.VISIBLE);
					belowPanel.setVisibility(View.VISIBLE);
					varStatic = 0;
					loadListOfExercises();//E VAI CARREGAR A LISTA DE EXERCICIOS REFERENTES AO PLANO SELECIONADO
					// Runs after `plano` changes, because isFinalize reads it.
					updateFinalize();
				}
			});
			builder.create().show();//SHOW THE DIALOG
		} catch (Exception onCreateAlertDialogException) { //exception case exists any error
			return;
		}
	}

	/**
	 * Turns the end date red once the plan has expired. The end date is parsed as yyyy-MM-dd; an
	 * empty or malformed value gives null and skips the check.
	 */
	@SuppressLint("SimpleDateFormat")
	public void checkDateOfTraning() { //THIS FUNCTION WILL CHECK IF THE USER PLAN DIDN'T EXPIRED
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date strDate = null;
		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
		try {
			strDate = sdf.parse(prefs.getString("fimPlano", ""));
		} catch (ParseException e) {
			e.printStackTrace();
		} //GETTING THE END DATE OF TRAINING AND PUTTING IN A SIMPLE DATE FORMAT

		Date dataAtual = new Date(); //GET THE CURRENT DATE
		// The parsed date is midnight at the start of the end day, so any moment of that day
		// already counts as after it.
		if (strDate != null && dataAtual.after(strDate)) { //CHECK IF THE CURRENT DATE IS AFTER THE END OF THE TRAINING PLAN
			fimPlanoTextView.setTextColor(Color.RED);
			if ("DemoGym".equals("SampleAcademy") || "DemoGym".equals("Tests")) {
				try {
					showAlertDialogMessage("Plano de treino expirado", "Atenção, o seu plano de treino encontra-se expirado.");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shows the stored body-fat percentage and picks a coloured icon from tables by sex and age
	 * bracket.
	 */
	public void calcularMG_Actual() { //THIS FUNCTION WILL CALCULATE  THE BEST STATE OF USER BASE ON HIS MASS

		String massa_gorda = prefs.getString("massa_gorda", "");

		// The texts "---" and "null" show the placeholder and leave the icon untouched.
		if (massa_gorda.equalsIgnoreCase("---") || massa_gorda == null || massa_gorda.equalsIgnoreCase("null")) {
			numIMC.setText("---");
		} else {
			/*Calcular o imc e adicionar a icon correspected*/
			numIMC.setText("% M.G.: " + massa_gorda);
			// Any other text must be numeric; parseFloat throws on it otherwise.
			float val_MG_atual = Float.parseFloat(massa_gorda);
			int age = 0;
			try {
				// A missing or non-numeric age stays 0 and falls into the youngest bracket.
				age = Integer.parseInt(prefs.getString("idade", ""));
			} catch (Exception ex) {

			}
			// Only "M", in any case, uses the male tables; any other value, including empty, uses
			// the female tables.
			if (prefs.getString("sexo", "").equalsIgnoreCase("M")) {
				// Brackets are under 26, 36, 46 and 56, then 56 and over, and each cut-off is
				// inclusive. Example: a 30-year-old man with 21.5 is above 15 and 20 but not above
				// 22, so he gets yellow.
				if (age < 26) {
					if (val_MG_atual <= 10)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
					else if (val_MG_atual <= 16)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
					else if (val_MG_atual <= 20)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
					else if (val_MG_atual <= 24)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
					else
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
				}//menor que 26 anos
				else if (age < 36) {
					if (val_MG_atual <= 15)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
					else if (val_MG_atual <= 20)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
					else if (val_MG_atual <= 22)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
					else if (val_MG_atual <= 24)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
					else
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
				}//menor que 36 anos
				else if (age < 46) {
					if (val_MG_atual <= 18)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
					else if (val_MG_atual <= 23)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
					else if (val_MG_atual <= 25)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
					else if (val_MG_atual <= 29)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
					else
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
				}//menor que 46 anos
				else if (age < 56) {
					if (val_MG_atual <= 20)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
					else if (val_MG_atual <= 25)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
					else if (val_MG_atual <= 27)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
					else if (val_MG_atual <= 30)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
					else
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
				}//menor que 56 anos
				else { //56 anos ou mais
					if (val_MG_atual <= 21)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
					else if (val_MG_atual <= 25)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
					else if (val_MG_atual <= 27)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
					else if (val_MG_atual <= 30)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
					else
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
				}
			} else { //mulher
				// Female example: age 40 with 30.0 is above 23 and 29 but not above 32, so the
				// icon is yellow.
				if (age < 26) {
					if (val_MG_atual <= 19)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
					else if (val_MG_atual <= 25)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
					else if (val_MG_atual <= 28)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
					else if (val_MG_atual <= 31)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
					else
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
				}
				else if (age < 36) {
					if (val_MG_atual <= 20)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
					else if (val_MG_atual <= 25)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
					else if (val_MG_atual <= 29)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
					else if (val_MG_atual <= 33)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
					else
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
				}
				else if (age < 46) {
					if (val_MG_atual <= 23)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
					else if (val_MG_atual <= 29)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
					else if (val_MG_atual <= 32)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
					else if (val_MG_atual <= 36)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
					else
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
				}
				else if (age < 56) {
					if (val_MG_atual <= 25)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
					else if (val_MG_atual <= 31)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
					else if (val_MG_atual <= 34)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
					else if (val_MG_atual <= 38)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
					else
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
				}
				else {
					if (val_MG_atual <= 26)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
					else if (val_MG_atual <= 32)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
					else if (val_MG_atual <= 35)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
					else if (val_MG_atual <= 38)
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
					else
						iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
				}
			}
		}
	}

	/**
	 * Shows a banner and a greeting when today's day and month match the stored birth date. The
	 * stored value is split on '-' and read day-first, so a DD-MM-YYYY value splits into day,
	 * month and year.
	 */
	@SuppressLint("SimpleDateFormat")
	public void checkBirthdayDateOfUser() { //THIS METHOD WILL CHECK IF TODAY USER ANNIVERSARY DATE
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM");
			String currentDate = simpleDateFormat.format(new Date());
			String birthdayDate = prefs.getString("dataDeNascimento", "-");
			String[] arrayCurrentDate = new String[2];
			String[] arrayBirthdayDate = new String[2];
			if (currentDate.contains("-") && birthdayDate.contains("-")) {
				arrayCurrentDate = currentDate.split("-");//getting array with the value DD / MM
				arrayBirthdayDate = birthdayDate.split("-");//getting array with the value DD / MM
			} else {
				linearLayoutBirthday.setBackgroundResource(0);
			}
			// The banner is cleared before the comparison, so a non-matching day leaves no
			// background.
			linearLayoutBirthday.setBackgroundResource(0);
			if (Integer.parseInt(arrayCurrentDate[1]) == Integer.parseInt(arrayBirthdayDate[1])
					&& Integer.parseInt(arrayCurrentDate[0]) == Integer.parseInt(arrayBirthdayDate[0])) {
				linearLayoutBirthday.setBackgroundResource(R.drawable.background_parabens);
				try {
					showAlertDialogMessage(getString(R.string.congrats), getString(R.string.congrats_message1) + "\n\nDemoGym" + getString(R.string.congrats_message2));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			linearLayoutBirthday.setBackgroundResource(0);
		}
	}

	/**
	 * Rebuilds the on-screen list for `plano`: a weekday timetable of classes for 'Z', otherwise
	 * exercise rows. It then resets the exercise adapter, the finished count and the row click
	 * handler.
	 */
	private void loadListOfExercises() { //THIS FUNCTION WILL LOAD EXERCISES BY PLAN
		varStatic++;
		items = new ArrayList<>(); //CREATING AN ARRAYLIST OF LISTVIEWITEM -> THIS ARRAY -> HAVE EACH ITEM AS AN CUSTOM OBJECT
		int i = 0, countImg = 0;
		// The plan letter selects which exercises the singleton returns.
		listExercises = planoTreino.receberListaExercicios(plano); //GET THE CURRENT LIST BY PLAN
		listDataHeader = new ArrayList<>();
	    listDataChild = new HashMap<>();
		List <ListViewItemClasses> segundaFeira = new ArrayList<>();
	 	List <ListViewItemClasses> tercaFeira = new ArrayList<>();
		List <ListViewItemClasses> quartaFeira = new ArrayList<>();
		List <ListViewItemClasses> quintaFeira = new ArrayList<>();
		List <ListViewItemClasses> sextaFeira = new ArrayList<>();
		List <ListViewItemClasses> sabado = new ArrayList<>();
		List <ListViewItemClasses> domingo = new ArrayList<>();

		// Every entry of plan 'Z' is cast to AulasGrupo, so that list may hold only group classes.
		if (plano == 'Z') {
			AulasGrupo aulas;
			ListViewItemClasses listClasses;

			/*Getting the information of the classes*/
			for (; i < listExercises.size(); i++) {
				SubPlanoTreino exercicioAula =  listExercises.get(i);
				aulas = (AulasGrupo) exercicioAula;

				boolean verifica = false;
				// Day codes 0–6 map to Monday through Sunday; other codes are skipped. Headers are
				// added the first time a day appears, so the groups follow the order of the first
				// class of each day.
				if (Integer.parseInt(aulas.getdiaSemana()) == 0) {
					for (String s : listDataHeader) {
						if (s.equals("Segunda-Feira")) {
							verifica = true;
						}
					}
					if (!verifica) {
						listDataHeader.add("Segunda-Feira");
					}
					listClasses = new ListViewItemClasses(aulas.getdiaSemana(), aulas.getHora(), aulas.getNome(), aulas.getDuracao(), aulas.getGastoCalorico(), aulas.getLocalAtividade(), aulas.getNickname(), aulas.getNumFuncionario(), aulas.getFigura(),aulas.getDescricaoBreve(), aulas.getCode(), aulas.getLotacaoTotal(), aulas.getObservacoes());
					segundaFeira.add(listClasses);
					// The same list is put again for every class of the day, so the map keeps one
					// growing list per header.
					listDataChild.put("Segunda-Feira", segundaFeira);
				} else if (Integer.parseInt(aulas.getdiaSemana()) == 1) {
					for (String s : listDataHeader) {
						if (s.equals("Terça-Feira")) {
							verifica = true;
						}
					}
					if (!verifica) {
						listDataHeader.add("Terça-Feira");
					}
					listClasses = new ListViewItemClasses(aulas.getdiaSemana(), aulas.getHora(), aulas.getNome(), aulas.getDuracao(), aulas.getGastoCalorico(), aulas.getLocalAtividade(), aulas.getNickname(), aulas.getNumFuncionario(), aulas.getFigura(),aulas.getDescricaoBreve(), aulas.getCode(), aulas.getLotacaoTotal(), aulas.getObservacoes());
					tercaFeira.add(listClasses);
					listDataChild.put("Terça-Feira", tercaFeira);
				} else if (Integer.parseInt(aulas.getdiaSemana()) == 2) {
					for (String s : listDataHeader) {
						if (s.equals("Quarta-Feira")) {
							verifica = true;
						}
					}
					if (!verifica) {
						listDataHeader.add("Quarta-Feira");
					}
					listClasses = new ListViewItemClasses(aulas.getdiaSemana(), aulas.getHora(), aulas.getNome(), aulas.getDuracao(), aulas.getGastoCalorico(), aulas.getLocalAtividade(), aulas.getNickname(), aulas.getNumFuncionario(), aulas.getFigura(),aulas.getDescricaoBreve(), aulas.getCode(), aulas.getLotacaoTotal(), aulas.getObservacoes());
					quartaFeira.add(listClasses);
					listDataChild.put("Quarta-Feira", quartaFeira);
				} else if (Integer.parseInt(aulas.getdiaSemana()) == 3) {
					for (String s : listDataHeader) {
						if (s.equals("Quinta-Feira")) {
							verifica = true;
						}
					}
					if (!verifica) {
						listDataHeader.add("Quinta-Feira");
					}
					listClasses = new ListViewItemClasses(aulas.getdiaSemana(), aulas.getHora(), aulas.getNome(), aulas.getDuracao(), aulas.getGastoCalorico(), aulas.getLocalAtividade(), aulas.getNickname(), aulas.getNumFuncionario(), aulas.getFigura(),aulas.getDescricaoBreve(), aulas.getCode(), aulas.getLotacaoTotal(), aulas.getObservacoes());
					quintaFeira.add(listClasses);
					listDataChild.put("Quinta-Feira", quintaFeira);
				} else if (Integer.parseInt(aulas.getdiaSemana()) == 4) {
					for (String s : listDataHeader) {
						if (s.equals("Sexta-Feira")) {
							verifica = true;
						}
					}
					if (!verifica) {
						listDataHeader.add("Sexta-Feira");
					}
					listClasses = new ListViewItemClasses(aulas.getdiaSemana(), aulas.getHora(), aulas.getNome(), aulas.getDuracao(), aulas.getGastoCalorico(), aulas.getLocalAtividade(), aulas.getNickname(), aulas.getNumFuncionario(), aulas.getFigura(),aulas.getDescricaoBreve(), aulas.getCode(), aulas.getLotacaoTotal(), aulas.getObservacoes());
					sextaFeira.add(listClasses);
					listDataChild.put("Sexta-Feira", sextaFeira);
				} else if (Integer.parseInt(aulas.getdiaSemana()) == 5) {
					for (String s : listDataHeader) {
						if (s.equals("Sábado")) {
							verifica = true;
						}
					}
					if (!verifica) {
						listDataHeader.add("Sábado");
					}
					listClasses = new ListViewItemClasses(aulas.getdiaSemana(), aulas.getHora(), aulas.getNome(), aulas.getDuracao(), aulas.getGastoCalorico(), aulas.getLocalAtividade(), aulas.getNickname(), aulas.getNumFuncionario(), aulas.getFigura(),aulas.getDescricaoBreve(), aulas.getCode(), aulas.getLotacaoTotal(), aulas.getObservacoes());
					sabado.add(listClasses);
					listDataChild.put("Sábado", sabado);
				} else if (Integer.parseInt(aulas.getdiaSemana()) == 6) {
					for (String s : listDataHeader) {
						if (s.equals("Domingo")) {
							verifica = true;
						}
					}
					if (!verifica) {
						listDataHeader.add("Domingo");
					}
					listClasses = new ListViewItemClasses(aulas.getdiaSemana(), aulas.getHora(), aulas.getNome(), aulas.getDuracao(), aulas.getGastoCalorico(), aulas.getLocalAtividade(), aulas.getNickname(), aulas.getNumFuncionario(), aulas.getFigura(),aulas.getDescricaoBreve(), aulas.getCode(), aulas.getLotacaoTotal(), aulas.getObservacoes());
					domingo.add(listClasses);
					listDataChild.put("Domingo", domingo);
				}
			}

			// Local adapter; the field of the same name is not assigned here.
			CustomExpandableListViewTrainingClassesAdapter listAdapter = new CustomExpandableListViewTrainingClassesAdapter(this, listDataHeader, listDataChild);
			expandableListExercisesListView.setAdapter(listAdapter);

			// Every day starts expanded, so all classes are visible without tapping.
			for(int j = 0; j < listAdapter.getGroupCount(); j++){
				expandableListExercisesListView.expandGroup(j);
			}
		} else {
			String axuCampos1 = "", axuCampos2 = "", axuMaquina = "", axuObservacoes = "", axuDisC = "", axuFreqC = "", axuCalC = "", axuCargaE = "", axuRepetTF = "", axuCargaRmM = "";
			// Each exercise's runtime class name picks which fields it shows. The auxiliary
			// strings are reset on every pass, so values from one exercise never leak into the
			// next.
			while (i < listExercises.size()) {
				SubPlanoTreino exercicio = listExercises.get(i); //getting all the informatio's of an exercise
				axuCampos1 = "";
				axuCampos2 = "";
				axuMaquina = "";
				axuObservacoes = "";
				axuDisC = "";
				axuFreqC = "";
				axuCalC = "";
				axuCargaE = "";
				axuRepetTF = "";
				axuCargaRmM = "";
				String[][] labels = null;
				if (exercicio.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) { //CASE IS A FUNCTIONAL TRAINNING
					TreinoFuncional exe = (TreinoFuncional) exercicio;
					axuCampos1 += "Séries: " + exe.getSeries();
					axuCampos1 += "\nCarga: " + exe.getCarga();
					axuCampos1 += "\nTempo: " + exe.getTempo();
					axuCampos2 += "Repetições: " + exe.getRepeticoes();
					axuCampos2 += "\nIntervalo: " + exe.getIntervalo();
					// Functional training has five label rows, and cardio and strength four each.
					// Alongamentos leaves labels null and fills only the two text columns.
					labels = new String[5][2];
					labels[0][0] = "Séries: ";
					labels[0][1] = exe.getSeries();
					labels[1][0] = "Repetições: ";
					labels[1][1] = exe.getRepeticoes();
					labels[2][0] = "Carga: ";
					labels[2][1] = exe.getCarga();
					labels[3][0] = "Intervalo: ";
					labels[3][1] = exe.getIntervalo();
					labels[4][0] = "Tempo: ";
					labels[4][1] = exe.getTempo();
					axuCargaE = exe.getRegCarga();
					axuRepetTF = exe.getRegRepeticoes();
				}
				if (exercicio.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")) { //CASE IS A CARDIO FITNESS
					CardioFitness exe = (CardioFitness) exercicio;
					axuCampos1 += "Velocidade: " + exe.getVelocidade();
					axuCampos1 += "\nInclinação/Nível: " + exe.getInclinacaoNivel();
					axuCampos2 += "Tempo: " + exe.getTempo();
					axuCampos2 += "\nF.C.: " + exe.getFCT();
					labels = new String[4][2];
					labels[0][0] = "Velocidade: ";
					labels[0][1] = exe.getVelocidade();
					labels[1][0] = "Tempo: ";
					labels[1][1] = exe.getTempo();
					labels[2][0] = "Inclinação/Nível: ";
					labels[2][1] = exe.getInclinacaoNivel();
					labels[3][0] = "F.C.: ";
					labels[3][1] = exe.getFCT();
					axuDisC = exe.getRegDistancia();
					axuFreqC = exe.getRegFrequenciaCardiaca();
					axuCalC = exe.getRegCalorias();
				}
				if (exercicio.getClass().getSimpleName().equalsIgnoreCase("Musculacao")) { //CASE IS A MUSCULACAO
					Musculacao exe = (Musculacao) exercicio;
					// Machine number "0" means no machine, so the line is left out.
					if (!exe.getNumeroMaquina().equals("0"))
						axuMaquina += "Máquina Nº: " + exe.getNumeroMaquina();
					axuCampos1 += "Séries: " + exe.getSeries();
					axuCampos1 += "\nCarga: " + exe.getCarga();
					axuCampos2 += "Repetições: " + exe.getRepeticoes();
					axuCampos2 += "\nIntervalo: " + exe.getIntervalo();
					labels = new String[4][2];
					labels[0][0] = "Séries: ";
					labels[0][1] = exe.getSeries();
					labels[1][0] = "Repetições: ";
					labels[1][1] = exe.getRepeticoes();
					labels[2][0] = "Carga: ";
					labels[2][1] = exe.getCarga();
					labels[3][0] = "Intervalo: ";
					labels[3][1] = exe.getIntervalo();
					axuCargaE = exe.getRegCarga();
					axuCargaRmM = exe.getRegCargaRM();
				}
				if (exercicio.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")) { //CASE IS A ALONGAMENTOS
					Alongamentos exe = (Alongamentos) exercicio;
					axuCampos1 += "Séries: " + exe.getSeries();
					axuCampos2 += "Tempo: " + exe.getTempo();
				}
				// An observation of "-" counts as empty.
				if (!exercicio.getObservacoes().isEmpty() && !exercicio.getObservacoes().equalsIgnoreCase("-"))
					axuObservacoes += exercicio.getObservacoes();
				ListViewItem listViewItem = new ListViewItem(exercicio.getImageExercise(), exercicio.getNome(), axuMaquina, axuCampos1, axuCampos2, axuObservacoes, exercicio.getSequencia(), exercicio.getClass().getSimpleName(), exercicio.getPlano(), axuCargaE, axuRepetTF, axuCargaRmM, axuDisC, axuCalC, axuFreqC, exercicio.getLastRecord());
				listViewItem.labels = labels;
				listViewItem.videoLink = exercicio.getVideo();
				listViewItem.finalizado = exercicio.getFinalizado();
				listViewItem.datafinalizado = exercicio.getDatafinalizado();
				listViewItem.subPlanoTreino = exercicio;
				items.add(listViewItem);//ADD THE ITEM CREATED TO EACH VALUE IN THE ITEMS
				i++;
				// Exercises whose image has not loaded yet get an observer that puts the image
				// into the row when the exercise notifies.
				if (exercicio.getImageExercise() == null) {
					ExercicioObserver bo = new ExercicioObserver(exercicio);
					exercicio.addObserver(bo);
					countImg++;
				}
			}
		}
		// Built in both branches; for 'Z' the items list is empty, so the hidden exercise list
		// gets an empty adapter.
		adapter = new CustomListViewExercisesAdapter(this, items, id_planoTreino, Integer.parseInt(numSocio)); //CREATING THE ADAPTER TO SHOW EACH ITEM LISTELEMENT IN A LINE ITEM
		listViewExercises.setAdapter(adapter);
		updateFinalizados();
		listViewExercises.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		  @Override
		  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			  RelativeLayout itemRelativeLayoutExercisesClosed = view.findViewById(R.id.itemRelativeLayoutExercisesClosed);

			  // Opens the exercise screen only when the collapsed layout is hidden. Sequence and
			  // type are read from TextViews in the row view, not from items.
			  if (itemRelativeLayoutExercisesClosed.getVisibility() != View.VISIBLE) {
				  TextView textViewSeq = view.findViewById(R.id.itemTextViewSequence);
				  String selectedValueSequence = textViewSeq.getText().toString();
				  TextView textViewTypePlan = view.findViewById(R.id.itemTextViewTypePlan);
				  String selectedTypePlan = textViewTypePlan.getText().toString();

				  Intent mainActivityIntent = new Intent(getApplicationContext(), VirtualGymMainActivity.class);
				  mainActivityIntent.putExtra("numSocio", numSocio);
				  mainActivityIntent.putExtra("resultTypePlan", selectedTypePlan);
				  mainActivityIntent.putExtra("resultFromExercises", selectedValueSequence);
				  mainActivityIntent.putExtra("resultPlan", plano); //Plano que contem o exercicio
				  mainActivityIntent.putExtra("id_planoTreino", id_planoTreino);

				  VirtualGymListExercisesActivity.this.startActivity(mainActivityIntent);
			  }
		  }
		});
	}

	/**
	 * Counts finished rows of the current list for the footer; with 3 of 8 done it shows "3/8".
	 */
	@Override
	public void updateFinalizados() {
		nFinalizados = 0;
		nTotal = 0;

		for (ListViewItem item : items) {
			if (item.finalizado) {
				nFinalizados++;
			}
			nTotal++;
		}

		exerciciosFinalizadosTextView.setText("Exercícios finalizados: " + nFinalizados + "/" + nTotal);
	}

	/**
	 * An open plan offers "finalize"; a closed or never-started one offers "new training".
	 */
	public void updateFinalize(){
		if (isFinalize()){
			novoTreinoTextView.setVisibility(View.VISIBLE);
			finalizarTreinoTextView.setVisibility(View.GONE);
		}
		else {
			novoTreinoTextView.setVisibility(View.GONE);
			finalizarTreinoTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A plan is open while its letter, as a one-character string, is in the loader's static list.
	 */
	public boolean isFinalize() {
		return !TrainingPlanLoader.openPlans.contains(String.valueOf(plano));
	}

	/**
	 * Opens data entry for functional, strength or cardio rows. Any other type returns without
	 * opening a screen.
	 */
	@Override
	public void registTrainingData(ListViewItem item) { //THIS FUNCTION WILL OPEN A NEW DIALOG TO CAN REGIST PERSONAL TRAINNING DATA
		Intent insertDataScreen = new Intent(getApplicationContext(), VirtualGymInsertDataActivity.class);
		insertDataScreen.putExtra("nomeExercicio", item.title);
		insertDataScreen.putExtra("id_planoTreino", id_planoTreino);
		// The exercise id is looked up by title and sent only when the lookup finds one.
		String idExercicio = planoTreino.receberIdExerciciosPorNome(item.title);
		if (idExercicio != null) {
			insertDataScreen.putExtra("idExercicio", idExercicio);
		}
		insertDataScreen.putExtra("numSocio", numSocio);
		switch (item.typePlan) {
		case "TreinoFuncional": {
			insertDataScreen.putExtra("tipoPlanoTreino", "TREINO FUNCIONAL");
			break;
		}
		case "Musculacao": {
			insertDataScreen.putExtra("tipoPlanoTreino", "MUSCULAÇÃO");
			break;
		}
		case "CardioFitness": {
			insertDataScreen.putExtra("tipoPlanoTreino", "CARDIO FITNESS");
			break;
		}
		default: {
			return;
		}
		}
		char plano = item.plano;
		String sequence = item.sequence;
		insertDataScreen.putExtra("plano", plano);
		insertDataScreen.putExtra("sequence", sequence);
		startActivityForResult(insertDataScreen, 1); // call the intent, returning object
	}

	// Back from data entry (registTrainingData) with new records: the plan reloads to show them
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) loadTrainingPlan();
	}

	@Override
	public void showAlertDialogMessage(String title, String message) { //FUNCTION TO OPEN AN DIALOG MESSAGE
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		android.app.AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public ArrayList<String> getOpenPlans() {
		// Returns the loader's static list itself, so changes made through it also change
		// isFinalize.
		return TrainingPlanLoader.openPlans;
	}

	/**
	 * Puts a late-loading exercise image into the matching rows and redraws the list.
	 */
	public class ExercicioObserver implements Observer{
		private SubPlanoTreino exec;

		ExercicioObserver(SubPlanoTreino exec){
			this.exec = exec;
		}

		@Override
		public void update(Observable o, Object obg) {
			// Rows are matched by title, so every row with the same exercise name gets the image.
			for (ListViewItem i : items){
				if (i.title.equals(exec.getNome())){
					i.image = exec.getImageExercise();
				}
			}
			if (adapter != null){
				adapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * A result of 1 means the token was renewed: the pending request (1 start, 2 finalize, 3
	 * preview) runs again. Any other result logs out by dropping the plan singleton and the saved
	 * password, then opening the login screen.
	 */
	@Override
	public void onTokenChange(Integer res) {
		if (res == 1) {
			if (requestToReload != null) {
				if (requestToReload == 1) {
					startTrainingPlanRequest();
				}
				if (requestToReload == 2) {
					finalizeTrainingPlanRequestAux();
				}
				if (requestToReload == 3) {
					getPreview();
				}
			}
			// Cleared after the replay, so a later renewal does not send the same request again.
			this.requestToReload = null;
		} else {
			//Procedimento para deslogar o utilizador;
			ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
			planoTreino.removeSingletonInstance();
			SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
			prefs.edit().remove("password").commit();

			Intent loginScreen = new Intent(getApplicationContext(),VirtualGymMainLoginActivity.class);
			loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginScreen);
			// Closes this screen so it does not stay under the login screen.
			finish();
		}
	}
}
