/*
 * Sends one form-encoded HTTPS POST to the API on a background thread, parses the key="value"
 * reply into a map and reduces the outcome to an integer status. doInBackground runs
 * performPostCall, which encodes mParams, attaches stored cookies and extra headers, sends the
 * body and reads the reply. On a 200 it saves new cookies, then parseHTTPResponse fills mResponse
 * and updateStatusBasedOnResponse sets mStatus; the finally block always logs the exchange.
 * onPostExecute then hands the finished operation to its listener, which reads status(),
 * response() and error(). Cookies live in one static CookieManager, so a cookie saved by one call
 * is sent by every later call in the process.
 */
package com.garvero.timedoctor.service.webclient;

import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.garvero.timedoctor.service.managers.LoggingManager;
import com.garvero.timedoctor.service.managers.TestingManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

class WebClientOperation extends AsyncTask<String, String, String> {
    // MARK: - Data

    private   String                    mApiMethod              = null;
    protected String                    mApiPath                = null;
    protected String                    mError                  = null;
    protected String                    mErrorDetails           = null;
    protected long                      mExecutionTimestamp     = 0;
    protected HashMap<String, String>   mHeaders                = null;
    protected HashMap<String, String>   mParams                 = null;
    protected String                    mParamsString           = null;
    protected HashMap<String, String>   mResponse               = null;
    protected int                       mResponseCode           = 0;
    protected String                    mResponseHeadersString  = null;
    protected String                    mResponseString         = null;
    protected WebClientListener         mTarget                 = null;
    protected WebClientOperationListener mListener              = null;
    /**
     * Stays 0 until performPostCall sets it: 4 on an exception or any HTTP code other than 200,
     * otherwise whatever updateStatusBasedOnResponse (or a subclass override) chooses.
     */
    protected int                       mStatus                 = 0;

    protected static CookieManager      mCookieManager          = new CookieManager();

    protected Logger                    mLog;

    protected String                    mRequestHeadersString;


    // MARK: - Service

    public String           apiMethod()                 { return mApiMethod; }
    public String           error()                     { return mError; }
    public long             executionTimestamp()        { return mExecutionTimestamp; }
    public HashMap<String, String>
                            params()                    { return mParams; }
    public HashMap<String, String>
                            response()                  { return mResponse; }
    /**
     * Login and logout never count as a dropped session; for any other method, status 5 (auth not
     * 1) or 7 (auth missing or result not 1) returns true.
     */
    public boolean          sessionIsProbablyDropped()  { return (mApiMethod.equals("login")  || mApiMethod.equals("logout")) ? false : ((mStatus == 5) || (mStatus == 7)); }
    public int              status()                    { return mStatus; }
    public WebClientListener target()                   { return mTarget; }

    public WebClientOperation(HashMap<String, String> params, WebClientOperationListener listener, WebClientListener target, String method, String server) {
        this(params, listener, target, method, server, null, null);
    }

    public WebClientOperation(HashMap<String, String> params, WebClientOperationListener listener, WebClientListener target, String method, String server, HashMap<String, String> headers, String path_suffix) {
        super();

        mApiMethod  = method;
        // For server "s", method "m" and suffix "/x" this gives the WebClientUtils URL for s and m
        // with "/x" appended after the lang query parameter.
        mApiPath    = WebClientUtils.constructURL(server, method) + (path_suffix == null ? "" : path_suffix);
        mParams     = params;
        mListener   = listener;
        mTarget     = target;
        mHeaders    = headers;

        mLog        = LoggingManager.getLogger(getClass());
    }


    // MARK: - Interface

    private String populateParametersToString() throws UnsupportedEncodingException {
        // Returns "" for null or empty params, so the POST body is then zero bytes long.
        if (mParams == null || mParams.isEmpty())
            return "";

        StringBuilder stringBuilder = new StringBuilder();

        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            if (stringBuilder.length() > 0)
                stringBuilder.append('&');

            stringBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            stringBuilder.append('=');

            // URLEncoder turns spaces into '+' and reserved characters into %XX, e.g. key "a b"
            // with value "c&d" becomes "a+b=c%26d"; pair order follows HashMap iteration and is
            // not fixed. A null value is sent as the text "null".
            stringBuilder.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }

