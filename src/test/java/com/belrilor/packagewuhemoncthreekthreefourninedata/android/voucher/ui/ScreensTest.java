package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.belrilor.android.ui.AccountProvider;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.AccountActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.CreateAccountActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.CreateAccountTest;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.HelpScreenActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.InstallResourceActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.BrowserView;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.AbstractBrowser;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.HtmlItem;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;
import com.belrilor.packagewuhemoncthreekthreefourninedata.stubs.Host;
import com.belrilor.packagewuhemoncthreekthreefourninedata.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Vector;

/** Help, the reader download, finish, relaunch routing, and Exit and Back on each screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Started for each test and stopped in tearDown; restart points the rebuilt application state
     * at it again.
     */
    private StandInServer server;
    /**
     * The security manager in place before setUp, put back in tearDown so the veto on exit does
     * not outlive the test.
     */
    private SecurityManager before;
    /**
     * Number of vetoed exits; it starts at zero in every test because JUnit builds a new instance
     * per test, and it is volatile because the app's threads and timers may exit while the test
     * thread polls it.
     */
    private volatile int exits;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.pointAt(Controller.getController().getApplicationState());
        before = System.getSecurityManager();
        // checkPermission allows everything, so exit is the only call vetoed; checkExit counts
        // before throwing, so the count rises whichever thread called exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits++;
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void tearDown() {
        // Restored before the server stops, so the previous manager is back even if stop throws.
        System.setSecurityManager(before);
        server.stop();
    }

    private static ApplicationState state() {
        return Controller.getController().getApplicationState();
    }

    /** A new process: the Application again, on the stand-in server. */
    private void restart() {
        // Running onCreate again rebuilds start-up as a new process would; pointAt is then
        // repeated on whatever state the controller now holds.
        RuntimeEnvironment.getApplication().onCreate();
        server.pointAt(state());
    }

    /** Starts the app again and brings up the screen it routes to; the splash it starts stays down. */
    private Activity relaunch() throws Exception {
        restart();
        Host.launch();
        Activity routed = Host.next();
        // Drops the intents queued so far, so a later awaitStart or nextIntent waits for an
        // activity the test itself triggers instead of returning at once.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return routed;
    }

    /** Waits for the app to start an activity (some start from threads and timers). */
    private static void awaitStart() throws Exception {
        // At most 250 rounds of 20 ms, about 5 s; on timeout it returns quietly, the caller's
        // assertion fails and nextIntent yields null.
        for (int i = 0; i < 250 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            Host.idle(20);
        }
    }

    private static Intent nextIntent() throws Exception {
        awaitStart();
        // Pops the intent, unlike awaitStart's peek, so each call consumes one start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Activity next() throws Exception {
        awaitStart();
        return Host.next();
    }

    private static void back(Activity screen) {
        // One key-down of Back; if it makes the app exit on the test thread, the SecurityException
        // propagates out of this call.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Chooses Exit in the screen's menu and waits for the exit. */
    private void exitMenu(Class<?> type, Activity screen) throws Exception {
        // Checks the routing first, so a wrong screen fails here rather than as a missing menu
        // item.
        assertEquals(type, screen.getClass());
        // Snapshot of the count, since earlier steps of the same test may already have counted
        // exits.
        int exitsBefore = exits;
        // An in-memory menu that the screen's own onCreateOptionsMenu fills; its first item must
        // be Exit.
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        assertEquals("Exit", menu.getItem(0).getTitle());
        // The exit may be vetoed right here on the test thread; that exception is the expected
        // outcome, so it is swallowed and the counter decides.
        try {
            screen.onOptionsItemSelected(menu.getItem(0));
        } catch (SecurityException exit) {
        }
        // If the exit runs later on another thread, this waits up to about 5 s for the count to
        // move.
        for (int i = 0; i < 250 && exits == exitsBefore; i++) {
            Host.idle(20);
        }
        // Exactly one more exit, and the screen must have finished itself.
        assertEquals(exitsBefore + 1, exits);
        assertTrue(screen.isFinishing());
    }

    /** Asserts the screen's web view shows the raw page. */
    private static void assertPage(Activity screen, int raw) {
        TypedValue value = new TypedValue();
        screen.getResources().getValue(raw, value, true);
        assertEquals("file:///android_" + value.string, shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    private static Activity signIn(Activity account) throws Exception {
        ((EditText) account.findViewById(R.id.email)).setText("reader@example.com");
        ((EditText) account.findViewById(R.id.password)).setText("secret1");
        account.findViewById(R.id.login).performClick();
        return next();
    }

    @Test
    public void helpShowsTheLoginPageAndBackReturnsToSignIn() throws Exception {
        // Help is reached from the sign-in screen that CreateAccountTest opens from the start
        // screen.
        Activity signIn = CreateAccountTest.startAndTap(R.id.signinbutton);
        signIn.findViewById(R.id.help).performClick();
        Activity help = Host.next();
        assertTrue(help instanceof HelpScreenActivity);
        // The help screen's first step holds a BrowserView. Its AbstractBrowser keeps the laid-out
        // content in a private Vector named items, read here by reflection.
        AbstractBrowser browser = ((BrowserView) ((ViewGroup) help.findViewById(R.id.step1)).getChildAt(0)).getBrowser();
        Field items = AbstractBrowser.class.getDeclaredField("items");
        items.setAccessible(true);
        StringBuilder text = new StringBuilder();
        // Layout happens off the test thread, so all item texts are gathered each round until some
        // appears, for up to about 5 s.
        for (int i = 0; i < 250 && text.length() == 0; i++) {
            Host.idle(20);
            for (Object item : (Vector<?>) items.get(browser)) {
                // Null text counts as empty, so items without text add nothing.
                text.append(((HtmlItem) item).text == null ? "" : ((HtmlItem) item).text);
            }
        }
        assertTrue(text.toString(), text.toString().contains("Signing in"));
        // an image named without .png, or with no drawable of its name, is laid out as the placeholder
        browser.setText("<p>Logo <img src=\"logo.gif\"> <img src=\"nologo.png\"></p>");
        // Recounted from zero each round over a snapshot; toArray copies the Vector under its
        // lock, so a layout in progress cannot break the loop.
        int images = 0;
        for (int i = 0; i < 250 && images < 2; i++) {
            Host.idle(20);
            images = 0;
            for (Object item : ((Vector<?>) items.get(browser)).toArray()) {
                // The test counts items of type 1 as images; both tags must yield one.
                images += ((HtmlItem) item).type == 1 ? 1 : 0;
            }
        }
        assertEquals(2, images);

        // Back finishes help and returns to the sign-in screen behind it.
        back(help);
        assertTrue(help.isFinishing());
        assertTrue(Host.next() instanceof AccountActivity);
    }

    @Test
    public void downloadReaderStartsTheDownloadOrTheInstall() throws Exception {
        // from create account: the download service
        Activity account = CreateAccountTest.startAndTap(R.id.signinbutton);
        // Create account, tick the checkbox and submit; that leads to the reader screen showing
        // the step3 page.
        account.findViewById(R.id.create_account_text).performClick();
        Activity create = Host.next();
        create.findViewById(R.id.checkbox).performClick();
        CreateAccountTest.submit(create, "Jane", "Doe", "jane@example.com", "secret1", "secret1");
        Activity reader = Host.next();
        assertPage(reader, R.raw.step3);
        ConnectivityManager network = (ConnectivityManager) reader.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network, the download click only shows a connectivity dialog; the saved
        // NetworkInfo is restored so the second click goes ahead.
        shadowOf(network).setActiveNetworkInfo(null);
        reader.findViewById(R.id.downloadreader).performClick();
        assertTrue(CreateAccountTest.dialogText().contains("Please check your network connectivity"));
        shadowOf(network).setActiveNetworkInfo(connected);
        reader.findViewById(R.id.downloadreader).performClick();
        // Reached through create account, the click starts the download service by class name and
        // closes the reader screen.
        assertEquals("com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.DownloadService",
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(reader.isFinishing());

        // from sign-in: Back reopens sign-in; Download opens the install screen
        reader = signIn(account);
        // The sign-in screen from the start of the test is reused, and signing in there also lands
        // on the reader screen.
        assertTrue(reader instanceof DownloadReaderActivity);
        back(reader);
        assertTrue(reader.isFinishing());
        // Back from a reader screen reached by sign-in reopens sign-in instead of exiting.
        account = next();
        assertTrue(account instanceof AccountActivity);
        reader = signIn(account);
        reader.findViewById(R.id.downloadreader).performClick();
        // Reached through sign-in, download opens the install screen with Launch Service set
        // instead of starting the service.
        Intent install = nextIntent();
        assertEquals(InstallResourceActivity.class.getName(), install.getComponent().getClassName());
        assertTrue(install.getBooleanExtra("Launch Service", false));
    }

    @Test
    public void finishMarksCompletionAndOpensTheReader() throws Exception {
        // The reader app counts as installed with an account, and create account as done, so the
        // launch routes to the finish screen.
        AccountProvider.install("1.0.24", "reader@example.com", "secret1");
        state().setGlobalBoolean("/CreateAccount/Completed", true);
        Host.launch();
        Activity finish = Host.next();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the splash
        assertPage(finish, R.raw.step5);
        finish.findViewById(R.id.finishscreen).performClick();
        // A fresh state loaded from storage proves the completion flag was saved, not only set in
        // memory.
        ApplicationStateImpl saved = new ApplicationStateImpl();
        saved.load();
        assertTrue(saved.getGlobalBoolean("/Application/Completed"));
        Intent reader = nextIntent();
        assertEquals("com.belrilor.android.ui.HomeActivity", reader.getComponent().getClassName());
        // The reader app gets the account plus the default doc id and control string that
        // StartTest sees imported from the config.
        assertEquals("reader@example.com secret1 AK349DATA WUHemOnc3", reader.getStringExtra("username") + " "
            + reader.getStringExtra("userpassword") + " " + reader.getStringExtra("defaultdocid") + " "
            + reader.getStringExtra("controlstring"));
        // The app then exits, possibly from another thread, so the count is polled; exactly one
        // exit is expected.
        for (int i = 0; i < 250 && exits == 0; i++) {
            Host.idle(20);
        }
        assertEquals(1, exits);
    }

    @Test
    public void relaunchRoutesToTheSavedStep() throws Exception {
        // the last saved screen reopens once the splash is gone
        Activity create = CreateAccountTest.startAndTap(R.id.create_account_btn);
        // Submitting from the create-account button saves the reader screen as the last one shown.
        create.findViewById(R.id.checkbox).performClick();
        CreateAccountTest.submit(create, "Jane", "Doe", "jane@example.com", "secret1", "secret1");
        Host.next(); // DownloadReaderActivity, saved as the last screen
        // After restart and launch the splash comes first; next then waits for the saved screen
        // that follows it.
        restart();
        Host.launch();
        Host.next(); // the splash
        assertTrue(next() instanceof DownloadReaderActivity);

        // completed without the reader: its download
        state().setGlobalBoolean("/Application/Completed", true);
        // With the application completed but the reader not installed, the route is still its
        // download; the flag is cleared again afterwards.
        state().save();
        assertTrue(relaunch() instanceof DownloadReaderActivity);
        state().setGlobalBoolean("/Application/Completed", false);
        state().save();

        // the reader installed since: the resource's install, with the stored account
        AccountProvider.install("1.0.24", null, null);
        // With the reader installed but no credentials passed, launch routes to the install
        // screen, whose voucher_email is the account created above.
        restart();
        Host.launch();
        Intent install = nextIntent();
        assertEquals(InstallResourceActivity.class.getName(), install.getComponent().getClassName());
        assertEquals("jane@example.com", install.getStringExtra("voucher_email"));

        // completed: the reader app, then the exit
        state().setGlobalBoolean("/Application/Completed", true);
        // Completion is saved and the reader is installed, so launch opens the reader app and
        // exits on the test thread; the vetoed exit escapes launch.
        state().save();
        restart();
        try {
            Host.launch();
            fail();
        } catch (SecurityException exit) {
            assertEquals(1, exits);
        }
        // The reader app's intent was queued before the exit, so it can still be read.
        assertEquals("com.belrilor.android.ui.HomeActivity", nextIntent().getComponent().getClassName());
    }

    @Test
    public void exitAndBackOnEachScreen() throws Exception {
        // Back from sign-in returns to the start screen, and so does Back from create account.
        Activity account = CreateAccountTest.startAndTap(R.id.signinbutton);
        back(account);
        Activity home = Host.next();
        assertTrue(home instanceof HomeActivity);
        Host.idle(100);
        home.findViewById(R.id.create_account_btn).performClick();
        Activity create = Host.next();
        assertTrue(create instanceof CreateAccountActivity);
        back(create);
        home = Host.next();
        assertTrue(home instanceof HomeActivity);
        // Back on the start screen exits on the test thread, so the veto surfaces here, with the
        // screen already finishing.
        try {
            back(home);
            fail();
        } catch (SecurityException exit) {
            assertTrue(home.isFinishing());
        }

        // completed without the reader, each start opens the reader's download; Back there signs in
        state().setGlobalBoolean("/Application/Completed", true);
        // Each relaunch rebuilds the app and routes by the saved flags; exitMenu then checks the
        // routed screen's type and its Exit item.
        state().save();
        exitMenu(DownloadReaderActivity.class, relaunch());
        // Back from that download screen opens sign-in, whose Exit is checked next.
        back(relaunch());
        exitMenu(AccountActivity.class, Host.next());
        back(relaunch());
        // Help opened from sign-in offers Exit too.
        Host.next().findViewById(R.id.help).performClick();
        exitMenu(HelpScreenActivity.class, Host.next());

        // create account completed: finish, whose Back opens the install screen
        state().setGlobalBoolean("/Application/Completed", false);
        // Create account completed without the application routes to finish; Back there opens the
        // install screen.
        state().setGlobalBoolean("/CreateAccount/Completed", true);
        state().save();
        exitMenu(FinishActivity.class, relaunch());
        back(relaunch());
        exitMenu(InstallResourceActivity.class, Host.next());
    }
}
