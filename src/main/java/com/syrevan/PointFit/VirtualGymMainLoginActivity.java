package com.syrevan.PointFit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.syrevan.PointFit.library.LoginUtilities;

import org.json.JSONException;

// Classe da vista inicial do login
public class VirtualGymMainLoginActivity extends Activity implements LoginUtilities.LoginClass {
    // Importar assets da vista
    private ProgressBar progressBar;
    private Button buttonLogin, buttonRegist;
    protected final ConnectionDetector mConnectionDetector = new ConnectionDetector();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Associar ao respetivo layout XML
        setContentView(R.layout.main_login);
        // ler o tamanho do ecrã e definir a orientação da vista (landscape em ecrãs grandes, portrait nos restantes)
        if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Ler o username e password guardados em sharedPreferences
        final SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        // AlertDialog para indicar ao utilizador que seria necessário desativar uma funcionalidade no dispositivo antes de utilizar esta aplicação
        Integer setting = Settings.System.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
        if (setting == 1) {
            showAlertDialogMessage(getString(R.string.warning), getString(R.string.VirtualGymMainLoginActivity_1) + "\n" + getString(R.string.VirtualGymMainLoginActivity_2));
        }
        // Importar assets da Vista
        buttonLogin = (Button) findViewById(R.id.buttonLogin);
        buttonRegist = (Button) findViewById(R.id.buttonRegist);
        progressBar = (ProgressBar) findViewById(R.id.progressBarLogin);
        // Definir buttons como visíveis
        buttonRegist.setVisibility(View.VISIBLE);
        buttonLogin.setVisibility(View.VISIBLE);
        // Tratar a informação recebeida em sharedPreferences
        if (prefs.getInt("autoLogin", 1) == 1) {
            if (prefs.getString("password", "").length() > 0 && prefs.getString("username", "").length() > 0)
                try {
                    progressBar.setVisibility(View.VISIBLE);
                    buttonLogin.setEnabled(false);
                    buttonRegist.setEnabled(false);
                    // Inicializar Utilitário para Login
                    LoginUtilities loginUtilities = new LoginUtilities(this);
                    // pedir login no servidor
                    loginUtilities.loginEmployee(prefs.getString("username", ""), prefs.getString("password", ""), null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        } else prefs.edit().remove("password").apply();
        // Listener eventos do botão buttonLogin, para acederá área da ligação ao servidor
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent loginScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
                startActivity(loginScreen);
                // fechar esta vista para evitar retornar sem o utilizador estar logado no sistema
                finish();
            }
        });
        // Listener eventos do botão buttonRegist, para acederá área de registo
        buttonRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent registScreen = new Intent(getApplicationContext(), VirtualGymRegistActivity.class);
                startActivity(registScreen);
                // Finishes this screen so that Back from registration does not come back here.
                finish();
            }
        });
        // Libertar o espaço em memória deste processo
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is never registered in this class, so unregisterReceiver throws. The catch
        // swallows that exception.
        try {
            // Finalizar a receção de mensagens
            unregisterReceiver(mConnectionDetector);
        } catch (Exception e) {
            // Place holder for broadcast disconnection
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
    public void onDestroy() {
        super.onDestroy();
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Called by LoginUtilities on a failed auto-login. It restores both buttons and hides the
     * progress bar.
     */
    @Override
    public void loginError() {
        progressBar.setVisibility(View.GONE);
        buttonLogin.setEnabled(true);
        buttonRegist.setEnabled(true);
    }

    // Classe para verificação da existência de Internet e/ou Wi-Fi para comunicação com o servidor.
    protected class ConnectionDetector extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (noConnectivity) {
                Log.i("Test", "No connection");
                showAlertDialogMessage(getString(R.string.VirtualGymMainLoginActivity_3), getString(R.string.VirtualGymMainLoginActivity_4));
                buttonLogin.setEnabled(false);
            } else buttonLogin.setEnabled(true);
        }
    }
}
