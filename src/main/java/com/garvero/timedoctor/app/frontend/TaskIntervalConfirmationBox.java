/*
 * Inflates a notice that, on each manual-time broadcast, fills in the duration carried by the
 * broadcast and sets itself visible; nothing in this class hides it again. setIsAutomatic switches
 * that listening on or off.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.utils.DateTimeHelper;

/**
 * Confirms manual time that has just been added, with its duration.
 */
public class TaskIntervalConfirmationBox extends LinearLayout {

    private final TextView mText;

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the duration extra shows a duration of 0.
            long duration = intent.getLongExtra(TimeTrackingModel.TASK_DURATION, 0);
            mText.setText(getResources().getString(R.string.taskIntervalConfirmation,
                    DateTimeHelper.formatMsToDetailedString(duration, false, getResources(), false)));
            setVisibility(VISIBLE);
        }
    };

    public TaskIntervalConfirmationBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.task_interval_confirmation_box, this);
        // mText is final, so it has to be looked up here, after the child layout has been inflated
        // into this view.
        mText = (TextView) findViewById(R.id.taskIntervalConfirmationText);
    }

    public void setIsAutomatic(boolean isAutomatic) {
        // True starts listening for manually added time and false stops; the same receiver object
        // is used both ways so the unregister matches the earlier register.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(TimeDoctorApplication.context());
        if (isAutomatic)
            manager.registerReceiver(broadcastReceiver, new IntentFilter(TimeTrackingModel.TIME_ADDED_MANUALLY));
        else
            manager.unregisterReceiver(broadcastReceiver);
    }
}
