/*
 * Checks that AppDriver.start ends on GenVolumesListActivity, with vol.1 as the shared manager's
 * current volume and at least one puzzle available in it.
 */
package com.valvodex.generic;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
    }

    @Test
    public void startReachesTheVolumesListWithTheFirstVolumeCurrentAndParsed() throws Exception {
        Activity activity = AppDriver.start();

        assertTrue(activity instanceof GenVolumesListActivity);
        GenVolumesManager.Volume current = GenVolumesManager.getSharedManager().getCurrentVolume();
        assertEquals("com.valvodex.sudoku.vol.1", current.getVolumeId());
        // The test's name takes a count above zero to mean vol.1 was parsed, so an empty count
        // fails even when the id matches.
        assertTrue(current.getAvailablePuzzlesCount() > 0);
    }
}
