/*
 * Launches the app from LoadingActivity against a CloudServer loaded from a state file and an
 * OutletSimulator, both started by Main.start. It then follows each started activity until
 * HomeActivity is reached. The djn.server and djn.esptouch.target properties point the app at
 * those local servers and are set before AppEngine.init. open records every controller so the
 * finally block can tear them all down before the servers stop. next turns the pending start
 * intent into the following screen. show prints the visible texts and saves numbered pictures
 * through draw.
 */
package com.pd.djn.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.smssdk.SMSSDK;

import com.pd.djn.R;
import com.pd.djn.util.CountriesUtils;
import com.pd.engine.AppEngine;
import com.pd.standin.CloudServer;
import com.pd.standin.Main;
import com.pd.standin.OutletSimulator;
import com.pd.testing.StandIns;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: starts the stand-ins from a state file and launches the app at
 * LoadingActivity, following the launcher's path as a person meets it. Each screen's texts are
 * printed and the screen is drawn to target/start/NN-Screen.png. Settings (system properties):
 * state (stubs/state.json), phone (13800000001), code (empty: the code the SMS stand-in sent),
 * country (cn), stored (true: a stored login instead of the first launch).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    /**
     * Numbers the pictures. show pre-increments it, so the first is 01 and a dialog's picture
     * shares its screen's number.
     */
    private int shot;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

    @Test
    public void start() throws Exception {
        OutletSimulator outlets = new OutletSimulator();
        CloudServer cloud = Main.start(CloudServer.load(new File(System.getProperty("state", "stubs/state.json"))), outlets);
        System.setProperty("djn.server", cloud.getBaseUrl());
        System.setProperty("djn.esptouch.target", "127.0.0.1");
        String phone = System.getProperty("phone", "13800000001");
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country decides CountriesUtils' current country. Its element 1 is then used in
        // the stored phone number and in the SMS code lookup.
        shadowOf(tm).setSimCountryIso(System.getProperty("country", "cn"));
        new File("target/start").mkdirs();
        String country = CountriesUtils.getCurrentCountry(RuntimeEnvironment.getApplication())[1];
        try {
            AppEngine.getInstance().init(RuntimeEnvironment.getApplication());
            // Boolean.getBoolean is true only when the property is the text "true", so a first
            // launch is the default.
            if (Boolean.getBoolean("stored")) {
                AppEngine.getInstance().getSetting().setNotFirstFlag();
                // Stored as "+", the country code, "-" and the phone, e.g. "+" + country +
                // "-13800000001".
                AppEngine.getInstance().getSetting().setPhoneNum("+" + country + "-" + phone);
            }
            Activity screen = show(open(Robolectric.buildActivity(LoadingActivity.class)));
            // The update tip is confirmed and the login screen is filled in. Any other screen
            // simply waits, in next, for the activity it starts.
            while (!(screen instanceof HomeActivity)) {
                if (screen instanceof UpdateTipActivity) {
                    screen.findViewById(R.id.btnOk).performClick();
                } else if (screen instanceof LoginByCodeActivity) {
                    if (!logIn((LoginByCodeActivity) screen, country, phone)) {
                        // A refused login ends the run here; the finally block still releases
                        // screens and servers.
                        return;
                    }
                }
                screen = show(next(screen));
            }
            HomeActivity home = (HomeActivity) screen;
            // Lets home load before its first-visit help is closed.
            settle(3000);
            closeHelp(show(home));
            // Switches home to the device page and waits longer before closing its help.
            home.findViewById(R.id.llDevice).performClick();
            settle(8000);
            closeHelp(show(home));
            System.out.println("Reached: " + home.getClass().getSimpleName());
        } finally {
            for (ActivityController<? extends Activity> screen : screens) {
                // Every controller ever opened, already finished ones included, is taken through
                // pause, stop and destroy.
                screen.pause().stop().destroy();
            }
            cloud.stop();
            outlets.stop();
        }
    }

    /** Types the phone, asks for the code, types it (the sent one unless one is given) and logs in. */
    private boolean logIn(LoginByCodeActivity login, String country, String phone) throws Exception {
        ((EditText) login.findViewById(R.id.etPhone)).setText(phone);
        login.findViewById(R.id.btnGetCode).performClick();
        // The wait ends when the SMS code is recorded or when any toast appears, for example an
        // error.
        StandIns.await(() -> SMSSDK.sentCode(country, phone) != null || ShadowToast.getLatestToast() != null);
        String code = System.getProperty("code", "");
        ((EditText) login.findViewById(R.id.etCode)).setText(code.isEmpty() ? SMSSDK.sentCode(country, phone) : code);
        show(login);
        login.findViewById(R.id.btnLogin).performClick();
        settle(1000);
        // No activity started within a second means the login did not go through; the latest toast
        // tells why.
        if (shadowOf(login).peekNextStartedActivity() == null) {
            show(login);
            System.out.println("Stayed on LoginByCodeActivity: " + ShadowToast.getTextOfLatestToast());
            return false;
        }
        return true;
    }

    /** Taps the help shown over a page on its first visit, which closes it. */
    private static void closeHelp(Activity screen) {
        Dialog help = ShadowDialog.getLatestDialog();
        // Only a showing dialog that contains tvHelp is tapped; other dialogs are left open.
        if (help != null && help.isShowing() && help.findViewById(R.id.tvHelp) != null) {
            help.findViewById(R.id.tvHelp).performClick();
        }
    }

    /** Lets the app run for that long. */
    private static void settle(long millis) throws Exception {
        long until = System.currentTimeMillis() + millis;
        // Polls through StandIns.await, the same loop the other waits use, until the wall clock
        // passes the deadline.
        StandIns.await(() -> System.currentTimeMillis() > until);
    }

    private Activity open(ActivityController<? extends Activity> screen) {
        screens.add(screen);
        // setup takes the activity through create, start and resume until it is visible.
        return screen.setup().get();
    }

    private Activity next(Activity from) throws Exception {
        StandIns.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent that peek only looked at, so each start is
        // opened once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The activity class is rebuilt from the intent's component name, and the intent itself is
        // passed so extras reach the screen.
        Activity next = open(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent));
        // the first frame lays the screen out, as a phone does right away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return next;
    }

    /** Prints the screen's texts and draws it, with its dialog if one shows. */
    private Activity show(Activity screen) throws Exception {
        settle(300);
        String name = screen.getClass().getSimpleName();
        View root = screen.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println(name + ":" + texts);
        // The third picture of HomeActivity, for example, is target/start/03-HomeActivity.png.
        draw(root, String.format("target/start/%02d-%s.png", ++shot, name));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            draw(dialog.getWindow().getDecorView(), String.format("target/start/%02d-%s-dialog.png", shot, name));
        }
        return screen;
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not visible is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only text that is not empty and has some part on screen is printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void draw(View view, String path) throws Exception {
        // A view never laid out has width 0. It is measured at exactly 1080 wide and at most 1920
        // tall, so the bitmap gets a real size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
