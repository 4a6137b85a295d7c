package com.syrevan.PointFit;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.AutoCompleteSetup;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.CustomAutoCompleteAdapter;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.RestClient;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the token observer, so it can replay a staff request after the token is renewed. It also
 * acts as the autocomplete callback, so picking a suggested number reaches itemChoosed.
 */
public class VirtualGymTaskEditorActivity extends AppCompatActivity implements TokenObserver, CustomAutoCompleteAdapter.AutoCompleteInterface {

    /**
     * Filled and registered only when a staff response carries a non-2xx status in its JSON body.
     */
    private Subject mAccessTokenUtilities;
    /**
     * requestToReload, nomeGinasioToReload and typeToReload keep the arguments of the getFunc call
     * that hit a bad token. onTokenChange replays that call with them and then sets all three back
     * to null.
     */
    private Integer requestToReload = null;
    private String nomeGinasioToReload = null;
    private Integer typeToReload = null;
    public static final String EDIT = "EDITAR TAREFA";
    public static final String ADD = "ADICIONAR TAREFA";

    //Auto Complete
    boolean canChooseNumSocio = true; //Se foi dado o num socio previamente n pode escolher outro

    /**
     * Created only when canChooseNumSocio is true; itemChoosed sets its fromAutoCompleteSelected
     * flag.
     */
    AutoCompleteSetup autoCompleteSetup;

    /**
     * Becomes true only when the server answers 1 to a save. The OK button of every later alert
     * then closes the screen with result 101.
     */
    private Boolean success = false;

    /**
     * Taken from the "edit" extra, and false when there are no extras. It selects saveEdit or
     * save, decides whether the type button is fixed, and sets the type argument (1 or 0) that
     * configButtonChooseGinasio passes to getFunc.
     */
    private Boolean edit;
    private Button buttonSave;
    private int currentTaskIndex = -1;
    /**
     * Index shared by funcIDs and funcDescs for the responsible person. It is set by the default
     * match in configButtonChooseResponsavel, by the staff dialog, or by the edit-mode match in
     * getFunc.
     */
    private int currentFuncIndex = -1;

    /**
     * These values come from the edit extras. data_tarefa is "yyyy-MM-dd", hora_tarefa is
     * "HH:mm:ss" and dataFimTarefa is "yyyy-MM-dd HH:mm:ss". Either date field holds the literal
     * text "null" when empty.
     */
    private Integer idTarefa;
    private Integer idTipoTarefa;
    private Integer fk_idGinasio;
    private String tipoTarefa;
    private Integer numSocio;
    private Integer numFuncionarioResponsavel;
    private String data_tarefa;
    private String hora_tarefa;
    private String dataFimTarefa;
    /**
     * saveEdit sends "T" as type 0 and "TT" as type 1; any other value sends no type at all.
     */
    private String type;

    /**
     * Built by splitting the "listOfGyms" preference on ';'. An empty preference still yields a
     * list with one empty string, because "".split(";") returns [""].
     */
    private ArrayList<String> gyms;
    /**
     * Employee number of the signed-in user, sent as numFuncionarioAtribuidor and used as the
     * default responsible. The preference must hold a number, since the " - " default cannot be
     * parsed by Integer.parseInt.
     */
    private int numFuncionarioAtribuidor;
    /**
     * Set only by the gym dialog; the first gym comes from the local ginasioActual in
     * configButtonChooseGinasio.
     */
    private String currentGym;

    /**
     * Per-gym cache of staff ids and of their labels; both lists are kept in the same order.
     * getFunc removes a gym's entry before fetching and stores it again on success. The gym dialog
     * reuses a cached pair instead of refetching.
     */
    private HashMap<String, List<Integer>> funcIDsByGym;
    private HashMap<String, List<String>> funcDescsByGym;

    /**
     * The staff lists that are shown now. getFunc replaces them with empty lists before its
     * request, so they stay empty until the response arrives. After a successful fetch they are
     * the same objects as the cached ones.
     */
    private List<Integer> funcIDs;
    private List<String> funcDescs;

    /**
     * Static and shared by every instance. They must be filled, in the same order, before this
     * screen starts; otherwise onCreate ends the screen with result 102.
     */
    public static List<TipoTarefa> todosTiposTarefas;
    public static List<String> todosTiposTarefasDescs;

    /**
     * In edit mode a full copy of the static lists. In add mode only the types whose podeCriar is
     * not 0.
     */
    private List<TipoTarefa> tiposTarefas;
    private List<String> tiposTarefasDescs;

    private Boolean createForOlhers;

    private LinearLayout linearLayoutHora;
    private LinearLayout linearLayoutObs;
    private LinearLayout linearLayoutDuration;
    private LinearLayout linearLayoutAutoCorrect; //Usado para o dinamismo do bloco de sugestoes
    private ProgressBar progressBarAddMoreItems;
    private ListView listViewAutoCorrect;
    private TextView textViewNoClientFound;

    private Button buttonChooseTiposTarefas;
    private Button buttonChooseGinasio;
    private Button buttonChooseResponsavel;
    private Button buttonChooseDuration;
    private ImageView imageViewAddDate;
    private ImageView imageViewAddHour;

    /**
     * Calendar month is kept 1-based, so December is 12. The DatePicker uses 0-based months, so
     * the conversion happens when opening the picker and in its callback. All three stay null
     * until a date is known.
     */
    private Integer year;
    private Integer month;
    private Integer day;

    /**
     * 24-hour values. Both stay null until an hour comes from the extras or the time picker.
     */
    private Integer hour;
    private Integer minute;

    private TextView textViewData;
    private TextView textViewHora;
    private TextView editTextNumSocio;
    private TextView editTextObs;

    private ProgressDialog progressDialog;

    private SharedPreferences prefs;

    /**
     * Set only by itemChoosed and never cleared in this class. save() uses its numSocio only while
     * the field still shows that number.
     */
    private CustomAutoCompleteAdapter.AutoCompleteItem autoCompleteItemChoosen;

    /**
     * Chosen length in minutes; it starts at 0. save and saveEdit replace it with the single
     * allowed value when a type has only one duration.
     */
    private int duracao = 0;

    /**
     * Clicking this layout closes the keyboard and the suggestions. itemChoosed moves focus here
     * after a pick.
     */
    private LinearLayout relativeLayoutMain;

