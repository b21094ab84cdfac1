/*
 * Follows the steps after sign-in or account creation: the reader download, the install step, and
 * the reader's account flowing into the app. Each test runs against its own StandInServer, set up
 * and torn down as in the other install tests. Robolectric only records service starts. So a test
 * takes each recorded start intent from the application shadow and runs the service itself with
 * buildService, create and startCommand. The sign-in, waiting and alert helpers come from
 * SignInFlowTest.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.belrilor.android.ui.AccountProvider;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.DownloadReaderActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.FloatLabel;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.R;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.ReaderService;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;
import com.belrilor.packagewuhemoncthreekthreefourninedata.stubs.Host;
import com.belrilor.packagewuhemoncthreekthreefourninedata.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.SignInFlowTest.awaitAlert;
import static com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.SignInFlowTest.awaitNext;
import static com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.SignInFlowTest.signIn;
import static com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.SignInFlowTest.signInScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader download (A12), the install step (A13) and the account copy from the reader (A16). */
@RunWith(RobolectricTestRunner.class)
public class InstallFlowTest {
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

    @Test
    public void downloadServiceHandsTheReaderPackageToTheInstaller() throws Exception {
        // No reader is installed, so a correct sign-in leads to the download screen.
        signIn(signInScreen(), "reader@example.com", "secret1");
        Activity download = awaitNext();
        assertTrue(download instanceof DownloadReaderActivity);
        // Tapping download moves on to the install screen and records a start of DownloadService,
        // which is read next.
        download.findViewById(R.id.downloadreader).performClick();
        assertTrue(awaitNext() instanceof InstallResourceActivity);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        // Runs the service by hand with start id 1, because the recorded start never runs it.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        // the installer, given the package, reports back to the service
        Intent status = null;
        // The report arrives asynchronously. So the loop idles in steps of 25, at most 200 times,
        // until another service start is recorded.
        for (int i = 0; i < 200 && status == null; i++) {
            Host.idle(25);
            status = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals(DownloadService.class.getName(), status.getComponent().getClassName());
        // when the installer asks the user to confirm, the service opens its screen
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Sends the status intent back to a newly built service as start id 2. The confirm request
        // is attached as EXTRA_INTENT.
        Robolectric.buildService(DownloadService.class, status.putExtra(Intent.EXTRA_INTENT, confirm)).create().startCommand(0, 2);
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), shown.getAction());
        // A service has no task of its own, so Android requires FLAG_ACTIVITY_NEW_TASK when a
        // service starts an activity.
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void theRefusedSerialRequestSaysTheProductCannotBeInstalled() throws Exception {
        // The reader is installed, so sign-in goes straight to the install screen.
        AccountProvider.install("1.0.24", null, null);
        signIn(signInScreen(), "reader@example.com", "secret1");
        Activity install = awaitNext();
        // Tapping install must end in the cannot-install alert and leave the controller with no
        // serial key.
        install.findViewById(R.id.installRes).performClick();
        assertTrue(awaitAlert().contains("Unable to install the product, please try again later."));
        assertFalse(Controller.getController().isSerialKey());
    }

    @Test
    public void createAccountWithTheReaderHandsTheAccountToItsRegisterSerial() throws Exception {
        AccountProvider.install("1.0.24", null, null);
        Activity home = Host.launch();
        Activity splash = Host.next();
        // This is the same walk past the splash as CreateAccountTest.startAndTap, but in steps of
        // 50 and with no extra idle before the tap.
        for (int i = 0; i < 100 && !splash.isFinishing(); i++) {
            Host.idle(50);
        }
        home.findViewById(R.id.create_account_btn).performClick();
        Activity create = Host.next();
        ((FloatLabel) create.findViewById(R.id.firstname_text)).getEditText().setText("Ann");
        ((FloatLabel) create.findViewById(R.id.lastname_text)).getEditText().setText("Reader");
        ((FloatLabel) create.findViewById(R.id.email_text)).getEditText().setText("ann@example.com");
        ((FloatLabel) create.findViewById(R.id.password_text)).getEditText().setText("secret2");
        ((FloatLabel) create.findViewById(R.id.password2_text)).getEditText().setText("secret2");
        // The licence checkbox must be ticked first, or Continue is refused, as CreateAccountTest
        // checks.
        create.findViewById(R.id.checkbox).performClick();
        create.findViewById(R.id.buttoncontinue).performClick();
        Activity install = Host.next();
        assertTrue(install instanceof InstallResourceActivity);
        // The install tap starts the reader's HomeActivity directly. It asks the reader to
        // register a serial and passes the new account's email and password, together with fixed
        // control and document ids.
        install.findViewById(R.id.installRes).performClick();
        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AccountProvider.PACKAGE + ".HomeActivity", reader.getComponent().getClassName());
        assertEquals("registerSerial", reader.getStringExtra("actiontype"));
        assertEquals("WUHemOnc3", reader.getStringExtra("controlstring"));
        assertEquals("AK349DATA", reader.getStringExtra("defaultdocid"));
        assertEquals("ann@example.com", reader.getStringExtra("voucher_email"));
        assertEquals("secret2", reader.getStringExtra("voucher_password"));
        // After handing over the account, the app marks account creation as completed in global
        // state and finishes the create-account screen.
        assertTrue(Controller.getController().getApplicationState().getGlobalBoolean("/CreateAccount/Completed"));
        assertTrue(create.isFinishing());
    }

    @Test
    public void theReadersAccountIsCopiedWhenNoneIsStored() throws Exception {
        // This time the installed reader also holds an account, given as an email and a password.
        AccountProvider.install("1.0.24", "reader@example.com", "secret1");
        AccountActivity account = signInScreen();
        // The sign-in screen fills both fields from the reader's account.
        assertEquals("reader@example.com", ((EditText) account.findViewById(R.id.email)).getText().toString());
        assertEquals("secret1", ((EditText) account.findViewById(R.id.password)).getText().toString());
        // ReaderService, started by the launcher, copies it too
        ApplicationState state = Controller.getController().getApplicationState();
        // Removes the stored account, so the values checked below can only have come from
        // ReaderService.
        state.removeGlobalKey("/AccountActivity/User");
        state.removeGlobalKey("/AccountActivity/Password");
        // The launcher recorded a start of ReaderService. Running that start copies the reader's
        // account back into the two keys.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ReaderService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(ReaderService.class, start).create().startCommand(0, 1);
        assertEquals("reader@example.com", state.getGlobalString("/AccountActivity/User"));
        assertEquals("secret1", state.getGlobalString("/AccountActivity/Password"));
    }
}
