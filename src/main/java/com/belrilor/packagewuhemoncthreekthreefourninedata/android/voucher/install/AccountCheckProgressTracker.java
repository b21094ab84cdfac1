/*
 * A dialog showing an indeterminate progress bar titled "Verifying account information..." while
 * an account check runs; its layout and title are set in onCreate.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.R;

class AccountCheckProgressTracker extends Dialog {
	
	private ProgressBar progressBar;
	
	
	/**
	 * Only the activity is passed to the superclass; the controller argument is not kept.
	 */
	public AccountCheckProgressTracker(Activity activity, Controller controller) {
		super(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.progress);
		
		progressBar = (ProgressBar)findViewById(R.id.progress);
		progressBar.setIndeterminate(true);
		setTitle("Verifying account information...");
	}
}
