/*
 * Sets up the process-wide state of the puzzle app when the application is created. It turns on
 * crash reporting unless the build is standalone, then waits for the first resumed activity and
 * schedules the main initialization half a second later. That initialization runs the managers'
 * timed actions, starts network monitoring, builds the built-in volumes through the subclass and
 * picks a default volume and puzzle. When the volume list resumes, the app either shows a one-time
 * first-run dialog or, from time to time, suggests auto-backup; each dialog appears a second later
 * on whatever activity is current by then.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.valvodex.generic.ads.GenAdManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.xml.sax.SAXException;

/**
 * Application
 */
@ReportsCrashes(customReportContent = {
        ReportField.REPORT_ID,
        ReportField.PACKAGE_NAME,
        ReportField.APP_VERSION_CODE,
        ReportField.APP_VERSION_NAME,
        ReportField.ANDROID_VERSION,
        ReportField.BRAND,
        ReportField.PHONE_MODEL,
        ReportField.USER_COMMENT,
        ReportField.STACK_TRACE,
        ReportField.DISPLAY,
        ReportField.CRASH_CONFIGURATION,
        ReportField.AVAILABLE_MEM_SIZE,
        ReportField.TOTAL_MEM_SIZE,
        ReportField.PRODUCT,
        ReportField.USER_APP_START_DATE,
        ReportField.USER_CRASH_DATE
}, formKey = "", formUri = "https://reports.example/acra_report.aspx"
        , mode = ReportingInteractionMode.DIALOG
        , resToastText = 1000
        , resDialogText = 1000
        , resDialogCommentPrompt = 1000
)
public abstract class GenericApplication extends Application implements IPuzzleProgressCalculator {

    // Keyed by Class.getName() of a base class. getConcreteClass returns the mapped class, so a
    // subclass registered here replaces the base in every intent and object created through it.
    protected static HashMap<String, Class<?>> concreteClasses = new HashMap<String, Class<?>>();
    // Starts true and is cleared by the first consumeActiveFlag call, so the first caller sees
    // true and later callers see false.
    private static Boolean appActiveFlag = true;
    // Each Checked flag records that its value was read from resources. The value field has
    // meaning only after that, and it stays fixed for the life of the process.
    private static Boolean isBackupAndRestoreSupportedChecked = false;
    private static Boolean isBackupAndRestoreSupported = false;
    private static Boolean isStandaloneChecked = false;
    private static Boolean isStandalone = false;
    // Set in onCreate, so getAppContext returns null before then. getCurrentActivity casts it back
    // to GenericApplication, so it must be the application object itself.
    private static Context context;
    // Written only through setCurrentActivity and read through getCurrentActivity by the delayed
    // dialog tasks and the reachability observer. It is null until something sets it.
    private Activity currentActivity = null;
    // Created when the application object is constructed, so its posted tasks run on that thread's
    // looper.
    private Handler initHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because getIsStandalone reads resources through getAppContext.
        GenericApplication.context = getApplicationContext();
        if( !getIsStandalone() ) {
            ACRA.init(this);
            // dialog texts are resolved at runtime
            ACRA.getConfig().setResToastText(R.string.AcraCrashToastText);
            // Like the line above, these setters change the configuration that ACRA.init created,
            // so they must run after it.
            ACRA.getConfig().setResDialogText(R.string.AcraCrashDialogText);
            ACRA.getConfig().setResDialogCommentPrompt(R.string.AcraCrashCommentPrompt);
        }

        Appirater.appLaunched(false);

