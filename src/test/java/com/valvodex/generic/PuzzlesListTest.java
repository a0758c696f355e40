/*
 * Tests the puzzles list of one volume, the "Now solving" bar item on both lists, and the
 * application's progress value for a puzzle's save. It reuses PuzzleScreenTest's helpers to open
 * screens and read rows and bar menus. The volumes list starts a stack of activities through a
 * call Robolectric does not record. While "Now solving" is pressed, the activity thread's
 * Instrumentation is therefore swapped for one that forwards that call to the recording start.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static com.valvodex.generic.PuzzleScreenTest.barMenu;
import static com.valvodex.generic.PuzzleScreenTest.nextStarted;
import static com.valvodex.generic.PuzzleScreenTest.openPuzzle;
import static com.valvodex.generic.PuzzleScreenTest.openVolume;
import static com.valvodex.generic.PuzzleScreenTest.pressBack;
import static com.valvodex.generic.PuzzleScreenTest.rowState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PuzzlesListTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
    }

    /**
     * Presses the bar's "Now solving". Android's TaskStackBuilder, which the volumes list uses, starts its stack
     * through Instrumentation.execStartActivitiesAsUser, which Robolectric does not record: while the item is
     * pressed, that call hands the intents to the recording one.
     */
    private static void pressNowSolving(Activity activity) {
        Object thread = RuntimeEnvironment.getActivityThread();
        // The recording Instrumentation is kept so it can be restored in finally, even if the
        // press fails.
        final Instrumentation recording = ReflectionHelpers.getField(thread, "mInstrumentation");
        ReflectionHelpers.setField(thread, "mInstrumentation", new Instrumentation() {
            public int execStartActivitiesAsUser(Context who, IBinder contextThread, IBinder token, Activity target,
                                                 Intent[] intents, Bundle options, int userId) {
                // Forwards the intents without the user id and reports 0 as the result code.
                recording.execStartActivities(who, contextThread, token, target, intents, options);
                return 0;
            }
        });
        try {
            assertTrue(barMenu(activity).performIdentifierAction(R.id.actionbutton_nowsolving, 0));
        } finally {
            ReflectionHelpers.setField(thread, "mInstrumentation", recording);
        }
    }

    @Test
    public void theListShowsEachPuzzleWithItsStateAndItsBarAndButtonsLeadOn() throws Exception {
        Activity list = openVolume(AppDriver.start(), 1);

        ListView rows = list.findViewById(R.id.listview);
        // getCount counts the adapter's puzzles, six in this volume.
        assertEquals(6, rows.getCount());
        assertEquals("Puzzle 1", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("New", rowState(list, 0));
        TextView badge = list.getActionBar().getCustomView().findViewById(R.id.backBadge);
        assertEquals("0", badge.getText().toString());
        // The badge shows "0" and stays invisible.
        assertEquals(TextView.INVISIBLE, badge.getVisibility());

        list.findViewById(R.id.helpButton).performClick();
        assertEquals(".GenHelpActivity", nextStarted(list));
        list.findViewById(R.id.settingsButton).performClick();
        assertEquals(".GenSettingsActivity", nextStarted(list));
        pressBack(list);
        // The list's back button starts the volumes list.
        assertEquals(".GenVolumesListActivity", nextStarted(list));
    }

    @Test
    public void nowSolvingInBothListsReopensThePlayingPuzzle() throws Exception {
        Activity volumes = AppDriver.start();
        MenuItem nowSolving = barMenu(volumes).findItem(R.id.actionbutton_nowsolving);
        assertFalse(nowSolving.isEnabled());
        // Before any puzzle is played, the item is disabled and has an empty title.
        assertEquals("", nowSolving.getTitle().toString());
        openPuzzle(openVolume(volumes, 1), 0);
        GenVolumesManager manager = GenVolumesManager.getSharedManager();

        volumes = AppDriver.launch(new Intent(volumes, GenVolumesListActivity.class));
        // Row 2 is a second volume, so "Now solving" is pressed from a list other than that of the
        // playing puzzle.
        Activity otherList = openVolume(volumes, 2);
        pressNowSolving(otherList);
        assertTrue(AppDriver.follow(otherList) instanceof GenPuzzleActivity);
        // Pressing it makes the playing puzzle's volume current again.
        assertEquals("com.valvodex.sudoku.vol.1", manager.getCurrentVolumeId());
        assertEquals("V1-01", manager.getPlayingPuzzleId());

        // Opening the second volume again makes it current, so the press from the volumes list
        // must switch back as well.
        openVolume(volumes, 2);
        assertTrue(barMenu(volumes).findItem(R.id.actionbutton_nowsolving).isEnabled());
        pressNowSolving(volumes);
        assertTrue(AppDriver.follow(volumes) instanceof GenPuzzleActivity);
        assertEquals("com.valvodex.sudoku.vol.1", manager.getCurrentVolumeId());
        assertEquals("V1-01", manager.getPlayingPuzzleId());
    }

    @Test
    public void progressIsNoneWithoutASaveAtLeastOneOnceStartedAndFullOnlyWhenSolved() throws Exception {
        AppDriver.start();
        // The application itself computes puzzle progress.
        IPuzzleProgressCalculator calculator = (IPuzzleProgressCalculator) RuntimeEnvironment.getApplication();
        GenVolumesManager.Puzzle puzzle = GenVolumesManager.getSharedManager().getCurrentVolume().getPuzzleAtIndex(0);

        // No save gives 0. Any started save gives at least 1, and only the solved save reaches
        // 100.
        assertEquals(0, calculator.calculatePuzzleProgress(puzzle));
        puzzle.setSave("0,1,0,3");
        assertEquals(1, calculator.calculatePuzzleProgress(puzzle));
        puzzle.setSave("3,0,0,9");
        assertEquals(75, calculator.calculatePuzzleProgress(puzzle));
        puzzle.setSave("4,0,1,12");
        assertEquals(100, calculator.calculatePuzzleProgress(puzzle));
    }
}
