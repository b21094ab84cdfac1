package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.browser;

/**
 * Holds the font size the browsers start with, in pixels; nothing in this program changes it,
 * so it stays BrowserFont's default size.
 */
public class FontSizeSelectionDialog {
  private static int fontSize = 16;

  public static int getFontSize() {
    return fontSize;
  }
}
