/*
 * The tests share the four volume ids and the helpers of VolumesListTest, so both suites talk
 * about the same volumes. family reads the family from the shared manager on each call, so after
 * newProcess it sees the new manager. stream turns an XML string into UTF-8 input for the SAX
 * parsers, and order sets a sort key and reads the resulting order back. Each test begins with
 * newProcess. Some tests call newProcess again partway through to check what the stored state
 * restores.
 */
package com.valvodex.generic;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The rules the volumes list rests on: the selection moves, the sort keys, the local volumes' parse decision and the
 * handling of bad volume data.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {
    /**
     * Taken from VolumesListTest, so both suites check the same volumes.
     */
    static final String VOL1 = VolumesListTest.VOL1;
    static final String VOL2 = VolumesListTest.VOL2;
    static final String VOL3 = VolumesListTest.VOL3;
    static final String VOL4 = VolumesListTest.VOL4;

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
    }

    /**
     * Read again on every call, because newProcess drops the shared manager and a kept reference
     * would be stale.
     */
    static GenVolumesManager.Family family() {
        return GenVolumesManager.getSharedManager().getFamily();
    }

    /**
     * Encodes as UTF-8, so the parser reads the bytes as the strings were written.
     */
    static InputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void hidingOrUnhidingTheSelectedVolumeMovesTheSelectionToTheNextRowOrTheLastButOne() throws Exception {
        Activity activity = AppDriver.start();
        GenVolumesListFragment fragment = VolumesListTest.listFragment(activity);

        // Not hidden lists 1 2 3 4: a middle row moves on to the next one
        fragment.setSelectedVolume(VOL2);
        // The selection is set first, so the test does not depend on which volume start selected.
        fragment.hideVolumeAction(VOL2);
        assertEquals(VOL3, fragment.getSelectedVolumeId());
        // 1 3 4: the last row moves back to the one before it
        fragment.setSelectedVolume(VOL4);
        fragment.hideVolumeAction(VOL4);
        assertEquals(VOL3, fragment.getSelectedVolumeId());
        // another row leaving keeps the selection
        fragment.hideVolumeAction(VOL1);
        assertEquals(VOL3, fragment.getSelectedVolumeId());

        // Hidden lists 1 2 4 and selects the current volume, vol.1: unhiding it moves on to vol.2
        VolumesListTest.header(activity).findViewById(R.id.filterHiddenButton).performClick();
        assertEquals(VOL1, fragment.getSelectedVolumeId());
        fragment.unhideVolumeAction(VOL1);
        assertEquals(VOL2, fragment.getSelectedVolumeId());
        // Vol.2, vol.4 and vol.1 were hidden, and unhiding vol.1 leaves 2; the idle lets the
        // header refresh its count.
        AppDriver.idle(100);
        assertEquals("Hidden (2)", VolumesListTest.text(VolumesListTest.header(activity), R.id.filterHiddenButton));
    }

    /**
     * Each id is cut from the position of VOL1's last character, so ids as long as VOL1 give just
     * their last character.
     */
    static List<String> order(String sortKey) {
        family().setSortKey(sortKey);
        List<String> ids = new ArrayList<>();
        for (GenVolumesManager.Volume volume : family().getVolumes()) {
            ids.add(volume.getVolumeId().substring(VOL1.length() - 1));
        }
        return ids;
    }

    @Test
    public void sortKeysOrderTheVolumesAscendingOrWithAMinusDescending() throws Exception {
        // the list as loaded: only vol.1 is parsed, and so owned, until the others' background parse
        GenLocalVolumesManager.getSharedManager().load();

        // With no key stored, the family sorts by index.
        assertEquals("index", family().getSortKey());
        assertEquals(Arrays.asList("1", "2", "3", "4"), order("index"));
        assertEquals(Arrays.asList("4", "3", "2", "1"), order("-index"));
        // Classic Easy, Classic Medium, Classic Tablet, Diagonal Easy
        assertEquals(Arrays.asList("1", "2", "4", "3"), order("name"));
        assertEquals(Arrays.asList("3", "4", "2", "1"), order("-name"));
        // Only vol.1 is owned, so it sorts last; the other three tie and keep index order, giving
        // 2, 3, 4, 1.
        assertEquals(Arrays.asList("2", "3", "4", "1"), order("isPurchased"));
        // Descending reverses the whole ascending order, ties included, giving 1, 4, 3, 2.
        assertEquals(Arrays.asList("1", "4", "3", "2"), order("-isPurchased"));
        // The sort key is stored, so after a new process the family still has the last key set.
        AppDriver.newProcess();
        assertEquals("-isPurchased", family().getSortKey());
    }

    @Test
    public void loadParsesAVolumeOnlyWhenItIsMissingOrTheListGivesItALaterDate() throws Exception {
        GenLocalVolumesManager manager = GenLocalVolumesManager.getSharedManager();
        manager.load();
        // none is stored yet: vol.1 is parsed at once and made current, the others wait for the background parse
        assertEquals(6, family().getVolumeWithId(VOL1).getAvailablePuzzlesCount());
        assertEquals(VOL1, GenVolumesManager.getSharedManager().getCurrentVolumeId());
        assertFalse(manager.isVolumeParsing(VOL1));
        assertTrue(manager.isVolumeParsing(VOL2) && manager.isVolumeParsing(VOL3) && manager.isVolumeParsing(VOL4));
        // parseVolumes runs the waiting parses in the background, and waitForLocalVolumes polls
        // until they are done.
        manager.parseVolumes();
        AppDriver.waitForLocalVolumes();

        // local_volumes.xml dates them all 2024-05-01: vol.3 is stored as older, vol.4 as newer
        GenVolumesManager.Volume volume = family().getVolumeWithId(VOL3);
        // Dates shifted by one second either way and written back with updateVolume, so the second
        // load compares them with the list's dates.
        volume.setDate(new Date(volume.getDate().getTime() - 1000));
        family().updateVolume(volume);
        volume = family().getVolumeWithId(VOL4);
        volume.setDate(new Date(volume.getDate().getTime() + 1000));
        family().updateVolume(volume);
        // A current volume other than vol.1 checks that the second load keeps the stored current
        // volume.
        GenVolumesManager.getSharedManager().setCurrentVolumeId(VOL2);

        AppDriver.newProcess();
        manager = GenLocalVolumesManager.getSharedManager();
        manager.load();
        // Only vol.3, stored as older than the list's date, is parsed again; the missing-or-later
        // rule leaves the others alone.
        assertTrue(manager.isVolumeParsing(VOL3));
        assertFalse(manager.isVolumeParsing(VOL1) || manager.isVolumeParsing(VOL2) || manager.isVolumeParsing(VOL4));
        assertEquals(VOL2, GenVolumesManager.getSharedManager().getCurrentVolumeId());
    }

    @Test
    public void localVolumesListRejectsABadPuzzlesCountAndIgnoresABadDate() throws Exception {
        // GenLocalVolumesInfo is an inner class, so it is created through a manager instance.
        GenLocalVolumesManager.GenLocalVolumesInfo info = GenLocalVolumesManager.getSharedManager().new GenLocalVolumesInfo();
        SAXParserFactory factory = SAXParserFactory.newInstance();

        // The count is kept even though the date cannot be parsed; the date is just left null.
        factory.newSAXParser().parse(stream("<volumes><volume volumeId=\"a\" puzzlesCount=\"3\" lastModifiedDate=\"May 2024\"/></volumes>"), info);
        assertEquals(3, (int)info.getVolumeInfo("a").puzzlesCount);
        assertNull(info.getVolumeInfo("a").lastModifiedDate);

        // A count that is not a number is not swallowed: NumberFormatException comes out of the
        // parse unwrapped.
        assertThrows(NumberFormatException.class, () -> factory.newSAXParser().parse(
                stream("<volumes><volume volumeId=\"b\" puzzlesCount=\"three\"/></volumes>"), info));
    }

    @Test
    public void volumeParserLeavesTheVolumeUnchangedWhenItsXmlIsMalformed() throws Exception {
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().newVolume("x");
        String puzzle = "<puzzle puzzleId=\"p\" name=\"P\" variant=\"classic\" size=\"4\" model=\"4.2\" dots=\"0\" difficulty=\"Easy\"/>";

        // The XML is cut off mid-tag, so the parser fails with a SAXException.
        assertThrows(SAXException.class, () -> GenInAppPurchaseManager.volumeParser(
                stream("<volume><info>text</info>" + puzzle + "<puzzle"), volume));
        // Well-formed XML with a size that is not a number fails with NumberFormatException
        // instead.
        assertThrows(NumberFormatException.class, () -> GenInAppPurchaseManager.volumeParser(
                stream("<volume>" + puzzle.replace("size=\"4\"", "size=\"four\"") + "</volume>"), volume));
        // After both failures the volume still has no puzzles and no info.
        assertEquals(0, volume.getAvailablePuzzlesCount());
        assertEquals("", volume.getInfo());

        // The well-formed input with a valid size fills in one puzzle and the info text.
        GenInAppPurchaseManager.volumeParser(stream("<volume><info>text</info>" + puzzle + "</volume>"), volume);
        assertEquals(1, volume.getAvailablePuzzlesCount());
        assertEquals("text", volume.getInfo());
    }
}
