/*
 * Performs the employee login as two chained asynchronous HTTP calls and, on success, opens
 * MainActivity. loginEmployee posts the credentials as JSON; its success handler stores the
 * returned token and profile fields in the "com.ovg_manager" shared preferences and saves the
 * active module ids. It then sends a GET for the employee's gyms, authorized with that stored
 * token. The gym response fills the gym list and the current gym, after which the code shows the
 * update prompt if the installed version code is below the server minimum, and calls startApp
 * otherwise. The hosting activity must implement LoginClass, and failures at each stage are
 * reported through its loginError.
 */
package com.syrevan.PointFit.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.PointFit.MainActivity;
import com.syrevan.PointFit.R;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtilities {
    /**
     * Static, so it can be read outside this object; loginEmployee resets it to false, and it
     * becomes true only when the server reports newInquiry as null or 1.
     */
    public static boolean newInquiry = false;
    private String errorTitle;
    private String errorMsg;
    private String numFuncionario;
    private String nickname;
    private String cargo;
    /**
     * Defaults to empty so that, when the server sends no cod_cargo, the gym request falls back to
     * sending the cargo description as the role.
     */
    private String cod_cargo  = "";
    private String email;
    private String nome;
    private String numeroTelemovel;
    private String dataNascimento;
    Activity activity;
    /**
     * The same object as activity, seen through the callback interface; the constructor's cast
     * throws ClassCastException if the activity does not implement LoginClass.
     */
    LoginClass loginClass;
    private String messageToRead;

    /**
     * Filled with the idModulos of entries whose active flag is "1", then saved to preferences as
     * a Gson JSON array under "arrayModulos".
     */
    private ArrayList<String> arrayModulos;
    /**
     * Both default to 0, so when versaoMinima is absent or not numeric, version<minVersion is
     * false and the app starts normally. Example: versaoMinima "12" with versionCode 10 gives
     * 10<12, which shows the update message.
     */
    private int version=0;
    private int minVersion=0;

    public LoginUtilities(Activity activity){
        this.activity = activity;
        this.loginClass = (LoginClass)activity;
        arrayModulos = new ArrayList<String>();
    }

    /**
     * Method that verifies if employee can login
     *
     * @param username    The employee's username of the gym
     * @param password    The employee's password of the gym
     * @param messageToRead    Message that has to be read when the employee enters on app
     *
     *
     * @throws JSONException
     */
    public void loginEmployee(final String username, final String password, final String messageToRead) throws JSONException {
        // Resets per-attempt state before the request, so an error title or inquiry flag left by
        // an earlier attempt does not affect this one.
        AccessTokenUtilities.maxRequest = 0;
        newInquiry = false;
        errorTitle = null;
        errorMsg = null;
        this.messageToRead = messageToRead;

        JSONObject jsonParams = new JSONObject();
        jsonParams.put("username", username);
        jsonParams.put("password", password);
        jsonParams.put("typeOS", 8);

        StringEntity entity = null;
        // The JSON body is sent as a UTF-8 string entity through RestClient.postJson to the
        // loginUserEmployee endpoint.
        entity = new StringEntity(jsonParams.toString(),"UTF-8");

        RestClient.postJson(activity, Constants.BASE_URL, "apiUsers.php?method=loginUserEmployee",entity , new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String stringResponse="";
                try {
                    // If decoding fails, stringResponse stays empty and the JSON parsing below
                    // throws JSONException, which leads into the login error path.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                final SharedPreferences prefs = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

                try {
                    // Kept in its own try block so that a missing token does not stop the profile
                    // parsing; the gym request later reads this value back for its Bearer header.
                    prefs.edit().putString("accessToken", new JSONObject(stringResponse).getString("token")).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    if (new JSONObject(stringResponse).has("newInquiry")){
                        // A JSON null comes back from getString as the text "null", and is checked
                        // first because getInt would throw on it; any number other than 1 leaves
                        // the flag false.
                        if (new JSONObject(stringResponse).getString("newInquiry").equals("null")){
                            newInquiry = true;
                        }else if (new JSONObject(stringResponse).getInt("newInquiry") == 1){
                            newInquiry = true;
                        }
                    }

                    if (new JSONObject(stringResponse).has("versaoMinima")){
                        try{
                            // A non-numeric versaoMinima is ignored and minVersion keeps its
                            // current value; the installed version code is read only after a
                            // minimum has been parsed.
                            minVersion = Integer.parseInt(new JSONObject(stringResponse).getString("versaoMinima"));

                            try {
                                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                                version = pInfo.versionCode;
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }catch (NumberFormatException e){
                        }
                    }

                    if(new JSONObject(stringResponse).has("canUpdateClubPreDefinedPlans")){
                        ConstantsNew.canUpdateClubPreDefinedPlans = new JSONObject(stringResponse).getBoolean("canUpdateClubPreDefinedPlans");
                    }

                    // A missing loginUserEmployee array throws JSONException and fails the login;
                    // if it holds several entries, the fields end up with the values of the last
                    // one.
                    JSONArray json_EmployeeData = new JSONObject(stringResponse).getJSONArray("loginUserEmployee");

                    for (int i = 0; i < json_EmployeeData.length(); i++)
                    {
                        JSONObject employeeData = json_EmployeeData.getJSONObject(i);
                        numFuncionario =  employeeData.getString("numFuncionario");
                        nickname =  employeeData.getString("nickname");
                        cargo = employeeData.getString("descricao");
                        if (employeeData.has("cod_cargo")){
                            cod_cargo = employeeData.getString("cod_cargo");
                        }
                        email =  employeeData.getString("email");
                        dataNascimento =  employeeData.getString("dataDeNascimentoCompleta");
                        numeroTelemovel = employeeData.getString("numeroTelemovel");
                        nome = employeeData.getString("nome");
                        SharedPreferences.Editor editorPrefs = prefs.edit();

                        // When the stored registration_id differs from the server's gcm_reg_id,
                        // the local id is removed; a missing gcm_reg_id key also throws into the
                        // error path.
                        if (!prefs.getString("registration_id","").equals(employeeData.getString("gcm_reg_id"))){
                            editorPrefs.remove("registration_id").apply();
                        }
                    }

                    JSONArray json_EmployeeData_modulos = new JSONObject(stringResponse).getJSONArray("getModulesOfGym");

                    for (int i = 0; i < json_EmployeeData_modulos.length(); i++){
                        JSONObject employeeData_modulos = json_EmployeeData_modulos.getJSONObject(i);

                        if (employeeData_modulos.getString("active").equals("1")){
                            arrayModulos.add(employeeData_modulos.getString("idModulos"));
                        }
                    }

                    Gson gson = new Gson();
                    String jsonText = gson.toJson(arrayModulos);
                    // commit writes synchronously, so the module list is stored before the success
                    // check below.
                    prefs.edit().putString("arrayModulos", jsonText).commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // errorTitle is non-null after this block, so the else-if branch below also
                    // runs and replaces errorMsg with the string resource before the dialog is
                    // shown.
                    errorTitle = "Erro no login";
                    prefs.edit().remove("password").apply();
                    errorMsg =
                            "A tua identificação está incorreta.\nPor favor, tenta novamente.";
                    loginClass.loginError();
                }

                // Success requires that no parse error occurred and that the profile fields were
                // filled, which only happens when loginUserEmployee had at least one entry.
                if (errorTitle == null && numFuncionario != null && nickname != null) {
                    SharedPreferences.Editor editorPrefs = prefs.edit();
                    editorPrefs.putString("username",username);
                    editorPrefs.putString("password",password);
                    editorPrefs.putString("numFuncionario", numFuncionario);
                    editorPrefs.putString("nickname", nickname);
                    // Cleared here and set by the gym response to the first gym returned.
                    editorPrefs.putString("ginasioActual", "");
                    editorPrefs.putString("cargo", cargo);
                    editorPrefs.putString("cod_cargo", cod_cargo);
                    editorPrefs.putString("email", email);
                    editorPrefs.putString("nome", nome);
                    editorPrefs.putString("numeroTelemovel", numeroTelemovel);
                    editorPrefs.putString("dataNascimentoCompleta", dataNascimento);
                    editorPrefs.commit();

                    RequestParams params = new RequestParams();
                    params.put("method", "getAllGymsOfEmployees");
                    // Sends cod_cargo as the role when the server supplied one, and the cargo
                    // description otherwise.
                    if (cod_cargo.equals("")){
                        params.put("role", cargo);
                    }else{
                        params.put("role", cod_cargo);
                    }
                    params.put("numFuncionario", numFuncionario);


                    AsyncHttpClient clientHttp = new AsyncHttpClient();
                    // Reads the token stored above; if none was saved, the header carries the
                    // literal default "accessToken".
                    clientHttp.addHeader("Authorization", "Bearer " + activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken"));
                    clientHttp.addHeader("Content-type", "application/json");
                    // The old gym list is removed before the request, so a failed request does not
                    // leave a previous list behind.
                    editorPrefs.remove("listOfGyms").apply();
                    clientHttp.get(Constants.BASE_URL + "apiUsers.php", params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            // called when response HTTP status is "200 OK"
                            String stringResponse="";
                            try {
                                stringResponse = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            try{
                                // Builds a semicolon-terminated list and maps each gym description
                                // to its id as its own preference key. Example: gyms "A"(id 3) and
                                // "B"(id 7) give listOfGyms "A;B;", ginasioActual "A", and keys
                                // A→3, B→7.
                                JSONArray json_planData = new JSONObject(stringResponse).getJSONArray("getAllGymsOfEmployees");
                                StringBuilder gyms = new StringBuilder();
                                final SharedPreferences prefs = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editorPrefs = prefs.edit();
                                for (int i = 0; i < json_planData.length(); i++)
                                {
                                    JSONObject json_numPlanosTreino = json_planData.getJSONObject(i);
                                    gyms.append(json_numPlanosTreino.getString("descricao"));
                                    gyms.append(";");
                                    if(i==0){
                                        editorPrefs.putString("ginasioActual",json_numPlanosTreino.getString("descricao"));
                                    }
                                    editorPrefs.putString(json_numPlanosTreino.getString("descricao"),json_numPlanosTreino.getString("idGinasio"));
                                }
                                editorPrefs.putString("listOfGyms",gyms.toString());
                                editorPrefs.apply();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                loginClass.loginError();
                                return;
                            }

                            // minVersion and version were set while the first response was parsed;
                            // see the worked example at their declaration.
                            if (version<minVersion){
                                new UpdateUtilities(activity).showUpdateMessage();
                            }else{
                                startApp();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable t) {
                            loginClass.loginError();
                        }
                    });
                }else  if (errorTitle!=null || nickname==null) {
                    errorTitle = "Erro no login";
                    prefs.edit().remove("password").apply();
                    errorMsg =
                            activity.getString(R.string.LoginUtilities_1);
                    loginClass.loginError();
                }

                // A dialog is shown for any login error caught in this handler, after loginError
                // has already been called.
                if(errorMsg != null){
                    showAlertDialogMessage(errorTitle, errorMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable t) {
                // A network or HTTP failure on the first request shows a toast rather than the
                // dialog.
                Toast.makeText(activity,activity.getString(R.string.no_comunication_message), Toast.LENGTH_LONG).show();
                loginClass.loginError();
            }
        });

    }

    /**
     * Passes the login screen's own intent extras on to MainActivity, adds messageToRead when one
     * was given, and finishes the login activity; FLAG_ACTIVITY_CLEAR_TOP reuses MainActivity if
     * it is already in the task.
     */
    public void startApp(){
        Intent mainScreen = new Intent(activity.getApplicationContext(), MainActivity.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainScreen.putExtras(activity.getIntent());

        if (messageToRead!=null){
            mainScreen.putExtra("messageToRead", messageToRead);
        }
        activity.startActivity(mainScreen);
        activity.finish();
    }
    /**
     * Callback the hosting activity must implement; it is called on every failure path, and after
     * a parse error it is called twice.
     */
    public interface LoginClass{
        void loginError();
    }

    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // The empty listener leaves the default behaviour in place, so Ok just closes the dialog.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
