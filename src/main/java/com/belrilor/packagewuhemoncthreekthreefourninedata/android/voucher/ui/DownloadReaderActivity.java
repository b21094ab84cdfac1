/*
 * Runs the reader-download step of the voucher flow: it shows a bundled HTML page in a WebView
 * with two buttons, then sends the user on from there. onCreate registers the screen with the
 * shared Controller and reads the create-account flag from the launching intent. That flag decides
 * what a download tap does (start the download service, or open InstallResourceActivity after a
 * short delay) and where Back leads. Moves forward to InstallResourceActivity clear the
 * controller's going-back flag and Back sets it, while the Exit menu ends the whole process.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

import android.app.ActivityGroup;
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

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.AccountActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.InstallResourceActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.Browser;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.BrowserView;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install.ProductUpdateCheck;

/**
* DownloadReaderActivity will be invoked when user wants to
* downlooad a reader to view the Omnio content.
*/
public class DownloadReaderActivity extends ActivityGroup implements View.OnClickListener {
    private Browser browser; 
	private BrowserView browserView;
    private String[] inputValues;
    private Controller controller;
    private Typeface gothamNarrowBookTypeface;
    /**
     * Set once in onCreate from the launch intent. It is false when the extra is absent, and
     * onClick and onKeyDown branch on it.
     */
    private boolean isLaunchFromCreateAccount;
	/**
	 * Menu.FIRST is the first id Android offers for menu items, so the single Exit entry is
	 * matched by this value in onOptionsItemSelected.
	 */
	private static final int MENU_QUIT = Menu.FIRST;
	private String copyStr;
    private Button readerDownload,alreadyReader;
    protected ProductUpdateCheck productCheck;
    
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Android requires window features to be requested before setContentView, so this call has
    	// to stay ahead of it.
    	requestWindowFeature(Window.FEATURE_NO_TITLE); 
    	controller = Controller.getController();
    	// The controller is a process-wide singleton, so each screen registers itself again as it
    	// is created.
    	controller.setActivity(this);
    	isLaunchFromCreateAccount = getIntent().getBooleanExtra(ExtraKeys.EXTRA_LAUNCH_CREATE_ACCOUNT_VOUCHER,false);
        gothamNarrowBookTypeface = controller.getGothamNarrowBookTypeface(this);
    	setTitle("WM Hematology Subspecialty");
    	
    	setContentView(R.layout.step3);
      TextView titleText = (TextView)findViewById(R.id.title_text); 
        titleText.setTypeface(gothamNarrowBookTypeface,Typeface.BOLD);
        titleText.setText("WM Hematology Subspecialty");

WebView mWebView=(WebView) findViewById(R.id.webview);
// The android_res URL reads the page straight from the app's raw resources, so no network is
// needed to show it.
mWebView.loadUrl("file:///android_res/raw/step3.htm");
mWebView.setBackgroundColor(getResources().getColor(R.color.omnio_bg));

mWebView.getSettings().setJavaScriptEnabled(true);
mWebView.getSettings().setSaveFormData(true);
mWebView.getSettings().setBuiltInZoomControls(false);
        
        readerDownload = (Button) findViewById(R.id.downloadreader);
        readerDownload.setOnClickListener(this);
        
        alreadyReader = (Button) findViewById(R.id.allreadyreader);
        alreadyReader.setOnClickListener(this);
        if(isLaunchFromCreateAccount)
     	   alreadyReader.setVisibility(View.GONE);
        else
     	   alreadyReader.setVisibility(View.GONE);
    }
    
   

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Group 0 and order 0; the id is what onOptionsItemSelected checks.
    	menu.add(0, MENU_QUIT, 0, "Exit");
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean returnValue = true;

    	switch( item.getItemId() )
    	{
    	case MENU_QUIT:
    	{
    		// finish and System.exit run on a new thread so this callback returns at once, and
    		// System.exit ends the whole process, not just this screen.
    		Runnable work = new Runnable(){
    			public void run() { 
    				finish();
    				System.exit(0);
    			}
    		};

    		Thread t = new Thread(work);
    		t.start();
    	}

    	// Returning true marks Exit as handled, and any other item returns false so the framework
    	// can still handle it.
    	returnValue = true;
    	break;

    	default:

    	returnValue= false;
    	}


    	return returnValue;
    }
    
	public void onClick(View v) {
		
		if(v == readerDownload){
			// With no connection, only a notice with a no-op callback is shown, and nothing is
			// tracked or started.
			if (!controller.isInternetConnectionAvailable()){
	       		controller.alert("Failed to contact the Omnio server. Please check your network connectivity and try again.", new Runnable(){public void run(){}
	    	});
	       	}else{
				AppTracker.getInstance().trackEventForProperties("Voucher - Tapped Download Omnio", null);
      // From account creation, the download service is started directly and this screen closes
      // without opening InstallResourceActivity.
      if (isLaunchFromCreateAccount) {
        Intent service = new Intent();
        
	// The service is named by a string, so renaming that class means changing this literal too.
	service.setClassName(this, "com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.DownloadService");
        startService(service);
        finish();
			} else {
		
		controller.setGoingBack(false);
		final Intent installResource = new Intent(this, InstallResourceActivity.class);
         // This key is a literal rather than an ExtraKeys constant, so the reading side has to use
         // the same text.
         installResource.putExtra("Launch Service", true);
              // The start waits 500 ms on a background thread, and then startActivity and finish
              // are called from that thread.
              Thread thread = new Thread( new  Runnable(){
		public void run(){
                     try {  
                      Thread.sleep(500);
                   }catch (Exception e) {}
					startActivity(installResource);
					finish();
                }
              });
             thread.start();
       }
			}
		}
		
		// The path runs only when the reader is installed and not too old. Then
		// InstallResourceActivity opens without the service extra.
		if(v == alreadyReader){
			controller.setGoingBack(false);
	  		controller.getReaderVerson(getPackageManager());
	  		if (!controller.isReaderInstalled(getPackageManager())){
						controller.alert("Omnio Reader is not installed. Please download the Omnio Reader and try again", new Runnable(){public void run(){}
							});
		    } else if (controller.isOldReader()) {
						controller.alert("The version of the Omnio Reader installed is less than the required version (1.0.24). Please download the Omnio Reader and try again",new Runnable(){public void run(){}});
			} else {
		final Intent installResource = new Intent(this, InstallResourceActivity.class);
				startActivity(installResource);
				finish();
			}
		
		 
	}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    boolean returnValue = true;


	    // Only the first press acts (repeat count 0), and held-key repeats are still consumed
	    // because returnValue stays true.
	    if (keyCode==KeyEvent.KEYCODE_BACK)
	    {
	    	if (event.getRepeatCount() == 0)
	            {	
	          
	          		
	            	 	controller.setGoingBack(true);   
	            	 	// From account creation, Back just closes this screen. Otherwise
	            	 	// AccountActivity is opened again before finishing.
	            	 	if (!isLaunchFromCreateAccount) {
	           			 Intent accountActivity = new Intent(this, AccountActivity.class);
	           			 startActivity(accountActivity);
	            	 	}

		    	    finish();
	            }

	    }
	    else{
	    	returnValue = super.onKeyDown(keyCode, event);
	    }
	    
	    return returnValue;
	}
	
		
	public void onConfigurationChanged(Configuration newConfig)
    {
		 super.onConfigurationChanged(newConfig);
    }

}
