/*
 * Checks that a first start, with the app's static state reset, brings the onboarding activity to
 * the front with the "Track your time" text on it.
 */
package com.garvero.timedoctor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garvero.timedoctor.app.frontend.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunReachesTheOnboardingScreen() throws Exception {
        TestSupport.resetSingletons();
        Activity front = new StartApp().start();

        // The screen text is the failure message, so a wrong activity reports what it showed.
        assertTrue(StartApp.screen(front), front instanceof OnboardingActivity);
        assertTrue(StartApp.screen(front).contains("Track your time"));
    }
}
