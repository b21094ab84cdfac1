/*
 * Builds registration requests for serial numbers, trial product keys and device transfers, sends
 * each to the registration web service, and turns the reply into a status, an unlock code and an
 * optional message URL. Every public entry point builds a query URL from controller settings and
 * DataSource ids, then goes through the private register method, which fetches the reply and hands
 * it to processResult. The status, unlock code and message URL are reset at the start of each
 * request, so after a batch they describe only the last request. The error flag is shared across
 * requests and lets registerFreeProducts stop early.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Title;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleGroup;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.WebConnector;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.SerialNumber;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.UnlockCode;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ProgressTracker;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.StringParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 *  Class which progressively registers a list of serial numbers against the
 *  registration web service.
 */
public final class RegistrationItem {
    /**
     *  Path used to register serial numbers
     */
    private static final String REGISTRATION_URL =
            "/conduit/cm.aspx";   
    /**
     * Default user messages indexed by the server's error number, 0 to 12; getMessage uses them
     * only when the reply carries no non-blank errstr text.
     */
    private static final String[] defaultMessages = {
        "You successfully registered your serial number.", // 0
        "There was a system problem while registering your serial number.  Please visit http://www.acme.example/help for further assistance.  Error 1.", // 1
        "There was a system problem while registering your serial number.  Please visit http://www.acme.example/help for further assistance.  Error 2.", // 2
        "This serial number is already in use by a different Acme account.  Please try a different serial number, a different Acme account, or visit http://www.acme.example/help for further assistance.", // 3
        "This serial number is registered for a different device.  You can transfer your registration a limited number of times.  To transfer, remove the Acme resource from the other device and continue.", // 4
        "This serial number is inactive.  Please try a different serial number, or visit http://www.acme.example/help for further assistance.", // 5
        "This serial number is registered for a different device.  You cannot transfer your registration any more.  Please visit http://www.acme.example/help for further assistance.", // 6
        "This serial number is already in use by a different Acme account.  Please try a different serial number, a different Acme account, or visit http://www.acme.example/help for further assistance.", // 7
        "This serial number includes a Acme resource that has been discontinued.  Please try a different serial number, or visit http://www.acme.example/help for further assistance.", // 8
        "This serial number was transferred to a different device.  Please try a different serial number, or visit http://www.acme.example/help for further assistance.", // 9
        "There was a system problem while registering your serial number.  Please try again later, or visit http://www.acme.example/help for further assistance.  Error 10.", // 10
        "Your Acme login failed.  Please verify your Acme account info.",// 11
        "You successfully registered your trial." //12
    };
    
    /**
     * Status values are distinct powers of two so that isRegistered can test them as bit masks,
     * although processResult only ever assigns one value at a time.
     */
    public static final int STATUS_INCOMPLETE = 0;
    public static final int STATUS_REGISTERED = 1;
    public static final int STATUS_REGISTERED_NEEDS_REFRESH = 2;
    public static final int STATUS_TRANSFER_NEEDED = 4;
    public static final int STATUS_SERIAL_REJECTED = 8;
    public static final int STATUS_INVALID_LOGIN = 16;
    public static final int STATUS_OTHER_ERROR = 32;
    
    private ProgressTracker progressTracker;
    /**
     * Set to true by cancel and by showError, and only ever set to true here; registerFreeProducts
     * checks it to stop its loop.
     */
    private boolean error;
    /**
     * The exception behind the last reported error, or null when the server reported the error
     * itself, in which case getErrorMessage returns an empty string.
     */
    private Exception errorException;
    private int registrationStatus;
    /**
     * Parsed from the reply's uc= token and reset to null before each request; registration
     * succeeds only if it is present and valid, unless trial info is ignored.
     */
    private UnlockCode unlockCode;
    /**
     * Taken from the reply's url= token; when present after a success the tracker is warned that
     * more information follows.
     */
    private String messageUrl;
    private AbstractController controller;
    
    /**
     *  Constructor
     */ 
    public RegistrationItem(AbstractController controller) {
        this.controller = controller;
    }
    
    /**
     *  Installs a progress tracker
     */ 
    public void setProgressTracker(ProgressTracker progressTracker) {
        this.progressTracker = progressTracker;
    }
    
