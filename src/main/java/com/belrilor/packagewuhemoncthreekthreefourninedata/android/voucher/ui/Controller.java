/*
 * Acts as the application-wide controller: a singleton that holds persisted application state and
 * the current activity, and offers dialog, splash, browser-view, device-ID and reader-app helpers.
 * Activities report themselves through setActivity, and the last non-back-navigation activity
 * class name is saved into the application state. The splash flow depends on call order:
 * setSplashActivity stamps the start time, and dismissSplash keeps rescheduling itself on the
 * timer until a splash activity exists and has been shown for 750 ms. Methods that use the
 * application field, such as connectivity checks and device IDs, rely on the ArtApplication
 * constructor having run first.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.AccountActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.install.CreateAccountActivity;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.Browser;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.BrowserImage;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.BrowserView;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.TitleManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.art.Version;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.IllegalEncodingException;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.SerialNumber;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.security.UnlockCode;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractController;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.AbstractDrmManager;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.AbstractImage;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.UrlListener;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.util.ApplicationState;

import java.io.InputStream;
import java.util.TimerTask;

/**
 * The application controller. The singleton model is used to make it
 * globally accessible through getController().
 */
public class Controller extends AbstractController implements ExtraKeys {
	public static final String GLOBAL_VARS = "K000";

	public static final String READER_ACTION_DOWNLOADFREE = "downloadFree";

	public static final String READER_ACTION_LAUNCH = "";

	public static final String READER_ACTION_OPENSTAT = "openstat";

	public static final String READER_ACTION_SERIAL = "registerSerial";

	/**
	 * Shared singleton; getController creates it lazily with the no-argument constructor, and the
	 * ArtApplication constructor overwrites it with itself.
	 */
	public static Controller controller;
	
	public boolean isProductSerialKey = false;
	
	/** key to retrieve the OmnioOta server name */
	public static String KEY_OMNIO_OTA_SERVER = "/Controller/OmnioOtaServer";

	private Activity currentActivity;
	
	public ApplicationState applicationState;

	public final static String OTA_URL = "/ota/";

	private Cursor cursor;

	/**
	 * While true, setActivity still updates the current activity but skips saving it as the last
	 * activity.
	 */
	private boolean isGoingBack;

	private ArtApplication application;

	private ApplicationStateImpl productState;

	private boolean isSplashDone;

	private long splashStartTime;

	private SplashActivity splashActivity;

	private String[] inputValues;
	
    private BrowserView browserView;

    private Browser browser;

    private boolean backDown;

	
	/**
	 * Loads the persisted application state before anything reads it, then stores the OTA server
	 * URL as a global value under KEY_OMNIO_OTA_SERVER.
	 */
	public Controller() {
		this.applicationState = new ApplicationStateImpl();
		this.applicationState.load();
		this.isGoingBack = false;
		this.setGlobalValue(KEY_OMNIO_OTA_SERVER, "https://ota.omnio.com");
	}
	/**
	 * Lazy creation without synchronization; an instance created here has no application or
	 * context, so it suits only callers that avoid those.
	 */
	public static Controller getController() {
		if(controller == null) {
			controller = new Controller();
		}
		return controller;
	}

