package com.valvodex.generic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric as Android does: the manifest's application (Robolectric creates it) and its launcher
 * activity, then each activity that the app itself starts.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Drops the process-wide singletons, as a new process would have none. */
    public static void newProcess() throws ReflectiveOperationException {
        String[] classes = { "GenVolumesManager", "GenLocalVolumesManager", "GenNotificationCenter",
                "GenNetworkManager", "GenConfigurationManager", "GenServerInfoManager", "GenCloudBackupManager",
                "GenInAppPurchaseManager", "ads.GenAdManager" };
        for (String name : classes) {
            Class<?> cls = Class.forName("com.valvodex.generic." + name);
            for (Field field : cls.getDeclaredFields()) {
                if (field.getType() == cls) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Field flag = GenericApplication.class.getDeclaredField("appActiveFlag");
        flag.setAccessible(true);
        flag.set(null, true);
    }

    /** Restarts the app: a new process, the application created again as Android does, and the start. */
    public static Activity restart() throws Exception {
        newProcess();
        RuntimeEnvironment.getApplication().onCreate();
        return start();
    }

    /** Lets the main looper run for the given time, with the clock moving on. */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Starts the launcher activity of the manifest and follows the app to the screen it reaches. */
    public static Activity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = launch(launch);
        // the splash waits for the application's initialisation, then opens the volumes list
        idle(1500);
        activity = follow(activity);
        // the first-run dialog comes 1 s after the list shows; the other volumes parse in the background
        idle(1000);
        waitForLocalVolumes();
        return activity;
    }

    /** Builds and shows the activity that an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    /** Launches the activity that the given one started last, or returns the given one when it started none. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? from : launch(next);
    }

    /** Waits, within 10 s, until the local volumes' background parse is done. */
    public static void waitForLocalVolumes() throws InterruptedException {
        long end = System.currentTimeMillis() + Duration.ofSeconds(10).toMillis();
        while (GenLocalVolumesManager.getSharedManager().isParsingNeeded() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle(0);
        }
        Thread.sleep(100);
        idle(0);
    }

    /** Writes a PNG of the activity's window, with its latest dialog drawn over it. */
    public static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
