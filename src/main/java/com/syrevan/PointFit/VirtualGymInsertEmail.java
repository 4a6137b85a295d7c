package com.syrevan.PointFit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// Classe responsável por recolher o email do funcionário que se encontra com problemas no acesso à sua conta
public class VirtualGymInsertEmail extends AppCompatActivity {
    private ProgressBar progressBar;
    private Button bt_loginForgotPassword, bt_sendForgotPassword;
    private EditText editTextEmail;
    private String numFuncionario, username, email;
    private String gymName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ler o tamanho do ecrã e definir a orientação da vista (landscape em ecrãs grandes, portrait nos restantes)
        int screenSize = this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Associar ao respetivo layout XML
        setContentView(R.layout.insert_email);
        // Importar os assets da vista
        importarAssets();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Receber o número de funcionário, o username e o email associado
        Bundle b = getIntent().getExtras();
        // Java asserts are usually disabled at runtime, so a missing extras bundle fails on the
        // next line instead.
        assert b != null;
        numFuncionario = b.getString("numFuncionario");
        username = b.getString("username");
        email = b.getString("email");
        assert email != null;
        editTextEmail.setHint(email);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ler o tamanho do ecrã e definir a orientação da vista (landscape em ecrãs grandes, portrait nos restantes)
        int screenSize = this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Importar os assets da vista
    public void importarAssets() {
        editTextEmail = (EditText) findViewById(R.id.editTextEmail);
        bt_sendForgotPassword = (Button) findViewById(R.id.bt_sendEmailForgotPassword);
        bt_loginForgotPassword = (Button) findViewById(R.id.bt_cancelEmailForgotPassword);
        progressBar = (ProgressBar) findViewById(R.id.progressBarForgotPassword);
    }

    /**
     * Only proceeds when the typed address, masked the same way as the extra "email", matches it
     * case-insensitively; the typed value, not the masked one, is what gets sent.
     */
    public void sendEmailForgotPassword(View v) {
        hideKeyboard();
        if (isEmailValid(editTextEmail.getText().toString())) {
            String emailInserido = editTextEmail.getText().toString();
            // Separar o email em várias partes
            //  pimeira letra do email inserido
            Integer tamanho = emailInserido.split("@")[0].length();
            String firstLetterEmail = String.valueOf(emailInserido.charAt(0));
            //  última letra do email inserido
            String lastLetterEmail = String.valueOf(emailInserido.charAt(tamanho - 1));
            // A local part of one or two characters gives no stars at all.
            String tamanhoString = new String(new char[Math.max(0, tamanho - 2)]).replace('\0', '*');
            //  construir o email mascarado a partir do email inserido:
            String emailEncript = firstLetterEmail + tamanhoString + lastLetterEmail + "@" + emailInserido.split("@")[1];
            //  Comparar o email recebido por parâmetro com o email mascarado construído a partir do email inserido
            if (email.toUpperCase().equals(emailEncript.toUpperCase())) {
                try {
                    // The bar is hidden and then shown again below; only the later VISIBLE call
                    // has any visible effect.
                    progressBar.setVisibility(View.GONE);
                    // Both buttons stay disabled until onSuccess or onFailure turns them back on,
                    // so a second request cannot start while one is pending.
                    bt_sendForgotPassword.setEnabled(false);
                    bt_loginForgotPassword.setEnabled(false);
                    // Pedido para o servidor para enviar o token por email para recuperação da palavra-chave
                    sendEmailForgotPasswordRequest();
                    progressBar.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else showAlertDialogMessage(getString(R.string.wrong_email_dialog_title), getString(R.string.wrong_email_dialog_message));
        } else showAlertDialogMessage(getString(R.string.invalida_email_dialog_title), getString(R.string.invalida_email_dialog_message));
    }

    // Pedido para o servidor para enviar o token por email para recuperação da palavra-chave
    public void sendEmailForgotPasswordRequest() throws JSONException {
        JSONObject jsonParams = new JSONObject();
        // redefinir um pedido no protocolo JSON
        jsonParams.put("numFuncionario", numFuncionario);
        jsonParams.put("username", username);
        //  Inserir email escrito pelo utilizador
        jsonParams.put("email", editTextEmail.getText().toString());
        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        // Clears the shared static token before this request, so no session token from an earlier
        // login goes with it.
        RestClient.currentToken = "";
        // Pedido para o servidor com o JSON construído anteriormente!
        RestClient.postJson(VirtualGymInsertEmail.this, Constants.BASE_URL, "apiUsers.php?method=generateTokenToRecoverPasswordWithEmail",
                entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // Receber a resposta do servidor
                        String stringResponse = "";
                        try {
                            // If decoding fails, stringResponse stays empty and the JSON parse
                            // below falls into the communication-error dialog.
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Restores the controls before parsing, so they are back on even when the
                        // response is malformed.
                        progressBar.setVisibility(View.GONE);
                        bt_sendForgotPassword.setEnabled(true);
                        bt_loginForgotPassword.setEnabled(true);
                        try {
                            // The flag arrives as a string; "0" means the token was not sent and
                            // "1" means it was, and any other number shows no dialog.
                            String res = new JSONObject(stringResponse).getString("successGenerateTokenToRecoverPasswordWithEmail");
                            JSONObject jsonObject = new JSONObject(stringResponse);
                            // erro ao enviar o token para o email inserido
                            if (Integer.parseInt(res) == 0)
                                // mostrar mensagem de erro através do AlertDialog
                                showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                            else if (Integer.parseInt(res) == 1){
                                // mostrar mensagem de sucesso ao enviar o token por email através do AlertDialog
                                showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Erro de comunicação com o servidor
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.server_comunication_error_message));
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                        progressBar.setVisibility(View.GONE);
                        bt_sendForgotPassword.setEnabled(true);
                        bt_loginForgotPassword.setEnabled(true);
                        // Erro de comunicação com o servidor!
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.server_comunication_error_message));
                    }
                });
    }

    // Método para terminar a atividade pressionando no ícone situado no canto superior esquerdo
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, not only home, closes the screen.
        finish();
        return true;
    }

    // Função para a verificação do email inserido
    public static boolean isEmailValid(String email) {
        boolean isValid = false;
        // Top-level domain of at least 2 letters; CASE_INSENSITIVE lets [A-Z] match lower case too.
        String expression = "^[\\w.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) isValid = true;
        return isValid;
    }

    public void finishActivity(View v) {
        finish();
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            assert inputManager != null;
            // getCurrentFocus() may be null when no view has focus; the resulting exception is
            // caught and logged.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Unlike showAlertDialogMessage, its Ok button opens the login screen and closes this one.
     */
    private void showAlertDialogMessageOk(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.pass_renew_dialog_title));
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent registScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
                startActivity(registScreen);
                finish();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_info);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
