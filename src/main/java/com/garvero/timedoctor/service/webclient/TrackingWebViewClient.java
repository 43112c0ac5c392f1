package com.garvero.timedoctor.service.webclient;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvero.timedoctor.service.managers.TestingManager;

/**
 * Tells the receiver when a page starts and ends loading.
 */
public class TrackingWebViewClient extends WebViewClient {

    private final TrackingWebViewClientReceiver mReceiver;

    public TrackingWebViewClient(TrackingWebViewClientReceiver receiver) {
        mReceiver = receiver;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mReceiver.startLoading();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mReceiver.endLoading();
    }

    // Testing builds talk to servers with self-signed keys, as the web client does.
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (TestingManager.isUnsafeSSLAllowed())
            handler.proceed();
        else
            super.onReceivedSslError(view, handler, error);
    }
}
