/*
 * Shows help text, read from a raw resource, in a Browser obtained from the Controller. A copy of
 * the text is kept in copyStr so it can be set again after a configuration change. Back returns to
 * AccountActivity, and the Exit menu item ends the whole process.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.R;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.Browser;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.BrowserView;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.BrowserPoint;

import java.io.InputStream;

public class HelpScreenActivity extends Activity {

	private static final int MENU_QUIT = Menu.FIRST;
	private Browser browser;
	private BrowserView browserView;
	private String copyStr;
	private String[] inputValues;
	private Controller controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = Controller.getController();

		setContentView(R.layout.help);
		setTitle("WM Hematology Subspecialty");
		InputStream inputResource = getResources().openRawResource(
				R.raw.login);
		ViewGroup browserLayout = (ViewGroup) findViewById(R.id.step1);
		String helpText = controller
				.getInputResource(inputResource);
		// This local browser hides the field of the same name; the field is set only in
		// onConfigurationChanged, from controller.getBrowserView().
		Browser browser = controller
				.getBrowserView(browserLayout);
		browser.setText(helpText);
		copyStr = helpText;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENU_QUIT, 0, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_QUIT:
			finish();
			// System.exit ends the whole process, not only this activity.
			System.exit(0);
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Acting only on the first event of a key repeat means a held Back key opens
			// AccountActivity once; the repeats are still consumed by returning true.
			if (event.getRepeatCount() == 0) {
				final Intent intent = new Intent(this, AccountActivity.class);
				startActivity(intent);
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		browser = controller.getBrowserView().getBrowser();
		BrowserPoint anchor = new BrowserPoint(0, 0);

		// The position for anchor (0, 0) is read before the superclass handles the change and is
		// passed back to setInputPosition afterwards, once loading has been set.
		int inputPosition = browser.getInputPosition(anchor);
		super.onConfigurationChanged(newConfig);
		controller.getBrowserView().setLoading(true);
		browser.setInputPosition(inputPosition, anchor);
		browser.setAntiAliasing(true);
		browser.setImageScaling(false);
		if (copyStr != null) {
			browser.setText(copyStr);
		}

	}
}