    public int getStatus() {
        return registrationStatus;
    }
    
    public UnlockCode getUnlockCode() {
        return unlockCode;
    }
    
    public String getMessageUrl() {
        return messageUrl;
    }
    
    public boolean isRegistered() {
        // True for both plain success and success that needs a data refresh; a reset value of 0 or
        // any error status gives false.
        return (registrationStatus & STATUS_REGISTERED) != 0
                || (registrationStatus &
                    STATUS_REGISTERED_NEEDS_REFRESH) != 0;
    }
    
    public void cancel() {
        // Only sets the error flag; registerFreeProducts sees it before its next product, but the
        // serial number loops do not check it.
        error = true;
    }
    
    public void register(SerialNumber serialNumber) {
        registerSerialNumber(serialNumber);

        // The tracker is told it is done even if the request failed, since failures are reported
        // through showError.
        if (progressTracker != null) {
            progressTracker.done();
        }
    }
    
    /**
     *  Registers all the serial numbers in the given array
     */ 
    public void register(SerialNumber[] serialNumbers) {
        // The loop does not consult the error flag, so every serial number is sent and the status
        // afterwards reflects only the last one.
        for (int j = 0; j < serialNumbers.length; j++) {
            registerSerialNumber(serialNumbers[j]);
        }

        if (progressTracker != null) {
            progressTracker.done();
        }
    }

    /**
     *  Registers the free products from the given array
     */ 
    public void registerFreeProducts(DownloadItem[] freeProducts) {
        // Holds both SerialNumber objects and creator ids so each is registered at most once;
        // contains compares by equals.
        Vector registeredChannels = new Vector();
        // Stops as soon as any request calls showError or cancel is called; trial rejections with
        // codes 3 and 5 to 10 do not call showError, so the loop keeps going after them.
        for (int j = 0, n = freeProducts.length; j < n && !error; j++) {
            DownloadItem product = freeProducts[j];

            DownloadInfo ins = product.getDownloadInfo();
            // A product with its own serial number is registered as a normal serial number and
            // then skipped, so no trial is requested for it.
            if (ins != null && ins.getSerialNumber() != null) {
                SerialNumber serialNumber = ins.getSerialNumber();
                if (!registeredChannels.contains(serialNumber)) {
                    registeredChannels.addElement(serialNumber);
                    registerSerialNumber(serialNumber);
                }
                continue;
            }
            
            if (product.isChannelProduct()) {
                // For a channel product, the channel's group trial is requested once per creator
                // id, looked up through the title group's single title and its GroupName
                // attribute.
                if (!registeredChannels.contains(product.getCreatorId())) {
                    registeredChannels.addElement(product.getCreatorId());

                    TitleGroup tg = TitleManager.getInstance()
                            .getTitleGroupByCreatorId(product.getCreatorId());
                    if (tg != null) {
                        Title title = tg.getSingleTitle();
                        if (title != null) {
                            String groupName =
                                    title.getConfigurationAttribute(
                                    "GroupName");
                            if (groupName != null) {
                                registerTrial(groupName);
                            }
                        }
                    }                    
                }
            }
            
            // A failed group trial request sets the error flag, which skips the product's own
            // trial here.
            if (!error) {
                registerTrial(product.getProductKey());
            }
        }

        if (progressTracker != null) {
            progressTracker.done();
        }
    }
    
    /**
     * Same request as registerSerialNumber but carries the existing unlock code and whataction=1;
     * the reply then goes through the usual processing, so a success stores the new unlock code
     * with the controller.
     */
    public void transferRegistration(SerialNumber serialNumber,
            UnlockCode unlockCode) {
        // User and password are percent-encoded; the serial number, device id and unlock code are
        // appended as their toString text without encoding.
        StringBuffer buf = new StringBuffer();
        buf.append("http://");
        buf.append(controller.getGlobalValue(
                AbstractController.KEY_WEBSERVER, "www.acme.example"));
        buf.append(REGISTRATION_URL);
        buf.append("?sn=");
        buf.append(serialNumber.toString());
        buf.append("&di="); // device id
        buf.append(DataSource.getInstance().getDeviceId());
        buf.append("&uc=");
        buf.append(unlockCode.toString());
        buf.append("&em=");
        percentEncode(controller.getGlobalValue(
                "/RegistrationScreen/User", ""), buf);
        buf.append("&passwd=");
        percentEncode(controller.getGlobalValue("/RegistrationScreen/Password",
                ""), buf);
        buf.append("&whataction=1"); // transfer
        buf.append("&conduit=1");
        buf.append("&os=");
        buf.append(DataSource.getInstance().getOsId());
        buf.append("&type=register");
        
        register(serialNumber, buf.toString(), false);

        if (progressTracker != null) {
            progressTracker.done();
        }
    }
    
