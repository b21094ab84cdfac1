/*
 * Shared keys for intent extras passed between the login and forgot-password screens, plus titles
 * and messages for credential and connection errors.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install;

public interface Constants {

	/**
	 * KEY_EMAIL and KEY_CALLED_FROM_FORGOTPASSWORD are read in AccountActivity.onNewIntent;
	 * EXTRA_FORGOT_PASSWORD_USERNAME carries the typed user name out to the forgot-password
	 * screen.
	 */
	String KEY_EMAIL = "email";
	String EXTRA_FORGOT_PASSWORD_USERNAME = "forgotpasswordusername";
	String KEY_CALLED_FROM_FORGOTPASSWORD = "called_from_forgot_password";
	String ERROR_TITLE_INVALID_CREDENTIALS = "Can you re-check that?";
	String ERROR_MESSAGE_INVALID_CREDENTIALS = "Either the email address or password you provided is invalid.";
	String ERROR_MESSAGE_EMAIL_ADDRESS_INVALID_CREDENTIALS = "The email address you provided is not in our database. Please check to make sure it was entered correctly.";
	String ERROR_TITLE_NO_INTERNET = "Connection problem";
	String ERROR_MESSAGE_NO_INTERNET = "We can't seem to connect to the server right now. Please try again in a little while.";

}
