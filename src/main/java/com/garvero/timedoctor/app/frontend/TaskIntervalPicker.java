/*
 * A compound view that lets the user choose either "now" or a custom interval, given as a start
 * date-time kept in UTC plus a duration in milliseconds. Toggling the switch shows or hides the
 * date, time and duration rows, resets the start to the company's current time and the duration to
 * one hour, refreshes the labels and tells the registered listener whether a custom interval is
 * on. Tapping a label opens a date, time or duration dialog seeded from the current values. Each
 * dialog's listener writes back into startDate or duration and redraws the labels.
 */
package com.garvero.timedoctor.app.frontend;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.utils.DateTimeHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/* Picks date and (start time and duration) or (now) */
public class TaskIntervalPicker extends LinearLayout {

    /**
     * Receives true when the now switch is turned off, meaning the user now defines the interval,
     * and false when it is turned back on.
     */
    public interface OnCustomIntervalEnabledListener {
        void onCustomIntervalEnabled(boolean customIntervalEnabed);
    }

    private Switch taskIntervalNowSwitch = null;
    private LinearLayout taskIntervalDateTimeLayout = null;
    private LinearLayout taskIntervalDurationLayout = null;
    private TextView taskIntervalDateLabel = null;
    private TextView taskIntervalTimeLabel = null;
    private TextView taskIntervalDurationLabel = null;

    /**
     * Stays null until the switch is first toggled, yet the label click handlers and
     * displayStartTimeAndDuration read it.
     */
    private Date startDate = null; // in Utc
    /**
     * Milliseconds; like startDate it is first set in the switch handler.
     */
    private Long duration = null;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, which the duration label shows as 01:00.
     */
    private final Integer defaultDuration = 60 * 60 * 1000; //1 hour default value TODO: remove hard coded value

    private OnCustomIntervalEnabledListener onCustomIntervalEnabledListener = null;

    public TaskIntervalPicker(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initComponent();
    }

    public Date getStartDate() {
        return startDate;
    }

    public Long getDuration() {
        return duration;
    }

    /**
     * A custom interval is in use exactly when the now switch is unchecked.
     */
    public boolean isDefiningCustomTime() {
        return !taskIntervalNowSwitch.isChecked();
    }

    public void setOnCustomIntervalEnabledListener(final OnCustomIntervalEnabledListener onCustomIntervalEnabledListener) {
        this.onCustomIntervalEnabledListener = onCustomIntervalEnabledListener;
    }

    private void initComponent() {
        inflate(getContext(), R.layout.task_interval_picker, this);

        this.taskIntervalNowSwitch = (Switch) findViewById(R.id.taskIntervalNowSwitch);
        this.taskIntervalDateTimeLayout = (LinearLayout) findViewById(R.id.taskIntervalDateTimeLayout);
        this.taskIntervalDurationLayout = (LinearLayout) findViewById(R.id.taskIntervalDurationLayout);

        this.taskIntervalDateLabel = (TextView) findViewById(R.id.taskIntervalDateLabel);
        this.taskIntervalTimeLabel = (TextView) findViewById(R.id.taskIntervalTimeLabel);
        this.taskIntervalDurationLabel = (TextView) findViewById(R.id.taskIntervalDurationLabel);

        // Any toggle, in either direction, discards earlier edits by resetting both startDate and
        // duration.
        this.taskIntervalNowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // visibility
                taskIntervalDateTimeLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                taskIntervalDurationLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);

                // startDate && duration
                startDate = UserModel.instance().getActualCompanyTime();
                duration = defaultDuration.longValue();
                displayStartTimeAndDuration();

