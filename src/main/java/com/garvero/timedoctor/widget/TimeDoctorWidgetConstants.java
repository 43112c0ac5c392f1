/*
 * Holds shared widget values: the cell count that selects the large layout and the action strings
 * put on the widget's click broadcasts.
 */
package com.garvero.timedoctor.widget;

public class TimeDoctorWidgetConstants
{
    /**
     * Compared against the cell count from getCellsForSize, so a width above 250 counts as large.
     */
    public static final int LARGE_WIDGET_SIZE = 4;

    public static final String INTENT_ACTIVATE_APP = "com.garvero.timedoctor.widget.INTENT_ACTIVATE_APP";
    public static final String INTENT_TOGGLE_TASK = "com.garvero.timedoctor.widget.INTENT_TOGGLE_TASK";
    public static final String INTENT_COMPLETE_TASK = "com.garvero.timedoctor.widget.INTENT_COMPLETE_TASK";
    public static final String INTENT_CONTINUE_TASK = "com.garvero.timedoctor.widget.INTENT_CONTINUE_TASK";
    public static final String INTENT_RESTART_TASK = "com.garvero.timedoctor.widget.INTENT_RESTART_TASK";
    public static final String INTENT_STOP_TASK = "com.garvero.timedoctor.widget.INTENT_STOP_TASK";
}
