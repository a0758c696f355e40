package com.valvodex.generic;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app from its manifest through the splash and the first-run dialog, and writes a PNG
 * of the screen it reaches to target/start.png. Not part of the test run: `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity activity = AppDriver.start();
        AppDriver.screenshot(activity, "target/start.png");
        System.out.println("Started " + activity.getClass().getSimpleName() + "; screen written to target/start.png");
    }
}
