/*
 * Creates or edits one calendar entry for a gym employee, or a block entry that restricts
 * employees, task types and schedule types over a time span. onCreate reads the intent extras and
 * picks one of three modes: create (edit false), edit of an ordinary entry (edit true, block
 * false), or edit of a block (both true). The date and time pickers keep the year, month, day,
 * hour and minute fields in step with the text views. The save button sends the form to saveDisp
 * or saveBlock depending on blockSchedule; each one validates the form, builds JSON and posts it
 * through RestClient. When the server reports an error status, the activity registers as a
 * TokenObserver, asks for a new access token, and onTokenChange repeats the save.
 */
package com.syrevan.PointFit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.Filtro;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that a save rejected by the server can be sent again from
 * onTokenChange once a new access token has been obtained.
 */
public class VirtualGymCreateEventActivity extends AppCompatActivity implements TokenObserver {
	private SharedPreferences prefs;
	private Subject mAccessTokenUtilities;
	/**
	 * Null means no retry is pending. 1 means saveDisp is retried and 2 means saveBlock is
	 * retried. onTokenChange sets it back to null after a successful token refresh.
	 */
	private Integer requestToReload = null;

	/**
	 * These are parallel lists: index i of an ids list belongs with index i of the matching descs
	 * list. currentDisp indexes the disp pair and currentFunc indexes the func pair. changeGym and
	 * getFunc can swap in a different pair of func lists.
	 */
	private List<Integer> dispIDs, funcIDs;
	private List<String> dispDescs, funcDescs;
	/**
	 * Both titles are overwritten with localized strings in onCreate before they are used for the
	 * action bar title.
	 */
	public static String EDIT = "Editar Evento";
	public static String ADD = "Adicionar Evento";
	private TextView textViewData, textViewHora1, textViewHora2;
	private ImageView imageViewAddHour1, imageViewAddHour2, imageViewAddDate;
	private Button buttonChooseDisp, buttonChooseFunc, buttonChooseGinasio, buttonConfigBlock;
	private Button buttonSave;
	private LinearLayout linearLayoutFunc;
	/**
	 * -1 means nothing has been chosen yet. saveDisp checks both values before it builds a
	 * request.
	 */
	private Integer currentDisp = -1, currentFunc = -1;
	/**
	 * edit and block stay null when the activity has no extras. hideFunc becomes true when the
	 * extras carry no employee list; in that case the employee row is hidden and saveBlock sends
	 * only the logged-in employee.
	 */
	private Boolean edit, block, hideFunc = false;
	/**
	 * month is 1-based (1..12) throughout; addDate passes month - 1 to the picker, which counts
	 * from 0. maxDays is set only in the edit-entry mode, where it limits how far back the date
	 * picker may go.
	 */
	private Integer year, month, day, minute1, hour1, hour2, minute2, maxDays;
	private EditText editTextTitle;
	private EditText editTextObs;
	private String id;
	/**
	 * These are copied from the extras in both edit modes. saveDisp sends them back unchanged in
	 * the update payload.
	 */
	private String fk_idTipoHorario = null;
	private String TipoHorario = null;
	private View viewCorrect;
	private Integer blockScheduleId;
	/**
	 * Decides, on save, whether saveBlock (true) or saveDisp (false) runs. addDisp sets it in
	 * create mode; the edit-block mode sets it to true.
	 */
	private Boolean blockSchedule = false;
	/**
	 * ConfigBlock.confirm sets these only when a committed flag really changes. In edit mode
	 * saveBlock adds codes "1", "2" and "3" to codigos only for the lists whose flag is set.
	 */
	private Boolean funcChanged = false, taskChanged = false, dispChanged = false;
	/**
	 * These are the tab buttons of the block dialog, each tied to one of the three Block lists.
	 * The selected tab decides which list the dialog shows, and currentblock names it.
	 */
	private List<BlockButton> blockButtonList;
	private List<Block> blockListFuncionarios, blockListTarefas, blockListDisp;
	/**
	 * Holds the desc of the selected tab. ConfigBlock.selectAll compares it against the three tab
	 * names to pick which list to stage.
	 */
	private String currentblock = "Funcionários";
	private ConfigBlock configBlock;
	/**
	 * These caches map a gym name to its employee ids and labels. getFunc fills them after a
	 * successful response, and changeGym reads them so it can skip another request for the same
	 * gym.
	 */
	private HashMap<String, List<Integer>> funcIDsByGym;
	private HashMap<String, List<String>> funcDescsByGym;
	/**
	 * currentGymIndex indexes gyms and starts at the first gym. configButtonChooseResponsavel sets
	 * numFuncionarioAtribuidor from the stored numFuncionario.
	 */
	int currentGymIndex = 0;
	int numFuncionarioAtribuidor = 0;

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before importarAssets, because importarAssets binds every view
		// with findViewById.
		setContentView(R.layout.add_event);

		funcIDsByGym = new HashMap<String, List<Integer>>();
		funcDescsByGym = new HashMap<String, List<String>>();
		prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

