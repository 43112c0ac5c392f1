/*
 * Fetches the bytes at a URL on a background thread, with 15-second connect and read timeouts, and
 * passes them to an ImageDownloaderReceiver. It does so only when the server answers 200 with a
 * non-empty body. mImageDownloadedOK records whether that happened, so subclasses can act on it
 * once doInBackground returns.
 */
package com.garvero.timedoctor.service.webclient;

import android.os.AsyncTask;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image and hands its bytes to the receiver; subclasses store it in onPostExecute.
 */
public abstract class ImageDownloader extends AsyncTask<Void, Void, Void> {
    /**
     * Written on the background thread and read by subclasses afterwards; it stays false unless
     * the receiver was given the bytes.
     */
    protected boolean mImageDownloadedOK = false;
    protected ImageDownloaderReceiver mImageDownloadReceiver;
    private String mUrl;

    public ImageDownloader(String url, ImageDownloaderReceiver receiver) {
        mUrl = url;
        mImageDownloadReceiver = receiver;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // With a null or empty URL the receiver is never called and the flag stays false.
        if (mUrl == null || mUrl.isEmpty())
            return null;

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // try-with-resources closes the stream before the finally block disconnects the
            // connection.
            try (InputStream in = connection.getInputStream()) {
                byte[] data = IOUtils.toByteArray(in);
                // The status is checked only after the body is read; HttpURLConnection throws when
                // getInputStream is called on an error status, and the catch below handles that.
                if (connection.getResponseCode() == 200 && data.length > 0) {
                    // This runs on the background thread, before the flag is set, so an exception
                    // thrown by the receiver leaves the flag false.
                    mImageDownloadReceiver.receiveImageBytes(data);
                    mImageDownloadedOK = true;
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure ends here, including a bad URL, a timeout or an error from the receiver.
            mImageDownloadedOK = false;
        }
        return null;
    }
}
