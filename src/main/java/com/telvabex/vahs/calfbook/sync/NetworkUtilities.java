/*
 * Wraps each server call the sync layer makes in a static method that follows one pattern: build
 * the request parameters, send them with a new client from getHttpClient, then turn the status
 * line into a result or an exception. Most requests carry the version code, and authenticate
 * returns the token that sync, getConfigUpdates, uploadPhoto and downloadPhoto send as the at
 * parameter, so it has to succeed before those calls. In every method that sends a token, a 401
 * becomes AuthenticationException and any other status the method does not accept becomes
 * SyncServerException. Calls share nothing beyond the constant URLs and timeouts.
 */
package com.telvabex.vahs.calfbook.sync;

import android.accounts.Account;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides utility methods for communicating with the server.
 */
public class NetworkUtilities {
    private static final String TAG = "NetworkUtilities";
    /**
     * Both base URLs are read only through serverUrl, and each method appends its own path to the
     * result, such as /register or /photo/ followed by the event id.
     */
    public static final String DEVELOPMENT_SERVER_URL = "https://herd-records.example/sync";
    public static final String PRODUCTION_SERVER_URL = "https://herd-records.example/sync";
    /** If the client is unable to complete the network request within this number of ms,
     * the request is considered to have failed. **/
    public static final int HTTP_REQUEST_CONNECTION_TIMEOUT_MS = 20 * 1000;
    /**
     * Socket read timeout, 60 000 ms: once connected, a wait for data longer than this fails the
     * request, so slow responses get three times the 20 s connect limit.
     */
    public static final int HTTP_REQUEST_SO_TIMEOUT_MS = 60 * 1000;

    /**
     * The base URL; the system property calfbook.server.url points a run at another server, such
     * as the stand-in in stubs/.
     */
    private static String serverUrl(boolean devServer) {
        // A set system property takes precedence over both constants, so devServer has no effect
        // while it is present; with the property unset and devServer false, the production
        // constant is returned.
        return System.getProperty("calfbook.server.url", devServer ? DEVELOPMENT_SERVER_URL : PRODUCTION_SERVER_URL);
    }

