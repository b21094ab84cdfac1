/*
 * Activity whose textSet puts a new BrowserView inside the view with id step1 and shows the given
 * text in it, with line breaks removed. Its UrlListener clears the loading indicator when loading
 * finishes and applies any pending input values. It opens selected links through the Controller
 * and resolves .png references to drawable resources; section moves and refresh do nothing.
 * onCreate sets no layout, so textSet relies on step1 being findable in this activity's views.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ViewGroup;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.Browser;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.BrowserImage;
import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser.BrowserView;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.AbstractImage;
import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.UrlListener;

public class addText extends Activity {
	private Controller controller;
	private String[] inputValues;
	private BrowserView browserView;
    private Browser browser;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}

	public void textSet(String str){
	    	
	       	// The regex matches newline characters; for example, "a\nb" becomes "ab".
	       	final String fstScreen= str.replaceAll("\\n", "");
	       	controller = Controller.getController();    	
	    	browserView = new BrowserView(addText.this);     	
            browser = browserView.getBrowser();             
	    	ViewGroup frame = (ViewGroup) findViewById(R.id.step1);
            // Each call adds another BrowserView to the frame; earlier ones are not removed.
            frame.addView(browserView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));                       
            browser.setUrlListener(new UrlListener() {		
            @Override
            public void doneLoading() {	
			browserView.setLoading(false);
			// Pending input values are applied once, then cleared so a later load does not reapply
			// them.
			if (inputValues != null) {
				browser.setInputValues(inputValues);
				inputValues = null;
			}
		}

		@Override
		public void urlSelected(String url) {
			try {
				// Failures are only printed, so a bad link leaves the user on this screen.
				controller.showExternalUrl(url);
			} catch (Exception e) {
				System.out.println(e.toString());
			
			}
		}

		@Override
		public void nextSection() {
		}
		
		@Override
		public void refreshUrl(String url) {	}
		
		@Override
        public AbstractImage readImageFromURL(String url) {
		        AbstractImage image = null;
			     // Expects a ".png" name; the lowercased text before it is the drawable name, e.g.
			     // "Logo.png" gives "logo". Without ".png", or without such a drawable, there is
			     // no image.
			     int pngIndex = url.indexOf(".png");
			     if (pngIndex < 0) return null;
			     String file = url.substring(0, pngIndex);
			     file = file.toLowerCase();
			     int resID = getResources().getIdentifier(file, "drawable", "com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui");
		         // getIdentifier returns 0 when no drawable has that name, giving no image.
		         Drawable d = resID != 0 ? getResources().getDrawable(resID) : null;
			     if (d != null) {
		         image = new BrowserImage(d);
			    }
			    	return image;
		     }

		@Override
		public void previousSection() {	
		}
		});
           
		System.out.println("First Screen showed "+fstScreen);		
		// Called after the listener is set, so callbacks from loading this text reach it.
		browser.setText(fstScreen); 		
		
	 }
}
