/*
 * A lazily created singleton wraps each API request in a WebClientOperation and starts it on
 * AsyncTask's thread pool. Each operation comes back through operationHasFinished, which updates
 * the API base, login state and cookies before calling the caller's WebClientListener. Calls made
 * while there is no network skip the task and are finished on the main looper with status 8.
 * setApiBase must run before the first call, because each operation takes mApiBase as it is when
 * the operation is created.
 */
package com.garvero.timedoctor.service.webclient;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.TestingManager;

import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Runs API operations against the current API base and hands their results back on the main
 * thread.
 */
public class WebClient implements WebClientOperationListener {

    /**
     * Local broadcast action, sent when any call other than create_user looks like its session was
     * dropped.
     */
    public static final String SESSION_DROPPED = "com.garvero.timedoctor.webclient.SESSION_DROPPED";

    /**
     * Created on the first instance() call.
     */
    private static WebClient mInstance = null;

    /**
     * Null until setApiBase is called; a login that is redirected replaces it for all later calls.
     */
    private String mApiBase = null;
    /**
     * Only operationHasFinished changes this: a login sets it, and logout or a dropped session
     * clears it.
     */
    private boolean mIsLoggedIn = false;

    public static WebClient instance() {
        if (mInstance == null)
            mInstance = new WebClient();

        return mInstance;
    }

    private WebClient() {
        if (TestingManager.isUnsafeSSLAllowed())
            allowUnsafeSSL();
    }

    public void setApiBase(String server) {
        mApiBase = server;
    }

    public boolean isLoggedIn() {
        return mIsLoggedIn;
    }

    public void login(HashMap<String, String> params, WebClientListener listener) {
        // A null map becomes an empty one, so operations never receive null params.
        execute(new WebClientOperationLogin(params == null ? new HashMap<String, String>() : params, this, listener, mApiBase, false));
    }

    public void logout(WebClientListener listener) {
        // The literal "logout" is what operationHasFinished matches to clear the session.
        execute(new WebClientOperation(new HashMap<String, String>(), this, listener, "logout", mApiBase));
    }

    public void performApiCallWithMultipleParams(String method, HashMap<String, String> params, WebClientListener listener) {
        execute(new WebClientOperation(params == null ? new HashMap<String, String>() : params, this, listener, method, mApiBase));
    }

    public void uploadUser(String name, String password, String email, String employeeEmail, WebClientListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put(WebClientConstants.PARAM_NAME, name);
        params.put(WebClientConstants.PARAM_PASSWORD, password);
        params.put(WebClientConstants.PARAM_EMAIL, email);
        // When employeeEmail is null, its key is left out of the request instead of being sent
        // empty.
        if (employeeEmail != null)
            params.put(WebClientConstants.PARAM_EMPLOYEE_EMAIL, employeeEmail);
        performApiCallWithMultipleParams(WebClientConstants.API_CREATE_USER, params, listener);
    }

    public void requestTeamDetails(int userDbId, WebClientListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put(WebClientConstants.PARAM_USER_ID, String.valueOf(userDbId));
        performApiCallWithMultipleParams(WebClientConstants.API_GET_TEAM_DETAILS, params, listener);
    }

    public void uploadFeedback(String feedback, String localCache, WebClientListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put(WebClientConstants.PARAM_FEEDBACK, feedback);
        if (localCache != null)
            params.put(WebClientConstants.PARAM_LOCAL_CACHE, localCache);
        performApiCallWithMultipleParams(WebClientConstants.API_UPLOAD_FEEDBACK, params, listener);
    }

    private void execute(final WebClientOperation operation) {
        if (!WebClientReachability.isNetworkingAvailable()) {
            // Status 8 is what this path sets for offline calls; operationHasFinished leaves login
            // state alone for it.
            operation.mStatus = 8;
            // Posting to the main looper calls the listener on the main thread and only after
            // execute has returned, so callers see the same timing as a task that ran.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    operationHasFinished(operation);
                }
            });
            return;
        }
        // The thread pool executor lets operations run in parallel instead of one after another on
        // AsyncTask's serial default.
        operation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void operationHasFinished(WebClientOperation operation) {
        if (operation instanceof WebClientOperationLogin) {
            // A redirected login moves every later call to the new base.
            String redirectedTo = ((WebClientOperationLogin) operation).redirectedTo();
            if (redirectedTo != null)
                mApiBase = redirectedTo;
            // An offline login keeps the previous state; any other status counts as logged in only
            // when it is 2.
            if (operation.status() != 8)
                mIsLoggedIn = operation.status() == 2;
        } else if (operation.apiMethod().equals("logout")) {
            // Logout clears the login flag and every cookie in the shared store, whatever the
            // outcome of the call.
            mIsLoggedIn = false;
            WebClientOperation.mCookieManager.getCookieStore().removeAll();
        } else if (operation.sessionIsProbablyDropped() && !operation.apiMethod().equals(WebClientConstants.API_CREATE_USER)) {
            mIsLoggedIn = false;
            LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(new Intent(SESSION_DROPPED));
        }

        // The listener always gets a non-null response map, and the error text falls back to one
        // derived from the status when the operation has none.
        if (operation.target() != null) {
            operation.target().receiveApiResponse(operation.params(),
                    operation.response() == null ? new HashMap<String, String>() : operation.response(),
                    operation.apiMethod(), operation.status(),
                    operation.error() != null ? operation.error() : WebClientUtils.errorMessageFromStatusCode(operation.status()));
        }
    }

    // Trusts any certificate and host name, as testing builds talk to servers with self-signed keys.
    private static void allowUnsafeSSL() {
        try {
            TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }};
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustAll, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
