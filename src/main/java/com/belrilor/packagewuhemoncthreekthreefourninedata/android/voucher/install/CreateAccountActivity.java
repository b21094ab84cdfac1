/*
 * Drives the first step of account creation. onCreate inflates the layout and styles the title,
 * then calls proceedtoStep1. That method marks step one in the three-icon progress row and wires
 * five floating-label inputs, their clear buttons, the agreement checkbox and the continue button.
 * Each input's tag holds its clear button, so one shared text watcher and focus listener can
 * toggle that button and recheck whether all five fields are filled. Pressing continue runs the
 * checks in sequence, stores the values in the application state and opens either the reader
 * download screen or the resource install screen, while the back key returns to the home screen.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install;

import android.app.Activity;
import android.content.Context;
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
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.AppTracker;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.DownloadReaderActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.EmailValidator;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.FloatLabel;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.HomeActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.R;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.dialog.LegalDialog;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.dialog.PrivacyGeneralDialog;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;

/**
 * This class is the UI component for the Create Account module.
 * Validates the user inputs and stores the entered account information.
 * Implements the User Interface for creating an account.
 */
public class CreateAccountActivity extends Activity implements View.OnClickListener {

	/**
	 * Shared controller. onCreate registers this activity with it before any view work, and the
	 * continue handler uses it for alerts, connectivity, stored state and routing.
	 */
	private Controller controller;
	private ImageView checkedBox;
	/**
	 * Mirrors the checkbox image. It is flipped on each checkbox tap and read only by the continue
	 * handler, since the button's enabled state ignores it.
	 */
	private boolean isChecked;
	private Button continueButton;
	private Typeface gothamNarrowMediumTypeface;
	private Typeface gothamNarrowBookTypeface;
	private TextView alreadyAccountTxt;
	/**
	 * Looked up in proceedtoStep1. The continue handler uses its window token to dismiss the soft
	 * keyboard before it shows any alert.
	 */
	private EditText confirmPwd;
	private EditText password; 
	private EditText email; 
	private EditText lastname;
	private ImageView step1;
	private ImageView step2;
	private ImageView step3;
	private TextView firstNameText;
	private TextView licenceText;
	private RelativeLayout imageParentLayout;
	private View viewTopLeftProfile, viewTopRightProfile;
	private View viewTopLeftProfession, viewTopRightProfession;
	private View viewTopLeftLocation, viewTopRightLocation;
	/**
	 * Pass counter for addClickablePart. It is an instance field and is never reset, so the loop
	 * there runs only while the total number of passes across calls stays at three or fewer.
	 */
	private int count = 0;
	/**
	 * Minimum length for first and last name. With 2, a single initial such as "J" is rejected.
	 */
	private static final int MIN_CHARACTER_NUMBER = 2;
	
	/**
	 * Resolved lazily by showLoader the first time it runs.
	 */
	private RelativeLayout loader;

	private ImageView firstNameClearBtn;
	private ImageView lastnameClearBtn;
	private ImageView emailClearBtn;
	private ImageView passwordClearBtn;
	private ImageView confirmPwdClearBtn;
	private FloatLabel floatLabel, floatLabelLastName, floatLabelEmail, floatLabelPassword, floatLabelConfirmPassword;
	/**
	 * Obtained in onCreate and used to hide the keyboard when continue is pressed.
	 */
	private InputMethodManager imm;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		controller = Controller.getController();
		controller.setActivity(this);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The title-less window feature requested just above must be set before content is added,
		// so that call has to stay ahead of setContentView.
		setContentView(R.layout.new_account);
		
		step1 = (ImageView) findViewById(R.id.iconprofile);
		step2 = (ImageView) findViewById(R.id.iconprofession);
		step3 = (ImageView) findViewById(R.id.iconlocation);
		viewTopLeftProfile = findViewById(R.id.topLeftprofile);
		viewTopRightProfile = findViewById(R.id.topRightprofile);
		viewTopLeftProfession = findViewById(R.id.topLeftprofession);
		viewTopRightProfession = findViewById(R.id.topRightprofession);
		viewTopLeftLocation = findViewById(R.id.topLeftlocation);
		viewTopRightLocation = findViewById(R.id.topRightlocation);
		imageParentLayout = (RelativeLayout) findViewById(R.id.create_account_top_relative);
		
