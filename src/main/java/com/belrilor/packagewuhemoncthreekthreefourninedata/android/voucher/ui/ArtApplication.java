/*
 * Application entry point that installs the Android data source runtime and then builds the
 * Controller when the process starts, and ends the process if either step throws.
 */
package com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui;

import android.app.Application;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.io.AndroidDataSource;

public class ArtApplication extends Application
{
    Controller controller;

    @Override
    public void onCreate()
    {
        try
        {
        	AndroidDataSource.installRuntime(this);
        	this.controller = new Controller(this);
        }
        catch (Exception e)
        {
            System.out.println("ArtApplication.onCreate: " + e);
            System.exit(0);
        }
    }

    @Override
    public void onTerminate()
    {
    }
}
