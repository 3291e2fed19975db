package kr.co.i2l.platform2;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start: runs the app from its launcher as Android would (mvn test -Dtest=AppStart), prints
 * each screen it reaches and saves a picture of the last one in target/last-screen.png.
 * -Dapps.dir picks another folder of app definitions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        AppRun run = new AppRun();
        try {
            // last may be null; then both the startup wait and the saved picture are skipped.
            Activity last = run.launch();
            if (last != null) // startup screens, if any, show for their durations, then go
                run.until(() -> last.findViewById(R.id.startupContainer) == null);
            System.out.println("=== screens reached ===");
            for (Activity screen : run.screens)
                System.out.println(run.describe(screen));
            if (ShadowToast.shownToastCount() > 0)
                System.out.println("toasts shown: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast());
            if (last != null) {
                File png = new File("target/last-screen.png");
                // The picture is of the last activity, taken only after its startup screens are
                // gone.
                AppRun.savePng(last, png);
                System.out.println("last screen: " + png.getAbsolutePath());
            }
        } finally {
            // In finally, so a failing step still stops what the launch started.
            run.stop();
        }
    }
}
