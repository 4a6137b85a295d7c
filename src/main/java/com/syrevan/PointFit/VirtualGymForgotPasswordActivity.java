package com.syrevan.PointFit;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONException;
import org.json.JSONObject;

// Primeiro passo da recuperação da palavra-passe: pede o username e passa para a confirmação do email
public class VirtualGymForgotPasswordActivity extends AppCompatActivity {
    private EditText editTextUsername;
    private Button bt_send;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Usa a mesma vista da confirmação do email
        setContentView(R.layout.insert_email);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        editTextUsername = (EditText) findViewById(R.id.editTextEmail);
        editTextUsername.setHint(R.string.username);
        bt_send = (Button) findViewById(R.id.bt_sendEmailForgotPassword);
        progressBar = (ProgressBar) findViewById(R.id.progressBarForgotPassword);
    }

    // Pedido ao servidor com o username do funcionário
    public void sendEmailForgotPassword(View v) throws JSONException {
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("username", editTextUsername.getText().toString());
        RestClient.currentToken = "";
        bt_send.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        RestClient.postJson(this, ConstantsNew.FORGOT_PASSWORD_URL, new StringEntity(jsonParams.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                bt_send.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(new String(response, "UTF-8"));
                    if (jsonObject.getInt("successGenerateTokenToRecoverPassword") == 1) {
                        Intent insertEmail = new Intent(getApplicationContext(), VirtualGymInsertEmail.class);
                        insertEmail.putExtra("numFuncionario", jsonObject.getString("numFuncionario"));
                        insertEmail.putExtra("username", jsonObject.getString("username"));
                        insertEmail.putExtra("email", jsonObject.getString("email"));
                        startActivity(insertEmail);
                        finish();
                    } else showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                } catch (Exception e) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.server_comunication_error_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                bt_send.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.server_comunication_error_message));
            }
        });
    }

    public void finishActivity(View v) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    private void showAlertDialogMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("Ok", null)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }
}
