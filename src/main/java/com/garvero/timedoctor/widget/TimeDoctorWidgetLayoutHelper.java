/*
 * Builds the home-screen widget's RemoteViews from its width and the app's tracking state.
 * updateView picks a two-cell or four-cell layout by cell count and reads the last tracked task
 * and the tracking status from singletons. It then hands off to one of four state methods, and
 * each one sets the background, task text, click broadcasts and visibility of the optional views,
 * then fills the footer. Clicks send broadcasts back to TimeDoctorWidgetProvider carrying actions
 * from TimeDoctorWidgetConstants, and the finished views are pushed through AppWidgetManager.
 */
package com.garvero.timedoctor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.NotificationManager;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.service.model.ProjectModel;
import com.garvero.timedoctor.service.model.TimeTrackingModel;
import com.garvero.timedoctor.service.model.UserModel;
import com.garvero.timedoctor.service.model.entities.TimeDoctorTask;
import com.garvero.timedoctor.utils.DateTimeHelper;

public class TimeDoctorWidgetLayoutHelper
{
    /**
     * Any width of 250 or less gives fewer than four cells and so the two-cell layout; for
     * example, 250 gives 3 cells and 251 gives 4. The cell count is recomputed by callers that
     * need it.
     */
    public static RemoteViews constructRemoteViews(Context context, int width)
    {
        if (getCellsForSize(width) < TimeDoctorWidgetConstants.LARGE_WIDGET_SIZE) {
            return new RemoteViews(context.getPackageName(), R.layout.widget_layout_2_cells);
        }
        return new RemoteViews(context.getPackageName(), R.layout.widget_layout_4_cells);
    }

    /**
     * widgetSize is a cell count, not the raw size; large widgets get the "worked today" prefix.
     */
    private static String constructTimeWorkedText(int widgetSize, long timeWorked)
    {
        // Resources come from the application context, not from a passed context, so this works
        // from any caller.
        Resources res = TimeDoctorApplication.context().getResources();

        // The two branches differ in the prefix and in the last flag passed to the formatter.
        if (widgetSize >= TimeDoctorWidgetConstants.LARGE_WIDGET_SIZE) {
            return TimeDoctorApplication.context().getResources().getString(R.string.widgetWorkedToday) + " " +
                    DateTimeHelper.formatMsToDetailedString(timeWorked, true, res, false);
        }

        return DateTimeHelper.formatMsToDetailedString(timeWorked, true, res, true);
    }

