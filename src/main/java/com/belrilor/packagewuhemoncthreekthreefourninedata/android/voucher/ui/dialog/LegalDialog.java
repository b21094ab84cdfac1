/*
 * A dialog without a title that loads the license page from the web server host, kept in the
 * controller's global values, into a WebView. A progress bar shows until the page has loaded.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.R;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;

/**
 * Shows the License Agreement page of the web server; the progress bar shows until it is loaded.
 */
public class LegalDialog extends Dialog {

	public static final String URL_LICENSE = "/mobile/License.aspx";

	public LegalDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.legaldialog);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressbar);
		WebView webView = (WebView) findViewById(R.id.legalwebview);
		// Setting a WebViewClient also keeps link navigation inside this WebView. onPageFinished
		// can fire more than once, and hiding a bar that is already gone has no effect.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}
		});
		// The host falls back to a default when no web server value is stored, and the page is
		// requested over plain http.
		webView.loadUrl("http://" + Controller.getController().getGlobalValue(
				AbstractController.KEY_WEBSERVER, "www.vendor.example") + URL_LICENSE);
	}
}
