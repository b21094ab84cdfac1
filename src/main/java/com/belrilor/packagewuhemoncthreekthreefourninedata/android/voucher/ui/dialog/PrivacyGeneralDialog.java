/*
 * A dialog without a title that loads the privacy page from the web server host, kept in the
 * controller's global values, into a WebView, with no progress indicator.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.R;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;

/**
 * Shows the Privacy Notice page of the web server.
 */
public class PrivacyGeneralDialog extends Dialog {

	public static final String URL_PRIVACY = "/mobile/Privacy.aspx";

	public PrivacyGeneralDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This call must precede setContentView, which is why it follows super.onCreate directly.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.privacygeneraldialog);
		WebView webView = (WebView) findViewById(R.id.privacypolicywebview);
		// No WebViewClient is set, so links the user follows are handed to the system rather than
		// loaded in this dialog.
		webView.loadUrl("http://" + Controller.getController().getGlobalValue(
				AbstractController.KEY_WEBSERVER, "www.vendor.example") + URL_PRIVACY);
	}
}
