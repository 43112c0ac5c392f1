/*
 * Forwards a WebView's load progress to a TrackingWebViewClientReceiver; TrackingWebViewClient
 * reports start and end to the same receiver.
 */
package com.garvero.timedoctor.service.webclient;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Tells the receiver how far a page has loaded.
 */
public class TrackingWebChromeClient extends WebChromeClient {

    private final TrackingWebViewClientReceiver mReceiver;

    public TrackingWebChromeClient(TrackingWebViewClientReceiver receiver) {
        mReceiver = receiver;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The super call runs first so the default handling is kept; WebView reports newProgress
        // from 0 to 100.
        mReceiver.progressUpdated(newProgress);
    }
}
