/*
 * Drives the help and settings screens from a started app. The first test opens help from the
 * first-run dialog, switches its pages, opens the More list and its feedback email, and closes
 * help by Done and by back. The second test switches the show-time setting off, simulates a new
 * process and checks that the off value is read back both in code and on the switch. The texts
 * helper flattens a row's views to one string for comparison.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpSettingsTest {
    @Before
    public void setUp() throws Exception {
        // Drops the shared managers, so nothing carries over from another test.
        AppDriver.newProcess();
    }

    @Test
    public void helpFromTheWelcomeShowsItsPagesAndMoreAndClosesSlidingDown() throws Exception {
        Activity list = AppDriver.start();
        // start leaves the first-run dialog showing; its positive button opens help.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(0);
        Activity help = AppDriver.follow(list);
        assertTrue(help instanceof GenHelpActivity);
        WebView webView = help.findViewById(R.id.helpWebView);
        Button howTo = help.findViewById(R.id.howToButton);
        Button techniques = help.findViewById(R.id.techniquesButton);
        Button more = help.findViewById(R.id.moreButton);
        // Only the requested URL is checked here, so the asset is opened on the next line to prove
        // the page exists.
        assertEquals("file:///android_asset/help/html/rules.html", shadowOf(webView).getLastLoadedUrl());
        // AssetManager.open throws if the file is missing, which fails the test.
        help.getAssets().open("help/html/rules.html").close();
        // The button of the page on show is disabled and drawn in a different colour from the
        // others.
        assertFalse(howTo.isEnabled());
        assertNotEquals(howTo.getCurrentTextColor(), techniques.getCurrentTextColor());

        techniques.performClick();
        assertEquals("file:///android_asset/help/html/techniques.html", shadowOf(webView).getLastLoadedUrl());
        help.getAssets().open("help/html/techniques.html").close();
        assertTrue(howTo.isEnabled());
        assertFalse(techniques.isEnabled());
        // Once another page is on show, How to and More are both enabled and share the same
        // colour.
        assertEquals(howTo.getCurrentTextColor(), more.getCurrentTextColor());

        more.performClick();
        ListView moreList = help.findViewById(R.id.helpMoreListView);
        assertEquals(View.VISIBLE, moreList.getVisibility());
        assertFalse(more.isEnabled());
        // in this edition: the feedback row and the name and version row, nothing else
        assertEquals(2, moreList.getAdapter().getCount());
        // texts joins the row's texts with "|", so a row with two labels compares as one string.
        assertEquals("Send feedback", texts(moreList.getAdapter().getView(0, null, moreList)));
        assertEquals("Sudoku for Android|Version 1.0", texts(moreList.getAdapter().getView(1, null, moreList)));
        // The feedback row starts a chooser that wraps an ACTION_SEND email.
        shadowOf(moreList).performItemClick(0);
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The message/rfc822 type is the usual way to offer only email apps in the chooser.
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[] { "feedback@example.com" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Sudoku 1.0 feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // Going back to How to hides the More list, leaving it INVISIBLE, and loads the rules page
        // again.
        howTo.performClick();
        assertEquals(View.INVISIBLE, moreList.getVisibility());
        assertEquals("file:///android_asset/help/html/rules.html", shadowOf(webView).getLastLoadedUrl());

        // Done finishes help with the slide_out_down exit; a fresh instance then checks that back
        // does the same.
        help.onOptionsItemSelected(new RoboMenuItem(R.id.button_done));
        assertTrue(help.isFinishing());
        assertEquals(R.anim.slide_out_down, shadowOf(help).getPendingTransitionExitAnimationResourceId());
        // A fresh help screen is needed because the first one is already finishing.
        Activity again = AppDriver.launch(new Intent(list, GenHelpActivity.class));
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals(R.anim.slide_out_down, shadowOf(again).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void settingsKeepTheShowTimerSwitchAcrossARestart() throws Exception {
        Activity list = AppDriver.start();
        // The started intent is kept, so the settings screen can be launched again after the
        // simulated restart.
        list.findViewById(R.id.settingsButton).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        Activity settings = AppDriver.launch(intent);
        Switch showTime = settings.findViewById(R.id.showTimeSwitch);
        // The switch starts on, and getShowTime agrees with it.
        assertTrue(showTime.isChecked());
        assertTrue(GenSettingsActivity.getShowTime());

        // The click turns the switch off; Done then finishes the screen with RESULT_OK.
        showTime.performClick();
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.button_done));
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // newProcess nulls only the shared managers' fields, so the false read next must come from
        // stored settings.
        AppDriver.newProcess();
        assertFalse(GenSettingsActivity.getShowTime());
        Activity reopened = AppDriver.launch(intent);
        assertFalse(((Switch) reopened.findViewById(R.id.showTimeSwitch)).isChecked());
    }

    /**
     * Walks the view tree depth first; a TextView gives its own text, a non-group view gives
     * nothing, and the non-empty texts of a group's children are joined with "|", for example
     * "Sudoku for Android|Version 1.0".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (!(view instanceof ViewGroup)) {
            return "";
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            String child = texts(group.getChildAt(i));
            // Skipping empty texts puts separators only between real texts.
            if (!child.isEmpty()) {
                text.append(text.length() > 0 ? "|" : "").append(child);
            }
        }
        return text.toString();
    }
}