    /**
     * Creates an HttpClient configured with the request timeouts.
     */
    public static HttpClient getHttpClient() {
        // A new client is built on every call, so each request gets its own connection manager and
        // no connections or cookies carry over between requests.
        HttpClient httpClient = new DefaultHttpClient();
        final HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, HTTP_REQUEST_CONNECTION_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, HTTP_REQUEST_SO_TIMEOUT_MS);
        // Bounds how long the client waits to obtain a connection from its connection manager,
        // reusing the 20 s connect value.
        ConnManagerParams.setTimeout(params, HTTP_REQUEST_CONNECTION_TIMEOUT_MS);
        return httpClient;
    }

    /**
     * Execute the network request to authenticate the user and register the
     * device, and return the auth token sent by the server.
     * @throws IOException
     * @throws AuthenticationException if the server denies the credentials
     * @throws SyncServerException if the app is outdated or the server reports an error
     */
    public static String authenticate(String deviceName, String hardwareDeviceId, String deviceSettings, String deviceFingerprint, String username, String password, int versionCode, boolean devServer)
            throws IOException, AuthenticationException, SyncServerException {

        String URL = serverUrl(devServer) + "/register";
        // Populate authentication parameters.
        final List<NameValuePair> params = new ArrayList<NameValuePair>();

        // The version code is sent so the server can reject an outdated app, which it signals with
        // the 412 status handled below.
        params.add(new BasicNameValuePair("vc", Integer.toString(versionCode)));
        params.add(new BasicNameValuePair("dn", deviceName));
        params.add(new BasicNameValuePair("hd", hardwareDeviceId));
        params.add(new BasicNameValuePair("ds", deviceSettings));
        params.add(new BasicNameValuePair("fc", deviceFingerprint));
        params.add(new BasicNameValuePair("un", username));
        params.add(new BasicNameValuePair("pw", password));

        HttpEntity entity;
        try {
            // The constructor declares UnsupportedEncodingException for its default charset, so
            // the checked exception is rewrapped as an unchecked one here.
            entity = new UrlEncodedFormEntity(params);
        } catch (UnsupportedEncodingException e) {
            // this should never happen.
            throw new IllegalStateException(e);
        }

        Log.i(TAG, "Authenticating to: " + URL);
        final HttpPost post = new HttpPost(URL);
        // The Content-Type header is copied from the entity so the server reads the body as a
        // URL-encoded form.
        post.addHeader(entity.getContentType());
        post.setEntity(entity);
        String authToken = null;
        try {
            final HttpResponse resp = getHttpClient().execute(post);

            if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                Log.v(TAG, "Register authentication successful");
                // On 200 the whole response body, read as text, is the token this method returns.
                authToken = EntityUtils.toString(resp.getEntity());
            }else{
                // Statuses are checked in order: 401 means the credentials were refused, 412 an
                // outdated version code, and anything else a generic error; for example, a 500
                // reaches the last branch and throws SyncServerException.
                if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED ) {
                    Log.e(TAG, "Register authentication denied");
                    throw new AuthenticationException();
                } else if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_PRECONDITION_FAILED ) {
                    Log.e(TAG, "Register app version denied");
                    throw new SyncServerException("Your Calf Book app is outdated," +
                    "\nyou must install the latest version" +
                    "\nbefore you can sign in.");
                } else {
                    Log.e(TAG, "Server error in registering with server: " + resp.getStatusLine());
                    throw new SyncServerException("Error communicating with server.");
                }
            }
        } catch (final IOException e) {
            throw e;
        } finally {
            // Runs whether the request returned a token or threw, so the completion log appears on
            // both paths.
            Log.v(TAG, "getAuthtoken completing");
        }
        return authToken;
    }

    /**
     * Sends dirty entities of the given model to the server and returns the
     * entities the server sends back.
     * @throws JSONException
     * @throws ParseException
     * @throws IOException
     * @throws AuthenticationException
     * @throws SQLException
     * @throws SyncServerException
     */
    public static List<JSONObject> sync(final Account account, final String authToken, long syncState, List<JSONObject> entities, String model, int versionCode, boolean devServer)
            throws JSONException, ParseException, IOException, AuthenticationException, SQLException, SyncServerException {

        // The model string picks the endpoint as a path segment, so model "x" posts to the base
        // URL plus /x; the same string names the entities in the log line.
        String URL = serverUrl(devServer) + "/" + model;
        // The outgoing list is sent as one JSON array string in the dd field, and an empty list
        // still sends [].
        JSONArray inputEntitities = new JSONArray(entities);
        List<JSONObject> receivedEntities = new ArrayList<JSONObject>();

        final List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("vc", Integer.toString(versionCode)));
        params.add(new BasicNameValuePair("at", authToken));
        params.add(new BasicNameValuePair("dd", inputEntitities.toString()));

        if(syncState>0){   // the sync state is only sent once one is known
            params.add(new BasicNameValuePair("ss", Long.toString(syncState)));
        }

        // Unlike authenticate, the encoding exception is not caught here; it reaches the caller as
        // an IOException, which UnsupportedEncodingException extends.
        final HttpEntity entity = new UrlEncodedFormEntity(params);

        Log.i(TAG, "Syncing to: " + URL);
        final HttpPost post = new HttpPost(URL);
        post.addHeader(entity.getContentType());
        post.setEntity(entity);

        final HttpResponse resp = getHttpClient().execute(post);

        if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            String returnedString = EntityUtils.toString(resp.getEntity());
            // The body must be a JSON array, or the constructor throws JSONException; each element
            // must itself be an object, or getJSONObject throws part way through the loop.
            JSONArray returnedEntities = new JSONArray(returnedString);
            for (int i = 0; i < returnedEntities.length(); i++){
                receivedEntities.add(returnedEntities.getJSONObject(i));
            }
            Log.i(TAG, "Retrieved " + returnedEntities.length() + " " + model + "s from server");
            return receivedEntities;
        } else if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED ) {
            Log.e(TAG, "Authentication exception in sending dirty entities");
            throw new AuthenticationException();
        } else {
            String message = "Server error in sending dirty entities: " + resp.getStatusLine();
            Log.e(TAG, message);
            throw new SyncServerException(message);
        }
    }


    /**
     * Retrieves the configuration updates from the server.
     * @throws JSONException
     * @throws ParseException
     * @throws IOException
     * @throws AuthenticationException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws SyncServerException
     */
    public static JSONObject getConfigUpdates(final Account account, final String authToken, long syncState, int versionCode, String appVersion, boolean devServer)
            throws JSONException, ParseException, IOException, AuthenticationException, InstantiationException, IllegalAccessException, SyncServerException {

        // No entity data is sent; the request carries the app version string av alongside the
        // numeric version code, plus ss once a sync state exists.
        String URL = serverUrl(devServer) + "/config";
        JSONObject configObject = null;

        final List<NameValuePair> params = new ArrayList<NameValuePair>();

        params.add(new BasicNameValuePair("vc", Integer.toString(versionCode)));
        params.add(new BasicNameValuePair("av", appVersion));
        params.add(new BasicNameValuePair("at", authToken));

        if(syncState>0){   // the sync state is only sent once one is known
            params.add(new BasicNameValuePair("ss", Long.toString(syncState)));
        }

        final HttpEntity entity = new UrlEncodedFormEntity(params);

        Log.i(TAG, "Syncing config to: " + URL);
        final HttpPost post = new HttpPost(URL);
        post.addHeader(entity.getContentType());
        post.setEntity(entity);

        final HttpResponse resp = getHttpClient().execute(post);

        if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            String returnedString = EntityUtils.toString(resp.getEntity());
            // The body must be a single JSON object; it is written to the debug log only after it
            // parses, so an unparseable body throws JSONException without being logged.
            configObject = new JSONObject(returnedString);
            Log.d(TAG,returnedString);
            Log.i(TAG, "Retrieved Config from server");
            return configObject;
        } else if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED ) {
            Log.e(TAG, "Authentication exception in getting config updates");
            throw new AuthenticationException();
        } else {
            String message = "Server error in getting config updates: " + resp.getStatusLine();
            Log.e(TAG, message);
            throw new SyncServerException(message);
        }
    }

    /**
     * Retrieves the latest application version code from the server.
     * @param devServer is this a development or production build
     * @throws JSONException
     * @throws ParseException
     * @throws IOException if the server response is not a number
     * @throws AuthenticationException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws SyncServerException if the server reports an error
     */
    public static int getLatestAppVersion(boolean devServer)
            throws JSONException, ParseException, IOException, AuthenticationException, InstantiationException, IllegalAccessException, SyncServerException {

        String URL = serverUrl(devServer) + "/version";
        // A plain GET with no token or version parameters, so it can be called before any
        // authentication has taken place.
        final HttpGet get = new HttpGet(URL);

        Log.i(TAG, "Getting latest version from: " + URL);
        final HttpResponse resp = getHttpClient().execute(get);

        // There is no separate 401 branch here: any non-200 status, 401 included, becomes
        // SyncServerException.
        if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            String returnedString = EntityUtils.toString(resp.getEntity());
            Log.d(TAG,"Retrieved version from server: " + returnedString);
            try{
                // The body must be the digits alone, because parseInt rejects surrounding
                // whitespace; for example "42\n" fails, and the NumberFormatException is turned
                // into an IOException.
                return Integer.parseInt(returnedString);
            }
            catch(NumberFormatException nfe){
                throw new IOException("Invalid response from server");
            }
        } else {
            String message = "Server error in getting latest app version: " + resp.getStatusLine();
            Log.e(TAG, message);
            throw new SyncServerException(message);
        }
    }


    /**
     * Sends localFile as a multipart PUT to the photo endpoint, tied to the event id s_id through
     * the ui field; both 200 and 204 count as success, and only 204 is logged.
     */
    public static void uploadPhoto(File localFile, long s_id, String authToken, int versionCode, String appVersion, boolean devServer) throws IOException, AuthenticationException, SyncServerException {
        String URL = serverUrl(devServer) + "/photo";
        Log.e(TAG,"Uploading photo " + localFile.getName() + " for event s_id " + s_id);
        // The file goes in the if part and is read when the request is written, so a missing file
        // fails inside execute with an IOException; the text parts carry the token and versions as
        // the form requests do.
        final HttpEntity entity = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                .addTextBody("fix", "fix")
                .addTextBody("at",authToken)
                .addTextBody("vc",Integer.toString(versionCode))
                .addTextBody("av",appVersion)
                .addTextBody("ui",Long.toString(s_id))
                .addPart("if",new FileBody(localFile)).build();
        final HttpPut put = new HttpPut(URL);
        put.addHeader(entity.getContentType());
        put.setEntity(entity);
        HttpResponse resp;
        resp = getHttpClient().execute(put);
        if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            return;
        } else if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
            Log.d(TAG, "Photo uploaded");
            return;
        } else if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED ) {
            Log.e(TAG, "Authentication exception in sending photo");
            throw new AuthenticationException();
        } else {
            String message = "Server error in sending photo: " + resp.getStatusLine();
            Log.e(TAG, message);
            throw new SyncServerException(message);
        }
    }

    /**
     * Downloads the photo of the given event and writes it to the given file.
     * @throws ClientProtocolException
     * @throws IOException
     * @throws AuthenticationException
     * @throws SyncServerException
     */
    public static void downloadPhoto(long s_id, String filePath, final String authToken, int versionCode, String appVersion, boolean devServer)
            throws ClientProtocolException, IOException, AuthenticationException, SyncServerException {

        // The event id is a path segment, while the token and versions travel in a POST form body
        // rather than in the query string.
        String URL = serverUrl(devServer) + "/photo/" + s_id;
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("vc", Integer.toString(versionCode)));
        params.add(new BasicNameValuePair("av", appVersion));
        params.add(new BasicNameValuePair("at", authToken));

        final HttpEntity entity = new UrlEncodedFormEntity(params);

        Log.i(TAG, "Getting photo from: " + URL);
        final HttpPost post = new HttpPost(URL);
        post.addHeader(entity.getContentType());
        post.setEntity(entity);

        final HttpResponse resp = getHttpClient().execute(post);


        if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            // On 200 the body is copied byte by byte to filePath; the buffered streams turn the
            // single-byte read and write calls into block transfers.
            BufferedInputStream input  = new BufferedInputStream(resp.getEntity().getContent());
            // filePath is passed to FileOutputStream as a plain filesystem path, so any existing
            // file there is truncated and overwritten.
            BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(filePath));
            int data;
            try {
                while ((data = input.read()) != -1) {
                    output.write(data);
                }
            } finally {
                // Closing output flushes its buffer, so the file on disk holds the whole photo
                // only after this line; the finally block runs these closes whether or not the
                // copy loop throws.
                output.close();
                input.close();
            }
            return;
        } else if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED ) {
            Log.e(TAG, "Authentication exception in downloading photo");
            throw new AuthenticationException();
        } else {
            String message = "Server error in downloading photo: " + resp.getStatusLine();
            Log.e(TAG, message);
            throw new SyncServerException(message);
        }
    }
}