        // react on activity life cycles
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Keeps appInitialize from being scheduled twice while this callback stays registered
            // across several resumes, such as a splash screen followed by the list.
            boolean initializing = false;

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(final Activity activity) {
                // The first resumed activity of any kind triggers setup. The progress calculator
                // is installed at once, while appInitialize is deferred by 500 ms on initHandler.
                if(!initializing) {
                    GenVolumesManager.getSharedManager().setPuzzleProgressCalculator(GenericApplication.this);
                    initHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            appInitialize();
                        }
                    }, 500);
                    initializing = true;
                }

                // The first-run and backup prompts are considered only when the volume list
                // resumes while this callback is still registered.
                if( activity instanceof GenVolumesListActivity ) {
                    SharedPreferences sharedPref = getSharedPreferences(GenAppUtils.getFamilyName(), Context.MODE_PRIVATE);
                    // AppWasRun becomes true only inside firstTimeActions, after its dialog shows.
                    // If the delayed task finds no live activity, the flag stays false and the
                    // first-run dialog is offered again on a later launch.
                    boolean appWasRun = sharedPref.getBoolean("AppWasRun", false);

                    if( appWasRun == false ) {
                        initHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The list may have been recreated or left within the second: the
                                // dialog goes to the screen now current, never to a destroyed one.
                                Activity current = getCurrentActivity();
                                if( current != null && !current.isFinishing() && !current.isDestroyed() ) {
                                    firstTimeActions(current);
                                }
                            }
                        }, 1000);

                        // On first run the auto-backup suggestion is held off for a week: the
                        // current time in seconds plus 60*60*24*7 = 604800.
                        if( GenericApplication.getIsBackupAndRestoreSupported() ) {
                            GenCloudBackupManager.getSharedManager().setAutoBackupSuggestTime(
                                new Date().getTime() / 1000 + 60 * 60 * 24 * 7 );
                        }
                    } else if( GenericApplication.getIsBackupAndRestoreSupported() ) {
                        long today = new Date().getTime() / 1000;
                        long autoBackupSuggestTime = GenCloudBackupManager.getSharedManager().getAutoBackupSuggestTime();
                        // A suggestion is due only when the interval still equals Long.MAX_VALUE
                        // and the suggest time has passed. For example, a suggest time of 1000 and
                        // a today of 1001 qualifies.
                        if( GenCloudBackupManager.getSharedManager().getAutoBackupInterval() == Long.MAX_VALUE &&
                             today > autoBackupSuggestTime ) {
                            initHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Activity current = getCurrentActivity();
                                    if( current != null && !current.isFinishing() && !current.isDestroyed() ) {
                                        suggestAutoBackup(current);
                                    }
                                }
                            }, 1000);
                            // Pushed forward by 60*60*24*30*3 = 7776000 seconds, about 90 days, as
                            // soon as the suggestion is scheduled. This happens even if the
                            // delayed task later finds no activity to show it on.
                            GenCloudBackupManager.getSharedManager().setAutoBackupSuggestTime(
                                today + 60 * 60 * 24 * 30 * 3 );
                        }
                    }
                }

                // Stays registered through splash resumes so that the list's resume is still seen.
                // The first other activity to resume ends these checks for the rest of the
                // process.
                if( !(activity instanceof GenSplashActivity) ) {
                    unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
        });

    }

    // Scheduled a single time by the lifecycle callback, 500 ms after the first activity resume.
    protected void appInitialize() {
        Log.d("Generic Application: initial create started");

        GenConfigurationManager.getSharedManager().performTimedActions();
        GenInAppPurchaseManager.getSharedManager().performTimedActions();
        GenServerInfoManager.getSharedManager().performTimedActions();
        // Backup timed actions run only when backup is supported, which is never the case in
        // standalone builds.
        if( getIsBackupAndRestoreSupported() ) {
            GenCloudBackupManager.getSharedManager().performTimedActions();
        }

        GenNetworkManager.getSharedManager().startMonitoring();
        GenNotificationCenter.getSharedCenter().addObserver(
                "systemReachabilityChanged", null,
                new GenNotificationCenter.Observer() {
                    @Override
                    public void onNotification( GenNotificationCenter.Notification notification )
                    {
                        // When the network becomes reachable again, the configuration and purchase
                        // timed actions rerun, but not while a puzzle activity is current. The
                        // server info and backup actions are not repeated here.
                        if( GenNetworkManager.getSharedManager().isReachable() ) {
                            if( getCurrentActivity() instanceof GenPuzzleActivity ) {
                                // no refresh while a puzzle is open
                            } else {
                                GenConfigurationManager.getSharedManager().performTimedActions();
                                GenInAppPurchaseManager.getSharedManager().performTimedActions();
                            }
                        }
                    };
                }
        );

        // This just creates a single instance if it doesn't exist
        GenVolumesManager volumesManager = GenVolumesManager.getSharedManager();

        // volume data source
        try
        {
            // The subclass supplies the volumes, and the default choice below reads getFamily
            // right after. Any exception from either is logged, and the rest of initialization
            // still runs.
            builtinVolumes();

            // default volume and puzzle
            if( volumesManager.getCurrentVolume() == null )
            {
                // With no current volume, the first volume and its first puzzle become current.
                GenVolumesManager.Volume currVolume =
                        volumesManager.getFamily().getVolumeAtIndex(0);
                volumesManager.setCurrentVolumeId(currVolume.getVolumeId());
                volumesManager.setCurrentPuzzleId( currVolume.getPuzzleAtIndex(0).getPuzzleId() );
            }
        }
        catch( Exception e )
        {
            Log.e("Generic Application: Failed to build internal volumes. Error: %s", e.getMessage());
        }

        // Ad platforms start only in standalone builds, with no completion callback, so their
        // results are not observed here.
        if( getIsStandalone() ) {
           GenAdManager.getSharedManager().initAdPlatforms(this, null);
        }
        Log.d("Generic Application: initial create and load completed");
    }

    // Shows one non-cancelable dialog on the given activity, then records AppWasRun. apply writes
    // asynchronously, but later reads of the same preferences already see the new value.
    protected void firstTimeActions(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String aFirstTimeAlertTitle = String.format(
            getResources().getString( R.string.GenWelcomeAlertTitleFmt),
            GenAppUtils.getLocalizedFamilyName() );

        // With backup support the dialog offers the settings screen for restoring; otherwise it
        // offers the rules. Cancel in either case just dismisses the dialog.
        if( getIsBackupAndRestoreSupported() ) {
            // restore tip
            builder.setTitle(aFirstTimeAlertTitle)
                    .setMessage( R.string.GenRestoreTipAlertMessage )
                    .setCancelable(false)
                    .setNegativeButton(R.string.GenButtonTitleCancel, null)
                    .setPositiveButton(R.string.GenButtonTitleOpenSettings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // getConcreteClass lets a registered subclass of the settings screen
                            // open instead of the base one.
                            Class cls = getConcreteClass(GenSettingsActivity.class);
                            Intent intent = new Intent(activity, cls);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
                        }
                    });
        } else {
            // welcome alert
            builder.setTitle(aFirstTimeAlertTitle)
                    .setMessage( R.string.GenWelcomeAlertMessage )
                    .setCancelable(false)
                    .setNegativeButton(R.string.GenButtonTitleCancel, null)
                    .setPositiveButton(R.string.GenButtonTitleSeeRules, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Class cls = getConcreteClass(GenHelpActivity.class);
                            Intent intent = new Intent(activity, cls);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
                        }
                    });

        }
        android.app.Dialog dialog = builder.create();
        dialog.show();

        // Written after show, so the flag records that the dialog was actually displayed.
        SharedPreferences sharedPref = getSharedPreferences(GenAppUtils.getFamilyName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("AppWasRun", true);
        editor.apply();
    }

    // Offers the auto-backup settings screen. The caller has already moved the next suggest time,
    // so declining here still waits out the full period.
    protected void suggestAutoBackup(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.GenAutoBackupAlertTitle)
                .setMessage(R.string.GenAutoBackupAlertMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.GenButtonTitleCancel, null)
                .setPositiveButton(R.string.GenButtonTitleOpenSettings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Class cls = getConcreteClass(GenSettingsAutoBackupActivity.class);
                        Intent intent = new Intent(activity, cls);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_down, R.anim.slide_none);
                    }
                });

        android.app.Dialog dialog = builder.create();
        dialog.show();
    }

    // Logs the path of dir and, recursively, every entry under it. listFiles returns null for a
    // non-directory or on an I/O error, which ends that branch.
    private void printDir(File dir) {

        Log.d(dir.getAbsolutePath());
        if (dir.isFile()) {
            return;
        } else {
            File[] subFiles = dir.listFiles();
            if( subFiles == null ) {
                return;
            }
            for (File file : subFiles) {
                printDir(file);
            }
        }
    }

    public static Context getAppContext() {
        return GenericApplication.context;
    }

    /** One Time Perform Active Flag. **/
    public static Boolean consumeActiveFlag() {
        // The first call returns true and every later call false, e.g. true, false, false.
        Boolean b = appActiveFlag;
        appActiveFlag = false;
        return b;
    }

    // Standalone builds always report false without reading the resource; otherwise the resource
    // value is read once and cached.
    public static Boolean getIsBackupAndRestoreSupported() {
        if( getIsStandalone() ) {
            return false;
        }
        if( isBackupAndRestoreSupportedChecked ) {
            return isBackupAndRestoreSupported;
        }
        isBackupAndRestoreSupported =
                getAppContext().getResources().getBoolean(R.bool.isBackupAndRestoreSupported);
        isBackupAndRestoreSupportedChecked = true;
        return isBackupAndRestoreSupported;
    }

    public static Boolean getIsStandalone() {
        // Read from resources on the first call and cached. It needs context to be set, so call it
        // only after onCreate.
        if( isStandaloneChecked ) {
            return isStandalone;
        }
        isStandalone =
                getAppContext().getResources().getBoolean(R.bool.isStandalone);
        isStandaloneChecked = true;
        return isStandalone;
    }

    public static Resources getAppResources() {
        return GenericApplication.context.getResources();
    }

    public static Activity getCurrentActivity() {
        // Gives static access to the instance field through the application context, and returns
        // null until setCurrentActivity has run.
        return ((GenericApplication)context).currentActivity;
    }
    public void setCurrentActivity(Activity aCurrentActivity) {
        currentActivity = aCurrentActivity;
    }

    // Falls back to cls itself. For example, with no entry for GenHelpActivity, the base
    // GenHelpActivity is returned.
    public static Class<?> getConcreteClass(Class<?> cls) {
        String aName = cls.getName();
        if( concreteClasses.containsKey(aName) ) {
            return concreteClasses.get(cls.getName());
        }
        return cls;
    }

    /* creates an object of the concrete class registered for cls, or null on failure */
    public static Object createConcreteObject(Class<?> cls, Object[] constructorParams)
    {
        Class<?> aConcreteClass = getConcreteClass(cls);
        Object obj = null;
        try
        {
            if( constructorParams == null ) {
                // Null params select the public no-argument constructor.
                obj = aConcreteClass.getConstructor().newInstance();
            } else {
                Class<?>[] aParamTypes = new Class<?>[constructorParams.length];
                for (int i = 0; i < constructorParams.length; i++) {
                    // Parameter types come from the runtime classes of the arguments, so only a
                    // public constructor declared with exactly those types matches. An Integer
                    // argument does not match an int parameter, and a null element throws; both
                    // cases end in the catch and a null result.
                    aParamTypes[i] = constructorParams[i].getClass();
                }
                obj = aConcreteClass.getConstructor(aParamTypes)
                        .newInstance(constructorParams);
            }
        }
        catch( Exception e )
        {
            Log.e("Concrete object creation failed for %s (%s)", cls.getName(),
                    constructorParams != null ? Arrays.toString(constructorParams) : "");
        }
        return obj;
    }

    // Called by appInitialize before it reads the family. Its checked exceptions, like any others,
    // are logged there.
    protected abstract void builtinVolumes() throws ParserConfigurationException, IOException, SAXException, XPathExpressionException;

}
