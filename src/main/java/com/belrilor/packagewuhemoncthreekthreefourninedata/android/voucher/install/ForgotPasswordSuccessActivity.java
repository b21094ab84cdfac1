/*
 * Confirmation screen shown after a forgotten-password request. It styles its message with a
 * typeface from the shared Controller. When its button is pressed, it opens AccountActivity,
 * forwarding the email it received, and then closes itself.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.R;

public class ForgotPasswordSuccessActivity extends Activity {
	private Controller controller;
	private Button sendButton;
	private String emailId;
	private Typeface gothamNarrowMediumTypeface;
	public boolean emailvalue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_pwd_success_layout);
		controller = Controller.getController();
		gothamNarrowMediumTypeface = controller.getGothamNarrowMediumTypeface(this);
		TextView forgotPwdSuccText = (TextView) findViewById(R.id.forgot_pwd_success_text);
		forgotPwdSuccText.setTypeface(gothamNarrowMediumTypeface);
		Intent intent = getIntent();
		if (intent != null) {
			// Stays null if the launching intent carried no "email" extra; the click handler
			// checks for that.
			emailId = intent.getStringExtra("email");
		}
		sendButton = (Button) findViewById(R.id.send_btn);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(ForgotPasswordSuccessActivity.this, AccountActivity.class);
				// Only a non-blank email is forwarded; a null or whitespace-only value starts
				// AccountActivity with no extras and default flags.
				if(emailId != null && emailId.trim().length() > 0){
					myIntent.putExtra("email", emailId);
					myIntent.putExtra("called_from_forgot_password", true);
					// CLEAR_TOP with SINGLE_TOP reuses an AccountActivity already in the back
					// stack and delivers this intent to it, rather than stacking a second copy.
					myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				}
				ForgotPasswordSuccessActivity.this.startActivity(myIntent);
				finish();
			}
		});
	}
}
