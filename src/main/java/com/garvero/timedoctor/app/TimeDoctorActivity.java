/*
 * Base activity for the app's screens that tracks, through static fields shared by every instance,
 * which activity is foremost and whether the app as a whole is in the foreground. onResume records
 * the foremost activity, runs one-time manager setup on the first resume and broadcasts a
 * foreground event. onPause schedules a background event that a resume within 100 ms cancels, so
 * moving between activities sends neither. It also starts and ends analytics sessions, styles the
 * action bar title, passes activity results to the activity manager while handing file chooser
 * results to stored callbacks, and handles the location permission answer.
 */
package com.garvero.timedoctor.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.webkit.ValueCallback;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.garvero.timedoctor.R;
import com.garvero.timedoctor.app.managers.ActivityManager;
import com.garvero.timedoctor.app.managers.LoginManager;
import com.garvero.timedoctor.service.managers.LocationManager;
import com.garvero.timedoctor.service.managers.TestingManager;
import com.garvero.timedoctor.utils.DeviceHelper;
import com.garvero.timedoctor.utils.PopupHelper;

public class TimeDoctorActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public final static String APPLICATION_WENT_BACKGROUND = "APPLICATION_WENT_BACKGROUND";
    public final static String APPLICATION_WENT_FOREGROUND = "APPLICATION_WENT_FOREGROUND";

    /**
     * Set on each resume and not cleared on pause, so it names the last resumed activity.
     */
    private static TimeDoctorActivity mForemostActivity = null;
    /**
     * App-wide foreground flag; it starts false, so the very first resume broadcasts a foreground
     * event.
     */
    private static boolean mIsInForeground = false;
    /**
     * Static, so the setup in onFirstResume runs only for the first activity resumed in the
     * process.
     */
    private static boolean mIsFirstResume = true;
    /**
     * Set by onPause and cleared by the next onResume; the delayed background check fires only if
     * it is still set.
     */
    private static boolean mIsWaitingForActivityResume = false;

    // Receives the file chooser result on Android < 5.0
    private ValueCallback<Uri> mSingleUriValueCallback;

    // Receives the file chooser result on Android >= 5.0
    private ValueCallback<Uri[]> mMultipleUriValueCallback;


    public TimeDoctorActivity() {
        super();

    }

    /**
     * Kept until onActivityResult sees request code 1, which delivers the result to it and clears
     * it.
     */
    public void setSingleUriValueCallback(ValueCallback<Uri> callback) {
        mSingleUriValueCallback = callback;
    }

    public void setMultipleUriValueCallback(ValueCallback<Uri[]> callback) {
        mMultipleUriValueCallback = callback;
    }

    public static TimeDoctorActivity foremostActivity() {
        return mForemostActivity;
    }

    public static boolean isInForeground() {
        return mIsInForeground;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops this activity from every broadcaster's listener list so none keeps a reference to
        // it after destruction.
        TimeDoctorEventBroadcasterBase.unregisterListenerFromAllBroadcasters(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (TestingManager.isAnalyticsEnabled()) {
            FlurryAgent.onStartSession(this, TimeDoctorConstants.FLURRY_API_KEY);
        }

        customizeActionBar();

        // Phones are locked to portrait; on tablets the orientation is left unchanged.
        if (!DeviceHelper.isRunningOnTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (TestingManager.isAnalyticsEnabled()) {
            FlurryAgent.onEndSession(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        notifyAboutGoingToBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mForemostActivity = this;

        if (mIsFirstResume) {
            mIsFirstResume = false;
            // Runs before notifyAboutGoingToForeground, so the login and activity managers are set
            // up before the foreground broadcast goes out.
            onFirstResume();
        }

        notifyAboutGoingToForeground();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the activity manager first; only request code 1 is treated here as
        // a file chooser result.
        ActivityManager.instance().onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            // From Lollipop on the callback takes an array; a cancelled pick or an intent without
            // a data string yields null instead of an array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mMultipleUriValueCallback == null) {
                    return;
                }

                Uri[] results = null;

                if (resultCode == RESULT_OK && data != null) {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }

                mMultipleUriValueCallback.onReceiveValue(results);
                // Cleared after one delivery, so a later result with code 1 hits the null check
                // above and returns.
                mMultipleUriValueCallback = null;

            } else {
                if (mSingleUriValueCallback == null) {
                    return;
                }

                Uri result = null;

                if (resultCode == RESULT_OK && data != null) {
                    result = data.getData();
                }

                mSingleUriValueCallback.onReceiveValue(result);
                mSingleUriValueCallback = null;
            }
        }
    }

    private void notifyAboutGoingToBackground() {
        mIsWaitingForActivityResume = true;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mIsWaitingForActivityResume) {
                    mIsWaitingForActivityResume = false;
                    mIsInForeground = false;

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(APPLICATION_WENT_BACKGROUND));

                    TestingManager.toastMessage("Time Doctor Application has supposedly just went to the Background");
                }
            }
        };

        // Posted on the current thread's looper; if another activity resumes within 100 ms it
        // clears the waiting flag, so a switch between activities sends no background broadcast.
        Handler handler = new Handler();
        handler.postDelayed(runnable, 100);
    }

    private void notifyAboutGoingToForeground() {
        mIsWaitingForActivityResume = false;

        // Only the false-to-true change broadcasts, so resumes while already in the foreground
        // send nothing.
        if (!mIsInForeground) {
            mIsInForeground = true;

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(APPLICATION_WENT_FOREGROUND));

            TestingManager.toastMessage("Time Doctor Application has supposedly just went to the Foreground");
        }
    }

    private void onFirstResume() {
        LoginManager.init();
        ActivityManager.init();
    }

    private void customizeActionBar() {
        // getIdentifier returns 0 when the platform has no such id, and findViewById may still
        // find no view; both cases leave the title untouched.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (actionBarTitleId > 0) {
            TextView title = (TextView) findViewById(actionBarTitleId);
            if (title != null) {
                float textSize = getResources().getDimension(R.dimen.default_action_bar_text_size);
                // The dimension comes back in pixels, hence COMPLEX_UNIT_PX rather than scaled
                // units.
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                title.setTypeface(Typeface.create("HelveticaNeue", Typeface.NORMAL));
                title.setTextColor(getResources().getColor(R.color.actionBarTitleColor));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Location permission request; only the first grant result is checked.
            case 10111: {
                if (grantResults.length <= 0) {
                    return;
                }

                // If request is cancelled, the result arrays are empty.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocationManager.instance().requestLocationUpdates();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // On denial the explanation popup appears only when the system says a
                    // rationale should be shown for fine or coarse location; otherwise nothing
                    // happens.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            PopupHelper.showGenericMessagePopup(getResources().getString(R.string.locationPermissionAlertTitle),
                                                                getResources().getString(R.string.locationPermissionAlertBody));
                    }
                }
                return;
            }
        }
    }
}