    /**
     * Trial requests pass a null serial number and ignore registration info, so processResult
     * never reads the unlock code or the serial number for them.
     */
    private boolean registerTrial(String productKey) {
        StringBuffer buf = new StringBuffer();
        buf.append("http://");
        buf.append(controller.getGlobalValue(
                AbstractController.KEY_WEBSERVER, "www.acme.example"));
        buf.append(REGISTRATION_URL);
        buf.append("?sn=");
        buf.append(productKey);
        buf.append("&di="); // device id
        buf.append(DataSource.getInstance().getDeviceId());
        buf.append("&em=");
        percentEncode(controller.getGlobalValue(
                "/RegistrationScreen/User", ""), buf);
        buf.append("&passwd=");
        percentEncode(controller.getGlobalValue(
                "/RegistrationScreen/Password", ""), buf);
        buf.append("&whataction=0"); // register
        buf.append("&conduit=1");
        // Uses a fixed os value instead of DataSource's OS id, unlike the other two request
        // builders.
        buf.append("&os=bb");
        buf.append("&type=trial");
        
        // The boolean result is ignored by the shown callers; they rely on the error flag and the
        // status instead.
        return register(null, buf.toString(), true);
    }
    
    /**
     *  Registers a single serial number against the registration web service
     */ 
    private void registerSerialNumber(SerialNumber serialNumber) {
        StringBuffer buf = new StringBuffer();
        buf.append("http://");
        buf.append(controller.getGlobalValue(
                AbstractController.KEY_WEBSERVER, "www.acme.example"));
        buf.append(REGISTRATION_URL);
        buf.append("?sn=");
        buf.append(serialNumber.toString());
        buf.append("&di="); // device id
        buf.append(DataSource.getInstance().getDeviceId());
        buf.append("&em=");
        percentEncode(controller.getGlobalValue(
                "/RegistrationScreen/User", ""), buf);
        buf.append("&passwd=");
        percentEncode(controller.getGlobalValue(
                "/RegistrationScreen/Password", ""), buf);
        buf.append("&whataction=0"); // register
        buf.append("&conduit=1");
        buf.append("&os=");
        buf.append(DataSource.getInstance().getOsId());
        buf.append("&type=register");
        
        register(serialNumber, buf.toString(), false);
    }

    /**
     *  Percent-encodes a string for use in a URL and appends it to the buffer
     */ 
    private void percentEncode(String string, StringBuffer buf) {
        // Example: "a b@c" becomes "a%20b%40c", since the space is not above 32 and '@' is in the
        // reserved list.
        for (int j = 0, n = string.length(); j < n; j++) {
            // Only the low eight bits of each char are used, so characters above 255 are encoded
            // from their low byte.
            int c = string.charAt(j) & 0xff;
            
            switch (c) {
            case '!':
            case '#':
            case '$':
            case '%':
            case '&':
            case '\'':
            case '(':
            case ')':
            case '*':
            case '+':
            case ',':
            case '/':
            case ':':
            case ';':
            case '=':
            case '?':
            case '@':
            case '[':
            case ']':
                buf.append('%');
                buf.append(Integer.toHexString(c));
                break;
                
            default:
                // Printable ASCII from '!' to '~' that is not reserved is copied as is; space,
                // control characters and bytes 127 and up are encoded.
                if (c > 32 && c < 127) {
                    buf.append((char)c);
                } else {
                    buf.append('%');
                    buf.append(Integer.toHexString(c));
                }
                break;
            }
        }
    }

