/*
 * Shows a member's training data, read from the "com.ovg_manager" shared preferences, and rates
 * the stored fat percentage against age and sex bands with a colored icon. It also lets the member
 * pick training weekdays in a three-column grid. onCreate reads numSocio, then importarAssets
 * binds the views, builds the shared days list, sizes the grid and starts loading the saved days
 * from the server. Both the server callbacks and the grid taps change Day.selected in that one
 * list, and the save button posts those flags back as JSON. Entry 0 of the list works as an
 * all-days toggle, and entries 1 to 7 map to the keys "seg" through "dom".
 */
package com.syrevan.PointFit;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTrainingDataActivity extends AppCompatActivity {

    /**
     * Assigned in importarAssets and read by onCreate right after that call, so importarAssets
     * must run first.
     */
    SharedPreferences prefs;
    private ImageView iconMG;
    private TextView programaTreino, metodoTreino, modoAplicacao, tipoTrabalhoMuscular, intensidade,
            MG_atual, MG_ideal, frequenciaTreino, observacoesTreino, professor;
    private LinearLayout linearLayoutMetodoTreino, linearLayoutModo, linearLayoutTrabalho, linearLayoutIntens;
    private Button buttonSaveTrainDays;
    private CustomGridAdapter customGridAdapter;
    private GridView gridViewDaysOfTraining;
    /**
     * Shared by reference with customGridAdapter, so writes made by the network callbacks show up
     * in the grid after notifyDataSetChanged.
     */
    private ArrayList<Day> days;
    /**
     * Replaced by each request, and that request's callbacks dismiss whatever dialog the field
     * holds when they run.
     */
    ProgressDialog progressDialog;
    /**
     * Stays 0 when the intent has no extras. It is sent with both the load and the save request.
     */
    private int numSocio;

    /**
     * One grid cell, holding a label and a checked flag. The flag is a Boolean that gets unboxed
     * when it is passed to setChecked.
     */
    private class Day {
        String nome;
        Boolean selected;

        private Day(String nome, Boolean selected) {
            this.nome = nome;
            this.selected = selected;
        }
    }

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout. It
     * ends by starting the server load, so numSocio has to be set before this is called.
     */
    public void importarAssets() {

        prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        // definindo id s para ser possível usa-los
        programaTreino = (TextView) findViewById(R.id.programaTreinoTextView);
        metodoTreino = (TextView) findViewById(R.id.metodoTreinoTextView);
        modoAplicacao = (TextView) findViewById(R.id.modoAplicacaoTextView);
        tipoTrabalhoMuscular = (TextView) findViewById(R.id.tipoTrabalhoMuscularTextView);
        intensidade = (TextView) findViewById(R.id.intensidadeTextView);
        MG_atual = (TextView) findViewById(R.id.MG_atualTextView);
        MG_ideal = (TextView) findViewById(R.id.MG_idealTextView);
        iconMG = (ImageView) findViewById(R.id.iconMG_ImageView);
        frequenciaTreino = (TextView) findViewById(R.id.frequenciaTextView);
        observacoesTreino = (TextView) findViewById(R.id.observacoesTextView);

        professor = (TextView) findViewById(R.id.professorTextView);

        // Containeres
        linearLayoutMetodoTreino = (LinearLayout) findViewById(R.id.linearLayoutMetodoTreino);
        linearLayoutModo = (LinearLayout)   findViewById(R.id.linearLayoutModo);
        linearLayoutTrabalho = (LinearLayout) findViewById(R.id.linearLayoutTrabalho);
        linearLayoutIntens = (LinearLayout) findViewById(R.id.linearLayoutIntens);

        // BUTTONS
        buttonSaveTrainDays = (Button) findViewById(R.id.buttonSaveTrainDays);
        buttonSaveTrainDays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTrainDays();
            }
        });

        // setCompoundDrawables draws nothing unless bounds are set, so the icon is given a fixed
        // 20dp square first.
        Drawable img_save = getResources().getDrawable( R.drawable.update_list );
        img_save.setBounds( 0, 0, dp2px(20), dp2px(20) );
        buttonSaveTrainDays.setCompoundDrawables( img_save, null, null, null );
        buttonSaveTrainDays.setCompoundDrawablePadding( dp2px(3) );

        gridViewDaysOfTraining = (GridView) findViewById(R.id.gridViewDaysOfTraining);
        // Shows 0 days per week until the server answer or a tap recounts.
        setFrequenciaTreino(0);

        int ncols = 3;
        gridViewDaysOfTraining.setNumColumns( ncols );
        days = new ArrayList<>();

        // Adds one unselected Day for each WEEK_DAYS entry. The rest of the code reads indices 0
        // to 7, with 0 as the all entry and 1 to 7 in the order "seg" to "dom", so the array needs
        // at least eight entries.
        for(String day:ConstantsNew.WEEK_DAYS){days.add(new Day( day ,false));}

        // Ceiling division for the number of rows. For example, 8 entries in 3 columns gives 2
        // with a remainder of 2, which becomes 3 rows.
        int nLines = days.size() / ncols;
        if ( days.size() % ncols > 0 ) {nLines++;}

        customGridAdapter = new CustomGridAdapter(getApplicationContext(), days);

        gridViewDaysOfTraining.setAdapter(customGridAdapter);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridViewDaysOfTraining.getLayoutParams();
        // measure(0, 0) measures with an unspecified size, and the result is taken as the height
        // of one row. That height times the row count, plus 10 pixels, gives the grid a fixed
        // height that fits every row.
        gridViewDaysOfTraining.measure(0, 0);
        params.height = gridViewDaysOfTraining.getMeasuredHeight() * nLines + 10;
        gridViewDaysOfTraining.setLayoutParams(params);

        getAllTrainningDays();
    }

    /**
     * Disabling the save button until the load succeeds stops a save from sending the all-false
     * defaults over the member's stored days.
     */
    public void getAllTrainningDays() {

        progressDialog = ProgressDialog.show( this,
                getString( R.string.VirtualGymTrainingDataActivity_1 ),
                getString( R.string.VirtualGymTrainingDataActivity_2 ));
        buttonSaveTrainDays.setEnabled( false );
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        //essa function busca os dias de treino dos alunos
        RestClient.currentToken = getApplicationContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getAllTrainningDaysOfClient", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();
                buttonSaveTrainDays.setEnabled( true );
                String stringResponse = "";
                try {
                    // If decoding fails, stringResponse stays empty, so the JSONObject constructor
                    // below throws and the generic error message is shown.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // instantiates response
                JSONObject jsonResponse;
                try {
                    jsonResponse = new JSONObject( stringResponse );
                    // A missing or non-integer flag throws JSONException and falls into the catch
                    // below.
                    Integer res = jsonResponse.getInt("successGetAllTrainningDaysOfClient");
                    String message = jsonResponse.getString("message");
                    if( res == 1 ) {

                        JSONObject getAllTrainningDaysOfClient  =  jsonResponse.getJSONObject("getAllTrainningDaysOfClient");

                        // Each day is checked only when the server value reads as the string "1".
                        // Any other value unchecks it, and a missing key throws.
                        days.get(1).selected = getAllTrainningDaysOfClient.getString("seg").equals("1");
                        days.get(2).selected = getAllTrainningDaysOfClient.getString("ter").equals("1");
                        days.get(3).selected = getAllTrainningDaysOfClient.getString("qua").equals("1");
                        days.get(4).selected = getAllTrainningDaysOfClient.getString("qui").equals("1");
                        days.get(5).selected = getAllTrainningDaysOfClient.getString("sex").equals("1");
                        days.get(6).selected = getAllTrainningDaysOfClient.getString("sab").equals("1");
                        days.get(7).selected = getAllTrainningDaysOfClient.getString("dom").equals("1");

                        int indice = 0;
                        int n = 0;
                        // Counts the checked entries at indices 1 to 7 and skips the all entry.
                        // For example, with "seg", "qua" and "sex" set, n is 3.
                        for(Day day:days){if(indice!=0 && day.selected){n++;}indice++;}
                        setFrequenciaTreino(n);

                        // All seven days selected also ticks the all entry. It is never unticked
                        // here, because it starts out false.
                        if(n==7){
                            days.get(0).selected=true;
                        }

                        customGridAdapter.notifyDataSetChanged();
                    } else {
                        // Any flag other than 1 shows the server's own message with an empty
                        // title.
                        showAlertDialogMessage("",message);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage("", getString( R.string.VirtualGymTrainingDataActivity_3 ));
                }

            }

            // A network or HTTP error shows a fixed message and closes the loading dialog.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage("", getString( R.string.VirtualGymTrainingDataActivity_4 ));
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Writes entries 1 to 7 as 1 or 0 under "seg" to "dom", together with numSocio. Entry 0 is not
     * sent, since the server only stores the seven days.
     */
    public void saveTrainDays() {
        progressDialog = ProgressDialog.show(VirtualGymTrainingDataActivity.this,
                getString( R.string.VirtualGymTrainingDataActivity_1 ),
                getString( R.string.VirtualGymTrainingDataActivity_5 ) );
        JSONObject jsonInput = new JSONObject();

        try {

            jsonInput.put( "seg", days.get(1).selected ? 1 : 0 );
            jsonInput.put( "ter", days.get(2).selected ? 1 : 0 );
            jsonInput.put( "qua", days.get(3).selected ? 1 : 0 );
            jsonInput.put( "qui", days.get(4).selected ? 1 : 0 );
            jsonInput.put( "sex", days.get(5).selected ? 1 : 0 );
            jsonInput.put( "sab", days.get(6).selected ? 1 : 0 );
            jsonInput.put( "dom", days.get(7).selected ? 1 : 0 );

            jsonInput.put( "numSocio", numSocio );

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON text is sent as a UTF-8 string body.
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // Posts to Constants.BASE_URL with the method path, using the token refreshed just above.
        RestClient.postJson(this, Constants.BASE_URL, "api.php?method=updateTrainningDaysOfClient", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // instantiates response
                JSONObject jsonResponse;
                String title;
                String message;
                try {
                    jsonResponse = new JSONObject( stringResponse );
                    // The parsed value is not kept. This line only sends a missing or non-numeric
                    // flag into the catch, and any numeric flag goes on to show the server's title
                    // and message.
                    Integer.parseInt( jsonResponse.getString( "successUpdateTrainningDaysOfClient" ) );
                    title = jsonResponse.getString( "title" );
                    message = jsonResponse.getString( "message" );

                    showAlertDialogMessage( title, message );

                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage("", getString( R.string.VirtualGymTrainingDataActivity_3 ) );
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Transport or HTTP failures give the same generic message as a response that
                // cannot be parsed.
                showAlertDialogMessage("", getString( R.string.VirtualGymTrainingDataActivity_3 ) );
                progressDialog.dismiss();
            }
        });

    }

    // Cria nossa Activity
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // importando o xml em forma Java
        setContentView( R.layout.training_data );

        // fazer com que somente haja orientação paisagem para tamanhos grandes de tela
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // Screens of size large or xlarge pass the mask comparison and are locked to
            // landscape. All smaller screens are locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle b = getIntent().getExtras();

        if (b != null) {

            // Read before importarAssets, because importarAssets starts the request that sends
            // numSocio.
            numSocio = b.getInt("numSocio");
        }

        // Sets prefs and binds the views that the setText calls below use.
        importarAssets();

        // atribuir os valores ao treino
        programaTreino.setText(prefs.getString("programaTreino",""));
        metodoTreino.setText(prefs.getString("metodoTreino",""));
        modoAplicacao.setText(prefs.getString("modoAplicacao",""));
        tipoTrabalhoMuscular.setText(prefs.getString("tipoTrabalhoMuscular",""));
        intensidade.setText(prefs.getString("intensidade",""));
        // Appends the percent sign to the stored value. atribuirMassaGordaIdeal may replace this
        // text with "---".
        MG_atual.setText(prefs.getString("massa_gorda","") + " %   ");

        observacoesTreino.setText(prefs.getString("observacoesTreino",""));

        // definindo os valores do professor
        professor.setText(prefs.getString("professor",""));

        // Dados obtidos do dados pessoais (tem de estar preenchido os dados pessoais para visualizar os
        // dados abaixo):
        // idade do usuário
        // sexo do usuário
        try {
            // A missing or non-numeric age, or a non-numeric fat value, throws
            // NumberFormatException. That exception is swallowed, so MG_ideal and the icon keep
            // their layout defaults.
            atribuirMassaGordaIdeal( prefs.getString("massa_gorda",""), Integer.parseInt(prefs.getString("idade","")), prefs.getString("sexo",""));
        }catch (Exception e){}

        // Shows the up arrow, which onOptionsItemSelected handles by finishing the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The boxed id is unboxed when compared with android.R.id.home.
        Integer id = item.getItemId();

        // The up arrow closes this screen. Every other item goes to the default handling.
        if ( id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. For example, 3dp at density 1.5 gives
     * 4.5 + 0.5 = 5.0, which is 5 pixels.
     */
    protected int dp2px(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public void setFrequenciaTreino( int n ) {
        // The count is followed directly by the label_per_week string, with no separator added.
        frequenciaTreino.setText( String.format( "%s%s", String.valueOf(n), getApplicationContext().getString(R.string.label_per_week) ) );
    }

    /**
     * Picks an age band (under 26, 36, 46, 56, or older) from the "M" table or from the other
     * table, which applies to every other sex value, including empty. It then sets the shown ideal
     * range and compares the value to four inclusive limits: blue, green, yellow, orange, and red
     * above the last. For example, male, age 30, value 21.5: band under 36, above 20 and at most
     * 22, so yellow.
     */
    public void atribuirMassaGordaIdeal(String massa_gorda, int idade, String sexo){

        // A value of "---" or "null", ignoring case, only sets the current text to "---". MG_ideal
        // and the icon are left unchanged.
        if(massa_gorda.equalsIgnoreCase( "---" ) || massa_gorda == null || massa_gorda.equalsIgnoreCase( "null" )  ){
            MG_atual.setText("---");
        }else{

            // A non-numeric value throws NumberFormatException here, which goes up to the caller.
            float val_MG_atual = Float.parseFloat(massa_gorda);

            // The comparison ignores case, so "m" also selects this table.
            if(sexo.equalsIgnoreCase("M")){
                if ( idade < 26 ){
                    MG_ideal.setText("14 - 16%");

                    if ( val_MG_atual <= 10f){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_blue ) );
                    }else if( val_MG_atual <= 16){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_green ) );
                    }else if( val_MG_atual <= 20){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_yellow ) );
                    }else if( val_MG_atual <= 24){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_orange ) );
                    }else{
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_red ) );
                    }
                }else if ( idade < 36 ){
                    MG_ideal.setText("19 - 20%");
                    if ( val_MG_atual <= 15f){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_blue ) );
                    }else if( val_MG_atual <= 20){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_green ) );
                    }else if( val_MG_atual <= 22){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_yellow ) );
                    }else if( val_MG_atual <= 24){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_orange ) );
                    }else{
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_red ) );
                    }
                }else if (idade < 46 ){
                    MG_ideal.setText("22 - 23%");
                    if ( val_MG_atual <= 18f){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_blue ) );
                    }else if( val_MG_atual <= 23){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_green ) );
                    }else if( val_MG_atual <= 25){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_yellow ) );
                    }else if( val_MG_atual <= 29){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_orange ) );
                    }else{
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_red ) );
                    }
                }else if ( idade < 56 ){
                    MG_ideal.setText("24 - 25%");
                    if ( val_MG_atual <= 20f){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_blue ) );
                    }else if( val_MG_atual <= 25){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_green ) );
                    }else if( val_MG_atual <= 27){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_yellow ) );
                    }else if( val_MG_atual <= 30){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_orange ) );
                    }else{
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_red ) );
                    }
                }else{
                    MG_ideal.setText("24 - 25%");
                    if ( val_MG_atual <= 21f){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_blue ) );
                    }else if( val_MG_atual <= 25){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_green ) );
                    }else if( val_MG_atual <= 27){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_yellow ) );
                    }else if( val_MG_atual <= 30){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_orange ) );
                    }else{
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_red ) );
                    }
                }
            }else{
                // For example, age 40 and a value of 30: band under 46, above 29 and at most 32,
                // so yellow.
                if ( idade < 26 ){
                    MG_ideal.setText("23 - 25%");
                    if ( val_MG_atual <= 19f){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_blue ) );
                    }else if( val_MG_atual <= 25){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_green ) );
                    }else if( val_MG_atual <= 28){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_yellow ) );
                    }else if( val_MG_atual <= 31){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_orange ) );
                    }else{
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_red ) );
                    }
                }else if ( idade < 36 ){
                    MG_ideal.setText("24 - 25%");
                    if ( val_MG_atual <= 20f){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_blue ) );
                    }else if( val_MG_atual <= 25){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_green ) );
                    }else if( val_MG_atual <= 29){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_yellow ) );
                    }else if( val_MG_atual <= 33){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_orange ) );
                    }else{
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_red ) );
                    }
                }else if (idade < 46 ){
                    MG_ideal.setText("27 - 29%");
                    if ( val_MG_atual <= 23f){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_blue ) );
                    }else if( val_MG_atual <= 29){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_green ) );
                    }else if( val_MG_atual <= 32){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_yellow ) );
                    }else if( val_MG_atual <= 36){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_orange ) );
                    }else{
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_red ) );
                    }
                }else if ( idade < 56 ){
                    MG_ideal.setText("29 - 31%");
                    if ( val_MG_atual <= 25f){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_blue ) );
                    }else if( val_MG_atual <= 31){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_green ) );
                    }else if( val_MG_atual <= 34){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_yellow ) );
                    }else if( val_MG_atual <= 38){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_orange ) );
                    }else{
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_red ) );
                    }
                }else{
                    MG_ideal.setText("30 - 32%");
                    if ( val_MG_atual <= 26f){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_blue ) );
                    }else if( val_MG_atual <= 32){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_green ) );
                    }else if( val_MG_atual <= 35){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_yellow ) );
                    }else if( val_MG_atual <= 38){
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_orange ) );
                    }else{
                        iconMG.setImageBitmap( BitmapFactory.decodeResource( getResources(), R.drawable.icon_imc_red ) );
                    }
                }
            }

        }

    }

    /**
     * Caches a cell's views in the view's tag, so a recycled cell skips findViewById.
     */
    private class ViewHolder {

        TextView textView;
        CheckBox checkbox;

    }

    /**
     * Renders the days list that was passed in. Clicks change that same list directly and then
     * redraw with notifyDataSetChanged.
     */
    private class CustomGridAdapter  extends BaseAdapter {

        private Context context;
        private LayoutInflater layoutinflater;
        private List<Day> listItem;

        private CustomGridAdapter(Context context, List<Day> listItem) {
            this.context = context;
            // The inflater comes from the given context, which is the application context here.
            this.layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.listItem = listItem;
        }

        @Override
        public int getCount() {
            return listItem.size();
        }

        @Override
        public Day getItem(int i) {
            return listItem.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as a stable id, since the list never changes size.
            return i;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final Day item = listItem.get(position);
            final ViewHolder listViewHolder;

            // Only new cells are inflated and tagged. Recycled cells get their holder back from
            // the tag.
            if (convertView == null) {
                listViewHolder = new ViewHolder();
                convertView = layoutinflater.inflate(R.layout.grid_item_checkbox, parent, false);

                listViewHolder.textView = (TextView) convertView.findViewById(R.id.textView);
                listViewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);

                convertView.setTag(listViewHolder);
            } else {
                listViewHolder = (ViewHolder) convertView.getTag();
            }

            listViewHolder.textView.setText(item.nome);
            // Each bind resets the checkbox from the model, so a recycled cell cannot keep the
            // state of another day.
            listViewHolder.checkbox.setChecked(item.selected);
            if(position==9){ listViewHolder.checkbox.setVisibility(View.GONE);}

            // A final copy of the holder for the anonymous listener below.
            final ViewHolder holder= listViewHolder ;
            // Set on the text, the checkbox and the whole cell, so a tap anywhere in the cell
            // toggles the day. setChecked then forces the box to match the model, whatever the
            // widget's own toggle did.
            View.OnClickListener listener =  new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    item.selected = !item.selected;
                    holder.checkbox.setChecked(item.selected);

                    // Position 0 is the all entry, so tapping it sets every day at once.
                    if ( position == 0 ) {
                        selectAll( item.selected );
                    } else {

                        // Checking a day while the all entry is off ticks the all entry only if
                        // every day 1 to 7 is now checked. For example, with six days on, tapping
                        // the seventh checks entry 0 as well.
                        if( item.selected && !listItem.get(0).selected) {
                            listItem.get(0).selected = checkIfAllSelected();
                            notifyDataSetChanged();
                        
                        } else if ( !item.selected && listItem.get(0).selected ) {
                            listItem.get(0).selected = false;
                            notifyDataSetChanged();
                        }

                        // Recounts after each single-day toggle. selectAll sets the count to 7 or
                        // 0 itself.
                        countSelectedDays();

                    }

                }
            };
            listViewHolder.textView.setOnClickListener(listener);
            listViewHolder.checkbox.setOnClickListener(listener);
            convertView.setOnClickListener(listener);

            return convertView;
        }

        /**
         * Sets days 1 to 7 to the given flag and shows 7 or 0 per week. Entry 0 was already
         * flipped by the caller.
         */
        private void selectAll( boolean isChecked ) {

            for(int i=1;i<=7;i++){listItem.get(i).selected = isChecked;}

            if(isChecked){setFrequenciaTreino(7);}
            else{setFrequenciaTreino(0);}

            notifyDataSetChanged();

        }

        /**
         * Returns true only when each of entries 1 to 7 is selected. Entry 0 is not checked.
         */
        private Boolean checkIfAllSelected() {
            Boolean checkAll=true;
            for(int i=1;i<=7;i++){
                if ( !listItem.get(i).selected && i != 0 ) {
                    checkAll=false;
                }
            }
            return checkAll;
        }

        /**
         * Counts the same way as the load callback, skipping index 0 so the all entry never adds
         * to the total.
         */
        private void countSelectedDays(){
            int n = 0, indice = 0;
            for(Day day : listItem){
                if( indice != 0 && day.selected ) {
                    n++;
                }
                indice++;
            }

            // Updates the frequency label with the new count.
            setFrequenciaTreino(n);
        }

    }

    /**
     * Shows a modal alert built on the activity context. It is used for both server messages and
     * local error messages.
     */
    public void showAlertDialogMessage(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymTrainingDataActivity.this);

        builder.setTitle(title);
        builder.setMessage(message);
        // The empty handler is enough, because tapping the positive button closes the dialog.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alertDialog = builder.create();

        // show alert dialog
        alertDialog.show();

    }
}
