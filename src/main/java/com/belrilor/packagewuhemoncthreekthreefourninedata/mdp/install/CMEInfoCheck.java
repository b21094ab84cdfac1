/*
 * Synchronizes CME data with the web server in a fixed sequence. run resets state, starts progress
 * reporting and calls updateCmeInfo. That method posts pending answers, fetches device variables,
 * and posts a data request whose reply maps creator ids to URLs. It then fetches the state-change
 * XML at the URL stored under "K2GF" and uses it to update CMEUnit statuses. Each network step
 * shown advances the shared progressValue counter in its finally block, so progress moves even
 * when a step fails, and the inherited error and warning flags decide whether later steps still
 * run.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.CMEManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.CMEUnit;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.DataSource;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.WebConnector;
import nanoxml.XMLElement;
import nanoxml.XMLParseException;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

public class CMEInfoCheck extends ProductCheck {

    public CMEInfoCheck(AbstractController controller) {
        super(controller);
    }

    public void run() {
        clear();

        // Progress reporting is optional; every use of progressTracker in this class is guarded by
        // a null check.
        if (progressTracker != null) {
            progressTracker.start("Synchronizing CME info...");
            progressTracker.update(0, 4, progressValue);
        }

        updateCmeInfo();

        done();
    }

    /**
     * Runs the steps in order. A set error flag skips every later step, while a failure that
     * leaves error unset only raises warning and lets the sequence continue. Step 4 runs only if
     * the inbox reply has an entry under the "K2GF" key, and that value is used as a path appended
     * to the web server host.
     */
    protected void updateCmeInfo() {

        // 1. Store any CME question answers.
        if (!storeCmeAnswers()) {
            // keep going
            if (!error) {
                System.out.println("ProductCheck.handleCmeInfo: Could not store CME answers");
                warning = true;
            }
        }
        // 2. Retrieve device variables.
        if (!error) {
            if (!retrieveDeviceVars()) {
                if (!error) {
                    // keep going
                    warning = true;
                }
            }
        }
        // 3. Get the inbox data.
        if (!error) {
            Hashtable inData = retrieveInData();
            if (inData != null) {
                // 4. Contact Conduit for any CME state changes.
                String cmeUrl = (String) inData.get("K2GF");
                if (cmeUrl != null) {
                    retrieveCmeState(cmeUrl);
                }
            }
        }
    }

    /**
     * Store any CMEResponses and get back statechanged XML.
     */
    private boolean storeCmeAnswers() {
        // When nothing needs submitting, the step still counts as done and advances progress,
        // keeping the counter in step with a run that does submit.
        CMEManager cmeManager = TitleManager.getInstance().getCmeManager();
        if (!cmeManager.needsSubmitting()) {
            if (progressTracker != null) {
                progressTracker.update(++progressValue);
            }
            return true;
        }

        boolean result = false;
        InputStream is = null;
        try {
            // Both the answer submit and the data request go to fixed paths on the host read
            // through KEY_WEBSERVER.
            String url = "http://" + 
                controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.vendor.example")
                + "/conduit/gdt.aspx";
            String customerId = controller.getProductVar("K000", "CustomerID", "0");
            // getBytes() here uses the platform default charset, unlike getDataRequestXml, which
            // encodes as UTF-8.
            byte[] xmlData = cmeManager.getSubmittalXml(
                controller.getGlobalValue("/RegistrationScreen/User", ""), customerId).getBytes();
            is = WebConnector.postXml(url, xmlData);
            if (is == null) {
                throw new IOException("Cannot open a connection to the web server");
            }
            // Success means the reply parses to error value 0, and any other value returns false.
            // A parse failure or other exception falls through to result, which stays false.
            int errorValue = parseErrorValue(is);
            return (errorValue == 0);
        }
        catch (XMLParseException xpe) {
            System.out.println(xpe);
            warning = true;
        }
        catch (Exception e) {
            showError("Cannot send CME answers: ", e);
        }
        finally {
            // Closing is best effort: any exception here is ignored, including the one raised when
            // no stream was ever opened, so that progress still advances.
            try {
                is.close();
            }
            catch (Exception e) {}
            if (progressTracker != null) {
                progressTracker.update(++progressValue);
            }
        }
        return result;
    }

    /**
     * Returns the creator-id-to-URL map from the inbox reply, or null when the request or parsing
     * failed. An empty map means the reply had no complete InData entries.
     */
    private Hashtable retrieveInData() {
        Hashtable inData = null;
        InputStream is = null;
        try {
            String url = 
                "http://"
                + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.vendor.example")
                + "/conduit/gdr.aspx";
            is = WebConnector.postXml(url, getDataRequestXml());
            if (is == null) {
                throw new IOException("Cannot open a connection to the web server");
            }
            inData = parseInData(is);
        }
        catch (XMLParseException xpe) {
            System.out.println(xpe);
            warning = true;
        }
        catch (Exception e) {
            showError("Cannot retrieve CME status: ", e);
        }
        finally {
            try {
                is.close();
            }
            catch (Exception e) {}
            if (progressTracker != null) {
                progressTracker.update(++progressValue);
            }
        }
        return inData;
    }

    private void retrieveCmeState(String url) {
        InputStream is = null;
        try {
            url = "http://"
                + controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.vendor.example")
                + url;
            is = WebConnector.get(url);
            if (is == null) {
                throw new IOException("Cannot open a connection to the web server");
            }
            parseCmeState(is);
        }
        catch (XMLParseException xpe) {
            System.out.println(xpe);
            warning = true;
        }
        catch (Exception e) {
            showError("Cannot retrieve CME status: ", e);
        }
        finally {
            try {
                is.close();
            }
            catch (Exception e) {}
            if (progressTracker != null) {
                progressTracker.update(++progressValue);
            }
        }
    }

    /**
     * Only direct children of the root named InData, in any letter case, are read; other elements
     * are skipped, and the root's own name is not checked.
     */
    private Hashtable parseInData(InputStream is) throws IOException {
        Hashtable inDataMap = new Hashtable();
        XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
        rootElement.parseFromReader(new InputStreamReader(is, "UTF-8"));
        Enumeration children = rootElement.enumerateChildren();
        while (children.hasMoreElements()) {
            XMLElement childElement = (XMLElement) children.nextElement();
            if ("InData".equalsIgnoreCase(childElement.getName())) {
                addInData(childElement, inDataMap);
            }
        }
        return inDataMap;
    }

    /**
     * If an InData element repeats a tag, the last occurrence wins. Entries missing either field
     * are dropped, and a later InData with the same creatorID replaces the earlier URL in the map.
     */
    private void addInData(XMLElement inData, Hashtable inDataMap) throws IOException {
        String creatorId = null;
        String url = null;
        Enumeration children = inData.enumerateChildren();
        while (children.hasMoreElements()) {
            XMLElement childElement = (XMLElement) children.nextElement();
            String tagName = childElement.getName();
            if ("creatorID".equalsIgnoreCase(tagName)) {
                creatorId = childElement.getContent();
            }
            else if ("url".equalsIgnoreCase(tagName)) {
                url = childElement.getContent();
            }
        }
        if (creatorId != null && url != null) {
            inDataMap.put(creatorId, url);
        }
    }

    /**
     * A root element with any other name is ignored, leaving all units unchanged.
     */
    private void parseCmeState(InputStream is) throws IOException {
        XMLElement rootElement = new XMLElement(new Hashtable(), true, true);
        rootElement.parseFromReader(new InputStreamReader(is, "UTF-8"));
        if ("statechanged".equalsIgnoreCase(rootElement.getName())) {
            processStateChange(rootElement);
        }
    }

    /**
     * Each completed, submitted or deleted child carries a unit id as its content and maps to
     * status 6, 5 or 2. Other tags, null content and ids with no known unit are skipped. For
     * example, <completed>U1</completed> sets unit U1 to 6 whatever its prior status, and a
     * following <deleted>U1</deleted> would then leave it at 6.
     */
    private void processStateChange(XMLElement stateChanged) throws IOException {
        CMEManager cmeManager = TitleManager.getInstance().getCmeManager();
        Enumeration children = stateChanged.enumerateChildren();
        while (children.hasMoreElements()) {
            XMLElement childElement = (XMLElement) children.nextElement();
            String tagName = childElement.getName();
            String cmeUnitId = null;
            int status = -1;
            if ("completed".equalsIgnoreCase(tagName)) {
                status = 6;
                cmeUnitId = childElement.getContent();
            }
            else if ("submitted".equalsIgnoreCase(tagName)) {
                status = 5;
                cmeUnitId = childElement.getContent();
            }
            else if ("deleted".equalsIgnoreCase(tagName)) {
                status = 2;
                cmeUnitId = childElement.getContent();
            }
            if (cmeUnitId != null) {
                CMEUnit unit = cmeManager.getCMEUnit(cmeUnitId);
                if (unit != null) {
                    // A deleted unit only changes a unit whose status is still 0
                    if (status == 2) {
                        if (unit.getStatus() == 0) {
                            unit.setStatus(status);
                        }
                    }
                    else {
                        unit.setStatus(status);
                    }
                }
            }
        }
    }

    // <DataRequest>
    //   <deviceID>element</deviceID>
    //   <Email>element</Email>
    //   <CustomerID>element</CustomerID>
    //   <os>element</os>
    // </DataRequest>
    private byte[] getDataRequestXml() {
        // Builds the request by string concatenation; only the email goes through escapeXml, and
        // the other values are inserted as returned.
        DataSource ds = DataSource.getInstance();
        controller.getApplicationState();

        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<DataRequest>\n  <deviceID>");
        sb.append(ds.getDeviceId());
        sb.append("</deviceID>\n  <Email>");
        sb.append(escapeXml(controller.getGlobalValue("/RegistrationScreen/User", "")));
        sb.append("</Email>\n  <CustomerID>");
        sb.append(controller.getProductVar("K000", "CustomerID", "0"));
        sb.append("</CustomerID>\n  <os>");
        sb.append(ds.getOsId());
        sb.append("</os>\n</DataRequest>");
        byte[] bytes = null;
        try {
            // UTF-8 matches the encoding named in the XML declaration; the fallback to the default
            // charset runs only if the JVM rejects that charset name.
            bytes = sb.toString().getBytes("utf-8");
        }
        catch (UnsupportedEncodingException ueex) {
            System.out.println(ueex);
            bytes = sb.toString().getBytes();
        }
        return bytes;
    }
}
