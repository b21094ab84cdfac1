package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.WebConnector;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.ProductInfo;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.SerialNumber;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ProgressTracker;

import nanoxml.XMLElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base of the checks that talk to the web server. run() performs the check and ends with done().
 * error marks a failed connection or reply; the account error marks an account that the server
 * refused.
 *
 * The account requests are posted to /ota/ as a document whose root names the request and whose
 * Header holds Email and password; the reply's root holds an errorlevel element, 0 for success.
 */
public abstract class ProductCheck implements Runnable {
    protected AbstractController controller;
    protected ProgressTracker progressTracker;
    protected int progressValue;
    protected boolean error;
    protected boolean warning;
    protected boolean accountError;
    protected DownloadItem readerItem;

    public ProductCheck(AbstractController controller) {
        this.controller = controller;
    }

    public void setProgressTracker(ProgressTracker progressTracker) {
        this.progressTracker = progressTracker;
    }

    public void setProgressValue(int progressValue) {
        this.progressValue = progressValue;
    }

    public int getProgressValue() {
        return progressValue;
    }

    /**
     * Clears the results of a previous run.
     */
    protected void clear() {
        error = false;
        warning = false;
        accountError = false;
        readerItem = null;
        progressValue = 0;
    }

    protected void done() {
        if (progressTracker != null) {
            progressTracker.done();
        }
    }

    /**
     * Marks the check as failed, so that it skips its remaining steps.
     */
    public void cancel() {
        error = true;
    }

    public boolean hasError() {
        return error;
    }

    public boolean hasAccountError() {
        return accountError;
    }

    /**
     * Marks the check as failed and reports prefix followed by the exception's message.
     */
    public void showError(String prefix, Exception e) {
        if (e != null) {
            System.out.println(e);
        }
        error = true;
        String message = (e == null) ? null : e.getMessage();
        if (message == null || message.trim().length() == 0) {
            message = String.valueOf(e);
        }
        showError(prefix + message);
    }

    /**
     * Reports an error message; screens override it to show the message.
     */
    protected void showError(String message) {
        if (progressTracker != null) {
            progressTracker.error(message);
        }
    }

    /**
     * Verifies the account last stored under /RegistrationScreen/User and Password.
     */
    public boolean verifyAccount() {
        return verifyAccount(false);
    }

    public boolean verifyAccount(boolean quiet) {
        return verifyAccount(controller.getGlobalValue("/RegistrationScreen/User", ""),
            controller.getGlobalValue("/RegistrationScreen/Password", ""), quiet);
    }

    /**
     * Asks the server whether user and password name an account (AccountRequest). The answer
     * is stored under /RegistrationScreen/User, Password and Valid. Returns false when the
     * server refuses the account, with the account error set, or when it cannot be asked, with
     * the error set; quiet leaves that error unreported.
     */
    public boolean verifyAccount(String user, String password, boolean quiet) {
        try {
            boolean valid = errorValue(postRequest("AccountRequest", user, password, "")) == 0;
            ApplicationState state = controller.getApplicationState();
            state.setGlobalString("/RegistrationScreen/User", user);
            state.setGlobalString("/RegistrationScreen/Password", password);
            state.setGlobalBoolean("/RegistrationScreen/Valid", valid);
            state.save();
            accountError = !valid;
            return valid;
        }
        catch (Exception e) {
            if (quiet) {
                error = true;
            }
            else {
                showError("Cannot verify the account: ", e);
            }
        }
        return false;
    }

