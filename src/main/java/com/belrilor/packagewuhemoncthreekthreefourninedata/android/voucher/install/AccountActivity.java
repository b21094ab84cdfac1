/*
 * Login screen for the install flow. It collects a user name and password, plus a serial number
 * when the controller requires one, and keeps them in the shared ApplicationState. A login press
 * runs onClick, then validate, saveValues and checkAccountInfo, which starts a ProductCheck on a
 * low-priority thread. The worker's result lands in accountVerifyResult, and verificationCompleted
 * is posted back to the UI thread, which routes to the reader download or resource install screen.
 * Text watchers and focus listeners keep each field's clear button and the login button in step
 * with the fields' contents.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.AppTracker;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.DownloadReaderActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.ExtraKeys;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.HomeActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.R;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.dialog.LegalDialog;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.dialog.PrivacyGeneralDialog;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.install.ProductCheck;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;

/**
 * Acts as its own listener for the login, forgot-password, new-account and help views, and for the
 * positive button of the account-change confirmation dialog.
 */
public class AccountActivity extends Activity 
implements View.OnClickListener, DialogInterface.OnClickListener, ExtraKeys {
	
	public static final String ON_SUCCESS = "onSuccess";
	
	public static final String URL_NEWACCOUNT = "/mobile/NewAccount.aspx";
	
	public static final String URL_FORGOTPASSWORD = "/mobile/PwdReminder.aspx";
	
	public static final String EXTRA_RESULT_OK = "resultOk";
	
	public static final String CLOSE_ON_FAILURE = "closeOnFalure";
			
	private ProductCheck productCheck;
	
	private Controller controller;
	
	private ApplicationState state;
	
	private EditText SerialNumber = null;
	
	private boolean isValid = false;
	
	EditText userNameEditText;
	EditText passwordEditText;
	ImageButton userNameClearBtn;
	ImageButton passwordClearBtn;
	
    private String SerialNumberRecvd;
    
    private String serialKey;
    
    private String userName;
    
	private Dialog accountCheckProgressTracker;
	
	/**
	 * Written by the ProductCheck worker thread and read on the UI thread by
	 * verificationCompleted, which resets it to false after a true result.
	 */
	public boolean accountVerifyResult;
	
	private TextView newAccountButton, forgotPasswordButton;
	
    private Button validateAccountButton;
    
	private boolean initiallyValid;// has the user successfully logged in already
    private boolean isChecked; 

    private Typeface gothamNarrowMediumTypeface, gothamNarrowBookTypeface; 
    
    private ImageView checkedBox;

	private ImageButton helpButton;
	
	private static final int MENU_QUIT= Menu.FIRST;

	public AccountActivity() { super(); }
	
	private final String control = "control";
	
	private boolean userTextFlag = false;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		controller = Controller.getController();
		// Registers this screen as the controller's current activity; the failure alert in
		// verificationCompleted later uses controller.getCurrentActivity().
		controller.setActivity(this);
		state = controller.getApplicationState();
		
		gothamNarrowMediumTypeface = controller.getGothamNarrowMediumTypeface(this);
		gothamNarrowBookTypeface = controller.getGothamNarrowBookTypeface(this);

		setContentView(R.layout.account);
		TextView mainTitleText = (TextView) findViewById(R.id.title_text);
		mainTitleText.setTypeface(gothamNarrowMediumTypeface, Typeface.BOLD);
		mainTitleText.setText("WM Hematology Subspecialty");
		
		String licenseTermPrivacy = "License Agreement and Privacy Notice";
		
	
		TextView loginTxt = (TextView) findViewById(R.id.logintext);
		loginTxt.setTypeface(gothamNarrowMediumTypeface);
	
		TextView emailTxt = (TextView) findViewById(R.id.email_text);
		emailTxt.setTypeface(gothamNarrowMediumTypeface);

	
		TextView pwdTxt = (TextView) findViewById(R.id.pwd_text);
		pwdTxt.setTypeface(gothamNarrowMediumTypeface);
		
		TextView licenceTermAndPrivacy = (TextView)findViewById(R.id.licencetext);
		licenceTermAndPrivacy.setTypeface(gothamNarrowBookTypeface);
		// The link movement method is what lets the ClickableSpans built by addClickablePart
		// receive taps.
		licenceTermAndPrivacy.setMovementMethod(LinkMovementMethod.getInstance()); 
		licenceTermAndPrivacy.setText(addClickablePart(licenseTermPrivacy),TextView.BufferType.SPANNABLE);
		
		TextView readAndAcceptTxt = (TextView)findViewById(R.id.readaccepttext); 
		readAndAcceptTxt.setTypeface(gothamNarrowBookTypeface);

		checkedBox = (ImageView) findViewById(R.id.checkbox);
	    checkButtonClick();
    	
		userNameClearBtn = (ImageButton)findViewById(R.id.username_clear_btn);
		passwordClearBtn = (ImageButton)findViewById(R.id.password_clear_btn);
		
		userNameEditText = (EditText)findViewById(R.id.email);	
		// Restores the values written by saveValues; the text watchers are attached only later, so
		// this prefill does not toggle the clear or login buttons.
		userNameEditText.setText(controller.getGlobalValue("/AccountActivity/User", null));
		userNameEditText.setOnClickListener(new View.OnClickListener() { 
			  public void onClick(View V)
			  {				  
				  userNameEditText.setError(null);
			  }
		});
		userNameEditText.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		    	// Enter in the user name field moves focus to the password field.
		    	if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
			            (keyCode == KeyEvent.KEYCODE_ENTER)) {
		    		passwordEditText.requestFocus();
		            return true;
		        }
		        return false;
		    }
		});
		
		
		passwordEditText = (EditText)findViewById(R.id.password);
		passwordEditText.setText(controller.getGlobalValue("/AccountActivity/Password", null));
		passwordEditText.setOnClickListener(new View.OnClickListener() { 			
			  public void onClick(View V)
			  {	
				  passwordEditText.setError(null);
			  }
		});
	    passwordEditText.setOnKeyListener(new View.OnKeyListener() {
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	        	// Enter in the password field submits directly through validate, skipping the
	        	// serial-number and server-name checks that the login button's onClick performs.
	        	if( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
	                validate();
	        		return true;
	        	}
	        	return false;
	        }
	    });
		
		// Each field's tag holds its clear button; OmnioTextWatcher and
		// EditTextFocusChangeListener read the tag back, so it must be set before either listener
		// fires.
		userNameEditText.setTag(userNameClearBtn);
		userNameEditText.addTextChangedListener(new OmnioTextWatcher(userNameEditText));
		userNameEditText.setOnFocusChangeListener(new EditTextFocusChangeListener());
		passwordEditText.setTag(passwordClearBtn);
		passwordEditText.addTextChangedListener(new OmnioTextWatcher(passwordEditText));
		passwordEditText.setOnFocusChangeListener(new EditTextFocusChangeListener());
		
		
		
		userNameClearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userNameEditText.setText("");
				
			}
		});
		
		passwordClearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordEditText.setText("");
				
			}
		});

        String keyUser = controller.getGlobalValue("/AccountActivity/User", null);
        

		// With a saved user name, the cursor starts in the password field.
		if ((keyUser != null) && keyUser.trim().length() > 0) {

			passwordEditText.requestFocus();
		}


		validateAccountButton=(Button)findViewById(R.id.login);
		validateAccountButton.setOnClickListener(this);
		
		forgotPasswordButton=(TextView)findViewById(R.id.forgot_pwd_text);
		forgotPasswordButton.setOnClickListener(this);
		

		newAccountButton = (TextView)findViewById(R.id.create_account_text);
		newAccountButton.setOnClickListener(this);
		helpButton = (ImageButton)findViewById(R.id.help);
		helpButton.setOnClickListener(this);
		SerialNumber = (EditText)findViewById(R.id.serialnumber);
		// The serial field is shown only when the controller requires a serial key; onClick checks
		// the serial under the same condition.
		SerialNumber.setVisibility(controller.isSerialKey() ? View.VISIBLE : View.GONE);
		
		
		controller = Controller.getController(); 
		// Gates the account-change confirmation in validate and the autosave in onStop.
		initiallyValid = controller.getApplicationState().getGlobalBoolean("/RegistrationScreen/Valid");	
		
		
		// A caller can ask for RESULT_OK up front, so the result is OK even if the user leaves
		// without logging in.
		if (getIntent().getBooleanExtra(EXTRA_RESULT_OK, false))
		{
			setResult(RESULT_OK);
		}

	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_QUIT, 0, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case MENU_QUIT:
			// Finishes the activity and then terminates the whole process from a separate thread.
			Thread finishAplicationThread = new Thread(new Runnable(){
				@Override
				public void run() {
					AccountActivity.this.finish();
					System.exit(0);					
				}
			});
			finishAplicationThread.start();
			return true;
		}
		
		return false;
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		//if not initially valid, save the entered values
		if (!initiallyValid) saveValues(false);
	}
	
	public void onClick(View v) {
		if (v == validateAccountButton) {
			 	Editable userNameEditable = userNameEditText.getText();				
				String userName = userNameEditable.toString().trim();
				// Typing WEBSERVER or STATSERVER as the user name opens the address editor for
				// that server key instead of logging in; the match is on the trimmed text and is
				// case-sensitive.
				if ("WEBSERVER".equals(userName)) {
					changeServer("Web Server", Controller.KEY_WEBSERVER); 
				} else if ("STATSERVER".equals(userName)) {
					changeServer("Stat Server", Controller.KEY_STAT_SERVER); 
				} else if (controller.isSerialKey()){
					String SerialNumberRecvd = getSerialNumber();
					// An empty or rejected serial shows an inline error and stops; an accepted one
					// is persisted before the account check runs.
					if(SerialNumberRecvd==null || SerialNumberRecvd.length()==0 ||  !controller.isValidSerial(SerialNumberRecvd)) {
						SerialNumber.setError("A valid Serial Number is required to continue.");
						
					} else {
						state.setGlobalString("/AccountActivity/SerialNumber", SerialNumberRecvd);
						state.save();
						validate();
					}
				} else {
					validate();
				}
		} else if (v == forgotPasswordButton) {
			onForgotPasswordClick();
		}
		else if (v == newAccountButton) {
			Intent createNewAccountIntent = new Intent(this, CreateAccountActivity.class);
			startActivity(createNewAccountIntent);
		} else if(v == helpButton){
			Intent helpIntent = new Intent(this, HelpScreenActivity.class);
			startActivity(helpIntent);
			// Unlike the other targets, help replaces this screen rather than stacking on top of
			// it.
			finish();	
		}
	}
	
	
	private void onForgotPasswordClick() {
		
		// Clears the password before handing the typed user name to the forgot-password screen.
		passwordEditText.setText("");

		Intent forgotPasswordintent = new Intent(this, ForgotPasswordActivty.class);
		String forgotPasswordusername = userNameEditText.getText().toString();
		forgotPasswordintent.putExtra(Constants.EXTRA_FORGOT_PASSWORD_USERNAME, forgotPasswordusername);
		startActivity(forgotPasswordintent);
		
	}
	

	private String getUserName() {
		// The user name is trimmed but the password is not, so spaces in a password are kept.
		return userNameEditText.getText().toString().trim();
	}

	private String getPassword() {
		return passwordEditText.getText().toString();
	}
	
	private String getSerialNumber() {
		return SerialNumber.getText().toString();
	}
	
	/**
	 * Checks in order: a non-empty user name, a non-empty password and a network connection; the
	 * first failure shows its message and stops. When a prior login succeeded and the user name
	 * differs from the stored one, a Yes/No confirmation appears and its Yes reaches
	 * onClick(DialogInterface, int); otherwise the values are saved and the check starts at once.
	 */
	protected void validate() {
		userName = getUserName();
		String oldUserName = controller.getGlobalValue("/AccountActivity/User", null);
		String userPassWord = getPassword();
		if (userName == null || userName.length() == 0) {
			userNameEditText.setError("A valid Omnio account is required to continue.");
			userNameEditText.requestFocus();
		} else if (userPassWord == null || userPassWord.length() == 0) {
			passwordEditText.setError("A valid password is required to continue.");
			passwordEditText.requestFocus();
		} else {
			if(!controller.isInternetConnectionAvailable()){				
				controller.alert("Failed to contact the Omnio server. Please check your network connectivity and try again.", new Runnable() {
					public void run() {	
					}
				});
			}else{
				// oldUserName is read before saveValues overwrites it, which is what lets a
				// changed account be detected.
				if(oldUserName!=null && !oldUserName.equals(userName) && initiallyValid){
					new AlertDialog.Builder(AccountActivity.this)
						.setMessage("Only resources registered to the account you specified will be available on this device.  Are you sure you want to change accounts?")
						.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("Yes", this)
						.setNegativeButton("No", null).create().show();
				} else {
					saveValues(true);				
					checkAccountInfo(userName, getPassword());				
				}
		
			}
		}
	}
	
	/**
	 * Stores the current user name and password in the global state and saves it; the valid
	 * argument does not affect what is written.
	 */
	private void saveValues(boolean valid) {
		state.setGlobalString("/AccountActivity/User", getUserName());
		state.setGlobalString("/AccountActivity/Password", getPassword());
		state.save();
	}
	
	/**
	 * Shows a modal progress dialog with a cancel button, then runs the ProductCheck on a
	 * minimum-priority thread. Cancelling only dismisses the dialog; the thread keeps running, and
	 * verificationCompleted then skips the success path because the dialog is no longer showing.
	 */
	private void checkAccountInfo(final String userName, final String password) {

		accountCheckProgressTracker = new Dialog(this) {
			@Override
			public void onCreate(Bundle savedInstanceState) {
				setContentView(R.layout.progress);
				ProgressBar bar = (ProgressBar)findViewById(R.id.progress);
				bar.setIndeterminate(true);
				
				Button cancelButton = (Button) findViewById(R.id.cancel);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						System.out.println("Cancel Clicked Account Activity");
						accountCheckProgressTracker.dismiss();
					}
				});
	
				setTitle("Verifying account information...");
			}
		};
		accountCheckProgressTracker.show();

		productCheck = new ProductCheck(controller) {
			@Override
			public void run() {
				// verifyAccount runs on the worker thread; its result is passed through the field
				// and the UI update is posted with runOnUiThread, since views may only be touched
				// on the UI thread.
				accountVerifyResult = verifyAccount(userName, password, false);				
				AccountActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						verificationCompleted();
					}
				});
			}
			
			// Errors reported by ProductCheck are likewise moved to the UI thread before a dialog
			// is shown.
			protected void showError(final String msg) {
				AccountActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						verificationError(msg);
					}
				});
			}
		};
		
		Thread productCheckThread = new Thread(productCheck);
		productCheckThread.setPriority(Thread.MIN_PRIORITY);
		productCheckThread.start();
	}
	
	
	/**
	 * Runs on the UI thread after the worker finishes. On a true result with the dialog still up,
	 * an account error from ProductCheck shows an inline error. Otherwise the result is set, the
	 * values are saved, and the user goes to the reader download screen if the reader is not
	 * installed, else to resource install, before this screen finishes. A false result dismisses
	 * the dialog and shows an invalid-credentials alert.
	 */
	private void verificationCompleted() {
		if (accountVerifyResult) {
			if (accountCheckProgressTracker.isShowing()) {
				accountCheckProgressTracker.dismiss();
				if (productCheck.hasAccountError()) {
					userNameEditText.setError("The account information is invalid");
				} else {
					
					getIntent().getStringExtra(ON_SUCCESS);
						setResult(RESULT_OK);
						saveValues(true);
						controller.setGoingBack(false);
						if (!controller.isReaderInstalled(getPackageManager())){
							Intent intent = new Intent(AccountActivity.this,DownloadReaderActivity.class);							
							intent.putExtra("name", "Download Reader Activity");
							startActivity(intent);
						}else{
							Intent intent = new Intent(AccountActivity.this,InstallResourceActivity.class);
							startActivity(intent);
						}	

				    	AppTracker.getInstance().saveUserProfile(userName);
				    	finish();
				}
			}	
			// Reset so that a later check starts from false.
			accountVerifyResult = false;
		} else {
	    	accountCheckProgressTracker.dismiss();
	    	controller.alert(controller.getCurrentActivity(), "Your email address or password is not valid. Please re-enter.", null);    	
		}
	}

	
    /**
     * Shows the worker's error message and dismisses the progress dialog.
     */
    public void verificationError(final String errMsg) {
		new AlertDialog.Builder(this).setMessage(errMsg).setIcon(
				android.R.drawable.ic_dialog_alert).setNeutralButton("OK", null)
				.create().show();
		
		accountCheckProgressTracker.dismiss();
	}
    
	
	/**
	 * Only the positive button of the account-change dialog is wired here. This continues the
	 * check with the new account without first calling saveValues; the values are saved on success
	 * in verificationCompleted.
	 */
	public void onClick(DialogInterface dialog, int which) {
		checkAccountInfo(getUserName(), passwordEditText.getText().toString());
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back launches the home screen and finishes on the first press only; repeats are still
		// consumed, so the default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {		
				controller.setGoingBack(true);
				controller.setBackDown(true);
				Intent intent = new Intent(this, HomeActivity.class);
				startActivity(intent);
				finish();	
			}			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private String emailId;
	private boolean isFromForgotScreen;
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(intent != null) {
			emailId = intent.getStringExtra(Constants.KEY_EMAIL);
			isFromForgotScreen = intent.getBooleanExtra(Constants.KEY_CALLED_FROM_FORGOTPASSWORD, false); 
		}
		userNameEditText.setText(emailId);
	}
	
	/**
	 * Opens a dialog prefilled with the current value under key; OK writes the edited text back to
	 * the global state and saves it. There is no cancel button, and dismissing the dialog leaves
	 * the value unchanged.
	 */
	private void changeServer(String message, final String key) {
		final ApplicationState state = controller.getApplicationState();
		final EditText inputEntryText = new EditText(this);
		inputEntryText.setText(state.getGlobalString(key));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setView(inputEntryText);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {
				state.setGlobalString(key, inputEntryText.getText().toString());
				state.save();
			} 
		});

		AlertDialog dialogForServerChanges = builder.create();
		dialogForServerChanges.show();
		
	} 
		 /**
		  * Each tap flips isChecked, swaps the checkbox image, hides the password clear button and
		  * recomputes the login button's visibility, which depends only on the two fields.
		  */
		 private void checkButtonClick() {


			 checkedBox.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View arg0) {
					 passwordClearBtn.setVisibility(View.GONE);
					 isChecked = !isChecked;
					 if(isChecked){
						 verifyAndDisplayContinueButton();
						 checkedBox.setImageResource(R.drawable.butchkbx_checked);
					 }else{
						 verifyAndDisplayContinueButton();
						 checkedBox.setImageResource(R.drawable.butchkbx_unchecked);
					 }
				 }
			 });
		 }
	/**
	 * The login button is visible only when both the user name and the password are non-empty; for
	 * example, clearing the password hides it.
	 */
	private void verifyAndDisplayContinueButton(){
		if(userNameEditText.getText().length()>0 && passwordEditText.getText().length()>0){
				validateAccountButton.setVisibility(View.VISIBLE);
		}else{
				validateAccountButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Shows a field's clear button while the field has text and refreshes the login button after
	 * each change; the clear button is taken from the field's tag.
	 */
	private class OmnioTextWatcher implements TextWatcher{
		private TextView editableTextView; 
		public OmnioTextWatcher(TextView textView){
			editableTextView = textView ;
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			ImageView clearBtnTag = (ImageView)editableTextView.getTag();
			if(s.length() == 0){
				clearBtnTag.setVisibility(View.GONE);
				verifyAndDisplayContinueButton();
			}else{
				clearBtnTag.setVisibility(View.VISIBLE);
				verifyAndDisplayContinueButton();
			}
		}
		
	}
	
	/**
	 * Instance counter limiting the loop in addClickablePart; it starts at 0 and is never reset.
	 */
	private int count;
	/**
	 * Makes the two phrases of the license text clickable and blue. For the string passed from
	 * onCreate, range 0–17 covers the first phrase, and 22–36 covers the 14 characters after the
	 * five-character joining text. The loop runs while count is 0, 1 and 2: the first pass spans
	 * 0–17 and the later passes span 22–36. The offsets are fixed, so they match only that exact
	 * string.
	 */
	private SpannableStringBuilder addClickablePart(String str) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(str);
		int idx1=0;
        int idx2=17;
        while (idx1 != -1 && count<=2) {       
        
            final String clickString= str.substring(idx1, idx2);            
            
            ClickableSpan clickableSpan = new ClickableSpan() 
            {
            	
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false); // set to false to remove underline
                    ds.setTypeface(gothamNarrowMediumTypeface);
                    ds.bgColor=(0xEBEDE9);                  
                  
                }
                @Override
                public void onClick(View widget) {
                	// Each span opens the dialog for the phrase it covers, matched
                	// case-insensitively on the spanned text.
                	if(clickString.equalsIgnoreCase("License Agreement")){
                		LegalDialog legaldialog=new LegalDialog(AccountActivity.this);
                		legaldialog.show();
                	}
                	if(clickString.equalsIgnoreCase("Privacy Notice")){
                		PrivacyGeneralDialog privacydialog=new PrivacyGeneralDialog(AccountActivity.this);
                		privacydialog.show();
                	}
                    
                }
            };
            
            ssb.setSpan(clickableSpan, idx1, idx2, 0);
            ssb.removeSpan(clickString);
            idx1 = 22;
            idx2 = 22 + 14;
            count++;
        }
        int blue=0xFF34AECA;
        ssb.setSpan(new ForegroundColorSpan(blue),0,17,0);
        ssb.setSpan(new ForegroundColorSpan(blue),22,36,0);
        
        return ssb;
    }
	
	/**
	 * The clear button shows only while its field is focused and non-empty, so leaving a field
	 * hides it.
	 */
	private class EditTextFocusChangeListener implements View.OnFocusChangeListener{

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			EditText editText = (EditText)view;
			ImageView clearBtnTag = (ImageView)editText.getTag();
			if(hasFocus && editText.getText().length()>0){
				clearBtnTag.setVisibility(View.VISIBLE);
					
			}else{
				clearBtnTag.setVisibility(View.GONE);
			}
			
		}
		
	}


}