		// Both typefaces come from the controller. The book face is used for labels and
		// floating-label input text; the medium face is used for the title, link text and the
		// plain EditText fields.
		gothamNarrowBookTypeface = controller.getGothamNarrowBookTypeface(this);
		gothamNarrowMediumTypeface = controller.getGothamNarrowMediumTypeface(this);
		
		TextView titletext = (TextView) findViewById(R.id.titlename);
		titletext.setTypeface(gothamNarrowMediumTypeface, Typeface.BOLD);
		titletext.setText("WM Hematology Subspecialty");
		
		// All remaining view wiring happens here, so every field the listeners read is set before
		// any user input can arrive.
		proceedtoStep1();
	}
	
	@Override
	public void onClick(View v) {
		// Clear buttons are matched by identity against the views stored in proceedtoStep1.
		// Clearing empties the text, which fires the text watcher; the watcher hides the button
		// again and rechecks the continue button.
		if(v == firstNameClearBtn) {
			floatLabel.getEditText().getText().clear();
		} else if(v == lastnameClearBtn) {
			floatLabelLastName.getEditText().getText().clear();
		} else if(v == emailClearBtn) {
			floatLabelEmail.getEditText().getText().clear();
		} else if(v == passwordClearBtn) {
			floatLabelPassword.getEditText().getText().clear();
			
		} else if(v == confirmPwdClearBtn) {
			floatLabelConfirmPassword.getEditText().getText().clear();
		}
	}

	/**
	 * Paints the progress row with step one active and steps two and three faded, then finds the
	 * inputs and attaches all listeners.
	 */
	public void proceedtoStep1() {
		
		step1.setImageResource(R.drawable.btn_circle_selected);
		step2.setImageResource(R.drawable.dot_faded_account);
		step3.setImageResource(R.drawable.dot_faded_account);
		
		viewTopLeftProfile.setBackgroundColor(getResources().getColor(R.color.onboarding_dark_line));
		viewTopRightProfile.setBackgroundColor(getResources().getColor(R.color.onboarding_dark_line));
		
		viewTopLeftProfession.setBackgroundColor(getResources().getColor(R.color.line_gray));
		viewTopRightProfession.setBackgroundColor(getResources().getColor(R.color.line_gray));
		
		viewTopLeftLocation.setBackgroundColor(getResources().getColor(R.color.line_gray));
		viewTopRightLocation.setBackgroundColor(getResources().getColor(R.color.line_gray));

		floatLabel = (FloatLabel)findViewById(R.id.firstname_text);
		floatLabel.getEditText().setTypeface(gothamNarrowBookTypeface);
		floatLabelLastName = (FloatLabel)findViewById(R.id.lastname_text);
		floatLabelLastName.getEditText().setTypeface(gothamNarrowBookTypeface);
		floatLabelEmail = (FloatLabel)findViewById(R.id.email_text);
		floatLabelEmail.getEditText().setTypeface(gothamNarrowBookTypeface);
		floatLabelPassword = (FloatLabel)findViewById(R.id.password_text);
		floatLabelPassword.getEditText().setTypeface(gothamNarrowBookTypeface);
		floatLabelConfirmPassword = (FloatLabel)findViewById(R.id.password2_text);
		floatLabelConfirmPassword.getEditText().setTypeface(gothamNarrowBookTypeface);

		// addClickablePart uses hard-coded offsets into exactly this string: 0–17 for "License
		// Agreement" and 22–36 for "Privacy Notice". Any wording change must update those numbers.
		String clickableWords = "License Agreement and Privacy Notice";
		
		licenceText = (TextView) findViewById(R.id.licencetext);
		licenceText.setTypeface(gothamNarrowBookTypeface);
		// LinkMovementMethod is what lets the ClickableSpans receive taps; without it the text
		// renders but clicks do nothing.
		licenceText.setMovementMethod(LinkMovementMethod.getInstance());
		licenceText.setText(addClickablePart(clickableWords), TextView.BufferType.SPANNABLE);
		
		TextView readAcceptText = (TextView) findViewById(R.id.readaccepttext);
		readAcceptText.setTypeface(gothamNarrowBookTypeface);
		
		lastname = (EditText)findViewById(R.id.lastname);
		lastname.setTypeface(gothamNarrowMediumTypeface);
		
		email = (EditText)findViewById(R.id.email);
		email.setTypeface(gothamNarrowMediumTypeface);
		
		password = (EditText)findViewById(R.id.password);
		password.setTypeface(gothamNarrowMediumTypeface);
		
		confirmPwd = (EditText)findViewById(R.id.confirm_password);
		confirmPwd.setTypeface(gothamNarrowMediumTypeface);
		
		firstNameClearBtn = (ImageView)findViewById(R.id.firstname_clear_btn);
		// The clear button is tagged with its field's Editable. onClick above does not read this
		// tag and reaches the text through the FloatLabel instead.
		firstNameClearBtn.setTag(floatLabel.getEditText().getText());
		firstNameClearBtn.setOnClickListener(this);

		lastnameClearBtn = (ImageView)findViewById(R.id.lastname_clear_btn);
		lastnameClearBtn.setTag(floatLabelLastName.getEditText().getText());
		lastnameClearBtn.setOnClickListener(this);

		emailClearBtn = (ImageView)findViewById(R.id.email_clear_btn);
		emailClearBtn.setTag(floatLabelEmail.getEditText().getText());
		emailClearBtn.setOnClickListener(this);

		passwordClearBtn = (ImageView)findViewById(R.id.password_clear_btn);
		passwordClearBtn.setTag(floatLabelPassword.getEditText().getText());
		passwordClearBtn.setOnClickListener(this);

		confirmPwdClearBtn = (ImageView)findViewById(R.id.password2_clear_btn);
		confirmPwdClearBtn.setTag(floatLabelConfirmPassword.getEditText().getText());
		confirmPwdClearBtn.setOnClickListener(this);
		
		// The field's tag must hold its clear button before the watcher and focus listener are
		// added, because both cast getTag() to ImageView on every event.
		floatLabel.getEditText().setTag(firstNameClearBtn);
		floatLabel.getEditText().addTextChangedListener(new OmnioTextWatcher(floatLabel.getEditText()));
		floatLabel.getEditText().setOnFocusChangeListener(new EditTextFocusChangeListener());
		floatLabelLastName.getEditText().setTag(lastnameClearBtn);
		floatLabelLastName.getEditText().addTextChangedListener(new OmnioTextWatcher(floatLabelLastName.getEditText()));
		floatLabelLastName.getEditText().setOnFocusChangeListener(new EditTextFocusChangeListener());
		floatLabelEmail.getEditText().setTag(emailClearBtn);
		floatLabelEmail.getEditText().addTextChangedListener(new OmnioTextWatcher(floatLabelEmail.getEditText()));
		floatLabelEmail.getEditText().setOnFocusChangeListener(new EditTextFocusChangeListener());
		floatLabelPassword.getEditText().setTag(passwordClearBtn);
		floatLabelPassword.getEditText().addTextChangedListener(new OmnioTextWatcher(floatLabelPassword.getEditText()));
		floatLabelPassword.getEditText().setOnFocusChangeListener(new EditTextFocusChangeListener());
		floatLabelConfirmPassword.getEditText().setTag(confirmPwdClearBtn);
		floatLabelConfirmPassword.getEditText().addTextChangedListener(new OmnioTextWatcher(floatLabelConfirmPassword.getEditText()));
		floatLabelConfirmPassword.getEditText().setOnFocusChangeListener(new EditTextFocusChangeListener());
		
		licenceText = (TextView) findViewById(R.id.licencetext);
		alreadyAccountTxt = (TextView) findViewById(R.id.alreadyaccounttext);
		checkedBox = (ImageView)findViewById(R.id.checkbox);
		continueButton = (Button)findViewById(R.id.buttoncontinue);
		// Starts disabled. verifyAndDisplayContinueButton enables it once all five fields have
		// text.
		continueButton.setEnabled(false);
		checkButtonClick();
		
		continueButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Activity activity = CreateAccountActivity.this;
				imm.hideSoftInputFromWindow(confirmPwd.getWindowToken(), 0);
				// The button can be enabled while the box is unchecked, so the agreement is
				// enforced here on tap.
				if(!isChecked){
					controller.showAlert(activity, "Just a minute",
							"Please read and accept the License Agreement and Privacy Notice before you continue.");
				}
				// Validate the entered data, store it and continue to the next step
				else if(activity != null && activity instanceof CreateAccountActivity) {
						// The activity guard above always holds, since activity is this instance.
						// Checks then follow in order, and each failure shows one alert and
						// returns, so the user sees only the first problem. Focus goes to the
						// first name if it is short, otherwise to the last name.
						if(floatLabel.getEditText().getText().length() < MIN_CHARACTER_NUMBER || 
								floatLabelLastName.getEditText().getText().length() < MIN_CHARACTER_NUMBER) {
							Controller.getController().showAlert(activity, "Call us old fashioned...", "But we require a name rather than an initial.");
							if(floatLabel.getEditText().getText().length() < MIN_CHARACTER_NUMBER) {
								floatLabel.getEditText().requestFocus();
							} else {
								floatLabelLastName.getEditText().requestFocus();
							}
							return;
						}
						
						// The email is checked on the raw field text; what counts as valid is
						// decided by EmailValidator.
						if (!EmailValidator.isValidEmailAddresses(floatLabelEmail.getEditText().getText().toString())) {
							Controller.getController().showAlert(activity, "Something's wrong.",
									"The email address format looks unusual."
									+ " Can you retype and make sure it follows this pattern:\nabc@xyz.com");
							return;
						}
						
						String strFirstName = floatLabel.getEditText().getText().toString();
						String strLastName = floatLabelLastName.getEditText().getText().toString();
						String stremail = floatLabelEmail.getEditText().getText().toString();
						String strPassword = floatLabelPassword.getEditText().getText().toString();
						String strConfirmPassword = floatLabelConfirmPassword.getEditText().getText().toString();
						
						// The length alert fires only when both passwords are under 6 or both are
						// over 12. For example, "abc" with "abcdefg" passes here and is stopped by
						// the equality check below, while a 13-character password typed twice is
						// rejected here.
						if((strPassword.length() < 6 && strConfirmPassword.length() < 6) || (strPassword.length() > 12 && strConfirmPassword.length() > 12)) {	
							Controller.getController().showAlert(activity, "Password problem!",
									"Don't you think that's a little easy?\n" +
									"Your password must be atleast 6 characters(and no more than 12).");
							return;
						}
						
						if(!strPassword.equals(strConfirmPassword)) {
							Controller.getController().showAlert(activity, "Oops! Try that again.",
									"Your password didn't match.");
							return;
						}
						
						// Nothing is tracked or stored when offline; the user stays on this screen
						// with an alert.
						if(controller.isInternetConnectionAvailable()) {
							//for analytics
							AppTracker.getInstance().trackEventForProperties("Voucher - Completed Sign-up Screen", null);
							AppTracker.getInstance().saveUserProfile(stremail);
							// The values are saved as global strings under voucher_ keys and
							// persisted with save() before navigation. This lets the next screen
							// read them even when it is launched without extras.
							ApplicationState appState = controller.getApplicationState();
							appState.setGlobalString("voucher_firstname", strFirstName);
							appState.setGlobalString("voucher_lastname", strLastName);
							appState.setGlobalString("voucher_email", stremail);
							appState.setGlobalString("voucher_password", strPassword);
							appState.setGlobalString("voucher_repassword", strConfirmPassword);
							appState.save();					
							// Registers this instance with the controller. This activity is not
							// finished here, so it stays on the back stack.
							controller.setCreateAccountActivity(CreateAccountActivity.this);
							
							// The reader download screen gets only the launch flag and relies on
							// the saved state. The install screen also gets all five values as
							// extras.
							if (!controller.isReaderInstalled(getPackageManager())) {
								Intent readerBrowser = new Intent(CreateAccountActivity.this, DownloadReaderActivity.class);
								readerBrowser.putExtra("name","Download Reader Activity");
								readerBrowser.putExtra("launchfromcreateaccount",true);
								activity.startActivity(readerBrowser);
							} else {
								Intent installResource = new Intent (CreateAccountActivity.this, InstallResourceActivity.class);
								installResource.putExtra("launchfromcreateaccount",true);
								installResource.putExtra("voucher_firstname", strFirstName);
								installResource.putExtra("voucher_lastname", strLastName);
								installResource.putExtra("voucher_email", stremail);
								installResource.putExtra("voucher_password", strPassword);
								installResource.putExtra("voucher_repassword", strConfirmPassword);
								
								activity.startActivity(installResource);
							}

						} else {
							Controller.getController().showAlert(activity, "Connection problem",
									"We can't seem to connect to the server right now. Please try again in a little while.");
						}
					
				}
			}
		});
	}

	/**
	 * Posts to the UI thread, so it may be called from a background thread. If the layout has no
	 * loader_layout view, it does nothing.
	 */
	public void showLoader(final boolean show) {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(loader == null)
					loader = (RelativeLayout)findViewById(R.id.loader_layout);
				if(loader != null) {
					if(show)
						loader.setVisibility(View.VISIBLE);
					else
						loader.setVisibility(View.GONE);
				}
			}
		});

	}
	
	
	
	/**
	 * Clicklistener for the Checkbox. Toggles the check box image and
	 * updates the enabled state of the continue button.
	 *
	 */
	private void checkButtonClick() {
		checkedBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each checkbox tap hides the confirm-password clear button, whatever the new
				// state.
				confirmPwdClearBtn.setVisibility(View.GONE);
				isChecked = !isChecked;
				if (isChecked) {
					// Both branches recheck the fields; the result depends only on the field
					// contents, not on the checkbox.
					verifyAndDisplayContinueButton();
					checkedBox.setImageResource(R.drawable.butchkbx_checked);
				} else {
					verifyAndDisplayContinueButton();
					checkedBox.setImageResource(R.drawable.butchkbx_unchecked);
				}
			};
		});
	}
	
	/**
	 * Enables continue only when all five fields hold at least one character. Length and format
	 * rules are left to the continue handler.
	 */
	private void verifyAndDisplayContinueButton() {
		if(floatLabel.getEditText().getText().length() > 0 && floatLabelLastName.getEditText().getText().length() > 0
				&& floatLabelEmail.getEditText().getText().length() > 0 && floatLabelPassword.getEditText().getText().length() > 0
				&& floatLabelConfirmPassword.getEditText().getText().length() > 0){ 
			continueButton.setEnabled(true);
		} else {
			continueButton.setEnabled(false);
		}
	}
	
	/**
	 * Highlights the "License Agreement" and "Privacy Notice" parts of the passed
	 * text and makes them open the matching dialog when clicked.
	 *
	 */
	private SpannableStringBuilder addClickablePart(String str){

		SpannableStringBuilder ssb = new SpannableStringBuilder(str);
		int idx1 = 0;
		int idx2 = 17;
		// idx1 is never -1 once the loop starts, so only count bounds it. With count at 0 it makes
		// three passes, spanning 0–17 ("License Agreement") and then 22–36 ("Privacy Notice")
		// twice.
		while(idx1 != -1 && this.count <= 2){
			// Each span captures its own substring. onClick compares it case-insensitively to
			// choose LegalDialog or PrivacyGeneralDialog.
			final String clickString = str.substring(idx1, idx2);
			ssb.setSpan(new ClickableSpan(){
				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setUnderlineText(false); // sets if the link is shown with underline
					ds.setTypeface(gothamNarrowMediumTypeface);
					ds.bgColor = 0xEBEDE9; // background color
				}

				@Override
				public void onClick(View widget) {

					if(clickString.equalsIgnoreCase("License Agreement")){
						LegalDialog legaldialog = new LegalDialog(CreateAccountActivity.this);
						legaldialog.show();
					}
					if(clickString.equalsIgnoreCase("Privacy Notice")){
						PrivacyGeneralDialog privacydialog = new PrivacyGeneralDialog(CreateAccountActivity.this);
						privacydialog.show();
					}
				}
			}, idx1, idx2, 0);
			ssb.removeSpan(clickString);
			idx1 = 22;
			idx2 = 36;
			this.count++;
		}
		// The same colour is applied to both linked ranges, using the same fixed offsets as the
		// loop.
		ForegroundColorSpan fcs1 = new ForegroundColorSpan(0xff34aeca);
		ssb.setSpan(fcs1, 0, 17, 0); // set color
		ForegroundColorSpan fcs2 = new ForegroundColorSpan(0xff34aeca);
		ssb.setSpan(fcs2, 22, 36, 0); // set color
		
		return ssb;
	}

	/* 
	 * Overriding the onKeyDown function. If user clicks "Back" button, 
	 * redirect to Home Screen.
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isActionDone = false;
		// The back key is consumed: it opens HomeActivity, finishes this activity and sets two
		// controller flags. Other keys get the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			isActionDone = true;
			Intent intent = new Intent(this,HomeActivity.class);
			startActivity(intent);
			finish();
			controller.setGoingBack(true);
			controller.setBackDown(true);
		}
		else{
			isActionDone = super.onKeyDown(keyCode, event);
		}
		
		return isActionDone;
	}

	/**
	 * Attached to each of the five inputs; the input's tag supplies the clear button it controls.
	 */
	private class OmnioTextWatcher implements TextWatcher {

		private TextView editableTextView;
		
		public OmnioTextWatcher(TextView textView) {
			editableTextView = textView;
		}
		
	    public void afterTextChanged(Editable s) {
	    	
	    }

	    public void beforeTextChanged(CharSequence s, int start, int count, int after){
	    	
	    }

	    public void onTextChanged(CharSequence s, int start, int before, int count){
	    	
	    	ImageView clearBtn = (ImageView)editableTextView.getTag();
	    	
	    	// Empty text hides the clear button and any text shows it. Both branches recheck the
	    	// continue button, so it follows every edit, including clears.
	    	if(s.length() == 0) {
	    		clearBtn.setVisibility(View.GONE);
	    		verifyAndDisplayContinueButton();
		    } else {
		    	clearBtn.setVisibility(View.VISIBLE);
		    	verifyAndDisplayContinueButton();
		    }
	    }
	}
	
	/**
	 * Shared by all five inputs. It shows a field's clear button only while that field has focus
	 * and text, and on gaining focus highlights that field's label and resets the other four.
	 */
	private class EditTextFocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			final EditText focusedEditText = (EditText)v;
			ImageView focussedClearBtn = (ImageView)focusedEditText.getTag();
			// Losing focus hides the button, even if text remains.
			if(hasFocus && focusedEditText.getText().length() > 0) {
				focussedClearBtn.setVisibility(View.VISIBLE);
			} else {
				focussedClearBtn.setVisibility(View.GONE);
			}
			
			if(hasFocus){
				if(floatLabel.getEditText().equals(v)){
					floatLabel.getlabel().setTextColor(getResources().getColor(R.color.light_blue));
				}else{
					floatLabel.getlabel().setTextColor(getResources().getColor(R.color.setting_inputText_color));
				}
				if(floatLabelLastName.getEditText().equals(v)){
					floatLabelLastName.getlabel().setTextColor(getResources().getColor(R.color.light_blue));
				}else{
					floatLabelLastName.getlabel().setTextColor(getResources().getColor(R.color.setting_inputText_color));
				}
				if(floatLabelEmail.getEditText().equals(v)){
					floatLabelEmail.getlabel().setTextColor(getResources().getColor(R.color.light_blue));
				}else{
					floatLabelEmail.getlabel().setTextColor(getResources().getColor(R.color.setting_inputText_color));
				}
				if(floatLabelPassword.getEditText().equals(v)){
					floatLabelPassword.getlabel().setTextColor(getResources().getColor(R.color.light_blue));
				}else{
					floatLabelPassword.getlabel().setTextColor(getResources().getColor(R.color.setting_inputText_color));
				}
				if(floatLabelConfirmPassword.getEditText().equals(v)){
					floatLabelConfirmPassword.getlabel().setTextColor(getResources().getColor(R.color.light_blue));
				}else{
					floatLabelConfirmPassword.getlabel().setTextColor(getResources().getColor(R.color.setting_inputText_color));
				}
			}
		}
	}
	
}
