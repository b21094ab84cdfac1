/*
 * Drives the create-account and sign-in screens under Robolectric. Each test runs against its own
 * StandInServer, which is started and pointed at the controller's application state before the
 * test and stopped after it. startAndTap walks from the launcher past the splash to a chosen
 * screen, and SignInFlowTest reuses it. submit fills the five account fields and taps Continue.
 * dialogText reads the top dialog and dismisses it, so the next check sees only a newer one. The
 * tests check that the legal links open their dialogs, and that account creation rejects bad
 * input, needs a network, stores good input and then moves on.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.belrilor.android.ui.AccountProvider;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.DownloadReaderActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.FloatLabel;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.R;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.dialog.LegalDialog;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.dialog.PrivacyGeneralDialog;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;
import com.belrilor.packagewuhemoncthreekthreefourninedata.stubs.Host;
import com.belrilor.packagewuhemoncthreekthreefourninedata.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The create-account screen, and the legal links of the sign-in and create-account screens. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {
    private StandInServer server;

    @Before
    public void pointAtTheStandIn() throws Exception {
        server = StandInServer.start();
        // The shared application state is pointed at the server before the test launches any
        // screen.
        server.pointAt(Controller.getController().getApplicationState());
    }

    @After
    public void stopTheStandIn() {
        // JUnit runs @After whether the test passed or failed, so the server is stopped either
        // way.
        server.stop();
    }

    /** Starts the app, waits for the splash to go, and taps a button of the first screen. */
    public static Activity startAndTap(int button) throws Exception {
        // Host.launch gives the home activity, and Host.next gives the splash that it starts.
        Activity home = Host.launch();
        Activity splash = Host.next();
        // Idles in steps of 100, at most 100 times, until the splash is finishing. It then idles
        // once more, so the home screen is settled before its button is clicked.
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            Host.idle(100);
        }
        Host.idle(100);
        home.findViewById(button).performClick();
        // Returns the activity that the tapped button started.
        return Host.next();
    }

    /** Types the five fields of the create-account screen and taps Continue. */
    public static void submit(Activity screen, String... values) {
        // The ids follow the order of the values, so values[i] goes into fields[i]. Callers must
        // pass at least five values; a sixth value, as in the bad-input rows, is ignored.
        int[] fields = {R.id.firstname_text, R.id.lastname_text, R.id.email_text, R.id.password_text, R.id.password2_text};
        for (int i = 0; i < fields.length; i++) {
            ((FloatLabel) screen.findViewById(fields[i])).getEditText().setText(values[i]);
        }
        screen.findViewById(R.id.buttoncontinue).performClick();
    }

    /** The visible text of the dialog on top, which is then closed. */
    public static String dialogText() {
        // ShadowDialog keeps the latest dialog even after it is closed. A closed dialog gives an
        // empty string, so a later call that finds no newer dialog never returns stale text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = dialog.isShowing() ? Host.visibleText(dialog.getWindow().getDecorView()) : "";
        // Dismissing the dialog here is what makes that empty-string case work for the next call.
        dialog.dismiss();
        return text;
    }

    private static void clickLink(Activity screen, String words) {
        TextView link = (TextView) screen.findViewById(R.id.licencetext);
        Spanned text = (Spanned) link.getText();
        // The position of the words picks out which link in the text is meant. The onClick of the
        // first ClickableSpan over that range is called directly.
        int at = text.toString().indexOf(words);
        text.getSpans(at, at + words.length(), ClickableSpan.class)[0].onClick(link);
    }

    @Test
    public void legalLinksOpenTheirDialogs() throws Exception {
        Activity signIn = startAndTap(R.id.signinbutton);
        // The create-account link on the sign-in screen starts the create-account screen.
        // Host.next fetches that screen while the array below is built, so the same checks run on
        // both screens.
        signIn.findViewById(R.id.create_account_text).performClick();
        for (Activity screen : new Activity[] {signIn, Host.next()}) {
            // The whole text must be exactly the two link names joined by "and". clickLink relies
            // on both phrases being present.
            assertEquals("License Agreement and Privacy Notice", ((TextView) screen.findViewById(R.id.licencetext)).getText().toString());
            clickLink(screen, "License Agreement");
            assertTrue(ShadowDialog.getLatestDialog() instanceof LegalDialog);
            // dialogText also closes this dialog, so the Privacy Notice check sees its own dialog.
            assertTrue(dialogText().contains("License Agreement"));
            clickLink(screen, "Privacy Notice");
            assertTrue(ShadowDialog.getLatestDialog() instanceof PrivacyGeneralDialog);
            assertTrue(dialogText().contains("Privacy Notice"));
        }
    }

    @Test
    public void createAccountChecksItsInputAndStoresIt() throws Exception {
        Activity create = startAndTap(R.id.create_account_btn);
        assertTrue(create instanceof CreateAccountActivity);
        // The licence checkbox is not ticked yet, so even valid input is refused with a prompt to
        // accept the agreement.
        submit(create, "Jane", "Doe", "jane@example.com", "secret1", "secret1");
        assertTrue(dialogText().contains("Please read and accept the License Agreement"));

        // Ticks the checkbox once. It is never clicked again, so it stays ticked for every later
        // submit in this test.
        create.findViewById(R.id.checkbox).performClick();
        // Each row holds five field values, then the phrase the alert must contain. The rows cover
        // one-letter names, an email with no dot after the @, an email with a doubled @, passwords
        // of 5 and 13 characters, and passwords that differ.
        String[][] bad = {
            {"J", "Doe", "jane@example.com", "secret1", "secret1", "we require a name rather than an initial"},
            {"Jane", "D", "jane@example.com", "secret1", "secret1", "we require a name rather than an initial"},
            {"Jane", "Doe", "jane@example", "secret1", "secret1", "The email address format looks unusual"},
            {"Jane", "Doe", "jane@@example.com", "secret1", "secret1", "The email address format looks unusual"},
            {"Jane", "Doe", "jane@example.com", "short", "short", "Password problem!"},
            {"Jane", "Doe", "jane@example.com", "muchtoolong13", "muchtoolong13", "Password problem!"},
            {"Jane", "Doe", "jane@example.com", "secret1", "secret2", "Your password didn't match."},
        };
        for (String[] input : bad) {
            submit(create, input);
            String alert = dialogText();
            // The alert text is the failure message, so a failing row shows which dialog appeared
            // instead.
            assertTrue(alert, alert.contains(input[5]));
        }
        ConnectivityManager network = (ConnectivityManager) create.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the active network info, so it can be restored after the offline check.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        submit(create, "Jane", "Doe", "jane@example.com", "secret1", "secret1");
        assertTrue(dialogText().contains("We can't seem to connect to the server"));
        // With no network, the screen may start no activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // good input: stored, then the reader's download, or with the reader the resource's install
        shadowOf(network).setActiveNetworkInfo(connected);
        submit(create, "Jane", "Doe", "jane@example.com", "secret1", "secret1");
        // The five values are stored as global strings under voucher_ keys. They are joined with
        // spaces here so one assertion compares them all.
        ApplicationState state = Controller.getController().getApplicationState();
        assertEquals("Jane Doe jane@example.com secret1 secret1", state.getGlobalString("voucher_firstname") + " "
            + state.getGlobalString("voucher_lastname") + " " + state.getGlobalString("voucher_email") + " "
            + state.getGlobalString("voucher_password") + " " + state.getGlobalString("voucher_repassword"));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With no reader installed, the next screen is the reader download. An extra tells that
        // screen it was started from account creation.
        assertEquals(DownloadReaderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("launchfromcreateaccount", false));

        // With an AccountProvider installed, the same submit now leads to the install step, which
        // receives the email as an extra.
        AccountProvider.install("1.0.24", null, null);
        submit(create, "Jane", "Doe", "jane@example.com", "secret1", "secret1");
        next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InstallResourceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("jane@example.com", next.getStringExtra("voucher_email"));
    }
}
