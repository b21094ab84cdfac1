/*
 * Fixed names and the record identifier for this voucher. HomeActivity uses VOUCHER_LONGNAME as
 * the header, window title and tracked launch property.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

public final class VoucherConstants {

  public static final String VOUCHER_TITLE_DISPLAY_NAME = "WM Hematology Subspecialty";
  
  public static final String VOUCHER_LONGNAME = "WM Hematology Subspecialty";
  
  public static final String VOUCHER_SHORTNAME = "WUHemOnc3";

  public static final String VOUCHER_GLOBAL_RECORD_ID = "AK349DATA";

 }
