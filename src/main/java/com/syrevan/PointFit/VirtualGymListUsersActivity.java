/*
 * Shows the clients of the signed-in employee for the currently selected gym as a searchable list,
 * with a per-client action menu that opens the task editor, training-plan screens, physical
 * evaluations and inquiry forms. getAllUsers fetches users, inquiry types and manager types with a
 * bearer token and turns the response into ListViewItem rows. addAdapterToListView then binds the
 * rows and wires the item-click and search listeners. The two buttons act as tabs that narrow the
 * adapter to all clients or to the employee's own clients. When a response carries a non-2xx
 * status, the request registers for a token refresh and records a code in requestToReload so that
 * onTokenChange can repeat the same request. The selected gym, the token and the enabled modules
 * are all read from the "com.ovg_manager" shared preferences, which other screens also write.
 */
package com.syrevan.PointFit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.CustomListViewUsersAdapter;
import com.syrevan.PointFit.library.Filtro;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.LoginUtilities;
import com.syrevan.PointFit.library.ManagerUtilities;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that a rejected request can be repeated after the token is
 * regenerated, and ManagerUtilities.Observer to receive choices from the manager dialogs; of those
 * callbacks only genericOperation acts.
 */
@SuppressWarnings("deprecation")
public class VirtualGymListUsersActivity extends Fragment implements TokenObserver, ManagerUtilities.Observer {

	private Handler mHandler = new Handler();

	ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
	private Button botaoClube, botaoProf; // Botoes para simular os separadores
											// Clubes e Clientes
	private String nickname;
	SharedPreferences prefs;
	private ProgressDialog progressDialog;
	private EditText inputSearch;
	View rootView;

	CustomListViewUsersAdapter adapter;

	private ListView listViewUsers;
	StringBuilder planos;

	TextView textViewNumSocio;
	TextView textViewNumSocio2;
	TextView textViewNome;
	TextView textViewDateEntry;
	TextView textViewDateBorn;
	TextView textViewEmail;
	TextView textViewGenre;
	TextView textViewIdPlanoTreino;
	TextView textViewNumEsquema;

	private String email;
	private String telefone;
	private String statusApp;

	/**
	 * Scope passed to adapter.filter. It holds the nickname right after a new adapter is created,
	 * then "ALLCLIENTS" or "MYCLIENTS" once either tab button has been clicked.
	 */
	private String ClientFilter;

	ImageView imageViewPhoto;
	private int countHttpResponses = 0;

	/**
	 * Taken from the server's canUpdateManagers flag (1 means true) on each load and handed to
	 * every new adapter.
	 */
	private boolean canUpdateManagers = false;
	/**
	 * Gym names offered by the gym chooser. onCreateOptionsMenu replaces the list from the
	 * "listOfGyms" preference, and currentGymIndex indexes into it.
	 */
	private ArrayList<String> spinnerArray = new ArrayList<String>();
	private int currentGymIndex = 0;
	private int idGinasio = 0;

	/**
	 * Used only by getAllUsers. A new dialog is created only when none is showing, so overlapping
	 * loads do not stack dialogs.
	 */
	public ProgressDialog progressDialog2;
	
