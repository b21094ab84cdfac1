/*
 * Implements AbstractFont over an Android TextPaint. Integer font metrics are read once at
 * construction, and all size getters use them, so they follow the size the font was built with.
 * derive builds a new TextPaint and a new BrowserFont instead of changing the current one.
 * setUnderlined is the only method that changes an existing font's paint.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.belrilor.packagewuhemoncthreekthreefourninedata.mdp.ui.browser.AbstractFont;

public class BrowserFont implements AbstractFont {  
  /**
   * Shared instances at size 16. Calling setUnderlined on one changes it for every caller holding
   * it, so callers such as Browser derive their own copies.
   */
  public static final BrowserFont defaultFont = new BrowserFont(16, false);
  public static final BrowserFont fixedFont = new BrowserFont(16, true);    
  
  private TextPaint textPaint;
  private int pointSize;
  /**
   * Android stores ascent as a negative value, so getters that use it negate it.
   */
  private Paint.FontMetricsInt fontMetrics;  
  // Kept apart from the typeface, since a bold or italic MONOSPACE is another Typeface instance.
  private boolean fixedWidth;
  
  /**
   * Used by derive. fixedWidth starts false, and derive sets it right after construction.
   */
  BrowserFont(TextPaint textPaint, int pointSize) {
    this.textPaint = textPaint;
    this.pointSize = pointSize;
    this.fontMetrics = textPaint.getFontMetricsInt();
  }
  
  BrowserFont(int pointSize, boolean fixedWidth) {
    this.pointSize = pointSize;
    this.fixedWidth = fixedWidth;
    this.textPaint = new TextPaint();
    this.textPaint.setTextSize(pointSize);  
    this.textPaint.setAntiAlias(true);
    this.textPaint.setSubpixelText(true);
    this.textPaint.setUnderlineText(false);  
    this.textPaint.setTextSize(pointSize);  
    if (fixedWidth) {
      this.textPaint.setTypeface(Typeface.MONOSPACE);
    } else {
      this.textPaint.setTypeface(Typeface.SANS_SERIF);
    }
    this.fontMetrics = textPaint.getFontMetricsInt();
  }

  public TextPaint getPaint() {
    return this.textPaint;
  }
  
  @Override
  public AbstractFont getDefault() {
    return defaultFont;
  }  
  
  @Override
  public AbstractFont getFixedFont(int style, int pointSize, boolean antiAlias) {
    return derive(style, pointSize, antiAlias, true);
  }

  public void setUnderlined(boolean underlined) {
    this.textPaint.setUnderlineText(underlined);
  }

  @Override
  public AbstractFont derive(int style) {
    // Keeps this font's point size, anti-aliasing and fixed-width setting, changing only the
    // style.
    return derive(style, this.pointSize, this.textPaint.isAntiAlias(), isFixedWidth());
  }

  @Override
  public AbstractFont derive(int style, int pointSize, boolean antiAlias, boolean fixedWidth) {
    // Chooses the base typeface as follows: MONOSPACE when fixed width is asked for, DEFAULT when
    // leaving a fixed-width font, otherwise this font's own typeface. Only the bold and italic
    // bits select the case. Underline is applied separately, so style 5 becomes bold plus
    // underline.
    Typeface oldTypeface = this.textPaint.getTypeface();
    Typeface derivedTypeface = null;
    
    if (fixedWidth) {
      oldTypeface = Typeface.MONOSPACE;
    } else if (isFixedWidth()) {
      oldTypeface = Typeface.DEFAULT;
    }       
    
    // Style bits: 1 = bold, 2 = italic, 4 = underline
    switch (style & BOLD_ITALIC) {
      case PLAIN:
        derivedTypeface = Typeface.create(oldTypeface, Typeface.NORMAL);
        break;
      case BOLD:
        derivedTypeface = Typeface.create(oldTypeface, Typeface.BOLD);
        break;
      case ITALIC:
        derivedTypeface = Typeface.create(oldTypeface, Typeface.ITALIC);
        break;
      case BOLD_ITALIC:
        derivedTypeface = Typeface.create(oldTypeface, Typeface.BOLD_ITALIC);
        break;

      default:
        throw new RuntimeException("BrowserFont.derive: Cannot derive for style " + style);
    }    
    
    // The new paint starts fresh. Only typeface, size, anti-alias, subpixel text and underline are
    // set on it.
    TextPaint derivedTextPaint = new TextPaint();
    derivedTextPaint.setTypeface(derivedTypeface); 
    derivedTextPaint.setTextSize(pointSize);    
    derivedTextPaint.setAntiAlias(antiAlias);
    derivedTextPaint.setSubpixelText(true);
    
    if ((style & UNDERLINED) == UNDERLINED) {
      derivedTextPaint.setUnderlineText(true);
    }
    
    BrowserFont derivedFont = new BrowserFont(derivedTextPaint, pointSize);
    derivedFont.fixedWidth = fixedWidth;
    return derivedFont;
  }

  @Override
  public int getStyle() {
    // Rebuilds the style bits from the typeface's bold and italic flags and the paint's underline
    // flag, the reverse of derive.
    int style = 0;
    Typeface typeface = this.textPaint.getTypeface();    
    if (typeface.isBold()) {
      style |= BOLD;
    }
    if (typeface.isItalic()) {
      style |= ITALIC;
    }
    if (this.textPaint.isUnderlineText()) {
      style |= UNDERLINED;
    }
    return style;
  }

  @Override
  public boolean isFixedWidth() {
    return this.fixedWidth;
  }

  @Override
  public int getHeight() {
    // Line height is leading plus the ascent magnitude plus descent. Ascent -15, descent 4 and
    // leading 0 give 19.
    return (this.fontMetrics.leading + -(this.fontMetrics.ascent) + this.fontMetrics.descent);
  }

  @Override
  public int getPointSize() {
    return pointSize;
  }

  @Override
  public int getPixelSize() {
    // Same as getHeight but without leading.
    return (-(this.fontMetrics.ascent) + this.fontMetrics.descent);
  }

  @Override
  public int getLeading() {
    return this.fontMetrics.leading;
  }

  @Override
  public int getAscent() {
    return -(this.fontMetrics.ascent);
  }

  @Override
  public int getDescent() {
    return this.fontMetrics.descent;
  }

  @Override
  public int getCharWidth(char ch) {
    // Adds 0.2 before rounding, so 7.3 px becomes 8 while 7.2 px becomes 7. Math.round on a double
    // returns long, hence the cast.
    return (int)Math.round(textPaint.measureText(new char[] { ch }, 0, 1) + 0.2 );
  }

  @Override 
  public int getStringWidth(String str) {
    // Math.round on the float width returns an int directly, with no bias added.
    return Math.round(textPaint.measureText(str));    
  }
}
