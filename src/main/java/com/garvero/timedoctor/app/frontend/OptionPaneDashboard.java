/*
 * A layout pane that hosts a WebView showing the web dashboard. On construction it configures the
 * WebView and calls goHome, which posts the active user's stored credentials to the dashboard
 * login URL. The tracking web clients report back through startLoading, progressUpdated and
 * endLoading, which drive the progress bar and the back and forward buttons. Between
 * startReceivingBroadcasts and stopReceivingBroadcasts, a login broadcast reloads home and
 * connectivity changes switch between the content and the no-internet placeholder. togglePane also
 * checks connectivity again.
 */
package com.garvero.timedoctor.app.frontend;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.TestingManager;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.webclient.TrackingWebChromeClient;
import com.garvero.timedoctor.service.webclient.TrackingWebViewClient;
import com.garvero.timedoctor.service.webclient.TrackingWebViewClientReceiver;
import com.garvero.timedoctor.service.webclient.WebClientReachability;
import com.garvero.timedoctor.utils.CryptoHelper;
import com.garvero.timedoctor.utils.StylingHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Dashboard pane which is powered by the embedded web view.
 */
public class OptionPaneDashboard extends LinearLayout implements TrackingWebViewClientReceiver, PaneBase {

    // components
    private WebView mWebView;

    private ProgressBar mProgress;

    private ImageButton mButtonBack;

    private ImageButton mButtonForward;

    private ImageButton mButtonHome;

    private View dashboardNoInternetPlaceholder;

    private View dashboardContent;

    /**
     * Last known reachability. It starts true, so the placeholder and content visibility change
     * only after a check first finds the network unavailable.
     */
    private boolean isOnline = true;

