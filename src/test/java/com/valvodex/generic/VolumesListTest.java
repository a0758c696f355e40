/*
 * Drives the home screen's volumes list through its views, as a user would, and checks what each
 * action leaves in the shared GenVolumesManager and in the rows shown. To find a volume's row, the
 * static helpers scroll the RecyclerView one adapter position at a time and match title text. They
 * read the filter header from position 0, and they fake finger drags and taps by dispatching raw
 * MotionEvents to the list. Each test starts from AppDriver.newProcess, and most reach the list
 * through AppDriver.start; AppDriver.restart is used where a flag, save or selection must be shown
 * to outlast a restart. Each touch, click or restart is followed by an AppDriver.idle call before
 * anything is read back.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The volumes list (home screen), one test a job, each run from the app's start as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumesListTest {
    /**
     * The tests take VOL1 to be the current volume after start, and all four volumes to start out
     * unhidden; hiding three of them gives "All (4)", and unhiding gives "Not hidden (4)".
     */
    static final String VOL1 = "com.valvodex.sudoku.vol.1";
    static final String VOL2 = "com.valvodex.sudoku.vol.2";
    static final String VOL3 = "com.valvodex.sudoku.vol.3";
    static final String VOL4 = "com.valvodex.sudoku.vol.4";

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
    }

    static GenVolumesManager.Volume volume(String volumeId) {
        // getSharedManager is called on every use rather than cached, so after AppDriver.restart
        // this reads whichever manager is shared at that time.
        return GenVolumesManager.getSharedManager().getFamily().getVolumeWithId(volumeId);
    }

    static GenVolumesListFragment listFragment(Activity activity) {
        // Returns null if no fragment carries the tag volumesListFragment; the cast assumes the
        // activity is a FragmentActivity.
        return (GenVolumesListFragment)((FragmentActivity)activity).getSupportFragmentManager()
                .findFragmentByTag("volumesListFragment");
    }

    /** The list's row that shows the volume, scrolled into view. */
    static View row(Activity activity, String volumeId) {
        RecyclerView list = activity.findViewById(R.id.listview);
        // Matching is by display name, so if two volumes shared a name, the first row found would
        // be returned.
        String name = volume(volumeId).getName();
        // A RecyclerView only has children for rows that are laid out, so each position is
        // scrolled into view and given time before every child's titleLabel is compared. Children
        // without a titleLabel, such as the header, are skipped by the null check.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            AppDriver.idle(100);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.titleLabel);
                if (title != null && title.getText().toString().equals(name)) {
                    return list.getChildAt(i);
                }
            }
        }
        // The filter and hide tests rely on this null to show that a volume is not listed under
        // the current tab.
        return null;
    }

    /** The filter tabs, at the list's top. */
    static View header(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.listview);
        // The header is taken to be the child at adapter position 0, above the volume rows, so the
        // list is scrolled back there before that child is returned.
        list.scrollToPosition(0);
        AppDriver.idle(100);
        return list.getChildAt(0);
    }

    static String text(View row, int id) {
        // Throws NullPointerException if the row has no view with this id, and ClassCastException
        // if that view is not a TextView.
        return ((TextView)row.findViewById(id)).getText().toString();
    }

    static void touch(View target, int action, float x, float y) {
        // The down time equals the event time and the meta state is 0; the event goes straight to
        // the target's dispatchTouchEvent, not through the window.
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags the row leftwards across the list, as a finger does. */
    static void swipe(Activity activity, View row) {
        RecyclerView list = activity.findViewById(R.id.listview);
        // row.getTop is relative to the list, so this is the row's vertical middle in the list's
        // own coordinates, where the events are dispatched.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 20, y);
        // On a 480 px wide list: down at 460, moves at 440, 400 and so on down to 40 (eleven
        // moves), then up at 40. A list narrower than 80 px gets no move events.
        for (int x = list.getWidth() - 40; x >= 40; x -= 40) {
            touch(list, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(list, MotionEvent.ACTION_UP, 40, y);
        AppDriver.idle(500);
    }

    /** Taps the menu view of an open row where it shows on the screen. */
    static void tapMenu(Activity activity, View row, int id) {
        RecyclerView list = activity.findViewById(R.id.listview);
        // The menu is taken to be the SwipeMenuLayout's second child. When the row is open, the
        // row's scrollX shifts that menu into view.
        View menu = ((SwipeMenuLayout)row).getChildAt(1);
        View button = row.findViewById(id);
        // The button's on-screen x is the menu's left, minus the row's scroll, plus the button's
        // left, plus half its width. Example: 480 - 240 + 80 + 40 = 360. button.getLeft is
        // relative to its own parent, so this holds only if the button is a direct child of the
        // menu.
        float x = menu.getLeft() - row.getScrollX() + button.getLeft() + button.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // A down and an up at one point, with no move between them, is what the list treats as a
        // tap.
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        AppDriver.idle(500);
    }

    /**
     * The save is written straight onto the puzzle object, with no UI involved; moreOffers
     * restarts afterwards before it reads the row's count.
     */
    static void solve(GenVolumesManager.Puzzle puzzle) {
        // the save the engine stores for a solved puzzle: net moves, redo count, solved, seconds
        puzzle.setSave(puzzle.getSize() + ",0,1,60");
    }

    static boolean showsImage(View row, int id) {
        // A null drawable, or a BitmapDrawable holding no bitmap, both count as no image, since
        // neither draws anything.
        Drawable drawable = ((ImageView)row.findViewById(id)).getDrawable();
        return drawable != null && !(drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap() == null);
    }

    @Test
    public void rowsShowEachVolumeAndTheOnesStillParsingWaitForTheirUpdate() throws Exception {
        LinkedBlockingQueue<Runnable> parses = new LinkedBlockingQueue<>();
        // Each AsyncTask's runnable goes into this queue instead of executing, so the test decides
        // when each held parse runs and can check the rows in between.
        ShadowPausedAsyncTask.overrideExecutor(parses::add);
        Context context = RuntimeEnvironment.getApplication();
        // Launching from the launcher intent, not through AppDriver.start, lets the list show
        // while parses are still held in the queue.
        Activity activity = AppDriver.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        AppDriver.idle(1500);
        activity = AppDriver.follow(activity);

        View row = row(activity, VOL1);
        // row matched this label against getName, so the volume's name itself holds the newline
        // between its two lines.
        assertEquals("Classic\nEasy", text(row, R.id.titleLabel));
        assertEquals("0 of 6 solved", text(row, R.id.countLabel));
        // assertSame requires the row to show the very bitmap object the volume holds as its small
        // thumbnail.
        assertSame(volume(VOL1).getSmallThumbnail(),
                ((BitmapDrawable)((ImageView)row.findViewById(R.id.thumbnailImage)).getDrawable()).getBitmap());
        assertFalse(showsImage(row, R.id.thumbnailOverlayImage));
        // vol.4's row shows an overlay image where vol.1's does not.
        assertTrue(showsImage(row(activity, VOL4), R.id.thumbnailOverlayImage));

        // vol.2 is still queued while another volume's parse is held: its row spins and a tap does nothing
        row = row(activity, VOL2);
        // A spinning row hides its info button; both flip once the parse has run, as checked at
        // the end.
        assertEquals(View.VISIBLE, row.findViewById(R.id.refreshSpinner).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.infoButton).getVisibility());
        row.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(VOL1, GenVolumesManager.getSharedManager().getCurrentVolumeId());

        // Each queued runnable runs on its own thread and is joined, then the main looper is idled
        // so results posted back reach the list. The loop ends only when the local manager needs
        // no more parsing and the queue is empty.
        while (GenLocalVolumesManager.getSharedManager().isParsingNeeded() || !parses.isEmpty()) {
            Thread parse = new Thread(parses.take());
            parse.start();
            parse.join();
            AppDriver.idle(100);
        }
        // localVolumeUpdateSuccess updated the row: parsed, and its XML has an info text
        row = row(activity, VOL2);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.refreshSpinner).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.infoButton).getVisibility());
    }

    @Test
    public void filterTabsCountTheVolumesAndKeepOrMoveTheSelection() throws Exception {
        Activity activity = AppDriver.start();
        GenVolumesListFragment fragment = listFragment(activity);
        for (String volumeId : new String[] { VOL2, VOL3, VOL4 }) {
            // Hiding only sets the family's flags; the header is read only after
            // reloadVolumesTable.
            GenVolumesManager.getSharedManager().getFamily().hideVolume(volumeId);
        }
        fragment.reloadVolumesTable();
        // Four volumes with three hidden give Not hidden 1, Hidden 3 and All 4.
        assertEquals("Not hidden (1)", text(header(activity), R.id.filterUnhiddenButton));
        assertEquals("Hidden (3)", text(header(activity), R.id.filterHiddenButton));
        assertEquals("All (4)", text(header(activity), R.id.filterAllButton));

        // the selection (the current volume, vol.1) is not listed under Hidden: it moves to the first row
        header(activity).findViewById(R.id.filterHiddenButton).performClick();
        assertEquals(VOL2, fragment.getSelectedVolumeId());
        assertNull(row(activity, VOL1));
        // The counts stay the same on every tab: they count the family, not the rows shown.
        assertEquals("Not hidden (1)", text(header(activity), R.id.filterUnhiddenButton));
        assertEquals("Hidden (3)", text(header(activity), R.id.filterHiddenButton));
        // All lists it too: kept
        header(activity).findViewById(R.id.filterAllButton).performClick();
        // vol.2 is listed under All as well, so the selection that moved to it stays.
        assertEquals(VOL2, fragment.getSelectedVolumeId());
        assertEquals("Not hidden (1)", text(header(activity), R.id.filterUnhiddenButton));
        assertEquals("Hidden (3)", text(header(activity), R.id.filterHiddenButton));
        // Not hidden does not list it: back to the current volume
        header(activity).findViewById(R.id.filterUnhiddenButton).performClick();
        assertEquals(VOL1, fragment.getSelectedVolumeId());
        // vol.2 is hidden, so under Not hidden its row lookup returns null.
        assertNull(row(activity, VOL2));
    }

    @Test
    public void swipeMenuHidesAndUnhidesAndTheFlagSurvivesARestart() throws Exception {
        Activity activity = AppDriver.start();
        View row = row(activity, VOL1);
        swipe(activity, row);
        assertTrue(((SwipeMenuLayout)row).isOpen());
        // On a volume that is not hidden, the open menu offers Hide, with the Unhide button gone.
        assertEquals(View.GONE, row.findViewById(R.id.unhideButton).getVisibility());
        tapMenu(activity, row, R.id.hideButton);

        assertTrue(volume(VOL1).getIsHidden());
        assertNull(row(activity, VOL1));
        // Hiding the selected vol.1 removes its row, so the selection moves to vol.2, the first
        // row still listed.
        assertEquals(VOL2, listFragment(activity).getSelectedVolumeId());
        assertEquals("Hidden (1)", text(header(activity), R.id.filterHiddenButton));

        activity = AppDriver.restart();
        // Read from the manager after AppDriver.restart; the test takes this as the flag
        // surviving.
        assertTrue(volume(VOL1).getIsHidden());
        // the current volume is hidden, so the list starts on the Hidden tab
        assertEquals("Hidden (1)", text(header(activity), R.id.filterHiddenButton));
        row = row(activity, VOL1);
        // A hidden volume's row shows hiddenImage.
        assertEquals(View.VISIBLE, row.findViewById(R.id.hiddenImage).getVisibility());
        swipe(activity, row);
        tapMenu(activity, row, R.id.unhideButton);
        assertFalse(volume(VOL1).getIsHidden());
        // After unhiding, nothing is selected, unlike after hiding, when the selection moved.
        assertNull(listFragment(activity).getSelectedVolumeId());
        assertEquals("Not hidden (4)", text(header(activity), R.id.filterUnhiddenButton));
    }

    @Test
    public void moreOffersRestartForAStartedVolumeAndRestartClearsItsSaves() throws Exception {
        Activity activity = AppDriver.start();
        // The welcome dialog from start serves as a marker: if tapping More opened a menu,
        // getLatestDialog would return that menu instead.
        Dialog welcome = ShadowDialog.getLatestDialog();
        View row = row(activity, VOL3);
        swipe(activity, row);
        tapMenu(activity, row, R.id.moreButton);
        // a volume not started has nothing in its menu: no menu shows
        assertSame(welcome, ShadowDialog.getLatestDialog());

        // Each of vol.3's four puzzles gets a solved save, which is read back after the restart as
        // "4 of 4 solved".
        for (GenVolumesManager.Puzzle puzzle : volume(VOL3).getPuzzles()) {
            solve(puzzle);
        }
        activity = AppDriver.restart();
        row = row(activity, VOL3);
        assertEquals("4 of 4 solved", text(row, R.id.countLabel));
        // A fully solved count is drawn in opaque green, 0xff00a000, against the grey 0xff555555
        // checked after the saves are cleared.
        assertEquals(0xff00a000, ((TextView)row.findViewById(R.id.countLabel)).getCurrentTextColor());
        swipe(activity, row);
        tapMenu(activity, row, R.id.moreButton);
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        // A started volume's More menu has exactly one entry, and clicking item 0 chooses it.
        assertEquals(1, menu.getListView().getCount());
        shadowOf(menu.getListView()).performItemClick(0);
        AppDriver.idle(0);
        // Choosing that entry opens a second dialog with the GenVolumeInfoRestartAlertMessage
        // text, and its positive button goes on to clear the saves.
        AlertDialog warning = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.GenVolumeInfoRestartAlertMessage), shadowOf(warning).getMessage());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);

        // Restart leaves the first puzzle's save null, and the row count falls back to 0 of 4, in
        // grey.
        assertNull(volume(VOL3).getPuzzleAtIndex(0).getSave());
        row = row(activity, VOL3);
        assertEquals("0 of 4 solved", text(row, R.id.countLabel));
        assertEquals(0xff555555, ((TextView)row.findViewById(R.id.countLabel)).getCurrentTextColor());
    }

    @Test
    public void tapOpensTheVolumesPuzzlesList() throws Exception {
        Activity activity = AppDriver.start();
        // With the default configuration, a tap starts GenPuzzlesListActivity with the id as
        // selectedVolumeId, and also makes the tapped volume current.
        row(activity, VOL3).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GenPuzzlesListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(VOL3, intent.getStringExtra("selectedVolumeId"));
        assertEquals(VOL3, GenVolumesManager.getSharedManager().getCurrentVolumeId());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletOpensPuzzlesAndInfoInTheSidePaneWeightedByOrientation() throws Exception {
        Activity activity = AppDriver.start();
        // These qualifiers give a large landscape screen, where the main list and side pane split
        // their LinearLayout 42 to 58; portrait, at the end of the test, makes it 50 to 50.
        assertEquals(42f, ((LinearLayout.LayoutParams)activity.findViewById(R.id.fragment_main).getLayoutParams()).weight, 0);
        assertEquals(58f, ((LinearLayout.LayoutParams)activity.findViewById(R.id.fragment_side).getLayoutParams()).weight, 0);

        row(activity, VOL2).performClick();
        AppDriver.idle(100);
        // On this layout a tap starts no activity; the puzzles list opens in the side pane
        // instead, and its ListView holds vol.2's 5 puzzles.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(5, ((ListView)activity.findViewById(R.id.fragment_side_view).findViewById(R.id.listview)).getCount());

        row(activity, VOL2).findViewById(R.id.infoButton).performClick();
        AppDriver.idle(100);
        // The side pane is looked up again by id after each action, because each action puts a new
        // fragment there.
        Fragment side = ((FragmentActivity)activity).getSupportFragmentManager().findFragmentById(R.id.fragment_side_view);
        assertTrue(side instanceof GenVolumeInfoFragment);
        // The info page's action button replaces the info fragment with the puzzles list for the
        // same volume, passing the id in the fragment's arguments rather than in an intent.
        activity.findViewById(R.id.actionButton).performClick();
        AppDriver.idle(100);
        assertNull(shadowOf(activity).getNextStartedActivity());
        side = ((FragmentActivity)activity).getSupportFragmentManager().findFragmentById(R.id.fragment_side_view);
        assertTrue(side instanceof GenPuzzlesListFragment);
        assertEquals(VOL2, side.getArguments().getString("selectedVolumeId"));

        // Adding the port qualifier changes the resource configuration, and onConfigurationChanged
        // is then called directly so the activity re-weights its panes.
        RuntimeEnvironment.setQualifiers("+port");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        assertEquals(Configuration.ORIENTATION_PORTRAIT, activity.getResources().getConfiguration().orientation);
        assertEquals(50f, ((LinearLayout.LayoutParams)activity.findViewById(R.id.fragment_main).getLayoutParams()).weight, 0);
        assertEquals(50f, ((LinearLayout.LayoutParams)activity.findViewById(R.id.fragment_side).getLayoutParams()).weight, 0);
    }

    @Test
    public void infoButtonOpensTheInfoPageWhoseOpenShowsThePuzzles() throws Exception {
        Activity activity = AppDriver.start();
        // vol.1's row shows no info button, while vol.2's has one to click.
        assertEquals(View.INVISIBLE, row(activity, VOL1).findViewById(R.id.infoButton).getVisibility());
        row(activity, VOL2).findViewById(R.id.infoButton).performClick();
        Activity info = AppDriver.follow(activity);
        assertTrue(info instanceof GenVolumeInfoActivity);
        // The info page uses the same titleLabel id as the list rows and adds infoLabel; both are
        // read through the window's decor view.
        assertEquals("Classic\nMedium", text(info.getWindow().getDecorView(), R.id.titleLabel));
        assertTrue(text(info.getWindow().getDecorView(), R.id.infoLabel).startsWith("Five classic puzzles"));

        info.findViewById(R.id.actionButton).performClick();
        // On the default layout the action button starts GenPuzzlesListActivity with the volume
        // id, where the tablet layout swaps the side pane instead.
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(GenPuzzlesListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(VOL2, intent.getStringExtra("selectedVolumeId"));
    }

    @Test
    public void backShowsTheToastAndBackAgainWithinOneAndAHalfSecondsLeaves() throws Exception {
        Activity activity = AppDriver.start();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.GenToastClickBackToExit), ShadowToast.getTextOfLatestToast());
        // 1600 ms is past the 1.5 second window, so the next back only shows the toast again (two
        // toasts in all) without finishing; the third back, 1000 ms later, falls within the window
        // and finishes.
        AppDriver.idle(1600);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        AppDriver.idle(1000);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void welcomeDialogShowsOnceAndSeeRulesOpensHelp() throws Exception {
        Activity activity = AppDriver.start();
        // Right after start, the latest dialog is the welcome dialog; its positive button opens
        // GenHelpActivity.
        AlertDialog welcome = (AlertDialog)ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals("Welcome to Sudoku", shadowOf(welcome).getTitle().toString());
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        assertTrue(AppDriver.follow(activity) instanceof GenHelpActivity);

        AppDriver.restart();
        // After the restart no new dialog shows, so the latest dialog is still the same welcome
        // object: it is shown only once.
        assertSame(welcome, ShadowDialog.getLatestDialog());
    }

    @Test
    public void welcomeDialogShowsOnTheListRecreatedWithinItsSecond() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity splash = AppDriver.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        AppDriver.idle(1500);
        // The list activity is built directly from the intent the splash started after 1500 ms,
        // then recreated; the 1000 ms idle after that is the second in the test's name.
        ActivityController<GenVolumesListActivity> list =
                Robolectric.buildActivity(GenVolumesListActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        list.recreate();
        AppDriver.idle(1000);
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        // AlertDialog wraps its activity in a theme context, so the base context is unwrapped once
        // to check that the dialog belongs to the recreated activity.
        assertSame(list.get(), ((ContextWrapper) welcome.getContext()).getBaseContext());
        // Called last, before the test ends.
        AppDriver.waitForLocalVolumes();
    }

    @Test
    public void libraryKeepsTheSavesAndTheCurrentAndPlayingPuzzleAcrossARestart() throws Exception {
        Activity activity = AppDriver.start();
        row(activity, VOL2).performClick();
        Activity puzzles = AppDriver.follow(activity);
        ListView list = puzzles.findViewById(R.id.listview);
        // Position 1 in vol.2's puzzles list is the puzzle that, after the restart, is expected to
        // be current and playing, V2-02.
        shadowOf(list).performItemClick(1);
        GenPuzzleActivity puzzle = (GenPuzzleActivity)AppDriver.follow(puzzles);
        // one move on the puzzle's surface
        puzzle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
        puzzle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200, 0));
        // An empty task is run on the GL thread and waited for after the move; the idle that
        // follows then runs on the main looper before the save is read back.
        puzzle.runOnGLThreadAndWait(() -> { });
        AppDriver.idle(0);
        String save = volume(VOL2).getPuzzleAtIndex(1).getSave();
        assertNotNull(save);

        activity = AppDriver.restart();
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        // After the restart the manager restores vol.2 as current and V2-02 as its current puzzle;
        // the playing puzzle is that same object and carries the same save string.
        assertEquals(VOL2, manager.getCurrentVolumeId());
        assertEquals("V2-02", manager.getCurrentPuzzle().getPuzzleId());
        assertSame(manager.getCurrentPuzzle(), manager.getPlayingPuzzle());
        assertEquals(save, manager.getPlayingPuzzle().getSave());
        assertTrue(volume(VOL2).getIsStarted());
        View row = row(activity, VOL2);
        // One move marks the volume as started but solves nothing, so the row reads 0 of 5, and
        // its thumbnail holds a bitmap.
        assertEquals("0 of 5 solved", text(row, R.id.countLabel));
        assertNotNull(((BitmapDrawable)((ImageView)row.findViewById(R.id.thumbnailImage)).getDrawable()).getBitmap());
    }
}
