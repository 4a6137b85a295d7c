/*
 * Closes a task through a web page shown in a WebView and returns to the caller whether its data
 * must be refreshed. onCreate sets up the WebView, reads the task id and asks AccessTokenUtilities
 * for a token, with this screen as observer. When the token arrives, onTokenChange builds the
 * FinishTask URL from the stored employee number, the task id and the token, and loads it. The
 * page reports its outcome through console messages, which become dialogs that may end the screen
 * with an "update" or "no update" result. Back and home always end with "no update".
 */
package com.syrevan.PointFit;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

public class VirtualGymWebCloseTask extends AppCompatActivity implements TokenObserver {

    WebView webView;
    private ProgressDialog progressDialog;
    SharedPreferences prefs;

    /**
     * Task id from the intent extras; stays null when no extras were passed.
     */
    String idTarefa;

    private Subject mAccessTokenUtilities;

    public void importAssets() {
        // The progress dialog opens before any page loads and is closed when a page finishes or
        // when token generation fails.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.VirtualGymWebCloseTask_1));

        this.webView = (WebView) findViewById(R.id.webView);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);

        // Remote WebView debugging is on only in builds whose manifest is marked debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView.setBackgroundColor(Color.argb(0, 255, 255, 255));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are loaded in this WebView and not handed to an external browser.
                view.loadUrl(url);
                return true; /* indicate that we handled this url */
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
            }
        });

        // a pagina comunica o resultado pela consola no formato "id##mensagem"
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                try {
                    // A message without "##" has no second element, so reading it throws; the
                    // catch below drops such messages and no dialog is shown.
                    String[] messageSplit = consoleMessage.message().split("##");
                    String id = messageSplit[0];
                    String message = messageSplit[1];

                    Boolean close = false;
                    Boolean update = true;

                    // Ids -1 and 1 close the screen with an update result, and -2 closes it
                    // without one. Any other id only shows the message and keeps the page open.
                    if(id.equals("-1") || id.equals("1") || id.equals("-2")){
                        close = true;
                    }
                    if(id.equals("-2")){
                        update = false;
                    }

                    showAlertDialogMessage(getString(R.string.warning), message,close, update);

                } catch (Exception e) {

                }
                return true;
            }
        });

        // Preferences are loaded here so they are ready before any token callback reads them in
        // onTokenChange.
        prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
    }

    public void initVars() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            idTarefa = bundle.getString("idTarefa");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_close_task);

        // importAssets must run before the token request below, because onTokenChange uses
        // webView, prefs and the progress dialog.
        importAssets();

        initVars();

        //validaçao da orientaçao do ecra
        if((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getSupportActionBar().setTitle(R.string.VirtualGymWebCloseTask_2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AccessTokenUtilities.maxRequest = 0;
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(VirtualGymWebCloseTask.this);
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymWebCloseTask.this, getApplicationContext(), null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A token answer that arrives after the screen has closed no longer reaches it.
        if (mAccessTokenUtilities != null) {
            mAccessTokenUtilities.removeObserver(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();

        if (id == android.R.id.home) {
            finishAction(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Overridden so that going back sets the "no update" result instead of only finishing.
        finishAction(false);
    }

    public void finishAction(Boolean update){
        if(update){
            setResult(ConstantsNew.WEB_CLOSE_TASK_RESPONSE_UPDATE, new Intent());
        }
        else{
            setResult(ConstantsNew.WEB_CLOSE_TASK_RESPONSE_NO_UPDATE, new Intent());
        }
        finish();
    }

    private void showAlertDialogMessage(String title, String message, final Boolean close, final Boolean update) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the Alert Dialog Title
        builder.setTitle(title);
        // Set the Alert Dialog Message
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if(close){
                                    finishAction(update);
                                }
                            }
                        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        // Show the Alert Dialog box
        alertDialog.show();
    }

    @Override
    public void onTokenChange(Integer res) {
        // Only success loads the page. On failure the WebView stays blank and the progress dialog
        // is dismissed.
        if (res == 1) {
            String token = prefs.getString("accessToken", "accessToken");
            String numFuncionario = prefs.getString("numFuncionario", "");

            StringBuilder url = new StringBuilder();
            // URL path: base URL, "FinishTask", employee number, task id, the fixed segment 8,
            // then the access token, each separated by "/".
            url.append(Constants.BASE_URL + "FinishTask/");
            url.append(numFuncionario + "/");
            url.append(idTarefa+ "/");
            url.append("8" + "/");
            url.append(token);
            webView.loadUrl(url.toString());
        } else {
            progressDialog.dismiss();
        }
    }
}
