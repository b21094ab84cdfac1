/*
 * Menu item IDs numbered consecutively from Menu.FIRST, so each value is distinct. Classes
 * implementing this interface, such as WebActivity, use the names directly.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

import android.view.Menu;

public interface MenuIds {

  /**
   * Offsets run from 0 to 13; inserting an entry mid-list would change every later ID.
   */
  public static final int MENU_HOME       = Menu.FIRST+0;
  public static final int MENU_INDEX      = Menu.FIRST+1;
  public static final int MENU_LINK       = Menu.FIRST+2;
  public static final int MENU_HISTORY    = Menu.FIRST+3;
  public static final int MENU_ABOUT      = Menu.FIRST+4;
  public static final int MENU_SETTINGS   = Menu.FIRST+5;
  public static final int MENU_SEEALSO    = Menu.FIRST+6;
  public static final int MENU_SHOWALL    = Menu.FIRST+7;
  public static final int MENU_BOOKMARKS  = Menu.FIRST+8;
  public static final int MENU_CLEAR      = Menu.FIRST+9;
  public static final int MENU_FONTSIZE   = Menu.FIRST+10;
  public static final int MENU_CALCUNITS  = Menu.FIRST+11;
  // Options menu
  public static final int MENU_REFRESH    = Menu.FIRST+12;
  public static final int MENU_CLOSE      = Menu.FIRST+13;

}
