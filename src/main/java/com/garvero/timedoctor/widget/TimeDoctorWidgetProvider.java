/*
 * Receives the system's widget lifecycle callbacks and the widget's own button broadcasts and
 * forwards all of them to TimeDoctorWidgetManager. Enabling and disabling start or cancel the
 * minute update alarm, update and resize callbacks redraw, and the action switch maps each widget
 * button to one manager handler.
 */
package com.garvero.timedoctor.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garvero.timedoctor.app.TimeDoctorApplication;

public class TimeDoctorWidgetProvider extends AppWidgetProvider
{
    @Override
    public void onEnabled(Context context)
    {
        // Called when the first widget is placed, so the active-widget check passes and the alarm
        // is scheduled.
        TimeDoctorWidgetManager.instance().startWidgetUpdateService(TimeDoctorApplication.context(), true);
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context)
    {
        TimeDoctorWidgetManager.instance().stopWidgetUpdateService(TimeDoctorApplication.context());
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // Ignores the given ids and redraws every placed widget.
        TimeDoctorWidgetManager.instance().updateAllWidgets(TimeDoctorApplication.context());
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
    {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // Rebuilds the views for the new minimum width first, then updateWidget fills them with
        // current data for the same width and height.
        appWidgetManager.updateAppWidget(appWidgetId, TimeDoctorWidgetLayoutHelper.constructRemoteViews(context, options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)));
        TimeDoctorWidgetManager.instance().updateWidget(context, appWidgetId, appWidgetManager);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Calling super first keeps the standard dispatch to onUpdate, onEnabled and the other
        // callbacks; actions with no case below are ignored.
        super.onReceive(context, intent);

        String action = intent.getAction();

        switch(action) {
            case TimeDoctorWidgetConstants.INTENT_ACTIVATE_APP:
                TimeDoctorWidgetManager.instance().onAppActivityInitiatedFromWidget();
                break;
            case TimeDoctorWidgetConstants.INTENT_COMPLETE_TASK:
                TimeDoctorWidgetManager.instance().onTaskCompletedFromWidget();
                break;
            case TimeDoctorWidgetConstants.INTENT_TOGGLE_TASK:
                TimeDoctorWidgetManager.instance().onTaskToggledFromWidget();
                break;
            case TimeDoctorWidgetConstants.INTENT_CONTINUE_TASK:
                TimeDoctorWidgetManager.instance().onTaskContinuedFromWidget();
                break;
            case TimeDoctorWidgetConstants.INTENT_STOP_TASK:
                TimeDoctorWidgetManager.instance().onTaskStoppedFromWidget();
                break;
            case TimeDoctorWidgetConstants.INTENT_RESTART_TASK:
                TimeDoctorWidgetManager.instance().onTaskRestartedFromWidget();
                break;
        }
    }
}
