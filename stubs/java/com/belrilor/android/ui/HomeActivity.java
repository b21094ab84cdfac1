// Stand-in for the reader app's launcher activity (the reader is another program): the voucher starts it; it shows nothing.
package com.belrilor.android.ui;

import android.app.Activity;

public class HomeActivity extends Activity {
}