        return stringBuilder.toString();
    }

    /**
     * Stored cookies are set first and mHeaders afterwards, so a "Cookie" entry in mHeaders
     * replaces the stored cookies, because setRequestProperty overwrites an existing key. The
     * returned text lists every request property, including Content-Type and Content-Length set
     * before this call.
     */
    private String populateHeadersToConnection(HttpURLConnection connection) {
        if (mCookieManager.getCookieStore().getCookies().size() > 0) {
            connection.setRequestProperty("Cookie", TextUtils.join(";",  mCookieManager.getCookieStore().getCookies()));
        }

        if (mHeaders != null) {
            for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        // Generating string for logging
        StringBuilder resultStringBuilder = new StringBuilder();

        for (String key : connection.getRequestProperties().keySet()) {
            resultStringBuilder.append(key);
            resultStringBuilder.append(": ");
            resultStringBuilder.append(TextUtils.join(";", connection.getRequestProperties().get(key)));
            resultStringBuilder.append("\n");
        }

        return resultStringBuilder.toString();
    }

    private String populateResponseHeadersToString(HttpURLConnection connection) {
        StringBuilder stringBuilder = new StringBuilder();

        for (String key : connection.getHeaderFields().keySet()) {
            stringBuilder.append(key);
            stringBuilder.append(": ");
            stringBuilder.append(TextUtils.join(";", connection.getHeaderFields().get(key)));
            stringBuilder.append("\n");
        }

        return stringBuilder.toString();
    }

    private void persistCookiesFromConnection(HttpURLConnection connection) {
        // Only the first cookie parsed from each Set-Cookie line is kept, and it is stored under a
        // null URI, so every later request sends it whatever the host.
        List<String> setCookieValues = connection.getHeaderFields().get("Set-Cookie");

        if (setCookieValues != null) {
            for (String setCookieValue : setCookieValues) {
                List<HttpCookie> parsedCookies = HttpCookie.parse(setCookieValue);

                mCookieManager.getCookieStore().add(null, parsedCookies.get(0));
            }
        }
    }

    protected void performPostCall() {
        HttpURLConnection           connection = null;

        try {
            mParamsString = populateParametersToString();
            byte[] postData = mParamsString.getBytes(Charset.forName("UTF-8"));

            // Taken before connecting, so the timestamp marks when the request started, not when
            // it finished.
            mExecutionTimestamp = System.currentTimeMillis();

            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(mApiPath).openConnection());

            connection.setDoOutput(true);
            // The fixed length must equal the number of bytes written below, which is why the body
            // is encoded to bytes before the connection is set up.
            connection.setFixedLengthStreamingMode(postData.length);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(postData.length));

            mRequestHeadersString = populateHeadersToConnection(connection);

            OutputStream out = new BufferedOutputStream(connection.getOutputStream());
            out.write(postData);
            out.flush();
            out.close();

            // Reading the code blocks until the server answers; a network failure throws here and
            // ends in the catch with status 4.
            mResponseCode           = connection.getResponseCode();
            mResponseHeadersString  = populateResponseHeadersToString(connection);

            if (mResponseCode == 200) {
                // Only a 200 has a body on the input stream; any other code reads the error stream below.
                InputStream in = new BufferedInputStream(connection.getInputStream());

                mResponseString         = IOUtils.toString(in, "UTF-8");

                in.close();

                // Cookies are saved only from 200 replies; error replies never change the shared
                // store.
                persistCookiesFromConnection(connection);

                parseHTTPResponse(mResponseString);

                // A missing or non-numeric key such as "result" makes Integer.parseInt throw
                // NumberFormatException, which the catch below turns into status 4.
                updateStatusBasedOnResponse();
            } else {
                mStatus         = 4;

                if (connection.getErrorStream() != null) {
                    // The error body goes into mErrorDetails, not mError, so it reaches the toast
                    // and log but not error().
                    mErrorDetails = IOUtils.toString(connection.getErrorStream(), "UTF-8");
                }
            }
        } catch (Exception ex) {
            mStatus         = 4;
            mErrorDetails   = ex.getMessage();
        } finally {
            if (connection != null)
                connection.disconnect();

            // mErrorDetails is set only by a non-200 reply with a body or by an exception, so
            // successful calls show no toast.
            if (mErrorDetails != null) {
                TestingManager.toastMessage(mErrorDetails, true, TestingManager.getBuildLevel() <= TestingManager.LEVEL_BETA);
            }

            dumpOperationToLog();
        }
    }

    protected void parseHTTPResponse(String response) {
        // Each key="value" pair is matched within one line, and the greedy value runs to the last
        // quote on that line; for the line auth="1" the map gets auth -> "1". Keys may hold
        // brackets, as built by WebClientUtils.responseDictKey.
        Pattern pattern = Pattern.compile("([\\w\\]\\[\\-0-9]+)=\"(.*)\"");
        Matcher matcher = pattern.matcher(response);

        mResponse = new HashMap<>();

        while (matcher.find()) {
            // Some API parameters can contain HTML text. In this case we must remove HTML formatting from them and use only plain text.
            mResponse.put(matcher.group(1), Html.fromHtml(matcher.group(2)).toString());
        }
    }

    /**
     * Trace for an ordinary method: auth="1" and result="1" gives 2; auth="1" and result="0"
     * copies "error" into mError and gives 7; auth="0" gives 5; no auth key gives 7.
     */
    protected void updateStatusBasedOnResponse() {
        // Logout
        if (mApiMethod.equals("logout")) {
            if (mResponse.containsKey("logout")) {
                // A logout reply whose value is not 1 leaves mStatus unchanged, so it stays 0.
                if (Integer.parseInt(mResponse.get("logout")) == 1)
                    mStatus = 2;
            } else
                mStatus = 7;

        // Create new user account
        } else if (mApiMethod.equals(WebClientConstants.API_CREATE_USER)) {
            if (mResponse.containsKey("result"))
                if (Integer.parseInt(mResponse.get("result")) == 1) {
                    mStatus = 2;
                } else {
                    mError  = mResponse.get("error");
                    mStatus = 5;
                }
            else
                mStatus = 7;

        // Other requests
        } else if (mResponse.containsKey("auth")) {
            if (Integer.parseInt(mResponse.get("auth")) == 1)
                // Check operation's result status
                if (Integer.parseInt(mResponse.get("result")) == 1)
                    mStatus = 2;
                else {
                    mError  = mResponse.get("error");
                    mStatus = 7;
                }
            else
                mStatus = 5;
        } else
            mStatus = 7;
    }


    // MARK: - ASYNC TASK: Connection

    @Override
    protected String doInBackground(String... args) {
        // Execute per-method POST call
        performPostCall();

        // The AsyncTask result is unused; callers read the outcome from the operation's fields.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // AsyncTask runs this on the main thread after doInBackground returns, so the listener may
        // touch UI.
        if (mListener != null)
            mListener.operationHasFinished(this);
    }

    // MARK: - Utils

    protected void dumpOperationToLog() {
        if (!TestingManager.isWebLoggingEnabled())
            return;

        // Login and feedback uploads are logged pair by pair so that the password and cached data
        // can be masked.
        boolean         isSecureCall = mApiMethod.equalsIgnoreCase("login") || mApiMethod.equalsIgnoreCase(WebClientConstants.API_UPLOAD_FEEDBACK);

        StringBuilder   strBuilder = new StringBuilder();
        strBuilder.append("HTTP POST RQ URL: ");
        strBuilder.append(mApiPath);
        strBuilder.append("\n");
        strBuilder.append("HTTP POST RQ Headers: ");
        strBuilder.append(mRequestHeadersString);

        if (isSecureCall) {
            strBuilder.append("HTTP POST RQ Params (Filtered):");

            Iterator<String>    paramsKeysIterator = mParams.keySet().iterator();

            while (paramsKeysIterator.hasNext()) {
                String paramKey = paramsKeysIterator.next();
                String paramValue = mParams.get(paramKey);
                paramValue = prepareValueForLogging(paramKey, paramValue);

                strBuilder.append(paramKey);
                strBuilder.append(" = ");
                strBuilder.append(paramValue);

                // Add divider
                strBuilder.append(paramsKeysIterator.hasNext() ? ", " : "");
            }
        } else {
            strBuilder.append("HTTP POST RQ Content: ");
            // Other calls log the encoded body as sent, with no masking.
            strBuilder.append(mParamsString);
        }

        strBuilder.append("\n----------\n");

        strBuilder.append("HTTP POST RSP Code: ");
        strBuilder.append(String.valueOf(mResponseCode));
        strBuilder.append("\n");

        strBuilder.append("HTTP POST RSP Headers: ");
        strBuilder.append(mResponseHeadersString);

        strBuilder.append("HTTP POST RSP Content: ");
        strBuilder.append(mResponseString);

        strBuilder.append("\n----------\n");

        strBuilder.append("HTTP POST Error: ");
        strBuilder.append(mError);
        strBuilder.append("\n");
        strBuilder.append("HTTP POST Error Details: ");
        strBuilder.append(mErrorDetails);
        strBuilder.append("\n");

        mLog.info(strBuilder.toString());
    }

    /**
     * Returns the value unchanged unless the key matches, ignoring case, the password or
     * local-cache parameter; a 4000-character cache value is logged as "<BASE64 data, 4000
     * bytes>".
     */
    private static String prepareValueForLogging(String key, String value) {
        // Hide password value in logs
        if (key.equalsIgnoreCase(WebClientConstants.PARAM_PASSWORD)) {
            value = "<...>";
        }

        // Replace base64 data by its length
        if (key.equalsIgnoreCase(WebClientConstants.PARAM_LOCAL_CACHE)) {
            value = "<BASE64 data, " + value.length() + " bytes>";
        }

        return value;
    }
}
