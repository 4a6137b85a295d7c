/*
 * Shows a paged, filterable list of tasks for the club stored in shared preferences, as a fragment
 * inside MainActivity. On creation getAllMobileFilters fetches the filter definitions and parses
 * them into several lists and maps, then calls getAllTasks. getAllTasks sends the active filters
 * with paging fields, fills items and hands them to a CustomListViewTasksAdapter through
 * addAdapterToListView. The filter dialog, search box, menu, scroll listener and activity results
 * all lead back into getAllTasks, either through filter() (a fresh filter from page one) or with
 * reload set (refetch what is already shown). A response whose body status is outside 2xx
 * registers the fragment as a token observer and stores in requestToReload which request to
 * repeat, so onTokenChange can retry it, and a club change reported to NameObserver drops the list
 * state and starts again from getAllMobileFilters.
 */
package com.syrevan.PointFit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.CustomListViewTasksAdapter;
import com.syrevan.PointFit.library.DinamicFilterDialog;
import com.syrevan.PointFit.library.Filtro;
import com.syrevan.PointFit.library.LayoutUtilities;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.StringUtils;
import com.syrevan.PointFit.library.TipoFiltros;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that, after a token refresh it asked for, onTokenChange can repeat
 * the request that was refused.
 */
public class VirtualGymListTasksActivity extends Fragment implements TokenObserver{
	
