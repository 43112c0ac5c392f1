/*
 * Each dialog is built on TimeDoctorActivity.foremostActivity() and is skipped without notice when
 * no activity is in front or it is finishing.
 */
package com.garvero.timedoctor.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorActivity;

/**
 * Message and error dialogs on the activity in front.
 */
public class PopupHelper {

    public static void showGenericMessagePopup(String title, String message) {
        // With no listener, OK only closes the dialog.
        showGenericMessagePopup(title, message, null);
    }

    public static void showGenericMessagePopup(String title, String message, DialogInterface.OnClickListener onOk) {
        TimeDoctorActivity activity = TimeDoctorActivity.foremostActivity();
        if (activity == null || activity.isFinishing())
            return;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(onOk == null)
                .setPositiveButton(activity.getString(R.string.genericOk), onOk)
                .show();
    }

    public static void showErrorPopup(String message) {
        TimeDoctorActivity activity = TimeDoctorActivity.foremostActivity();
        // The activity is needed here to look up the title; the finishing check happens in the
        // method called next.
        if (activity == null)
            return;
        showGenericMessagePopup(activity.getString(R.string.alertError), message);
    }
}
