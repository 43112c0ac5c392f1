/*
 * Callback that takes an ImageDownloader's fetched bytes on its background thread.
 */
package com.garvero.timedoctor.service.webclient;

public interface ImageDownloaderReceiver {
    void receiveImageBytes(byte[] data);
}
