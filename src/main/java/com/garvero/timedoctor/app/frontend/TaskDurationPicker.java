/*
 * Builds an AlertDialog with two number pickers, hours 0 to 23 and minutes 0 to 59, and reports
 * the chosen pair to the listener when OK is pressed. The dialog is returned whether or not it is
 * shown, so a caller can show it later or keep a handle to dismiss it.
 */
package com.garvero.timedoctor.app.frontend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.garvero.timedoctor.R;

import net.simonvt.numberpicker.NumberPicker;

/**
 * A dialog for picking a duration in hours and minutes.
 */
public class TaskDurationPicker {

    public interface OnTaskDurationAcceptedListener {
        void onTaskDurationAccepted(int hours, int minutes);
    }

    /**
     * A null title gives the default one. With show the dialog is shown at once. OK with a
     * duration of zero leaves the duration as it was.
     */
    public static AlertDialog createTimePickerAlert(Context context, int hours, int minutes,
                                                    final OnTaskDurationAcceptedListener listener, String title, boolean show) {
        View content = LayoutInflater.from(context).inflate(R.layout.task_duration_picker, null);
        final NumberPicker hoursPicker = (NumberPicker) content.findViewById(R.id.timeDialogNumberPickerHours);
        final NumberPicker minutesPicker = (NumberPicker) content.findViewById(R.id.timeDialogNumberPickerMinutes);
        hoursPicker.setMinValue(0);
        // Hours stop at 23, so a duration of a day or more cannot be picked here.
        hoursPicker.setMaxValue(23);
        // The starting values come from the caller; for example 1 and 30 open the dialog at 1 hour
        // 30 minutes.
        hoursPicker.setValue(hours);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        minutesPicker.setValue(minutes);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title != null ? title : context.getString(R.string.taskDetailsSetDuration))
                .setView(content)
                .setPositiveButton(R.string.genericOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Example: 0 hours 0 minutes does not call the listener, while 0 hours 5
                        // minutes calls it with (0, 5); Cancel never calls it.
                        if (hoursPicker.getValue() > 0 || minutesPicker.getValue() > 0)
                            listener.onTaskDurationAccepted(hoursPicker.getValue(), minutesPicker.getValue());
                    }
                })
                .setNegativeButton(R.string.genericCancel, null)
                .create();
        // With show false the caller is responsible for showing the dialog.
        if (show)
            dialog.show();
        return dialog;
    }
}
