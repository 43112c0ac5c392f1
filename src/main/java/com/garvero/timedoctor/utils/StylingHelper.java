/*
 * Sets a view's opacity from its enabled state: 1 when enabled, 0.4 when disabled.
 */
package com.garvero.timedoctor.utils;

import android.view.View;

public class StylingHelper {

    /**
     * Dims a disabled button.
     */
    public static void updateButtonAppearance(View button) {
        button.setAlpha(button.isEnabled() ? 1f : 0.4f);
    }
}
