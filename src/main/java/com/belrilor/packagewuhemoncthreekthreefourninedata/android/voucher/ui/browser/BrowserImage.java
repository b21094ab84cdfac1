/*
 * Wraps a Drawable as an AbstractImage, reporting its minimum width and height, divided by an
 * integer scale for the scaled sizes.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.AbstractImage;

public class BrowserImage implements AbstractImage {
  private Drawable drawable;  
  /**
   * Integer divisor, so scale 3 turns width 100 into 33. It starts at 0 and must be set to a
   * non-zero value before the scaled getters are called.
   */
  private int scale;    
  
  public BrowserImage(Drawable drawable) {
    this.drawable = drawable;
  }  
  
  public Drawable getDrawable() {
    return this.drawable;
  }
  
  /**
   * Bounds are set from position and size before each draw, overwriting any earlier bounds on the
   * shared drawable.
   */
  public void draw(Canvas g, int x, int y, int w, int h) {  
    drawable.setBounds(x, y, x + w, y + h);
    drawable.draw(g);
  }

  @Override
  public int getWidth() {
    return drawable.getMinimumWidth();
  }

  @Override
  public int getHeight() {
    return drawable.getMinimumHeight();
  }

  @Override
  public void setScale(int scale) {
    this.scale = scale;
  }

  @Override
  public int getScaledWidth() {
    return getWidth() / scale;
  }

  @Override
  public int getScaledHeight() {
    return getHeight() / scale;
  }  
}
