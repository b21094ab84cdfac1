/*
 * Tests the sign-in screen and the screens that follow it. It covers field checks, a wrong and a
 * right password, the WEBSERVER entry that changes the server address, forgot password, and the
 * serial-number field. A StandInServer is started and pointed at the controller's application
 * state before each test and stopped after it. The static helpers are also used by
 * InstallFlowTest. They reach the sign-in screen through CreateAccountTest.startAndTap, fill and
 * submit it, and poll until the app starts an activity or shows an alert.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;


import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.DownloadReaderActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.R;
import com.belrilor.packagewuhemoncthreekthreefourninedata.stubs.Host;
import com.belrilor.packagewuhemoncthreekthreefourninedata.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in (A4), the server change (A6), forgot password (A8) and the serial-number sign-in (A9). */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {
    private StandInServer server;

    @Before
    public void pointAtTheStandIn() throws Exception {
        server = StandInServer.start();
        server.pointAt(Controller.getController().getApplicationState());
    }

    @After
    public void stopTheStandIn() {
        server.stop();
    }

    /** The app from its launcher, past the splash, to the sign-in screen. */
    static AccountActivity signInScreen() throws Exception {
        // The cast holds only if the sign-in button starts AccountActivity; any other screen
        // throws ClassCastException.
        return (AccountActivity) CreateAccountTest.startAndTap(R.id.signinbutton);
    }

    /** Waits for the next activity the app starts and brings it up. */
    static Activity awaitNext() throws Exception {
        // Uses peek, so the started intent stays queued for Host.next. The loop idles in steps of
        // 25, at most 200 times.
        for (int i = 0; i < 200 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            Host.idle(25);
        }
        return Host.next();
    }

    /** Waits for an alert and returns its text. */
    static String awaitAlert() throws Exception {
        // ShadowAlertDialog keeps the latest alert even after it is dismissed. An alert shown
        // earlier in the same test would end this wait at once and return the old text.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Host.idle(25);
        }
        return Host.visibleText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    /**
     * Does not wait for any result, so callers follow it with awaitNext or awaitAlert.
     */
    static void signIn(Activity account, String email, String password) {
        ((EditText) account.findViewById(R.id.email)).setText(email);
        ((EditText) account.findViewById(R.id.password)).setText(password);
        account.findViewById(R.id.login).performClick();
    }

    @Test
    public void signInChecksTheFieldsThenTheAccount() throws Exception {
        AccountActivity account = signInScreen();
        EditText email = account.findViewById(R.id.email);
        EditText password = account.findViewById(R.id.password);
        // With no serial key received, the serial field is hidden.
        assertEquals(View.GONE, account.findViewById(R.id.serialnumber).getVisibility());
        // Empty fields are refused with errors on the EditTexts: the email is checked before the
        // password.
        signIn(account, "", "");
        assertEquals("A valid Omnio account is required to continue.", String.valueOf(email.getError()));
        signIn(account, "reader@example.com", "");
        assertEquals("A valid password is required to continue.", String.valueOf(password.getError()));
        // A wrong password brings the invalid-account alert, and the screen starts nothing.
        signIn(account, "reader@example.com", "wrong1");
        assertTrue(awaitAlert().contains("Your email address or password is not valid"));
        assertNull(shadowOf(account).peekNextStartedActivity());
        // The right password leads to the reader download, and the sign-in screen finishes.
        signIn(account, "reader@example.com", "secret1");
        assertTrue(awaitNext() instanceof DownloadReaderActivity);
        assertTrue(account.isFinishing());
    }

    @Test
    public void signInWithTheReaderPresentLeadsToInstallResource() throws Exception {
        // With the reader installed, the same sign-in goes to the install step instead.
        com.belrilor.android.ui.AccountProvider.install("1.0.24", null, null);
        AccountActivity account = signInScreen();
        signIn(account, "reader@example.com", "secret1");
        assertTrue(awaitNext() instanceof InstallResourceActivity);
    }

    @Test
    public void webServerTypedAsTheEmailSetsTheServerOfTheNextSignIn() throws Exception {
        // Points the state at a second server and stops that server, so the stored address now
        // names a server that is gone.
        StandInServer gone = StandInServer.start();
        gone.pointAt(Controller.getController().getApplicationState());
        gone.stop();
        AccountActivity account = signInScreen();
        // WEBSERVER as the email opens a dialog whose view is an EditText holding the current
        // address, instead of signing in.
        signIn(account, "WEBSERVER", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText address = (EditText) shadowOf(dialog).getView();
        assertEquals(gone.getAddress(), address.getText().toString());
        // Confirming the live server's address stores it as the KEY_WEBSERVER value. The idle lets
        // that take effect before the check.
        address.setText(server.getAddress());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        assertEquals(server.getAddress(), Controller.getController().getGlobalValue(Controller.KEY_WEBSERVER, null));
        signIn(account, "reader@example.com", "secret1");
        assertTrue(awaitNext() instanceof DownloadReaderActivity);
    }

    @Test
    public void forgotPasswordSendsAReminderAndReturnsWithTheEmail() throws Exception {
        AccountActivity account = signInScreen();
        // The forgot-password link opens its own screen. An email the server does not accept
        // brings the invalid-credentials alert there.
        account.findViewById(R.id.forgot_pwd_text).performClick();
        Activity forgot = Host.next();
        EditText email = forgot.findViewById(R.id.email);
        email.setText("nobody@example.com");
        forgot.findViewById(R.id.send_btn).performClick();
        assertTrue(awaitAlert().contains(Constants.ERROR_MESSAGE_EMAIL_ADDRESS_INVALID_CREDENTIALS));
        email.setText("reader@example.com");
        forgot.findViewById(R.id.send_btn).performClick();
        Activity success = awaitNext();
        assertTrue(success instanceof ForgotPasswordSuccessActivity);
        // The server records each reminder that was sent, and only the accepted email got one.
        assertEquals(Arrays.asList("reader@example.com"), server.getReminders());
        success.findViewById(R.id.send_btn).performClick();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP brings back the sign-in screen below, with the new intent
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Delivers the return intent to the still-open sign-in screen through onNewIntent. That
        // fills the email field from the intent.
        new Instrumentation().callActivityOnNewIntent(account, back);
        assertEquals("reader@example.com", ((EditText) account.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void aReceivedSerialKeyAsksForASerialNumberAndRefusesAnInvalidOne() throws Exception {
        // Marks a serial key as received before the screen opens, so the serial field is shown.
        Controller.getController().setSerialKey(Boolean.TRUE);
        AccountActivity account = signInScreen();
        EditText serial = account.findViewById(R.id.serialnumber);
        assertEquals(View.VISIBLE, serial.getVisibility());
        serial.setText("ABCDE-FGHIJ-KLMNO");
        signIn(account, "reader@example.com", "secret1");
        // This serial is refused with an error set on the serial field.
        assertEquals("A valid Serial Number is required to continue.", String.valueOf(serial.getError()));
        // Even after idling, no activity has been started.
        Host.idle(300);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
