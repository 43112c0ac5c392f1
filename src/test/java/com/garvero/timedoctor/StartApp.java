package com.garvero.timedoctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Starts the app in Robolectric, its host here, doing the host's part and no more: it starts the
 * manifest's launcher activity, then each service and activity that the app asks the system for,
 * runs the main looper, and prints the screen in front.
 *
 * Run: mvn -B test -Dtest=StartApp [-Dstart.server=localhost:8443]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private final java.util.Map<Activity, Intent> mRequests = new java.util.HashMap<>();

    @Test
    public void run() throws Exception {
        TestSupport.resetSingletons();
        String server = System.getProperty("start.server");
        if (server != null)
            com.garvero.timedoctor.service.managers.PreferencesManager.setLastUsedServer(server);
        System.out.println(screen(start()));
    }

    /** Starts the launcher activity and whatever it sets going; returns the activity in front. */
    public Activity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch(launcher);
        return settle();
    }

    /** Runs the main looper and starts what the app asked for until nothing more is asked. */
    public Activity settle() throws Exception {
        for (int quietRounds = 0; quietRounds < 5; quietRounds = step() ? 0 : quietRounds + 1)
            Thread.sleep(20);
        return front() == null ? null : front().get();
    }

    /** Settles until the condition holds for the activity in front, for 30 seconds at most. */
    public Activity settleUntil(Predicate<Activity> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (front() == null || !condition.test(front().get())) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out on " + screen(front() == null ? null : front().get()));
            if (!step())
                Thread.sleep(20);
        }
        return front().get();
    }

    /** The user leaves the app: the activity in front is paused and stopped. */
    public void background() throws Exception {
        front().pause().stop();
        Thread.sleep(150);
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        settle();
    }

    /** The user comes back to the activity in front. */
    public Activity foreground() throws Exception {
        front().restart().resume();
        return settle();
    }

    /** Intents for other apps, such as the browser, which are not started here. */
    public final List<Intent> externalIntents = new ArrayList<>();

    // One round: the main looper, then the first service, activity or finish the app asked for.
    private boolean step() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedService();
        if (next != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            Robolectric.buildService(service, next).create().startCommand(0, 1);
            return true;
        }
        next = nextStartedActivity();
        if (next != null) {
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName()))
                externalIntents.add(next);
            else
                launch(next);
            return true;
        }
        if (front() != null && front().get().isFinishing()) {
            finishFront();
            return true;
        }
        return false;
    }

    private Intent nextStartedActivity() {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            Intent next = shadowOf(mActivities.get(i).get()).getNextStartedActivity();
            if (next != null)
                return next;
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private ActivityController<? extends Activity> front() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
    }

    private void launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // CLEAR_TOP: the activities above an earlier one of this class, and that one, go away.
        for (int i = 0; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i < mActivities.size(); i++) {
            if (mActivities.get(i).get().getClass() == activity) {
                while (mActivities.size() > i)
                    destroy(mActivities.remove(mActivities.size() - 1));
            }
        }
        ActivityController<? extends Activity> previous = front();
        if (previous != null && !previous.get().isFinishing())
            previous.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        if (previous != null && !previous.get().isFinishing())
            previous.stop();
        mActivities.add(controller);
        mRequests.put(controller.get(), intent);
    }

    private void finishFront() {
        ActivityController<? extends Activity> finishedController = mActivities.remove(mActivities.size() - 1);
        Activity finished = finishedController.get();
        destroy(finishedController);
        if (front() == null)
            return;
        try {
            // The result goes back to the activity that asked for it, as the system does.
            shadowOf(front().get()).receiveResult(mRequests.get(finished), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        } catch (RuntimeException notStartedForResult) {
        }
        front().restart().resume();
    }

    private static void destroy(ActivityController<? extends Activity> controller) {
        if (controller.get().isDestroyed())
            return;
        controller.pause().stop().destroy();
    }

    /** The activity in front and the texts it shows. */
    public static String screen(Activity activity) {
        if (activity == null)
            return "(no activity)";
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append(" [").append(activity.getTitle()).append("]");
        collectTexts(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectTexts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
