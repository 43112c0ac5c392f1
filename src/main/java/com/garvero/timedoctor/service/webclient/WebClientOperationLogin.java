/*
 * Runs the login call, adding a restore_connection flag to the caller's parameters and following
 * server redirects. doInBackground repeats the POST, rebuilding mApiPath from the reply's
 * redirect_to, for as long as updateStatusBasedOnResponse sets status 3, and redirectedTo() keeps
 * the last target.
 */
package com.garvero.timedoctor.service.webclient;

import java.util.HashMap;

class WebClientOperationLogin extends WebClientOperation {
    private boolean   mKeepAliveMode  = false;
    private String    mRedirectedTo   = null;


    public  boolean   keepAliveMode() { return mKeepAliveMode; }
    public  String    redirectedTo()  { return mRedirectedTo; }


    // MARK: - Construction / Destruction

    public WebClientOperationLogin(HashMap<String, String> params, WebClientOperationListener listener, WebClientListener target, String server, boolean keepAliveMode) {
        super(updateParams(params, keepAliveMode), listener, target, "login", server);

        mKeepAliveMode = keepAliveMode;
    }


    // MARK: - Auxiliary

    private static HashMap<String, String> updateParams(HashMap<String, String> params, boolean keepAliveMode) {
        // Copying keeps the caller's map unchanged when restore_connection is added.
        params = new HashMap<>(params);

        params.put("restore_connection", keepAliveMode ? "1" : "0");

        return params;
    }

    private String constructURL() {
        // Path suffix and extra headers are not carried over; the redirect URL is built from the
        // host and "login" alone.
        return WebClientUtils.constructURL((mStatus == 3) ? mResponse.get("redirect_to") : "api.tracker.example", "login");
    }


    // MARK: - Overloads

    @Override
    protected void updateStatusBasedOnResponse() {
        if (mResponse.containsKey("redirect_to")) {
            mStatus = 3;

            mRedirectedTo = mResponse.get("redirect_to");
        }
        else if (mResponse.containsKey("login"))
            if (Integer.parseInt(mResponse.get("login")) == 1) {
                // login="1" with no active key or active="1" gives 2, active="0" gives 6; login
                // not 1 gives 5, and a reply with neither redirect_to nor login gives 7.
                mStatus = (!mResponse.containsKey("active") || (Integer.parseInt(mResponse.get("active")) == 1)) ? 2 : 6;
            }
            else {
                mStatus = 5;
            }
        else
            mStatus = 7;
    }


    // MARK: - ASYNC TASK: Connection

    @Override
    protected String doInBackground(String... args) {
        performPostCall();

        // Each pass posts again with the same params; the loop ends only when a reply has no
        // redirect_to or the call fails and sets status 4.
        while (mStatus == 3) {
            mApiPath = constructURL();

            performPostCall();
        }

        return null;
    }
}
