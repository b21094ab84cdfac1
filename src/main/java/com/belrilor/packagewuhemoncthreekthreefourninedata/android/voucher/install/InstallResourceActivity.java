/*
 * Install step screen: it shows a bundled HTML page and one button. Depending on whether the
 * reader app is installed and how this screen was reached, the button registers a serial after
 * account creation, goes straight to FinishActivity, or fetches a serial number in the background.
 * The fetch runs ReaderInfoCheck on one thread, which then starts a second thread to check the
 * result, while a progress dialog with Cancel is shown. The cancel flag is shared by the UI and
 * these threads and is read once by downloadCompleted.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.DownloadReaderActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.FinishActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.R;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.Browser;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.BrowserView;

import java.io.InputStream;

public class InstallResourceActivity extends Activity implements
		View.OnClickListener {

	public static final String KEY_USER = "/VoucherApplication/User";
	public static final String KEY_PASSWORD = "/VoucherApplication/Password";
	public static final String SERIAL_NUMBER = "/VoucherApplication/SerialNumber";
	private static final int MENU_QUIT = Menu.FIRST;
	private ReaderInfoCheck downloadInfo;
	private Button readerDownload, downloadResource;
	private String[] inputValues;
	private BrowserView browserView;
	private Browser browser;
	private String copyStr;
	private Controller controller;
	private Handler handler;
	/**
	 * True when the screen is launched with "launchfromcreateaccount". It sends the install click
	 * to serial registration and stops Back from starting another screen.
	 */
	private boolean isCreateAccountFromVoucher;

	private boolean isCancelledClick = false;
	private Typeface gothamNarrowBookTypeface;
	private Dialog installSerialkProgressTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		controller = Controller.getController();
		controller.setActivity(this);
		gothamNarrowBookTypeface = controller.getGothamNarrowBookTypeface(this);

		handler = new Handler();
		setContentView(R.layout.installres);
		setTitle("WM Hematology Subspecialty");

		Intent intent = getIntent();
		if (intent != null) {
			// The "Launch Service" extra makes the same incoming intent, retargeted at
			// DownloadService, start that service, so all its other extras go along with it.
			boolean launchService = intent
					.getBooleanExtra("Launch Service", false);
			isCreateAccountFromVoucher = intent.getBooleanExtra(
					"launchfromcreateaccount", false);
			if (launchService) {
				intent.setClassName(
						this,
						"com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.DownloadService");
				this.startService(intent);

			}
		}

		TextView title = (TextView) this.findViewById(R.id.title_text);

		title.setTypeface(gothamNarrowBookTypeface, Typeface.BOLD);
		title.setText("WM Hematology Subspecialty");

		WebView mWebView = (WebView) findViewById(R.id.webview);
		mWebView.loadUrl("file:///android_res/raw/step4.htm");
		mWebView.setBackgroundColor(getResources().getColor(R.color.omnio_bg));
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSaveFormData(true);
		mWebView.getSettings().setBuiltInZoomControls(false);

		downloadResource = (Button) findViewById(R.id.installRes);
		downloadResource.setOnClickListener(this);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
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
			// finish and System.exit run on a new thread, so the menu callback returns at once.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					finish();
					System.exit(0);
				}
			});
			thread.start();
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v == downloadResource) {

			// Three outcomes: with no reader, an alert is shown and then DownloadReaderActivity
			// opens. With the reader and an account-creation launch, creation is marked complete
			// and the registerSerial intent opens. Otherwise, the finish screen opens if a serial
			// key exists, or else one is fetched.
			if (this.controller.isReaderInstalled(getPackageManager())) {
				if (isCreateAccountFromVoucher) {
					// means reader is installed from create account
					controller.getApplicationState().setGlobalBoolean(
							"/CreateAccount/Completed", true);
					controller.saveState();
					Intent intent = controller.getOmnioAppIntent("registerSerial");
					String controlString = controller.getApplicationState()
							.getGlobalString(
									"/AccountActivity/ControlString");
					intent.putExtra("controlstring", controlString);
					// putExtras copies every extra of this screen's launching intent after
					// controlstring is set, so an incoming extra with that name would replace it.
					intent.putExtras(this.getIntent());
					this.startActivity(intent);

					// The account-creation screen, if the Controller still holds it, is finished
					// too, so Back cannot return to it.
					CreateAccountActivity createAccountActivity = controller
							.getCreateAccountActivity();
					if (createAccountActivity != null) {
						createAccountActivity.finish();
					}
					this.finish();

				} else {
					// if Reader is already installed
					if (controller.isSerialKey()) {
						downloadCompleted();
					} else {
						retrieveSerialNumber();
					}
				}

			} else {

				controller.setGoingBack(false);
				final Intent intent = new Intent(this,
						DownloadReaderActivity.class);
				controller
						.alert("Omnio resource is not installed. Please install the Omnio resource first.",
								new Runnable() {
									@Override
									public void run() {
										startActivity(intent);
										finish();
									}
								});
			}
		}
	}

	public void retrieveSerialNumber() {
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs only after downloadInfo.retrieveSerialNumber returns, because the
				// ReaderInfoCheck thread starts it; on success downloadCompleted runs on this
				// background thread.
				if (controller.isSerialNumberRetrived()) {
					downloadCompleted();
				} else {
					installSerialkProgressTracker.dismiss();
					setCanceledClick(false);
					// The alert is posted through handler, which was created on the UI thread in
					// onCreate, so it runs there rather than on this worker thread.
					handler.post(new Runnable() {

						@Override
						public void run() {
							controller.alert(controller.getCurrentActivity(),
									"Unable to install the product, please try again later.", null);
						}
					});

				}
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		// The config stream is opened here on the UI thread and read on the ReaderInfoCheck
		// thread.
		final InputStream inputStream = this.getResources().openRawResource(
				R.raw.config);
		// run is overridden so the checking thread starts only once retrieveSerialNumber returns,
		// giving a strict fetch-then-check order.
		downloadInfo = new ReaderInfoCheck(controller) {
			@Override
			public void run() {
				downloadInfo.retrieveSerialNumber(inputStream);
				thread.start();
			}
		};

		Thread downloadInfoThread = new Thread(downloadInfo);
		downloadInfoThread.setPriority(Thread.MIN_PRIORITY);
		// A new dialog is built on every call and replaces the field that the worker thread and
		// downloadCompleted dismiss.
		installSerialkProgressTracker = new Dialog(this) {

			@Override
			public void onCreate(Bundle savedInstanceState) {
				setContentView(R.layout.progress);
				ProgressBar bar = (ProgressBar) findViewById(R.id.progress);
				bar.setIndeterminate(true);
				Button cancel = (Button) findViewById(R.id.cancel);
				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The cancel flag is consumed by the next downloadCompleted call, which
						// then skips the finish screen; a failed retrieval clears it.
						installSerialkProgressTracker.dismiss();
						setCanceledClick(true);
					}
				});

				this.setTitle("Downloading product information...");

			}
		};
		installSerialkProgressTracker.show();
		// started once the dialog it dismisses is shown
		downloadInfoThread.start();
	}

	public void downloadCompleted() {
		// The dialog is touched only while no serial key is stored. When onClick calls this with a
		// key already present, retrieveSerialNumber may never have run and the field may be unset.
		if (!controller.isSerialKey()) {
			if (installSerialkProgressTracker.isShowing())
				installSerialkProgressTracker.dismiss();
		}

		// a cancel on the progress dialog suppresses the move to the finish screen
		if (!getCanceledClick()) {
			// The reader is checked again, so the finish screen opens only if it is still
			// installed; otherwise this screen stays.
			if (this.controller.isReaderInstalled(getPackageManager())) {

				controller.setGoingBack(false);
				Intent intent = new Intent(this, FinishActivity.class);
				startActivity(intent);

				finish();
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				// After account creation, Back starts no new screen and only finishes this one;
				// otherwise it opens AccountActivity or DownloadReaderActivity, depending on
				// whether the reader is installed.
				if (!isCreateAccountFromVoucher) {
					if (this.controller
							.isReaderInstalled(getPackageManager())) {
						Intent intent = new Intent(this, AccountActivity.class);
						this.startActivity(intent);
					} else {
						Intent intent = new Intent(this,
								DownloadReaderActivity.class);
						this.startActivity(intent);
					}
				}
				// Marks this exit as backward navigation, the opposite of the false value set
				// before the forward moves in onClick and downloadCompleted.
				controller.setGoingBack(true);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setCanceledClick(boolean isCancelledClick) {
		this.isCancelledClick = isCancelledClick;
	}

	// returns the cancel flag and resets it
	private boolean getCanceledClick() {
		boolean b = isCancelledClick;
		isCancelledClick = false;
		return b;
	}

}
