package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install.ProductCheck;

import nanoxml.XMLElement;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Asks the server for the voucher's serial number. The screens subclass it with a run() that
 * calls retrieveSerialNumber.
 */
public abstract class ReaderInfoCheck extends ProductCheck {
	private Controller voucherController;

	public ReaderInfoCheck(Controller controller) {
		super(controller);
		this.voucherController = controller;
	}

	/**
	 * Sends the stored account and the elements of the config resource (control, defaultdocid,
	 * ...) as a VoucherSerialRequest; a reply with errorlevel 0 gives the serial Number. The
	 * result is reported to the controller: a serial number received is saved and marks the
	 * serial key as received.
	 */
	public void retrieveSerialNumber(InputStream config) {
		String serialNumber = null;
		try {
			XMLElement configElement = new XMLElement(new Hashtable(), true, true);
			configElement.parseFromReader(new InputStreamReader(config, "UTF-8"));
			StringBuffer body = new StringBuffer();
			Enumeration children = configElement.enumerateChildren();
			while (children.hasMoreElements()) {
				XMLElement child = (XMLElement) children.nextElement();
				body.append("  <").append(child.getName()).append(">");
				body.append(escapeXml(child.getContent()));
				body.append("</").append(child.getName()).append(">\n");
			}
			XMLElement reply = postRequest("VoucherSerialRequest",
					voucherController.getGlobalValue("/AccountActivity/User", ""),
					voucherController.getGlobalValue("/AccountActivity/Password", ""), body.toString());
			if (errorValue(reply) == 0) {
				serialNumber = getChildContent(reply, "Number");
			}
		} catch (Exception e) {
			showError("Cannot retrieve the serial number: ", e);
		} finally {
			try {
				config.close();
			} catch (Exception e) {
			}
		}
		if (serialNumber != null) {
			voucherController.saveSerialNumber(serialNumber);
			voucherController.setSerialKey(Boolean.TRUE);
		}
		voucherController.setSerialNumber(serialNumber != null);
	}
}
