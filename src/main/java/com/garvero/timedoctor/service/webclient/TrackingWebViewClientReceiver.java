/*
 * Page-load callbacks: TrackingWebViewClient sends start and end, TrackingWebChromeClient sends
 * progress.
 */
package com.garvero.timedoctor.service.webclient;

public interface TrackingWebViewClientReceiver {
    void startLoading();

    void progressUpdated(int progress);

    void endLoading();
}
