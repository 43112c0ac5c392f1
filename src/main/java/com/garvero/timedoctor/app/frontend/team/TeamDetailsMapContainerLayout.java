/*
 * A LinearLayout that uses its width constraint for both dimensions, so its height follows its
 * width: an exact width of 300 px gives an exact height of 300 px, making the container square.
 */
package com.garvero.timedoctor.app.frontend.team;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Set the width and height of the map container to square
 */
public class TeamDetailsMapContainerLayout extends LinearLayout {
    public TeamDetailsMapContainerLayout(Context context) {
        super(context);
    }

    public TeamDetailsMapContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TeamDetailsMapContainerLayout(Context context, AttributeSet attrs,
                                     int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming height spec is ignored entirely.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
