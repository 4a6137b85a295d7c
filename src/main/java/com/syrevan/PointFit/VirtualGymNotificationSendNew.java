package com.syrevan.PointFit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.LayoutUtilities;
import com.syrevan.PointFit.library.ListaPlanoTreino;
import com.syrevan.PointFit.library.RestClient;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymNotificationSendNew extends Activity implements TokenObserver {

    //attributes and flags
    private ImageView imageViewEdit;
    private EditText editTextAssunto;
    private EditText editTextMensagem;
    private String assunto;
    private String nicknameDestino;
    private String nomeSocioDestino;
    private String nomeSocioRemetente;
    private String funcParaSocio;
    private String fk_idFuncionarioMensagensAssunto;
    private String numSocioDestino;
    private String numFuncDestino;
    private String numSocioRemetente;
    private String numFuncRemetente;
    private String numFuncLogado;
    private String typeOfRequest;
    private String[] textNumClientOrEmployee;
    private String numOfSendNotifications;
    private String cargoFuncionario;
    private ProgressDialog progressDialog;
    private Integer requestToReload = null;
    private TextView textViewCharacterCount;
    private TextView textViewGestorCliente;
    private ScrollView scrollViewEditClients;
    private Subject mAccessTokenUtilities;
    int maxChar;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_send_new);

        //set params, max char
        maxChar = Integer.parseInt(getString(R.string.message_max_char));

        //Set screen properties
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        //get shared preference
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        //import assets
        importarAssets();

        //set flags/atributes
        this.typeOfRequest = "";
        this.numFuncLogado = "";
        this.numFuncRemetente = "";
        this.numFuncDestino = "";
        this.numSocioRemetente = "";
        this.numSocioDestino = "";
        this.nomeSocioDestino = "";
        this.nicknameDestino = "";
        this.nomeSocioRemetente = "";

        //set focus on message to send
        editTextMensagem.requestFocus();

        //get Intent parameters
        Bundle bundle = getIntent().getExtras();

        //check if bundle is null
        if (bundle != null) {

            //get intent params
            assunto = bundle.getString("assunto");
            funcParaSocio = bundle.getString("funcParaSocio");
            fk_idFuncionarioMensagensAssunto = bundle.getString("fk_idFuncionarioMensagensAssunto");
            numSocioDestino = bundle.getString("numSocioDestino");
            nomeSocioDestino = bundle.getString("nomeSocioDestino");
            numFuncDestino = bundle.getString("numFuncionarioDestino");
            nicknameDestino = bundle.getString("nicknameDestino");
            numSocioRemetente = bundle.getString("numSocioRemetente");
            nomeSocioRemetente = bundle.getString("nomeSocioRemetente");

            //get employee stored in preferences
            this.numFuncLogado = prefs.getString("numFuncionario", "");

            //get employee send request
            numFuncRemetente = bundle.getString("numFuncionarioRemetente");

            // Normalised to "" because sendNotification calls length() on it.
            if (fk_idFuncionarioMensagensAssunto == null) {
                fk_idFuncionarioMensagensAssunto = "";
            }

            // The recipient's name is preferred, with the nickname used when no name was passed.
            if (nomeSocioDestino == null) {
                textViewGestorCliente.setText(getString(R.string.VirtualGymNotificationSendNew_1) + nicknameDestino);
            } else {
                textViewGestorCliente.setText(getString(R.string.VirtualGymNotificationSendNew_1) + nomeSocioDestino);
            }

            //hide editar receptor
            this.imageViewEdit.setVisibility(View.GONE);

            //set assunto on editTextAssunto for edition
            editTextAssunto.setText(LayoutUtilities.decodeFromNonLossyAscii(assunto));


        } else {

            //hold gson
            Gson gson = new Gson();

            //get json text from shared preference
            final String jsonText = prefs.getString("arrayOfClientOrEmployee", null);

            //parse json object
            textNumClientOrEmployee = gson.fromJson(jsonText, String[].class);

            //get type of request from shared prefernces
            this.typeOfRequest = prefs.getString("TypeOfRequest", "");

            //check type of request
            if (this.typeOfRequest.equals("CLIENT")) {

                //hold number of client
                String numClient = "";

                //get number of numClient to send notification
                for (int i = 0; i < textNumClientOrEmployee.length; i++) {
                    // Joins the numbers with "; " between items, for example ["12","34","56"]
                    // gives "12; 34; 56", a single item gives "12" and an empty array gives "".
                    // The server receives this joined string as the destination.
                    numClient += textNumClientOrEmployee[i];
                    if (textNumClientOrEmployee.length != 1) {
                        if (textNumClientOrEmployee.length != i + 1) {
                            numClient += "; ";
                        }
                    }
                }

                //set params
                this.numOfSendNotifications = numClient;

                //set text on view
                textViewGestorCliente.setText(String.format(getString(R.string.VirtualGymNotificationSendNew_2), textNumClientOrEmployee.length, numClient));

            } else if (this.typeOfRequest.equals("EMPLOYEE")) {

                //hold number of numEmployee
                String numEmployee = "";

                //get number of numEmployee to send notification
                for (int i = 0; i < textNumClientOrEmployee.length; i++) {
                    // Same joining as for clients, for example ["7","9"] gives "7; 9".
                    numEmployee += textNumClientOrEmployee[i];
                    if (textNumClientOrEmployee.length != 1) {
                        if (textNumClientOrEmployee.length != i + 1) {
                            numEmployee += "; ";
                        }
                    }
                }

                //set params
                this.numOfSendNotifications = numEmployee;

                //set text on view
                textViewGestorCliente.setText(String.format(getString(R.string.VirtualGymNotificationSendNew_3), textNumClientOrEmployee.length, numEmployee));
            }


            //hold on click listener objeto
            View.OnClickListener edit = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    //hold intent
                    Intent myIntent = new Intent(VirtualGymNotificationSendNew.this, VirtualGymChooseForWhoSendNotification.class);

                    //set parameter to send to activity
                    myIntent.putExtra("typeOfRequest", typeOfRequest);
                    // The current list is passed on so the chooser can start from the existing
                    // selection.
                    myIntent.putExtra("jsonText", jsonText);

                    //start activity forr result
                    VirtualGymNotificationSendNew.this.startActivityForResult(myIntent, ConstantsNew.EDIT_NOTIFICATION_PARTICIPANTS_REQUEST_CODE);

                }
            };

            //add on click listener to edit gym clients
            imageViewEdit.setOnClickListener(edit);
            // Tapping either the edit icon or the recipient label opens the chooser.
            textViewGestorCliente.setOnClickListener(edit);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            //check result and result code
            if (requestCode == ConstantsNew.EDIT_NOTIFICATION_PARTICIPANTS_REQUEST_CODE && resultCode == ConstantsNew.EDIT_NOTIFICATION_PARTICIPANTS_REQUEST_CODE_SUCCESS) {

                //get shared preference
                SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

                //hold gson
                Gson gson = new Gson();

                //get alterations from bundle
                String jsonText = data.getExtras().getString("jsonText");

                //parse json object
                textNumClientOrEmployee = gson.fromJson(jsonText, String[].class);

                //get type of request from shared prefernces
                this.typeOfRequest = prefs.getString("TypeOfRequest", "");

                //check type of request
                if (this.typeOfRequest.equals("CLIENT")) {

                    //hold number of client
                    String numClient = "";

                    //get number of numClient to send notification
                    for (int i = 0; i < textNumClientOrEmployee.length; i++) {
                        // Joined the same way as in onCreate, for example ["3","4"] gives "3; 4".
                        numClient += textNumClientOrEmployee[i];
                        if (textNumClientOrEmployee.length != 1) {
                            if (textNumClientOrEmployee.length != i + 1) {
                                numClient += "; ";
                            }
                        }
                    }

                    //set params
                    this.numOfSendNotifications = numClient;

                    //set text on view
                    textViewGestorCliente.setText(String.format(getString(R.string.VirtualGymNotificationSendNew_2), textNumClientOrEmployee.length, numClient));

                } else if (this.typeOfRequest.equals("EMPLOYEE")) {

                    //hold number of numEmployee
                    String numEmployee = "";

                    //get number of numEmployee to send notification
                    for (int i = 0; i < textNumClientOrEmployee.length; i++) {
                        numEmployee += textNumClientOrEmployee[i];
                        if (textNumClientOrEmployee.length != 1) {
                            if (textNumClientOrEmployee.length != i + 1) {
                                numEmployee += "; ";
                            }
                        }
                    }

                    //set params
                    this.numOfSendNotifications = numEmployee;

                    //set text on view
                    textViewGestorCliente.setText(String.format(getString(R.string.VirtualGymNotificationSendNew_3), textNumClientOrEmployee.length, numEmployee));

                }

            }
        } catch (Exception e) {

        }

    }

    /**
     * Method to import assets
     */
    public void importarAssets() {

        //textViewGestorCliente
        textViewGestorCliente = (TextView) findViewById(R.id.textViewGestorCliente);

        //import textViewCharacterCount
        this.textViewCharacterCount = (TextView) findViewById(R.id.textViewCharacterCount);

        //set inicial text counter
        this.textViewCharacterCount.setText("0 | " + this.maxChar);

        //import scrollViewEditClients
        this.scrollViewEditClients = (ScrollView) findViewById(R.id.scrollViewEditClients);

        //import imageViewEdit
        imageViewEdit = (ImageView) findViewById(R.id.imageViewEdit);

        //import assets editTextAssunto
        editTextAssunto = (EditText) findViewById(R.id.editTextAssunto);

        //import assets editTextMensagem
        editTextMensagem = (EditText) findViewById(R.id.editTextMensagem);

        //text watcher to know character count
        editTextMensagem.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                //refresh text size
                textViewCharacterCount.setText(s.length() + " | " + maxChar);

            }
        });
    }

    /**
     * Ask for confirmation before cancelling the notification
     **/
    public void cancelSend(View v) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set dialog title
        if (nicknameDestino == null && nomeSocioDestino == null) {
            alertDialogBuilder.setTitle(R.string.VirtualGymNotificationSendNew_4);
        } else if (nomeSocioDestino == null) {
            alertDialogBuilder.setTitle(getString(R.string.VirtualGymNotificationSendNew_4) + " - " + nicknameDestino);
        } else {
            alertDialogBuilder.setTitle(getString(R.string.VirtualGymNotificationSendNew_4) + " - " + nomeSocioDestino);
        }

        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        // The dialog cannot be dismissed by tapping outside it, so the user has to choose between
        // leaving and staying.
        alertDialogBuilder.setMessage(R.string.VirtualGymNotificationSendNew_5).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                //close activity
                finish();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // if this button is clicked, just close
                // the dialog box and do nothing
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Entry point for the button in the layout.
     */
    public void sendNotification(View v) {

        //send notification
        sendNotification();
    }

    /**
     * Method to send notification
     */

    public void sendNotification() {

        //check type of request
        if (this.typeOfRequest.equals("CLIENT")) {

            //request send notification to multiple clients
            sendNotificationToMultipleClient();

        } else if (this.typeOfRequest.equals("EMPLOYEE")) {

            //request send notification to multiple employee
            sendNotificationToMultipleEmployee();

        } else {


            //check if subject is empty
            if (this.editTextAssunto.getText().toString().length() == 0) {

                //show warning
                Toast toast = Toast.makeText(getBaseContext(), R.string.VirtualGymNotificationSendNew_6,
                        Toast.LENGTH_SHORT);
                //show toast
                toast.show();

            } else if (this.editTextMensagem.getText().toString().length() == 0) {

                //show warning
                Toast toast = Toast.makeText(getBaseContext(), R.string.VirtualGymNotificationSendNew_7,
                        Toast.LENGTH_SHORT);
                //show toast
                toast.show();

            } else {

                //show progress dialog
                progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymNotificationSendNew_8));

                //Json Object Params
                JSONObject jsonParams = new JSONObject();

                // entity holding the json string
                StringEntity entity = null;
                try {

                    //add json params
                    jsonParams.put("assunto", LayoutUtilities.encodeToNonLossyAscii(this.editTextAssunto.getText().toString()));
                    jsonParams.put("mensagem", LayoutUtilities.encodeToNonLossyAscii(this.editTextMensagem.getText().toString()));
                    // Only sent when the caller passed a subject id, so the message is linked to
                    // that existing subject. onCreate turns a missing id into "" so this length
                    // check cannot meet null.
                    if (this.fk_idFuncionarioMensagensAssunto.length() != 0) {
                        jsonParams.put("fk_idFuncionarioMensagensAssunto", this.fk_idFuncionarioMensagensAssunto);
                    }

                    //add destination, employee or client
                    if (this.numFuncDestino != null) {
                        //add json params
                        jsonParams.put("numFuncionarioRemetente", this.numFuncRemetente);
                        jsonParams.put("numFuncionarioDestino", this.numFuncDestino);

                    } else {

                        //add json params
                        jsonParams.put("numFuncionarioRemetente", this.numFuncRemetente);
                        jsonParams.put("numSocioDestino", this.numSocioDestino);
                    }

                    // If building the JSON throws, entity stays null and the post is still made.
                    entity = new StringEntity(jsonParams.toString(), "UTF-8");

                } catch (Exception e) {
                    e.printStackTrace();
                }

                //start background job
                //start restClient
                RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
                // This request also serves the single-recipient case: typeOfRequest stays empty
                // when the screen was opened with extras, so sendNotification falls through to
                // this branch instead of the bulk methods.
                RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=sendNotificationToClientOrEmployee", entity,
                        new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                                // convert byte array to string
                                String s = "";
                                try {
                                    // If the UTF-8 decode fails, s stays empty, both JSON parses
                                    // fail and the progress dialog is not dismissed.
                                    s = new String(response, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    //get response
                                    JSONObject jsonObject = new JSONObject(s);
                                    // A "status" field outside 200..299 in the body is read as a
                                    // rejected access token: this screen registers as an observer,
                                    // records which request to repeat and asks for a new token,
                                    // and the return skips the success parsing below. A body
                                    // without "status" goes straight to that parsing.
                                    if (jsonObject.has("status")) {
                                        if (jsonObject.getInt("status") >= 200 && jsonObject.getInt("status") <= 299) {

                                        } else {

                                            //update current values
                                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();

                                            //register object to observe access token changes
                                            mAccessTokenUtilities.registerObserver(VirtualGymNotificationSendNew.this);

                                            //save request to reload if access token has been reload
                                            requestToReload = 1;

                                            //get access token to contact server
                                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationSendNew.this, getApplicationContext(), progressDialog);

                                            //stop method
                                            return;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                //get response
                                JSONObject jsonObject;
                                try {

                                    //create json object from string
                                    jsonObject = new JSONObject(s);

                                    //result of the request
                                    int success = Integer.parseInt(jsonObject.getString("successSendNotificationToClientManager"));

                                    //check result of query
                                    if (success == 0) {

                                        //dismiss progress bar

                                        progressDialog.dismiss();

                                        //display unsuccessful message
                                        showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));

                                    } else {

                                        //dismiss progress bar
                                        progressDialog.dismiss();

                                        //show advice
                                        Toast toast = Toast.makeText(getBaseContext(), R.string.VirtualGymNotificationSendNew_11,
                                                Toast.LENGTH_LONG);
                                        //show message
                                        toast.show();

                                        //set intent
                                        Intent returnIntent = new Intent();

                                        //activity result
                                        setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, returnIntent);


                                        //finish activity
                                        finish();

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    //dismiss progress bar
                                    progressDialog.dismiss();

                                    //display unsuccessful message
                                    showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
                                }

                            }

                            @Override
                            public void onFailure(int error, Header[] headers, byte[] response, Throwable e) {

                                //dismiss progress bar
                                progressDialog.dismiss();

                                //display unsuccessful message
                                showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
                            }
                        });
            }
        }

    }

    /**
     * Method to send notification to multiple clients
     */

    public void sendNotificationToMultipleClient() {

        //get shared preference
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        //check if subject is empty
        if (this.editTextAssunto.getText().toString().length() == 0) {

            //show warning
            Toast toast = Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_6),
                    Toast.LENGTH_SHORT);
            //show toast
            toast.show();

        } else if (this.editTextMensagem.getText().toString().length() == 0) {

            //show warning
            Toast toast = Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_7),
                    Toast.LENGTH_SHORT);
            //show toast
            toast.show();

        } else {

            //show progress dialog
            progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymNotificationSendNew_8));

            //Json Object Params
            JSONObject jsonParams = new JSONObject();

            // entity holding the json string
            StringEntity entity = null;
            try {

                //add json params
                jsonParams.put("assunto", LayoutUtilities.encodeToNonLossyAscii(this.editTextAssunto.getText().toString()));
                jsonParams.put("mensagem", LayoutUtilities.encodeToNonLossyAscii(this.editTextMensagem.getText().toString()));
                // The sender is always the employee stored in preferences. Destinations are the
                // joined string built from the chooser's selection.
                jsonParams.put("numFuncionarioRemetente", prefs.getString("numFuncionario", ""));
                jsonParams.put("numSocioDestino", this.numOfSendNotifications);

                entity = new StringEntity(jsonParams.toString(), "UTF-8");

            } catch (Exception e) {
                e.printStackTrace();
            }

            //start background job
            //start restClient
            RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
            // Bulk client sending uses its own endpoint.
            RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=sendNotificationToMultipleClients", entity,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                            // convert byte array to string
                            String s = "";
                            try {
                                s = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            try {
                                //get response
                                JSONObject jsonObject = new JSONObject(s);
                                if (jsonObject.has("status")) {
                                    if (jsonObject.getInt("status") >= 200 && jsonObject.getInt("status") <= 299) {

                                    } else {

                                        //update current values
                                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();

                                        //register object to observe access token changes
                                        mAccessTokenUtilities.registerObserver(VirtualGymNotificationSendNew.this);

                                        //save request to reload if access token has been reload
                                        requestToReload = 2;

                                        //get access token to contact server
                                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationSendNew.this, getApplicationContext(), progressDialog);

                                        //stop method
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            //get response
                            JSONObject jsonObject;
                            try {

                                //create json object from string
                                jsonObject = new JSONObject(s);

                                //result of the request
                                int success = Integer.parseInt(jsonObject.getString("successSendNotificationToClientManager"));

                                //check result of query
                                if (success == 0) {

                                    //dismiss progress bar

                                    progressDialog.dismiss();

                                    //display unsuccessful message
                                    showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));

                                } else {

                                    //dismiss progress bar
                                    progressDialog.dismiss();

                                    //show advice
                                    Toast toast = Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_11),
                                            Toast.LENGTH_LONG);
                                    //show message
                                    toast.show();

                                    //set intent
                                    Intent returnIntent = new Intent();

                                    //activity result
                                    setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, returnIntent);


                                    //finish activity
                                    finish();

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();

                                //dismiss progress bar
                                progressDialog.dismiss();

                                //display unsuccessful message
                                showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
                            }

                        }

                        @Override
                        public void onFailure(int error, Header[] headers, byte[] response, Throwable e) {

                            //dismiss progress bar
                            progressDialog.dismiss();

                            //display unsuccessful message
                            showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
                        }
                    });
        }


    }

    /**
     * Method to send notification to multiple employees
     */
    public void sendNotificationToMultipleEmployee() {

        //get shared preference
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        //check if subject is empty
        if (this.editTextAssunto.getText().toString().length() == 0) {

            //show warning
            Toast toast = Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_6),
                    Toast.LENGTH_SHORT);
            //show toast
            toast.show();

        } else if (this.editTextMensagem.getText().toString().length() == 0) {

            //show warning
            Toast toast = Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_7),
                    Toast.LENGTH_SHORT);
            //show toast
            toast.show();

        } else {

            //show progress dialog
            progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymNotificationSendNew_8));

            //Json Object Params
            JSONObject jsonParams = new JSONObject();

            // entity holding the json string
            StringEntity entity = null;
            try {

                //add json params
                jsonParams.put("assunto", LayoutUtilities.encodeToNonLossyAscii(this.editTextAssunto.getText().toString()));
                jsonParams.put("mensagem", LayoutUtilities.encodeToNonLossyAscii(this.editTextMensagem.getText().toString()));
                // The sender comes from the stored login, as in the client bulk send.
                jsonParams.put("numFuncionarioRemetente", prefs.getString("numFuncionario", ""));
                jsonParams.put("numFuncionarioDestino", this.numOfSendNotifications);

                entity = new StringEntity(jsonParams.toString(), "UTF-8");

            } catch (Exception e) {
                e.printStackTrace();
            }

            //start background job
            //start restClient
            RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
            // The employee bulk send posts to the same endpoint as the single send, with the
            // joined employee numbers as numFuncionarioDestino.
            RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=sendNotificationToClientOrEmployee", entity,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                            // convert byte array to string
                            String s = "";
                            try {
                                s = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            try {
                                //get response
                                JSONObject jsonObject = new JSONObject(s);
                                if (jsonObject.has("status")) {
                                    if (jsonObject.getInt("status") >= 200 && jsonObject.getInt("status") <= 299) {

                                    } else {

                                        //update current values
                                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();

                                        //register object to observe access token changes
                                        mAccessTokenUtilities.registerObserver(VirtualGymNotificationSendNew.this);

                                        //save request to reload if access token has been reload
                                        requestToReload = 3;

                                        //get access token to contact server
                                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationSendNew.this, getApplicationContext(), progressDialog);

                                        //stop method
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            //get response
                            JSONObject jsonObject;
                            try {

                                //create json object from string
                                jsonObject = new JSONObject(s);

                                //result of the request
                                int success = Integer.parseInt(jsonObject.getString("successSendNotificationToClientManager"));

                                //check result of query
                                if (success == 0) {

                                    //dismiss progress bar

                                    progressDialog.dismiss();

                                    //display unsuccessful message
                                    showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));

                                } else {

                                    //dismiss progress bar
                                    progressDialog.dismiss();

                                    //show advice
                                    Toast toast = Toast.makeText(getBaseContext(), getString(R.string.VirtualGymNotificationSendNew_11),
                                            Toast.LENGTH_LONG);
                                    //show message
                                    toast.show();

                                    //set intent
                                    Intent returnIntent = new Intent();

                                    //activity result
                                    setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, returnIntent);


                                    //finish activity
                                    finish();

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();

                                //dismiss progress bar
                                progressDialog.dismiss();

                                //display unsuccessful message
                                showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
                            }

                        }

                        @Override
                        public void onFailure(int error, Header[] headers, byte[] response, Throwable e) {

                            //dismiss progress bar
                            progressDialog.dismiss();

                            //display unsuccessful message
                            showAlertDialogMessage(getString(R.string.VirtualGymNotificationSendNew_9), getString(R.string.VirtualGymNotificationSendNew_10));
                        }
                    });
        }

    }


    /**
     * Private method to show a alert dialog message before to leave
     *
     * @param title:   title
     * @param message: message
     */
    private void showAlertDialogMessageOk(String title, String message) {

        // Unlike showAlertDialogMessage, pressing Ok here closes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                //finish activity
                finish();

            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_info);

        // create alert dialog
        AlertDialog alertDialog = builder.create();

        // show it
        alertDialog.show();

    }


    /**
     * Private method to show a alert dialog message
     *
     * @param title:   title
     * @param message: message
     */
    private void showAlertDialogMessage(String title, String message) {

        // Pressing Ok only closes the dialog and the user stays on the screen to try again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // create alert dialog
        AlertDialog alertDialog = builder.create();

        // show it
        alertDialog.show();

    }


    @Override
    public void onTokenChange(Integer res) {

        //check observer result
        if (res == 1) {

            //check request to reload
            if (requestToReload != null) {

                //check request to reload
                if (requestToReload == 1) {

                    // Each retry builds the request again from the current text fields, so edits
                    // made while the token was refreshing are what gets sent.
                    sendNotification();

                }

                //check request to reload
                if (requestToReload == 2) {

                    sendNotificationToMultipleClient();

                }

                //check request to reload
                if (requestToReload == 3) {

                    sendNotificationToMultipleEmployee();

                }
            }

            //reset request to reload
            requestToReload = null;

        } else {
            //get list of plan from singleton
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();

            //remove singleton instance
            planoTreino.removeSingletonInstance();

            //get shared preference and clean
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

            //remove password to force login again
            prefs.edit().remove("password").commit();

            //launch login screen
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // CLEAR_TOP means that if a login screen is already in the back stack, the activities
            // above it are closed instead of stacking a new login on top.
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);

            //close activity
            finish();
        }
    }

}
