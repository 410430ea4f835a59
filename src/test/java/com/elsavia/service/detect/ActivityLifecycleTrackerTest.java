/*
 * Drives ActivityLifecycleTracker with Robolectric activities and a recording Reporter to pin down
 * when it reports. Foreground time must be reported on a timer tick while resumed and once more
 * after pause, with the timer stopped afterwards; collection is reported only for an activity
 * created after READ_PHONE_STATE is granted; and a pause in the same millisecond as resume must
 * report nothing.
 */
package com.elsavia.service.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> reports = new ArrayList<>();
    private final ActivityLifecycleTracker tracker = new ActivityLifecycleTracker(app);

    {
        // The initializer block runs after the field initializers, so tracker already exists; each
        // call is recorded as a string so tests compare plain text.
        tracker.reporter = new Reporter() {
            @Override
            public void reportForegroundTime(long total, long sessionStart, String log) {
                reports.add(total + " " + log);
            }

            @Override
            public void reportCollected(long sessionStartTime, boolean permissionDenied, boolean isFirstRun) {
                reports.add("collected " + permissionDenied + " " + isFirstRun);
            }
        };
    }

    // The tracker times with the real clock, so real time passes before each settlement.
    private void idle(long millis) throws InterruptedException {
        // Sleeping first lets real time advance before the messages due within the given span run;
        // a span of 0 runs only what is already due.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void reportsForegroundTimeOnTickAndAfterPause() throws Exception {
        long interval = tracker.timerHandler.interval;
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().resume();
        // One interval while resumed lets one tick fire, and idle(0) then runs anything that tick
        // made due.
        idle(interval);
        idle(0);
        activity.pause();
        idle(interval);
        idle(interval);
        assertEquals(2, reports.size());
        for (String report : reports) {
            // Each report must be the total, a space, the activity class name, the same total
            // after a colon, another number and a trailing bar; the back-reference forces both
            // totals to match.
            assertTrue(report, report.matches("(\\d+) android\\.app\\.Activity:\\1:\\d+\\|"));
        }
        // Two full intervals after pause must leave exactly the tick report and the pause report,
        // with the timer stopped.
        assertEquals(false, tracker.timerHandler.started);
    }

    @Test
    public void collectsOnlyOncePhoneStateIsGranted() {
        // Without READ_PHONE_STATE, creating and destroying an activity must report nothing.
        Robolectric.buildActivity(Activity.class).create().destroy();
        assertEquals(List.of(), reports);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(Activity.class).create();
        // The first creation after the grant must report permissionDenied false and isFirstRun
        // true, exactly once.
        assertEquals(List.of("collected false true"), reports);
    }

    @Test
    @Config(instrumentedPackages = "com.elsavia.service.detect") // the tracker reads the paused clock
    public void pauseInTheMillisecondOfResumeClosesTheRecord() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().resume();
        activity.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * tracker.timerHandler.interval));
        assertEquals(List.of(), reports);
        assertEquals(false, tracker.timerHandler.started);
    }
}
