/*
 * Drives the puzzle screen end to end under Robolectric. A test starts from the volumes list,
 * opens a volume and a puzzle, and makes moves by tapping below the action bar. It then checks
 * undo and redo, the actions screen, the dialogs and the saves that outlast a new process. After
 * each step that reaches the engine, settle waits for the GL thread and then idles the UI, so the
 * engine's reply is visible to the assertions. Screens started for a result are built from the
 * recorded intent, and their result is handed back to the puzzle screen by hand. The static
 * helpers are shared with PuzzlesListTest.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PuzzleScreenTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
    }

    /** Taps the volume at the row (row 0 is the filter header) and follows to its puzzles list. */
    static Activity openVolume(Activity volumes, int row) throws ClassNotFoundException {
        ((RecyclerView) volumes.findViewById(R.id.listview)).getChildAt(row).performClick();
        return AppDriver.follow(volumes);
    }

    /** Taps the puzzle at the row of a puzzles list and follows to the loaded puzzle screen. */
    static GenPuzzleActivity openPuzzle(Activity list, int row) throws ClassNotFoundException {
        ListView rows = list.findViewById(R.id.listview);
        // Position and id are both passed as the row index.
        rows.performItemClick(rows.getChildAt(row), row, row);
        GenPuzzleActivity puzzle = (GenPuzzleActivity) AppDriver.follow(list);
        // Returns only once the puzzle is loaded, so callers can assert on it at once.
        settle(puzzle);
        return puzzle;
    }

    /** Lets the engine's GL thread and then the UI (the 400 ms overlay fade included) catch up. */
    static void settle(GenPuzzleActivity puzzle) {
        // An empty task waited for on the GL thread: when it has run, work queued there before it
        // has finished.
        puzzle.runOnGLThreadAndWait(() -> { });
        // 500 ms covers the 400 ms fade with room to spare.
        AppDriver.idle(500);
    }

    /** A tap on the window at the height y: on the puzzle surface it is a move. */
    static void touch(GenPuzzleActivity puzzle, float y) {
        long time = SystemClock.uptimeMillis();
        // DOWN and UP at the same instant and place make a tap at x = 100. Whether it counts as a
        // move depends on y being below the bar.
        puzzle.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, y, 0));
        puzzle.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, y, 0));
        settle(puzzle);
    }

    /** The action bar's menu, as the user sees it. */
    static Menu barMenu(Activity activity) {
        return findBarMenu(activity.getWindow().getDecorView());
    }

    private static Menu findBarMenu(View view) {
        // Depth-first search of the view tree; the first ActionMenuView found wins, and null means
        // the window has none.
        if (view instanceof ActionMenuView) {
            return ((ActionMenuView) view).getMenu();
        }
        // The instanceof test in the loop condition makes a plain View skip the loop and return
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = findBarMenu(((ViewGroup) view).getChildAt(i));
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    static String rowState(Activity list, int row) {
        // text2 of a row holds the state label, such as "New", "Started" or "Solved".
        return ((TextView) ((ListView) list.findViewById(R.id.listview)).getChildAt(row)
                .findViewById(android.R.id.text2)).getText().toString();
    }

    static void pressBack(Activity activity) {
        // The back control is a button in the action bar's custom view, not the system back key.
        activity.getActionBar().getCustomView().findViewById(R.id.backButton).performClick();
    }

    private static void assertUndoRedo(GenPuzzleActivity puzzle, boolean undo, boolean redo) {
        assertEquals(undo, barMenu(puzzle).findItem(R.id.barbutton_undo).isEnabled());
        assertEquals(redo, barMenu(puzzle).findItem(R.id.barbutton_redo).isEnabled());
    }

    private static void pressBarButton(GenPuzzleActivity puzzle, int itemId) {
        // performIdentifierAction returns false when no item handles the id, so the assertion
        // catches a missing bar button.
        assertTrue(barMenu(puzzle).performIdentifierAction(itemId, 0));
        settle(puzzle);
    }

    /** Opens the actions screen, taps the button and hands its answer back; returns the actions screen. */
    private static Activity chooseAction(GenPuzzleActivity puzzle, int buttonId) throws ClassNotFoundException {
        assertTrue(barMenu(puzzle).performIdentifierAction(R.id.barbutton_actions, 0));
        // The shadow records the start-for-result. The actions screen is built from that intent,
        // the tapped button sets its result, and receiveResult delivers it so the puzzle screen
        // acts on the choice.
        IntentForResult request = shadowOf(puzzle).getNextStartedActivityForResult();
        Activity actions = AppDriver.launch(request.intent);
        actions.findViewById(buttonId).performClick();
        shadowOf(puzzle).receiveResult(request.intent, shadowOf(actions).getResultCode(), shadowOf(actions).getResultIntent());
        settle(puzzle);
        return actions;
    }

    private static AlertDialog alert() {
        // The latest dialog shown by any activity. Tests compare it by identity to tell whether a
        // new dialog appeared.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void answer(GenPuzzleActivity puzzle, int button) {
        alert().getButton(button).performClick();
        settle(puzzle);
    }

    static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started. The short name is relative to the package, for example
        // ".GenHelpActivity".
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    @Test
    public void tappingAPuzzleOpensItLoadedWithTheBanner() throws Exception {
        // Volumes row 1 is the first volume because row 0 is the filter header. Puzzle row 1 is
        // the second puzzle, hence "V1-02".
        GenPuzzleActivity puzzle = openPuzzle(openVolume(AppDriver.start(), 1), 1);

        assertEquals("V1-02", GenVolumesManager.getSharedManager().getPlayingPuzzleId());
        assertTrue(puzzle.isPuzzleLoadedAndInited);
        ViewGroup frame = (ViewGroup) ((ViewGroup) puzzle.findViewById(R.id.fragment_cocos)).getChildAt(0);
        // The last child of the engine frame is the overlay, hidden once loading ends. The express
        // container holds one child, the banner.
        assertEquals(View.GONE, frame.getChildAt(frame.getChildCount() - 1).getVisibility());
        assertEquals(1, ((ViewGroup) puzzle.findViewById(R.id.express_container)).getChildCount());
    }

    @Test
    public void movesUndoAndRedoFollowTheEngineAndTheListsShowThePuzzleStarted() throws Exception {
        Activity volumes = AppDriver.start();
        Activity list = openVolume(volumes, 1);
        GenPuzzleActivity puzzle = openPuzzle(list, 0);
        GenVolumesManager.Puzzle played = GenVolumesManager.getSharedManager().getPlayingPuzzle();
        assertUndoRedo(puzzle, false, false);

        // y = 200 lies below the action bar, so the tap is a move.
        touch(puzzle, 200);
        assertUndoRedo(puzzle, true, false);
        pressBarButton(puzzle, R.id.barbutton_undo);
        assertUndoRedo(puzzle, false, true);
        // Each undo or redo rewrites the save kept on the puzzle model, which is why the prefix
        // changes.
        assertTrue(played.getSave().startsWith("0,1,0,"));
        pressBarButton(puzzle, R.id.barbutton_redo);
        assertUndoRedo(puzzle, true, false);
        assertTrue(played.getSave().startsWith("1,0,0,"));

        pressBack(puzzle);
        list = AppDriver.follow(puzzle);
        assertEquals("Started", rowState(list, 0));
        pressBack(list);
        assertTrue(AppDriver.follow(list) instanceof GenVolumesListActivity);
        assertTrue(GenVolumesManager.getSharedManager().getCurrentVolume().getIsStarted());
        // The save is read again after a new process, so it must have been stored, not only kept
        // in memory.
        AppDriver.newProcess();
        assertTrue(GenVolumesManager.getSharedManager().getPlayingPuzzle().getSave().startsWith("1,0,0,"));
    }

    @Test
    public void actionsSolveRestartCheckShowInfoAndOpenSettingsAndHelp() throws Exception {
        GenPuzzleActivity puzzle = openPuzzle(openVolume(AppDriver.start(), 1), 0);
        GenVolumesManager.Puzzle played = GenVolumesManager.getSharedManager().getPlayingPuzzle();
        touch(puzzle, 200);

        Activity actions = chooseAction(puzzle, R.id.checkButton);
        // Time shown as hours:minutes:seconds; a quick test stays within the first ten seconds.
        assertTrue(((TextView) actions.findViewById(R.id.timeLabel)).getText().toString().matches("Time: 0:00:0\\d"));
        assertEquals("Errors found: 0", message(alert()));
        // With no errors the dialog hides its positive button.
        assertEquals(View.GONE, alert().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());

        chooseAction(puzzle, R.id.infoButton);
        String info = message(alert());
        assertEquals("Classic Sudoku\nSize: 4x4\nID: V1-01\nDifficulty: Easy\nTitle: Puzzle 1", info);
        answer(puzzle, AlertDialog.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) puzzle.getSystemService(Context.CLIPBOARD_SERVICE);
        // The info dialog's positive button copies its text to the clipboard.
        assertEquals(info, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        chooseAction(puzzle, R.id.settingsButton);
        assertEquals(".GenSettingsActivity", nextStarted(puzzle));
        chooseAction(puzzle, R.id.helpButton);
        assertEquals(".GenHelpActivity", nextStarted(puzzle));

        chooseAction(puzzle, R.id.solveButton);
        AlertDialog warning = alert();
        // Solving asks for confirmation first; the positive answer carries it out.
        answer(puzzle, AlertDialog.BUTTON_POSITIVE);
        assertTrue(puzzle.isPuzzleSolved);
        assertUndoRedo(puzzle, false, false);
        assertTrue(played.getSave().startsWith("4,0,1,"));
        // a solve from the actions is no win of the user's: no congratulations
        assertTrue(warning == alert());

        chooseAction(puzzle, R.id.restartButton);
        answer(puzzle, AlertDialog.BUTTON_POSITIVE);
        assertFalse(puzzle.isPuzzleSolved);
        assertTrue(puzzle.isPuzzleCleared);
        // Restarting drops the save entirely.
        assertNull(played.getSave());
    }

    @Test
    public void solvingByOwnMovesCongratulatesWithTheTimeThenATouchReturnsToTheList() throws Exception {
        GenPuzzleActivity puzzle = openPuzzle(openVolume(AppDriver.start(), 1), 0);
        // Four taps at the same place solve this first puzzle.
        for (int move = 0; move < 4; move++) {
            touch(puzzle, 200);
        }

        assertTrue(message(alert()).matches("Congratulations! You solved the puzzle in 0:00:0\\d\\."));
        answer(puzzle, AlertDialog.BUTTON_POSITIVE);
        // Once the dialog is gone, a tap on the solved puzzle returns to the list.
        touch(puzzle, 200);
        Activity list = AppDriver.follow(puzzle);
        assertTrue(list instanceof GenPuzzlesListActivity);
        assertEquals("Solved", rowState(list, 0));
    }

    @Test
    public void settingsFromThePuzzleSwitchTheTimerOffForGood() throws Exception {
        GenPuzzleActivity puzzle = openPuzzle(openVolume(AppDriver.start(), 1), 0);
        chooseAction(puzzle, R.id.settingsButton);
        IntentForResult request = shadowOf(puzzle).getNextStartedActivityForResult();
        Activity settings = AppDriver.launch(request.intent);
        settings.findViewById(R.id.showTimeSwitch).performClick();
        assertTrue(barMenu(settings).performIdentifierAction(R.id.button_done, 0));
        // The settings result reaches the puzzle screen only through receiveResult.
        shadowOf(puzzle).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        settle(puzzle);

        Activity actions = chooseAction(puzzle, R.id.infoButton);
        assertEquals(View.GONE, actions.findViewById(R.id.timeLabel).getVisibility());
        AppDriver.newProcess();
        // The timer setting is read again in a new process, so it was stored.
        assertFalse(GenSettingsActivity.getShowTime());
    }

    @Test
    public void comingBackToAPuzzleWhoseSaveWasClearedRestartsIt() throws Exception {
        GenPuzzleActivity puzzle = openPuzzle(openVolume(AppDriver.start(), 1), 0);
        touch(puzzle, 200);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(puzzle);
        GenVolumesManager.getSharedManager().getPlayingPuzzle().clear();
        // The save is cleared while the screen is paused; on resume the screen finds no save and
        // shows the puzzle restarted.
        instrumentation.callActivityOnResume(puzzle);
        settle(puzzle);

        assertTrue(puzzle.isPuzzleCleared);
        assertUndoRedo(puzzle, false, false);
    }

    @Test
    public void onlyTheLoadLiftsTheOverlayAndOnlyAUserMoveThatSolvesCongratulates() throws Exception {
        GenPuzzleActivity puzzle = openPuzzle(openVolume(AppDriver.start(), 1), 0);
        ViewGroup frame = (ViewGroup) ((ViewGroup) puzzle.findViewById(R.id.fragment_cocos)).getChildAt(0);
        View overlay = frame.getChildAt(frame.getChildCount() - 1);
        // Forces the overlay back on to see what hides it again.
        overlay.setAlpha(1);
        overlay.setVisibility(View.VISIBLE);
        AlertDialog before = alert();

        touch(puzzle, 200);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A move neither lifts the overlay nor opens a dialog.
        assertTrue(before == alert());
        // Calling the engine's callback with 0 lifts the overlay. After nativeSolve on the GL
        // thread, calling it with 1 brings the congratulations.
        GenPuzzleActivity.onNativePuzzleChanged(0);
        settle(puzzle);
        assertEquals(View.GONE, overlay.getVisibility());

        puzzle.runOnGLThreadAndWait(GenPuzzleActivity::nativeSolve);
        GenPuzzleActivity.onNativePuzzleChanged(1);
        settle(puzzle);
        assertTrue(message(alert()).startsWith("Congratulations!"));
    }

    @Test
    public void aSolvedPuzzleLeavesOnlyOnATouchBelowTheBarWithTouchEnabled() throws Exception {
        GenPuzzleActivity puzzle = openPuzzle(openVolume(AppDriver.start(), 1), 0);
        chooseAction(puzzle, R.id.solveButton);
        answer(puzzle, AlertDialog.BUTTON_POSITIVE);
        shadowOf(puzzle).clearNextStartedActivities();

        // A tap one pixel above the bar's bottom edge is inside the bar and leaves the solved
        // puzzle in place.
        touch(puzzle, puzzle.getActionBar().getHeight() - 1);
        assertNull(nextStarted(puzzle));
        // While the wait dialog shows, taps are ignored.
        puzzle.showWaitDialog(R.string.GenActivityMessageDownloading);
        touch(puzzle, 200);
        assertNull(nextStarted(puzzle));
        puzzle.hideWaitDialog();
        touch(puzzle, 200);
        assertEquals(".GenPuzzlesListActivity", nextStarted(puzzle));
    }

    @Test
    public void dialogTextsSplitTheTimeAndOfferShowErrorsOnlyForErrors() throws Exception {
        GenPuzzleActivity puzzle = openPuzzle(openVolume(AppDriver.start(), 1), 0);
        // Private method, reached through reflection.
        Method congratulations = GenPuzzleActivity.class.getDeclaredMethod("showCongratulations", long.class);
        congratulations.setAccessible(true);

        // 3725 s is 1 h (3600 s) plus 125 s, and 125 s is 2 min 5 s, hence 1:02:05.
        congratulations.invoke(puzzle, 3725L);
        assertEquals("Congratulations! You solved the puzzle in 1:02:05.", message(alert()));
        // Turning off showTime in the engine's preferences drops the time from the message.
        puzzle.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit().putBoolean("showTime", false).commit();
        congratulations.invoke(puzzle, 3725L);
        assertEquals("Congratulations! You solved the puzzle.", message(alert()));

        puzzle.showErrorsAlert(3);
        assertEquals("Errors found: 3", message(alert()));
        assertEquals(View.VISIBLE, alert().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void infoOfAMultiSudokuTakesTheFamilyNameAndTheSizeFromTheModel() throws Exception {
        AppDriver.start();
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        GenVolumesManager.Volume volume = manager.newVolume("com.valvodex.sudoku.multi");
        // A one-puzzle volume parsed from inline XML, registered with the family and made current
        // together with its puzzle.
        String xml = "<volume><puzzle puzzleId=\"M-01\" name=\"\" variant=\"classic\" size=\"5\" model=\"16.4\""
                + " dots=\"0\" difficulty=\"Hard\"/></volume>";
        GenInAppPurchaseManager.volumeParser(new ByteArrayInputStream(xml.getBytes("UTF-8")), volume);
        manager.getFamily().updateVolume(volume);
        manager.setCurrentVolumeId(volume.getVolumeId());
        manager.setCurrentPuzzleId("M-01");
        GenPuzzleActivity puzzle = (GenPuzzleActivity) AppDriver.launch(
                new Intent(RuntimeEnvironment.getApplication(), GenPuzzleActivity.class));
        settle(puzzle);

        // the build's bool is false: the code reads it through the application context, here one that says true
        final Context app = GenericApplication.getAppContext();
        final Resources resources = app.getResources();
        // Answers true for isMultiSudoku and defers to the real resources for every other id.
        Resources multiSudoku = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == R.bool.isMultiSudoku || super.getBoolean(id);
            }
        };
        // Replaces the static context, so code reading resources through it sees the subclass. The
        // finally block puts the real context back for later tests.
        Field context = GenericApplication.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(null, new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return multiSudoku;
            }
        });
        try {
            chooseAction(puzzle, R.id.infoButton);
        } finally {
            context.set(null, app);
        }
        // The family name replaces the variant name, the size comes from the model rather than
        // size="5", and the empty name leaves out the title line.
        assertEquals("Sudoku\nSize: 16x16\nID: M-01\nDifficulty: Hard", message(alert()));
    }
}
