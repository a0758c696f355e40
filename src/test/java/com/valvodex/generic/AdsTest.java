/*
 * Drives the app from its launcher with AppDriver and checks the ad layer. Each screen's express
 * container holds one view, and the puzzle screen shows and closes an interaction dialog.
 * GenAdManager reports both platforms as inited, and serves AdMob banners and interstitials.
 * Recreated screens load their banner, while screens destroyed early render none. A platform id
 * that selects no platform makes every call do nothing. setUp drops the shared managers, so each
 * test starts as a fresh process.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.valvodex.generic.ads.GenAdListener;
import com.valvodex.generic.ads.GenAdManager;
import com.valvodex.generic.ads.GenAdPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * An id for which isAdPlatformsEnabled returns false, as the last test asserts; it checks the
     * calls for no platform.
     */
    private static final int NO_PLATFORM = 4;

    @Before
    public void setUp() throws Exception {
        // Without this, managers kept from a previous test, such as a platform already inited or a
        // current puzzle, would carry over.
        AppDriver.newProcess();
    }

    @Test
    public void eachScreenShowsItsBannerAndOpensHelpAndSettingsAndThePuzzleShowsItsInteractionAd() throws Exception {
        Activity volumes = AppDriver.start();
        assertBannerAndEntries(volumes);

        RecyclerView rows = volumes.findViewById(R.id.listview);
        // Until the list is measured and laid out it has no view holders, so
        // findViewHolderForAdapterPosition would return null.
        layout(rows);
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity puzzles = AppDriver.follow(volumes);
        assertTrue(puzzles instanceof GenPuzzlesListActivity);
        // Runs the tasks the new screen posted, so its banner is attached before the container is
        // counted.
        AppDriver.idle(0);
        assertBannerAndEntries(puzzles);

        ListView puzzleRows = puzzles.findViewById(R.id.listview);
        layout(puzzleRows);
        // The puzzle is built from the started intent by hand, so the controller can take it
        // through pause, stop and destroy at the end.
        shadowOf(puzzleRows).performItemClick(0);
        Intent puzzleIntent = shadowOf(puzzles).getNextStartedActivity();
        ActivityController<GenPuzzleActivity> controller =
                Robolectric.buildActivity(GenPuzzleActivity.class, puzzleIntent).setup();
        GenPuzzleActivity puzzle = controller.get();
        AppDriver.idle(0);
        // the interaction ad was shown once rendered, and closed at once (no ad server)
        Dialog interaction = ShadowDialog.getLatestDialog();
        // The dialog exists but no longer shows, so it was opened and then closed again.
        assertNotNull(interaction);
        assertFalse(interaction.isShowing());
        assertEquals(1, ((FrameLayout) puzzle.findViewById(R.id.express_container)).getChildCount());
        assertEquals(GenHelpActivity.class.getName(), actionStarts(puzzle, R.id.helpButton));
        assertEquals(GenSettingsActivity.class.getName(), actionStarts(puzzle, R.id.settingsButton));

        // Tearing the puzzle down with its ads attached runs inside the test, so anything it
        // throws fails the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void adManagerStartsBothPlatformsAndServesAdMobBannersAndInterstitials() throws Exception {
        Activity activity = AppDriver.start();
        GenAdManager manager = GenAdManager.getSharedManager();
        assertTrue(manager.isAdPlatformInited(GenAdManager.ADPLATFORM_ID_ADMOB));
        assertTrue(manager.isAdPlatformInited(GenAdManager.ADPLATFORM_ID_ADCHINA));
        final List<Integer> initialized = new ArrayList<>();
        // Initialising again reports each platform through the callback; a success adds the id and
        // a failure adds the id negated, so a failure would show in the list as a negative number.
        manager.initAdPlatforms(activity, new GenAdPlatform.InitCompletionCallback() {
            @Override
            public void onInitComplete(GenAdPlatform adPlatform, boolean status) {
                initialized.add(status ? adPlatform.platformId : -adPlatform.platformId);
            }
        });
        AppDriver.idle(0);
        // Callbacks may arrive in either order; the expected list puts ADMOB first, so it holds
        // only if its id is the smaller of the two.
        initialized.sort(null);
        assertEquals(Arrays.asList(GenAdManager.ADPLATFORM_ID_ADMOB, GenAdManager.ADPLATFORM_ID_ADCHINA), initialized);

        ViewGroup content = activity.findViewById(android.R.id.content);
        // A one-element array lets the anonymous listener count loads, since a captured local must
        // stay effectively final.
        final int[] loaded = { 0 };
        GenAdListener listener = new GenAdListener() {
            @Override
            public void onAdLoaded() {
                loaded[0]++;
            }
        };
        // The banner is expected as the next child of the content view, at index children.
        int children = content.getChildCount();
        manager.showBottomBannerFromAdPlatform(GenAdManager.ADPLATFORM_ID_ADMOB, activity, "unit", null, listener);
        AppDriver.idle(0);
        assertEquals(1, loaded[0]);
        assertTrue(content.getChildAt(children) instanceof AdView);
        // A second show for the same screen adds no second view but still loads an ad, so loaded
        // reaches 2 here.
        manager.showBottomBannerFromAdPlatform(GenAdManager.ADPLATFORM_ID_ADMOB, activity, "unit", null, listener);
        AppDriver.idle(0);
        assertEquals(children + 1, content.getChildCount());
        // The banner is removed at once, with no idle needed.
        manager.closeBanner(GenAdManager.ADPLATFORM_ID_ADMOB, activity);
        assertEquals(children, content.getChildCount());
        manager.showBottomBannerFromAdPlatform(GenAdManager.ADPLATFORM_ID_ADMOB, activity, "unit", null, listener);
        AppDriver.idle(0);
        assertEquals(children + 1, content.getChildCount());
        // Three shows give three loads: 1 after the first show, 2 after the repeat, 3 after the
        // show that follows the close.
        assertEquals(3, loaded[0]);

        final List<Boolean> closed = new ArrayList<>();
        // Records each shown flag in call order.
        GenAdPlatform.InterstitialAdCompletion completion = new GenAdPlatform.InterstitialAdCompletion() {
            @Override
            public void onClosed(boolean shown) {
                closed.add(shown);
            }
        };
        // none was loaded yet
        assertFalse(manager.showInterstitialAdBefore(GenAdManager.ADPLATFORM_ID_ADMOB, completion));
        // True means the platform accepted the load request; the ad arrives only after the idle
        // below.
        assertTrue(manager.loadInterstitialAdForPlatform(GenAdManager.ADPLATFORM_ID_ADMOB, "unit"));
        AppDriver.idle(0);
        // onClosed has already run with true when the show returns, so closed holds the earlier
        // false and then true.
        assertTrue(manager.showInterstitialAdBefore(GenAdManager.ADPLATFORM_ID_ADMOB, completion));
        assertEquals(Arrays.asList(false, true), closed);
        // the next one is still loading
        assertFalse(manager.showInterstitialAdBefore(GenAdManager.ADPLATFORM_ID_ADMOB, completion));
        // A failed show still reports through the completion, with false.
        assertEquals(Arrays.asList(false, true, false), closed);
    }

    @Test
    public void screensRecreatedFromTheirStateLoadTheirBannerAndScreensDestroyedBeforeItCameRenderNone() throws Exception {
        AppDriver.start();
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        // The puzzle screen is built below without an intent, so a current puzzle must already be
        // set for it.
        manager.setCurrentPuzzleId(manager.getCurrentVolume().getPuzzleAtIndex(0).getPuzzleId());
        for (Class<? extends Activity> cls : Arrays.asList(GenVolumesListActivity.class, GenPuzzlesListActivity.class,
                GenPuzzleActivity.class)) {
            // recreate builds a new instance from the saved state, and that instance must load its
            // own banner.
            Activity recreated = Robolectric.buildActivity(cls).setup().recreate().get();
            AppDriver.idle(0);
            assertEquals(1, ((FrameLayout) recreated.findViewById(R.id.express_container)).getChildCount());
            if (recreated instanceof GenVolumesListActivity) {
                // The recreated volumes list also keeps its weekly bonus button invisible.
                assertEquals(View.INVISIBLE, recreated.findViewById(R.id.weeklyBonusButtonWrap).getVisibility());
            }
            // The screen is destroyed before any idle, so a banner arriving afterwards must not be
            // added to it.
            Activity destroyed = Robolectric.buildActivity(cls).create().destroy().get();
            AppDriver.idle(0);
            assertEquals(0, ((FrameLayout) destroyed.findViewById(R.id.express_container)).getChildCount());
        }
    }

    @Test
    public void platformIdsSelectPlatformsAndCallsForOneWithNoneDoNothing() throws Exception {
        // The app is never started in this test, so no platform is inited.
        GenAdManager manager = GenAdManager.getSharedManager();
        assertTrue(manager.isAdPlatformsEnabled(GenAdManager.ADPLATFORM_ID_ADMOB));
        assertTrue(manager.isAdPlatformsEnabled(GenAdManager.ADPLATFORM_ID_ADCHINA));
        // Ids combine as bits: the two platforms OR-ed together are enabled, while 0 selects none.
        assertTrue(manager.isAdPlatformsEnabled(GenAdManager.ADPLATFORM_ID_ADMOB | GenAdManager.ADPLATFORM_ID_ADCHINA));
        assertFalse(manager.isAdPlatformsEnabled(0));
        assertFalse(manager.isAdPlatformsEnabled(NO_PLATFORM));

        // A plain Activity has an empty content view, so any added child could only come from the
        // banner call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        manager.showBottomBannerFromAdPlatform(NO_PLATFORM, activity, "unit", null, null);
        manager.closeBanner(NO_PLATFORM, activity);
        AppDriver.idle(0);
        assertEquals(0, content.getChildCount());
        assertFalse(manager.isAdPlatformInited(NO_PLATFORM));
        // Both interstitial calls return false for no platform, and a null completion is accepted.
        assertFalse(manager.loadInterstitialAdForPlatform(NO_PLATFORM, "unit"));
        assertFalse(manager.showInterstitialAdBefore(NO_PLATFORM, null));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the second check sees the settings
     * intent, not the help one.
     */
    private static void assertBannerAndEntries(Activity activity) {
        FrameLayout container = activity.findViewById(R.id.express_container);
        assertEquals(1, container.getChildCount());
        activity.findViewById(R.id.helpButton).performClick();
        assertEquals(GenHelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.settingsButton).performClick();
        assertEquals(GenSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Picks a button of the puzzle's actions and returns the class of the screen the puzzle opens for it. */
    private static String actionStarts(GenPuzzleActivity puzzle, int buttonId) throws Exception {
        // The actions button starts an actions screen; the button pressed there sets a result that
        // the puzzle acts on.
        puzzle.onOptionsItemSelected(new RoboMenuItem(R.id.barbutton_actions));
        Intent actionsIntent = shadowOf(puzzle).getNextStartedActivity();
        Activity actions = AppDriver.launch(actionsIntent);
        actions.findViewById(buttonId).performClick();
        // Hands the actions screen's result back to the puzzle, as Android would when it finishes.
        shadowOf(puzzle).receiveResult(actionsIntent, shadowOf(actions).getResultCode(), shadowOf(actions).getResultIntent());
        return shadowOf(puzzle).getNextStartedActivity().getComponent().getClassName();
    }

    private static void layout(View view) {
        // EXACTLY specs give the view a fixed 320 by 470 size, independent of any parent.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 470);
    }
}
