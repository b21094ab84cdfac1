/*
 * An AlertDialog built from the shared alert layout, with a fixed title and message that explain
 * why an account is needed, and a single OK button.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.R;

/**
 * Tells the user why the voucher needs an account, in the layout of Controller.showAlert.
 */
public class WhyINeedAccountDialog extends AlertDialog {

	public WhyINeedAccountDialog(Context context) {
		super(context);
		// With a null root the view is inflated without parent layout params; setView then hosts
		// it in the dialog.
		View alertLayout = LayoutInflater.from(context).inflate(R.layout.alert_layout, null);
		((TextView) alertLayout.findViewById(R.id.alert_title)).setText("Why do I need an account?");
		((TextView) alertLayout.findViewById(R.id.alert_message)).setText(
				"This resource is registered to your reader account. The reader app on this device "
				+ "opens the resources registered to the account you sign in with.");
		setView(alertLayout);
		// A null listener still dismisses the dialog when OK is pressed.
		setButton(BUTTON_POSITIVE, "OK", (OnClickListener) null);
	}
}
