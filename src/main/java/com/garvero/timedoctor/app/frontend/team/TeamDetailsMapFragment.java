/*
 * Map fragment that lays a transparent, full-size frame over the map view and tells one listener
 * about each touch press and release. Every event still goes on to the map after the listener
 * call. The listener must be set before the map is first touched.
 */
package com.garvero.timedoctor.app.frontend.team;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class TeamDetailsMapFragment extends SupportMapFragment {

    private OnTouchListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container,
                savedInstanceState);

        // Added as the last child, so it covers the map and sees touches before the map does; the
        // cast assumes the map's root view is a ViewGroup.
        TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
        frameLayout.setBackgroundColor(getResources().getColor(
                android.R.color.transparent));
        ((ViewGroup) layout).addView(frameLayout,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return layout;
    }

    /**
     * dispatchTouchEvent calls mListener with no null check, so a touch before this is set throws
     * NullPointerException.
     */
    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }

    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {

            // Only the first finger down and the final up match; moves, cancels and extra pointers
            // don't notify the listener.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mListener.onTouch();
                    break;

                case MotionEvent.ACTION_UP:
                    mListener.onTouch();
                    break;
            }
            // Passing the event to super keeps the map's own touch handling working.
            return super.dispatchTouchEvent(event);
        }
    }

    public interface OnTouchListener {
        public abstract void onTouch();
    }
}