                if ( onCustomIntervalEnabledListener != null ) {
                    // Negated because a checked switch means "now", so the listener gets true only
                    // when custom fields become visible.
                    onCustomIntervalEnabledListener.onCustomIntervalEnabled(!isChecked);
                }
            }
        });

        // onClick
        taskIntervalDateLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);
                // Setting the zone after the time makes the later get calls compute fields in UTC,
                // so the dialog opens on the UTC date that the label shows.
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));

                DatePickerDialog dpd = new DatePickerDialog(getContext(), dateChangeListener, cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                dpd.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dpd.show();
            }
        });

        // onClick
        taskIntervalTimeLabel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Follows the device's 12 or 24 hour setting for the start time, while the
                // duration dialogs below always use 24 hour mode.
                boolean is24h = DateFormat.is24HourFormat(getContext());

                Calendar cal = Calendar.getInstance();
                cal.setTime(startDate);
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));

                TimePickerDialog tpd = new TimePickerDialog(getContext(), timeChangeListener, cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE), is24h);
                tpd.requestWindowFeature(Window.FEATURE_NO_TITLE);

                tpd.show();
            }
        });

        // onClick
        taskIntervalDurationLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // The duration is read as a time of day from the epoch in UTC, so 5,400,000 ms
                // gives hour 1 and minute 30. A duration of 24 hours or more wraps, since
                // HOUR_OF_DAY stays below 24.
                cal.setTimeInMillis(duration);
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));

                String title = getResources().getString(R.string.taskDetailsSetDuration);

                // From API 21 on, the custom TaskDurationPicker alert is used; older versions fall
                // back to a plain TimePickerDialog that carries the title.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                    TaskDurationPicker.createTimePickerAlert(getContext(), cal.get(Calendar.HOUR_OF_DAY),
                            cal.get(Calendar.MINUTE), durationChangeListener, title, true);
                } else {
                    TimePickerDialog tpd = new TimePickerDialog(getContext(), durationChangeListenerPreLollipop,
                            cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
                    tpd.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    tpd.setTitle(title);

                    tpd.show();
                }
            }
        });
    }

    /**
     * Both labels are formatted in UTC, the same zone the pickers read from, so what the user sees
     * matches the fields the dialogs edit.
     */
    private void displayStartTimeAndDuration() {
        taskIntervalDurationLabel.setText(DateTimeHelper.formatMsToString(duration, "HH:mm"));

        java.text.DateFormat dfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
        dfTime.setTimeZone(TimeZone.getTimeZone("utc"));
        taskIntervalTimeLabel.setText(dfTime.format(startDate));

        java.text.DateFormat dfDate = java.text.DateFormat.getDateInstance();
        dfDate.setTimeZone(TimeZone.getTimeZone("utc"));
        taskIntervalDateLabel.setText(dfDate.format(startDate));
    }

    TaskDurationPicker.OnTaskDurationAcceptedListener durationChangeListener = new TaskDurationPicker.OnTaskDurationAcceptedListener () {

        @Override
        public void onTaskDurationAccepted(int hoursOfDay, int minute) {
            // Int arithmetic then widened: 2 hours 15 minutes gives 7,200,000 + 900,000 =
            // 8,100,000 ms.
            duration = (long) (hoursOfDay * 60 * 60 * 1000 + minute * 60 * 1000);
            displayStartTimeAndDuration();
        }
    };

    TimePickerDialog.OnTimeSetListener durationChangeListenerPreLollipop = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Same conversion as the API 21 listener, so both paths store the same duration for
            // the same hour and minute.
            duration = (long) (hourOfDay * 60 * 60 * 1000 + minute * 60 * 1000);
            displayStartTimeAndDuration();
        }
    };

    TimePickerDialog.OnTimeSetListener timeChangeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar cal = Calendar.getInstance();
            // The zone is set before the time here, so the set calls below change UTC hour and
            // minute while the date, seconds and milliseconds carry over from the old startDate.
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal.setTime(startDate);

            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);

            startDate = cal.getTime();

            displayStartTimeAndDuration();
        }
    };

    DatePickerDialog.OnDateSetListener dateChangeListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Changes only the UTC year, month and day; the time of day carries over. monthOfYear
            // is zero-based, as Calendar.MONTH expects, so it needs no adjustment.
            cal.setTime(startDate);

            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            startDate = cal.getTime();

            displayStartTimeAndDuration();
        }
    };

}
