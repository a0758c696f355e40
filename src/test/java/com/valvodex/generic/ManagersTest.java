/*
 * Tests the app's shared managers under Robolectric. These cover configuration loads at start and
 * by timed actions, network reachability, the registry that maps generic classes to app
 * subclasses, the one-shot active flag and the notification center's sender filtering. Observers
 * append notification names to the posts list, and the assertions compare that list. setUp starts
 * each test in a new process through AppDriver. A day is made to pass by backdating the stored
 * load time, and network loss or return is made by calling the registered connectivity callbacks
 * directly.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManagersTest {
    /** An app's own version of a generic screen part, as an app registers it. */
    public static class SudokuPuzzlesListFragment extends GenPuzzlesListFragment {
    }

    /**
     * Filled by observers in arrival order. It is wrapped so appends are serialized whichever
     * thread posts the notification.
     */
    private final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        AppDriver.newProcess();
    }

    @Test
    public void configurationLoadsAtStartAndAtMostOnceADay() throws Exception {
        // Registered before start so the post made during startup is recorded.
        listen("systemConfigUpdated");
        AppDriver.start();
        assertEquals(Arrays.asList("systemConfigUpdated"), posts);
        assertTrue(GenConfigurationManager.getSharedManager().getMobileNews().startsWith("Thank you for playing!"));

        // Right after the startup load a timed run posts nothing, so the count stays 1. Once the
        // stored load time is over a day old the next run loads and posts again.
        GenConfigurationManager.getSharedManager().performTimedActions();
        assertEquals(1, posts.size());
        aDayPasses();
        GenConfigurationManager.getSharedManager().performTimedActions();
        assertEquals(2, posts.size());
    }

    @Test
    public void networkComingBackRunsTheTimedActions() throws Exception {
        AppDriver.start();
        GenNetworkManager network = GenNetworkManager.getSharedManager();
        assertTrue(network.isMonitoring());
        assertTrue(network.isReachable());
        listen("systemReachabilityChanged");
        listen("systemConfigUpdated");
        // Makes a load due, so the network coming back has a timed action to run.
        aDayPasses();

        switchNetwork(false);
        assertFalse(network.isReachable());
        assertEquals(Arrays.asList("systemReachabilityChanged"), posts);
        switchNetwork(true);
        assertTrue(network.isReachable());
        // The configuration and reachability posts are not compared in arrival order; sorting by
        // natural order makes the comparison order-free.
        posts.sort(null);
        assertEquals(Arrays.asList("systemConfigUpdated", "systemReachabilityChanged", "systemReachabilityChanged"), posts);
        // no change, no post
        switchNetwork(true);
        assertEquals(3, posts.size());
    }

    @Test
    public void networkComingBackOnThePuzzleScreenRunsNoTimedActions() throws Exception {
        Activity list = AppDriver.start();
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        // Gives the puzzle screen launched next a current puzzle, the first one of the current
        // volume.
        manager.setCurrentPuzzleId(manager.getCurrentVolume().getPuzzleAtIndex(0).getPuzzleId());
        AppDriver.launch(new Intent(list, GenPuzzleActivity.class));
        listen("systemConfigUpdated");
        aDayPasses();

        switchNetwork(false);
        switchNetwork(true);
        assertTrue(GenNetworkManager.getSharedManager().isReachable());
        // With the puzzle screen in front, the network coming back posts no configuration update
        // even though a load is due.
        assertTrue(posts.isEmpty());
    }

    @Test
    public void concreteClassesStandInForTheGenericOnes() {
        // With nothing registered, the generic class maps to itself and null arguments build it
        // with its no-argument constructor.
        assertSame(GenPuzzlesListFragment.class, GenericApplication.getConcreteClass(GenPuzzlesListFragment.class));
        assertSame(GenPuzzlesListFragment.class,
                GenericApplication.createConcreteObject(GenPuzzlesListFragment.class, null).getClass());

        // The registry is keyed by class name. The finally block removes the entry so later tests
        // see the default mapping again.
        GenericApplication.concreteClasses.put(GenPuzzlesListFragment.class.getName(), SudokuPuzzlesListFragment.class);
        try {
            assertSame(SudokuPuzzlesListFragment.class, GenericApplication.getConcreteClass(GenPuzzlesListFragment.class));
            assertSame(SudokuPuzzlesListFragment.class,
                    GenericApplication.createConcreteObject(GenPuzzlesListFragment.class, null).getClass());
        } finally {
            GenericApplication.concreteClasses.remove(GenPuzzlesListFragment.class.getName());
        }

        // The arguments select a constructor by their types: a String picks StringBuilder(String),
        // and the result keeps "ab".
        assertEquals("ab", GenericApplication.createConcreteObject(StringBuilder.class, new Object[] { "ab" }).toString());
        // the constructor takes an int, the lookup asks for Integer
        assertNull(GenericApplication.createConcreteObject(StringBuilder.class, new Object[] { 16 }));
    }

    @Test
    public void activeFlagIsConsumedOnce() {
        // Only the first call returns true; every later call returns false.
        assertTrue(GenericApplication.consumeActiveFlag());
        assertFalse(GenericApplication.consumeActiveFlag());
        assertFalse(GenericApplication.consumeActiveFlag());
    }

    @Test
    public void notificationsReachTheirSendersObserversAndAnObserverMayLeaveDuringAPost() {
        GenNotificationCenter center = GenNotificationCenter.getSharedCenter();
        Object sender = new Object();
        // An observer given a sender hears only posts from that sender, while one given null hears
        // posts from any sender.
        center.addObserver("changed", sender, n -> posts.add("fromSender"));
        center.addObserver("changed", null, n -> posts.add("fromAny"));
        center.postNotification("changed", new Object(), null);
        assertEquals(Arrays.asList("fromAny"), posts);
        posts.clear();
        center.postNotification("changed", sender, null);
        center.postNotification("other", sender, null);
        // The "other" post reaches neither observer. For the "changed" post the test expects the
        // observers in the order they were added.
        assertEquals(Arrays.asList("fromSender", "fromAny"), posts);

        posts.clear();
        // An anonymous class rather than a lambda, so this refers to the observer itself when it
        // removes itself.
        center.addObserver("once", null, new GenNotificationCenter.Observer() {
            @Override
            public void onNotification(GenNotificationCenter.Notification notification) {
                GenNotificationCenter.getSharedCenter().removeObserver(this);
                posts.add("leaving");
            }
        });
        center.addObserver("once", null, n -> posts.add("staying"));
        center.postNotification("once", null, null);
        center.postNotification("once", null, null);
        // Removing itself mid-post does not skip the next observer on that post. The second post
        // reaches only the one that stayed.
        assertEquals(Arrays.asList("leaving", "staying", "staying"), posts);
    }

    private void listen(String name) {
        GenNotificationCenter.getSharedCenter().addObserver(name, null, n -> posts.add(n.getName()));
    }

    /** The last configuration load becomes a day old. */
    private static void aDayPasses() {
        // Sets the stored load time to 86,400,001 ms before now, strictly more than 24 hours, in
        // the preferences file named after the family.
        GenericApplication.getAppContext().getSharedPreferences(GenAppUtils.getFamilyName(), Context.MODE_PRIVATE).edit()
                .putLong("ConfigurationLoadTime", System.currentTimeMillis() - 24 * 60 * 60 * 1000L - 1).commit();
    }

    /** Android reports the default network lost or back to the callbacks registered for it. */
    private static void switchNetwork(boolean available) {
        ConnectivityManager connectivity = (ConnectivityManager) GenericApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        // The callbacks are the ones the app registered with the shadowed ConnectivityManager,
        // each given the current active network.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (available) {
                callback.onAvailable(network);
            } else {
                callback.onLost(network);
            }
        }
        // Lets pending work run, so the reachability change and any post it leads to are in place
        // before the caller asserts.
        AppDriver.idle(0);
    }
}
