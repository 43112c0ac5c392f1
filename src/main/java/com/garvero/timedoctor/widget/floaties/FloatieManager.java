/*
 * Shows a draggable overlay window above other apps while this app is in the background and
 * tracking is in the reminder or overdue status, and hides it otherwise. One instance registers a
 * local receiver: going to the foreground hides the overlay; status and task changes, and going to
 * the background, re-check via toggleFloatie; a move saves the position; and the overlay's buttons
 * forward to TimeDoctorWidgetManager and then hide it. currentFloatingView is the only shared
 * state, non-null exactly while a view is attached, so repeated create and remove calls have no
 * extra effect.
 */
package com.garvero.timedoctor.widget.floaties;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvero.timedoctor.app.TimeDoctorActivity;
import com.garvero.timedoctor.app.TimeDoctorApplication;
import com.garvero.timedoctor.service.managers.NotificationManager;
import com.garvero.timedoctor.service.managers.PreferencesManager;
import com.garvero.timedoctor.service.managers.TaskManager;
import com.garvero.timedoctor.service.managers.TestingManager;
import com.garvero.timedoctor.service.model.ModelConstants;
import com.garvero.timedoctor.widget.TimeDoctorWidgetManager;

public class FloatieManager
{
    private static FloatieManager mInstance = null;

    /**
     * Fallback pixel offsets used when a FLOATIE_MOVED broadcast lacks its coordinate extras.
     */
    public static final int FLOATIE_X_DEFAULT = -24;
    public static final int FLOATIE_Y_DEFAULT = 144;

    /**
     * Non-null only while a view is attached to the window manager.
     */
    private View currentFloatingView = null;

    private FloatieManager()
    {
        super();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TimeDoctorActivity.APPLICATION_WENT_FOREGROUND);
        intentFilter.addAction(TimeDoctorActivity.APPLICATION_WENT_BACKGROUND);
        intentFilter.addAction(FloatieView.FLOATIE_MOVED);
        intentFilter.addAction(FloatieView.FLOATIE_TAPPED);
        intentFilter.addAction(FloatieView.TASK_CONTINUED);
        intentFilter.addAction(FloatieView.TASK_STOPPED);
        intentFilter.addAction(NotificationManager.TRACKING_STATUS_CHANGED);
        intentFilter.addAction(TaskManager.TASK_EXTENDED);
        intentFilter.addAction(TaskManager.TASK_STOPPED);

        LocalBroadcastManager.getInstance(TimeDoctorApplication.context()).registerReceiver(broadcastReceiver, intentFilter);
    }

    public static FloatieManager instance()
    {
        if(mInstance == null)
            mInstance = new FloatieManager();

        return mInstance;
    }

    public static void init()
    {
        instance();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            switch(action) {
                case TimeDoctorActivity.APPLICATION_WENT_FOREGROUND:
                    removeFloatie();
                    break;

                // Each of these re-runs the status check, which either shows or hides the overlay.
                case NotificationManager.TRACKING_STATUS_CHANGED:
                case TaskManager.TASK_STOPPED:
                case TaskManager.TASK_EXTENDED:
                case TimeDoctorActivity.APPLICATION_WENT_BACKGROUND:
                    toggleFloatie();
                    break;

                case FloatieView.FLOATIE_MOVED:
                    // Saved on every drag step, so the next createLayoutParams places a new
                    // overlay where the last one was left.
                    PreferencesManager.setFloatieX(intent.getIntExtra(FloatieView.FLOATIE_MOVED_X, FLOATIE_X_DEFAULT));
                    PreferencesManager.setFloatieY(intent.getIntExtra(FloatieView.FLOATIE_MOVED_Y, FLOATIE_Y_DEFAULT));
                    break;

                case FloatieView.FLOATIE_TAPPED:
                    // Opening an activity also sends the app to the foreground, whose broadcast
                    // calls removeFloatie again; that second call sees a null view and returns.
                    TimeDoctorWidgetManager.instance().onAppActivityInitiatedFromWidget();
                    removeFloatie();
                    break;

                case FloatieView.TASK_CONTINUED:
                    TimeDoctorWidgetManager.instance().onTaskContinuedFromWidget();
                    removeFloatie();
                    break;

                case FloatieView.TASK_STOPPED:
                    TimeDoctorWidgetManager.instance().onTaskStoppedFromWidget();
                    removeFloatie();
                    break;
            }
        }
    };

    private void createFloatie()
    {
        // Without overlay permission on API 23 and up, no window can be added, so it returns.
        if(!isAllowedToShowFloatie())
            return;

        if(!PreferencesManager.getFloatiesOn())
            return;

        // Re-checked here because toggleFloatie is also reached from status broadcasts while the
        // app is visible.
        if(TimeDoctorActivity.isInForeground())
            return;

        // Repeated status broadcasts would otherwise add a second overlay window.
        if(currentFloatingView != null)
            return;

        currentFloatingView = createFloatingView();

        getWindowManager().addView(currentFloatingView, createLayoutParams());
        TestingManager.reportAnalyticEvent("Presented Floating Notification");
    }

    private void removeFloatie()
    {
        if(!isAllowedToShowFloatie())
            return;

        if(currentFloatingView == null)
            return;

        // The view is detached synchronously, so clearing the reference right after keeps it
        // matching the window state.
        getWindowManager().removeViewImmediate(currentFloatingView);
        currentFloatingView = null;
    }

    public boolean isAllowedToShowFloatie()
    {
        // Below API 23 the overlay permission is granted at install, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(getCurrentContext());
        }

        return true;
    }

    public WindowManager getWindowManager()
    {
        return (WindowManager) getCurrentContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private Context getCurrentContext()
    {
        return TimeDoctorApplication.context();
    }

    private View createFloatingView()
    {
        return new FloatieView(getCurrentContext());
    }

    private WindowManager.LayoutParams createLayoutParams()
    {
        int windowType;
        // TYPE_APPLICATION_OVERLAY is required for overlays from API 26; older releases use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and WRAP_CONTENT sizes the
        // window to the view.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With top-left gravity x and y are pixel offsets from the screen's top-left corner, the
        // same frame as the raw touch coordinates used when dragging.
        params.gravity = Gravity.TOP | Gravity.LEFT;

        params.x = PreferencesManager.getFloatieX();
        params.y = PreferencesManager.getFloatieY();
        params.windowAnimations = android.R.style.Animation_Toast;

        return params;
    }

    private void toggleFloatie()
    {
        int notificationStatus = NotificationManager.instance().getTrackingStatus();

        // The floatie is shown only for the reminder and overdue tracking statuses
        if(notificationStatus == ModelConstants.TRACKING_STATUS_OVERDUE
            || notificationStatus == ModelConstants.TRACKING_STATUS_REMINDER) {

            // createFloatie may still decline, for missing permission, floaties turned off, the
            // app in the foreground or a view already shown.
            createFloatie();
        }
        else {
            removeFloatie();
        }
    }
}
