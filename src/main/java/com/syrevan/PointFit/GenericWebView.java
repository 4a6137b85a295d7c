/*
 * Shows a web inquiry page inside a WebView and tells the calling screen whether it should
 * refresh. onCreate builds the WebView and reads the intent extras, then asks AccessTokenUtilities
 * for a token with this screen registered as observer. onTokenChange builds the page address from
 * the extras, the stored token and staff number, and loads it. The page talks back through console
 * messages of the form id##message; each opens a dialog whose Ok may close the screen with an
 * update or no-update result. A progress dialog covers the wait until the page finishes or until
 * no page is going to load.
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
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrevan.PointFit.library.ConstantsNew;
import com.syrevan.PointFit.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.PointFit.library.tokenObserver.Subject;
import com.syrevan.PointFit.library.tokenObserver.TokenObserver;

public class GenericWebView extends AppCompatActivity implements TokenObserver {
    WebView webView;
    private ProgressDialog progressDialog;
    String idTipoQuestionario;
    String numSocio;
    /**
     * Non-null only when the caller passes an existing inquiry; it then switches the title and
     * adds updateInquiry and idQuestionarios to the form address.
     */
    String idQuestionarios = null;
    String idTarefas = null;
    /**
     * Sent as updateInquiry when idQuestionarios is set; stays 1 unless the caller passes an edit
     * extra.
     */
    int edit = 1;
    /**
     * Opened at the end of importAssets and read in onTokenChange for the access token and staff
     * number, so importAssets must run before the token request.
     */
    SharedPreferences prefs;

    private Subject mAccessTokenUtilities;

    // Host of the inquiry pages; the setting pointfit.web_url points it elsewhere
    private static final String WEB_URL = System.getProperty("pointfit.web_url", "https://" + "PointFit".toLowerCase() + ".onvirtualgym.com/");


    /**
     * Sets up the progress dialog, the WebView with its two clients, and the preferences;
     * onTokenChange needs all of these once the token callback fires.
     */
    public void importAssets() {
        // The progress dialog is shown before the page loads and is dismissed in onPageFinished,
        // or in onTokenChange when no page is going to load.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.GenericWebView_1));

        webView = (WebView) findViewById(R.id.webView);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setJavaScriptEnabled(true);
        // setWebContentsDebuggingEnabled exists from KitKat on, and here it is turned on only for
        // builds flagged debuggable.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Alpha 0 makes the WebView background fully transparent, so the layout behind it shows
        // until the page paints.
        webView.setBackgroundColor(Color.argb(0, 255, 255, 255));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView instead of being handed to another
                // app; returning true marks the navigation as handled.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                progressDialog.dismiss();
            }
        });

        // The page reports its result as console messages in the form "id##message"
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                try {
                    // A message without "##" makes messageSplit[1] throw and the empty catch drops
                    // it, so ordinary page logs open no dialog. For example "1##Saved" shows
                    // "Saved" and closes with an update, while "2##Missing field" only shows the
                    // text.
                    String[] messageSplit = consoleMessage.message().split("##");
                    String id = messageSplit[0];
                    String message = messageSplit[1];
                    Boolean close = false;
                    Boolean update = false;
                    if (id.equals("1")) {
                        close = true;
                        update = true;
                    }
                    showAlertDialogMessage(getString(R.string.warning), message, close, update);
                } catch (Exception e) {

                }
                // Returning true marks every console message as handled by this client.
                return true;
            }
        });
        prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
    }

    /**
     * Copies the known extras into fields, keeping the defaults (null, or 1 for edit) for any
     * extra that is absent.
     */
    public void initVars() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("fk_idTipoQuestionario")) {
                idTipoQuestionario = b.getString("fk_idTipoQuestionario");
            }
            if (b.containsKey("numSocio")) {
                numSocio = b.getString("numSocio");
            }

            if (b.containsKey("idQuestionarios")) {
                idQuestionarios = b.getString("idQuestionarios");
            }

            if (b.containsKey("edit")) {
                edit = b.getInt("edit");
            }
            if (b.containsKey("idTarefas")) {
                idTarefas = b.getString("idTarefas");
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_close_task);
        // importAssets runs before initVars, and both run before the token request, because the
        // token callback reads the WebView, prefs, dialog and these extras.
        importAssets();
        initVars();

        int screenLayout = getResources().getConfiguration().screenLayout;

        // Masking screenLayout yields the size class: small and normal screens are held in
        // portrait, large and xlarge ones in landscape that follows the sensor.
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            //On tablet
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        if(idQuestionarios != null){
            getSupportActionBar().setTitle(R.string.GenericWebView_2);
        }else{
            getSupportActionBar().setTitle(R.string.GenericWebView_3);
        }
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // A customBarName extra holds a string resource id and overrides the title chosen
            // above.
            if(b.containsKey("customBarName")) {
                getSupportActionBar().setTitle(b.getInt("customBarName"));
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //getToken
        AccessTokenUtilities.maxRequest = 0;
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(this);
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(this, getApplicationContext(), null);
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
            // Leaving with Up or Back always reports no update.
            finishAction(false);
        }
        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        finishAction(false);
    }

    /**
     * Sets WEB_GENERIC_UPDATE or WEB_GENERIC_NO_UPDATE as the result for the starting activity,
     * then closes.
     */
    public void finishAction(Boolean update) {
        if (update) {
            setResult(ConstantsNew.WEB_GENERIC_UPDATE, new Intent());
        } else {
            setResult(ConstantsNew.WEB_GENERIC_NO_UPDATE, new Intent());
        }
        finish();
    }

    private void showAlertDialogMessage(String title, String message, Boolean close, Boolean update) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // Back and outside touches cannot dismiss the dialog, so Ok is the only way out of it; Ok
        // closes the screen only when close is true.
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (close) {
                    finishAction(update);
                }
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onTokenChange(Integer res) {
        // res 1 means a token is ready; any other value just removes the progress dialog and loads
        // nothing.
        if (res == 1) {
            // Missing preferences fall back to the literal "accessToken" and an empty staff
            // number.
            String token = prefs.getString("accessToken", "accessToken");
            String numFuncionario = prefs.getString("numFuncionario", "");
            // The form page wins when idTipoQuestionario is set; idTarefas is used only without
            // it. Example: numSocio 123, numFuncionario 7, idTipoQuestionario 4 and
            // idQuestionarios 9 give
            // closeInquiryForm/?numSocio=123&numFuncionario=7&idTipoQuestionario=4&typeOS=8&token=<token>&updateInquiry=1&idQuestionarios=9.
            // Values are appended without URL encoding.
            if (idTipoQuestionario != null) {
                StringBuilder url = new StringBuilder();
                url.append(WEB_URL + "closeInquiryForm/?numSocio=")
                        .append(numSocio)
                        .append("&numFuncionario=")
                        .append(numFuncionario)
                        .append("&idTipoQuestionario=")
                        .append(idTipoQuestionario)
                        .append("&typeOS=")
                        .append(8)
                        .append("&token=")
                        .append(token);

                if (idQuestionarios != null) {
                    url.append("&updateInquiry=")
                            .append(edit)
                            .append("&idQuestionarios=")
                            .append(idQuestionarios);
                }

                // The logged address is cut at "&token=", so the token itself does not reach the
                // log.
                Log.d("TESTE2", "RESTCLIENT -> " + url.substring(0, url.indexOf("&token=")));
                webView.loadUrl(url.toString());
            } else if (idTarefas != null) {
                StringBuilder url = new StringBuilder();
                url.append(WEB_URL + "checkInquiryReponses/?idTarefas=")
                        .append(idTarefas)
                        .append("&transparent=0&typeOS=8&token=")
                        .append(token);
                Log.d("TESTE2", "RESTCLIENT -> " + url.substring(0, url.indexOf("&token=")));
                webView.loadUrl(url.toString());
            } else {
                // With neither id there is no page, so onPageFinished will never dismiss the
                // dialog; it is dismissed here instead.
                progressDialog.dismiss();
            }
        } else {
            progressDialog.dismiss();
        }

    }
}