    /**
     *  Sends a registration request to the given URL and processes
     *  the response
     */ 
    private boolean register(SerialNumber serialNumber, String url,
            boolean ignoreRegistrationInfo) {
        InputStream in = null;
        
        try {
            // Clearing the results first means a failed request leaves status 0, no unlock code
            // and no message URL rather than values from an earlier request.
            registrationStatus = STATUS_INCOMPLETE;
            unlockCode = null;
            messageUrl = null;
            in = WebConnector.get(url);
            
            // A null stream is turned into an IOException so it is reported through the same catch
            // as network errors.
            if (in == null) {
                throw new IOException(
                    "Cannot open a connection to the web server");
            }

            // read in the http item and deal with the result
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] tmp = new byte[1024];
            int len = in.read(tmp);

            // Reads 1024-byte chunks until read returns 0 or -1.
            while (len > 0) {
                baos.write(tmp, 0, len);
                len = in.read(tmp);
            }

            // Decodes the reply with the platform default charset.
            String result = new String(baos.toByteArray());
            return processResult(serialNumber, result,
                ignoreRegistrationInfo);
        } catch (Exception e) {
            // Any exception, including a parse failure inside processResult, sets the error flag
            // and reports "Registration failed: " plus the exception text to the tracker.
            showError("Registration failed: ", e);
            return false;
        } finally {
            try {
                // Close failures are ignored.
                in.close();
            } catch (Exception e) {
                // unable to close connection
            }
        }
    }
    
    public String getErrorMessage() {
        String errorMessage = "";
        
        if (errorException != null) {
            errorMessage = errorException.getMessage();
            
            // Falls back to toString when the message is null or blank, which gives at least the
            // exception class name.
            if (errorMessage == null || errorMessage.trim().length() == 0) {
                errorMessage = errorException.toString();
            }
        }
        
        return errorMessage;
    }
    
    private void showError(String msg, Exception ex) {
        if (ex != null) {
            // Exceptions are printed to standard output before being recorded.
            System.out.println(ex);
        }
        error = true;
        errorException = ex;

        // Example: with an IOException "Cannot open a connection to the web server", the tracker
        // gets "Registration failed: Cannot open a connection to the web server".
        if (progressTracker != null) {
            progressTracker.error(msg + getErrorMessage());
        }
    }
    
    private String getMessage(int errorNumber, String message) {
        // Server text wins over the table; for example error 5 with errstr "Inactive" gives
        // "Inactive (Error 5)".
        if (message != null && message.trim().length() != 0) {
            return message + " (Error " + errorNumber + ")";
        }
        
        if (errorNumber >= 0 && errorNumber < defaultMessages.length) {
            return defaultMessages[errorNumber];
        }
        
        // Numbers outside 0 to 12 get a generic text; for example 20 gives a message ending "Error
        // 20.".
        return "There was a system problem while registering your serial "
                + "number.  Please visit http://www.acme.example/help for "
                + "further assistance.  Error " + errorNumber + ".";
    }
    
    /**
     *  Processes the return object of the registration request
     */ 
    private boolean processResult(SerialNumber serialNumber, String result,
            boolean ignoreRegistrationInfo) {
        // The reply is a list of key=value pairs split on '&'; unknown keys are ignored, and a
        // repeated key keeps its last value.
        StringParser st = new StringParser(result, "&");
        // Stays 0, which means success, when the reply has no err= token or its value is not a
        // number, so such a reply is judged by the unlock code alone.
        int errorNumber = 0;
        String errorMessage = null;

        while (st.hasMoreTokens()) {
            String str = st.nextToken();
            if (str.startsWith("err=")) {
                try {
                    errorNumber = Integer.parseInt(str.substring(4));
                } catch (NumberFormatException ex) {
                    // just a status-code- not a problem
                }
            } else if (str.startsWith("uc=")) {
                try {
                    // A bad unlock code is only logged; unlockCode stays null, which later leads
                    // to the error 120 path for a normal registration.
                    unlockCode = new UnlockCode(str.substring(3));
                } catch (Exception ex) {
                    System.out.println("RegistrationItem.processResult: " + ex);
                }
            } else if (str.startsWith("errstr=")) {
                // A blank errstr is stored as null so getMessage falls back to the default table.
                errorMessage = str.substring(7).trim();
                if (errorMessage.length() == 0) {
                    errorMessage = null;
                }
            } else if (str.startsWith("url=")) {
                messageUrl = str.substring(4);
            }
        }
        
        switch (errorNumber) {
        // Example: "err=0&uc=..." with a valid, unexpired code gives STATUS_REGISTERED and the
        // code is passed to controller.addUnlockCode.
        case 0: // success
        case 12: // trial registered
            registrationStatus = STATUS_REGISTERED;
            // Trials stop here as registered without any unlock code check.
            if (ignoreRegistrationInfo) {
                break;
            }
            
            if (unlockCode != null && unlockCode.isValid()) {
                // An expired premium code is rejected outright; an expired other code is still
                // registered but flagged for a data refresh with a warning.
                if (unlockCode.isSubscriptionExpired()) {
                    // still want to register, but need to force a data check
                    if (unlockCode.isPremiumSubscription()) {
                        registrationStatus = STATUS_SERIAL_REJECTED;
                        showError("This serial number has expired.  "
                                + "Please renew your Acme resource from "
                                + "www.acme.example or an authorized Acme "
                                + "reseller.", null);
                        return false;
                    } else {
                        registrationStatus = STATUS_REGISTERED_NEEDS_REFRESH;
                        if (progressTracker != null) {
                            progressTracker.warning(
                                "The subscription for this serial number has "
                                + "expired.  The download information will be "
                                + "refreshed to determine whether the "
                                + "Acme resource(s) are still available");
                        }
                    }
                } else if (serialNumber.isDynamicChannel()) {
                    // Requires a non-null serial number; only callers that do not ignore
                    // registration info reach this line, and they all pass one.
                    registrationStatus = STATUS_REGISTERED_NEEDS_REFRESH;
                }
                
                controller.addUnlockCode(unlockCode);
            } else {
                // all successful- but also an invalid unlockCode which is weird
                registrationStatus = STATUS_OTHER_ERROR;
                // Reported with a null exception, so the tracker receives only this text.
                showError(
                    "There was a problem while registering your serial number.  "
                    + "Please try again or contact Acme.  Error 120.",
                    null);
                return false;
            }
            break;
            
        // System errors are reported even for trials, which stops registerFreeProducts.
        case 1: // error
        case 2: // error
            registrationStatus = STATUS_OTHER_ERROR;
            showError(getMessage(errorNumber, errorMessage), null);
            return false;
        
        case 3: // already registered
        case 5: // inactive
        case 6: // already registered
        case 7: // already registered
            registrationStatus = STATUS_SERIAL_REJECTED;
            // Rejections are reported only for normal registrations; for trials the status is set
            // quietly and false is returned.
            if (!ignoreRegistrationInfo) {
                showError(getMessage(errorNumber, errorMessage), null);
            }
            return false;
        
        case 8: // discontinued
            registrationStatus = STATUS_SERIAL_REJECTED;
            if (!ignoreRegistrationInfo) {
                showError(getMessage(errorNumber, errorMessage), null);
            }
            return false;

        case 9: // transferred
        case 10: // error
            registrationStatus = STATUS_SERIAL_REJECTED;
            if (!ignoreRegistrationInfo) {
                showError(getMessage(errorNumber, errorMessage), null);
            }
            return false;

        // Example: "err=4" without errstr sets STATUS_TRANSFER_NEEDED and reports default message
        // 4; transferRegistration can then be called with the unlock code.
        case 4: // already registered on another device
            registrationStatus = STATUS_TRANSFER_NEEDED;
            showError(getMessage(errorNumber, errorMessage), null);
            return false;
            
        // No showError call, so the error flag stays as it was; callers find the failed login only
        // through getStatus.
        case 11: // authentication failure
            registrationStatus = STATUS_INVALID_LOGIN;
            return false;
            
        default:
            registrationStatus = STATUS_OTHER_ERROR;
            showError(getMessage(errorNumber, errorMessage), null);
            return false;
        }

        // Reached only after a success, including trials; the URL itself is left to callers
        // through getMessageUrl.
        if (progressTracker != null && messageUrl != null) {
            progressTracker.warning(
                    "There is more information that will now be displayed...");
        }

        return true;
    }
}
