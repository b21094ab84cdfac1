/*
 * Runs the install package's server checks against a StandInServer that is started before each
 * test and stopped after it. These checks cover account, product update, download, free product,
 * subscription, registration, CME, tracking and med-alert count. setUp points the server at the
 * application state of a LibraryController and stores a user name and password there. Tests that
 * need a refused login overwrite the password with "wrong". Outcomes are read from the check
 * objects' error flags and groups, from global keys in ApplicationState, from the TitleManager and
 * DataSource singletons, and from the uploads the server records under a name.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.io.AndroidDataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.act.ActTitleRulesTest;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.CMEUnit;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TrackingManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.ProductInfo;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractDrmManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;
import com.belrilor.packagewuhemoncthreekthreefourninedata.stubs.StandInServer;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L6: the mdp library's server checks against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerChecksTest {
    /**
     * Started anew in each setUp and stopped in tearDown.
     */
    private StandInServer server;
    private LibraryController controller;
    /**
     * Global state that both the tests and the checks read and write, including the stored
     * account.
     */
    private ApplicationState state;

    /** The library's caller hands in the title and DRM managers that the app's Controller leaves out. */
    static class LibraryController extends Controller {
        /**
         * A DRM manager whose unlock and update hooks return false and whose alert drops the
         * message, so no check can unlock or update a product through it.
         */
        final AbstractDrmManager drm = new AbstractDrmManager(this) {
            public void alert(String message) {
            }

            protected boolean unlockProduct(ProductInfo productInfo, Title title) {
                return false;
            }

            protected boolean updateData(ProductInfo productInfo, Title title) {
                return false;
            }

            protected void updateSubscription(ProductInfo productInfo, Title title) {
            }
        };

        /**
         * Returns the singleton, so checks see the same titles that the tests register through
         * ActTitleRulesTest.
         */
        public TitleManager getTitleManager() {
            return TitleManager.getInstance();
        }

        public AbstractDrmManager getDrmManager() {
            return drm;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server must run, and the controller's state must exist, before pointAt hands that
        // state to the server.
        server = StandInServer.start();
        controller = new LibraryController();
        state = controller.getApplicationState();
        server.pointAt(state);
        signIn("secret1");
        // the title manager outlives a test: it lists this test's storage again
        ((AndroidDataSource) DataSource.getInstance()).memoryChanged();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void signIn(String password) {
        // Writes the two global keys that hold the account; changing only the password is enough
        // to get a refused login.
        state.setGlobalString("/RegistrationScreen/User", "reader@example.com");
        state.setGlobalString("/RegistrationScreen/Password", password);
    }

    @Test
    public void accountCheckAcceptsTheStoredAccount() {
        AccountCheck check = new AccountCheck(controller);
        check.run();
        // Passes only if neither the general error nor the account error was set; the Valid flag
        // must then be true.
        assertFalse(check.hasError() || check.hasAccountError());
        assertTrue(state.getGlobalBoolean("/RegistrationScreen/Valid"));
    }

    @Test
    public void accountCheckRefusesAWrongPasswordAndReportsAnUnreachableServer() {
        signIn("wrong");
        final String[] outcome = new String[1];
        AccountCheck check = new AccountCheck(controller);
        // validateAccount takes an accept callback and a refuse callback; the refuse one must run,
        // and it sets the account error but not the general error.
        check.validateAccount(() -> outcome[0] = "accepted", () -> outcome[0] = "refused");
        assertEquals("refused", outcome[0]);
        assertTrue(check.hasAccountError());
        assertFalse(check.hasError());
        assertFalse(state.getGlobalBoolean("/RegistrationScreen/Valid"));

        // With the server stopped, run cannot reach it and reports through the progress tracker's
        // error callback instead of the account error.
        server.stop();
        check.setProgressTracker(new ProgressTrackerAdapter() {
            public void error(String message) {
                outcome[0] = message;
            }
        });
        check.run();
        assertTrue(check.hasError());
        assertTrue(outcome[0], outcome[0].startsWith("Cannot verify the account: "));
    }

    @Test
    public void productUpdateCheckGroupsTheUpdateOfAStoredProduct() throws Exception {
        Title stored = ActTitleRulesTest.register("K2HODATA");
        // The update is looked up for the installed title built through DownloadInfo(stored).
        ProductUpdateCheck check = new ProductUpdateCheck(controller, new DownloadInfo[] {new DownloadInfo(stored)});
        check.run();
        // With the stored product, one group with one item is expected: version 3.0.0 served from
        // "/files/K2HODATA.zip".
        DownloadGroup[] groups = check.getDownloadGroups(false);
        assertEquals(1, groups.length);
        assertEquals("WM Hematology", groups[0].getProductName());
        assertEquals(1, groups[0].getCount());
        DownloadItem item = groups[0].getItem(0);
        assertEquals("3.0.0", item.getVersion().toString());
        assertEquals("/files/K2HODATA.zip", item.getFileName());

        // a product the user hid is left out of the groups
        item.hide();
        // After hide, the same call must return no groups at all.
        assertEquals(0, check.getDownloadGroups(false).length);
    }

    @Test
    public void downloadItemFetchesUnpacksAndRegistersTheProduct() throws Exception {
        // The product is named by the two parts "K2ON" and "DATA", and it is registered afterwards
        // as the title "K2ONDATA".
        DownloadItem item = new DownloadItem(controller, new DownloadInfo("K2ON", "DATA", null, null, null));
        // Fills the item from the server before its size is read for the memory check and before
        // download is called.
        ProductUpdateCheck.retrieveDownloadInfo(controller, item);
        DataSource.getInstance().checkAvailableMemory(item.getDeviceSize(), new String[0]);
        item.download();
        assertFalse(item.getErrorMessage(), item.hasError());
        // After download the title must be registered with the server's version and name, and its
        // notes.txt file must open from the data source.
        Title title = TitleManager.getInstance().getTitle("K2ONDATA");
        assertEquals("3.0.0", title.getVersion());
        assertEquals("WM Oncology", title.getDisplayName());
        assertTrue(DataSource.getInstance().openInputStream(4, "K2ONDATA", "notes.txt") != null);
    }

    @Test
    public void freeProductAndSubscriptionChecksGetNoLicence() {
        FreeProductCheck free = new FreeProductCheck(controller);
        free.run();
        assertFalse(free.hasError());
        assertEquals(0, free.getDownloadGroups(false).length);

        SubscriptionCheck subscription = new SubscriptionCheck(controller);
        subscription.run();
        assertFalse(subscription.hasError());
        assertEquals(0, subscription.getDownloadGroups(false).length);
        // Neither check may leave an unlock code with the DRM manager.
        assertEquals(0, controller.getDrmManager().getUnlockCodes().length);
    }

    @Test
    public void registrationIsRefused() {
        DownloadItem product = new DownloadItem(controller, new DownloadInfo("K2HO", "DATA", null, null, null));
        ProductUpdateCheck.retrieveDownloadInfo(controller, product);
        RegistrationItem registration = new RegistrationItem(controller);
        // With the correct login the serial is rejected, and with a wrong password the status
        // becomes STATUS_INVALID_LOGIN; no unlock code results either way.
        registration.registerFreeProducts(new DownloadItem[] {product});
        assertEquals(RegistrationItem.STATUS_SERIAL_REJECTED, registration.getStatus());
        assertFalse(registration.isRegistered());
        assertNull(registration.getUnlockCode());

        signIn("wrong");
        registration.registerFreeProducts(new DownloadItem[] {product});
        assertEquals(RegistrationItem.STATUS_INVALID_LOGIN, registration.getStatus());
        assertEquals(0, controller.getDrmManager().getUnlockCodes().length);
    }

    @Test
    public void cmeInfoCheckUploadsTheAnswersAndTakesTheSubmittedState() throws Exception {
        // a document id of its own: CME units outlive a test in the title manager
        ActTitleRulesTest.register("K2GFSYNC");
        CMEUnit unit = controller.getCmeManager().getCMEUnit("K2GFSYNC");
        // addAnswer cannot be called from this package, so reflection with setAccessible adds one
        // answer and gives the unit something to submit.
        Method addAnswer = CMEUnit.class.getDeclaredMethod("addAnswer", int.class, int.class, int[].class,
                String.class, boolean.class);
        addAnswer.setAccessible(true);
        addAnswer.invoke(unit, 0, 1, new int[] {2}, null, true);

        CMEInfoCheck check = new CMEInfoCheck(controller);
        check.run();
        assertFalse(check.hasError());
        // Exactly one upload under "CMEResponses" must hold the unit's element; the run also
        // stores customer id "1001" for K000, moves the unit to status 5 and clears
        // needsSubmitting.
        List<String> uploads = server.getUploads("CMEResponses");
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0), uploads.get(0).contains("<unit id=\"K2GFSYNC\" docid=\"K2GFSYNC\">"));
        assertEquals("1001", controller.getProductVar("K000", "CustomerID", null));
        assertEquals(5, unit.getStatus());
        assertFalse(controller.getCmeManager().needsSubmitting());
    }

    @Test
    public void trackingInfoCheckUploadsTheRecords() throws Exception {
        Title title = ActTitleRulesTest.register("K2TSDATA");
        TrackingManager tracking = TitleManager.getInstance().getTrackingManager();
        // One tracked view is enough to make the check upload.
        tracking.trackTopic(title.getTopic("d/aspirin.htm"), new Date());

        TrackingInfoCheck check = new TrackingInfoCheck(controller);
        check.run();
        assertFalse(check.hasError());
        // The records go up once under "OutData", and the tracking manager's records are cleared
        // afterwards.
        List<String> uploads = server.getUploads("OutData");
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0), uploads.get(0).contains("<topicname>Aspirin</topicname>"));
        assertEquals(0, tracking.getXmlRecords().length);
    }

    @Test
    public void medAlertCountCheckStoresTheCount() {
        MedAlertCountCheck check = new MedAlertCountCheck(controller);
        check.run();
        // The count the server returns, 3, is stored under KEY_MEDALERTCOUNT.
        assertEquals(3, state.getGlobalInt(MedAlertCountCheck.KEY_MEDALERTCOUNT));

        // Resetting to 0 shows that the refused run leaves the stored count untouched.
        state.setGlobalInt(MedAlertCountCheck.KEY_MEDALERTCOUNT, 0);
        signIn("wrong");
        check.run();
        assertTrue(check.hasAccountError());
        assertEquals(0, state.getGlobalInt(MedAlertCountCheck.KEY_MEDALERTCOUNT));
    }
}
