/*
 * Checks the voucher app's start-up under Robolectric: the splash, the start screen's text, config
 * values in the shared application state, the account dialog, saving and reloading that state, and
 * analytics events. start() launches the app, waits for the splash to close itself and returns the
 * start screen that the other tests act on. The analytics tests null the tracker singleton by
 * reflection first, since a static instance is not rebuilt between tests in the same process.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.dialog.WhyINeedAccountDialog;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;
import com.belrilor.packagewuhemoncthreekthreefourninedata.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start (A1), the config import (A2), the account dialog (A3), the state (A17) and analytics (A19). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Host.launch returns the start screen and Host.next the splash; the clock is read right after
     * launch so the splash's display time can be measured.
     */
    private Activity start() throws Exception {
        Activity home = Host.launch();
        long shown = System.currentTimeMillis();
        Activity splash = Host.next();
        assertTrue(splash instanceof SplashActivity);
        // Polls in 50 ms steps for up to 5 s; the splash must finish within that, yet no sooner
        // than 700 ms.
        while (!splash.isFinishing() && System.currentTimeMillis() - shown < 5000) {
            Host.idle(50);
        }
        assertTrue(splash.isFinishing());
        assertTrue(System.currentTimeMillis() - shown >= 700);
        return home;
    }

    @Test
    public void startDismissesTheSplashAndShowsTheChoice() throws Exception {
        Activity home = start();
        String text = Host.visibleText(home.findViewById(android.R.id.content));
        assertTrue(text, text.contains(VoucherConstants.VOUCHER_LONGNAME));
        assertTrue(text, text.contains("Sign in"));
        assertTrue(text, text.contains("Create an account"));
        assertTrue(text, text.contains("Why do I need an account?"));
        assertTrue(text, text.contains("Powered by"));
    }

    @Test
    public void configValuesReachTheApplicationState() throws Exception {
        start();
        // These four keys come from the imported config; the control string and default doc id are
        // the ones ScreensTest expects the reader app to receive.
        ApplicationState state = Controller.getController().getApplicationState();
        assertEquals("WUHemOnc3", state.getGlobalString("/AccountActivity/ControlString"));
        assertEquals("AK349DATA", state.getGlobalString("/AccountActivity/DefaultDocId"));
        assertEquals("index.htm", state.getGlobalString("/AccountActivity/TopicUrl"));
        assertEquals("0", state.getGlobalString("/AccountActivity/ElementId"));
    }

    @Test
    public void whyDoINeedAnAccountOpensItsDialog() throws Exception {
        Activity home = start();
        home.findViewById(R.id.clickable_text).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WhyINeedAccountDialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void savedStateSurvivesARestart() throws Exception {
        start();
        ApplicationState state = Controller.getController().getApplicationState();
        state.setGlobalString("/LastActivity/Activity", AccountActivityName.NAME);
        state.setGlobalBoolean("/CreateAccount/Completed", true);
        assertTrue(state.save());
        // A new ApplicationStateImpl starts empty and gets the values only after load, which shows
        // they came from storage rather than shared memory.
        ApplicationState restarted = new ApplicationStateImpl();
        assertFalse(restarted.containsGlobalKey("/LastActivity/Activity"));
        restarted.load();
        assertEquals(AccountActivityName.NAME, restarted.getGlobalString("/LastActivity/Activity"));
        assertTrue(restarted.getGlobalBoolean("/CreateAccount/Completed"));
    }

    @Test
    public void theLaunchEventReachesMixpanelOnceTheUserIsKnown() throws Exception {
        // the tracker is one a process: drop the one an earlier test's application made
        Field tracker = AppTracker.class.getDeclaredField("appTracker");
        tracker.setAccessible(true);
        tracker.set(null, null);
        start();
        AppTracker.getInstance().saveUserProfile("reader@example.com");
        // The analytics library queues events in this SQLite database, which may not exist until
        // its first write, hence the exists check.
        File db = RuntimeEnvironment.getApplication().getDatabasePath("mixpanel");
        String events = "";
        // Up to 100 rounds of 50 ms; each round reopens the file read-only and appends every row,
        // so repeats across rounds do not affect contains.
        for (int i = 0; i < 100 && !events.contains("Voucher - Launched"); i++) {
            Host.idle(50);
            if (db.exists()) {
                SQLiteDatabase read = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                try (Cursor rows = read.rawQuery("SELECT data FROM events", null)) {
                    while (rows.moveToNext()) {
                        events += rows.getString(0);
                    }
                }
                read.close();
            }
        }
        assertTrue(events, events.contains("Voucher - Launched"));
        // The launch event must carry the identity passed to saveUserProfile.
        assertTrue(events, events.contains("reader@example.com"));
    }

    @Test
    public void eachSessionLogsItsCloseEvent() throws Exception {
        Field tracker = AppTracker.class.getDeclaredField("appTracker");
        tracker.setAccessible(true);
        // As in the launch test, so this test's events start from a new tracker.
        tracker.set(null, null);
        AppTracker appTracker = AppTracker.getInstance();
        appTracker.applicationDidEnterBackground();
        appTracker.applicationWillEnterForeground();
        appTracker.applicationDidBecomeActive();
        appTracker.applicationDidEnterBackground();
        // The tracker's private event list is read directly; the test expects one App Close for
        // each of the two moves to background.
        Field events = AppTracker.class.getDeclaredField("events");
        events.setAccessible(true);
        int closes = 0;
        for (AppTracker.AppTrackerKeyValuePairs event : (List<AppTracker.AppTrackerKeyValuePairs>) events.get(appTracker)) {
            closes += "App Close".equals(event.getKey()) ? 1 : 0;
        }
        assertEquals(2, closes);
    }

    /**
     * The class name stored under /LastActivity/Activity.
     */
    private interface AccountActivityName {
        String NAME = "com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.AccountActivity";
    }
}
