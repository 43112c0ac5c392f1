/*
 * A compound button that shows a number next to a time-unit label, inflated from
 * time_interval_button. Each of the three constructors ignores the context it is given, builds on
 * the application context, and then runs init to inflate the layout and cache both labels.
 * setButtonText fills the labels, setWeight sizes the button inside a LinearLayout, and showButton
 * hides or shows it.
 */
package com.garvero.timedoctor.app.frontend;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;

/**
 * Represents time button with number and dimension in time
 */
public class TimeIntervalButton extends LinearLayout {
    private TextView mNumberText;
    private TextView mTimeDimensionText;

    public TimeIntervalButton(Context context) {
        super(TimeDoctorApplication.context());
        init();
    }

    public TimeIntervalButton(Context context, AttributeSet attrs) {
        super(TimeDoctorApplication.context(), attrs);
        init();
    }

    public TimeIntervalButton(Context context, AttributeSet attrs, int defStyle) {
        super(TimeDoctorApplication.context(), attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.time_interval_button, this);

        mNumberText = (TextView) findViewById(R.id.time_button_number_text);
        mTimeDimensionText = (TextView)  findViewById(R.id.time_button_time_dimension_text);
    }

    public void setButtonText(String number, String timeDimension) {
        mNumberText.setText(number);
        mTimeDimensionText.setText(timeDimension);
    }

    /**
     * The id must name a float resource; getValue with resolveRefs true follows references to it.
     * The view must already have LinearLayout.LayoutParams, meaning it has been added to a
     * LinearLayout, or the cast and the weight write fail. Calling setLayoutParams again makes the
     * parent lay out with the new weight.
     */
    public void setWeight(int id) {
        TypedValue outValue = new TypedValue();
        LinearLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        getResources().getValue(id, outValue, true);
        params.weight = outValue.getFloat();
        setLayoutParams(params);
    }

    /**
     * Hiding uses GONE, so a hidden button takes no space and the remaining weighted siblings
     * share the row.
     */
    public void showButton(boolean isShow) {
        if (isShow)
            setVisibility(View.VISIBLE);
        else {
            setVisibility(View.GONE);
        }
    }
}
