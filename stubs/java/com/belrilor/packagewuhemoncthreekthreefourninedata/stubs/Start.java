// The start: runs the app here with Robolectric as its host, against the stand-in server: the
// manifest's Application, then its launcher activity and the splash it starts; saves a PNG of the
// screen it shows (target/start.png) and prints the screen's visible text.
// Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package com.belrilor.packagewuhemoncthreekthreefourninedata.stubs;

import android.app.Activity;

import com.belrilor.packagewuhemoncthreekthreefourninedata.android.voucher.ui.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        server.pointAt(Controller.getController().getApplicationState());
        Activity home = Host.launch();
        Activity splash = Host.next();
        while (splash != null && !splash.isFinishing()) {
            Host.idle(100);
        }
        Host.idle(200);
        File png = new File("target/start.png");
        Host.savePng(home, png);
        System.out.println("Screen " + home.getClass().getSimpleName() + " (" + png + "):\n"
                + Host.visibleText(home.getWindow().getDecorView()));
        server.stop();
    }
}
