package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The splash screen displayed at startup.
 */
public class SplashActivity extends Activity {

  private static final String SPLASH_IMAGE = "splash";

  
  /**
   * Sets the layout. Called when the activity is created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splash);
    // Register this as the splash activity of the controller.
    Controller.getController().setSplashActivity(this);
  }

  
  /** 
   * KEYPRESS.  Called when a key is pressed (and not handled by any of the 
   * views inside of the activity).  On the splash screen, ignore the 
   * back button.
   * @return true is consumed by method.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is consumed so the user cannot dismiss the splash; HomeActivity dismisses it through
    // the controller.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  
  /**
   * Returns true if the splash image resource can be found.
   * @return true if the splash image exists, false if not.
   */
  public boolean hasSplashImage() {
    Drawable image = null;
    try {
      // getIdentifier returns 0 for a missing name, and getDrawable(0) throws, which leaves image
      // null.
      int resID = getResources().getIdentifier(
          SPLASH_IMAGE, "drawable", "com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher");
      image = getResources().getDrawable(resID);
    } catch (Exception e) {
      // Image not found, so leave it null
    }
    if (image != null) {

      return true;
    } else {
      return false;
    }
  }

  
  
}
