/*
 * Wraps one static AsyncHttpClient that every request shares. Relative paths are prefixed with
 * Constants.BASE_URL and each URL is logged. Each request method calls getInstance first to reset
 * timeouts and the Content-type header, adds a Bearer Authorization header when currentToken is
 * non-empty, and then sends. Requests run asynchronously, and results arrive only through the
 * given response handler.
 */
package com.syrevan.PointFit.library;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;

public class RestClient {
    public static final String TAG = "RESTCLIENT";
    /**
     * Each request method reassigns this field to the instance getInstance returns, which is this
     * same object unless the field was null.
     */
    public static AsyncHttpClient client = new AsyncHttpClient();
    public Context context;
    /**
     * When empty, no Authorization header is added. Any other value is sent as a Bearer token.
     */
    public static String currentToken = "";

    /**
     * Reapplies the 300000 ms (5 minute) timeouts on every call, so any other setting made on the
     * shared client is overwritten before each request, and drops the Content-type header that an
     * earlier request left on it.
     */
    public static AsyncHttpClient getInstance()
    {
        // A new client is created only if the public field was set to null.
        if(client == null)
            client = new AsyncHttpClient();

        client.setConnectTimeout(300000);
        client.setResponseTimeout(300000);
        client.setTimeout(300000);
        client.removeHeader("Content-type");

        return client;
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();
        // Headers are added to the shared client instance, so the Authorization header stays in
        // place for every later request made through it.
        if(!currentToken.equals("")) {
            client.addHeader("Authorization", "Bearer " + currentToken);
            client.addHeader("Content-type", "application/json");
        }
        Log.i(TAG, "get: " +getAbsoluteUrl(url));
        // params must be non-null, or toString throws before the request is sent.
        Log.i(TAG, "params: " +params.toString());
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();

        if(!currentToken.equals("")){
            client.addHeader("Authorization","Bearer " + currentToken);
            client.addHeader("Content-type","application/json");
        }
        Log.i(TAG, "post: " +getAbsoluteUrl(url));
        Log.i(TAG, "params: " +params.toString());
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * The JSON content type is passed to this post call rather than set as a client header, so
     * this method adds no Content-type header.
     */
    public static void postJson(Context context, String url, StringEntity params, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();

        if(!currentToken.equals("")) {
            client.addHeader("Authorization","Bearer " + currentToken);
        }

        client.post(context, getAbsoluteUrl(url), params, "application/json", responseHandler);
        Log.i(TAG, "postJson: " +getAbsoluteUrl(url));

        try {
            // The entity is read back only for logging, after the post is queued. An IOException
            // here is printed and leaves the request untouched.
            String json = EntityUtils.toString(params);
            Log.i(TAG, "json: " + json);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the other postJson, but it posts to BaseURL + url instead of the Constants.BASE_URL
     * prefix.
     */
    public static void postJson(Context context, String BaseURL, String url, StringEntity params, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();

        if(!currentToken.equals("")) {
            client.addHeader("Authorization","Bearer " + currentToken);
        }

        client.post(context, BaseURL + url, params, "application/json", responseHandler);
        Log.i(TAG, "postJson: " + getAbsoluteUrl(url));

        try {
            String json = EntityUtils.toString(params);
            Log.i(TAG, "json: " + json);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void postImage(Context context, String url, HttpEntity params, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();

        if(!currentToken.equals(""))
            client.addHeader("Authorization","Bearer " + currentToken);
        Log.i(TAG, "postImage: " +getAbsoluteUrl(url));
        // Sends the entity as the request body with an image/jpeg content type.
        client.post(context, getAbsoluteUrl(url), params, "image/jpeg", responseHandler);
    }

    public static void postImage(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();

        if(!currentToken.equals(""))
            client.addHeader("Authorization","Bearer " + currentToken);
        // Sets a multipart content type header on the shared client; getInstance drops it again
        // before the next request.
        client.addHeader("Content-type", "multipart/form-data");
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * The paths are joined by plain concatenation, so a url of "x" becomes BASE_URL + "x". No
     * slash is added or removed.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        Log.i("URL",Constants.BASE_URL+relativeUrl);
        return Constants.BASE_URL+relativeUrl;
    }
}
