/*
 * Runs a single shared token refresh. generateAccessToken posts the saved username and password as
 * JSON to the token endpoint, stores any returned token in shared preferences, and tells
 * registered TokenObservers 1 for success or 0 for any failure. Observers are one-shot, since
 * notifyObservers removes each one after calling it, so callers register before each request. A
 * static counter stops sending requests once more than five calls have been made.
 */
package com.syrevan.PointFit.library.tokenObserver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.PointFit.library.Constants;
import com.syrevan.PointFit.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenUtilities implements Subject{
    /**
     * Counts calls to generateAccessToken and is only incremented here. From the sixth call on,
     * while it stays above 5, observers get 0 and no request is sent.
     */
    public static int maxRequest = 0;
    /**
     * Created on the first getInstance call and reused afterwards, so all callers share one
     * observer list.
     */
    private static AccessTokenUtilities INSTANCE = null;

    /**
     * Static and assigned before the request, so the response callback writes the token into the
     * same preferences file.
     */
    private static SharedPreferences prefs;

    private ArrayList<TokenObserver> mObservers;

    public static AccessTokenUtilities getInstance(){
        if(INSTANCE == null){
            INSTANCE = new AccessTokenUtilities();
        }
        return(INSTANCE);
    }

    private AccessTokenUtilities(){
        mObservers = new ArrayList<>();
    }

    public void generateAccessToken (final Activity activity, final Context context, final ProgressDialog progressDialog) {

        Log.d("TESTE2","var -> generateAccessToken");
        maxRequest++;
        if (maxRequest > 5) {
            // In these two early branches observers are notified synchronously, before
            // generateAccessToken returns, so they must already be registered. The progress dialog
            // is not dismissed here.
            notifyObservers(0);
        } else {
            if (activity == null) {
                notifyObservers(0);
            } else {

                prefs = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);


                JSONObject jsonInput = new JSONObject();
                try {
                    // Missing preferences give empty strings, so the request is still sent with
                    // empty credentials.
                    jsonInput.put("username", prefs.getString("username",""));
                    jsonInput.put("password", prefs.getString("password",""));
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
                StringEntity entity = null;
                entity = new StringEntity( jsonInput.toString(), "UTF-8");
                RestClient.currentToken = "";
                RestClient.postJson(context, Constants.BASE_URL, "apiUsers.php?method=generateTokenByEmployee", entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        String responseResult = "";
                        try {
                            responseResult = new String(responseBody, "UTF-8");

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(responseResult);
                            String resultado = jsonObject.getString("successGenerateTokenByEmployee");
                            // The success field arrives as a string and is parsed. A non-numeric
                            // value or a missing key lands in the catch below and counts as
                            // failure.
                            int res = (Integer.parseInt(resultado));
                            if (res == 1) {
                                prefs.edit().putString("accessToken", jsonObject.getString("token")).apply();

                                // In every branch of this callback, observers are notified before
                                // the dialog is dismissed.
                                notifyObservers(1);
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }

                            } else {
                                notifyObservers(0);
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            notifyObservers(0);
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        notifyObservers(0);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void registerObserver(TokenObserver tokenObserver) {
        // Adding the same observer twice has no effect, so it is called at most once per
        // notification round.
        if(!mObservers.contains(tokenObserver)){
            mObservers.add(tokenObserver);
        }
    }

    @Override
    public void removeObserver(TokenObserver tokenObserver) {
        if(mObservers.contains(tokenObserver)){
            mObservers.remove(tokenObserver);
        }
    }

    @Override
    public void notifyObservers(Integer res) {
        // Uses the iterator so each observer can be removed right after its callback without
        // breaking the loop; after a round the list is empty.
        Iterator<TokenObserver> iterator = mObservers.iterator();
        while(iterator.hasNext()) {
            TokenObserver ob = iterator.next();
            ob.onTokenChange(res);
            iterator.remove();
        }
    }
}
