/*
 * Shared names for Intent extras and screen-type tags passed between the voucher screens and the
 * reader screens. Interface fields are implicitly public, static and final, so any class can read
 * them as ExtraKeys.NAME with no instance. The strings are what get stored in the Intent's extras
 * bundle, so the sender and the receiver must use the same constant. Changing a value, or writing
 * the same text as a literal elsewhere, splits the two sides apart.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

///////////////////////////    EXTRA KEYS VALUES ///////////////////////////////////
public interface ExtraKeys {


	static final String EXTRA_LAUNCH = "launch";
	static final String EXTRA_TOPIC_URL = "topicurl";
	static final String EXTRA_URL = "url";
	static final String EXTRA_PATH = "path";
	static final String EXTRA_CONTROL_STRING = "controlstring";
	static final String EXTRA_DEFAULT_DOC_ID = "defaultdocid";
	static final String EXTRA_ACTION_TYPE = "actiontype";
	static final String EXTRA_INPUTVALUES = "inputvalues";
	static final String EXTRA_POSITION = "position";
	static final String EXTRA_NAME = "name";
	static final String EXTRA_DELAY = "delay";
	static final String EXTRA_ACTIVITY_TYPE = "type";
	static final String EXTRA_POINT_X = "x";
	static final String EXTRA_POINT_Y = "y";
	static final String EXTRA_ELEMENT_ID = "elementid";
	static final String EXTRA_ORDINAL = "ordinal";
	static final String EXTRA_OFFSET = "offset";
	static final String EXTRA_HYPERLINKID = "hyperlinkid";
	/**
	 * These four, like VOUCHER_ACTIVITY below, read as values for a screen type rather than as
	 * extra keys.
	 */
	static final String INDEX_ACTIVITY = "index";
	static final String TOPIC_ACTIVITY = "topic";
	static final String TOC_ACTIVITY = "toc";
	static final String FORM_ACTIVITY = "form";
	//Voucher Extra Keys
	static final String VOUCHER_ACTIVITY = "voucher";
	static final String EXTRA_VOUCHER_NAME = "vouchername";
	static final String VOUCHER_EXTRA_EMAIL = "voucher_email";
	static final String VOUCHER_EXTRA_FIRSTNAME = "voucher_firstname";
	static final String VOUCHER_EXTRA_LASTNAME = "voucher_lastname";
	static final String VOUCHER_EXTRA_PASSWORD = "voucher_password";
	static final String VOUCHER_EXTRA_REPASSWORD = "voucher_repassword";
	static final String EXTRA_USER_NAME = "username";
	static final String EXTRA_USER_PASSWORD = "userpassword";
	static final String EXTRA_SERIAL_NUMBER = "serialnumber";
	/**
	 * DownloadReaderActivity reads this with a default of false. True makes a download tap start
	 * the service directly, and makes Back close without reopening AccountActivity.
	 */
	static final String EXTRA_LAUNCH_CREATE_ACCOUNT_VOUCHER = "launchfromcreateaccount";
}
