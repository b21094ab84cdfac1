/*
 * Start-up screen of the voucher app: it decides which screen the user should see next, and
 * otherwise shows the sign-in and create-account choices. onCreate logs a launch event and may
 * open SplashActivity. It then copies reader account details into application state and routes the
 * user through performActivityLaunch, using saved global flags. It also registers itself with the
 * shared Controller, starts two low-priority threads that load config values and a serial number,
 * and posts showScreen to the UI thread. State passes between screens through the Controller: its
 * back-down and going-back flags, the account cursor and the application state store.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.AccountActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.CreateAccountActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.InstallResourceActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.ReaderInfoCheck;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.Browser;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.BrowserView;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.dialog.WhyINeedAccountDialog;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;

import java.io.InputStream;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends ActivityGroup implements OnClickListener {
	/** The Controller for this Activity. */
	private Controller controller;
	
	/**
	 * onClick compares the clicked view by identity against these two, so they must be the
	 * instances found in showScreen.
	 */
	private Button      signInButton,createAccountBtn;
	private RetriveConfigInfo configInfo;
	/**
	 * Kept as a field because onNewIntent starts another thread on this same Runnable.
	 */
	private ReaderInfoCheck downloadInfo;
	private ApplicationState state;
	private String copyStr=null;
	private Typeface gothamNarrowBookTypeface;
	private String[] inputValues;
	private BrowserView browserView;
    private Browser browser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		controller = Controller.getController();		
		gothamNarrowBookTypeface=controller.getGothamNarrowBookTypeface(this);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;
		JSONObject properties = new JSONObject();
		try {
			properties.put("Voucher Name", VoucherConstants.VOUCHER_LONGNAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AppTracker.getInstance().trackEventForProperties("Voucher - Launched", properties);
		// The splash only appears on a fresh start: not when the controller's back-down flag is
		// set, and not when setup is already marked complete.
		if(!controller.isBackDown()&&!controller.getApplicationState().getGlobalBoolean("/Application/Completed")) {
			Intent splash = new Intent(this, SplashActivity.class);
			startActivity(splash);
			Thread splashThread= new Thread(new Runnable() {
				@Override
			    public void run() {			
			      // Called from a worker thread, runOnUiThread queues the dismissal on the UI
			      // thread. It therefore runs after onCreate returns, not right away.
			      runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
			        	controller.dismissSplash();
			        }
			      });
			    }			
			  });
		      splashThread.start();
		}
		 // Cleared only after the check above, so one back-down flag suppresses one splash.
		 controller.setBackDown(false);		
		 launchReaderService();
		 performActivityLaunch();
		
	  // Registered before the worker threads below start, because configInformation reaches
	  // resources through controller.getCurrentActivity().
	  controller.setActivity(this);	  
			  
	   // The base class's run() is empty, so this subclass supplies the work: parsing R.raw.config
	   // into global strings.
	   configInfo = new RetriveConfigInfo(controller) {	 
		  @Override
		 public void run() {		 		  			  
			  configInfo.configInformation();}};		 
		  // Opened once here and captured by the anonymous ReaderInfoCheck below.
		  InputStream inputStream = getResources().openRawResource(R.raw.config);
		   downloadInfo = new ReaderInfoCheck(controller) {
			@Override
			public void run() {		 		
			downloadInfo.retrieveSerialNumber(inputStream);
	       }};	       
	  
	  // Neither thread is joined. Their results land in application state whenever they finish,
	  // without holding up the UI.
	  Thread configInfoThread = new Thread(configInfo);
	  configInfoThread.setPriority(Thread.MIN_PRIORITY);
	  configInfoThread.start(); 
	  Thread downloadInfoThread = new Thread(downloadInfo);
      downloadInfoThread.setPriority(Thread.MIN_PRIORITY);
      downloadInfoThread.start();
      // Must be set before showScreen runs, because showScreen looks up the step1 views by id.
      setContentView(R.layout.step1);
      setTitle(VoucherConstants.VOUCHER_LONGNAME);
      // The thread only posts showScreen to the UI queue, so the screen is wired after onCreate
      // completes.
      Thread showScreen= new Thread(new Runnable() {
			@Override
		    public void run() {			
		      runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	showScreen();
		        }
		      });
		    }			
		  });
		 
		 showScreen.setPriority(Thread.MIN_PRIORITY);
		 showScreen.start();
	}
	/**
	 * Works only when no user is stored yet. It queries the reader's account provider, sorted by
	 * username in descending order, and hands the cursor to the controller. For any non-null
	 * cursor it starts ReaderService. If the cursor has rows and the reader is installed, it
	 * copies the first row's username and password into application state.
	 */
	private void launchReaderService() {
		String userInfo = 
			 controller.getGlobalValue("/AccountActivity/User", null);		
		 if (userInfo == null || userInfo.length() == 0) {	
		// Take the account from the installed reader, if any
		  Uri accountCheckUri = Uri.parse("content://com.belrilor.android.ui.skyscapeaccountinfo/data");		  
		
        Cursor cursor =  getContentResolver().query( accountCheckUri, null, null, null,"username desc");
        // Stored even when null; ReaderService reads the cursor back through getQuery.
        controller.setQuery(cursor);  
        if(cursor != null){
        	// Started for every non-null cursor, including one with zero rows.
        	startService(new Intent(this, ReaderService.class));
	    	if (cursor.getCount() > 0){		
	    		if(controller.isReaderInstalled(getPackageManager())){
		    		// The second and third column names are turned back into indexes. Credentials
		    		// are taken by position, not by a known column name.
		    		String userColumn = cursor.getColumnName(1);
		    		String passWordColumn=cursor.getColumnName(2);	
		    		// Moves to the first row, which is the highest username in the descending
		    		// sort.
		    		cursor.moveToFirst();		    		
		    		String username = cursor.getString(cursor.getColumnIndex(userColumn));
		    	    String password = cursor.getString(cursor.getColumnIndex(passWordColumn));
		    		controller = Controller.getController();
					state = controller.getApplicationState();
					state.setGlobalString("/AccountActivity/User", username);
					state.setGlobalString("/AccountActivity/Password", password);
					state.save(); 
					cursor.close();
	    		}
		      }	
	     }
	 }
  }
	
	/**
	 * Does nothing while the controller reports the user is going back. Otherwise the first
	 * matching case wins: setup completed opens the reader app, or DownloadReaderActivity if the
	 * reader isn't installed. An account just created opens FinishActivity. A saved last activity
	 * is resumed. With no match, the user stays on this screen.
	 */
	private void performActivityLaunch(){
		if (!controller.isGoingBack()) {
	   if(controller.getApplicationState().
				getGlobalBoolean("/Application/Completed")){
			   if(controller.isReaderInstalled(getPackageManager())){				
					Intent i = controller.getOmnioAppIntent("");
				    this.startActivity(i);
				    this.finish();
				    // The whole process exits right after handing off to the reader app.
				    System.exit(0);
				}else{
					Intent i = new Intent(HomeActivity.this, DownloadReaderActivity.class);
	    			this.startActivity(i);	
	    			finish();
				}
			   
		}else if(controller.getApplicationState().
				getGlobalBoolean("/CreateAccount/Completed")){
			Intent finishAct = new Intent(this, FinishActivity.class);
			this.startActivity(finishAct);
			this.finish();
		}else if(controller.getApplicationState().
				containsGlobalKey("/LastActivity/Activity")){
			final String activityName = controller.getApplicationState().getGlobalString("/LastActivity/Activity");
			 // Special case: the user left on the download page and the reader is now installed.
			 // The install step resumes with the sign-up fields saved earlier.
			 if(controller.isReaderInstalled(getPackageManager())&&activityName.endsWith("DownloadReaderActivity")){				
		           ApplicationState appState = controller.getApplicationState();  
			       String strFirstName = appState.getGlobalString("voucher_firstname");  
			       String strLastName = appState.getGlobalString("voucher_lastname");  
			       String stremail = appState.getGlobalString("voucher_email");  
			       String strPassword = appState.getGlobalString("voucher_password");  
			       String strConfirmPassword = appState.getGlobalString("voucher_repassword"); 
			       Intent installResource= new Intent(this, InstallResourceActivity.class);
					 installResource.putExtra("launchfromcreateaccount", true);
					 installResource.putExtra("voucher_firstname", strFirstName);
					 installResource.putExtra("voucher_lastname", strLastName);
					 installResource.putExtra("voucher_email", stremail);
					 installResource.putExtra("voucher_password", strPassword);
					 installResource.putExtra("voucher_repassword", strConfirmPassword); 
					 this.startActivity(installResource);
				}else{
					 startLastActivity(activityName);
				}	
		}
		
	  }
  }
  
  /**
   * Polls every 100 ms on the controller's timer until the splash has been displayed, then opens
   * the saved activity by its class name. A name ending in HomeActivity is skipped so this screen
   * does not reopen itself.
   */
  protected void startLastActivity(final String activityName){
	    if (!controller.hasSplashDisplayed()) {
	    	// Retry until the splash screen has been shown
	    	controller.getTimer().schedule(new TimerTask(){
	           public void run()
	           {
	        	   startLastActivity(activityName);}}, 100);}
	    
	   else {
		   System.out.println("startLastActivity "+activityName);
		   if(!activityName.endsWith("HomeActivity")){
			   try {
				   // The stored name must be fully qualified. If the class is not found, the error
				   // is only printed and the user stays here.
				   Class activityClass = Class.forName(activityName);
				   Intent i = new Intent(HomeActivity.this, activityClass);
				   this.startActivity(i);
				   finish();
				   } catch (ClassNotFoundException e) {
						System.out.println(e); 
				    }
		   
		}
	   }
  }
	
	/**
	 * Reruns the account copy, the serial-number thread and the routing for a new intent. Config
	 * loading and screen setup are not repeated.
	 */
	@Override
	protected void onNewIntent(Intent newIntent){
		super.onNewIntent(newIntent);	
			launchReaderService();
			Thread downloadInfoThread = new Thread(downloadInfo);
			downloadInfoThread.setPriority(Thread.MIN_PRIORITY);
		    downloadInfoThread.start();
		    performActivityLaunch();
	       }
	
	/**
	 * Applies the typeface to the header, publisher and powered-by labels. It makes the clickable
	 * text open WhyINeedAccountDialog and sends both buttons to onClick.
	 */
	protected void showScreen(){
		controller.setBackDown(false);
        TextView headerText = (TextView) findViewById(R.id.header_text);
        headerText.setText(VoucherConstants.VOUCHER_LONGNAME);
        headerText.setTypeface(gothamNarrowBookTypeface,Typeface.BOLD);	
		TextView publisherText = (TextView) findViewById(R.id.publisher_text);
		publisherText.setTypeface( gothamNarrowBookTypeface );
		TextView poweredByText = (TextView) findViewById(R.id.poweredby_text);
		poweredByText.setTypeface
		                ( gothamNarrowBookTypeface,Typeface.BOLD);	
		TextView whyDoINeedAccntText = (TextView) findViewById ( R.id.clickable_text );
		whyDoINeedAccntText.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {					
				WhyINeedAccountDialog whyINeedAccountDialog = new WhyINeedAccountDialog(HomeActivity.this);
				whyINeedAccountDialog.show();
			}
		});
		createAccountBtn = (Button) findViewById(R.id.create_account_btn);
		createAccountBtn.setOnClickListener(this);
		signInButton = (Button) findViewById(R.id.signinbutton);
        signInButton.setOnClickListener ( this );
       
	}

	/**
	 * Either button opens its account screen, clears the going-back flag and closes this activity.
	 * Any other view registered here would only close the activity.
	 */
	@Override
	public void onClick(View view) {		
		if(view==signInButton){
			Intent i = new Intent(HomeActivity.this, AccountActivity.class);
			this.startActivity(i);
			
		}else if(view==createAccountBtn){
			Intent createAccount = new Intent(HomeActivity.this, CreateAccountActivity.class);
			this.startActivity(createAccount);
		}
		controller.setGoingBack(false);
		this.finish();		
		
	}
	
	/**
	 * Back finishes the activity and ends the process. Every key returns true, so no key reaches
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		if(keyCode==KeyEvent.KEYCODE_BACK){
			this.finish();
		    System.exit(0);
		}
		return true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	   
	}

}