	/**
	 * Created on the first successful page and only updated after that; a club change sets it back
	 * to null so that a new one is built.
	 */
	CustomListViewTasksAdapter adapter;
	/**
	 * Rows shown in the list. Null means no page is loaded yet, which makes getAllTasks show the
	 * modal dialog and start a new list instead of appending.
	 */
	List<ListViewItem> items;
	private SharedPreferences prefs;
	private RelativeLayout relativeLayoutSearch;
	private String dateFilter="";
	/**
	 * nTasksToCreate counts the task types the user may create and is recomputed by getTaskFilter;
	 * zero hides the add-task menu item.
	 */
	private Integer dateFilterType=3, nTasksToCreate=0;
	private boolean selectAllFunc, selectData;
	private Boolean selectAllTarefas, selectAllCargos, selectAllConfirm, selectAllDisp, filtroArquivadas, filtroNaoArquivadas;
	private EditText inputSearch;
	private String searchTerm="", nickname;
	private ProgressDialog progressDialog;
	/**
	 * Base of the action bar title; getAllTasks appends the total, e.g. "Tarefas (51)". filter()
	 * and a club change reset it, and choosing a saved filter replaces it with that filter's
	 * description.
	 */
	String actionBarMenu="Tarefas";
	/**
	 * Set by the cancel button so that the text change it causes runs the search at once instead
	 * of after the delay.
	 */
	boolean statusSearchCanceled=false;
	/**
	 * Small spinner under the list, shown instead of the modal dialog while a following page
	 * loads.
	 */
	private ProgressBar progressBarAddMoreItems;

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView =  inflater.inflate(R.layout.fragment_virtual_gym_list_tasks, container, false);
		// Large and extra-large screens are locked to landscape and smaller ones to portrait; the
		// masked size constants are ordered, so >= LARGE covers both larger sizes.
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;      
		if (screenSize>=Configuration.SCREENLAYOUT_SIZE_LARGE){
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); 
		}else{
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Must run before any loading, because getAllTasks reads the list's padding and the
		// progress bar bound here.
		importarAssets(rootView);
		setHasOptionsMenu(true);
		((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);
		// The same preferences file supplies the nickname here and the club, employee number, role
		// and token used by every request.
		prefs=getActivity().getSharedPreferences("com.ovg_manager",getActivity().MODE_PRIVATE);
		this.nickname=prefs.getString("nickname", "");
		Button cancel = (Button)rootView.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag is set before the text is cleared because setText fires
				// afterTextChanged, which reads the flag to filter at once.
				statusSearchCanceled = true;
				inputSearch.setText("");
				hideKeyboard();
			}
		});
		// Starts the load chain: the first getAllTasks is called only from this request's success
		// path.
		getAllMobileFilters();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity ma = (MainActivity)getActivity();
		// The same observer on every resume: the subject keeps it once.
		ma.ms.addObserver(nob);
	}

	private final NameObserver nob = new NameObserver();

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Runs again whenever getTaskFilter or getAllFilterByEmployeeAndTypeAux invalidate the
		// options menu, so the add-task visibility and the saved filters follow the last load.
		super.onCreateOptionsMenu(menu, inflater);
		// Get the menu inflater
		getActivity().getMenuInflater().inflate(R.menu.tasks_menu, menu);
		if(nTasksToCreate==0){
			menu.findItem(R.id.add_task).setVisible(false);
		}else{
			menu.findItem(R.id.add_task).setVisible(true);
		}
		// Saved filters are added in the order received, each with its server id as the menu item
		// id; customFilterDescs and customFilterID are parallel lists of equal length.
		if(customFilterDescs!=null){
			SubMenu customFiltersSubMenu = menu.addSubMenu("Filtros Personalizados");
			for (int i = 0; i < customFilterDescs.size(); i++) {
				int id = customFilterID.get(i);
				String desc = customFilterDescs.get(i);
				customFiltersSubMenu.add(0, id, 0, desc);  
			}	
		}	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean returnValue = false;
		switch(id) {
		case R.id.action_search:
			// The search bar starts hidden (importarAssets) and each press of the search item
			// flips it.
			if(relativeLayoutSearch.getVisibility()==View.VISIBLE){
				relativeLayoutSearch.setVisibility(View.GONE);
			}else{
				relativeLayoutSearch.setVisibility(View.VISIBLE);
			}
			returnValue = true;
			break;
		case R.id.action_filter2:
			// The dialog edits dynamicFilterKeys, dynamicFilter and the active flags in allFilters
			// in place; its confirm runs filter(), which rebuilds the request from them.
			new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
			returnValue = true;
			break;
		case R.id.add_task:
			Intent newActivity = new Intent(getContext(), VirtualGymTaskEditorActivity.class);
			newActivity.putExtra("edit", false);
			// The result comes back in onActivityResult, where SUCCESS_TASK_EDITOR reloads the
			// list.
			startActivityForResult(newActivity, ConstantsNew.REQUEST_TASK_EDITOR);
			returnValue= true;
			break;
		case R.id.action_reload:
			// With no filters loaded yet (their first load failed) the reload starts with them
			if (allFilters == null)
				getAllMobileFilters();
			else
				getAllTasks(true, null); 
			returnValue= true;
			break;
		default:
			// Any other item id is looked up among the saved filters, and a match turns that
			// filter's description into the title.
			for (int i = 0; i < customFilterDescs.size(); i++) {
				if(customFilterID.get(i) == id){
					actionBarMenu = customFilterDescs.get(i);
					break;
				}
			}
			// The cached body is cleared so that getAllTasks sends only the saved filter id;
			// because reload is true, a list already paged in asks for as many rows as were
			// loaded.
			if(id!=0){
				usedJsonFilter = null;
				getAllTasks(true, id);
			}
			returnValue= super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}
	
	private Button spinner_profissionais, spinner_tarefas;
	private ListView listViewTasks;
	TextView textViewTotal;

	private int dataBeenSelected;
	/**
	 * Maps from option id to a selected flag; the parse methods rebuild them with every entry set
	 * to true.
	 */
	public HashMap<Integer, Boolean> filtroConfirm, filtroTarefas, filtroCargos, filtroFunc;
	public HashMap<String, Integer> cargosId;

	/**
	 * Maps the employee record id (id_funcionario) to the employee number.
	 */
	public HashMap<Integer, Integer> funcIdToNum;
	View rootView;
	
	/**
	 * Loads the filter definitions for the current club. On success it parses every section in a
	 * fixed order and asks for the first task page with the predefined saved filter, if one is
	 * sent.
	 */
	public void getAllMobileFilters(){
		// A dialog is shown when none exists or the last one was dismissed, so one dialog covers
		// both this load and the task load that follows it.
		if(progressDialog==null){
			progressDialog=ProgressDialog.show(getActivity(), "", "A carregar tarefas.\n\nPor favor aguarde...");
		}
		if(!progressDialog.isShowing()){
			progressDialog=ProgressDialog.show(getActivity(), "", "A carregar tarefas.\n\nPor favor aguarde...");
		}
		RequestParams params = new RequestParams();
		// The club id is stored under the club's name: ginasioActual holds the name, and that name
		// is the key of the id. Both default to "" when absent.
		String nomeGinasio = prefs.getString("ginasioActual", "");
		String idGinasio = prefs.getString(nomeGinasio, "");
		params.put("fk_idGinasio", idGinasio);
		params.put("numFuncionario", prefs.getString("numFuncionario", ""));
		params.put("cod_cargo", prefs.getString("cod_cargo", "")); 
		params.put("idAreas", 1);
		// Chama request
		RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", getActivity().MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.get("apiDynamicFilters.php?method=getAllMobileFilters", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String stringResponse = "";
				try {
					stringResponse = new String(response,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);
					try{
						// A body status outside 200–299 counts as a refused token even though the
						// HTTP call succeeded. The fragment subscribes for onTokenChange, marks
						// request 1 (this filter load) for retry and hands the open dialog to the
						// token refresh.
						if(jsonResponse.has("status") && (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)){
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(VirtualGymListTasksActivity.this);
							requestToReload = 1;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(), progressDialog);
							return;
						}
					}catch(JSONException je){
						je.printStackTrace();
					}
					JSONObject json = new JSONObject(stringResponse);
					Integer res = json.getInt("successGetAllMobileFilters");
					// The task editor's shared task-type lists are emptied or created before
					// parsing because getTaskFilter appends to them; they are emptied even when
					// the server then reports failure.
					if(VirtualGymTaskEditorActivity.todosTiposTarefas!=null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs!=null){
						VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
						VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
					}else{
						VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
						VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
					}
					// The order matters: predefined must be read before
					// getAllFilterByEmployeeAndTypeAux, which uses it to choose the title, and the
					// role and task-type options must exist before getAllTasks reads them. When
					// the key is absent, predefined keeps its value from the last load.
					if(res == 1){
						if(json.has("predefined")){
							predefined = json.getInt("predefined");
						}
						allFilters(json);
						getTaskFilter(json);
						getCargoFilter(json);
						getConfirmFilter(json);
						getFuncFilter(json);
						getAllFilterByEmployeeAndTypeAux(json);
						// With reload false and no page loaded this asks for page 1; a non-null
						// predefined makes getAllTasks switch every filter type off and lets the
						// reply's filterDetailsMobile switch the saved ones back on.
						getAllTasks(false, predefined);
					}
					else{
						progressDialog.dismiss();
						String message = json.getString("message");
						showAlertDialogMessage("Ocorreu um erro", message);	
					}
				} catch (JSONException e) {
					e.printStackTrace();
					progressDialog.dismiss();
					showAlertDialogMessage("Ocorreu um erro", "Não foi possível obter os alguns dos seus dados. Por favor, tente mais tarde.");	
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				progressDialog.dismiss(); 
				if (getActivity() != null)
					showAlertDialogMessage("Ocorreu um erro", "Não foi possível obter os alguns dos seus dados. Por favor, tente mais tarde.");	

			}
		});
	}

	/**
	 * Filter types in server order. Each has an active flag and, for types without a table, a
	 * single value in filterResult. The field is null until the first successful load, which the
	 * reload menu item checks.
	 */
	private ArrayList<TipoFiltros> allFilters;
	/**
	 * Dynamic filters
	 */
	private HashMap<String, List<Filtro>> dynamicFilterKeys;
	private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
	private HashMap<String, Boolean> dynamicSelectAll;
	
	ArrayList<String> customFilterDescs;
	ArrayList<Integer> customFilterID;

	private List<Filtro> filtrosCargosKeys;
	private List<Filtro> filtrosConfirmKeys;
	private List<Filtro> filtrosTarefasKeys;
	private List<Filtro> filtrosFuncKeys;
	
	/**
	 * Distinct responsible names and task type descriptions seen in the last response, each list
	 * led by an "all" entry; LinkedHashSet keeps first-seen order and drops repeats.
	 */
	LinkedHashSet<String> setResponsaveis;
	LinkedHashSet<String> setTiposDeTarefa;
	/**
	 * Replaces the filter type list and loads options through saveFilterList for every type whose
	 * tableName is not the text "null". Types whose table is "null" carry one value instead, which
	 * buildJsonFilter sends under otherFilter.
	 */
	private void allFilters(JSONObject json) throws JSONException {
		allFilters = new ArrayList<TipoFiltros>();
		JSONArray arrayDetalhe = json.getJSONArray("allFilters");
		for (int i = 0; i < arrayDetalhe.length(); i++) {
			JSONObject obj = arrayDetalhe.getJSONObject(i);
			TipoFiltros tipoFiltros = new TipoFiltros(obj.getInt("idTiposFiltro"), obj.getString("descricao"), obj.getString("tableName"));
			allFilters.add(tipoFiltros);
			if(!tipoFiltros.tableName.equals("null")){
				saveFilterList(json, tipoFiltros.tableName);
			}
		}
	}
	@SuppressLint("UseSparseArrays")
	private void saveFilterList(JSONObject json, String tableName) throws JSONException{
		if(dynamicFilterKeys==null){
			dynamicFilterKeys = new HashMap<>();
		}
		// Maps are only created on first use and entries only added when missing; a club change
		// drops them, so each load fills them once.
		if(!dynamicFilterKeys.containsKey(tableName)){
			dynamicFilterKeys.put(tableName, new ArrayList<Filtro>());
		}
		if(dynamicFilter==null){
			dynamicFilter = new HashMap<>();
		}
		if(!dynamicFilter.containsKey(tableName)){
			dynamicFilter.put(tableName, new HashMap<Integer, Boolean>());
		}
		if(dynamicSelectAll==null){
			dynamicSelectAll = new HashMap<>();
		}
		if(!dynamicSelectAll.containsKey(tableName)){
			dynamicSelectAll.put(tableName, true);
		}
		if(!json.has(tableName))
			return;
		JSONArray arrayDetalhe = json.getJSONArray(tableName);
		for (int i = 0; i < arrayDetalhe.length(); i++) {
			JSONObject obj = arrayDetalhe.getJSONObject(i);
			Integer id;
			String desc;
			Filtro filtro;
			// The four known tables use their own id and text keys, and any other table must use
			// "id" and "desc". For employees the text is nickname plus number, e.g. "NICK - 12",
			// which keeps two employees with the same nickname apart.
			if(tableName.equals("relacaoFiltrosTipoTarefa")){
				id = obj.getInt("idTipoTarefa");
				desc = obj.getString("descricao");
				filtro = new Filtro(id, desc, true);
				filtro.addTask = obj.getInt("podeCriar");
				filtro.editTaskHour = obj.getInt("podeEditar");
				filtro.editTaskEmp = obj.getInt("podeEditarResponsavel");
				filtro.cancelTask = obj.getInt("podeCancelar");
				filtro.reopenTask = obj.getInt("podeReabrir");
			} else if(tableName.equals("relacaoFiltrosCodCargo")){
				id = obj.getInt("cod_cargo");
				desc = obj.getString("descricao");
				filtro = new Filtro(id, desc, true);
			} else if(tableName.equals("relacaoFiltrosStatusConfirmacao")){
				id = obj.getInt("idStatusConfirmacao");
				desc = obj.getString("descricao");
				filtro = new Filtro(id, desc, true);
			} else if(tableName.equals("relacaoFiltrosFuncionarios")){
				id = obj.getInt("numFuncionario");
				desc = obj.getString("nickname")+ " - "+id;
				filtro = new Filtro(id, desc, true);
			}else{
				id = obj.getInt("id");
				desc = obj.getString("desc");
				filtro = new Filtro(id, desc, true);
			}
			dynamicFilterKeys.get(tableName).add(filtro);
			// Every option starts active, so a fresh load selects everything.
			dynamicFilter.get(tableName).put(filtro.id, filtro.active);
		}
	}
	
	/**
	 * Id of the saved filter the server marks as predefined; null until one is sent.
	 */
	Integer predefined=null;
	/**
	 * Rebuilds the saved filter lists as two index-aligned lists, and when an entry matches
	 * predefined its description becomes the title.
	 */
	public void getAllFilterByEmployeeAndTypeAux(JSONObject json) throws JSONException {
		customFilterDescs = new ArrayList<>();
		customFilterID = new ArrayList<>();
		JSONArray arrayDetalhe = json.getJSONArray("getAllFilterByEmployeeAndTypeAux");
		for (int i = 0; i < arrayDetalhe.length(); i++) {
			JSONObject obj = arrayDetalhe.getJSONObject(i);
			customFilterDescs.add(obj.getString("descricao"));
			customFilterID.add(obj.getInt("idFiltros"));
			if(predefined!=null && obj.getInt("idFiltros") == predefined.intValue())
				actionBarMenu = obj.getString("descricao");
		}
		if (getActivity() != null)
			getActivity().invalidateOptionsMenu();
	}

	int pageOffset;
	/**
	 * Null before the first page, then the number of pages loaded. totalPages is recomputed from
	 * totalTasks on each response: 51 tasks at 25 per page give 2 full pages plus 1 for the
	 * remainder, so 3.
	 */
	Integer page;
	int pageSize=25, totalPages=1, totalTasks=1;

	/**
	 * Rebuilds the task type options and appends a TipoTarefa, with the type's permissions and
	 * allowed durations, to the task editor's static list for each row. It needs those lists to be
	 * non-null, which getAllMobileFilters ensures just before calling it.
	 */
	public void getTaskFilter(JSONObject json) throws JSONException {
		filtrosTarefasKeys = new ArrayList<Filtro>();
		filtroTarefas = new HashMap<Integer, Boolean>();
		nTasksToCreate = 0;
		JSONArray arrayDetalhe = json.getJSONArray("relacaoFiltrosTipoTarefa");
		for (int i = 0; i < arrayDetalhe.length(); i++) {
			JSONObject obj = arrayDetalhe.getJSONObject(i);
			Integer id = obj.getInt("idTipoTarefa");
			String desc = obj.getString("descricao");
			Filtro filtro = new Filtro(id, desc, true);
			filtro.addTask = obj.getInt("podeCriar");
			filtro.editTaskHour = obj.getInt("podeEditar");
			filtro.editTaskEmp = obj.getInt("podeEditarResponsavel");
			filtro.cancelTask = obj.getInt("podeCancelar");
			filtro.reopenTask = obj.getInt("podeReabrir");
			filtrosTarefasKeys.add(filtro);
			filtroTarefas.put(id, true);
			// Each duration must be an integer; one bad value throws and ends the whole filter
			// parse.
			JSONArray jsonArrayDuracoes = obj.getJSONArray("duracoes");
			ArrayList<Integer> duracoes = new ArrayList<Integer>();
			for (int duracao = 0; duracao < jsonArrayDuracoes.length(); duracao++) {
				duracoes.add(jsonArrayDuracoes.getInt(duracao));
			}
			VirtualGymTaskEditorActivity.todosTiposTarefas.add(new VirtualGymTaskEditorActivity.TipoTarefa(id, desc, obj.getInt("showDateTime"), filtro.addTask,
						filtro.editTaskHour, filtro.editTaskEmp, filtro.cancelTask, duracoes));
			// Counts the task types the user may create; a nonzero count shows the add-task menu
			// item. The counter is reset at the start of each load.
			if(filtro.addTask == 1 || filtro.addTask == 2){
				nTasksToCreate++;
			}
			VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add(desc);
		}
		if(getActivity()!=null)
			getActivity().invalidateOptionsMenu();
	}

	/**
	 * Rebuilds the role options and cargosId (description → code); when two roles share a
	 * description, the later code wins.
	 */
	private void getCargoFilter(JSONObject json) throws JSONException {
		filtrosCargosKeys = new ArrayList<Filtro>();
		filtroCargos = new HashMap<Integer, Boolean>();
		cargosId = new HashMap<String, Integer>();
		JSONArray arrayDetalhe = json.getJSONArray("relacaoFiltrosCodCargo");
		for (int i = 0; i < arrayDetalhe.length(); i++) {
			JSONObject obj = arrayDetalhe.getJSONObject(i);
			Integer id = obj.getInt("cod_cargo");
			String desc = obj.getString("descricao");
			// Compared as text: the stored cod_cargo may be empty or not numeric.
			if(String.valueOf(id).equals(prefs.getString("cod_cargo", "")) && obj.has("defaultFilter")){
				// Taken only from the row of the user's own role when that row carries it;
				// otherwise the value stays as before, 1 at start.
				defaultFilter = obj.getInt("defaultFilter");
			}
			filtrosCargosKeys.add(new Filtro(id, desc, true));
			filtroCargos.put(id, true);
			cargosId.put(desc, id);
		}
	}
	
	/**
	 * Static, so shared by every instance of this fragment; rebuilt from each task response and
	 * keyed by area id.
	 */
	public static HashMap<Integer, Filtro> managerAreas;

	private void getConfirmFilter(JSONObject json) throws JSONException {
		filtrosConfirmKeys = new ArrayList<Filtro>();
		filtroConfirm = new HashMap<Integer, Boolean>();
		JSONArray arrayDetalhe = json.getJSONArray("relacaoFiltrosStatusConfirmacao");
		for (int i = 0; i < arrayDetalhe.length(); i++) {
			JSONObject obj = arrayDetalhe.getJSONObject(i);
			Integer id = obj.getInt("idStatusConfirmacao");
			String desc = obj.getString("descricao");
			filtrosConfirmKeys.add(new Filtro(id, desc, true));
			filtroConfirm.put(id, true);
		}
	}

	/**
	 * Rebuilds the employee options keyed by employee number, and funcIdToNum from record id to
	 * number.
	 */
	private void getFuncFilter(JSONObject json) throws JSONException {
		filtrosFuncKeys = new ArrayList<Filtro>();
		filtroFunc = new HashMap<Integer, Boolean>();
		funcIdToNum = new HashMap<Integer, Integer>();
		JSONArray arrayDetalhe = json.getJSONArray("relacaoFiltrosFuncionarios");
		for (int i = 0; i < arrayDetalhe.length(); i++) {
			JSONObject obj = arrayDetalhe.getJSONObject(i);
			Integer id = obj.getInt("numFuncionario");
			Integer id_funcionario = obj.getInt("id_funcionario");
			String desc = obj.getString("nickname")+ " - "+id;
			filtrosFuncKeys.add(new Filtro(id, desc, true));
			filtroFunc.put(id, true);		
			funcIdToNum.put(id_funcionario, id);
		}
	}
	Integer defaultFilter = 1;

	
	/**
	 * Builds the filter part of a task request. With a saved filter id it returns only
	 * {"idFiltros": id}. Otherwise it returns {"clientFilters": {...}, "filters": {table: [active
	 * ids], ..., "otherFilter": [...]}}, built from the active types in allFilters and the search
	 * box text.
	 */
	public JSONObject buildJsonFilter(Integer idFiltros) throws JSONException{
		JSONObject result = new JSONObject();
			JSONObject filters = new JSONObject();
			if(idFiltros == null){
				JSONArray otherFilter = new JSONArray();
				for (TipoFiltros tp : allFilters) {
					if(tp.active){
						if(tp.tableName.equals("null")){
							// For a type without a table, an empty value means no condition and
							// nothing is sent; otherwise its id, value and description go into
							// otherFilter.
							if(!tp.filterResult.equals("")){
								JSONObject object = new JSONObject();
								object.put("fk_idTiposFiltro", tp.idTiposFiltro);
								object.put("valor", tp.filterResult);
								object.put("descricao", tp.descricao);
								otherFilter.put(object);
							}
						} else {
							// Every active table-backed type is sent even with no option selected,
							// as an empty array; a table missing from dynamicFilterKeys also gives
							// an empty array.
							JSONArray list = new JSONArray();
							if(dynamicFilterKeys.containsKey(tp.tableName)){
								for (Filtro f : dynamicFilterKeys.get(tp.tableName)) {
									if(f.active ){
										list.put(f.id);
									}
								}
							}
							filters.put(tp.tableName, list);
						}
					}
				}
				// client filters
				searchTerm = inputSearch.getText().toString();
				JSONObject clientFilters = new JSONObject();
				if(!searchTerm.equals("")){
					// Text the adapter accepts as an integer searches by member number; any other
					// text becomes a name pattern.
					if(CustomListViewTasksAdapter.isValidInteger(searchTerm)){
						clientFilters.put("numSocio", searchTerm);
					} else {
						searchTerm = StringUtils.stripAccents(searchTerm);
						// Each space-separated word becomes a lookahead, so every word must
						// appear, in any order: "abc def" gives ^(?=.*ABC)(?=.*DEF).*$. Two spaces
						// in a row produce an empty word, and its lookahead matches anything.
						String[] terms = searchTerm.toUpperCase().split(" ");
						StringBuilder regex = new StringBuilder();
						regex.append("^");
						for (String str : terms) {
							regex.append("(?=.*" + escapeRegex(str) + ")");
						}
						regex.append(".*$");
						clientFilters.put("nameFilter", regex.toString());
					} 
				}
				result.put("clientFilters", clientFilters);
				filters.put("otherFilter", otherFilter);
				result.put("filters", filters);
			} else {
				// With an id the method returns a new object holding only idFiltros, and the empty
				// result made above is dropped.
				filters.put("idFiltros", idFiltros);
				result = filters;
			}
		return result;
	}

	/**
	 * Puts a backslash before each regex metacharacter so that the word is matched literally, e.g.
	 * "a.b" becomes "a\.b"; all other characters pass through unchanged.
	 */
	private static String escapeRegex(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if ("\\.[]{}()*+?^$|".indexOf(c) >= 0)
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * True from the start of getAllTasks until its callback ends, so the scroll listener asks for
	 * no further page in the meantime.
	 */
	boolean isLoadingMoreItems=false;
	@SuppressLint("UseSparseArrays")
	public void getAllTasks(Boolean reload, Integer idFiltros){
		// Choosing a saved filter by id turns off every dynamic filter first; the server's
		// filterDetailsMobile reply turns the matching ones back on through displayChosenFilter.
		if(idFiltros!=null){
			for (TipoFiltros tp : allFilters) {
				tp.active = false;
			}
		}
		isLoadingMoreItems = true;
		// The side paddings are captured now so that the callbacks can undo the extra bottom
		// padding.
		int leftPadding = listViewTasks.getPaddingLeft();
		int leftRight = listViewTasks.getPaddingRight();
		if(reload || items == null){
			if(progressDialog==null){
				progressDialog=ProgressDialog.show(getActivity(), "", "A carregar tarefas.\n\nPor favor aguarde...");
			}
			if(!progressDialog.isShowing()){
				progressDialog=ProgressDialog.show(getActivity(), "", "A carregar tarefas.\n\nPor favor aguarde...");
			}
		} else {
			progressBarAddMoreItems.setVisibility(View.VISIBLE);
			listViewTasks.setEnabled(false);
			// The 40 dp bottom padding leaves room for the progress bar under the list while the
			// next page loads.
			listViewTasks.setPadding(leftPadding, 0, leftRight, LayoutUtilities.dp2px(getContext(), 40));
		}
		// Reset on every request and refilled from the response; setResponsaveis.size() reaches
		// the adapter only when the adapter is first created.
		managerAreas = new HashMap<>();
		setTiposDeTarefa = new LinkedHashSet<>();
		setTiposDeTarefa.add("Todos os tipos de tarefas");
		setResponsaveis = new LinkedHashSet<>();
		setResponsaveis.add("Todos os Profissionais");
		JSONObject jsonParams = new JSONObject();
		try {
			// The filter body is built once and cached in usedJsonFilter; later pages and reloads
			// reuse it until filter(), a saved filter choice or a club change clears it. The
			// cached object is the one sent, so the paging and identity fields below overwrite
			// their earlier values in it.
			if(usedJsonFilter != null){
				jsonParams = usedJsonFilter;
			} else {
				jsonParams = buildJsonFilter(idFiltros);
				usedJsonFilter = jsonParams;
			}
			JSONObject pageFilters = new JSONObject();
			// Three sort keys are sent in this order: task date, task time, then task id, each
			// with the sortBy code shown.
			JSONArray order = new JSONArray();
			JSONObject orderAux = new JSONObject();
			orderAux.put("key", "data_tarefa");
			orderAux.put("sortBy", "1");
			order.put(orderAux);
			JSONObject orderAux1 = new JSONObject();
			orderAux1.put("key", "hora_tarefa");
			orderAux1.put("sortBy", "1");
			order.put(orderAux1);
			JSONObject orderAux2 = new JSONObject();
			orderAux2.put("key", "idTarefas");
			orderAux2.put("sortBy", "2");
			order.put(orderAux2);
			pageFilters.put("order", order);
			// A reload with no page loaded yet (after a club change whose filters failed) takes the
			// paging path and asks for page 1.
			if(reload && page != null){
				// A reload refetches everything already paged in as one request from offset 0, so
				// the list keeps its length; with page 3 and pageSize 25 it asks for 75 items.
				int numberOfItems = pageSize*page;
				pageFilters.put("pageOffset", 0);
				pageFilters.put("pageSize", numberOfItems);
			} else {
				// Otherwise the next page is asked for: page goes from null to 1 or is incremented
				// before the call, and page 3 gives offset (3−1)*25 = 50.
				if(page == null){
					page = 1;
				} else {
					page ++;
				}
				pageOffset = (page - 1)*pageSize;
				pageFilters.put("pageOffset", pageOffset);
				pageFilters.put("pageSize", pageSize);
			}
			jsonParams.put("pageFilters", pageFilters);
			// The club id is looked up through the club name key as in getAllMobileFilters, with
			// "0" when that name has no stored id.
			jsonParams.put("fk_idGinasio", Integer.parseInt(prefs.getString(prefs.getString("ginasioActual", ""), "0")));
			jsonParams.put("numFuncionario", prefs.getString("numFuncionario", ""));
			jsonParams.put("reloadActiveEmployees", 0);
			jsonParams.put("role", prefs.getString("cod_cargo", ""));
			jsonParams.put("isMobile", 1);
		} catch (JSONException e) {
			// A JSON error here is only logged, and the request still goes out with whatever was
			// set by then.
			e.printStackTrace();
		}
		StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
		RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", getActivity().MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.postJson(getContext() ,Constants.BASE_URL, "apiTasks.php?method=getTasksByPage", entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String stringResponse = "";
				try {
					stringResponse = new String(response,"UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);
					try{
						if(jsonResponse.has("status") && (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)){
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(VirtualGymListTasksActivity.this);
							// Request 6 marks this task load for retry after the token refresh;
							// the loading flag is cleared so that scrolling can trigger requests
							// again.
							requestToReload = 6;
							isLoadingMoreItems=false;
							// This call's reload flag is kept in the field so that onTokenChange
							// repeats the request in the same way.
							VirtualGymListTasksActivity.this.reload = reload;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(),getContext(), progressDialog);
							return;
						}
					}catch(JSONException je){
						je.printStackTrace();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// A reload or a first page starts a fresh list, and a next page appends to the
				// existing one.
				if(reload || items==null){
					items = new ArrayList<ListViewItem>();
				}
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);
					JSONObject getTasksByPageCounts = jsonResponse.getJSONObject("getTasksByPageCounts");
					totalTasks = getTasksByPageCounts.getInt("totalTasks");
					// Ceiling of totalTasks / pageSize.
					totalPages=totalTasks/pageSize;
					if(totalTasks%pageSize > 0){
						totalPages++;
					}
					JSONArray json_userDataArray = new JSONObject(stringResponse).getJSONArray("getTasksByPage");

					for (int i = 0; i < json_userDataArray.length(); i++) {
						JSONObject json_dataUser = json_userDataArray.getJSONObject(i);
						// Get the tasks
						String linkFoto = "";
						// Rows named "Protegido" get no photo; every other row gets a URL of the
						// image base plus the member number plus ".jpg".
						if(!json_dataUser.getString("nome").equals("Protegido")){
							linkFoto = Constants.AMAZON_USER_IMAGES_URL+json_dataUser.getString("fk_numSocio")+".jpg";
						}
						String cargoResponsavel = "";
						// The responsible's role text comes from the role options, and an unknown
						// code leaves it empty.
						for (Filtro f : filtrosCargosKeys) {
							if(f.id == json_dataUser.getInt("fk_cod_cargo")){
								cargoResponsavel = f.desc;
								break;
							}
						}

						ListViewItem listViewItem = new ListViewItem(linkFoto, 
								json_dataUser.getString("data_tarefa"),
								json_dataUser.getInt("daysToTask"),
								json_dataUser.getString("logObservacoes"), 
								json_dataUser.getString("descricaoTipoTarefa"),
								json_dataUser.getInt("fk_idTipoTarefa"),
								json_dataUser.getInt("fk_idStatusTarefa"),
								json_dataUser.getString("statusTarefa"),
								json_dataUser.getInt("fk_numSocio"),
								json_dataUser.getString("Responsavel"),
								json_dataUser.getString("Atribuidor"),
								json_dataUser.getString("hora_tarefa"),
								json_dataUser.getString("nome"),
								json_dataUser.getString("numeroTelemovel"),
								json_dataUser.getString("idTarefas"),
								
								"0",
								json_dataUser.getString("temPt"),
								json_dataUser.getString("temDataHora"),
								"",
								json_dataUser.getString("finalizarMobile"),
								json_dataUser.getString("numFuncionarioResponsavel"),
								cargoResponsavel,
								json_dataUser.getInt("fk_idStatusConfirmacao"),
								json_dataUser.getInt("idLembretesTarefas"),
								json_dataUser.getString("dataLembrete"),
								json_dataUser.getInt("archived"),
								json_dataUser.getString("dataFimTarefa"),
								json_dataUser.getInt("fk_idAreaResponsavel"),
								json_dataUser.getInt("fk_idGinasio")
								);
						// 2: concluded, 3: finalized by an employee, 4: task status 6 or 7
						if(!json_dataUser.getString("data_conclusao").equals("null"))
							listViewItem.fk_idStatusGlobalTarefas = 2;
						else if(!json_dataUser.getString("fk_idFuncionarioFinalizou").equals("null"))
							listViewItem.fk_idStatusGlobalTarefas = 3;
						else{
							// Compared as text. This is reached only when neither the conclusion
							// date nor the finalizer is set, so 2 takes priority over 3, and 3
							// over 4; in every other case the default 1 stays. An empty value
							// arrives here as the text "null".
							if(json_dataUser.getString("fk_idStatusTarefa").equals("6") || json_dataUser.getString("fk_idStatusTarefa").equals("7"))
								listViewItem.fk_idStatusGlobalTarefas = 4;
						}
						listViewItem.email = json_dataUser.getString("email");
						listViewItem.hasApp = json_dataUser.getString("hasApp");
						// A row is shown only when its task type is one of the loaded task-type
						// options, which also gives it its permissions through filtro; rows that
						// are skipped still add their names to the two sets.
						Filtro filtroToAdd = null;
						for (Filtro filtro : filtrosTarefasKeys) {
							if(filtro.id == json_dataUser.getInt("fk_idTipoTarefa")){
								filtroToAdd = filtro;
								break;
							}
						}
						// Set the tasks
						if(filtroToAdd != null){
							listViewItem.filtro = filtroToAdd;
							items.add(listViewItem);
						}
						setResponsaveis.add(json_dataUser.getString("Responsavel"));
						setTiposDeTarefa.add(json_dataUser.getString("descricaoTipoTarefa"));
					}
					// Get the managerAreas
					if(new JSONObject(stringResponse).has("managerAreas")){
						JSONArray managerAreasJson = new JSONObject(stringResponse).getJSONArray("managerAreas");
						for (int i = 0; i < managerAreasJson.length(); i++) {
							JSONObject row = managerAreasJson.getJSONObject(i);
							// Get the data
							managerAreas.put(row.getInt("idAreaResponsavel"), new Filtro(row.getInt("idAreaResponsavel"), row.getString("descricao"), true));
						}
					}
					// When the request used a saved filter, this turns on the matching filter
					// options again so that the dialog shows what that filter selects.
					if(new JSONObject(stringResponse).has("filterDetailsMobile")){
						displayChosenFilter(new JSONObject(stringResponse).getJSONObject("filterDetailsMobile"));
					}
					// Set title area
					((MainActivity) getActivity()).setActionBarTitle(actionBarMenu+" ("+totalTasks+")");
					// Set total area
					textViewTotal.setText(""+totalTasks);

				} catch (JSONException e) {
					// A JSON error partway through keeps the rows parsed so far, and the list
					// below is still updated; the title and the total may keep their old values.
					e.printStackTrace();
				}
				if (getActivity() != null)
					addAdapterToListView(items);
				// The cleanup runs on every success path, whatever the parse result.
				progressDialog.dismiss();
				progressBarAddMoreItems.setVisibility(View.GONE);
				listViewTasks.setEnabled(true);
				listViewTasks.setPadding(leftPadding, 0, leftRight, 0);
				isLoadingMoreItems = false;
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				Log.i("Tag", "Falhou o pedido.");
				progressDialog.dismiss();
				isLoadingMoreItems = false;
				progressBarAddMoreItems.setVisibility(View.GONE);
				listViewTasks.setEnabled(true);
				listViewTasks.setPadding(leftPadding, 0, leftRight, 0);
				// A failed next page steps the page number back so that it is requested again.
				if (!reload && page != null && page > 1)
					page--;
				if (getActivity() != null)
					showAlertDialogMessage("Erro", "Falhou a comunicação com o servidor");
			}
		});		
	}

	/**
	 * Turns on each type that the saved filter names and selects exactly the options it lists.
	 * Types it does not name keep their state, which getAllTasks set to inactive before the
	 * request.
	 */
	public void displayChosenFilter(JSONObject filterDetails) {
		try{
			for (TipoFiltros tp : allFilters) {
				if(filterDetails.has(tp.tableName)){
					tp.active = true;
					ArrayList<Integer> filterList = new ArrayList<Integer>();
					try{
						// A table's value may be an array of ids or a single id, and a single 0
						// means no option: 5 gives [5] and 0 gives [].
						JSONArray filter = filterDetails.getJSONArray(tp.tableName);
						for (int i = 0; i < filter.length(); i++) {
							filterList.add(filter.getInt(i));
						}
					}catch(JSONException je){
						je.printStackTrace();
						try{
							Integer id = filterDetails.getInt(tp.tableName);
							if(id != 0){
								filterList.add(id);
							}
						}catch(JSONException je1){
							je1.printStackTrace();
						}
					}
					// Each option's flag becomes whether the saved list contains it, and
					// dynamicFilter is updated to match.
					List<Filtro> aux = dynamicFilterKeys.get(tp.tableName);
					if(aux!=null){
						for (Filtro f : aux) {
							if(filterList != null){
								f.active = filterList.contains(f.id);
							} else{
								f.active = false;
							}

							dynamicFilter.get(tp.tableName).put(f.id, f.active);
						}
					}
				}else{
					//customFilter 
					if(filterDetails.has("otherFilter")){
						// A type not named by its table is looked up by its type id in
						// otherFilter, and when found it becomes active with the saved value.
						JSONArray otherFilter = filterDetails.getJSONArray("otherFilter");
						for (int i = 0; i < otherFilter.length(); i++) {
							JSONObject row = otherFilter.getJSONObject(i);
							if(tp.idTiposFiltro == row.getInt("fk_idTiposFiltro")){
								tp.active = true;
								tp.filterResult = row.getString("valor");
							}
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Binds the views, hides the search bar, the progress bar and both selector buttons, and sets
	 * the initial selection flags.
	 */
	public void importarAssets(View view) {
		inputSearch = (EditText) view.findViewById(R.id.inputSearch);
		listViewTasks = (ListView) view.findViewById(R.id.listTasksListView);
		textViewTotal = (TextView)view.findViewById(R.id.textViewTotalAbertas);
		relativeLayoutSearch = (RelativeLayout) view.findViewById(R.id.relativeLayoutSearch);
		relativeLayoutSearch.setVisibility(View.GONE);
		progressBarAddMoreItems = (ProgressBar) view.findViewById(R.id.progressBarAddMoreItems);
		progressBarAddMoreItems.setVisibility(View.GONE);
		
		// Spinner select profissional
		spinner_tarefas = (Button) view.findViewById(R.id.spinner_tarefas);
		spinner_tarefas.setVisibility(View.GONE);
		spinner_profissionais = (Button) view.findViewById(R.id.spinner_profissionais);
		spinner_profissionais.setVisibility(View.GONE);
		dataBeenSelected = -1;

		selectAllDisp = false;
		selectAllTarefas = true;
		selectAllCargos = true;
		selectAllConfirm = true;
		selectAllFunc = true;
		selectData = false;
		filtroArquivadas = false; 
		filtroNaoArquivadas = true;
	}
	
	/**
	 * Hides the keyboard only while an input accepts text; getCurrentFocus can return null, and
	 * the resulting exception is caught and logged.
	 */
	private void hideKeyboard() {   
		InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		try{
			if(inputManager.isAcceptingText()){
				inputManager.hideSoftInputFromWindow(
						getActivity().getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void showAlertDialogMessage(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		// The listener is empty, so pressing Ok only closes the dialog.
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * One task row as used by the adapter. As a non-static inner class, each instance needs a
	 * fragment instance. The no-argument constructor marks a calendar row, and the full
	 * constructor marks a task row.
	 */
	public class ListViewItem {
		public String hasApp;

		public String email;
		public Filtro filtro;
		public boolean calendar;
		public String imagem;
		public Bitmap imagemUser;
		public String data_tarefa;
		public int diffDate;
		public String observacoes;
		public String tipoTarefa;
		public int idTipoTarefa;
		public int idStatusTarefa;
		public String statusTarefa;
		public int fk_numSocio;
		public String responsavel;
		public String atribuidor;
		public String hora_tarefa;
		public String nome;
		
		public String numTelemovel;
		
		public String idTarefas;
		public String codigoTarefaExiste;
		public String ptTarefaExiste;
		public String dataHoraTarefaExiste;
		public String codigo;
		public String finalizarMobile;
		public Boolean edit;

		public String numFuncionarioResponsavel;

		public String cargo;
		public Integer idStatusConfirmacao;

		public Integer idLembretesTarefas;

		public String dataLembrete;

		public Integer archived;

		public String dataFimTarefa;

		public Integer fk_idAreaResponsavel;

		public Integer fk_idGinasio;

		/**
		 * Global status set by getAllTasks; it stays 1 when none of the other cases applies.
		 */
		public Integer fk_idStatusGlobalTarefas = 1;
		public ListViewItem() {
			calendar = true; 
		}
		public ListViewItem(String imagem, 
				String data_tarefa, 
				int diffDate, 
				String observacoes,
				String tipoTarefa,
				int idTipoTarefa, 
				int idStatusTarefa,
				String statusTarefa,
				int fk_numSocio, 
				String responsavel, 
				String atribuidor, 
				String hora_tarefa,
				String nome,
				String numTelemovel, 
				String idTarefas,
				String codigoTarefaExiste,
				String ptTarefaExiste,
				String dataHoraTarefaExiste, 
				String codigo,
				String finalizarMobile,
				String numFuncionarioResponsavel,
				String cargoResponsavel, 
				Integer idStatusConfirmacao,
				Integer idLembrete, 
				String dataLembrete, 
				Integer archived,
				String dataFimTarefa,
				Integer fk_idAreaResponsavel,
				Integer fk_idGinasio) {
			super();
			this.imagem = imagem;
			this.data_tarefa = data_tarefa;
			this.diffDate = diffDate;
			this.observacoes = observacoes;
			this.tipoTarefa = tipoTarefa;
			this.idTipoTarefa = idTipoTarefa;
			this.idStatusTarefa = idStatusTarefa;
			this.statusTarefa = statusTarefa;
			this.fk_numSocio = fk_numSocio;
			this.responsavel = responsavel;
			this.atribuidor = atribuidor;
			this.calendar = false;
			this.hora_tarefa = hora_tarefa;
			this.nome = nome;
			this.numTelemovel = numTelemovel;
			this.idTarefas = idTarefas;
			this.codigoTarefaExiste = codigoTarefaExiste;
			this.ptTarefaExiste = ptTarefaExiste;
			this.dataHoraTarefaExiste = dataHoraTarefaExiste;
			this.codigo = codigo;
			this.finalizarMobile = finalizarMobile;
			this.numFuncionarioResponsavel = numFuncionarioResponsavel;
			this.cargo = cargoResponsavel;
			this.idStatusConfirmacao = idStatusConfirmacao;
			this.idLembretesTarefas = idLembrete; 
			this.dataLembrete = dataLembrete;
			this.archived = archived;
			this.dataFimTarefa = dataFimTarefa;
			this.fk_idAreaResponsavel = fk_idAreaResponsavel;
			this.fk_idGinasio = fk_idGinasio;
		}
		/**
		 * Stores a bitmap kept apart from the imagem URL; startCloseTask passes it to the close
		 * screen.
		 */
		public void setImagem(Bitmap imagemUser) {
			this.imagemUser = imagemUser;
		}	
		public void setObservacoes(String observacoes) {
			this.observacoes = observacoes;
		}
		public void setEdit(Boolean edit) {
			this.edit = edit;
		}
	}

	/**
	 * Request to repeat after a token refresh: 1 for getAllMobileFilters, 6 for getAllTasks, null
	 * for none.
	 */
	private Integer requestToReload = null;
	/**
	 * Delays the search while the user types; resetDisconnectTimer reposts searchCallback after 1
	 * s.
	 */
	private Handler searchHandler = new Handler();
	private Runnable searchCallback = new Runnable(){ 
		public void run() {
			filter();
		}};
		DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
			
			@Override
			public void confirm() {
				filter();
			}
		};


		/**
		 *  Subject
		 */
		private Subject mAccessTokenUtilities;

		/**
		 * && binds tighter than ||, so the web close screen opens when closeTaskProduction is 1,
		 * or when it is 2 and the stored employee number is "1"; every other case opens the native
		 * close screen. Both use the WEB_CLOSE_TASK request code, so onActivityResult handles
		 * their results alike.
		 */
		public void startCloseTask(ListViewItem item, Boolean edit){
			if(ConstantsNew.closeTaskProduction ==1|| ConstantsNew.closeTaskProduction ==2 && prefs.getString("numFuncionario", " - ").equals("1")){

				Intent webCloseTaskIntent = new Intent(getActivity().getApplicationContext(), VirtualGymWebCloseTask.class);
				webCloseTaskIntent.putExtra("idTarefa", item.idTarefas);
				startActivityForResult(webCloseTaskIntent, ConstantsNew.WEB_CLOSE_TASK); 
			} else {
				Intent secondActivity = new Intent(getActivity().getApplicationContext(), VirtualGymCloseTask.class);
				secondActivity.putExtra("observacoes", "");
				secondActivity.putExtra("dataFinalTarefa", item.data_tarefa);
				secondActivity.putExtra("numSocio", item.fk_numSocio);
				secondActivity.putExtra("codigoTarefa", item.codigoTarefaExiste);
				secondActivity.putExtra("ptTarefa", item.ptTarefaExiste);
				secondActivity.putExtra("dataHoraTarefa", item.dataHoraTarefaExiste);
				secondActivity.putExtra("ImagemUser", item.imagemUser);
				secondActivity.putExtra("nome", item.nome);
				secondActivity.putExtra("codigo", item.codigo);
				secondActivity.putExtra("idTipoTarefa", item.idTipoTarefa);
				secondActivity.putExtra("idStatusTarefa", item.idStatusTarefa);
				secondActivity.putExtra("idTarefa", item.idTarefas);
				secondActivity.putExtra("tipoTarefa", item.tipoTarefa);
				secondActivity.putExtra("edit", edit);
				// The task's current date and time are passed only when editing.
				if(edit){
					secondActivity.putExtra("data_tarefa", item.data_tarefa);
					secondActivity.putExtra("hora_tarefa", item.hora_tarefa);
				}
				startActivityForResult(secondActivity, ConstantsNew.WEB_CLOSE_TASK);
			}

		}
		/**
		 * The first call creates the adapter and attaches it; later calls hand the new list to the
		 * existing adapter. Either way the listeners below are set again.
		 */
		public void addAdapterToListView(List<ListViewItem> items){
			if(adapter==null){
				adapter = new CustomListViewTasksAdapter(getActivity(), items, setResponsaveis.size(), this);
				listViewTasks.setAdapter(adapter);
			}else{
				adapter.updateList(items);
				adapter.notifyDataSetChanged();
			}
			listViewTasks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				View lastView = null;

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					lastView = view;
				} 
			});

			inputSearch.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter runs the search at once and cancels any delayed one, so the search
					// does not run twice.
					if(keyCode == KeyEvent.KEYCODE_ENTER){
						hideKeyboard();
						searchTerm = inputSearch.getText().toString();
						relativeLayoutSearch.setVisibility(View.GONE);
						filter();
						stopDisconnectTimer();
						return true;
					}
					return false;
				}

			});

			inputSearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// While search is set, each change either runs the search at once (after the
					// cancel button cleared the box) or restarts the 1 s delay, so typing "abc"
					// quickly gives one search 1 s after the last key.
					if(search ){
						searchTerm = s.toString();
						if(statusSearchCanceled){
							filter();
							stopDisconnectTimer();
						}else
							resetDisconnectTimer();
						statusSearchCanceled=false;
					}
					search=true;
				}
			});	
			listViewTasks.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override 
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Calls made while the list has no visible rows are ignored.
					if (firstVisibleItem == 0 && visibleItemCount == 0) {
						// Nothing to do
					} else {
						// When the last visible row is the last loaded one, e.g. rows 20–24 of 25,
						// and no load is running, the next page is requested as long as page is
						// below totalPages.
						int lastItem = firstVisibleItem + visibleItemCount;
						if (lastItem == totalItemCount) {
							if (!isLoadingMoreItems) {
								if(page<totalPages){
									getAllTasks(false, null);
								}
							}
						}
					}
				}

			});
		}
		public void resetDisconnectTimer() {
			searchHandler.removeCallbacks(searchCallback);
			searchHandler.postDelayed(searchCallback, 1000);
		}
		public void stopDisconnectTimer() {
			searchHandler.removeCallbacks(searchCallback);
		}
		boolean search = true; 
		boolean reload = true;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {

			if (requestCode == 1) {
				if (resultCode == getActivity().RESULT_OK) {
					data.getIntExtra("resultFromManageUser", -1);
				}
			}

			// A task closed with an update, or saved in the editor, reloads all loaded pages with
			// the cached filter.
			if((requestCode == ConstantsNew.WEB_CLOSE_TASK  && resultCode == ConstantsNew.WEB_CLOSE_TASK_RESPONSE_UPDATE) || requestCode == ConstantsNew.REQUEST_TASK_EDITOR  && resultCode == ConstantsNew.SUCCESS_TASK_EDITOR){
				getAllTasks(true, null);
			}

		}

		/**
		 * Starts a new search. Clearing the cache makes buildJsonFilter read the current dialog
		 * choices and search text, and with page and items null getAllTasks asks for page 1 behind
		 * the modal dialog.
		 */
		public void filter() {
			actionBarMenu = "Tarefas";
			page = null;
			items = null;
			usedJsonFilter = null;
			getAllTasks(false, null);
		}

		/**
		 * Refetches every loaded page with the cached filter.
		 */
		public void updateFilter() {
			getAllTasks(true, null); 
		}

		@Override
		public void onTokenChange(Integer res) {
			if(res == 1){
				if(requestToReload != null){
					if(requestToReload == 1){
						getAllMobileFilters();
					}
					if(requestToReload == 6){
						getAllTasks(reload, null);
					}
					requestToReload = null;
				}
			} else { // Token is invalid
				((MainActivity) getActivity()).logout();
			}
		}
		/**
		 * Cached filter body reused by later pages and reloads; null means the next getAllTasks
		 * builds a new one.
		 */
		public JSONObject usedJsonFilter=null;
		
		/**
		 * Receives changes from MainActivity's ms subject, and a String argument is taken as a
		 * club change; onResume registers it.
		 */
		public class NameObserver implements Observer {
			 
			private String name = null;
		 
			@Override
			public void update(Observable obj, Object arg) {
				// If arg is a String, then set name and reload the filters
				if (arg instanceof String) {
					name = (String) arg;
					System.out.println("NameObserver: Name changed to " + name);
					// Detaching the adapter first empties the list on screen while the new club's
					// data loads.
					listViewTasks.setAdapter(null);
					// A new club starts a new list: the old adapter, pages, filters and title are dropped.
					adapter = null; page = null; items = null; usedJsonFilter = null;
					dynamicFilterKeys = null; dynamicFilter = null; actionBarMenu = "Tarefas";
					getAllMobileFilters();
		 
				} else {
					System.out.println("NameObserver: Some other change to subject!");
				}
			}
		} 
}
