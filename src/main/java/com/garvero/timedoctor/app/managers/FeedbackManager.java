/*
 * Sends the user's feedback text to the server, optionally with a zip of log and database files
 * encoded as Base64. sendFeedback rejects empty text, builds the archive, shows a blocking
 * progress dialog and starts the upload with this object as the listener. receiveApiResponse then
 * shows a result popup, broadcasts success or failure, deletes the archive and dismisses the
 * dialog. The single instance keeps the dialog and the fixed archive path between those two calls.
 */
package com.garvero.timedoctor.app.managers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.LoggingManager;
import com.garvero.timedoctor.service.managers.ServerManager;
import com.garvero.timedoctor.service.webclient.WebClient;
import com.garvero.timedoctor.service.webclient.WebClientConstants;
import com.garvero.timedoctor.service.webclient.WebClientListener;
import com.garvero.timedoctor.utils.IOHelper;
import com.garvero.timedoctor.utils.PopupHelper;
import com.garvero.timedoctor.utils.ZipHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class FeedbackManager implements WebClientListener {

    // Intent strings
    public static final String FEEDBACK_SENT = "com.garvero.timedoctor.managers.FEEDBACK_SENT";
    public static final String FEEDBACK_NOT_SENT = "com.garvero.timedoctor.managers.FEEDBACK_NOT_SENT";
    public static final String FEEDBACK_STATUS = "com.garvero.timedoctor.managers.FEEDBACK_STATUS";

    // UI controls
    private ProgressDialog mProgressDialog = null;

    // Generic convenience variables

    private final Resources mR = TimeDoctorApplication.instance().getApplicationContext().getResources();
    /**
     * Fixed file name in the external cache directory, so each new archive replaces the previous
     * one.
     */
    private final String localDataZipPath = TimeDoctorApplication.context().getExternalCacheDir().getAbsolutePath() + "/localdata-feedback.zip";

    // -- GENERIC ACCESSORS --------------- //

    private static FeedbackManager mInstance;

    public static FeedbackManager instance () {
        if (mInstance == null) {mInstance = new FeedbackManager();}
        return mInstance;
    }

    // -- FEEDBACK METHODS --------------------------------------------------------------------- //

    public void sendFeedback(String feedback, boolean shouldAttachLocalData) {

        // Null or empty text only shows an alert and returns, before any archive, dialog or
        // upload.
        if (feedback == null || feedback.isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TimeDoctorActivity.foremostActivity());
            builder.setTitle(mR.getString(R.string.alertFeedbackEmptyTitle))
                    .setMessage(mR.getString(R.string.alertFeedbackEmptyBody))
                    .setCancelable(false)
                    .setPositiveButton(mR.getString(R.string.genericOk), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        String localDataArchiveBase64 = null;

        // The whole archive is built and read into a Base64 string in memory on the calling thread
        // before the upload starts.
        if (shouldAttachLocalData) {
            File localDataArchive = new File(createLocalDataArchive());
            localDataArchiveBase64 = IOHelper.fileToBase64String(localDataArchive);
        }

        // The indeterminate dialog stays up until receiveApiResponse dismisses it.
        mProgressDialog = ProgressDialog.show(TimeDoctorActivity.foremostActivity(), mR.getString(R.string.progressPleaseWait), mR.getString(R.string.progressSendingFeedback), true);
        WebClient.instance().uploadFeedback(feedback, localDataArchiveBase64, this);
    }

    /**
     * Any stale archive is removed first, then log files and database files are zipped together.
     * addAll appends to the list LoggingManager returns, so that list must be modifiable.
     */
    public String createLocalDataArchive() {
        File zipFile = new File(localDataZipPath);
        if (zipFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            zipFile.delete();
        }
        List<String> filesList = LoggingManager.getLogFilesList();
        filesList.addAll(ServerManager.instance().getDatabaseFilesList());
        ZipHelper.zipFileList(filesList, localDataZipPath);
        return localDataZipPath;
    }

    @Override
    public void receiveApiResponse(HashMap<String, String> requestParams, HashMap<String, String> response, String apiMethod, int status, String errorMessage) {

        if (WebClientConstants.API_UPLOAD_FEEDBACK.equals(apiMethod)) {
            // Only status 2 counts as sent; any other status is shown to the user and carried in
            // the FEEDBACK_STATUS extra.
            if (status == 2) {
                PopupHelper.showGenericMessagePopup(mR.getString(R.string.alertFeedbackSentTitle), mR.getString(R.string.alertFeedbackSentBody));
                notifyListenersAboutFeedbackSent();
            }
            else {
                PopupHelper.showGenericMessagePopup(mR.getString(R.string.alertFeedbackNotSentTitle), mR.getString(R.string.alertFeedbackNotSentBody));
                notifyListenersAboutFeedbackNotSent(status);
            }
        }

        // This cleanup runs for every API response this listener receives, not only feedback
        // uploads.
        File todeleteZipFile = new File(localDataZipPath);
        if (todeleteZipFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            todeleteZipFile.delete();
        }

        dismissProgressIndicator();
    }

    private void dismissProgressIndicator() {
        // Clearing the field after dismissing makes a repeated call do nothing.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    protected void notifyListenersAboutFeedbackSent() {
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(new Intent(FEEDBACK_SENT));
    }

    protected void notifyListenersAboutFeedbackNotSent(int statusCode) {
        Intent broadcastIntent = new Intent(FEEDBACK_NOT_SENT);
        // Receivers read the failing status from the FEEDBACK_STATUS extra.
        broadcastIntent.putExtra(FEEDBACK_STATUS, statusCode);
        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(broadcastIntent);
    }

}
