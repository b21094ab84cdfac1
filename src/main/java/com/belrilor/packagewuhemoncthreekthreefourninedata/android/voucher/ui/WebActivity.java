/*
 * Base class for screens that show one web page. Subclasses supply the start URL and say whether
 * an account check is needed. When a check is needed and the registration user is missing or not
 * valid, an alert opens AccountActivity for a result. onActivityResult then loads the page or a
 * failure notice. Links stay in the WebView, Back walks its history, load errors show a fixed
 * message, and a Refresh menu item reloads the page.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.AccountActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;

/**
 * An abstract superclass for activities that contain simple web pages.
 */
public abstract class WebActivity extends Activity implements MenuIds {

  /** The WebView used to display the page */
  protected WebView webView;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.stat_page);
    final Controller controller = Controller.getController();

    // Set up browsng window
    webView = (WebView) findViewById(R.id.webview);
    // Taken from an overridable hook, so subclasses can supply their own client.
    webView.setWebViewClient(getWebViewClient());
    WebSettings ws = webView.getSettings(); 
    // Use low-level Android interface to turn JavaScript on.
    ws.setJavaScriptEnabled(true);
    ws.setNeedInitialFocus(true);
    ws.setSaveFormData(true);
	    ws.setLoadsImagesAutomatically(true);

    ApplicationState as = controller.getApplicationState();

    // Looked up under /RegistrationScreen/User, with null meaning no account is stored.
    String globalUser = 
      controller.getGlobalValue("/RegistrationScreen/User", null);

    // A missing user is checked before validity, so with no user only the first alert is shown.
    if (needAccountVerification() && globalUser==null) {
      controller.alert(this, "You need a Omnio account to install new resources", new Runnable() {
          public void run() {
            Intent i = new Intent(WebActivity.this, AccountActivity.class);
            startActivityForResult(i, 0);
          }
      });      
    } else if (needAccountVerification() && !as.getGlobalBoolean("/RegistrationScreen/Valid")) {
      controller.alert(this, "Your Omnio account information could not be verified", new Runnable() {
          public void run() {
            Intent i = new Intent(WebActivity.this, AccountActivity.class);
            startActivityForResult(i, 0);
          }
      });      
    } else {
    	   webView.loadUrl(getInitialUrl());    	
    }
  }

  protected abstract String getInitialUrl();
  
  protected abstract boolean needAccountVerification();

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The request code is ignored. Any result other than cancelled, including OK, loads the
    // initial URL.
    if (resultCode == RESULT_CANCELED) {
      webView.loadData("<html><head></head><body><p align=\"center\">" +
          "Your Omnio account information could not be verified." +
          "</p></body></html>", "text/html", "utf-8");
    } else {
      webView.loadUrl(getInitialUrl());
    }
  }

  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // The only item added, using MENU_REFRESH from MenuIds.
    menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, "Refresh").setIcon(
    R.drawable.refresh);
    return true;
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
    case MENU_REFRESH:
      refresh();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  protected WebViewClient getWebViewClient() {
    return new WebActivityWebViewClient();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Trap back button on the keypad
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back is always consumed here. When there is no history, control goes to the cannotGoBack
      // hook instead of closing the activity.
      if (webView.canGoBack()) {
        webView.goBack();
      } else {
        cannotGoBack();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  /**
   * A hook for subclasses so they can do something when
   * there is no previous URL we can go back to.
   */
  protected void cannotGoBack() {
    // Default implementation is empty.
  }

  protected class WebActivityWebViewClient extends WebViewClient {

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Any load error replaces the page with the fixed failure message.
      errorLoading();
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, 
        Message resend) {
      // Form posts are resent without asking the user.
      resend.sendToTarget();
    }

    @Override  
    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
      // Keep navigation inside this WebView
      view.loadUrl(url); 
      // Returning true after loading the URL in the same view keeps every link inside this
      // WebView.
      return true;  
    }  

  }

  protected void errorLoading() {
    webView.loadData("<html><head></head><body><h3>Failed to load.</h3>" +
        "<p>Either the server is down or there is no network connectivity at " +
        "this time.  Please try again later." +
        "</p></body></html>", "text/html", "utf-8");
  }
  
  /**
   * Reloads the current page, which is not necessarily the initial URL.
   */
  protected void refresh() {
    webView.reload();
  }

}
