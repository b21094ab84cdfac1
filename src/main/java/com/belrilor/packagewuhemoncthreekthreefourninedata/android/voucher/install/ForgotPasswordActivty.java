/*
 * Requests a password reminder for an email the user types and reports the outcome. onCreate fills
 * the field from an intent extra. onClick checks connectivity, disables the send button and runs
 * sendReminder on a worker thread. Control then returns to the UI thread, which re-enables the
 * button and lets reminderSent choose between the success screen and an alert. Because the button
 * stays disabled while a request is running, a second request cannot start.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.R;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.impl.WebConnector;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.StringParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;

/**
 * Asks the web server to send a password reminder to the entered email:
 * GET http://<web server>/mobile/PwdReminder.aspx?em=<email>, answered with "err=0" for a known
 * email and another err number for an unknown one.
 */
public class ForgotPasswordActivty extends Activity implements View.OnClickListener, Constants {

	private Controller controller;

	private EditText emailEditText;

	private Button sendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		controller = Controller.getController();
		setContentView(R.layout.forgot_password_layout);
		emailEditText = (EditText) findViewById(R.id.email);
		emailEditText.setTypeface(controller.getGothamNarrowBookTypeface(this));
		emailEditText.setText(getIntent().getStringExtra(EXTRA_FORGOT_PASSWORD_USERNAME));
		sendButton = (Button) findViewById(R.id.send_btn);
		sendButton.setOnClickListener(this);
	}

	public void onClick(View v) {
		// The check comes before any request, so an offline device gets the alert at once and the
		// button is never disabled.
		if (!controller.isInternetConnectionAvailable()) {
			controller.showAlert(this, ERROR_TITLE_NO_INTERNET, ERROR_MESSAGE_NO_INTERNET);
			return;
		}
		// The email is trimmed once here, so the same value is sent to the server and passed on to
		// the success screen.
		final String email = emailEditText.getText().toString().trim();
		sendButton.setEnabled(false);
		new Thread(new Runnable() {
			public void run() {
				final int error = sendReminder(email);
				// Views may only be touched on the UI thread, so the result is posted back there
				// before the button is re-enabled.
				runOnUiThread(new Runnable() {
					public void run() {
						sendButton.setEnabled(true);
						reminderSent(email, error);
					}
				});
			}
		}).start();
	}

	/**
	 * Returns the server's err number, or -1 when the server cannot be reached.
	 */
	private int sendReminder(String email) {
		InputStream in = null;
		try {
			in = WebConnector.get("http://"
					+ controller.getGlobalValue(AbstractController.KEY_WEBSERVER, "www.vendor.example")
					+ AccountActivity.URL_FORGOTPASSWORD + "?em=" + URLEncoder.encode(email, "UTF-8"));
			if (in == null) {
				return -1;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] tmp = new byte[1024];
			for (int len = in.read(tmp); len > 0; len = in.read(tmp)) {
				baos.write(tmp, 0, len);
			}
			// The reply is split on '&' into key=value tokens. For example, "err=0&x=1" yields 0,
			// and a reply with no err token falls through to -1.
			StringParser st = new StringParser(new String(baos.toByteArray(), "UTF-8").trim(), "&");
			while (st.hasMoreTokens()) {
				String str = st.nextToken();
				if (str.startsWith("err=")) {
					// A non-numeric value throws NumberFormatException, which the catch below
					// absorbs, so the method returns -1.
					return Integer.parseInt(str.substring(4).trim());
				}
			}
		} catch (Exception e) {
			System.out.println("ForgotPasswordActivty.sendReminder: " + e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return -1;
	}

	private void reminderSent(String email, int error) {
		// 0 means success. A negative number (server unreachable or reply unreadable) shows the
		// no-internet alert, and any positive number is treated as an unknown email.
		if (error == 0) {
			Intent success = new Intent(this, ForgotPasswordSuccessActivity.class);
			success.putExtra(KEY_EMAIL, email);
			startActivity(success);
			// Finishing removes this screen from the back stack once the success screen has been
			// started.
			finish();
		} else if (error < 0) {
			controller.showAlert(this, ERROR_TITLE_NO_INTERNET, ERROR_MESSAGE_NO_INTERNET);
		} else {
			controller.showAlert(this, ERROR_TITLE_INVALID_CREDENTIALS, ERROR_MESSAGE_EMAIL_ADDRESS_INVALID_CREDENTIALS);
		}
	}
}