    /**
     * Retrieves the variables the server keeps for the account (DeviceVarsRequest). Each child
     * of the reply other than errorlevel is named by a creator id and holds one element per
     * variable, e.g. &lt;K000&gt;&lt;CustomerID&gt;42&lt;/CustomerID&gt;&lt;/K000&gt;, stored
     * as the product variable K000/CustomerID.
     */
    protected boolean retrieveDeviceVars() {
        boolean result = false;
        try {
            XMLElement reply = postAccountRequest("DeviceVarsRequest");
            if (reply != null) {
                Enumeration products = reply.enumerateChildren();
                while (products.hasMoreElements()) {
                    XMLElement product = (XMLElement)products.nextElement();
                    Enumeration vars = product.enumerateChildren();
                    while (vars.hasMoreElements()) {
                        XMLElement var = (XMLElement)vars.nextElement();
                        controller.setGlobalValue(AbstractController.PREFIX_PRODVARS + "/"
                            + product.getName() + "/" + var.getName(), var.getContent());
                    }
                }
                controller.getApplicationState().save();
                result = true;
            }
        }
        catch (Exception e) {
            showError("Cannot retrieve the device settings: ", e);
        }
        if (progressTracker != null) {
            progressTracker.update(++progressValue);
        }
        return result;
    }

    /**
     * Reads a reply document and returns its errorlevel (0 = success).
     */
    protected int parseErrorValue(InputStream is) throws IOException {
        return errorValue(parseXml(is));
    }

    /**
     * Returns the DownloadInfo items of the products that the serial number holds.
     */
    protected DownloadInfo[] getProductsFor(SerialNumber serialNumber) {
        ProductInfo[] productInfos = serialNumber.decodeBundleString();
        DownloadInfo[] downloadInfos = new DownloadInfo[productInfos.length];
        for (int i = 0; i < productInfos.length; i++) {
            downloadInfos[i] = new DownloadInfo(productInfos[i]);
        }
        return downloadInfos;
    }

    /**
     * Posts the request named request for the account stored under /RegistrationScreen/User and
     * Password and returns the root of the reply, or null with the account error set when the
     * server refuses the account.
     */
    protected XMLElement postAccountRequest(String request) throws IOException {
        XMLElement reply = postRequest(request, controller.getGlobalValue("/RegistrationScreen/User", ""),
            controller.getGlobalValue("/RegistrationScreen/Password", ""), "");
        if (errorValue(reply) != 0) {
            accountError = true;
            return null;
        }
        return reply;
    }

    /**
     * Posts the request named request, with the account in its Header followed by body, to
     * the web server's /ota/ script and returns the root of the reply.
     */
    protected XMLElement postRequest(String request, String user, String password, String body)
            throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<").append(request).append(">\n  <Header>\n    <Email>");
        sb.append(escapeXml(user));
        sb.append("</Email>\n    <password>");
        sb.append(escapeXml(password));
        sb.append("</password>\n  </Header>\n");
        sb.append(body);
        sb.append("</").append(request).append(">\n");
        byte[] bytes;
        try {
            bytes = sb.toString().getBytes("utf-8");
        }
        catch (UnsupportedEncodingException ueex) {
            bytes = sb.toString().getBytes();
        }
        InputStream is = WebConnector.postXml("http://"
            + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.vendor.example")
            + "/ota/", bytes);
        if (is == null) {
            throw new IOException("Cannot open a connection to the web server");
        }
        try {
            return parseXml(is);
        }
        finally {
            is.close();
        }
    }

    /**
     * Returns the content of the first child of element with the given name, or null.
     */
    protected static String getChildContent(XMLElement element, String name) {
        Enumeration children = element.enumerateChildren();
        while (children.hasMoreElements()) {
            XMLElement child = (XMLElement)children.nextElement();
            if (name.equalsIgnoreCase(child.getName())) {
                return child.getContent();
            }
        }
        return null;
    }

    /**
     * Returns the errorlevel of a reply, or -1 when it has none.
     */
    protected static int errorValue(XMLElement reply) {
        try {
            return Integer.parseInt(getChildContent(reply, "errorlevel").trim());
        }
        catch (Exception e) {
            return -1;
        }
    }

    private static XMLElement parseXml(InputStream is) throws IOException {
        XMLElement root = new XMLElement(new Hashtable(), true, true);
        root.parseFromReader(new InputStreamReader(is, "UTF-8"));
        return root;
    }

    // Escapes characters that have a special meaning in XML
    protected static String escapeXml(String value) {
        if (value == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
