/*
 * Content of the overlay window: inflates its layout, turns button and body taps into local
 * broadcasts that FloatieManager handles, and lets the user drag the window by its product icon.
 * Dragging rewrites the window's LayoutParams, asks the window manager to relayout, and broadcasts
 * the new position so it can be saved. The view acts on no task itself; every action leaves as a
 * broadcast.
 */
package com.garvero.timedoctor.widget.floaties;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;

public class FloatieView extends LinearLayout implements View.OnTouchListener
{
    /**
     * Extra keys that carry the new x and y offsets, in pixels, of a FLOATIE_MOVED broadcast.
     */
    public static final String FLOATIE_MOVED_X = "com.garvero.timedoctor.widget.floaties.FLOATIE_MOVED_X";
    public static final String FLOATIE_MOVED_Y = "com.garvero.timedoctor.widget.floaties.FLOATIE_MOVED_Y";
    public static final String FLOATIE_MOVED = "com.garvero.timedoctor.widget.floaties.FLOATIE_MOVED";
    public static final String FLOATIE_TAPPED = "com.garvero.timedoctor.widget.floaties.FLOATIE_TAPPED";
    public static final String TASK_CONTINUED = "com.garvero.timedoctor.widget.floaties.TASK_CONTINUED";
    public static final String TASK_STOPPED = "com.garvero.timedoctor.widget.floaties.TASK_STOPPED";

    ImageView productIconImageView = null;

    ImageButton continueTaskButton = null;

    ImageButton stopTaskButton = null;

    TextView messageTextView = null;

    public FloatieView(Context context) {
        super(context);
        init();
    }

    private void init()
    {
        // Inflating with this view as root adds the layout's children to it, so the lookups below
        // find them.
        inflate(getContext(), R.layout.floatie, this);
        productIconImageView = findViewById(R.id.floatieProductLogoImageView);
        continueTaskButton = findViewById(R.id.floatieContinueTaskButton);
        stopTaskButton = findViewById(R.id.floatieStopTaskButton);
        messageTextView = findViewById(R.id.floatieText);

        continueTaskButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TASK_CONTINUED);
                LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
            }
        });

        stopTaskButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TASK_STOPPED);
                LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
            }
        });

        // Fires for taps on the body outside the buttons, which handle their own clicks.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FLOATIE_TAPPED);
                LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(intent);
            }
        });

        // Only the icon drags the window; since onTouch returns true, touches on the icon are
        // consumed and do not reach the body's click listener.
        productIconImageView.setOnTouchListener(this);
    }

    /**
     * Offset between the finger and the window origin, taken at ACTION_DOWN so the window does not
     * jump to the finger when the drag starts.
     */
    private int xDelta = 0;
    private int yDelta = 0;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        final int X = (int) motionEvent.getRawX();
        final int Y = (int) motionEvent.getRawY();

        // ACTION_MASK strips the pointer index bits so the cases match for any pointer.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                WindowManager.LayoutParams lParams = (WindowManager.LayoutParams) getLayoutParams();
                // Finger at raw (300, 500) with the window at (100, 400) gives deltas (200, 100);
                // moving the finger to (350, 520) then places the window at (150, 420).
                xDelta = X - lParams.x;
                yDelta = Y - lParams.y;
                break;
            case MotionEvent.ACTION_MOVE:
                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
                // These are the WindowManager params this view was added with, so the cast holds
                // only while FloatieManager has the view attached.
                layoutParams.x = X - xDelta;
                layoutParams.y = Y - yDelta;

                Intent informationIntent = new Intent(FLOATIE_MOVED);
                informationIntent.putExtra(FLOATIE_MOVED_X, layoutParams.x);
                informationIntent.putExtra(FLOATIE_MOVED_Y, layoutParams.y);
                // Sent on every move event, so the position is saved at each step of the drag, not
                // only at its end.
                LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).sendBroadcast(informationIntent);

                // Applies the changed x and y to the already attached window.
                FloatieManager.instance().getWindowManager().updateViewLayout(this, getLayoutParams());
                break;
        }
        // Returning true consumes every event, including ACTION_UP, so a drag never ends in a
        // click.
        return true;
    }
}