	/**
	 * Returns true only when an active network exists and reports itself both available and
	 * connected; no active network yields false.
	 */
	public boolean isInternetConnectionAvailable(){
		ConnectivityManager connec = (ConnectivityManager)application.getSystemService(application.CONNECTIVITY_SERVICE);
		if(connec.getActiveNetworkInfo() != null && connec.getActiveNetworkInfo().isAvailable() && connec.getActiveNetworkInfo().isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Set SplashActivity instance to dismiss it in timer.
	 * @param splashActivity
	 */
	public void setSplashActivity(SplashActivity splashActivity) {
		// The start time is stamped only for a non-null activity, and dismissSplash measures its
		// 750 ms minimum from it.
		this.splashActivity = splashActivity;
		if (splashActivity != null) 
			this.splashStartTime = System.currentTimeMillis();
	}
	
	@Override
	public ApplicationState getApplicationState() {
		return this.applicationState; 		
	}
	
	/**
	 * Chains to the default constructor so state is loaded first, then registers this instance as
	 * the singleton, replacing any earlier one.
	 */
	public Controller(ArtApplication application) {
		this();
		controller = this;
		this.application = application;
		if (application != null) {
			this.voucherApplicationContext = application.getApplicationContext();
		}
	}
	
	@Override
	public TitleManager getTitleManager() {
		return null;
	}
	
	/**
	 * The device name
	 */
	public String getDeviceName() {
		return Build.MODEL;
	}
	
	@Override
	public AbstractDrmManager getDrmManager() {
		return null;
	}
	
	private Context voucherApplicationContext;  // Voucher application context
	
	public Context getVoucherApplicationContext(){
		return voucherApplicationContext;
	}
		
	public void alert(String message, Runnable esc) {
		alert(getCurrentActivity(), message, esc);
	}
	
	public void alert(Context context, String message, Runnable esc){
		message(context, message, "OK", esc).show();
	}
	
	/**
	 * gets the current activity (page) in the app 
	 * @return current activity 
	 */
	public Activity getCurrentActivity() {
		return currentActivity;
	}
	
	/**
	 * getLocalClassName can omit the package, so a bare name such as "SplashActivity" is prefixed
	 * to "<package>.SplashActivity" before being saved under "/LastActivity/Activity" and
	 * persisted immediately.
	 */
	public void setActivity(Activity activity) {
		this.currentActivity = activity;
		
		if (applicationState != null && !this.isGoingBack) {
		    String classname = activity.getLocalClassName();
		    if (classname.indexOf(".") == -1)
                classname = activity.getPackageName() + "." + classname;
			applicationState.setGlobalString("/LastActivity/Activity", classname);
			applicationState.save();
		}
	}
	
	public boolean isGoingBack(){
		return isGoingBack;
	}
	
	public void setGoingBack(boolean isGoingBack){
		this.isGoingBack = isGoingBack;
	}
	
	/**
	 * Shows the dialog before returning it. With a null esc the button only dismisses and the
	 * dialog stays cancelable; with esc set, back-cancel is disabled, so the button, which runs
	 * esc, is the only way out.
	 */
	public Dialog message(Context context , String m, final String dismiss, final Runnable esc) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(m);
		
		if (esc == null) {
			builder.setNeutralButton(dismiss, null);
		} else {
			builder.setNeutralButton(dismiss, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					esc.run();
				}
			});
			builder.setCancelable(false);
		}
		AlertDialog alt = builder.create();
		alt.show();
		return alt;
	}

	/**
	 * Polls every 100 ms until setSplashActivity supplies an instance, clearing isSplashDone
	 * meanwhile.
	 */
	protected void dismissSplash(){
		if(splashActivity == null){
			isSplashDone = false;
			// if SplashActivity instance has not been passed try calling it later 
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					dismissSplash();// running in a loop until splashActivity is not null
				}
			}, 100);
		}else{
			// Remaining minimum display time; for example, a splash stamped at 1000 ms and
			// dismissed at 1200 ms gives 1000 + 750 - 1200 = 550, so the call is retried in 550
			// ms.
			long adSplashDelay = splashStartTime + 750 - System.currentTimeMillis();
			if(adSplashDelay > 0){ // splash shown for less than 750 ms, retrying later
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						dismissSplash();
					}
				}, adSplashDelay);
			}else {
				// Finishing clears the reference so the timer holds no finished activity, and
				// marks the splash as done for hasSplashDisplayed.
				splashActivity.finish();
				splashActivity = null;
				isSplashDone = true;
			}
		}
	}
	
	public boolean hasSplashDisplayed() {
		return isSplashDone;
	}

	public void setSplashDisplayed(boolean isSplashDone) {
		this.isSplashDone = isSplashDone;
	}
	
	public void showExternalUrl(String url) {
		Intent externalLink = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		externalLink.addCategory(Intent.CATEGORY_BROWSABLE);
		if(this.getCurrentActivity() != null)
			this.getCurrentActivity().startActivity(externalLink);
	}
	
	public void saveState(){
		if(applicationState != null){
			applicationState.save();
		}
	}
	
	public void saveSerialNumber(String serialNumber) {
		this.setGlobalValue("/AccountActivity/SerialNumber", serialNumber);
	}
	
	
	public void yesno(String m, Runnable yes, Runnable no) {
		yesno(getCurrentActivity(), m, yes, no);
	}
	
	public void yesno(Context context, String m, Runnable yes, Runnable no) {
		ask(context, m, "Yes", yes, "No", no);
	}
	
	/**
	 * Cancelable is off so the user must pick a button; null callbacks are tolerated and that
	 * button just closes the dialog.
	 */
	public Dialog ask(Context context , String m, final String okString, final Runnable ok, final String cancelString, final Runnable cancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(m);
		builder.setCancelable(false);
		
		builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(ok != null){
					ok.run();
				}
			}
		});
		
		builder.setNegativeButton(cancelString, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(cancel != null){
					cancel.run();
				}
			}
		});
		AlertDialog alt = builder.create();
		alt.show();
		return alt;
	}
	

	/**
	 * @return String representing an ID unique to this device
	 */
	public String getDeviceId() {
		// Any failure while reading or parsing the telephony ID, including a null or digit-free
		// ID, surfaces as a RuntimeException.
		long hi;
		long lo;
		try {
			TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm.getDeviceId();

			// Keeps only hex digits after lowercasing. Any letter a-f, or an 'x' (as in a "0x"
			// prefix), switches parsing to base 16, and the 'x' itself is dropped. Other
			// characters are skipped.
			char[] idChars = new char[id.length()];
			int len = 0;
			int radix = 10;
			for (int i = 0, tot = id.length(); i < tot; i++) {
				char c = id.charAt(i);
				c = Character.toLowerCase(c);
				if (c >= '0' && c <= '9') {
					idChars[len++] = c;
				} else if (c >= 'a' && c <= 'f') {
					idChars[len++] = c;
					radix = 16;
				} else if (c == 'x') {
					radix = 16;
				}
			}

			// convert idChars to hex value
			String s = new String(idChars, 0, len);
			// For more than 10 kept characters, hi takes all but the last 10, and lo takes the
			// next 9. For example, "35123456789012" gives hi = 3512 and lo = 345678901 in base 10.
			// Shorter IDs use the whole string for both.
			if (len > 10) {
				hi = Long.parseLong(s.substring(0, len - 10), radix);
				lo = Long.parseLong(s.substring(len - 10, len - 1), radix);
			} else {
				hi = Long.parseLong(s, radix);
				lo = Long.parseLong(s, radix);
			}
		} catch (Exception e) {
			throw new RuntimeException("Cannot determine device identification");
		}

		// Only the low 32 bits of hi and lo go into the 8 bytes, big-endian, hi first.
		byte[] serNum = new byte[8];
		serNum[0] = (byte) (hi >> 24 & 0xffL);
		serNum[1] = (byte) (hi >> 16 & 0xffL);
		serNum[2] = (byte) (hi >> 8 & 0xffL);
		serNum[3] = (byte) (hi & 0xffL);

		serNum[4] = (byte) (lo >> 24 & 0xffL);
		serNum[5] = (byte) (lo >> 16 & 0xffL);
		serNum[6] = (byte) (lo >> 8 & 0xffL);
		serNum[7] = (byte) (lo & 0xffL);

		UnlockCode obfuscator = new UnlockCode(null);

		try {
			// The result is the last 9 characters of the unpacked text after an "A" prefix, so the
			// ID is always 10 characters long.
			String s = obfuscator.unpack5(serNum, 0, 8, true);
			int len = s.length();
			return "A" + s.substring(len-9, len);
		} catch (IllegalEncodingException e) {
			throw new RuntimeException("Illegal encoding during device identification");
		}
	}
	
	public  boolean isReaderInstalled(PackageManager packageManger) {
		boolean appInstalled = false;
		try {
			// The lookup throws NameNotFoundException when the package is absent, which is what
			// turns the flag false.
			packageManger.getApplicationInfo("com.belrilor.android.ui", PackageManager.GET_META_DATA);
			appInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			appInstalled = false;
		}
		return appInstalled;
	}

	public Intent getOmnioAppIntent(String actionType) {
		// Builds an explicit intent for the reader's home activity. It copies the stored account
		// values (serial, user, password, default doc, control string, topic URL, element id) plus
		// fixed voucher fields and the given action type. Any exception yields null.
		Intent belrilor = null; 
		try{
			belrilor = new Intent();
			belrilor.setComponent(new ComponentName("com.belrilor.android.ui", "com.belrilor.android.ui.HomeActivity"));
			belrilor.putExtra("serialnumber", this.getApplicationState().getGlobalString("/AccountActivity/SerialNumber"));
			belrilor.putExtra("username", this.getApplicationState().getGlobalString("/AccountActivity/User"));
			belrilor.putExtra("userpassword", this.getApplicationState().getGlobalString("/AccountActivity/Password"));
			belrilor.putExtra("vouchername", "WUHemOnc3");
			belrilor.putExtra("defaultdocid", this.getApplicationState().getGlobalString("/AccountActivity/DefaultDocId"));
			belrilor.putExtra("controlstring", this.getApplicationState().getGlobalString("/AccountActivity/ControlString"));
			belrilor.putExtra("topicurl", this.getApplicationState().getGlobalString("/AccountActivity/TopicUrl"));
			belrilor.putExtra("elementid", this.getApplicationState().getGlobalString("/AccountActivity/ElementId"));
			belrilor.putExtra("type", "voucher");
			belrilor.putExtra("actiontype", actionType);

		}catch (Exception ex) {
			System.out.println("Controller.getBelrilorAppIntent: " + ex);
			belrilor = null;
		}
		return belrilor;
	}
	
	public  String getReaderVerson(PackageManager pkgManager) {
		String versionName = null;
		boolean isOlderVersion = true;
		try {
			// Also records whether the reader is older than 1.0.24 via setOldReader. If the
			// package is missing, the old-reader flag is set and null is returned. If the version
			// string fails to parse, the flag is set but the name read so far is still returned.
			PackageInfo pkg = pkgManager.getPackageInfo("com.belrilor.android.ui", PackageManager.GET_META_DATA);
			versionName =  pkg.versionName;
			Version version = new Version(versionName);
			Version minReqVersion = new Version("1.0.24");
			isOlderVersion = minReqVersion.greaterThan(version);
			setOldReader(isOlderVersion);
		} catch (Exception e) {
			isOlderVersion = true;
			setOldReader(isOlderVersion);
			e.printStackTrace();
		}
		return versionName;
	}

	public boolean isOldReader() {
		return oldReader;
	}

	public void setOldReader(boolean oldReader) {
		this.oldReader = oldReader;
	}

	private boolean oldReader = false;

	public boolean isPaidProduct() {
		return false;
	}
	
	public void setSerialKey(Boolean isSerialKey) {
		applicationState.setGlobalBoolean("/AccountActivity/recvdSerialKey", isSerialKey);
		applicationState.save();
	}
	
	public boolean isSerialKey(){
		return applicationState.getGlobalBoolean("/AccountActivity/recvdSerialKey");
	}
	
	private boolean errorRetrivingSerialNumber = false;

	public boolean errorRetrivingSerialNumber(){
		return errorRetrivingSerialNumber;
	}
	
	private boolean retrivedSerialNumber = false;
	
	public void setSerialNumber(boolean status) {
		// A true status marks the serial as retrieved with no error, and a false one sets only the
		// error flag; the two flags are always opposite after this call.
		this.errorRetrivingSerialNumber = status ? false : true;
		this.retrivedSerialNumber = status;
	}
	
	public boolean isSerialNumberRetrived() {
		return retrivedSerialNumber;
	}
	
	/**
	 * Null or empty input is invalid without parsing; otherwise validity means only that the
	 * SerialNumber constructor did not throw.
	 */
	public boolean isValidSerial(String serialnumber) {
		boolean validSerial = false;
		if (serialnumber != null) {
			if (serialnumber.length() > 0) {
				try {
					// parsing fails for an invalid serial number
					SerialNumber serial = new SerialNumber(serialnumber);
					validSerial = true;
				}
				catch (Exception e) {}
			}
		}
		return validSerial;
	}

	public Browser getBrowserView(ViewGroup browserLayout) {
		// Each call builds a fresh BrowserView, replaces the stored view and browser, and adds it
		// to the layout filling both dimensions.
		browserView = new BrowserView(getCurrentActivity());
		browser = browserView.getBrowser();
		browserLayout.addView(browserView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		browser.setImageScaling(false);
		browser.setUrlListener(new UrlListener() {
			@Override
			public void doneLoading() {
				browserView.setLoading(false);
				// Pending input values are applied once, after the page finishes loading, and then
				// cleared so later loads don't reapply them.
				if(inputValues != null) {
					browser.setInputValues(inputValues);
					inputValues = null;
				}
			}

			@Override
			public void urlSelected(String url) {
				try {
					Intent externalLink = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					externalLink.addCategory(Intent.CATEGORY_BROWSABLE);
					getCurrentActivity().startActivity(externalLink);
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}

			@Override
			public void refreshUrl(String url) {
			}

			@Override
			public void nextSection() {
			}

			@Override
			public void previousSection() {
			}

			@Override
			public AbstractImage readImageFromURL(String url) {
				// "Logo.png" looks up the drawable "logo" in the voucher ui package. A url without
				// ".png", or without such a drawable, has no image.
				AbstractImage image = null;
				if (url.indexOf(".png") < 0) return null;
				// image urls map to drawable resources of the same name
				String resource = url.substring(0, url.indexOf(".png")).toLowerCase();
				int picResID = getCurrentActivity().getResources().getIdentifier(resource, "drawable", "com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui");
				Drawable drawable = picResID != 0 ? getCurrentActivity().getResources().getDrawable(picResID) : null;
				if(drawable != null)
					image = new BrowserImage(drawable);
				return image;
			}
		});
		return browser;
	}
	
	public String getInputResource(InputStream inputStream) {
        String text = new String();
        try {
                // Reads in a single call only the byte count that available() reports, decodes
                // with the platform default charset, and then strips newlines. On an exception the
                // empty string is returned.
                int size = inputStream.available();                 
                byte[] buffer = new byte[size]; 
                inputStream.read(buffer);
                text = text.concat(new String(buffer));
        } catch (Exception ex) {
            System.out.println("Exception thrown while reading... ");
        }
        return text.replaceAll("\\n", "");
	}
	
	public BrowserView getBrowserView() {
		return browserView;
	}

	public Cursor getQuery() {
		return cursor;
	}

	public void setQuery(Cursor cursorValue) {
		cursor = cursorValue;
	}

	public boolean isBackDown() {
		return backDown;
	}

	public void setBackDown(boolean backDown) {
		this.backDown = backDown;
	}
	
	private Typeface gothamNarrowMediumTypeFace;
	private Typeface gothamNarrowBookTypeFace;
	
	public Typeface getGothamNarrowMediumTypeface(Activity activity) {
		Typeface typeface = null;
		try{
			// Loaded once and cached. If loading throws, null is returned and the field stays
			// null, so the next call tries again.
			if(gothamNarrowMediumTypeFace == null ) {
				gothamNarrowMediumTypeFace = Typeface.createFromAsset(activity.getAssets(), "fonts/GothamNarrow-Medium.ttf");
			}
			typeface = gothamNarrowMediumTypeFace;
		}catch (Exception e) {
		}
		return typeface;
	}
	
	public Typeface getGothamNarrowBookTypeface(Activity activity) {
		Typeface typeface = null;
		try{
			if(gothamNarrowBookTypeFace  == null ){
				gothamNarrowBookTypeFace = Typeface.createFromAsset(activity.getAssets(), "fonts/GothamNarrow-Book.ttf");
			}
			typeface = gothamNarrowBookTypeFace;
		}catch (Exception e) {
		}
		return typeface;
	}
	
	 //function to display alert messages
	public Dialog showAlert(Activity activity, String title, String message){
		 LayoutInflater factory = activity.getLayoutInflater();
		 final View alertLayout = factory.inflate(R.layout.alert_layout, null);
		 TextView alertTitle = (TextView) alertLayout.findViewById(R.id.alert_title);
		 // A null or blank title hides the title view entirely instead of showing an empty line;
		 // the dialog is shown before being returned.
		 if(title != null && title.trim().length() > 0){
			 alertTitle.setText(title);
			 alertTitle.setVisibility(View.VISIBLE);
		 }else{
			 alertTitle.setVisibility(View.GONE);
		 }
		 TextView alertMessage = (TextView) alertLayout.findViewById(R.id.alert_message);
		 alertMessage.setText(message);

		 AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		 alert.setView(alertLayout);
		 alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int whichButton) {
                 dialog.dismiss();
		     }
		 });

		 AlertDialog alertDialog = alert.create();
		 alertDialog.show();
		 return alertDialog;
	 }

	 private CreateAccountActivity createAccountActivity;

	public void setCreateAccountActivity(
			CreateAccountActivity createAccountActivity) {
		this.createAccountActivity = createAccountActivity;
	}

	public CreateAccountActivity getCreateAccountActivity() {
		return createAccountActivity;
	}

	private AccountActivity acc;	

}