    /**
     * Order matters here. The views must be bound before the extras are applied, because edit and
     * preset values are written straight into the text views. The type must be resolved before the
     * duration, gym and responsible buttons are set up, because they read tiposTarefas at
     * currentTaskIndex.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_task);

        // Large and extra-large screen sizes compare at or above SCREENLAYOUT_SIZE_LARGE and are
        // locked to landscape; everything smaller is locked to portrait.
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE){
            //tablet
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            //phone
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // getFunc and onTokenChange open the same preferences file under the same name.
        prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        // Binds every view field. It must run before any of the text views below are written.
        importarAssets();

        gyms = new ArrayList<>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));
        this.numFuncionarioAtribuidor = Integer.parseInt(this.prefs.getString("numFuncionario", " - "));

        // With no cached task types nothing can be chosen, so the screen returns result 102, the
        // same code the home arrow uses.
        if (todosTiposTarefas == null || todosTiposTarefasDescs == null || todosTiposTarefas.size() == 0 || todosTiposTarefasDescs.size() == 0) {
            Intent resultIntent = new Intent();
            setResult(ConstantsNew.NO_SUCCESS_TASK_EDITOR, resultIntent);
            finish();
            return;
        }
        funcIDsByGym = new HashMap<>();
        funcDescsByGym = new HashMap<>();

        tiposTarefas = new ArrayList<>();
        tiposTarefasDescs = new ArrayList<>();

        // The server exchanges "yyyy-MM-dd" dates and "HH:mm:ss" times. The form shows day-first
        // dates and "HH:mm" times, so values are parsed with one format and printed with the
        // other; for example "14:30:00" becomes "14:30".
        SimpleDateFormat fullDateFormatUS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormatUS = new SimpleDateFormat("yyyy-MM-dd");


        SimpleDateFormat dateFormatPT = new SimpleDateFormat("dd-MM-yyyy");


        SimpleDateFormat timeFormatUS = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat timeFormatPT = new SimpleDateFormat("HH:mm");

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            this.edit = extras.getBoolean("edit");
        } else {
            this.edit = false;
        }

        // In edit mode every type is offered, not only those allowed for creation, so the existing
        // task's type can still be found.
        if (this.edit) {
            this.tiposTarefas.addAll(todosTiposTarefas);
            this.tiposTarefasDescs.addAll(todosTiposTarefasDescs);

            // extras cannot be null here, because edit is only true when the extras held it.
            this.idTarefa = extras.getInt("idTarefa");
            this.idTipoTarefa = extras.getInt("idTipoTarefa");
            this.numSocio = extras.getInt("numSocio");
            this.data_tarefa = extras.getString("data_tarefa");
            this.hora_tarefa = extras.getString("hora_tarefa");
            this.dataFimTarefa = extras.getString("dataFimTarefa");
            this.dataFimTarefa = extras.getString("dataFimTarefa");
            this.type = extras.getString("type");

            // fk_idGinasio stays null when absent, so configButtonChooseGinasio keeps the gym
            // stored in preferences.
            if (extras.containsKey("fk_idGinasio")) {
                this.fk_idGinasio = extras.getInt("fk_idGinasio");
            }

            this.numFuncionarioResponsavel = extras.getInt("numFuncionarioResponsavel");

            // The loop does not break, so if two types share the id the last one wins. With no
            // match currentTaskIndex stays -1.
            int index = 0;
            for (TipoTarefa tipoTarefa : this.tiposTarefas) {
                if (tipoTarefa.idTipoTarefa == this.idTipoTarefa) {
                    this.currentTaskIndex = index;
                }
                index++;
            }
            try {
                // The server sends a missing date as the text "null", so the value is compared
                // with that text rather than checked for a null reference.
                if (!this.data_tarefa.equals("null")) {
                    // Splitting "yyyy-MM-dd" on '-' gives year, month and day, with the month
                    // already 1-based.
                    this.year = Integer.parseInt(this.data_tarefa.split("-")[0]);
                    this.month = Integer.parseInt(this.data_tarefa.split("-")[1]);
                    this.day = Integer.parseInt(this.data_tarefa.split("-")[2]);

                    this.textViewData.setText(dateFormatPT.format(dateFormatUS.parse(this.data_tarefa)).toString());

                }

                if (!this.hora_tarefa.equals("null")) {
                    this.hour = Integer.parseInt(this.hora_tarefa.split(":")[0]);
                    this.minute = Integer.parseInt(this.hora_tarefa.split(":")[1]);

                    this.textViewHora.setText(timeFormatPT.format(timeFormatUS.parse(this.hora_tarefa)).toString());
                }

                // The duration is only derived when start and end are both known. For example,
                // start 09:00:00 and end 10:30:00 on the same day differ by 5,400,000 ms, which is
                // 90 minutes. If 90 is not one of the type's duracoes, the first allowed value is
                // used instead.
                if (!this.data_tarefa.equals("null") && !this.hora_tarefa.equals("null") && !this.dataFimTarefa.equals("null")) {
                    Date ini = fullDateFormatUS.parse(this.data_tarefa + " " + this.hora_tarefa);
                    Date fin = fullDateFormatUS.parse(this.dataFimTarefa);
                    long difference = (fin.getTime() - ini.getTime()) / 1000 / 60;
                    int duracaoAux = (int) difference;
                    if (this.tiposTarefas.get(this.currentTaskIndex).duracoes.contains(duracaoAux)) {
                        this.duracao = duracaoAux;
                    } else {
                        this.duracao = this.tiposTarefas.get(this.currentTaskIndex).duracoes.get(0);
                    }

                } else {
                    this.duracao = this.tiposTarefas.get(this.currentTaskIndex).duracoes.get(0);
                }

                // The " minutos" suffix matches the labels built by the duration dialog, so both
                // paths show the same text.
                this.buttonChooseDuration.setText(duracao + " minutos");

                // In edit mode the number cannot be changed. The field switches to text input so
                // it can show the prefixed label instead of a bare number.
                this.editTextNumSocio.setEnabled(false);

                this.editTextNumSocio.setInputType(InputType.TYPE_CLASS_TEXT);
                this.editTextNumSocio.setText(getString(R.string.VirtualGymTaskEditorActivity_1) + this.numSocio);

                // Context.getColor(int) exists only from API 23 (M), so older devices keep the
                // default look.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    this.editTextNumSocio.setBackgroundColor(getColor(android.R.color.transparent));
                    this.editTextNumSocio.setTextColor(getColor(R.color.whiteColorLetters));
                }

            } catch (ParseException e) {
            }




        } else {
            // A preset number locks the field and clears canChooseNumSocio. As a result no
            // autocomplete is attached, and save() falls back to this number.
            if (extras != null && extras.containsKey("numSocio")) {
                this.numSocio = extras.getInt("numSocio");
                this.editTextNumSocio.setText(String.valueOf(this.numSocio));
                this.editTextNumSocio.setEnabled(false);
                canChooseNumSocio = false;
            }

            // Only types with a non-zero podeCriar can be offered when creating; tiposTarefasDescs
            // is filled in the same order, so a dialog index maps straight to a type.
            for (TipoTarefa tipoTarefa : todosTiposTarefas) {
                if (tipoTarefa.podeCriar != 0) {
                    this.tiposTarefas.add(tipoTarefa);
                    this.tiposTarefasDescs.add(tipoTarefa.descricao);
                }
            }

            // The "date" extra is split at the first space into a "yyyy-MM-dd" part and a time
            // part. The time text is shown as given, while hour and minute are parsed from its
            // first two ':' fields, so "14:30" gives 14 and 30.
            if (extras != null && extras.containsKey("date")) {
                String calendarDate = extras.getString("date").split(" ")[0];
                String calendarTime = extras.getString("date").split(" ")[1];

                this.year = Integer.parseInt(calendarDate.split("-")[0]);
                this.month = Integer.parseInt(calendarDate.split("-")[1]);
                this.day = Integer.parseInt(calendarDate.split("-")[2]);
                try {
                    this.textViewData.setText(dateFormatPT.format(dateFormatUS.parse(calendarDate)).toString());
                } catch (ParseException e) {
                }

                this.hour = Integer.parseInt(calendarTime.split(":")[0]);
                this.minute = Integer.parseInt(calendarTime.split(":")[1]);

                this.textViewHora.setText(calendarTime);
            }

        }

        // The suggestion list is only attached while the number can still be chosen.
        if (canChooseNumSocio){
            setEditTextNumSocioTextChangedAdapter();
        }
        // configButtonChooseGinasio also starts the first staff request, which later sets up the
        // responsible chooser.
        configButtonChooseTiposTarefas();

        configImageViewAddDate();
        configImageViewAddHour();

        configButtonChooseDuration();
        configButtonChooseGinasio();

        configButtonSave();

        // The home arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (this.edit) {
            getSupportActionBar().setTitle("EDITAR TAREFA");
            this.buttonSave.setText(R.string.VirtualGymTaskEditorActivity_2);
        } else {
            getSupportActionBar().setTitle("ADICIONAR TAREFA");
            this.buttonSave.setText(R.string.VirtualGymTaskEditorActivity_3);
        }
    }

    /**
     * Binds the views, sets up the observation dialog and sizes the main and suggestion layouts.
     * It runs once, from onCreate.
     */
    private void importarAssets() {
        // Wrapped in a try inside hideKeyboard, because no view may hold focus yet.
        hideKeyboard();

        this.linearLayoutHora = findViewById(R.id.linearLayoutHora);
        this.linearLayoutObs = findViewById(R.id.linearLayoutObs);
        this.linearLayoutDuration = findViewById(R.id.linearLayoutDuration);
        this.buttonChooseTiposTarefas = findViewById(R.id.buttonChooseTiposTarefas);
        this.buttonChooseGinasio = findViewById(R.id.buttonChooseGinasio);
        this.buttonChooseResponsavel = findViewById(R.id.buttonChooseResponsavel);
        this.buttonChooseDuration = findViewById(R.id.buttonChooseDuration);
        this.buttonSave = findViewById(R.id.buttonSave);
        this.textViewData = findViewById(R.id.textViewData);
        this.textViewHora = findViewById(R.id.textViewHora);

        this.editTextNumSocio = findViewById(R.id.editTextNumSocio);

        this.editTextObs = findViewById(R.id.editTextObs);

        this.imageViewAddDate = findViewById(R.id.imageViewAddDate);
        this.imageViewAddHour = findViewById(R.id.imageViewAddHour);

        //Autocorrect
        this.linearLayoutAutoCorrect = (LinearLayout)  findViewById(R.id.linearLayoutAutoCorrect);
        this.listViewAutoCorrect = (ListView) findViewById(R.id.listViewAutoCorrect);
        this.textViewNoClientFound = (TextView) findViewById(R.id.textViewNoClientFound);
        this.progressBarAddMoreItems = (ProgressBar) findViewById(R.id.progressBarAddMoreItems);

        this.relativeLayoutMain = (LinearLayout) findViewById(R.id.relativeLayoutMain);
        // A tap on the background closes the keyboard and the suggestion panel.
        this.relativeLayoutMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditTextFocus();
            }
        });

        final Button buttonEditTextObs = (Button) findViewById(R.id.buttonEditTextObs);

        // The observation is edited in a dialog on a copy of the text. Confirm writes the copy
        // back to the form field; cancel leaves the field as it was.
        buttonEditTextObs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(VirtualGymTaskEditorActivity.this);
                View mView = LayoutInflater.from(VirtualGymTaskEditorActivity.this).inflate(R.layout.edit_observation, null);
                final EditText editTextObs = (EditText) mView.findViewById(R.id.editTextObs);
                editTextObs.setText(VirtualGymTaskEditorActivity.this.editTextObs.getText().toString());
                mBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VirtualGymTaskEditorActivity.this.editTextObs.setText(editTextObs.getText().toString());

                    }
                });
                mBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                mBuilder.setView(mView);
                AlertDialog dialog = mBuilder.create();
                dialog.show();
            }
        });


        // The full display height minus the action bar and the navigation bar gives a fixed height
        // for both layouts. For example, 1920 − 168 − 144 = 1608 px.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;

        TypedValue tv = new TypedValue();
        int actionBarHeightAux = 0;
        // If the theme has no actionBarSize attribute, the action bar counts as 0 px.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeightAux = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        final int actionBarHeight = actionBarHeightAux;
        Resources resources = getApplicationContext().getResources();

        int navigationBarHeightAux = 0;
        // The navigation bar height is looked up by name in the "android" package. An id of 0
        // means it was not found, and the bar then counts as 0 px.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            navigationBarHeightAux = resources.getDimensionPixelSize(resourceId);
        }
        final int navigationBarHeight = navigationBarHeightAux;

        // The suggestion layout is assumed to sit in a RelativeLayout; the cast fails if its
        // parent changes type.
        RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) this.linearLayoutAutoCorrect.getLayoutParams();
        relParams.height =  height - actionBarHeight - navigationBarHeight; //linear layout
        this.linearLayoutAutoCorrect.setLayoutParams(relParams);

        LinearLayout linearLayoutMain = (LinearLayout) findViewById(R.id.linearLayoutMain);
        RelativeLayout.LayoutParams relParamsMain = (RelativeLayout.LayoutParams) linearLayoutMain.getLayoutParams();
        relParamsMain.height =  height - actionBarHeight - navigationBarHeight; //linear layout
        linearLayoutMain.setLayoutParams(relParamsMain);
    }

    /**
     * The home arrow leaves with result 102 and no save, the same result used when no task types
     * are cached.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;

        Integer id = item.getItemId();

        if (id == android.R.id.home) {
            Intent resultIntent = new Intent();
            setResult(ConstantsNew.NO_SUCCESS_TASK_EDITOR, resultIntent);
            finish();
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }
    /**
     * In edit mode the type is fixed. The button is restyled to look like a label, made
     * unclickable, and the type's layout is applied at once. In add mode a list dialog is built
     * once from tiposTarefasDescs, and the chosen index becomes currentTaskIndex.
     */
    @SuppressLint("SetTextI18n")
    private void configButtonChooseTiposTarefas() {
            if (this.edit) {
                this.buttonChooseTiposTarefas.setText(this.tiposTarefas.get(this.currentTaskIndex).descricao);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    this.buttonChooseTiposTarefas.setBackgroundColor(getColor(android.R.color.transparent));
                }
                this.buttonChooseTiposTarefas.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                this.buttonChooseTiposTarefas.setPadding(5, 5, 5, 5);
                this.buttonChooseTiposTarefas.setClickable(false);
                // This runs in edit mode because there is no dialog pick to trigger it.
                changeTipoTarefa();
            } else {
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.VirtualGymTaskEditorActivity_4)
                        .setItems(this.tiposTarefasDescs.toArray(new CharSequence[this.tiposTarefasDescs.size()]), new DialogInterface.OnClickListener() {
                            @SuppressLint("SetTextI18n")
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog lists tiposTarefasDescs in the same order as
                                // tiposTarefas, so which is a valid index into both.
                                VirtualGymTaskEditorActivity.this.currentTaskIndex = which;
                                VirtualGymTaskEditorActivity.this.buttonChooseTiposTarefas.setText(VirtualGymTaskEditorActivity.this.tiposTarefasDescs.get(VirtualGymTaskEditorActivity.this.currentTaskIndex));
                                changeTipoTarefa();
                            }
                        });

                this.buttonChooseTiposTarefas.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        clearEditTextFocus();
                        builder.create().show();
                    }
                });
            }

    }

    /**
     * Shows or hides the hour and duration rows for the chosen type and gives the observation
     * block the spare height.
     */
    private void changeTipoTarefa() {
        TipoTarefa tipoTarefa = this.tiposTarefas.get(this.currentTaskIndex);

        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) linearLayoutObs.getLayoutParams();
        // The weight is reset to 1.8 first, so repeated type changes do not add up. With no time
        // shown and several durations the result is 1.8 + 0.6 − 0.85 = 1.55; with time shown and a
        // single duration it stays 1.8.
        Float newWeight = 1.8f;
        param.weight = newWeight;
        linearLayoutObs.setLayoutParams(param);

        // With showDateTime 0 the hour row is hidden. The save methods then send the date at
        // midnight and no end time.
        if (tipoTarefa.showDateTime == 0) {
            findViewById(R.id.viewSeparatorHora).setVisibility(View.GONE);
            this.linearLayoutHora.setVisibility(View.GONE);

            LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) linearLayoutObs.getLayoutParams();
            param2.weight = param2.weight + 0.6f;
            linearLayoutObs.setLayoutParams(param2);

        } else {
            findViewById(R.id.viewSeparatorHora).setVisibility(View.VISIBLE);
            this.linearLayoutHora.setVisibility(View.VISIBLE);
        }

        // A single allowed duration needs no chooser; saving then uses that value.
        if (tipoTarefa.duracoes.size() == 1) {
            findViewById(R.id.viewSeparatorDuration).setVisibility(View.GONE);
            this.linearLayoutDuration.setVisibility(View.GONE);
        } else {
            findViewById(R.id.viewSeparatorDuration).setVisibility(View.VISIBLE);
            this.linearLayoutDuration.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) linearLayoutObs.getLayoutParams();
            param2.weight = param2.weight - 0.85f;
            linearLayoutObs.setLayoutParams(param2);
        }
    }

    /**
     * The date icon closes the keyboard and suggestions first, then opens the date picker.
     */
    public void configImageViewAddDate() {
        this.imageViewAddDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditTextFocus();
                addDate();
            }
        });
    }

    /**
     * Opens a date picker on the stored date, or on today if none is stored yet, and writes the
     * pick back to year, month, day and the date label.
     */
    private void addDate() {
        Calendar calendar = Calendar.getInstance();

        // The three fields are always set together, so checking all three for null finds the
        // "nothing chosen yet" case.
        if (this.year == null && this.month == null && this.day == null) {
            this.year = calendar.get(Calendar.YEAR);
            this.month = calendar.get(Calendar.MONTH) + 1;
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picker month is 0-based; adding 1 keeps the stored month 1-based.
                VirtualGymTaskEditorActivity.this.year = year;
                VirtualGymTaskEditorActivity.this.month = month + 1;
                VirtualGymTaskEditorActivity.this.day = dayOfMonth;

                // The date is rebuilt without zero padding and then reprinted padded, so day 5 of
                // month 3 is shown as "05-03-" followed by the year. On a parse failure the
                // unpadded text is shown instead.
                SimpleDateFormat dateFormatUS = new SimpleDateFormat("d-M-yyyy");
                SimpleDateFormat dateFormatPT = new SimpleDateFormat("dd-MM-yyyy");
                Integer monthAux = month + 1;
                String date = dayOfMonth + "-" + monthAux + "-" + year;

                try {
                    VirtualGymTaskEditorActivity.this.textViewData.setText(dateFormatPT.format(dateFormatUS.parse(date)).toString());
                } catch (ParseException e) {
                    VirtualGymTaskEditorActivity.this.textViewData.setText(date);
                }

            }
        }, this.year, this.month - 1, this.day);

        // The earliest selectable day is now, so past days cannot be picked here. Edited tasks can
        // still keep an older date loaded from the extras.
        Calendar min = Calendar.getInstance();
        datePickerDialog.getDatePicker().setMinDate(min.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * The hour icon closes the keyboard and suggestions first, then opens the time picker.
     */
    public void configImageViewAddHour() {
        this.imageViewAddHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditTextFocus();
                addHour();
            }
        });
    }

    /**
     * Opens a 24-hour time picker on the stored time, or on the current time if none is stored,
     * and writes the pick back to hour, minute and the hour label.
     */
    private void addHour() {
        Calendar calendar = Calendar.getInstance();

        if (this.hour == null && this.minute == null) {
            this.hour = calendar.get(Calendar.HOUR_OF_DAY);
            this.minute = calendar.get(Calendar.MINUTE);
        }

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                VirtualGymTaskEditorActivity.this.hour = hourOfDay;
                VirtualGymTaskEditorActivity.this.minute = minute;

                // Values arrive unpadded, so "9:5" is parsed with "H:m" and shown as "09:05".
                SimpleDateFormat timeFormatUS = new SimpleDateFormat("H:m");
                SimpleDateFormat timeFormatPT = new SimpleDateFormat("HH:mm");

                String hora = hourOfDay + ":" + minute;

                try {
                    VirtualGymTaskEditorActivity.this.textViewHora.setText(timeFormatPT.format(timeFormatUS.parse(hora)).toString());
                } catch (ParseException e) {
                    VirtualGymTaskEditorActivity.this.textViewHora.setText(hora);
                }

            }
        }, this.hour, this.minute, true);
        timePickerDialog.show();

    }

    /**
     * One builder is reused, but its items are rebuilt on each click from the current type's
     * duracoes. A type change is therefore reflected without rewiring. Each entry reads like "30
     * minutos".
     */
    public void configButtonChooseDuration() {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        this.buttonChooseDuration.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearEditTextFocus();
                final VirtualGymTaskEditorActivity.TipoTarefa tipoTarefa = VirtualGymTaskEditorActivity.this.tiposTarefas.get(VirtualGymTaskEditorActivity.this.currentTaskIndex);
                final List<String> list = new ArrayList<>();
                for (Integer i : tipoTarefa.duracoes) {
                    list.add(i + " minutos");
                }

                builder.setTitle(R.string.VirtualGymTaskEditorActivity_5)
                        .setItems(list.toArray(new CharSequence[list.size()]), new DialogInterface.OnClickListener() {
                            @SuppressLint("SetTextI18n")
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes list, and list was built from duracoes in the same
                                // order, so the same index gives the minutes.
                                VirtualGymTaskEditorActivity.this.duracao = tipoTarefa.duracoes.get(which);
                                VirtualGymTaskEditorActivity.this.buttonChooseDuration.setText(list.get(which));
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Shows the initial gym, starts the staff request for it and wires the gym dialog. In edit
     * mode the dialog is only available when the type's podeEditarResponsavel is 2; otherwise the
     * button is restyled as a plain label.
     */
    public void configButtonChooseGinasio() {
        // Starts from the "ginasioActual" preference; an empty string if it is unset.
        String ginasioActual = prefs.getString("ginasioActual","");
        this.buttonChooseGinasio.setText(ginasioActual);

        // Each gym name is also a preference key holding that gym's id as text. For example, if
        // gym "B" maps to "7" and fk_idGinasio is 7, the label becomes "B". A missing key reads as
        // "0".
        if(fk_idGinasio != null){
            for(String gym : gyms){
                if(Integer.parseInt(prefs.getString(gym,"0")) == fk_idGinasio){
                    ginasioActual = gym;
                    this.buttonChooseGinasio.setText(ginasioActual);
                    break;
                }
            }
        }

        // Type 1 makes getFunc preselect the task's existing responsible; type 0 keeps the
        // signed-in user as the default.
        if (this.edit) {
            getFunc(ginasioActual, 1);
        } else {
            getFunc(ginasioActual, 0);
        }

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setTitle(R.string.VirtualGymTaskEditorActivity_6)
                .setItems(this.gyms.toArray(new CharSequence[this.gyms.size()]), new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    public void onClick(DialogInterface dialog, int which) {
                        VirtualGymTaskEditorActivity.this.currentGym = gyms.get(which);
                        VirtualGymTaskEditorActivity.this.buttonChooseGinasio.setText(VirtualGymTaskEditorActivity.this.currentGym);

                        // A cached staff list is reused and the chooser is rebuilt straight away.
                        // Otherwise a new request is made, which also rebuilds the chooser when it
                        // answers.
                        if (VirtualGymTaskEditorActivity.this.funcIDsByGym.containsKey(currentGym) && VirtualGymTaskEditorActivity.this.funcDescsByGym.containsKey(currentGym)) {
                            VirtualGymTaskEditorActivity.this.funcIDs = VirtualGymTaskEditorActivity.this.funcIDsByGym.get(currentGym);
                            VirtualGymTaskEditorActivity.this.funcDescs = VirtualGymTaskEditorActivity.this.funcDescsByGym.get(currentGym);

                            configButtonChooseResponsavel();
                        } else {
                            getFunc(currentGym, 0);
                        }

                    }
                });

        if (this.edit) {
            TipoTarefa tipoTarefa = this.tiposTarefas.get(this.currentTaskIndex);
            if (tipoTarefa.podeEditarResponsavel == 2) {
                this.buttonChooseGinasio.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        clearEditTextFocus();
                        builder.create().show();
                    }
                });
            } else {
                this.buttonChooseGinasio.setClickable(false);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    this.buttonChooseGinasio.setBackgroundColor(getColor(android.R.color.transparent));
                }
                this.buttonChooseGinasio.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                this.buttonChooseGinasio.setPadding(5, 5, 5, 5);
                this.buttonChooseGinasio.setClickable(false);
            }

        } else {
            this.buttonChooseGinasio.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clearEditTextFocus();
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Rebuilds the responsible chooser from funcIDs and funcDescs. It is called after each staff
     * fetch and each cached gym switch, so the dialog always lists the current gym's staff.
     */
    public void configButtonChooseResponsavel() {
        this.buttonChooseResponsavel.setText(R.string.VirtualGymTaskEditorActivity_7);
        int index = 0;

        // The signed-in user's own number becomes the default responsible when it is in the list.
        for (Integer id : this.funcIDs) {
            if (id.equals(this.numFuncionarioAtribuidor)) {
                this.currentFuncIndex = index;
                this.buttonChooseResponsavel.setText(this.funcDescs.get(index));
                break;
            }
            index++;
        }

        // The builder captures funcDescs as it is now; a later staff fetch builds a new builder
        // through another call to this method.
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.VirtualGymTaskEditorActivity_8)
                .setItems(funcDescs.toArray(new CharSequence[funcDescs.size()]), new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    public void onClick(DialogInterface dialog, int which) {
                        VirtualGymTaskEditorActivity.this.currentFuncIndex = which;
                        VirtualGymTaskEditorActivity.this.buttonChooseResponsavel.setText(VirtualGymTaskEditorActivity.this.funcDescs.get(which));
                    }
                });

        if (this.edit) {
            TipoTarefa tipoTarefa = this.tiposTarefas.get(this.currentTaskIndex);
            if (tipoTarefa.podeEditarResponsavel == 2) {
                this.buttonChooseResponsavel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        clearEditTextFocus();
                        // The dialog opens only when the lists exist and the label differs from
                        // the VirtualGymTaskEditorActivity_9 string.
                        if (funcDescs != null && funcIDs != null && !buttonChooseResponsavel.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_9))) {
                            builder.create().show();
                        }
                    }
                });
            } else {
                this.buttonChooseResponsavel.setClickable(false);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    this.buttonChooseResponsavel.setBackgroundColor(getColor(android.R.color.transparent));
                }
                this.buttonChooseResponsavel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                this.buttonChooseResponsavel.setPadding(5, 5, 5, 5);
                this.buttonChooseResponsavel.setClickable(false);
            }

        } else {
            this.buttonChooseResponsavel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clearEditTextFocus();
                    if (funcDescs != null && funcIDs != null && !buttonChooseResponsavel.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_9))) {
                        builder.create().show();
                    }
                }
            });
        }

    }

    /**
     * Runs the matching save after a first check, and disables the button while a request is
     * pending. The button comes back from the request's onFinish or from any early exit.
     */
    public void configButtonSave() {
        this.buttonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearEditTextFocus();
                // This check runs before save() or saveEdit(), which read tiposTarefas at
                // currentTaskIndex on their first line. A label equal to the
                // VirtualGymTaskEditorActivity_17 string stops there with a warning.
                if (VirtualGymTaskEditorActivity.this.buttonChooseTiposTarefas.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_17))) {
                    showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.warning), VirtualGymTaskEditorActivity.this.getString(R.string.VirtualGymTaskEditorActivity_11));
                }else {

                    // One progress dialog is created on the first save and reused by later saves.
                    // saveEdit and save may therefore dismiss it without a null check on their
                    // validation paths.
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.show(VirtualGymTaskEditorActivity.this, "", getString(R.string.VirtualGymTaskEditorActivity_12));
                    } else {
                        progressDialog.show();
                    }

                    // Disabling the button blocks a second request while one is pending.
                    buttonSave.setEnabled(false);

                    try {
                        if (edit) {
                            saveEdit();
                        } else {
                            save();
                        }
                    } catch (ParseException e) {
                        showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.warning), VirtualGymTaskEditorActivity.this.getString(R.string.VirtualGymTaskEditorActivity_13));
                        buttonSave.setEnabled(true);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.warning), VirtualGymTaskEditorActivity.this.getString(R.string.VirtualGymTaskEditorActivity_13));
                        buttonSave.setEnabled(true);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }
            }
        });
    }

    /**
     * Checks the labels for unfilled placeholders and turns the visible date, time and duration
     * into server timestamps. It then posts the update with the task's idTarefa to the updateTask
     * method.
     */
    public void saveEdit() throws ParseException, JSONException {
        final TipoTarefa tipoTarefa = this.tiposTarefas.get(this.currentTaskIndex);
        // The checks are made on the displayed texts. "----" marks an unset date or hour, and the
        // hour counts only when the type shows a time. The responsible label must not be the
        // VirtualGymTaskEditorActivity_21 text that getFunc shows while loading, so saving during
        // a staff fetch is refused.
        if (!this.textViewData.getText().toString().equals("----")
                && !(this.textViewHora.getText().toString().equals("----") && tipoTarefa.showDateTime == 1)
                && !(this.buttonChooseDuration.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_18)) && tipoTarefa.showDateTime == 1)
                && !this.buttonChooseGinasio.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_19))
                && !this.buttonChooseResponsavel.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_20))
                && !this.buttonChooseResponsavel.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_21))
                && !this.editTextNumSocio.getText().toString().equals("")) {

            JSONObject jsonInput = new JSONObject();
            SimpleDateFormat dateFormatPT = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            SimpleDateFormat fullDateFormatUS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date1;

            Calendar cal = Calendar.getInstance();

            // Without a time the date is sent at 00:00:00 and no dataFimTarefa is included.
            if (tipoTarefa.showDateTime == 0) {
                date1 = dateFormatPT.parse(this.textViewData.getText().toString() + " 00:00:00");
            } else {
                // The form shows "HH:mm", so ":00" is appended to match the "HH:mm:ss" pattern.
                date1 = dateFormatPT.parse(this.textViewData.getText().toString() + " " + this.textViewHora.getText().toString() + ":00");
                cal.setTime(date1); // sets calendar time/date
                if (tipoTarefa.duracoes.size() == 1) {
                    this.duracao = tipoTarefa.duracoes.get(0);
                }
                // The end time is the start plus duracao minutes. For example, 09:00 with 45 gives
                // 09:45, and 23:30 with 60 rolls over to 00:30 the next day.
                cal.add(Calendar.MINUTE, this.duracao); // add minutes
                Date date2 = cal.getTime();
                jsonInput.put("dataFimTarefa", fullDateFormatUS.format(date2));
            }

            // Status rule: 3 when the date is before today, 1 when it is after the sixth day from
            // now, and 2 otherwise. The date is tested at 07:00, so today itself is never "before"
            // today's 00:00:00.
            int idStatusTarefa = 2;

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date dateToCheck = sdf.parse(this.textViewData.getText().toString() + " 07:00:00");

            Calendar dateToCheckCal = Calendar.getInstance();
            dateToCheckCal.setTime(dateToCheck);

            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);

            Calendar nextWeek = Calendar.getInstance();
            nextWeek.set(Calendar.HOUR_OF_DAY, 23);
            nextWeek.set(Calendar.MINUTE, 59);
            nextWeek.set(Calendar.SECOND, 59);
            // Midnight is not crossed: the cut-off is 23:59:59 six days from now. A task three
            // days out gets 2, and one seven days out gets 1.
            nextWeek.add(Calendar.DAY_OF_MONTH, 6);

            if (dateToCheckCal.before(today)) {
                idStatusTarefa = 3;
            }
            if (dateToCheckCal.after(nextWeek)) {
                idStatusTarefa = 1;
            }

            jsonInput.put("data_tarefa", fullDateFormatUS.format(date1));
            jsonInput.put("fk_numSocio", this.numSocio );
            jsonInput.put("idStatusTarefa", idStatusTarefa);
            jsonInput.put("idTarefa", this.idTarefa );
            jsonInput.put("gymName", this.buttonChooseGinasio.getText().toString());
            jsonInput.put("numFuncionarioAtribuidor", this.numFuncionarioAtribuidor);
            // currentFuncIndex must point into the current funcIDs; it is set by the default
            // match, the dialog or the edit-mode match in getFunc.
            jsonInput.put("numFuncionarioResponsavel", this.funcIDs.get(this.currentFuncIndex));
            jsonInput.put("observacoes", this.editTextObs.getText().toString());
            jsonInput.put("tipoTarefa", this.tiposTarefas.get(this.currentTaskIndex).descricao);

            if (this.type.equals("T")){
                jsonInput.put("type", 0);
            } else if (this.type.equals("TT")){
                jsonInput.put("type", 1);
            }

            // The JSON text is sent as a UTF-8 body so non-ASCII observations survive.
            StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

            RestClient.postJson(getApplicationContext(), Constants.BASE_URL ,"apiTasks.php?method=updateTask", entity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String stringResponse = "";
                    try {
                        stringResponse = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonResponse = new JSONObject(stringResponse);
                        // Parsing the success flag throws if the key is missing. The catch below
                        // then shows the generic failure message.
                        int res = Integer.parseInt(jsonResponse.getString("successUpdateTask"));
                        if(res == 1) {
                            // success is set before the alert so that its OK button closes the
                            // screen with result 101. A server errorMessage is still shown when
                            // present, even on success.
                            success = true;
                            if (jsonResponse.has("errorMessage")) {
                                showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.warning), jsonResponse.getString("errorMessage"));
                            } else {
                                showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.warning), VirtualGymTaskEditorActivity.this.getString(R.string.VirtualGymTaskEditorActivity_16));
                            }
                        } else {
                            if (jsonResponse.has("errorMessage")) {
                                showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.warning), jsonResponse.getString("errorMessage"));
                            } else {
                                showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.warning), VirtualGymTaskEditorActivity.this.getString(R.string.VirtualGymTaskEditorActivity_15));
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.warning), VirtualGymTaskEditorActivity.this.getString(R.string.VirtualGymTaskEditorActivity_15));
                    }
                }

                @Override
                public void onFinish() {
                    buttonSave.setEnabled(true);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    super.onFinish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                    showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.warning), VirtualGymTaskEditorActivity.this.getString(R.string.VirtualGymTaskEditorActivity_15));
                }
            });
        } else {
            // progressDialog is non-null here, because the save button created or showed it before
            // calling this method.
            showAlertDialogMessage(getString(R.string.warning), getString(R.string.VirtualGymTaskEditorActivity_14));
            progressDialog.dismiss();
            buttonSave.setEnabled(true);
        }
    }

    /**
     * Same flow as saveEdit, but for a new task posted to addTaskToEmployee. The member number
     * comes from the autocomplete pick, the typed text or the preset extra, and the type's
     * showDateTime is sent instead of idTarefa and type.
     */
    public void save() throws ParseException, JSONException {
        final TipoTarefa tipoTarefa = this.tiposTarefas.get(this.currentTaskIndex);
        // Unlike saveEdit, the duration label only blocks saving when the type offers more than
        // one duration, since the row is hidden for single-duration types.
        if (!this.buttonChooseTiposTarefas.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_17))
                && !this.textViewData.getText().toString().equals("----")
                && !(this.textViewHora.getText().toString().equals("----") && tipoTarefa.showDateTime == 1)
                && !(this.buttonChooseDuration.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_18)) && tipoTarefa.showDateTime == 1 && tipoTarefa.duracoes.size() > 1)
                && !this.buttonChooseGinasio.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_19))
                && !this.buttonChooseResponsavel.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_20))
                && !this.buttonChooseResponsavel.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_21))
                && !this.editTextNumSocio.getText().toString().equals("")) {

            JSONObject jsonInput = new JSONObject();
            SimpleDateFormat dateFormatPT = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            SimpleDateFormat fullDateFormatUS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date1;

            Calendar cal = Calendar.getInstance();

            // Without a time the date is sent at midnight and no end time is added; otherwise the
            // end is the start plus duracao minutes, as in saveEdit.
            if (tipoTarefa.showDateTime == 0) {
                date1 = dateFormatPT.parse(this.textViewData.getText().toString() + " 00:00:00");
            } else {
                date1 = dateFormatPT.parse(this.textViewData.getText().toString() + " " + this.textViewHora.getText().toString() + ":00");
                cal.setTime(date1); // sets calendar time/date
                if (tipoTarefa.duracoes.size() == 1) {
                    this.duracao = tipoTarefa.duracoes.get(0);
                }
                cal.add(Calendar.MINUTE, this.duracao); // add minutes
                Date date2 = cal.getTime();
                jsonInput.put("dataFimTarefa", fullDateFormatUS.format(date2));
            }

            // Same status rule as saveEdit: 3 before today, 1 after six days ahead, 2 otherwise,
            // tested at 07:00 of the chosen date.
            int idStatusTarefa = 2;

            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date dateToCheck = sdf.parse(this.textViewData.getText().toString() + " 07:00:00");

            Calendar dateToCheckCal = Calendar.getInstance();
            dateToCheckCal.setTime(dateToCheck);

            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);

            Calendar nextWeek = Calendar.getInstance();
            nextWeek.set(Calendar.HOUR_OF_DAY, 23);
            nextWeek.set(Calendar.MINUTE, 59);
            nextWeek.set(Calendar.SECOND, 59);
            nextWeek.add(Calendar.DAY_OF_MONTH, 6);

            if (dateToCheckCal.before(today)) {
                idStatusTarefa = 3;
            }
            if (dateToCheckCal.after(nextWeek)) {
                idStatusTarefa = 1;
            }

            jsonInput.put("data_tarefa", fullDateFormatUS.format(date1));

            //Se NAO for possivel escolher o numero de socio n e necessario pedir erro
            int numSocioAux = 0;
            // Any text that is not a plain number, such as a label, leaves numSocioAux at 0.
            try{
                numSocioAux = Integer.parseInt(this.editTextNumSocio.getText().toString());
            }catch (Exception e){}

            // Priority order: the picked suggestion, then a non-zero typed number, then the preset
            // numSocio. The preset is used only when the field was locked; an empty choice
            // otherwise ends with a warning.
            if (autoCompleteItemChoosen != null && String.valueOf(autoCompleteItemChoosen.numSocio).equals(this.editTextNumSocio.getText().toString())){
                jsonInput.put("fk_numSocio", autoCompleteItemChoosen.numSocio);
            } else if (numSocioAux != 0){
                jsonInput.put("fk_numSocio", numSocioAux);
            } else {
                if (canChooseNumSocio) {
                    showAlertDialogMessage(getString(R.string.warning), getString(R.string.VirtualGymTaskEditorActivity_23));
                    progressDialog.dismiss();
                    buttonSave.setEnabled(true);
                    // This early return skips the request, so the button and progress dialog are
                    // restored just before it.
                    return;
                } else {
                    jsonInput.put("fk_numSocio", this.numSocio );
                }
            }

            jsonInput.put("gymName", this.buttonChooseGinasio.getText().toString());
            jsonInput.put("idStatusTarefa", idStatusTarefa);
            jsonInput.put("numFuncionarioAtribuidor", this.numFuncionarioAtribuidor);
            jsonInput.put("numFuncionarioResponsavel", this.funcIDs.get(this.currentFuncIndex));
            jsonInput.put("observacoes", this.editTextObs.getText().toString());
            jsonInput.put("showDateTime", tipoTarefa.showDateTime);
            jsonInput.put("tipoTarefa", this.tiposTarefas.get(this.currentTaskIndex).descricao);

            StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

            // This endpoint reports through successAddTaskToEmployee and an optional "message"
            // key, unlike the updateTask response keys read in saveEdit.
            RestClient.postJson(getApplicationContext(), Constants.BASE_URL ,"apiTasks.php?method=addTaskToEmployee", entity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String stringResponse = "";
                    try {
                        stringResponse = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonResponse = new JSONObject(stringResponse);
                        int res = Integer.parseInt(jsonResponse.getString("successAddTaskToEmployee"));
                        if(res == 1) {
                            // As in saveEdit, success is set before the alert so its OK button
                            // finishes the screen with result 101.
                            success = true;
                            if (jsonResponse.has("message")) {
                                showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.warning), jsonResponse.getString("message"));
                            } else {
                                showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.warning), VirtualGymTaskEditorActivity.this.getString(R.string.VirtualGymTaskEditorActivity_16));
                            }
                        } else {
                            if (jsonResponse.has("message")) {
                                showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.warning), jsonResponse.getString("message"));
                            } else {
                                showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.warning), VirtualGymTaskEditorActivity.this.getString(R.string.VirtualGymTaskEditorActivity_24));
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.warning), VirtualGymTaskEditorActivity.this.getString(R.string.VirtualGymTaskEditorActivity_24));
                    }
                }

                @Override
                public void onFinish() {
                    buttonSave.setEnabled(true);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    super.onFinish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                    showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.warning), VirtualGymTaskEditorActivity.this.getString(R.string.VirtualGymTaskEditorActivity_24));
                }
            });
        } else {
            showAlertDialogMessage(getString(R.string.warning), getString(R.string.VirtualGymTaskEditorActivity_22));
            progressDialog.dismiss();
            buttonSave.setEnabled(true);
        }
    }

    /**
     * Every alert in this screen comes through here. It cannot be dismissed without OK, so once
     * success is true the OK handler always closes the screen with result 101. Before a success,
     * OK only closes the alert.
     */
    private void showAlertDialogMessage(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(VirtualGymTaskEditorActivity.this.success) {
                    Intent resultIntent = new Intent();
                    setResult(ConstantsNew.SUCCESS_TASK_EDITOR, resultIntent);
                    finish();
                }
            }
        });
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Fetches the staff of one gym and fills funcIDs, funcDescs and the per-gym cache, then
     * rebuilds the chooser. With type 1 it then preselects the task's own responsible. A non-2xx
     * status inside the response saves the arguments and starts a token renewal, which replays
     * this call.
     */
    private void getFunc(final String nomeGinasio, final int type) {
        // The loading label also blocks saving and the staff dialog until the response arrives.
        this.buttonChooseResponsavel.setText(getString(R.string.VirtualGymTaskEditorActivity_21));

        // The stale cache entry is dropped first, so a failed fetch leaves no cached list for this
        // gym and the gym dialog will request it again.
        this.funcDescsByGym.remove(nomeGinasio);
        this.funcIDsByGym.remove(nomeGinasio);

        final List<Integer> requestFuncIDs = new ArrayList<>();
        final List<String> requestFuncDescs = new ArrayList<>();
        this.funcIDs = requestFuncIDs;
        this.funcDescs = requestFuncDescs;

        RequestParams params = new RequestParams();
        params.put("gymName", nomeGinasio);

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        // The static token is refreshed from preferences before each request; an unset preference
        // gives the literal text "accessToken".
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=getAllEmployeesOfGym", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try{
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // A response without a status key, or one that is not JSON, skips this block
                    // and is parsed as a staff list below.
                    if (jsonResponse.has("status")){
                        if (!(jsonResponse.getInt("status") >= 200 && jsonResponse.getInt("status") <= 299)){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymTaskEditorActivity.this);
                            requestToReload = 1;
                            nomeGinasioToReload = nomeGinasio;
                            typeToReload = type;

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken( VirtualGymTaskEditorActivity.this, getApplicationContext(), progressDialog);
                            // Nothing is filled here; onTokenChange replays the same request once
                            // the token is renewed.
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(stringResponse);
                    Integer res = Integer.parseInt(jsonObject.getString("successGetAllEmployeesOfGym"));

                    if (res == 1) {
                        JSONArray jsonArray = jsonObject.getJSONArray("getAllEmployeesOfGym");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);

                            Integer id = obj.getInt("numFuncionario");
                            // Each label is the nickname, " - " and the number, so "Nick" with 12
                            // becomes "Nick - 12", at the same index as its id.
                            String desc = obj.getString("nickname") + " - " + id;

                            requestFuncIDs.add(id);
                            requestFuncDescs.add(desc);
                        }
                        // The cache holds the same list objects as funcIDs and funcDescs, not
                        // copies.
                        funcIDsByGym.put(nomeGinasio, requestFuncIDs);
                        funcDescsByGym.put(nomeGinasio, requestFuncDescs);
                        if (funcIDs != requestFuncIDs) {
                            return;
                        }

                        // The default responsible is applied first; with type 1 the stored
                        // responsible then replaces it. The later loop keeps the last matching
                        // index.
                        configButtonChooseResponsavel();
                        if (type == 1) {
                            if (!VirtualGymTaskEditorActivity.this.numFuncionarioResponsavel.equals("null")) {
                                if(VirtualGymTaskEditorActivity.this.numFuncionarioResponsavel != null){
                                    int j = 0;
                                    for (int id : VirtualGymTaskEditorActivity.this.funcIDs) {
                                        if (id == VirtualGymTaskEditorActivity.this.numFuncionarioResponsavel) {
                                            VirtualGymTaskEditorActivity.this.currentFuncIndex = j;
                                        }
                                        j++;
                                    }
                                    if (VirtualGymTaskEditorActivity.this.currentFuncIndex != -1) {
                                        VirtualGymTaskEditorActivity.this.buttonChooseResponsavel.setText(VirtualGymTaskEditorActivity.this.funcDescs.get(VirtualGymTaskEditorActivity.this.currentFuncIndex));
                                    }
                                }
                            }
                        }
                    } else {
                        showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.no_comunication), VirtualGymTaskEditorActivity.this.getString(R.string.no_comunication_message));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.no_comunication), VirtualGymTaskEditorActivity.this.getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                showAlertDialogMessage(VirtualGymTaskEditorActivity.this.getString(R.string.no_comunication), VirtualGymTaskEditorActivity.this.getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * A result of 1 means the token was renewed: the saved staff request is replayed and the saved
     * arguments are cleared. Any other result clears the plan singleton and the stored password,
     * then returns to the login screen and closes this one.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res==1){
            if(requestToReload != null && requestToReload == 1) {
                if(nomeGinasioToReload != null && typeToReload != null) {
                    getFunc(nomeGinasioToReload, typeToReload);
                }
            }
            requestToReload = null;
            nomeGinasioToReload = null;
            typeToReload = null;
        }else{
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            // commit writes synchronously, so the password is gone before the login screen starts.
            prefs.edit().remove("password").commit();

            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing login screen in the
            // task, instead of stacking a new one on top.
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(loginScreen);
            finish();
        }
    }

    /**
     * Wires the number field, suggestion list, progress bar and empty-result text to the helper.
     * Passing this as the callback is what makes a picked suggestion reach itemChoosed. The field
     * must be an EditText for the cast to succeed.
     */
    private void setEditTextNumSocioTextChangedAdapter(){
        autoCompleteSetup = new AutoCompleteSetup(getApplicationContext(),
                (EditText) editTextNumSocio,
                listViewAutoCorrect,
                linearLayoutAutoCorrect,
                progressBarAddMoreItems,
                textViewNoClientFound,
                this);
    }

    /**
     * getCurrentFocus() can return null when no view has focus, for example during setup, so the
     * call sits in a try and failures are only logged.
     */
    private void hideKeyboard(){
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        try{
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Every button and picker calls this before opening its dialog, so the keyboard and the
     * suggestion panel never stay over a dialog.
     */
    private void clearEditTextFocus(){
        hideKeyboard();
        linearLayoutAutoCorrect.setVisibility(View.GONE); //Limpar a autocompletacao
    }

    /**
     * Handles a picked suggestion. The flag on autoCompleteSetup is set before setText, so it is
     * already true when the field's text changes. The picked item is kept for save().
     */
    @Override
    public void itemChoosed(CustomAutoCompleteAdapter.AutoCompleteItem item) {
        editTextNumSocio.clearFocus();
        this.relativeLayoutMain.requestFocus();
        autoCompleteSetup.fromAutoCompleteSelected = true;
        autoCompleteItemChoosen = item;
        editTextNumSocio.setText(String.valueOf(item.numSocio));
        this.linearLayoutAutoCorrect.setVisibility(View.GONE); //Alterar visualizacao
    }
    //=========================
    // TASK TYPE
    //=========================
    public static class TipoTarefa {
        /**
         * duracoes lists the allowed durations in minutes. A single entry hides the duration
         * chooser, and the first entry is the fallback, so the list must not be empty where it is
         * read. showDateTime 0 hides the hour and sends midnight; podeCriar filters the add list;
         * podeEditarResponsavel 2 unlocks the gym and responsible choosers in edit mode.
         */
        int idTipoTarefa;
        String descricao;
        int showDateTime;
        int podeCriar;
        int podeEditar;
        int podeEditarResponsavel;
        int podeCancelar;
        ArrayList<Integer> duracoes;
        /**
         * Stores the given values as they are, including the duracoes list reference.
         */
        public TipoTarefa(int idTipoTarefa, String descricao, int showDateTime, int podeCriar, int podeEditar, int podeEditarResponsavel, int podeCancelar, ArrayList<Integer> duracoes) {
            this.idTipoTarefa = idTipoTarefa;
            this.descricao = descricao;
            this.showDateTime = showDateTime;
            this.podeCriar = podeCriar;
            this.podeEditar = podeEditar;
            this.podeEditarResponsavel = podeEditarResponsavel;
            this.podeCancelar = podeCancelar;
            this.duracoes = duracoes;

        }
    }
}
