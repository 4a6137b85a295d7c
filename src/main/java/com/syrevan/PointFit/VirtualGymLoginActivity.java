package com.syrevan.PointFit;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.syrevan.PointFit.library.LayoutUtilities;
import com.syrevan.PointFit.library.LoginUtilities;

import org.json.JSONException;

/**
 * Login screen with username and password. It keeps a remember-me choice in the "com.ovg_manager"
 * preferences and hands requests to LoginUtilities, which calls back loginError.
 */
public class VirtualGymLoginActivity extends AppCompatActivity implements LoginUtilities.LoginClass{

    // Assest da Vista
    private Button buttonLogin, bt_forgotpassword;
    private ProgressBar progressBar;
    private EditText editTextUsername, editTextPassword;
    String messageToRead;
    protected final IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    protected final ConnectionDetector mConnectionDetector = new ConnectionDetector();

    LoginUtilities loginUtilities;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Associar ao respetivo layout XML
        setContentView(R.layout.login);
        // ler o tamanho do ecrã e definir a orientação da vista (landscape em ecrãs grandes, portrait nos restantes)
        if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Importar os assests da vista
        importAssets();

        loginUtilities = new LoginUtilities(this);

        // se recebeu pedido de chat ou de entrada de documentos no sistema guardar flag em sharedpreferences
        Bundle b = getIntent().getExtras();
        // Flags are stored with two separate apply() calls under the same preference file that the
        // login screens read.
        if (b != null && b.containsKey("carregamento_anexo")) {
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            prefs.edit().putBoolean("anexo", true).apply();
            prefs.edit().putString("fk_idFuncionarioMensagens", b.getString("fk_idFuncionarioMensagens")).apply();
        }

