/*
 * Both methods do nothing when TimeDoctorActivity.foremostActivity() is null, and they get the
 * input method service from that activity.
 */
package com.garvero.timedoctor.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garvero.timedoctor.app.TimeDoctorActivity;

/**
 * Shows and hides the soft keyboard of the activity in front.
 */
public class KeyboardHelper {

    public static void dismissKeyboard() {
        TimeDoctorActivity activity = TimeDoctorActivity.foremostActivity();
        if (activity == null)
            return;
        View focus = activity.getCurrentFocus();
        // The decor view supplies a window token when nothing has focus, so hiding still works.
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        inputMethodManager(activity).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void openKeyboard() {
        TimeDoctorActivity activity = TimeDoctorActivity.foremostActivity();
        if (activity == null)
            return;
        // This toggles, so calling it while the keyboard is already up hides it; SHOW_FORCED keeps
        // a keyboard it opens up until it is hidden explicitly.
        inputMethodManager(activity).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private static InputMethodManager inputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
