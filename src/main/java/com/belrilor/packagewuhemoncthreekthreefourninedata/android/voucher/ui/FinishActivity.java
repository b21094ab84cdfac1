/*
 * Runs the last step of the voucher flow: it shows a bundled HTML page in a WebView with one
 * finish button. A finish tap logs and flushes a tracking event, stores the completed flag in the
 * application state and saves it, launches the reader app through an intent built by the
 * controller, and one second later finishes and ends the process. Back reopens
 * InstallResourceActivity and sets the controller's going-back flag. The Exit menu ends the
 * process at once from a new thread.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.InstallResourceActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.Browser;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.BrowserView;

import java.util.TimerTask;

/**
 * FinishActivity is the last step of the voucher flow; it opens the
 * resource in Omnio and then exits the application.
 */
public class FinishActivity extends Activity implements View.OnClickListener {
	private Browser browser;
	private BrowserView browserView;
	private String[] inputValues;
	private Controller controller;
	private Typeface gothamNarrowBookTypeface;
	private static final int MENU_QUIT = Menu.FIRST;
	private String copyStr;
	private Button finishButton;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		controller = Controller.getController();
		controller.setActivity(this);
		gothamNarrowBookTypeface = controller.getGothamNarrowBookTypeface(this);

		setContentView(R.layout.step5);
		setTitle("WM Hematology Subspecialty");
		TextView titleText = (TextView) findViewById(R.id.title_text);
		titleText.setTypeface(gothamNarrowBookTypeface, Typeface.BOLD);
		titleText.setText("WM Hematology Subspecialty");

WebView mWebView=(WebView) findViewById(R.id.webview);
// Loads the page from raw resources rather than the network.
mWebView.loadUrl("file:///android_res/raw/step5.htm");
mWebView.setBackgroundColor(getResources().getColor(R.color.omnio_bg));

mWebView.getSettings().setJavaScriptEnabled(true);
mWebView.getSettings().setSaveFormData(true);
mWebView.getSettings().setBuiltInZoomControls(false);
		finishButton = (Button) findViewById(R.id.finishscreen);
		finishButton.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_QUIT, 0, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;

		switch (item.getItemId()) {
		case MENU_QUIT: {
			Runnable work = new Runnable() {
				public void run() {
					finish();
					System.exit(0);
				}
			};

			Thread t = new Thread(work);
			t.start();
		}

			returnValue = true;
			break;

		default:

			returnValue = false;
		}

		return returnValue;
	}

	public void onClick(View v) {
		if (v == finishButton) {
			// Flushed right away because System.exit ends the process about a second later.
			AppTracker.getInstance().trackEventForProperties("Voucher - Tapped View Resource in Omnio", null);
			AppTracker.getInstance().forceFlush();
		    // The flag is set and then saved before the reader app is launched, so it is stored
		    // before the process exits.
		    controller.getApplicationState().setGlobalBoolean("/Application/Completed", true );
		    controller.saveState();

			startActivity(controller.getOmnioAppIntent(""));

			// Waits 1000 ms, then finishes this screen and calls System.exit on the controller's
			// timer thread.
			controller.getTimer().schedule(new TimerTask() {
				public void run() {
					FinishActivity.this.finish();
					System.exit(0);
				}
			}, 1000);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the first press acts. Back here opens a new InstallResourceActivity and then
			// closes this screen.
			if (event.getRepeatCount() == 0) {
				final Intent installResource = new Intent(this,
						InstallResourceActivity.class);
				startActivity(installResource);
				controller.setGoingBack(true);
				finish();
			}

		} else {
			returnValue = super.onKeyDown(keyCode, event);
			
		}

		return returnValue;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

}