        // Ler o username e password guardados em sharedPreferences
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        // Stored credentials prefill the fields; the password is filled only when a username also
        // exists.
        if (prefs.getString("username", "").length() != 0) {
            editTextUsername.setText(prefs.getString("username", ""));
            if (prefs.getString("password", "").length() > 0)
                editTextPassword.setText(prefs.getString("password", ""));
        }
        // Libertar o espaço em memória deste processo
        System.gc();
        Runtime.getRuntime().gc();
    }

    // Método para tratar de de ações no menu superior da vista
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();
        if (id == android.R.id.home) {
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    // Método para tratar de ação de retorno à vista anterior
    @Override
    public void onBackPressed() {
        // super.onBackPressed() already finishes this activity, and the main login screen is then
        // started on top with CLEAR_TOP.
        super.onBackPressed();
        Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
        loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(loginScreen);
        finish();
    }

    // Método de destruição deste processo
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Libertar o espaço em memória deste processo
        System.gc();
        Runtime.getRuntime().gc();
    }

    // Método para esconder o teclado da vista
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // Hides the keyboard only while it is accepting text; a null focused view throws and
            // is caught.
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Método para realizar pedido de login ao servidor com os dados inseridos pelo utilizador
    public void connectToServer_DataBase(View v) throws JSONException {
        // Esconder teclado
        hideKeyboard();
        // Valida username escrito pelo utilizador, se vazio mostrar erro no toast
        if (editTextUsername.length() == 0)
            Toast.makeText(this, R.string.VirtualGymLoginActivity_1, Toast.LENGTH_SHORT).show();
        else if (editTextPassword.length() == 0) // Valida password escrita pelo utilizador, se vazio mostrar erro no toast
            Toast.makeText(this, R.string.VirtualGymLoginActivity_2, Toast.LENGTH_SHORT).show();
        else {
            // Desativar o botão de login
            buttonLogin.setEnabled(false);
            // Mostrar progressbar para o utilziador
            progressBar.setVisibility(View.VISIBLE);
            // Enviar parâmetros de login para o Utilitário de Login
            loginUtilities.loginEmployee(editTextUsername.getText().toString(),editTextPassword.getText().toString(), messageToRead);
        }
    }

    // Método tratar mensagens do sistema através do AlertDialog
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


    @Override
    protected void onResume() {
        super.onResume();
        // Verificar se a aplicação contém Internet através de um broadcast que é executado sempre que a conectividade se altera.
        try {
            // Registered on each resume and unregistered in onPause, so the receiver exists only
            // while the screen is visible.
            registerReceiver(mConnectionDetector, mIntentFilter);
            // Reset on every resume so a value from an earlier intent is not reused.
            messageToRead = null;
            Bundle b = getIntent().getExtras();
            if (b != null && b.containsKey("messageToRead")) {
                messageToRead = b.getString("messageToRead");
            }
        } catch (Exception e) {
            // place holder for exception handling
        }
        // Login automático no sistema caso as credenciais já tenham sido preenchidas antes pelo utilizador.
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        if (prefs.getString("username", "").length() != 0) {
            editTextUsername.setText(prefs.getString("username", ""));
            if (prefs.getString("password", "").length() > 0) {
                // O Login é automaticamente realizado se a configuração de autoLogin estiver ativa
                editTextPassword.setText(prefs.getString("password", ""));
                // This if has no braces and covers only the try statement below.
                if (prefs.getInt("autoLogin", 1) == 1)
                    try {
                        buttonLogin.setEnabled(false);
                        progressBar.setVisibility(View.VISIBLE);
                        loginUtilities.loginEmployee(editTextUsername.getText().toString(),editTextPassword.getText().toString(), messageToRead);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        }
    }

    // Um toque numa notificação com este ecrã aberto traz extras novos, lidos em onResume
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Finalizar a receção de mensagens
            unregisterReceiver(mConnectionDetector);
        } catch (Exception e) {
            // Place holder for broadcast disconnection
        }
    }

    // Importar os assets da vista
    private void importAssets() {
        // UserName e a respetiva representação visual da textfiel
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextUsername, R.drawable.text_field_icon_username_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));
        // Password e a respetiva representação visual da textfiel
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextPassword, R.drawable.text_field_icon_password_black_new, LayoutUtilities.dp2px(getApplicationContext(), 20));
        // Botão de conexão ao servidorr
        buttonLogin = (Button) findViewById(R.id.bt_connect);
        bt_forgotpassword = (Button) findViewById(R.id.bt_forgotpassword);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // Check do lembrar credenciais
        CheckBox checkboxRememberMe = (CheckBox) findViewById(R.id.checkboxRememberMe);
        // Final so the checkbox listener can write the autoLogin choice back: 1 for checked, 0 for
        // unchecked.
        final SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        if (prefs.getInt("autoLogin", 1) == 1) checkboxRememberMe.setChecked(true);
        else checkboxRememberMe.setChecked(false);
        // Guardar a opção de login automático em sharedPreferences
        checkboxRememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) prefs.edit().putInt("autoLogin", 1).apply();
                else prefs.edit().putInt("autoLogin", 0).apply();
            }
        });
        // Listener eventos do botão bt_forgotpassword, para acederá área para esqueceu-se da sua password
        bt_forgotpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Abrir a vista de recuperação da password
                sendEmailToChangePassword();
            }
        });
    }

    // Abrir a vista de recuperação da password
    private void sendEmailToChangePassword() {
        Intent registScreen = new Intent(getApplicationContext(), VirtualGymForgotPasswordActivity.class);
        startActivity(registScreen);
    }

    // Classe para verificação da existência de Internet e/ou Wi-Fi para comunicação com o servidor.
    protected class ConnectionDetector extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to false, so a broadcast without the extra counts as connected and
            // re-enables login.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (noConnectivity) {
                Log.i("Test", "No connection");
                showAlertDialogMessage("Erro", getString(R.string.VirtualGymLoginActivity_3));
                // Login is turned back on when connectivity returns, unless a login request is
                // still pending.
                buttonLogin.setEnabled(false);
            } else buttonLogin.setEnabled(progressBar.getVisibility() != View.VISIBLE);
        }
    }

    /**
     * Called by LoginUtilities when login fails; clears only the password and keeps the username
     * for a retry.
     */
    @Override
    public void loginError() {
        progressBar.setVisibility(View.GONE);
        buttonLogin.setEnabled(true);
        editTextPassword.setText("");
    }
}