    /**
     * The request code is always 0, so the pending intents for different buttons are told apart
     * only by their action string. Two buttons given the same action share one broadcast.
     */
    private static PendingIntent getPendingSelfIntent(Context context, String action)
    {
        Intent intent = new Intent(context, TimeDoctorWidgetProvider.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * The width alone picks the layout and the cell count; the same count is passed on so that
     * icons and footer text match the chosen layout.
     */
    public static void updateView(Context context, int width, int height, int appWidgetId)
    {
        RemoteViews updateViews = constructRemoteViews(context, width);
        int widgetSize = getCellsForSize(width);

        if (updateViews != null)
        {
            // The branch depends on whether a last tracked task exists; when there is one, the
            // tracking status then picks one of three states.
            TimeDoctorTask lastTask = TaskManager.instance().getLastTrackedTask();

            if (lastTask != null)
            {
                int status = NotificationManager.instance().getTrackingStatus();

                // statuses 1 and 2 are overdue, 3 is long overdue, anything else is normal or inactive
                if (status == ModelConstants.TRACKING_STATUS_REMINDER || status == ModelConstants.TRACKING_STATUS_OVERDUE) {
                    configureRemoteViewsForOverdueTask(updateViews, context, lastTask, widgetSize);
                }
                else if (status == ModelConstants.TRACKING_STATUS_LONG_OVERDUE) {
                    configureRemoteViewsForLongOverdueTask(updateViews, context, lastTask, widgetSize);
                }
                else {
                    configureRemoteViewsForNormalOrInactiveTask(updateViews, context, lastTask, widgetSize);
                }
            }
            else {
                configureRemoteViewsForNoTask(updateViews, context, widgetSize);
            }

            // setup click handlers for elements that are common
            // to all types of widget layouts
            updateViews.setOnClickPendingIntent(R.id.widgetLogoPartRootLayout,
                    getPendingSelfIntent(context, TimeDoctorWidgetConstants.INTENT_ACTIVATE_APP));

            // Pushing the views replaces the widget's displayed content for this id only.
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.updateAppWidget(appWidgetId, updateViews);
        }
    }

    /**
     * Shows the no-tasks message with up to three lines, and every click opens the app. Task
     * controls, project name and status labels are all hidden.
     */
    private static void configureRemoteViewsForNoTask(RemoteViews updateViews, Context context, int widgetSize)
    {
        updateViews.setInt(R.id.widgetTaskRootLayout, "setBackgroundResource",
                R.drawable.widget_background_shape_top_white);

        updateViews.setTextViewText(R.id.widgetTaskName,
                TimeDoctorApplication.context().getResources().getString(R.string.widgetNoTasksMessage));
        updateViews.setTextColor(R.id.widgetTaskName, context.getResources().getColor(R.color.default_text_color));
        updateViews.setInt(R.id.widgetTaskName, "setMaxLines", 3);

        updateViews.setOnClickPendingIntent(R.id.widgetTaskRootLayout,
                getPendingSelfIntent(context, TimeDoctorWidgetConstants.INTENT_ACTIVATE_APP));
        updateViews.setOnClickPendingIntent(R.id.widgetLogoPartRootLayout,
                getPendingSelfIntent(context, TimeDoctorWidgetConstants.INTENT_ACTIVATE_APP));

        // Each of the four state methods sets the visibility of these same seven views. A view
        // added to the layout needs a visibility decision in all four, or it keeps whatever the
        // layout declares.
        updateViews.setViewVisibility(R.id.widgetStartTaskButton, View.GONE);
        updateViews.setViewVisibility(R.id.widgetCheckBoxButton, View.GONE);
        updateViews.setViewVisibility(R.id.widgetProjectName, View.GONE);

        updateViews.setViewVisibility(R.id.widgetInactiveLabel, View.GONE);
        updateViews.setViewVisibility(R.id.widgetStillWorkingLabel, View.GONE);
        updateViews.setViewVisibility(R.id.widgetRestartTaskButton, View.GONE);
        updateViews.setViewVisibility(R.id.widgetContinueCancelLayout, View.GONE);

        configureWidgetFooter(updateViews, context, widgetSize);
    }

    /**
     * Draws the task row for a task that is not overdue. Running shows a green background, white
     * text and a stop icon; completed shows grey text and hides the start button; otherwise the
     * default look applies. The toggle and complete actions are wired here.
     */
    private static void configureRemoteViewsForNormalOrInactiveTask(
            RemoteViews updateViews, Context context, TimeDoctorTask lastTask, int widgetSize)
    {
        boolean taskCompleted = lastTask.getIsComplete();
        boolean taskIntegrated = lastTask.getIsIntegrated();
        boolean taskRunning = lastTask.getIsRunning();

        // The footer runs first here; it touches only the time-worked and product-name views, so
        // the order against the task views does not matter.
        configureWidgetFooter(updateViews, context, widgetSize);

        updateViews.setViewVisibility(R.id.widgetInactiveLabel, View.GONE);
        updateViews.setViewVisibility(R.id.widgetStillWorkingLabel, View.GONE);
        updateViews.setViewVisibility(R.id.widgetRestartTaskButton, View.GONE);
        updateViews.setViewVisibility(R.id.widgetContinueCancelLayout, View.GONE);

        updateViews.setInt(R.id.widgetTaskRootLayout, "setBackgroundResource",
                taskRunning ? R.drawable.widget_background_shape_top_green : R.drawable.widget_background_shape_top_white);

        updateViews.setOnClickPendingIntent(R.id.widgetTaskRootLayout,
                getPendingSelfIntent(context, TimeDoctorWidgetConstants.INTENT_ACTIVATE_APP));
        updateViews.setOnClickPendingIntent(R.id.widgetLogoPartRootLayout,
                getPendingSelfIntent(context, TimeDoctorWidgetConstants.INTENT_ACTIVATE_APP));

        // INVISIBLE rather than GONE keeps the button's space, so a completed task's row does not
        // shift.
        updateViews.setInt(R.id.widgetStartTaskButton, "setVisibility",
                taskCompleted ? View.INVISIBLE : View.VISIBLE);
        updateViews.setImageViewResource(R.id.widgetStartTaskButton,
                taskRunning ? R.drawable.task_row_icon_stop_task : R.drawable.task_row_icon_start_task);
        updateViews.setOnClickPendingIntent(R.id.widgetStartTaskButton,
                getPendingSelfIntent(context, TimeDoctorWidgetConstants.INTENT_TOGGLE_TASK));
        updateViews.setOnClickPendingIntent(R.id.widgetCheckBoxButton,
                getPendingSelfIntent(context, TimeDoctorWidgetConstants.INTENT_COMPLETE_TASK));

        updateViews.setTextViewText(R.id.widgetTaskName, lastTask.getName());
        updateViews.setInt(R.id.widgetTaskName, "setMaxLines", 2);
        // Running takes priority over completed, so a task flagged both is drawn white.
        updateViews.setTextColor(R.id.widgetTaskName, taskRunning ? Color.WHITE : taskCompleted ? Color.GRAY :
                context.getResources().getColor(R.color.default_text_color));
        updateViews.setViewVisibility(R.id.widgetCheckBoxButton, View.VISIBLE);

        String projectName = ProjectModel.instance().getProjectNameByDbId(lastTask.getProjectId());
        // A null project name hides the label; any non-null name, even an empty one, is shown.
        if (projectName != null)
        {
            updateViews.setViewVisibility(R.id.widgetProjectName, View.VISIBLE);
            updateViews.setTextViewText(R.id.widgetProjectName, projectName);
            updateViews.setTextColor(R.id.widgetProjectName, taskRunning ? Color.WHITE : taskCompleted ? Color.GRAY :
                    context.getResources().getColor(R.color.default_text_color));
        }
        else{
            updateViews.setViewVisibility(R.id.widgetProjectName, View.GONE);
        }

        // Integrated tasks show a link icon instead of a checkbox: white when running, dark
        // otherwise, in the small variant below four cells.
        if (taskIntegrated)
        {
            // Small variants are for the two-cell layout.
            int linkWhiteImageRes = widgetSize >= TimeDoctorWidgetConstants.LARGE_WIDGET_SIZE ?
                    R.drawable.integrations_icon_link_white :
                    R.drawable.integrations_icon_link_white_small;
            int linkDarkImageRes = widgetSize >= TimeDoctorWidgetConstants.LARGE_WIDGET_SIZE ?
                    R.drawable.integrations_icon_link_dark :
                    R.drawable.integrations_icon_link_dark_small;

            updateViews.setImageViewResource(R.id.widgetCheckBoxButton,
                    taskRunning ? linkWhiteImageRes : linkDarkImageRes);
        }
        else{
            int defaultCheckRes = widgetSize >= TimeDoctorWidgetConstants.LARGE_WIDGET_SIZE ? R.drawable.task_row_checkbox_default :
                    R.drawable.task_row_checkbox_default_small;
            int timingCheckRes = widgetSize >= TimeDoctorWidgetConstants.LARGE_WIDGET_SIZE ? R.drawable.task_row_checkbox_timing :
                    R.drawable.task_row_checkbox_timing_small;
            int completedCheckRes = widgetSize >= TimeDoctorWidgetConstants.LARGE_WIDGET_SIZE ? R.drawable.task_row_checkbox_checked:
                    R.drawable.task_row_checkbox_checked_small;

            // Same priority as the text colour: the timing icon when running, otherwise the
            // checked icon when completed, otherwise the default checkbox.
            updateViews.setImageViewResource(R.id.widgetCheckBoxButton,
                    taskRunning ? timingCheckRes : taskCompleted ? completedCheckRes : defaultCheckRes);
        }
    }

    /**
     * Keeps the task name but hides the task controls and project, and shows the still-working
     * label and the continue/cancel layout. Continue and stop broadcast their own actions.
     */
    private static void configureRemoteViewsForOverdueTask(RemoteViews updateViews, Context context, TimeDoctorTask lastTask, int widgetSize)
    {
        updateViews.setInt(R.id.widgetTaskRootLayout, "setBackgroundResource",
                R.drawable.widget_background_shape_top_white);

        updateViews.setOnClickPendingIntent(R.id.widgetTaskRootLayout,
                getPendingSelfIntent(context, TimeDoctorWidgetConstants.INTENT_ACTIVATE_APP));
        updateViews.setOnClickPendingIntent(R.id.widgetLogoPartRootLayout,
                getPendingSelfIntent(context, TimeDoctorWidgetConstants.INTENT_ACTIVATE_APP));

        updateViews.setOnClickPendingIntent(R.id.widgetContinueTaskButton,
                getPendingSelfIntent(context, TimeDoctorWidgetConstants.INTENT_CONTINUE_TASK));
        updateViews.setOnClickPendingIntent(R.id.widgetStopTaskButton,
                getPendingSelfIntent(context, TimeDoctorWidgetConstants.INTENT_STOP_TASK));

        updateViews.setTextViewText(R.id.widgetTaskName, lastTask.getName());
        updateViews.setTextColor(R.id.widgetTaskName, context.getResources().getColor(R.color.default_text_color));

        updateViews.setViewVisibility(R.id.widgetStartTaskButton, View.GONE);
        updateViews.setViewVisibility(R.id.widgetCheckBoxButton, View.GONE);
        updateViews.setViewVisibility(R.id.widgetProjectName, View.GONE);

        updateViews.setViewVisibility(R.id.widgetInactiveLabel, View.GONE);
        updateViews.setViewVisibility(R.id.widgetRestartTaskButton, View.GONE);
        // Visibility of the continue and stop buttons themselves is not set here, only that of
        // their layout.
        updateViews.setViewVisibility(R.id.widgetContinueCancelLayout, View.VISIBLE);
        updateViews.setViewVisibility(R.id.widgetStillWorkingLabel, View.VISIBLE);

        configureWidgetFooter(updateViews, context, widgetSize);
    }

    /**
     * Long overdue: the task name is replaced by the stopped message and only the restart button is
     * offered.
     */
    private static void configureRemoteViewsForLongOverdueTask(RemoteViews updateViews, Context context, TimeDoctorTask lastTask, int widgetSize)
    {
        // Unlike the normal state, the background stays white regardless of whether the task runs.
        updateViews.setInt(R.id.widgetTaskRootLayout, "setBackgroundResource",
                R.drawable.widget_background_shape_top_white);

        updateViews.setOnClickPendingIntent(R.id.widgetTaskRootLayout,
                getPendingSelfIntent(context, TimeDoctorWidgetConstants.INTENT_ACTIVATE_APP));
        updateViews.setOnClickPendingIntent(R.id.widgetLogoPartRootLayout,
                getPendingSelfIntent(context, TimeDoctorWidgetConstants.INTENT_ACTIVATE_APP));

        updateViews.setOnClickPendingIntent(R.id.widgetRestartTaskButton,
                getPendingSelfIntent(context, TimeDoctorWidgetConstants.INTENT_RESTART_TASK));

        // The task's own name is not shown; lastTask is not read in this method.
        updateViews.setTextViewText(R.id.widgetTaskName,
                TimeDoctorApplication.context().getResources().getString(R.string.widgetTimeTrackingStopped));
        updateViews.setTextColor(R.id.widgetTaskName, context.getResources().getColor(R.color.default_text_color));

        updateViews.setViewVisibility(R.id.widgetStartTaskButton, View.GONE);
        updateViews.setViewVisibility(R.id.widgetCheckBoxButton, View.GONE);
        updateViews.setViewVisibility(R.id.widgetProjectName, View.GONE);

        // The inactive label and restart button are the only state views left visible here.
        updateViews.setViewVisibility(R.id.widgetInactiveLabel, View.VISIBLE);
        updateViews.setViewVisibility(R.id.widgetRestartTaskButton, View.VISIBLE);
        updateViews.setViewVisibility(R.id.widgetContinueCancelLayout, View.GONE);
        updateViews.setViewVisibility(R.id.widgetStillWorkingLabel, View.GONE);

        configureWidgetFooter(updateViews, context, widgetSize);
    }

    /**
     * Called last or first by every state method, so the footer always reflects login state and
     * today's total at each update.
     */
    private static void configureWidgetFooter(RemoteViews updateViews, Context context, int widgetSize)
    {
        // count user worked timer
        if (UserModel.instance().isLoggedIn()) {
            // Not logged in hides the timer with INVISIBLE, which keeps its space.
            updateViews.setViewVisibility(R.id.widgetTimeWorked, View.VISIBLE);
            updateViews.setTextViewText(R.id.widgetTimeWorked,
                    constructTimeWorkedText(widgetSize, TimeTrackingModel.instance().getTotalTimeForToday()));
        } else {
            updateViews.setViewVisibility(R.id.widgetTimeWorked, View.INVISIBLE);
        }

        // configure 'TimeDoctor' label
        boolean showProductName = widgetSize >= TimeDoctorWidgetConstants.LARGE_WIDGET_SIZE || !UserModel.instance().isLoggedIn();
        // The product name is hidden only on a layout under four cells while logged in; large or
        // logged-out widgets show it.
        updateViews.setViewVisibility(R.id.widgetProductName, showProductName ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Maps a size to the largest k whose threshold 70k − 30 is below it, never less than 1. For
     * example, 110 gives 1 (the loop never runs), 111 gives 2, 250 gives 3 (n stops at 4 since 250
     * is not below 250), and 251 gives 4.
     */
    private static int getCellsForSize(int size)
    {
        int n = 2;
        // Thresholds grow by 70 per cell from 110, so the loop ends for any finite int and a zero
        // or negative size returns 1.
        while ((70 * n - 30) < size) {
            ++n;
        }
        return n - 1;
    }
}