	/**
	 * Inquiry type descriptions, static and shared by every instance, filled from the first
	 * user-list response that finds the list empty. extraOptionsMap maps each description to its
	 * idTipoQuestionario; a repeated description appears twice in the list but keeps only the last
	 * id in the map.
	 */
	public static ArrayList<String> extraOptions;
    public static HashMap<String, Integer> extraOptionsMap;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.list_users_listview, container, false);

		// run this for tablets
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			// On large screens in portrait, or smaller screens in landscape, the bare layout is
			// returned with nothing wired. prefs then stays null, which onResume checks before
			// doing anything.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				return rootView;
		} else {
			// run this for mobiles
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				return rootView;
		}

		// Needed for onCreateOptionsMenu to be called, which is where spinnerArray and the default
		// gym are set.
		setHasOptionsMenu(true);

		// Must run before the button labels below, because it looks up the buttons, the list, the
		// search field and prefs.
		importarAssets(rootView);

		// to force layout of buttons
		botaoClube.setText(getString(R.string.VirtualGymListUsersActivity_6) + "0)");
		botaoProf.setText(getString(R.string.me_label) + " (0)");

		// get nickname for tab
		SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		// Used later as the "my clients" tab label and as the initial filter scope.
		this.nickname = prefs.getString("nickname", "");

		((MainActivity) getActivity()).setActionBarTitle("Clientes");

		// Fill content when data is loaded
		getAllUserOfEmployee();

		// refresh
		Button refresh = (Button) rootView.findViewById(R.id.buttonRefresh);
		// Clears the search rather than reloading from the server. statusSearchCanceled is set
		// first so that the resulting text change filters at once instead of waiting for the
		// debounce timer.
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				statusSearchCanceled = true;
				inputSearch.setText("");
				hideKeyboard();
			}
		});

		// Ocultar o teclado no inicio
		hideKeyboard();

		// Evento click do botao Clubes
		botaoClube.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recolors the tabs and reapplies the current search text with the all-clients
				// scope. A numeric text filters by member number (mode 0), any other text filters
				// by name (mode 1). Exceptions, for example when no adapter exists yet, are
				// swallowed.
				try {
					botaoProf.setBackgroundResource(R.color.blackColor);
					botaoClube.setBackgroundResource(R.color.gymColor);
					ClientFilter = "ALLCLIENTS";

					if (isValidInteger(inputSearch.getText().toString())) {
						String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
						adapter.filter(text, 0, ClientFilter);
					} else {
						String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
						adapter.filter(text, 1, ClientFilter);
					}
				} catch (Exception ex) {
				}
			}

		});

		// Evento click do botao Clientes
		botaoProf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Same as the clubs tab but with the "MYCLIENTS" scope. getAllUsers calls
				// performClick on one of the two tabs after each load.
				try {
					botaoProf.setBackgroundResource(R.color.gymColor);
					botaoClube.setBackgroundResource(R.color.blackColor);
					ClientFilter = "MYCLIENTS";

					if (isValidInteger(inputSearch.getText().toString())) {
						String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
						adapter.filter(text, 0, ClientFilter);
					} else {
						String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
						adapter.filter(text, 1, ClientFilter);
					}

				} catch (Exception ex) {
				}
			}
		});

		return rootView;

	}
	
	/**
	 * Loads the task types the employee may use at the current gym into the static lists of
	 * VirtualGymTaskEditorActivity. If openAddTaskOnSucess is set, it then opens the task editor.
	 * A response with a non-2xx status triggers a token refresh and a retry through onTokenChange
	 * with code 5.
	 */
	public void getAllMobileFilters(){
		
		// Reuses the dialog while it is still showing, so a retry after a token refresh keeps a
		// single dialog.
		if(progressDialog == null)
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.VirtualGymListUsersActivity_1));
		else if (!progressDialog.isShowing())
			progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.VirtualGymListUsersActivity_1));
		
		RequestParams params = new RequestParams();
		
		String nomeGinasio = prefs.getString("ginasioActual", "");		
		// The gym id is stored under a preference key equal to the gym name held in
		// "ginasioActual"; an unknown gym sends an empty id.
		String idGinasio = prefs.getString(nomeGinasio, "");
		
		params.put("fk_idGinasio", idGinasio);
		
		params.put("numFuncionario", prefs.getString("numFuncionario", ""));
		
    		// get the access token
    		RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		
		RestClient.get("apiTasks.php?method=getAllTaskTypeByEmployee", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

                try {
                    JSONObject data = new JSONObject(stringResponse);
					// A status field outside 200..299 in the body means the token was rejected.
					// Returning here skips parsing and leaves the dialog showing; the dialog is
					// passed to the token generator.
					if(data.has("status")
							&& (data.getInt("status") < 200 || data.getInt("status") > 299)){
						// try to regenarate accessToken
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						mAccessTokenUtilities.registerObserver(VirtualGymListUsersActivity.this);
						requestToReload = 5;
						((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
						return;
					}
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Make JSONObject data
                    JSONObject data = new JSONObject(stringResponse);

                    // The static lists are emptied or created before res is checked. After any
                    // response that parses, the lists are therefore non-null even when res is not
                    // 1, and showOptionsMenu treats the task types as loaded.
                    Integer res = data.getInt("successGetAllTaskTypeByEmployee");
					if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
						VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
						VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
					} else {
						VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<VirtualGymTaskEditorActivity.TipoTarefa>();
						VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<String>();
					}
                    if (res == 1) {
                        JSONArray jarray = data.getJSONArray("getAllTaskTypeByEmployee");
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject filtro_recebido = jarray.getJSONObject(i);

                            Integer id = filtro_recebido.getInt("idTipoTarefa");
                            String desc = filtro_recebido.getString("descricao");

                            Filtro state = new Filtro(id, desc, true);

                            // The permission flags are copied through a Filtro into the
                            // TipoTarefa. podeReabrir is read but not passed to TipoTarefa.
                            state.addTask = filtro_recebido.getInt("podeCriar");
                            state.editTaskHour = filtro_recebido.getInt("podeEditar");
							state.editTaskEmp = filtro_recebido.getInt("podeEditarResponsavel");
							state.cancelTask = filtro_recebido.getInt("podeCancelar");
	                        state.reopenTask = filtro_recebido.getInt("podeReabrir");

							// Allowed durations for this task type, copied in server order.
							JSONArray duracoesAux = filtro_recebido.getJSONArray("duracoes");
							ArrayList<Integer> duracoes = new ArrayList<>();
							for(int j = 0; j < duracoesAux.length(); j++)
								duracoes.add(duracoesAux.getInt(j));

	                        VirtualGymTaskEditorActivity.todosTiposTarefas.add(new VirtualGymTaskEditorActivity.TipoTarefa(id, desc, filtro_recebido.getInt("showDateTime"),
					                        state.addTask, state.editTaskHour, state.editTaskEmp, state.cancelTask, duracoes));
	                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add(desc);

							// addTask clears openAddTaskOnSucess, so the editor opens at most once
							// per response. It opens right after the first type is added, and the
							// remaining types are appended to the same static lists afterwards.
							if(openAddTaskOnSucess)
								addTask();
							progressDialog.dismiss();

	                    }
                        progressDialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }

            }
            // On a network failure openAddTaskOnSucess stays set, so a later successful load would
            // still open the editor.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
            }
        });
        
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// The menu defines the refresh item and the gym chooser item used by
		// onOptionsItemSelected.
		getActivity().getMenuInflater().inflate(R.menu.users_menu, menu);

		// multiple gym selection
		ArrayList<String> gyms = new ArrayList<String>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));
		MenuItem item = menu.findItem(R.id.calendartype_filter);
		// The gym chooser is shown only when more than one gym is listed.
		if (gyms.size() > 1)
			item.setVisible(true);
		else
			item.setVisible(false);

		SharedPreferences.Editor editorPrefs = prefs.edit();
		// With no gym chosen yet, the first listed gym becomes current, which lets getAllUsers
		// pass its empty-gym check.
		if (prefs.getString("ginasioActual", "").equals("")) {

			editorPrefs.putString("ginasioActual", gyms.get(0));
			editorPrefs.apply();
		}

		spinnerArray = gyms;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.refreshItem:
				// Reloads from the server without checking the search text, unlike
				// getAllUserOfEmployee.
				getAllUsers();
				return true;

			case R.id.calendartype_filter:
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.choose_gym_users)).setItems(spinnerArray.toArray(new CharSequence[spinnerArray.size()]), new DialogInterface.OnClickListener() {
					@SuppressLint("SetTextI18n")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chosen index is stored in currentGymIndex before the gym is saved as
						// "ginasioActual".
						currentGymIndex = which;

						// Task types are per gym, so they are dropped here. showOptionsMenu then
						// fetches them again through getAllMobileFilters before opening the
						// editor.
						VirtualGymTaskEditorActivity.todosTiposTarefas = null;
						VirtualGymTaskEditorActivity.todosTiposTarefasDescs = null;

						SharedPreferences.Editor editorPrefs = prefs.edit();
						editorPrefs.putString("ginasioActual", spinnerArray.get(currentGymIndex));
						editorPrefs.apply();

						String ginasioAtual = spinnerArray.get(currentGymIndex);

						showClubInTitle(ginasioAtual);

						// Reloads only when the search field is empty; see getAllUserOfEmployee.
						getAllUserOfEmployee();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Any failure is caught and printed, for example when no view has focus and getCurrentFocus
	 * returns null.
	 */
	private void hideKeyboard() {
		// Ocultar o teclado
		try {

			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

			if (inputManager.isAcceptingText()) {
				inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// prefs is null when onCreateView returned early, since importarAssets never ran.
		if (prefs == null)
			return;

		// gets the name changes
		MainActivity ma = ((MainActivity) getActivity());
		// The same observer on every resume (the subject keeps it once); it triggers a reload
		// whenever the shared name changes to a String.
		ma.ms.addObserver(nob);

		// The title is refreshed on each resume because another screen may have changed the
		// current gym.
		String ginasioAtual = prefs.getString("ginasioActual", "");

		showClubInTitle(ginasioAtual);

		// One-shot request from other screens: a single reload, then the flag is cleared.
		if (reloadOnResume)
			getAllUsers();
		reloadOnResume = false;

	}

	/**
	 * Reloads only when the search box is empty, so an active search is not discarded. If reading
	 * the field throws, the list is cleared and reloaded anyway.
	 */
	public void getAllUserOfEmployee() {

		try {
			if (inputSearch.getText().toString().isEmpty()) {
				listViewUsers.setAdapter(null);
				getAllUsers();
			}
		} catch (Exception ex) {
			listViewUsers.setAdapter(null);
			getAllUsers();
			ex.printStackTrace();
		}

	}

	/**
	 * One list row, holding server values as strings. hasApp and telefone are assigned after
	 * construction.
	 */
	public class ListViewItem {

		public String hasApp;
		public String statusApp;
		public String telefone;
		public String image;
		public String name;
		public String numSocio;
		public String dataInscricao;
		public String email;
		public String dataNascimento;
		public String sexo;
		public String id_planoTreino;
		public String numEsquema;
		public String ratio;
		public String countDays;
		public String nickname;
		public String codRegisto;

		/**
		 * A value of 1 counts the client toward the "my clients" tab label in getAllUsers.
		 */
		public Integer pertenceMinhaCarteira;

		/**
		 * Manager type label mapped to the manager's nickname. The HashMap has no order; display
		 * order comes from CustomListViewUsersAdapter.managerOrder.
		 */
		public HashMap<String, String> managers;

		/**
		 * hasApp and telefone are set after construction.
		 */
		public ListViewItem(String image, String name, String numSocio, String dataInscricao, String email, String dataNascimento, String sexo, String id_planoTreino, String numEsquema, String ratio, String countDays, String nickname, String codRegisto, Integer pertenceMinhaCarteira) {
			this.image = image;
			this.name = name;
			this.numSocio = numSocio;
			this.dataInscricao = dataInscricao;
			this.email = email;
			this.dataNascimento = dataNascimento;
			this.sexo = sexo;
			this.id_planoTreino = id_planoTreino;
			this.numEsquema = numEsquema;
			this.ratio = ratio;
			this.countDays = countDays;
			this.nickname = nickname;
			this.codRegisto = codRegisto;

			this.pertenceMinhaCarteira = pertenceMinhaCarteira;

			this.managers = new HashMap<String, String>();
		}

		/**
		 * A repeated type overwrites the earlier nickname.
		 */
		public void addManager(String type, String nickname) {
			this.managers.put(type, nickname);
		}

	}

	public void addAdapterToListView(List<ListViewItem> items) {

		// The scope starts as the nickname; the tab click that follows in getAllUsers replaces it
		// with a fixed scope.
		ClientFilter = nickname;

		// adapter para a ListView
		adapter = new CustomListViewUsersAdapter(getActivity(), items, this);
		// Must be set before setAdapter so that the first rows are drawn with the right
		// permission.
		adapter.setCanUpdateManagers(canUpdateManagers);
		listViewUsers.setAdapter(adapter);

		listViewUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's text views are kept in fields because showOptionsMenu and
				// genericOperation read the selected client's data from them after the dialog
				// closes.
				textViewNumSocio = (TextView) view.findViewById(R.id.itemTextViewNumSocio);
				textViewNumSocio2 = (TextView) view.findViewById(R.id.itemTextViewNumSocio2);
				textViewNome = (TextView) view.findViewById(R.id.itemTextViewNome);
				textViewDateEntry = (TextView) view.findViewById(R.id.itemTextViewDataInscricao);
				textViewEmail = (TextView) view.findViewById(R.id.itemTextViewEmail);
				textViewDateBorn = (TextView) view.findViewById(R.id.itemTextViewDataNascimento);
				textViewGenre = (TextView) view.findViewById(R.id.itemTextViewSexo);
				textViewIdPlanoTreino = (TextView) view.findViewById(R.id.itemTextViewIdPlanoTreino);
				textViewNumEsquema = (TextView) view.findViewById(R.id.itemTextViewNumEsquema);
				imageViewPhoto = (ImageView) view.findViewById(R.id.itemImageViewExercise);

				SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
				Gson gson = new Gson();

				// "arrayModulos" is a JSON string array of enabled module ids. Module "2" enables
				// the per-client menu; without it a click does nothing.
				String jsonText = prefs.getString("arrayModulos", null);
				String[] textModulo = gson.fromJson(jsonText, String[].class);

				boolean canShowOptionsMenu = false;
				for (String s : textModulo) {
					if (s.equals("2"))
						canShowOptionsMenu = true;
				}

				if (canShowOptionsMenu) {

					// Rows whose name is "Protegido" get a menu with only a cancel entry.
					if (textViewNome.getText().toString().equals("Protegido")) {
						showOptionsMenuBlocked();

					} else {
						showOptionsMenu();
					}


				}

			}
		});

		// pesquisa
		inputSearch.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// IF THE PRESSED KEY IS ENTER
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					// Close the keyboard
					hideKeyboard();
					// Enter filters immediately and cancels any pending debounced filter, so the
					// same text is not filtered twice.
					filter();
					stopDisconnectTimer();
					return true;
				}
				return false;
			}
		});

		// Definir a acao ao alterar o texto do campo de textos
		inputSearch.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			}

			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			public void afterTextChanged(Editable arg0) {

				// After the refresh button clears the text, the filter runs at once. Otherwise it
				// is delayed by resetDisconnectTimer.
				if (statusSearchCanceled) {
					filter();
					stopDisconnectTimer();
				} else {
					resetDisconnectTimer();
				}

				// Reset on every change, so only the first change after a refresh skips the delay.
				statusSearchCanceled = false;
			}
		});

	}

	/**
	 * Picks the filter mode from the text: "123" filters by member number (mode 0), "ana" filters
	 * by name (mode 1). The lower-cased text and the current ClientFilter are passed to the
	 * adapter.
	 */
	private void filter() {
		// definir o filtro
		if (isValidInteger(inputSearch.getText().toString())) {
			// Filtro por numSocio
			String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
			adapter.filter(text, 0, ClientFilter);
		} else {
			// Filtro por nome
			String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
			adapter.filter(text, 1, ClientFilter);
		}
	}

	/**
	 * One-shot flag set by the refresh button and consumed by afterTextChanged.
	 */
	boolean statusSearchCanceled = false;

	private Handler searchHandler = new Handler();

	private Runnable searchCallback = new Runnable() {
		@Override
		public void run() {
			filter();
		}
	};

	/**
	 * Debounce: each keystroke cancels the pending filter and schedules a new one 1000 ms later.
	 * Typing "ana" with keys less than a second apart filters once, one second after the last key.
	 */
	public void resetDisconnectTimer() {
		searchHandler.removeCallbacks(searchCallback);
		searchHandler.postDelayed(searchCallback, 1000);
	}

	/**
	 * Cancels a pending debounced filter without scheduling a new one.
	 */
	public void stopDisconnectTimer() {
		searchHandler.removeCallbacks(searchCallback);
	}

	/**
	 * Returns true only when Integer.valueOf accepts the text. "42" and "-5" pass; "", "4a" and
	 * "99999999999" (beyond int range) fail, so those fall back to the name filter.
	 */
	public static Boolean isValidInteger(String value) {
		try {
			Integer val = Integer.valueOf(value);
			return val != null ? true : false;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Pending state for opening the task editor once getAllMobileFilters has loaded the task
	 * types; numSocio is the client to preselect.
	 */
	boolean openAddTaskOnSucess = false;
	Integer numSocio = null;

	/**
	 * Opens the editor in create mode and passes the pending client number if one is set. It then
	 * clears both pending fields so that a later type load does not reopen it.
	 */
	public void addTask(){
		Intent newActivity = new Intent(getContext(), VirtualGymTaskEditorActivity.class);
		newActivity.putExtra("edit", false);
		if(numSocio != null)
			newActivity.putExtra("numSocio", numSocio);
		startActivity(newActivity);
		openAddTaskOnSucess = false;
		numSocio = null;
	}

	/**
	 * Builds the action list for the selected client from the enabled modules and the inquiry
	 * settings, then dispatches a click by comparing the clicked label with each string resource.
	 */
	private void showOptionsMenu() {

		Gson gson = new Gson();

		String jsonText = prefs.getString("arrayModulos", null);
		String[] textModulo = gson.fromJson(jsonText, String[].class);

		// Module "5" adds the ManagerUtilities_13 entry, which opens the task editor.
		boolean hasRetention = false;
		for (String s : textModulo) {
			if (s.equals("5"))
				hasRetention = true;
		}

		final CharSequence[] items;

		// With newInquiry, the inquiry type descriptions replace the ManagerUtilities_11 entry.
		// For example, with retention and 2 extra types the array has 4 + 2 + 1 = 7 slots, and the
		// cancel label lands at index 6.
		if (LoginUtilities.newInquiry) {
			if(hasRetention) {
				items = new CharSequence[5 + extraOptions.size()];
				items[0] = getString(R.string.ManagerUtilities_13);
				items[1] = getString(R.string.ManagerUtilities_14);
				items[2] = getString(R.string.ManagerUtilities_9);
				items[3] = getString(R.string.ManagerUtilities_10);

				int i = 4;
				for(String s : extraOptions) {
					items[i] = s;
					i++;
				}

				items[i] = getString(R.string.cancel_label);
			} else {
				items = new CharSequence[4 + extraOptions.size()];
				items[0] = getString(R.string.ManagerUtilities_14);
				items[1] = getString(R.string.ManagerUtilities_9);
				items[2] = getString(R.string.ManagerUtilities_10);

				int i = 3;
				for(String s : extraOptions) {
					items[i] = s;
					i++;
				}

				items[i] = getString(R.string.cancel_label);
			}
		} else {
			if (hasRetention) {
				items = new CharSequence[]{getString(R.string.ManagerUtilities_13), getString(R.string.ManagerUtilities_14),
						getString(R.string.ManagerUtilities_9), getString(R.string.ManagerUtilities_10),
						getString(R.string.ManagerUtilities_11), getString(R.string.cancel_label)};
			} else {
				items = new CharSequence[]{getString(R.string.ManagerUtilities_14),
						getString(R.string.ManagerUtilities_9), getString(R.string.ManagerUtilities_10),
						getString(R.string.ManagerUtilities_11), getString(R.string.cancel_label)};
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
		builder.setTitle(getString(R.string.VirtualGymListUsersActivity_3) + textViewNumSocio2.getText().toString());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals(getString(R.string.ManagerUtilities_13))) {

					// The member number is parsed from the row text. The editor opens directly
					// only when the task types are already loaded; otherwise they are fetched
					// first and addTask runs from the response.
					numSocio = Integer.parseInt(textViewNumSocio.getText().toString());
					if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null)
						addTask();
					else {
						openAddTaskOnSucess = true;
						getAllMobileFilters();
					}

				} else if (items[item].equals(getString(R.string.ManagerUtilities_9))) {

					Intent trainingPlanHistoryActivity = new Intent(getActivity().getApplicationContext(), VirtualGymTrainingPlanHistoryActivity.class);

					trainingPlanHistoryActivity.putExtra("numSocio", textViewNumSocio.getText().toString());
					trainingPlanHistoryActivity.putExtra("numEsquema", textViewNumEsquema.getText().toString());
					trainingPlanHistoryActivity.putExtra("id_planoTreino", textViewIdPlanoTreino.getText().toString());

					startActivity(trainingPlanHistoryActivity);

				} else if (items[item].equals(getString(R.string.ManagerUtilities_14))) {

					LayoutInflater inflater = LayoutInflater.from(getActivity());
					ManagerUtilities managerUtilities = new ManagerUtilities(getContext(), inflater, VirtualGymListUsersActivity.this);

					// Starts a training plan for the client through ManagerUtilities, with this
					// fragment as the observer receiving its callbacks.
					managerUtilities.startTrainningPlan(Integer.parseInt(textViewNumSocio.getText().toString()), "");

				} else if (items[item].equals(getString(R.string.ManagerUtilities_10))) {

					Intent physicalEvaluationActivity = new Intent(getActivity().getApplicationContext(), VirtualGymPhysicalEvaluationActivity.class);

					physicalEvaluationActivity.putExtra("numSocio", textViewNumSocio.getText().toString());
					physicalEvaluationActivity.putExtra("sex", textViewGenre.getText().toString());

					startActivity(physicalEvaluationActivity);

				} else if (items[item].equals(getString(R.string.ManagerUtilities_11)) && !LoginUtilities.newInquiry) {

					Intent fichaAnamneseActivity = new Intent(getActivity().getApplicationContext(), VirtualGymFichaAnamneseActivity.class);

					fichaAnamneseActivity.putExtra("numSocio", textViewNumSocio.getText().toString());
					fichaAnamneseActivity.putExtra("sex", textViewGenre.getText().toString());
					SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");

					// calcula a idade
					Calendar birth = Calendar.getInstance();

					try {
						// The birth date is read in yyyy-MM-dd form from the text view's content
						// description. If it cannot be parsed, the age is sent as "0".
						birth.setTime(myFormat.parse(textViewDateBorn.getContentDescription().toString()));
						fichaAnamneseActivity.putExtra("age", String.valueOf(getAge(birth)));
					} catch (ParseException e) {
						fichaAnamneseActivity.putExtra("age", "0");
					}

					// The title is passed as a string resource id (an int), not as text.
					fichaAnamneseActivity.putExtra("title", R.string.VirtualGymListUsersActivity_4);

					startActivity(fichaAnamneseActivity);

				} else if (items[item].equals(getString(R.string.cancel_label))) {
					dialog.dismiss();
				} else if(extraOptionsMap.containsKey(items[item])){

                    Intent fichaAnamneseActivity = new Intent(getActivity().getApplicationContext(), VirtualGymInquiryHistoryActivity.class);

                    fichaAnamneseActivity.putExtra("numSocio", textViewNumSocio.getText().toString());
                    fichaAnamneseActivity.putExtra("sex", textViewGenre.getText().toString());
                    SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");

                    // calcula a idade
                    Calendar birth = Calendar.getInstance();

                    try {
                        birth.setTime(myFormat.parse(textViewDateBorn.getContentDescription().toString()));
                        fichaAnamneseActivity.putExtra("age", String.valueOf(getAge(birth)));
                    } catch (ParseException e) {
                        fichaAnamneseActivity.putExtra("age", "0");
                    }

                    fichaAnamneseActivity.putExtra("idTipoQuestionario", extraOptionsMap.get(items[item]));
                    fichaAnamneseActivity.putExtra("title", items[item]);

                    startActivity(fichaAnamneseActivity);
                }
			}
		});
		builder.show();
	}

	/**
	 * Computes whole years of age as the year difference minus one if this year's birthday is
	 * still ahead. For example, a person born in a later month than the current month of a year 30
	 * years later gets 30 - 1 = 29.
	 */
	public static int getAge(Calendar dob) {
		Calendar today = Calendar.getInstance();

		int curYear = today.get(Calendar.YEAR);
		int dobYear = dob.get(Calendar.YEAR);

		int age = curYear - dobYear;

		// if the birthday has not occurred this year (current day is less than
		// the birth day)
		// ignore the year as we are not interested in it, just subtract one
		// from the age
		int curMonth = today.get(Calendar.MONTH);
		int dobMonth = dob.get(Calendar.MONTH);
		if (dobMonth > curMonth) {
			age--;
		} else if (dobMonth == curMonth) { // if the birth month is the same but
											// the birth day has not occurred
			int curDay = today.get(Calendar.DAY_OF_MONTH);
			int dobDay = dob.get(Calendar.DAY_OF_MONTH);
			// When the month is the same, the day decides. The birthday itself counts as already
			// reached, because the age is reduced only when the birth day is strictly later.
			if (dobDay > curDay) {
				age--;
			}
		}

		return age;
	}

	/**
	 * Menu for protected clients: the title still shows the member number, but the only entry is
	 * cancel.
	 */
	private void showOptionsMenuBlocked() {

		final CharSequence[] items = { getString(R.string.cancel_label) };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
		builder.setTitle(getString(R.string.VirtualGymListUsersActivity_3) + textViewNumSocio2.getText().toString());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (items[item].equals(getString(R.string.cancel_label))) {
					dialog.dismiss();
				}
			}
		});
		builder.show();

	}

	public void importarAssets(View view) {

		// prefs is assigned only here, which is why onResume and getAllMobileFilters depend on
		// onCreateView having run past its orientation checks.
		prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

		inputSearch = (EditText) view.findViewById(R.id.inputSearch);
		inputSearch.setHint(R.string.search_label5);

		TabHost host = (TabHost) view.findViewById(R.id.tabHost2);

		listViewUsers = (ListView) view.findViewById(R.id.listUsersListView);

		botaoClube = (Button) view.findViewById(R.id.botaoClube);
		botaoProf = (Button) view.findViewById(R.id.botaoProf);
	}


	@Override
	public void onSelectedProf(ManagerUtilities.Funcionario funcionario) {

	}

	@Override
	public void onSelectedArea(ManagerUtilities.SpinnerItem spinnerItem) {

	}

	@Override
	public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem spinnerItem, ManagerUtilities.Funcionario funcionario) {

	}

	/**
	 * Only action 1 is handled: it opens the exercise list for the selected client, using the plan
	 * id carried by the chosen spinner item.
	 */
	@Override
	public void genericOperation(ManagerUtilities.SpinnerItem spinnerItem, int action) {

		if (action == 1) {

			Intent mainScreen = new Intent(getActivity().getApplicationContext(), VirtualGymListExercisesActivity.class);

			mainScreen.putExtra("numSocio", textViewNumSocio.getText().toString());
			mainScreen.putExtra("id_planoTreino", String.valueOf(spinnerItem.id));

			startActivity(mainScreen);

		}

	}

	/**
	 * Loads the clients of the current gym, builds one ListViewItem per user, fills the shared
	 * inquiry and manager-type tables once, binds the adapter, updates both tab labels and selects
	 * a tab.
	 */
	public void getAllUsers() {

		RequestParams params = new RequestParams();

		SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

		// sem ginasio seleccionado nao carrega
		if(prefs.getString("ginasioActual", "").equals(""))
			return;

		if(progressDialog2 == null)
			progressDialog2 = ProgressDialog.show(getActivity(), "", getString(R.string.VirtualGymListUsersActivity_5));
		else if(!progressDialog2.isShowing())
			progressDialog2 = ProgressDialog.show(getActivity(), "", getString(R.string.VirtualGymListUsersActivity_5));

		params.put("method", "getAllUsersOfEmployeesAppsNew");
		params.put("gymName", prefs.getString("ginasioActual", ""));
		params.put("numFuncionario", prefs.getString("numFuncionario", " - "));

		System.out.println("\n\n\n\n\n\n\n\n" + prefs.getString("ginasioActual", "") + "\n\n\n\n\n");

		String nomeGinasio = prefs.getString("ginasioActual", "");

		AsyncHttpClient clientHttp = new AsyncHttpClient();
		// Bearer token from preferences; if none is stored, the literal "accessToken" is sent.
		clientHttp.addHeader("Authorization", "Bearer " + getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken"));
		clientHttp.addHeader("Content-type", "application/json");

		clientHttp.get(Constants.BASE_URL + "apiUsers.php", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				// The list may have been replaced by another screen while loading
				if (!isAdded()) { progressDialog2.dismiss(); return; }

				String stringResponse = "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				try {
					JSONObject data = new JSONObject(stringResponse);
					// A status outside 200..299 starts a token refresh with retry code 4. The
					// dialog passed to the generator here is progressDialog, not progressDialog2.
					if (data.has("status") && (data.getInt("status") < 200 || data.getInt("status") > 299)) {
						// try to regenarate accessToken
						mAccessTokenUtilities = AccessTokenUtilities.getInstance();
						mAccessTokenUtilities.registerObserver(VirtualGymListUsersActivity.this);
						requestToReload = 4;
						((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				List<ListViewItem> items = new ArrayList<ListViewItem>();
				int myClients = 0;
				try {

					if (VirtualGymListUsersActivity.extraOptions == null) {
						VirtualGymListUsersActivity.extraOptions = new ArrayList<>();
					}

					if (VirtualGymListUsersActivity.extraOptionsMap == null) {
						VirtualGymListUsersActivity.extraOptionsMap = new HashMap<>();
					}

					// Inquiry types are read only while the static list is empty, so later loads,
					// even for another gym, keep the first set.
					if (VirtualGymListUsersActivity.extraOptions.size() == 0) {
						JSONArray getAllInquiryTypesByTypeOfEvaluation = new JSONArray();

						if (new JSONObject(stringResponse).has("getAllInquiryTypesByTypeOfEvaluation"))
							getAllInquiryTypesByTypeOfEvaluation = new JSONObject(stringResponse).getJSONArray("getAllInquiryTypesByTypeOfEvaluation");

						for (int j = 0; j < getAllInquiryTypesByTypeOfEvaluation.length(); j++) {

							Integer idTipoQuestionario = getAllInquiryTypesByTypeOfEvaluation.getJSONObject(j).getInt("idTipoQuestionario");
							String descricao = getAllInquiryTypesByTypeOfEvaluation.getJSONObject(j).getString("descricao");

							VirtualGymListUsersActivity.extraOptions.add(descricao);
							VirtualGymListUsersActivity.extraOptionsMap.put(descricao, idTipoQuestionario);
						}
					}

					// getInt throws if the key is missing. The JSONException is caught below,
					// leaving items with whatever rows were built before the failure.
					canUpdateManagers = new JSONObject(stringResponse).getInt("canUpdateManagers") == 1;

					JSONArray json_userDataArray = new JSONObject(stringResponse).getJSONArray("getAllUsersOfEmployeesApps");

					JSONArray managerTypes = new JSONArray();
					if (new JSONObject(stringResponse).has("spinnerItems"))
						managerTypes = new JSONObject(stringResponse).getJSONArray("spinnerItems");

					JSONArray managerTypesAndIds = new JSONArray();
					if (new JSONObject(stringResponse).has("managerTypesAndIds"))
						managerTypesAndIds = new JSONObject(stringResponse).getJSONArray("managerTypesAndIds");

					// Manager areas are built once while the static list is null; later responses
					// do not replace them.
					if (ManagerUtilities.spinnerItems == null) {
						ManagerUtilities.spinnerItems = new ArrayList<ManagerUtilities.SpinnerItem>();
						for (int i = 0; i < managerTypesAndIds.length(); i++) {
							JSONObject row = managerTypesAndIds.getJSONObject(i);
							ManagerUtilities.SpinnerItem spinnerItem = new ManagerUtilities.SpinnerItem(row.getInt("idAreaResponsavel"), row.getString("descricao"));
							ManagerUtilities.spinnerItems.add(spinnerItem);
						}
					}

					// Label of the first manager column, taken from the response when present.
					String gestorLabel = "Gestor";
					if (new JSONObject(stringResponse).has("gestorLabel"))
						gestorLabel = new JSONObject(stringResponse).getString("gestorLabel");

					// percorre todos os utilizadores da query
					for (int i = 0; i < json_userDataArray.length(); i++) {
						JSONObject json_dataUser = json_userDataArray.getJSONObject(i);

						String image = "";
						// Protected clients get no image URL; the others use the images URL plus
						// the member number and ".jpg".
						if (json_dataUser.getString("nome").equals("Protegido"))
							image = "";
						else
							image = Constants.AMAZON_USER_IMAGES_URL + json_dataUser.getString("numSocio") + ".jpg";

						if (json_dataUser.getInt("pertenceMinhaCarteira") == 1) {
							myClients++;
						}

						String numEsquema = json_dataUser.getString("numEsquema");
						// org.json returns the text "null" for a JSON null, so the "ToOpen" plan
						// and scheme override the regular ones only when the server actually sent
						// a value.
						if (!json_dataUser.getString("numEsquemaToOpen").equals("null"))
							numEsquema = json_dataUser.getString("numEsquemaToOpen");

						String id_planoTreino = json_dataUser.getString("id_planoTreino");

						if (!json_dataUser.getString("id_planoTreinoToOpen").equals("null"))
							id_planoTreino = json_dataUser.getString("id_planoTreinoToOpen");

						ListViewItem listViewItem = new ListViewItem(image, json_dataUser.getString("nome"), json_dataUser.getString("numSocio"),
								json_dataUser.getString("dataIncricao"), json_dataUser.getString("email"), json_dataUser.getString("dataDeNascimento"),
								json_dataUser.getString("sexo"), id_planoTreino, numEsquema, json_dataUser.getString("ratio"), json_dataUser.getString("countDays"),
								json_dataUser.getString("nickname"), json_dataUser.getString("codRegisto"), json_dataUser.getInt("pertenceMinhaCarteira"));

						listViewItem.hasApp = json_dataUser.getString("hasApp");
						listViewItem.telefone = json_dataUser.getString("numeroTelemovel");

						// managerOrder is cleared for every user and rebuilt as the gestor label
						// followed by managerTypes in order. Every row produces the same order,
						// and the list ends up holding it.
						if (CustomListViewUsersAdapter.managerOrder == null)
							CustomListViewUsersAdapter.managerOrder = new ArrayList<String>();
						else
							CustomListViewUsersAdapter.managerOrder.clear();

						listViewItem.addManager(gestorLabel, json_dataUser.getString("nickname"));
						CustomListViewUsersAdapter.managerOrder.add(gestorLabel);

						for (int j = 0; j < managerTypes.length(); j++) {
							String type = managerTypes.getString(j);
							// Each manager type name is also the key of that manager's value in
							// the user object; a missing key throws and ends the loop.
							String manager = json_dataUser.getString(type);
							listViewItem.addManager(type, manager);
							CustomListViewUsersAdapter.managerOrder.add(type);

						}

						items.add(listViewItem);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Binding happens only while attached to an activity; the tab labels below use
				// getString and still need the fragment attached.
				if (getActivity() != null)
					addAdapterToListView(items);

				// updates tab labels: clients and my clients
				botaoClube.setText(getString(R.string.VirtualGymListUsersActivity_6) + items.size() + ")");
				// Tab labels: the all-clients count is the number of rows built, and the nickname
				// tab counts rows with pertenceMinhaCarteira == 1.
				botaoProf.setText(nickname + " (" + myClients + ")");

				// select tab
				if (myClients > 0)
					botaoProf.performClick();
				else
					botaoClube.performClick();

				// Ocultar o teclado
				hideKeyboard();

				progressDialog2.dismiss();

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				// On network failure no rows are rebound; the previous adapter, or none, stays in
				// place.
				progressDialog2.dismiss();
				if (getActivity() != null)
					Toast.makeText(getActivity().getBaseContext(), R.string.no_comunication_message, Toast.LENGTH_LONG).show();
			}

		});

	}

	/**
	 * A single instance, so each onResume registers the same observer object.
	 */
	private final NameObserver nob = new NameObserver();

	/** "Clientes (<club>)": only the part after the last " - " is shown, "12 - Centro" shows "(Centro)". */
	private void showClubInTitle(String ginasioAtual) {
		// An empty gym name shows the plain title with no club part.
		if (ginasioAtual.equals("")) {
			((MainActivity) getActivity()).setActionBarTitle(getString(R.string.VirtualGymListUsersActivity_2));
		} else {
			String[] ginasioAtualSplit = ginasioAtual.split(" - ");
			((MainActivity) getActivity()).setActionBarTitle(getString(R.string.VirtualGymListUsersActivity_2) + " (" + ginasioAtualSplit[ginasioAtualSplit.length - 1] + ")");
		}
	}

	// to auto update on clicking on a gym
	public class NameObserver implements Observer {
		private String name = null;

		/**
		 * Only a String argument counts as a gym change; it updates the title and reloads the list
		 * unless a search is active.
		 */
		@Override
		public void update(Observable obj, Object arg) {

			System.out.println("updated para " + ((MainActivity) getActivity()).ms.s);

			if (arg instanceof String) {
				name = (String) arg;
				System.out.println("NameObserver: Name changed to " + name);
				showClubInTitle(name);

				getAllUserOfEmployee();

			} else {
				System.out.println("NameObserver: Some other change to subject!");
			}
		}
	}

    /**
     * Retry code recorded before a token refresh: 4 repeats getAllUsers, 5 repeats
     * getAllMobileFilters, and null means nothing is pending.
     */
    private Integer requestToReload = null;
    private Subject mAccessTokenUtilities;

    /**
     * Public and static so that other screens can ask for a single reload on the next onResume.
     */
    public static boolean reloadOnResume = false;

    @Override
    public void onTokenChange(Integer res) {
        if(res == 1) {
            if(requestToReload != null) {
                // retentativa automatica
                if (requestToReload == 4)
                    getAllUsers();
                if (requestToReload == 5) {
                    getAllMobileFilters();
                }
                requestToReload = null;
            }
        } else
            ((MainActivity) getActivity()).logout();
    }

}
