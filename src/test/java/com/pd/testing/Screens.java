/*
 * Keeps the ActivityControllers a test opens, in order, so screens can be followed from one to the
 * next and all torn down at the end. open runs setup and one short looper step. next waits until a
 * screen has started another, checks the target class and opens it from that intent. home goes
 * from LoadingActivity to HomeActivity. returnTo destroys finished screens and resumes the one
 * returned to.
 */
package com.pd.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pd.djn.ui.activity.HomeActivity;
import com.pd.djn.ui.activity.LoadingActivity;
import com.pd.engine.AppEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The app's screens a test opens, followed as the app starts them and closed at its end. */
public class Screens {

    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    public <T extends Activity> ActivityController<T> open(ActivityController<T> screen) {
        opened.add(screen);
        screen.setup();
        // the first frame lays the screen out, as a phone does right away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return screen;
    }

    /** The screen the given one started, created and shown. */
    public <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) throws Exception {
        // Peeking leaves the intent in place. getNextStartedActivity below then takes it, so a
        // later call to next sees only later starts.
        StandIns.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test if the screen started a different activity.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(Robolectric.buildActivity(screen, intent));
    }

    /** Home, reached through LoadingActivity with the login of StandIns.PHONE stored. */
    public HomeActivity home() throws Exception {
        // Marks the first run as done and stores the phone, so LoadingActivity is expected to go
        // on to Home.
        AppEngine.getInstance().getSetting().setNotFirstFlag();
        AppEngine.getInstance().getSetting().setPhoneNum(StandIns.PHONE);
        LoadingActivity loading = open(Robolectric.buildActivity(LoadingActivity.class)).get();
        return next(loading, HomeActivity.class).get();
    }

    /** Back on that screen, which resumes; the screens that finished close. */
    public void returnTo(Activity screen) {
        // Iterates over a copy so finished controllers can be removed from opened without a
        // ConcurrentModificationException.
        for (ActivityController<?> controller : new ArrayList<ActivityController<?>>(opened)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                opened.remove(controller);
            }
        }
        for (ActivityController<?> controller : opened) {
            if (controller.get() == screen) {
                // Pausing and then resuming runs the screen's onPause and onResume, as when it
                // comes back in front.
                controller.pause().resume();
            }
        }
    }

    public void closeAll() {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
    }
}