    public OptionPaneDashboard(final Context context, final AttributeSet attrs) {
        // Passes 0 as the default style attribute, then builds the child views.
        super(context, attrs, 0);
        initComponent();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initComponent() {
        // Web content debugging is enabled only on KitKat or later and only for build levels up to
        // release.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (TestingManager.getBuildLevel() <= TestingManager.LEVEL_RELEASE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        inflate(getContext(), R.layout.option_pane_dashboard_child, this);

        this.mWebView = (WebView) findViewById(R.id.dashboardWebView);
        this.mProgress = (ProgressBar) findViewById(R.id.dashboardProgressBar);

        this.mButtonBack = (ImageButton) findViewById(R.id.dashboardImageBack);
        this.mButtonForward = (ImageButton) findViewById(R.id.dashboardImageForward);
        this.mButtonHome = (ImageButton) findViewById(R.id.dashboardImageHome);

        this.dashboardNoInternetPlaceholder = findViewById(R.id.dashboardNoInternetPlaceholder);
        this.dashboardContent = findViewById(R.id.dashboardContent);

        this.mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                goBack();
            }
        });

        this.mButtonForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                goForward();
            }
        });

        this.mButtonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                goHome();
            }
        });

        // The 0 to 100 range matches the 100 that endLoading sets.
        this.mProgress.setMax(100);
        this.mProgress.setProgress(0);
        // This pane is passed to both clients as the receiver for their loading and progress
        // callbacks.
        this.mWebView.setWebViewClient(new TrackingWebViewClient(this));
        this.mWebView.setWebChromeClient(new TrackingWebChromeClient(this));
        this.mWebView.getSettings().setBuiltInZoomControls(true);
        this.mWebView.getSettings().setSupportZoom(true);
        this.mWebView.getSettings().setJavaScriptEnabled(true);
        this.mWebView.getSettings().setUseWideViewPort(true);
        this.mWebView.getSettings().setAllowFileAccess(true);
        this.mWebView.getSettings().setDomStorageEnabled(true);

        // Loads home right away; when no user is logged in yet, nothing loads until a later call.
        goHome();
    }

    /**
     * Acts only when reachability changes. Going from online to offline shows the placeholder and
     * nothing more. Going from offline to online shows the content again, then reloads the current
     * page, or calls goHome when no page has a URL yet.
     */
    private void updateForCurrentOnlineStatus() {
        boolean previouslyOnline = isOnline;
        isOnline = WebClientReachability.isNetworkingAvailable();

        if (previouslyOnline != isOnline) {
            dashboardNoInternetPlaceholder.setVisibility(isOnline ? View.GONE : View.VISIBLE);
            dashboardContent.setVisibility(isOnline ? View.VISIBLE : View.GONE);

            if (!previouslyOnline) {
                if ((mWebView.getUrl() != null) && !mWebView.getUrl().isEmpty()) {
                    mWebView.reload();
                }
                else {
                    goHome();
                }
            }
        }
    }

    /**
     * canGoBack and canGoForward set both the enabled and clickable states, then StylingHelper
     * updates how each button looks.
     */
    public void updateButtons() {
        mButtonBack.setEnabled(mWebView.canGoBack());
        mButtonBack.setClickable(mWebView.canGoBack());
        mButtonForward.setEnabled(mWebView.canGoForward());
        mButtonForward.setClickable(mWebView.canGoForward());

        StylingHelper.updateButtonAppearance(mButtonBack);
        StylingHelper.updateButtonAppearance(mButtonForward);
    }

    public void goBack() {
        if (this.mWebView.canGoBack()) {
            this.mWebView.goBack();
            // Buttons are refreshed right after navigating, and again by endLoading when the page
            // finishes.
            updateButtons();
        }
    }

    /**
     * Does nothing unless a user is logged in and the network is reachable. The email and the
     * decrypted auth key are URL-encoded into the form body that is posted. If decryption returns
     * null, the posted body is empty.
     */
    public void goHome() {
        if (UserModel.instance().isLoggedIn() && WebClientReachability.isNetworkingAvailable()) {
            String data = "";

            try {
                String password = CryptoHelper.decryptAuthKey(UserModel.instance().getCurrentActiveUser().getAuthKey());

                if (password != null) {
                    password = URLEncoder.encode(password, "UTF-8");
                    data = String.format("username=%1$s&password=%2$s&remember_me=1", URLEncoder.encode(UserModel.instance().getCurrentActiveUser().getEmail(), "UTF-8"), password);
                }
            }
            catch (UnsupportedEncodingException ignored) {
            }
            try {
                // postUrl sends the bytes as the body of a POST to the dashboard login URL.
                this.mWebView.postUrl(TimeDoctorApplication.webDashboardLoginUrl(), data.getBytes("UTF-8"));
            }
            catch (Exception ignored) {
            }

            // Clears the back and forward history at each home load, then refreshes the nav
            // buttons to match.
            this.mWebView.clearHistory();
            updateButtons();
        }
    }

    public void goForward() {
        if (this.mWebView.canGoForward()) {
            this.mWebView.goForward();
            updateButtons();
        }
    }

    @Override
    public void startLoading() {
        // Each new load restarts the bar at 0 and makes it visible.
        this.mProgress.setProgress(0);
        this.mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void progressUpdated(final int progress) {
        this.mProgress.setProgress(progress);
    }

    @Override
    public void endLoading() {
        this.mProgress.setProgress(100);
        // INVISIBLE hides the bar but keeps its space in the layout.
        this.mProgress.setVisibility(View.INVISIBLE);
        updateButtons();
    }

    @Override
    public void forceRefresh() {
        // intentionally blank
    }

    @Override
    public Long getCurrentObjectId() {
        // This pane has no current object, so it returns null.
        return null;
    }

    @Override
    public void onOrientationChange(final ViewGroup childContentLayout, final ListView childContentList, final ActionBar actionBar) {

    }

    @Override
    public void startReceivingBroadcasts() {
        // Listens only for the login action, on the app's local broadcast manager.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UserModel.USER_LOGGED_IN);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context())
                .registerReceiver(broadcastReceiver, intentFilter);

        IntentFilter networkIntentFilter = new IntentFilter();
        networkIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes are system broadcasts, so this receiver is registered on the
        // context instead of the local manager.
        getContext().registerReceiver(networkBroadcastReceiver, networkIntentFilter);

        // Resumes the WebView, pairing with onPause in stopReceivingBroadcasts.
        this.mWebView.onResume();
    }

    @Override
    public void stopReceivingBroadcasts() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context())
                .unregisterReceiver(broadcastReceiver);

        // Unregistering a receiver that is not registered throws IllegalArgumentException;
        // catching it lets a stop with no earlier start go on.
        try {
            getContext().unregisterReceiver(networkBroadcastReceiver);
        }
        catch (Exception ignored) {
        }

        this.mWebView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onRestoreInstanceState(Bundle instanceState) {

    }

    @Override
    public void togglePane(boolean isShowingPane) {
        // The isShowingPane flag is not used; any toggle just checks connectivity again.
        updateForCurrentOnlineStatus();
    }

    /**
     * The root of option_pane_dashboard must be an OptionPaneDashboard, or the cast throws
     * ClassCastException.
     */
    public static OptionPaneDashboard inflate(ViewGroup parent) {
        OptionPaneDashboard componentInstance = (OptionPaneDashboard) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.option_pane_dashboard, parent, false);

        return componentInstance;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case UserModel.USER_LOGGED_IN:
                    // A new login loads the dashboard home with that user's credentials.
                    goHome();
                    break;
            }
        }
    };

    private BroadcastReceiver networkBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    // Each connectivity broadcast checks reachability again, and the view changes
                    // only if it flipped.
                    updateForCurrentOnlineStatus();
                    break;
            }
        }
    };
}
