// Stand-in for the reader app (another program): installs its package into Robolectric's package
// manager and answers its account content provider from its own store.
package com.belrilor.android.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class AccountProvider extends ContentProvider {
    public static final String PACKAGE = "com.belrilor.android.ui";
    /** the authority the voucher queries */
    public static final String AUTHORITY = PACKAGE + ".skyscapeaccountinfo";

    private static final String[] COLUMNS = {"_id", "username", "password"};
    /** its store: one account, or none */
    private static String user, password;

    /** Installs the reader with this version; an account is stored when user is not null. */
    public static void install(String versionName, String user, String password) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        AccountProvider.user = user;
        AccountProvider.password = password;
        Robolectric.setupContentProvider(AccountProvider.class, AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor rows = new MatrixCursor(COLUMNS);
        if (user != null) {
            rows.addRow(new Object[] {1, user, password});
        }
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
