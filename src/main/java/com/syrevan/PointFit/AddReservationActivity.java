/*
 * Shows a form for booking a member or a guest into either a group class or a generic timed
 * reservation, then posts the booking as JSON and reports the server's answer in a dialog.
 * onCreate reads the launch extras into fields, binds views through importarAssets, and picks
 * setUpToAddGroupClass or setUpToGenericReserves from the type extra. Each setup wires the add
 * button to addReservation or addGenericReservation. When multipleReservation is set, both senders
 * wrap the normal payload inside a repetitions object and post it to the shared
 * multiple-reservations endpoint instead. The tabhost extra steers the endpoint or reservation
 * mode and, on success, whether the activity finishes with result 2001 or 2002.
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
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.PointFit.library.AutoCompleteSetup;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.CustomAutoCompleteAdapter;
import com.syrevan.PointFit.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AddReservationActivity extends AppCompatActivity implements CustomAutoCompleteAdapter.AutoCompleteInterface
{
    /**
     * Gym id sent with generic reservations; stays 0 when the extra is absent.
     */
    int fk_idGinasio;
    int idTiposReserva;
    /**
     * Caller's tab key: "tag1" and "tag2" select reservation mode and endpoint, and any other
     * value, including the empty default, matches neither.
     */
    String tabhost;
    /**
     * Class day, sent unchanged as data_atividade for group-class bookings.
     */
    String dia;
    String fk_idFuncionariosAtividadesGrupo;
    /**
     * When true the booking is for a guest: the member-number box is hidden, the name box is used
     * instead and the fixed number 1000000 is sent.
     */
    boolean guest;
    /**
     * Displayed only up to the first " - " separator.
     */
    String professor;
    /**
     * data, inicio and fim are display text only; the generic request takes its date from
     * dataInicio, not from data.
     */
    String data;
    String inicio;
    String fim;
    TextView textViewResponsavel;
    ProgressBar progressBarAddMoreItems;
    TextView textViewNoClientFound;
    TextView textViewData;
    TextView textViewInicio;
    TextView textViewFim;
    TextView textViewNumSocio;
    TextView textViewSocio;
    TextView textViewObs;
    ListView listViewAutoCorrect;
    LinearLayout linearLayoutNumSocio;
    LinearLayout linearLayoutSocio;
    LinearLayout linearLayoutObs;
    LinearLayout linearLayoutCount;
    LinearLayout linearLayoutAutoCorrect;
    EditText editTextNumSocio;
    EditText editTextCount;
    EditText editTextSocio;
    EditText editTextObs;
    Button buttonAddReservation;
    /**
     * Full timestamp pattern and date-only pattern, created in importarAssets; the generic flow
     * parses dataInicio with the full one and keeps only its date part with the other.
     */
    private SimpleDateFormat dateFormatDateDataBase;
    private SimpleDateFormat dateFormatDataBase;
    /**
     * Start hours offered in the generic form's first spinner; must be non-empty there because
     * entry 0 is preselected.
     */
    ArrayList<String> listStartDates;
    /**
     * Switches both senders to the repetition payload; multipleReservationMax only feeds the count
     * field's hint.
     */
    boolean multipleReservation;
    int multipleReservationMax;
    /**
     * Current start-hour choice from the first spinner, read when the add button is pressed, like
     * choosenDuration and choosenidOpcoesReserva from the second.
     */
    String choosenDataInicio;
    String dataInicio;
    int choosenDuration;
    int choosenidOpcoesReserva;
    /**
     * Holds the staff number, gym name and access token that are copied into requests.
     */
    private SharedPreferences prefs;
    /**
     * Single progress dialog, replaced on each send and dismissed by the response handlers.
     */
    ProgressDialog progressDialog;
    AutoCompleteSetup autoCompleteSetup;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_reservation);

        // Screen size classes are ordered values, so masking out the size and comparing with LARGE
        // catches both large and xlarge screens, which get landscape; all smaller screens are
        // locked to portrait.
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        // Must run right after setContentView: every later step dereferences the views it binds.
        importarAssets();
        Bundle extras = getIntent().getExtras();
        String getSupportActionBarName = "";
        // Defaults to empty so a missing extras bundle or a missing type key ends in finish below.
        String type = "";

        if(extras!=null)
        {
            if(extras.containsKey("getSupportActionBarName"))
            {
                getSupportActionBarName = extras.getString("getSupportActionBarName");

            }
            if(extras.containsKey("type"))
            {
                type = extras.getString("type");
            }
            // Optional string extras fall back to empty strings, so later equals and split calls
            // get an empty value rather than null from a missing key.
            if(extras.containsKey("tabhost"))
            {
                tabhost = extras.getString("tabhost");
            }
            else
            {
                tabhost = "";
            }
            if(extras.containsKey("dia"))
            {
                dia = extras.getString("dia");
            }
            else
            {
                dia = "";
            }
            if(extras.containsKey("fk_idFuncionariosAtividadesGrupo"))
            {
                fk_idFuncionariosAtividadesGrupo = extras.getString("fk_idFuncionariosAtividadesGrupo");
            }
            else
            {
                fk_idFuncionariosAtividadesGrupo = "";
            }
            guest=false;
            if(extras.containsKey("guest"))
            {
                guest = extras.getBoolean("guest");
            }
            if(extras.containsKey("professor"))
            {
                professor = extras.getString("professor");
            }
            else
            {
                professor = "";
            }
            if(extras.containsKey("data"))
            {
                data = extras.getString("data");
            }
            else
            {
                data = "";
            }
            if(extras.containsKey("inicio"))
            {
                inicio = extras.getString("inicio");
            }
            else
            {
                inicio = "";
            }
            if(extras.containsKey("fim"))
            {
                fim = extras.getString("fim");
            }
            else
            {
                fim = "";
            }
            if(extras.containsKey("dataInicio"))
            {
                dataInicio = extras.getString("dataInicio");
            }
            else
            {
                dataInicio = "";
            }
            if(extras.containsKey("fk_idGinasio"))
            {
                fk_idGinasio = extras.getInt("fk_idGinasio");
            }
            if(extras.containsKey("idTiposReserva"))
            {
                idTiposReserva = extras.getInt("idTiposReserva");
            }
            if(extras.containsKey("listStartDates"))
            {
                // Unchecked cast; the caller must have stored an ArrayList of strings, and the
                // field stays null when the key is absent.
                listStartDates = (ArrayList<String>) extras.get("listStartDates");
            }
            multipleReservation=false;
            if(extras.containsKey("multipleReservation"))
            {
                multipleReservation = extras.getBoolean("multipleReservation");
            }
            multipleReservationMax=0;
            if(extras.containsKey("multipleReservationMax"))
            {
                multipleReservationMax = extras.getInt("multipleReservationMax");
            }
        }

        assert type != null;
        // No type means nothing to show, so the screen closes at once; a non-empty type other than
        // the two known ones still gets the action bar but no form setup.
        if(type.equals(""))
        {
            finish();
        }
        else
        {
            if(type.equals("GROUPCLASSES"))
            {
                setUpToAddGroupClass();
            }
            else
            {
                if (type.equals("GENERICRESERVES"))
                {
                    setUpToGenericReserves();
                }
            }

            // Enables the up arrow that onOptionsItemSelected turns into finish.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getSupportActionBarName);
        }
    }


    /**
     * Up closes the screen without calling setResult, so the caller gets the default cancelled
     * result; other items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        Integer id = item.getItemId();
        if (id == android.R.id.home)
        {
            finish();
            consumed = true;
        }
        else
        {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /**
     * In multiple mode shows the count field, hides the guest-name box so nome stays null, and
     * hints the maximum, e.g. "Max: 5" when multipleReservationMax is 5. The typed count is sent
     * as text under inputRepetitions.
     */
    private void checkIfMultipleReservation()
    {
        if(multipleReservation)
        {
            linearLayoutCount.setVisibility(View.VISIBLE);
            editTextSocio.setVisibility(View.GONE);
            editTextCount.setHint("Max: "+multipleReservationMax);
        }
    }

    /**
     * Fills the labels for a group class and wires the add button to addReservation; members get
     * the autocomplete helper on the number field, guests only the name box.
     */
    public void setUpToAddGroupClass()
    {
        // split keeps the text before the first " - ": "A - B" shows "A", and a value without the
        // separator is shown whole.
        textViewResponsavel.setText(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_11), professor.split(" - ")[0]));
        textViewData.setText(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_12), data));
        textViewInicio.setText(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_13), inicio));
        textViewFim.setText(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_14), fim));

        textViewNumSocio.setText(R.string.VirtualGymDetailsGroupClasses_ClassesSector_15);
        textViewSocio.setText(R.string.VirtualGymDetailsGroupClasses_ClassesSector_16);
        textViewObs.setText(R.string.VirtualGymDetailsGroupClasses_ClassesSector_17);

        if(guest)
        {
            linearLayoutNumSocio.setVisibility(View.GONE);
            linearLayoutSocio.setVisibility(View.VISIBLE);
        }
        else
        {
            linearLayoutNumSocio.setVisibility(View.VISIBLE);
            linearLayoutSocio.setVisibility(View.GONE);

            // The helper manages the suggestion list, progress bar and empty label around
            // editTextNumSocio and reports picks to itemChoosed on this activity.
            autoCompleteSetup = new AutoCompleteSetup(getApplicationContext(), editTextNumSocio, listViewAutoCorrect, linearLayoutAutoCorrect, progressBarAddMoreItems, textViewNoClientFound, this);
        }

        buttonAddReservation.setOnClickListener(
            new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Empty boxes leave obs and nome null, which keeps the matching keys out of
                    // the request.
                    String obs=null;
                    String nome=null;
                    try
                    {
                        if (editTextObs.getText().length()!=0)
                        {
                            obs = editTextObs.getText().toString();
                        }

                        if (editTextSocio.getText().length()!=0)
                        {
                            nome = editTextSocio.getText().toString();
                        }

                        // Aborts the request when the member number is not numeric
                        if(!guest) {
                            int intNumSocio = Integer.parseInt(editTextNumSocio.getText().toString());
                        }
                        // Guests are sent with the fixed number 1000000 and the typed name;
                        // members send their number and never a name.
                        if(guest)
                        {
                            addReservation("1000000", true, obs, nome);
                        }
                        else
                        {
                            addReservation(editTextNumSocio.getText().toString(), false, obs, null);
                        }

                    }
                    catch (JSONException e)
                    {
                        // Failures are only printed to the log; no dialog is shown and the form
                        // stays as it was.
                        e.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        );

        // Runs after the visibility choices above so that, in multiple mode, the guest-name box
        // ends hidden.
        checkIfMultipleReservation();
    }

    /**
     * Builds the generic-reservation form: two spinners choose start hour and duration option, and
     * the button posts through addGenericReservation.
     */
    public void setUpToGenericReserves()
    {
        textViewResponsavel.setVisibility(View.GONE);

        textViewFim.setVisibility(View.GONE);
        // Plain-text labels here, unlike the string resources used for group classes.
        textViewData.setText("Data: "+data);
        textViewInicio.setText("Inicio");

        if(guest)
        {
            linearLayoutNumSocio.setVisibility(View.GONE);
            linearLayoutSocio.setVisibility(View.VISIBLE);
        }
        else
        {
            linearLayoutNumSocio.setVisibility(View.VISIBLE);
            linearLayoutSocio.setVisibility(View.GONE);

            autoCompleteSetup = new AutoCompleteSetup(getApplicationContext(), editTextNumSocio, listViewAutoCorrect, linearLayoutAutoCorrect, progressBarAddMoreItems, textViewNoClientFound, this);
        }

        Spinner mSpinner = (Spinner) findViewById(R.id.spinner);
        mSpinner.setVisibility(View.VISIBLE);

        ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item, listStartDates);
        myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(myAdapter);
        // Preselecting entry 0 gives a valid hour even if no selection event arrives; an empty or
        // missing listStartDates fails at this point.
        choosenDataInicio = listStartDates.get(0);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                choosenDataInicio = listStartDates.get(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        findViewById(R.id.linearLayoutDuration).setVisibility(View.VISIBLE);

        Spinner mSpinner2 = (Spinner) findViewById(R.id.spinner2);
        mSpinner2.setVisibility(View.VISIBLE);

        // The three static lists in VirtualGymGymReservationsFragment are read by the same index,
        // so they must share length and order: the label at position i pairs with duration i and
        // option id i.
        ArrayAdapter<String> myAdapter2 = new ArrayAdapter<>(getApplicationContext(), R.layout.simple_spinner_item, VirtualGymGymReservationsFragment.opcoesDuracaoListStatic);
        myAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner2.setAdapter(myAdapter2);
        // Preset from entry 0 for the same reason as the hour spinner.
        choosenDuration = VirtualGymGymReservationsFragment.durationsListStatic.get(0);
        choosenidOpcoesReserva = VirtualGymGymReservationsFragment.idOpcoesReservaListStatic.get(0);

        mSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                choosenDuration = VirtualGymGymReservationsFragment.durationsListStatic.get(position);
                choosenidOpcoesReserva = VirtualGymGymReservationsFragment.idOpcoesReservaListStatic.get(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        if(guest)
        {
            linearLayoutNumSocio.setVisibility(View.GONE);
        }
        else
        {
            linearLayoutNumSocio.setVisibility(View.VISIBLE);
        }

        buttonAddReservation.setOnClickListener(
                new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        String obs=null;
                        String nome=null;
                        try
                        {
                            if (editTextObs.getText().length()!=0)
                            {
                                obs = editTextObs.getText().toString();
                            }

                            if (editTextSocio.getText().length()!=0)
                            {
                                nome = editTextSocio.getText().toString();
                            }

                            // As in the group-class button, a non-numeric member number throws
                            // here and the request is never sent.
                            if(!guest)
                            {
                                int intNumSocio = Integer.parseInt(editTextNumSocio.getText().toString());
                            }
                            if(guest)
                            {
                                // dataInicio must match "yyyy-MM-dd HH:mm:ss"; it is parsed and
                                // reformatted to keep only its date part, which
                                // addGenericReservation then joins with the chosen hour.
                                addGenericReservation(1000000, dateFormatDateDataBase.format(dateFormatDataBase.parse(dataInicio)), choosenDataInicio, choosenidOpcoesReserva, choosenDuration, obs, nome);
                            }
                            else
                            {
                                addGenericReservation(Integer.parseInt(editTextNumSocio.getText().toString()), dateFormatDateDataBase.format(dateFormatDataBase.parse(dataInicio)), choosenDataInicio, choosenidOpcoesReserva, choosenDuration, obs, null);
                            }
                        }
                        catch (ParseException e)
                        {
                            // A bad dataInicio or member number lands in these catches and is only
                            // logged.
                            e.printStackTrace();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
        );
        checkIfMultipleReservation();
    }

    /**
     * Posts one generic reservation, or a batch when multipleReservation is set, and shows the
     * server's own title and message. The end time is derived from date, hour and duration before
     * the JSON is built.
     */
    public void addGenericReservation(int fk_numSocio, String date, String hour, int fk_idOpcoesReserva, int duration, String obs, String nome)
    {
        String success = "successAddGenericReservation";
        String url = "apiCalendarAndSchedule.php?method=addGenericReservation";
        // Batch mode changes both the endpoint and the response key that carries the outcome.
        if(multipleReservation)
        {
            success = "successAddMultipleReservations";
            url = "apiImportInfo.php?method=addMultipleReservations";
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait_please_label));
        progressDialog.show();

        // hour must be "HH:mm" so that appending ":00" matches the full pattern. Example: date
        // part D and hour "09:30" with duration 45 parse as D 09:30:00 and give dataFimReserva D
        // 10:15:00; a slot running past midnight rolls into the next day through Calendar.
        String data_reserva = date+" "+hour;

        Calendar calendarAux = Calendar.getInstance();

        try
        {
            calendarAux.setTime(dateFormatDataBase.parse(data_reserva+":00"));
        }
        catch (ParseException e) {
            // An unparseable start returns before any request is made.
            return;
        }
        calendarAux.add(Calendar.MINUTE, duration);

        String dataFimReserva = dateFormatDataBase.format(calendarAux.getTime());

        final JSONObject jsonInput = new JSONObject();
        final JSONObject jsonInputMultipleReservation = new JSONObject();
        try
        {
            jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
            jsonInput.put("fk_numSocio", fk_numSocio);
            jsonInput.put("fk_idGinasio", fk_idGinasio);
            // Sent as 1 on every generic request.
            jsonInput.put("ignoreTimingValidation", 1);
            // "tag1" maps to modoReserva 1 and "tag2" to 2; for any other tab the key is left out.
            if(tabhost.equals("tag1"))
            {
                jsonInput.put("modoReserva", 1);
            }
            else if(tabhost.equals("tag2"))
            {
                jsonInput.put("modoReserva", 2);
            }
            jsonInput.put("data_reserva", data_reserva);
            jsonInput.put("dataFimReserva", dataFimReserva);
            jsonInput.put("fk_idTiposReserva", idTiposReserva);
            jsonInput.put("fk_idOpcoesReserva", fk_idOpcoesReserva);

            if (obs!=null)
            {
                jsonInput.put("observacoes", obs);
            }

            if (nome!=null)
            {
                jsonInput.put("nomeSocioConvidado", nome);
            }

            // The batch wraps the full single payload under inputValues with inputType "2", the
            // same shape addReservation builds with "1".
            if(multipleReservation)
            {
                jsonInputMultipleReservation.put("inputRepetitions", editTextCount.getText().toString());
                jsonInputMultipleReservation.put("inputType", "2");

                jsonInputMultipleReservation.put("inputValues", jsonInput);
            }
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }

        // Without batch mode the plain payload goes out; otherwise it is replaced by the wrapper.
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
        if(multipleReservation)
        {
            entity = new StringEntity(jsonInputMultipleReservation.toString(), "UTF-8");
        }

        // The token lives in a static field on RestClient, so it is reloaded from preferences
        // right before each call; "accessToken" is the fallback when none is saved.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");

        final String finalSuccess = success;
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                String stringResponse="";
                try
                {
                    stringResponse = new String(response, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // Parsing the success key acts as a check: if it, title or message is missing,
                    // or the key is not numeric, the catch shows the no-communication dialog
                    // instead. A parsed response always passes reload true, so OK finishes with
                    // result 2001 whatever the value.
                    int res = Integer.parseInt(jsonResponse.getString(finalSuccess));
                    String title = jsonResponse.getString("title");
                    String message = jsonResponse.getString("message");
                    showAlertDialogMessage(title, message, true);


                    progressDialog.dismiss();
                }
                catch (Exception e)
                {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable)
            {
                // Network or HTTP errors show the generic message and keep the activity open.
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Books a member or guest into the group class in fk_idFuncionariosAtividadesGrupo on dia. The
     * tab and guest flag choose endpoint, response keys and dialog texts; batch mode then
     * overrides the keys and the endpoint.
     */
    public void addReservation(String numSocio, Boolean guest, String obs, String nome) throws JSONException
    {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_18));
        String url = "";
        String success="successAddReservationOfClientToActivityGroupClasses";
        String message="messageAddReservationOfClientToActivityGroupClasses";
        String defaultMessage=getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_19);
        String title=getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_20);
        // Guests use one endpoint whatever the tab; members on "tag1" make a pre-reservation with
        // its own success key, message key and texts, and on "tag2" a direct reservation with the
        // defaults above.
        if(guest)
        {
            url = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesGuestMember";
        }
        else
        {
            if(tabhost.equals("tag1"))
            {
                url = "apiGroupClasses.php?method=addPreReservationOfClientToActivityGroupClasses";
                success="successAddPreReservationOfClientToActivityGroupClasses";
                message="message";
                defaultMessage=getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_21);
                title=getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_22);
            }
            else if(tabhost.equals("tag2"))
            {
                url = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClasses";
            }
        }

        // Batch responses carry their own success key and use "message" for the error text.
        if(multipleReservation)
        {
            success="successAddMultipleReservations";
            message="message";
        }

        // Local copy read from the same preferences file as the prefs field.
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        final JSONObject jsonInput = new JSONObject();
        // Client time is sent with date and hour only, minutes dropped, so 14:25 is sent as hour
        // 14.
        SimpleDateFormat DATE_FORMAT_AUX2 = new SimpleDateFormat("yyyy-MM-dd HH");
        // The number goes under both numSocio and fk_numSocio, as a string.
        jsonInput.put("numSocio", numSocio);
        jsonInput.put("fk_numSocio", numSocio);
        jsonInput.put("data_atividade", dia);
        jsonInput.put("clientDateTime", DATE_FORMAT_AUX2.format(Calendar.getInstance().getTime()));
        jsonInput.put("idFuncionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);
        jsonInput.put("gymName", prefs.getString("ginasioActual", ""));
        // desktop is always sent as 1 from this screen.
        jsonInput.put("desktop", 1);
        jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));

        if (obs!=null)
        {
            jsonInput.put("observacoes", obs);
        }

        if (nome!=null)
        {
            jsonInput.put("nomeSocioConvidado", nome);
        }

        final JSONObject jsonInputMultipleReservation = new JSONObject();
        if(multipleReservation)
        {
            jsonInputMultipleReservation.put("inputRepetitions", editTextCount.getText().toString());
            jsonInputMultipleReservation.put("inputType", "1");

            jsonInputMultipleReservation.put("inputValues", jsonInput);
        }

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        if(multipleReservation)
        {
            entity = new StringEntity(jsonInputMultipleReservation.toString(), "UTF-8");
            // The batch endpoint replaces whatever the tab chose.
            url = "apiImportInfo.php?method=addMultipleReservations";
        }

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");

        final String finalSuccess = success;
        final String finalTitle = title;
        final String finalDefaultMessage = defaultMessage;
        final String finalMessage = message;
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                // Dismissed first so the result dialog is not covered by it.
                progressDialog.dismiss();

                String stringResponse="";
                try
                {
                    stringResponse = new String(response, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // Only 1 counts as success: it shows the local default text and finishes on
                    // OK; any other value shows the server text under finalMessage and leaves the
                    // form open for another try.
                    int res = Integer.parseInt(jsonResponse.getString(finalSuccess));
                    if(res == 1)
                    {
                        showAlertDialogMessageReload(finalTitle, finalDefaultMessage, tabhost.equals("tag2"), true);
                    }
                    else
                    {
                        showAlertDialogMessageReload(finalTitle, jsonResponse.getString(finalMessage), tabhost.equals("tag2"), false);
                    }
                }
                catch (Exception e)
                {
                    // A body that is not JSON, or lacks the keys, is treated like a network
                    // failure.
                    showAlertDialogMessageReload(getString(R.string.no_comunication), getString(R.string.no_comunication_message), tabhost.equals("tag2"), false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable)
            {
                progressDialog.dismiss();
                showAlertDialogMessageReload(getString(R.string.no_comunication), getString(R.string.no_comunication_message), tabhost.equals("tag2"), false);
            }
        });
    }

    /**
     * Shows a non-cancelable dialog, so only OK closes it; with reload true, OK also returns
     * result 2001 with an empty intent and finishes, otherwise the activity stays.
     */
    private void showAlertDialogMessage(String title, String message, final Boolean reload)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddReservationActivity.this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                Intent resultIntent = new Intent();

                if(reload)
                {
                    setResult(ConstantsNew.ADD_RESERVATION_RELOAD, resultIntent);
                    finish();
                }
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Like showAlertDialogMessage, but on reload picks 2001 when the booking came from the "tag2"
     * tab and 2002 otherwise, giving the caller a different code per tab.
     */
    private void showAlertDialogMessageReload(String title, String message, final Boolean tag2, final Boolean reload)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(AddReservationActivity.this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which)
            {
                Intent resultIntent = new Intent();

                if(reload)
                {
                    // Callers pass tabhost.equals("tag2") as tag2, so both tests agree; "tag1" and
                    // any other tab give 2002.
                    if (tag2 && tabhost.equals("tag2"))
                    {
                        setResult(ConstantsNew.ADD_RESERVATION_RELOAD, resultIntent);
                    }
                    else
                    {
                        setResult(2002, resultIntent);
                    }
                    finish();
                }
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Called by the autocomplete helper when a suggestion is picked: fills the number field with
     * that member's number and hides the suggestion list.
     */
    @Override
    public void itemChoosed(CustomAutoCompleteAdapter.AutoCompleteItem item)
    {
        editTextNumSocio.clearFocus();
        // Raised before setText so the helper's flag is already true when the field's text
        // changes.
        autoCompleteSetup.fromAutoCompleteSelected = true;
        editTextNumSocio.setText(String.valueOf(item.numSocio));
        linearLayoutAutoCorrect.setVisibility(View.GONE);
    }

    /**
     * Binds every view the form uses and creates the two date formats; both setup methods and the
     * click handlers depend on it having run first.
     */
    public void importarAssets()
    {
        textViewResponsavel = (TextView)findViewById(R.id.textViewResponsavel);
        textViewData = (TextView)findViewById(R.id.textViewData);
        textViewInicio = (TextView)findViewById(R.id.textViewInicio);
        textViewFim = (TextView)findViewById(R.id.textViewFim);

        textViewNumSocio = (TextView)findViewById(R.id.textViewNumSocio);
        textViewSocio = (TextView)findViewById(R.id.textViewSocio);
        textViewObs = (TextView)findViewById(R.id.textViewObs);

        linearLayoutNumSocio = (LinearLayout)findViewById(R.id.linearLayoutNumSocio);
        linearLayoutSocio = (LinearLayout)findViewById(R.id.linearLayoutSocio);
        linearLayoutObs = (LinearLayout)findViewById(R.id.linearLayoutObs);

        editTextNumSocio = (EditText)findViewById(R.id.editTextNumSocio);
        editTextObs = (EditText)findViewById(R.id.editTextObs);
        editTextSocio = (EditText)findViewById(R.id.editTextSocio);
        buttonAddReservation = (Button)findViewById(R.id.buttonAddReservation);

        listViewAutoCorrect = (ListView)findViewById(R.id.listViewAutoCorrect);
        linearLayoutAutoCorrect = (LinearLayout)findViewById(R.id.linearLayoutAutoCorrect);
        progressBarAddMoreItems = (ProgressBar)findViewById(R.id.progressBarAddMoreItems);
        textViewNoClientFound = (TextView) findViewById(R.id.textViewNoClientFound);

        // Default-locale formats; the date strings parsed and sent follow these exact patterns.
        dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd");

        editTextCount = (EditText)findViewById(R.id.editTextCount);
        linearLayoutCount = (LinearLayout)findViewById(R.id.linearLayoutCount);
    }
}
