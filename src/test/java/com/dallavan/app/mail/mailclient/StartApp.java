package com.dallavan.app.mail.mailclient;

import android.app.Activity;

import com.dallavan.app.mail.mailclient.activities.SelectThemeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start example: launches the app from its launcher activity, as Android does, lets it
 * run, and follows each screen it opens by itself, printing the texts on it and writing a PNG of it
 * under target/screens. It types and taps nothing. Run by scripts/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int shown;

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.grant = null;
        host.launch(SelectThemeActivity.class);
        // Each screen gets 3 s to settle; the run ends when no new screen opens within 5 s.
        do {
            host.run(3000);
            for (; shown < host.screens().size(); shown++) {
                Activity screen = host.screens().get(shown);
                if (screen.isFinishing()) continue;
                File png = new File("target/screens/" + shown + "-" + screen.getClass().getSimpleName() + ".png");
                Host.screenshot(screen, png);
                System.out.println("== " + screen.getClass().getSimpleName() + " (" + png + ")");
                for (String text : Host.texts(screen)) System.out.println("   " + text);
            }
        } while (host.until(() -> host.screens().size() > shown, 5000));
    }
}