		// The gym names are stored in one preference, separated by semicolons. When the preference
		// is empty, split returns a single empty string, so the list still has one element.
		gyms = new ArrayList<String>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));

		// These strings are reassigned here, before the action bar title at the end of onCreate
		// reads them.
		EDIT = getString(R.string.VirtualGymCreateEventActivity_1);
		ADD = getString(R.string.VirtualGymCreateEventActivity_2);
		// This must run before the branches below, because they write to buttonSave, textViewData
		// and the other bound views.
		importarAssets();

		// The screen size constants rise from small to xlarge, so the >= test forces landscape on
		// large and extra-large screens and portrait on all others.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The three Block lists are built before the extras are read, because the edit-block
		// branch marks entries inside them.
		blockListFuncionarios = new ArrayList<Block>();
		blockListTarefas = new ArrayList<Block>();
		blockListDisp = new ArrayList<Block>();

		blockButtonList = new ArrayList<BlockButton>();
		// The order matters: index 0 is the employees tab and index 1 the tasks tab. The
		// no-employee path selects index 1 and then removes index 0.
		blockButtonList.add(new BlockButton("Funcionários", true, blockListFuncionarios));
		blockButtonList.add(new BlockButton("Tarefas", false, blockListTarefas));
		blockButtonList.add(new BlockButton("Disponibilidade", false, blockListDisp));

		// Only task filters marked blockable become entries, and every entry starts unblocked.
		for (Filtro t : VirtualGymCalendarActivity.filtrosTarefasKeys) {
			if (t.blockable)
				blockListTarefas.add(new Block(t.id, t.desc, false));
		}

		for (Filtro t : VirtualGymCalendarActivity.filtrosDispKeys) {
			// Filters with id 3 or 1000000 are skipped. 1000000 is the same id the create mode
			// gives to its block-schedule choice.
			if (t.id != 3 && t.id != 1000000)
				blockListDisp.add(new Block(t.id, t.desc, false));
		}

		for (Filtro t : VirtualGymCalendarActivity.filtrosFuncKeys) {
			// Every employee filter becomes a Block, whatever its id.
			blockListFuncionarios.add(new Block(t.id, t.desc, false));
		}

		dispIDs = new ArrayList<Integer>();
		dispDescs = new ArrayList<String>();
		funcIDs = new ArrayList<Integer>();
		funcDescs = new ArrayList<String>();

		// Without extras the activity finishes at once and none of the mode branches run.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			edit = b.getBoolean("edit");
			block = b.getBoolean("block");

			if (!edit) {
				buttonSave.setText(R.string.VirtualGymCreateEventActivity_3);
				// The "date" extra has a date part and a time part separated by a space. The time
				// part "09:30", for example, gives hour1 9 and minute1 30, and it fills the
				// start-time label.
				if (b.containsKey("date")) {
					String date = b.getString("date");
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy");
					// The date is shown as dd-MM-yyyy, because saveDisp and saveBlock later parse
					// the label in that form. If it cannot be parsed, the raw date part is shown
					// instead.
					try {
						textViewData.setText(dateFormat2.format(dateFormat.parse(date.split(" ")[0])));
					} catch (ParseException e) {
						textViewData.setText(date.split(" ")[0]);
					}
					textViewHora1.setText(date.split(" ")[1]);
					// Each field is parsed from the yyyy-MM-dd date part, so month stays 1-based,
					// the same as in addDate.
					year = Integer.parseInt(date.split(" ")[0].split("-")[0]);
					month = Integer.parseInt(date.split(" ")[0].split("-")[1]);
					day = Integer.parseInt(date.split(" ")[0].split("-")[2]);

					hour1 = Integer.parseInt(date.split(" ")[1].split(":")[0]);
					minute1 = Integer.parseInt(date.split(" ")[1].split(":")[1]);
				}

				// arrayDisp is a JSON array of objects with "id" and "desc". Invalid JSON gives an
				// empty list, and an entry that cannot be read is skipped on its own without
				// stopping the loop.
				if (b.containsKey("arrayDisp")) {
					JSONArray jsonArray;
					try {
						jsonArray = new JSONArray(b.getString("arrayDisp"));
					} catch (JSONException e) {
						jsonArray = new JSONArray();
					}

					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							JSONObject object = jsonArray.getJSONObject(i);
							dispIDs.add(object.getInt("id"));
							dispDescs.add(object.getString("desc"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// The block-schedule choice is added last. addDisp recognizes it by its id,
					// not its position, and then switches the form to block mode.
					blockScheduleId = 1000000;
					dispIDs.add(blockScheduleId);
					dispDescs.add(getString(R.string.VirtualGymCreateEventActivity_4));
				}

				// When arrayFunc is missing, the employee row is hidden and the employees tab is
				// dropped from the block dialog, so the tasks tab comes first.
				if (b.containsKey("arrayFunc")) {
					try {
						jsonArrayFunc = new JSONArray(b.getString("arrayFunc"));
					} catch (JSONException e) {
						jsonArrayFunc = new JSONArray();
					}

					for (int i = 0; i < jsonArrayFunc.length(); i++) {
						try {
							JSONObject object = jsonArrayFunc.getJSONObject(i);
							funcIDs.add(object.getInt("id"));
							funcDescs.add(object.getString("desc"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					hideFunc();
					hideFunc = true;

					// The tasks tab is selected before the employees tab is removed, so that after
					// removal the selected tab sits at index 0.
					blockButtonList.get(1).selected = true;

					blockButtonList.remove(0);
					currentblock = "Tarefas";
				}

				// Only the create mode shows the gym chooser. changeGym loads the employees of the
				// gym at currentGymIndex and installs that gym's lists as funcIDs and funcDescs in
				// place of the ones built from arrayFunc.
				buttonChooseGinasio.setVisibility(View.VISIBLE);
				changeGym();
			} else if (edit && !block) {
				buttonSave.setText("Atualizar");
				findViewById(R.id.linearLayoutDisp).setVisibility(View.GONE);

				// Bundle.getInt returns 0 when the key is missing, which would leave today as the
				// earliest date addDate allows.
				maxDays = b.getInt("maxDays");
				// The availability row is hidden, and its space goes to viewCorrect by raising its
				// weight by 0.6, the same step that hideFunc and showFunc use.
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewCorrect.getLayoutParams();
				param.weight += 0.6f;
				viewCorrect.setLayoutParams(param);

				editTextTitle.setText(b.getString("titulo"));
				editTextObs.setText(b.getString("observacoes"));

				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy");
				String date = b.getString("dateInitial");
				String date2 = b.getString("dateFinal");
				try {
					textViewData.setText(dateFormat2.format(dateFormat.parse(date.split(" ")[0])));
				} catch (ParseException e) {
					textViewData.setText(date.split(" ")[0]);
				}
				textViewHora1.setText(date.split(" ")[1]);
				year = Integer.parseInt(date.split(" ")[0].split("-")[0]);
				month = Integer.parseInt(date.split(" ")[0].split("-")[1]);
				day = Integer.parseInt(date.split(" ")[0].split("-")[2]);

				hour1 = Integer.parseInt(date.split(" ")[1].split(":")[0]);
				minute1 = Integer.parseInt(date.split(" ")[1].split(":")[1]);
				// Only the time part of dateFinal is read. The saves combine the single date shown
				// in textViewData with both times.
				hour2 = Integer.parseInt(date2.split(" ")[1].split(":")[0]);
				minute2 = Integer.parseInt(date2.split(" ")[1].split(":")[1]);

				fk_idTipoHorario = b.getString("fk_idTipoHorario");
				TipoHorario = b.getString("TipoHorario");


				// The employee chooser is shown only when the schedule-type filter whose id equals
				// fk_idTipoHorario has editInt 2.
				for (Filtro f : VirtualGymCalendarActivity.filtrosDispKeys) { // editable disp;
					if (f.id == Integer.parseInt(fk_idTipoHorario)) {
						if (f.editInt == 2)
							buttonChooseFunc.setVisibility(View.VISIBLE);
					}
				}


				if (b.containsKey("arrayFunc")) {
					try {
						jsonArrayFunc = new JSONArray(b.getString("arrayFunc"));
					} catch (JSONException e) {
						jsonArrayFunc = new JSONArray();
					}

					for (int i = 0; i < jsonArrayFunc.length(); i++) {
						try {
							JSONObject object = (jsonArrayFunc.getJSONObject(i));
							funcIDs.add(object.getInt("id"));
							funcDescs.add(object.getString("desc"));

							// The ids are compared as strings. currentFunc becomes the list index
							// of the employee named in the extras and stays -1 when none matches.
							if (object.getString("id").equals(b.getString("numFuncionario"))) {
								buttonChooseFunc.setText(object.getString("desc"));
								currentFunc = i;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					hideFunc();
					hideFunc = true;

					blockButtonList.get(1).selected = true;

					blockButtonList.remove(0);
					currentblock = "Tarefas";
				}

				textViewHora1.setText(date.split(" ")[1]);
				// In create mode this label keeps its layout text until addTime2 sets it.
				textViewHora2.setText(date2.split(" ")[1]);

				// The id of the entry being edited, sent back by saveDisp in the "id" field and by
				// saveBlock inside the restriction.
				id = b.getString("id");
			} else if (edit && block) {
				buttonSave.setText(R.string.VirtualGymCreateEventActivity_5);
				findViewById(R.id.linearLayoutDisp).setVisibility(View.GONE);
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewCorrect.getLayoutParams();
				param.weight += 0.6f;
				viewCorrect.setLayoutParams(param);

				editTextTitle.setText(b.getString("titulo"));
				editTextObs.setText(b.getString("observacoes"));

				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy");
				String date = b.getString("dateInitial");
				String date2 = b.getString("dateFinal");
				try {
					textViewData.setText(dateFormat2.format(dateFormat.parse(date.split(" ")[0])));
				} catch (ParseException e) {
					textViewData.setText(date.split(" ")[0]);
				}
				textViewHora1.setText(date.split(" ")[1]);
				year = Integer.parseInt(date.split(" ")[0].split("-")[0]);
				month = Integer.parseInt(date.split(" ")[0].split("-")[1]);
				day = Integer.parseInt(date.split(" ")[0].split("-")[2]);

				hour1 = Integer.parseInt(date.split(" ")[1].split(":")[0]);
				minute1 = Integer.parseInt(date.split(" ")[1].split(":")[1]);
				hour2 = Integer.parseInt(date2.split(" ")[1].split(":")[0]);
				minute2 = Integer.parseInt(date2.split(" ")[1].split(":")[1]);

				fk_idTipoHorario = b.getString("fk_idTipoHorario");
				TipoHorario = b.getString("TipoHorario");

				textViewHora1.setText(date.split(" ")[1]);
				textViewHora2.setText(date2.split(" ")[1]);


				id = b.getString("id");

				// Block editing shows the config button, hides the employee chooser and sets
				// blockSchedule, so the save button calls saveBlock.
				buttonConfigBlock.setVisibility(View.VISIBLE);
				buttonChooseFunc.setVisibility(View.GONE);
				blockSchedule = true;

				// Each of these extras is a semicolon-separated list of ids. A Block whose id
				// string appears in it is marked blocked; for example, "4;7" marks the entries
				// with ids 4 and 7.
				if (b.getString("employees") != null) {
					String[] employeesAux = b.getString("employees").split(";");
					List<String> employees = new ArrayList<>(Arrays.asList(employeesAux));

					// The loop variable block hides the Boolean field of the same name inside this
					// loop.
					for (Block block : blockListFuncionarios) {
						if (employees.contains(block.id.toString())) {
							block.block = true;
						}
					}
				}

				if (b.getString("taskTypes") != null) {
					String[] taskTypesAux = b.getString("taskTypes").split(";");

					List<String> taskTypes = new ArrayList<>(Arrays.asList(taskTypesAux));

					for (Block block : blockListTarefas) {
						if (taskTypes.contains(block.id.toString())) {
							block.block = true;
						}
					}
				}

				if (b.getString("scheduleTypes") != null) {
					String[] scheduleTypesAux = b.getString("scheduleTypes").split(";");

					List<String> scheduleTypes = new ArrayList<>(Arrays.asList(scheduleTypesAux));

					for (Block block : blockListDisp) {
						if (scheduleTypes.contains(block.id.toString())) {
							block.block = true;
						}
					}
				}
			} else
				finish();
		} else
			finish();

		// The title tells the two modes apart: EDIT for both edit modes, ADD for create.
		if (edit)
			getSupportActionBar().setTitle(EDIT);
		else
			getSupportActionBar().setTitle(ADD);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		if (item.getItemId() == android.R.id.home) {
			// The up button and back both return RESULT_OK with no data. The caller recognizes a
			// completed save by the result code 101 that the saves use.
			setResult(RESULT_OK);
			finish();
		} else {
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

	ArrayList<String> gyms;

	/**
	 * Binds every view, hides the employee chooser and the block config button until a mode shows
	 * them, and attaches the click handlers. onCreate calls it before it reads the extras.
	 */
	private void importarAssets() {
		textViewData = (TextView) findViewById(R.id.textViewData);
		textViewHora1 = (TextView) findViewById(R.id.textViewHora1);
		textViewHora2 = (TextView) findViewById(R.id.textViewHora2);

		imageViewAddHour1 = (ImageView) findViewById(R.id.imageViewAddHour1);
		imageViewAddHour2 = (ImageView) findViewById(R.id.imageViewAddHour2);
		imageViewAddDate = (ImageView) findViewById(R.id.imageViewAddDate);

		buttonChooseDisp = (Button) findViewById(R.id.buttonChooseDisp);
		buttonChooseFunc = (Button) findViewById(R.id.buttonChooseFunc);
		buttonChooseFunc.setVisibility(View.GONE);
		buttonConfigBlock = (Button) findViewById(R.id.buttonConfigBlock);
		buttonConfigBlock.setVisibility(View.GONE);
		buttonSave = (Button) findViewById(R.id.buttonSave);

		editTextObs = (EditText) findViewById(R.id.editTextObs);
		editTextTitle = (EditText) findViewById(R.id.editTextTitle);

		viewCorrect = findViewById(R.id.viewCorrect);

		buttonChooseGinasio = (Button) findViewById(R.id.buttonChooseGinasio);

		imageViewAddDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addDate();
			}
		});

		imageViewAddHour1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addTime1();
			}
		});

		imageViewAddHour2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addTime2();
			}
		});

		buttonChooseDisp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addDisp();
			}
		});

		buttonChooseFunc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addFunc();
			}
		});

		buttonConfigBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				configBlock();
			}
		});

		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// blockSchedule chooses the request. A JSONException from building the block
				// payload is only printed, and nothing is sent.
				if (blockSchedule) {
					try {
						saveBlock();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else
					saveDisp();
			}
		});

		linearLayoutFunc = (LinearLayout) findViewById(R.id.linearLayoutFunc);


		// Shows the gym names. Picking one stores its index and calls changeGym to load or reuse
		// that gym's employees.
		buttonChooseGinasio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymCreateEventActivity.this);
				builder.setTitle(R.string.VirtualGymTaskEditorActivity_6)
						.setItems(gyms.toArray(new CharSequence[gyms.size()]), new DialogInterface.OnClickListener() {
							@SuppressLint("SetTextI18n")
							public void onClick(DialogInterface dialog, int which) {
								currentGymIndex = which;
								changeGym();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	/**
	 * Holds the most recent arrayFunc parsed in onCreate.
	 */
	JSONArray jsonArrayFunc;

	/**
	 * Labels the gym button, then reuses cached employee lists for the gym when both are present
	 * and preselects the assigning employee. Otherwise it starts a request through getFunc.
	 */
	private void changeGym() {
		buttonChooseGinasio.setText(gyms.get(currentGymIndex));

		if (funcIDsByGym.containsKey(gyms.get(currentGymIndex)) && funcDescsByGym.containsKey(gyms.get(currentGymIndex))) {
			funcIDs = funcIDsByGym.get(gyms.get(currentGymIndex));
			funcDescs = funcDescsByGym.get(gyms.get(currentGymIndex));

			configButtonChooseResponsavel();
		} else {
			getFunc(gyms.get(currentGymIndex), 0);
		}
	}

	/**
	 * Drops any cached lists for the gym and installs new empty lists as funcIDs and funcDescs
	 * before the request is sent. The response fills those same list objects, so the current lists
	 * stay empty while the request is pending.
	 */
	private void getFunc(final String nomeGinasio, int type) {
		buttonChooseFunc.setText(getString(R.string.VirtualGymTaskEditorActivity_21));
		funcDescsByGym.remove(nomeGinasio);
		funcIDsByGym.remove(nomeGinasio);
		final List<Integer> gymFuncIDs = new ArrayList<Integer>();
		final List<String> gymFuncDescs = new ArrayList<String>();
		funcIDs = gymFuncIDs;
		funcDescs = gymFuncDescs;

		RequestParams params = new RequestParams();
		params.put("gymName", nomeGinasio);

		// The token is read from preferences before each request, with the literal "accessToken"
		// as the default.
		RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.get("apiUsers.php?method=getAllEmployeesOfGym", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String stringResponse = "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					JSONObject json = new JSONObject(stringResponse);
					// A successGetAllEmployeesOfGym value of 1 means success. Each employee is
					// labelled "nickname - number", and the number is also stored as the id.
					Integer res = Integer.parseInt(json.getString("successGetAllEmployeesOfGym"));
					if (res == 1) {
						JSONArray jArray = json.getJSONArray("getAllEmployeesOfGym");

						for (int i = 0; i < jArray.length(); i++) {
							JSONObject obj = jArray.getJSONObject(i);
							Integer id = obj.getInt("numFuncionario");
							String desc = obj.getString("nickname") + " - " + id;

							gymFuncIDs.add(id);
							gymFuncDescs.add(desc);
						}

						// The lists are cached only after the whole array has been read, so a
						// later changeGym to this gym needs no request.
						funcIDsByGym.put(nomeGinasio, gymFuncIDs);
						funcDescsByGym.put(nomeGinasio, gymFuncDescs);

						// This is a reference comparison. If the user picked another gym before
						// this response came back, funcIDs points at that gym's lists, and this
						// late response does not reconfigure the button.
						if (funcIDs == gymFuncIDs)
							configButtonChooseResponsavel();
					} else {
						showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
			}
		});
	}

	@Override
	public void onTokenChange(Integer res) {
		// res 1 means the token was renewed: the pending save is sent again. Any other value
		// clears the stored password and training-plan singleton and opens the login screen.
		if (res == 1) {
			if (requestToReload != null) {
				if (requestToReload == 1) {
					saveDisp();
				} else if (requestToReload == 2) {
					try {
						saveBlock();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// It is cleared so that a later token event does not send the same save a second time.
			requestToReload = null;
		} else {
			ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
			planoTreino.removeSingletonInstance();

			final SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
			prefs.edit().remove("password").commit();


			Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
			// CLEAR_TOP removes any activities above an existing login screen in the back stack,
			// and finish removes this screen.
			loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginScreen);
			finish();
		}
	}

	/**
	 * Preselects the logged-in employee if that employee is in funcIDs. If not, currentFunc is -1
	 * and the label stays the default text, so saveDisp asks for an employee.
	 */
	public void configButtonChooseResponsavel() {
		numFuncionarioAtribuidor = Integer.parseInt(prefs.getString("numFuncionario", " - "));
		buttonChooseFunc.setText(R.string.VirtualGymTaskEditorActivity_7);
		currentFunc = -1;

		int index = 0;

		// This is a linear search, and the first id equal to the stored employee number is
		// preselected.
		for (Integer id : funcIDs) {
			if (id.equals(numFuncionarioAtribuidor)) {
				currentFunc = index;
				buttonChooseFunc.setText(funcDescs.get(index));
				break;
			}
			index++;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymCreateEventActivity.this);
		builder.setTitle(R.string.VirtualGymTaskEditorActivity_8)
				.setItems(funcDescs.toArray(new CharSequence[funcDescs.size()]), new DialogInterface.OnClickListener() {
					@SuppressLint("SetTextI18n")
					public void onClick(DialogInterface dialog, int which) {
						currentFunc = which;
						buttonChooseFunc.setText(funcDescs.get(which));
					}
				});
	}

	/**
	 * Checks run in a fixed order: unset labels, start after end, no availability chosen (create
	 * mode only), then no employee chosen while the employee list is not empty. Equal start and
	 * end times pass, because after is strict; 10:00 to 09:00 is rejected.
	 */
	public void saveDisp() {
		// The labels are parsed in the display form dd-MM-yyyy HH:mm and sent in the form
		// yyyy-MM-dd HH:mm.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy HH:mm");

		// A label still reading "----" counts as unset.
		if (textViewData.getText().toString().equals("----") || textViewHora1.getText().toString().equals("----") || textViewHora2.getText().toString().equals("----")) {
			showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_6), getString(R.string.VirtualGymCreateEventActivity_7));
		} else {
			Date dateStart = null, dateEnd = null;
			try {
				dateStart = dateFormat2.parse(textViewData.getText().toString() + " " + textViewHora1.getText().toString());
				dateEnd = dateFormat2.parse(textViewData.getText().toString() + " " + textViewHora2.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (dateStart.after(dateEnd))
				showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_8), getString(R.string.VirtualGymCreateEventActivity_9));
			else {
				String start = dateFormat.format(dateStart);
				String end = dateFormat.format(dateEnd);

				// Only create mode asks for an availability choice. Edit mode hides that row and
				// reuses fk_idTipoHorario from the extras.
				if (!edit && currentDisp == -1) {
					showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_6), getString(R.string.VirtualGymCreateEventActivity_10));
				} else if (currentFunc == -1 && funcIDs.size() > 0) {
					showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_6), getString(R.string.VirtualGymCreateEventActivity_11));
				} else {
					JSONArray jsonArray = new JSONArray();
					JSONObject jsonObject = new JSONObject();

					String nomeGinasio = prefs.getString("ginasioActual", "");
					String idGinasio = prefs.getString(nomeGinasio, "");

					try {
						if (!edit) {
							jsonObject.put("fk_idGinasio", idGinasio);
							// The second put replaces the first, so the value sent is the
							// preference keyed by the selected gym's name.
							jsonObject.put("fk_idGinasio", prefs.getString(gyms.get(currentGymIndex), ""));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (!edit) {
						try {
							// Create mode sends status "added" with the chosen availability id and
							// label. Edit mode sends "updated" with the stored type and the entry
							// id.
							jsonObject.put("status", "added");
							if (funcIDs.size() > 0)
								jsonObject.put("numFuncionario", funcIDs.get(currentFunc));
							else
								jsonObject.put("numFuncionario", prefs.getString("numFuncionario", "1"));
							jsonObject.put("fk_idTipoHorario", dispIDs.get(currentDisp));
							jsonObject.put("TipoHorario", dispDescs.get(currentDisp));
							jsonObject.put("start", start);
							jsonObject.put("end", end);
							jsonObject.put("titulo", editTextTitle.getText().toString());
							jsonObject.put("observacoes", editTextObs.getText().toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						try {
							jsonObject.put("status", "updated");
							jsonObject.put("fk_idTipoHorario", fk_idTipoHorario);
							jsonObject.put("TipoHorario", TipoHorario);
							jsonObject.put("start", start);
							jsonObject.put("end", end);
							jsonObject.put("titulo", editTextTitle.getText().toString());
							jsonObject.put("observacoes", editTextObs.getText().toString());

							Bundle b = getIntent().getExtras();
							jsonObject.put("numFuncionario", funcIDs.size() > 0 ? String.valueOf(funcIDs.get(currentFunc)) : b.getString("numFuncionario"));
							jsonObject.put("id", id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// The request body is a JSON array that holds this single object.
					jsonArray.put(jsonObject);
					StringEntity entity = null;
					entity = new StringEntity(jsonArray.toString(), "UTF-8");

					String role;
					// The role comes from cod_cargo when it is not empty and from cargo otherwise.
					// It is URL-encoded because it goes into the query string.
					if (prefs.getString("cod_cargo", "").equals(""))
						role = prefs.getString("cargo", "");
					else
						role = prefs.getString("cod_cargo", "");

					String fk_numFuncionarioAtribuidor = prefs.getString("numFuncionario", "");

					StringBuilder url = new StringBuilder("apiCalendarAndSchedule.php?method=saveHorarioFuncionario");
					url.append("&fk_numFuncionarioAtribuidor=").append(fk_numFuncionarioAtribuidor);
					url.append("&role=").append(URLEncoder.encode(role));

					RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
					RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url.toString(), entity, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] response) {

							String stringResponse = "";
							try {
								stringResponse = new String(response, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							try {
								JSONObject object = new JSONObject(stringResponse);
								// A "status" field outside 200..299 is treated as a token failure:
								// the activity registers as an observer, records retry code 1 and
								// requests a new token, and the return skips the normal handling.
								// Responses without that field go on to the next block.
								if (object.has("status")) {
									if (object.getInt("status") < 200 || object.getInt("status") > 299) {
										mAccessTokenUtilities = AccessTokenUtilities.getInstance();
										mAccessTokenUtilities.registerObserver(VirtualGymCreateEventActivity.this);

										requestToReload = 1;
										((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymCreateEventActivity.this, getApplicationContext(), null);
										return;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							try {
								JSONObject json = new JSONObject(stringResponse);
								// successSaveHorarioFuncionario 1 returns the server's title and
								// message with result code 101 and closes the screen. Any other
								// value shows them in a dialog. A missing key or other exception
								// shows the generic error.
								int res = Integer.parseInt(json.getString("successSaveHorarioFuncionario"));
								if (res == 1) {
									Intent data = new Intent();
									data.putExtra("title", json.getString("title"));
									data.putExtra("message", json.getString("message"));
									setResult(101, data);
									finish();
								} else {
									showAlertDialogMessage(json.getString("title"), json.getString("message"));
								}
							} catch (Exception e) {
								e.printStackTrace();
								showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_12), getString(R.string.VirtualGymCreateEventActivity_13));
							}
						}

						@Override
						public void onFailure(int i, Header[] headers, byte[] bytes, Throwable
								throwable) {
							showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_12), getString(R.string.VirtualGymCreateEventActivity_13));
						}
					});
				}
			}
		}
	}

	/**
	 * Uses the same date and time checks as saveDisp but has no availability or employee checks. A
	 * JSONException thrown while the top-level object is built goes up to the caller.
	 */
	public void saveBlock() throws JSONException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy HH:mm");

		if (textViewData.getText().toString().equals("----") || textViewHora1.getText().toString().equals("----") || textViewHora2.getText().toString().equals("----")) {
			showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_6), getString(R.string.VirtualGymCreateEventActivity_7));
		} else {
			Date dateStart = null, dateEnd = null;
			try {
				dateStart = dateFormat2.parse(textViewData.getText().toString() + " " + textViewHora1.getText().toString());
				dateEnd = dateFormat2.parse(textViewData.getText().toString() + " " + textViewHora2.getText().toString());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (dateStart.after(dateEnd))
				showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_8), getString(R.string.VirtualGymCreateEventActivity_9));
			else {
				String start = dateFormat.format(dateStart);
				String end = dateFormat.format(dateEnd);

				JSONObject jsonObject = new JSONObject();

				String nomeGinasio = prefs.getString("ginasioActual", "");
				String idGinasio = prefs.getString(nomeGinasio, "");

				// The gym id is added, here and inside the restriction, only when creating. An
				// edit identifies the block by its id instead.
				if (!edit)
					jsonObject.put("fk_idGinasio", prefs.getString(gyms.get(currentGymIndex), ""));

				// The assigning employee comes from preferences (default "1"), and override is
				// always 0.
				jsonObject.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", "1"));
				jsonObject.put("override", 0);

				if (prefs.getString("cod_cargo", "").equals(""))
					jsonObject.put("role", prefs.getString("cargo", ""));
				else
					jsonObject.put("role", prefs.getString("cod_cargo", ""));

				JSONArray restrictions = new JSONArray();
				JSONObject restrictionsObj = new JSONObject();

				JSONArray codigos = new JSONArray();
				JSONArray employees = new JSONArray();
				JSONArray scheduleTypes = new JSONArray();
				JSONArray taskTypes = new JSONArray();

				restrictionsObj.put("end", end);
				restrictionsObj.put("start", start);
				restrictionsObj.put("titulo", editTextTitle.getText().toString());
				restrictionsObj.put("observacoes", editTextObs.getText().toString());

				if (!edit)
					restrictionsObj.put("fk_idGinasio", prefs.getString(gyms.get(currentGymIndex), ""));
				// Each block restriction uses type 1000000, the id that the create mode gives to
				// its block-schedule choice.
				restrictionsObj.put("fk_idTipoHorario", 1000000);

				// Edit sends status 2 and lists in codigos only the lists changed in the config
				// dialog; if only tasks changed, codigos is ["2"]. Create sends status 1 with all
				// three codes.
				if (edit) {
					restrictionsObj.put("status", 2);
					restrictionsObj.put("id", id);

					if (funcChanged) {
						codigos.put("1");
					}
					if (taskChanged) {
						codigos.put("2");
					}
					if (dispChanged) {
						codigos.put("3");
					}
				} else {
					restrictionsObj.put("status", 1);
					codigos.put("1");
					codigos.put("2");
					codigos.put("3");
				}

				restrictionsObj.put("codigos", codigos);

				// With the employee row hidden, the only employee sent is the logged-in one.
				// Otherwise the ids of all employee entries marked blocked are sent.
				if (hideFunc)
					employees.put(prefs.getString("numFuncionario", "1"));
				else {
					for (Block block : blockListFuncionarios) {
						if (block.block) {
							employees.put(block.id.toString());
						}
					}
				}
				restrictionsObj.put("employees", employees);

				// Only committed flags are read. Changes still staged in newValue, meaning the
				// dialog was not confirmed, are not sent.
				for (Block block : blockListDisp) {
					if (block.block) {
						scheduleTypes.put(block.id.toString());
					}
				}
				restrictionsObj.put("scheduleTypes", scheduleTypes);

				for (Block block : blockListTarefas) {
					if (block.block) {
						taskTypes.put(block.id.toString());
					}
				}
				restrictionsObj.put("taskTypes", taskTypes);

				restrictions.put(restrictionsObj);

				jsonObject.put("restrictions", restrictions);

				StringEntity entity = null;
				// Unlike saveDisp, this body is a single object that holds a restrictions array,
				// and the URL has no extra query parameters.
				entity = new StringEntity(jsonObject.toString(), "UTF-8");

				RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
				RestClient.postJson(getApplicationContext(), Constants.BASE_URL,"apiCalendarAndSchedule.php?method=updateScheduleRestrictions", entity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						String stringResponse = "";
						try {
							stringResponse = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						try {
							JSONObject object = new JSONObject(stringResponse);
							// The token handling is the same as in saveDisp, but it records retry
							// code 2 so that onTokenChange calls saveBlock.
							if (object.has("status")) {
								if (object.getInt("status") < 200 || object.getInt("status") > 299) {
									mAccessTokenUtilities = AccessTokenUtilities.getInstance();
									mAccessTokenUtilities.registerObserver(VirtualGymCreateEventActivity.this);

									requestToReload = 2;
									((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymCreateEventActivity.this, getApplicationContext(), null);
									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try {
							JSONObject json = new JSONObject(stringResponse);
							int res = Integer.parseInt(json.getString("successUpdateScheduleRestrictions"));
							if (res == 1) {
								Intent data = new Intent();
								data.putExtra("title", json.getString("title"));
								data.putExtra("message", json.getString("message"));
								setResult(101, data);
								finish();
							} else {
								showAlertDialogMessage(json.getString("title"), json.getString("message"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_12), getString(R.string.VirtualGymCreateEventActivity_13));
						}
					}

					@Override
					public void onFailure(int i, Header[] headers, byte[] bytes, Throwable
							throwable) {
						showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_12), getString(R.string.VirtualGymCreateEventActivity_13));
					}
				});
			}
		}
	}

	/**
	 * Chooses an availability type. Picking the block-schedule id switches to block mode: the
	 * employee row is shown, the config button takes the place of the employee chooser, and
	 * blockSchedule is set. Any other choice restores the normal layout.
	 */
	public void addDisp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymCreateEventActivity.this);
		builder.setTitle(R.string.VirtualGymCreateEventActivity_14)
				.setItems(dispDescs.toArray(new CharSequence[dispDescs.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						buttonChooseDisp.setText(dispDescs.get(which));
						currentDisp = which;

						// equals is used because == on Integer objects compares references, and
						// for values such as 1000000 that can be false even when the numbers
						// match.
						if (dispIDs.get(currentDisp).equals(blockScheduleId)) {
							showFunc();
							buttonConfigBlock.setVisibility(View.VISIBLE);
							buttonChooseFunc.setVisibility(View.GONE);
							blockSchedule = true;
						} else {
							if (hideFunc)
								hideFunc();
							else
								showFunc();

							buttonConfigBlock.setVisibility(View.GONE);
							buttonChooseFunc.setVisibility(View.VISIBLE);
							blockSchedule = false;
						}
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The dialog lists funcDescs as they are when it opens. If getFunc is still loading, the list
	 * is empty.
	 */
	public void addFunc() {
		AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymCreateEventActivity.this);

		builder.setTitle(R.string.VirtualGymCreateEventActivity_15)
				.setItems(funcDescs.toArray(new CharSequence[funcDescs.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						buttonChooseFunc.setText(funcDescs.get(which));
						currentFunc = which;
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void configBlock() {
		// A new ConfigBlock is made for each dialog. The field is kept because CustomGridAdapter
		// reaches the open dialog through it.
		configBlock = new ConfigBlock();
		configBlock.showConfigBlock();
	}

	/**
	 * Dialog that edits the three block lists. Changes are staged in Block.newValue; confirm
	 * commits them and sets the changed flags, and cancel throws them away. settingSelectAll stops
	 * programmatic checkbox changes from staging values.
	 */
	private class ConfigBlock {
		View view;
		LinearLayout linearLayoutSelectAll, linearLayoutBlock;
		TextView textViewSelectAll;
		CheckBox checkBoxSelectAll;
		GridView gv;
		ListView listViewBlock;
		CustomListAdapter customListAdapter;
		boolean settingSelectAll = false;

		public ConfigBlock() {
		}

		public void showConfigBlock() {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;

			android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(VirtualGymCreateEventActivity.this);
			View mView = LayoutInflater.from(VirtualGymCreateEventActivity.this).inflate(R.layout.config_block_list, null);
			gv = (GridView) mView.findViewById(R.id.gridViewBlock);
			listViewBlock = (ListView) mView.findViewById(R.id.listViewBlock);

			checkBoxSelectAll = (CheckBox) mView.findViewById(R.id.checkBoxSelectAll);
			textViewSelectAll = (TextView) mView.findViewById(R.id.textViewSelectAll);
			linearLayoutSelectAll = (LinearLayout) mView.findViewById(R.id.linearLayoutSelectAll);
			linearLayoutBlock = (LinearLayout) mView.findViewById(R.id.linearLayoutBlock);

			view = mView.findViewById(R.id.view);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
			// The spacer takes the screen height minus 145 dp. On a 1920 px high screen with
			// density 3, 145 dp is 435 px, so the spacer is 1485 px.
			int newH = height - dp2px(145);
			params.height = newH;
			view.setLayoutParams(params);

			// The grid shows the tabs, and the list shows the entries of the first selected tab.
			gv.setAdapter(new CustomGridAdapter(VirtualGymCreateEventActivity.this, VirtualGymCreateEventActivity.this.blockButtonList));

			for (BlockButton b : VirtualGymCreateEventActivity.this.blockButtonList) {
				if (b.selected) {
					setAdapter(b.blockList);
					break;
				}
			}

			// Tapping the row toggles the checkbox and stages the new value for every entry.
			// setChecked also fires the checkbox listener, so selectAll runs on both paths with
			// the same value.
			linearLayoutSelectAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Boolean selectAll;
					if (checkBoxSelectAll.isChecked()) {
						checkBoxSelectAll.setChecked(false);
						selectAll = false;
						textViewSelectAll.setText(R.string.select_all);
					} else {
						checkBoxSelectAll.setChecked(true);
						selectAll = true;
						textViewSelectAll.setText(R.string.remove_all);
					}

					selectAll(selectAll);
				}
			});

			checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// While setAdapter syncs the checkbox, this guard keeps that change from
					// staging a value for every entry.
					if (!settingSelectAll)
						selectAll(isChecked);
				}
			});

			// Confirm commits the staged values, and cancel discards them. Either way the dialog
			// closes.
			mBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					confirm();
					dialog.dismiss();
				}
			});

			mBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cancel();
					dialog.dismiss();
				}
			});

			mBuilder.setView(mView);
			android.support.v7.app.AlertDialog dialog = mBuilder.create();
			dialog.getWindow().setLayout(width, height);
			dialog.show();
		}

		/**
		 * Swaps the list shown, then counts entries whose committed flag is not blocked. A count
		 * of 0 checks select-all; for example, 3 entries all blocked gives 3 - 3 = 0. An empty
		 * list also gives 0.
		 */
		public void setAdapter(List<Block> list) {
			customListAdapter = new CustomListAdapter(VirtualGymCreateEventActivity.this, list);
			listViewBlock.setAdapter(customListAdapter);

			Integer size = list.size();
			for (Block block : list) {
				if (block.block) {
					size--;
				}
			}

			settingSelectAll = true;
			if (size == 0) {
				checkBoxSelectAll.setChecked(true);
				textViewSelectAll.setText(R.string.remove_all);
			} else {
				checkBoxSelectAll.setChecked(false);
				textViewSelectAll.setText(R.string.select_all);
			}
			settingSelectAll = false;
		}

		/**
		 * Commits staged values in all three lists, not only the visible one. A changed value sets
		 * that list's flag, and every staged value is cleared. The flags are never set back to
		 * false here.
		 */
		public void confirm() {
			for (Block block : VirtualGymCreateEventActivity.this.blockListFuncionarios) {
				if (block.newValue != null) {
					// Both values come from autoboxing, which yields the shared Boolean.TRUE and
					// Boolean.FALSE objects, so this reference comparison matches value equality.
					if (block.block != block.newValue) {
						block.block = block.newValue;
						funcChanged = true;
					}

					block.newValue = null;
				}
			}
			for (Block block : VirtualGymCreateEventActivity.this.blockListTarefas) {
				if (block.newValue != null) {
					if (block.block != block.newValue) {
						block.block = block.newValue;
						taskChanged = true;
					}

					block.newValue = null;
				}
			}
			for (Block block : VirtualGymCreateEventActivity.this.blockListDisp) {
				if (block.newValue != null) {
					if (block.block != block.newValue) {
						block.block = block.newValue;
						dispChanged = true;
					}

					block.newValue = null;
				}
			}
		}

		/**
		 * Clears staged values in all three lists and leaves the committed flags untouched.
		 */
		public void cancel() {
			for (Block block : VirtualGymCreateEventActivity.this.blockListFuncionarios) {
				if (block.newValue != null) {
					block.newValue = null;
				}
			}
			for (Block block : VirtualGymCreateEventActivity.this.blockListTarefas) {
				if (block.newValue != null) {
					block.newValue = null;
				}
			}
			for (Block block : VirtualGymCreateEventActivity.this.blockListDisp) {
				if (block.newValue != null) {
					block.newValue = null;
				}
			}
		}

		/**
		 * Stages the same value for every entry of the current tab and redraws the list. Nothing
		 * is committed until confirm.
		 */
		public void selectAll(Boolean selectAll) {
			if (currentblock.equals("Funcionários")) {
				for (Block block : blockListFuncionarios) {
					block.newValue = selectAll;
				}
			} else if (currentblock.equals("Tarefas")) {
				for (Block block : blockListTarefas) {
					block.newValue = selectAll;
				}
			} else if (currentblock.equals("Disponibilidade")) {
				for (Block block : blockListDisp) {
					block.newValue = selectAll;
				}
			}

			customListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Draws the tab buttons. The selected tab is bold and disabled, so it cannot be clicked again.
	 * A click selects that tab by desc, updates currentblock, shows its list and redraws the grid.
	 */
	public class CustomGridAdapter extends BaseAdapter {
		private List<BlockButton> listItem;
		private Context context;
		private LayoutInflater layoutinflater;

		public CustomGridAdapter(Context context, List<BlockButton> listItem) {
			this.context = context;
			this.listItem = listItem;
			layoutinflater = (LayoutInflater) context.getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return listItem.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns the position, not the BlockButton.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			Button buttonGridView;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder listViewHolder;
			final BlockButton item = listItem.get(position);

			if (convertView == null) {
				listViewHolder = new ViewHolder();
				convertView = layoutinflater.inflate(R.layout.list_item_block_buttons, parent, false);
				listViewHolder.buttonGridView = (Button) convertView.findViewById(R.id.buttonGridView);
				convertView.setTag(listViewHolder);
			} else {
				listViewHolder = (ViewHolder) convertView.getTag();
			}

			listViewHolder.buttonGridView.setText(item.desc);

			if (item.selected) {
				listViewHolder.buttonGridView.setTextColor(getResources().getColor(R.color.whiteColorLetters));
				listViewHolder.buttonGridView.setTypeface(null, Typeface.BOLD);
				listViewHolder.buttonGridView.setEnabled(false);
			} else {
				listViewHolder.buttonGridView.setTextColor(getResources().getColor(R.color.lightGrey));
				listViewHolder.buttonGridView.setTypeface(null, Typeface.NORMAL);
				listViewHolder.buttonGridView.setEnabled(true);
			}

			listViewHolder.buttonGridView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (BlockButton blockButton : blockButtonList) {
						if (blockButton.desc.equals(item.desc)) {
							blockButton.selected = true;
							currentblock = blockButton.desc;
						} else
							blockButton.selected = false;
					}

					// configBlock is the dialog most recently opened by configBlock(), which is
					// the one this grid belongs to.
					configBlock.setAdapter(item.blockList);
					notifyDataSetChanged();
				}
			});

			return convertView;
		}
	}

	/**
	 * Draws one checkbox row per Block. Each row shows the staged newValue when there is one and
	 * the committed flag otherwise.
	 */
	public class CustomListAdapter extends BaseAdapter {
		private List<Block> listItem;
		private Context context;
		private LayoutInflater layoutinflater;

		public CustomListAdapter(Context context, List<Block> listItem) {
			this.context = context;
			this.listItem = listItem;
			layoutinflater = (LayoutInflater) context.getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return listItem.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			CheckBox checkBoxSelect;
			TextView textViewBlockDesc;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Block item = listItem.get(position);
			final ViewHolder listViewHolder = new ViewHolder();
			// A new row is inflated on every call instead of reusing convertView, so each row's
			// listeners are bound only to its own Block.
			View view = layoutinflater.inflate(R.layout.list_item_block_list, parent, false);
			listViewHolder.checkBoxSelect = (CheckBox) view.findViewById(R.id.checkBoxSelect);
			listViewHolder.textViewBlockDesc = (TextView) view.findViewById(R.id.textViewBlockDesc);

			listViewHolder.textViewBlockDesc.setText(item.desc);

			// The checkbox is set before its listener is attached, so filling in the row stages
			// nothing.
			if (item.newValue == null) {
				if (item.block)
					listViewHolder.checkBoxSelect.setChecked(true);
				else
					listViewHolder.checkBoxSelect.setChecked(false);
			} else {
				if (item.newValue)
					listViewHolder.checkBoxSelect.setChecked(true);
				else
					listViewHolder.checkBoxSelect.setChecked(false);
			}

			// Tapping anywhere on the row toggles the checkbox, and the checkbox listener then
			// stages the value.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listViewHolder.checkBoxSelect.isChecked())
						listViewHolder.checkBoxSelect.setChecked(false);
					else
						listViewHolder.checkBoxSelect.setChecked(true);
				}
			});


			listViewHolder.checkBoxSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					item.newValue = isChecked;
				}
			});

			return view;
		}
	}

	/**
	 * Converts dp to pixels, rounding to the nearest pixel. At density 1.5, 145 dp gives 145 * 1.5
	 * + 0.5 = 218 px.
	 */
	protected int dp2px(int dp) {
		float scale = getResources().getDisplayMetrics().density;
		int pixels = (int) (dp * scale + 0.5f);

		return pixels;
	}

	/**
	 * Acts only when the row is visible, so the weight is added once. showFunc subtracts the same
	 * 0.6; starting from weight w, hide then show returns it to w.
	 */
	public void hideFunc() {
		if (linearLayoutFunc.getVisibility() != View.GONE) {
			linearLayoutFunc.setVisibility(View.GONE);

			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewCorrect.getLayoutParams();
			Float newWeight = param.weight + 0.6f;
			param.weight = newWeight;
			viewCorrect.setLayoutParams(param);
		}
	}

	public void showFunc() {
		if (linearLayoutFunc.getVisibility() != View.VISIBLE) {
			linearLayoutFunc.setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewCorrect.getLayoutParams();
			Float newWeight = param.weight - 0.6f;
			param.weight = newWeight;
			viewCorrect.setLayoutParams(param);
		}
	}

	/**
	 * One blockable item. block is the committed state sent by saveBlock, and newValue is an
	 * unconfirmed change, null when none is pending.
	 */
	public class Block {
		public Integer id;
		public String desc;
		public Boolean block;
		public Boolean newValue;

		public Block(Integer id, String desc, Boolean block) {
			this.id = id;
			this.desc = desc;
			this.block = block;
		}
	}

	/**
	 * One tab of the block dialog, holding the list that tab shows and whether it is selected.
	 */
	public class BlockButton {
		public Boolean selected;
		public String desc;
		public List<Block> blockList;

		public BlockButton(String desc, Boolean selected, List<Block> blockList) {
			this.desc = desc;
			this.selected = selected;
			this.blockList = blockList;
		}
	}

	/**
	 * The picker opens on the stored date, or today when none is set. The result is stored with a
	 * 1-based month and shown as dd-MM-yyyy; for example, day 5 and month 3 become "05-03-"
	 * followed by the year.
	 */
	public void addDate() {
		Calendar c = Calendar.getInstance();
		if (year == null && month == null && day == null) {
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH) + 1;
			day = c.get(Calendar.DAY_OF_MONTH);
		}

		DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				VirtualGymCreateEventActivity.this.year = year;
				VirtualGymCreateEventActivity.this.month = month + 1;
				VirtualGymCreateEventActivity.this.day = dayOfMonth;

				SimpleDateFormat dateFormat = new SimpleDateFormat("d-M-yyyy");
				SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy");
				Integer monthAux = month + 1;
				String date = dayOfMonth + "-" + monthAux + "-" + year;
				try {
					textViewData.setText(dateFormat2.format(dateFormat.parse(date)));
				} catch (ParseException e) {
					textViewData.setText(date);
				}
			}
		}, year, month - 1, day);

		Calendar min = Calendar.getInstance();
		// maxDays is set only in the edit-entry mode. There the earliest date allowed is today
		// minus maxDays days; 7 allows going back one week.
		if (maxDays != null) {
			min.add(Calendar.DATE, maxDays * (-1));
			datePickerDialog.getDatePicker().setMinDate(min.getTimeInMillis());
		}
		datePickerDialog.show();
	}

	/**
	 * Sets the start time. Parsing "H:m" and formatting "HH:mm" pads both parts, so hour 9 and
	 * minute 5 become "09:05".
	 */
	public void addTime1() {
		Calendar c = Calendar.getInstance();
		if (hour1 == null && minute1 == null) {
			hour1 = c.get(Calendar.HOUR_OF_DAY);
			minute1 = c.get(Calendar.MINUTE);
		}

		TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				VirtualGymCreateEventActivity.this.hour1 = hourOfDay;
				VirtualGymCreateEventActivity.this.minute1 = minute;

				SimpleDateFormat dateFormat = new SimpleDateFormat("H:m");
				SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm");
				String hour = hourOfDay + ":" + minute;
				try {
					textViewHora1.setText(dateFormat2.format(dateFormat.parse(hour)));
				} catch (ParseException e) {
					textViewHora1.setText(hour);
				}
			}
		}, hour1, minute1, true); // starts at the stored time, or the current time if none was set
		timePickerDialog.show();
	}

	/**
	 * Sets the end time in the same way as addTime1, using hour2, minute2 and textViewHora2.
	 */
	public void addTime2() {
		Calendar c = Calendar.getInstance();
		if (hour2 == null && minute2 == null) {
			hour2 = c.get(Calendar.HOUR_OF_DAY);
			minute2 = c.get(Calendar.MINUTE);
		}

		TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				VirtualGymCreateEventActivity.this.hour2 = hourOfDay;
				VirtualGymCreateEventActivity.this.minute2 = minute;

				SimpleDateFormat dateFormat = new SimpleDateFormat("H:m");
				SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm");
				String hour = hourOfDay + ":" + minute;
				try {
					textViewHora2.setText(dateFormat2.format(dateFormat.parse(hour)));
				} catch (ParseException e) {
					textViewHora2.setText(hour);
				}
			}
		}, hour2, minute2, true); // starts at the stored time, or the current time if none was set
		timePickerDialog.show();
	}

	/**
	 * Shows a message with a single Ok button whose handler does nothing, so the dialog just
	 * closes.
	 */
	private void showAlertDialogMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymCreateEventActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}
