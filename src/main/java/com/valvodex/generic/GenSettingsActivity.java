/*
 * Dialog with one switch that stores showTime in the Cocos2dxPrefsFile preferences, true by
 * default. getShowTime reads the same key for any caller. Toggling saves at once and sets
 * RESULT_OK, and closing through the menu also returns RESULT_OK, so the caller reloads the
 * settings either way.
 */
package com.valvodex.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Settings dialog. The "show timer" switch is kept in the preferences file that the puzzle
 * screen reloads when this dialog closes with RESULT_OK.
 */
public class GenSettingsActivity extends GenericDialog {

    private static final String PREFS_NAME = "Cocos2dxPrefsFile";
    private static final String SHOW_TIME_KEY = "showTime";

    public static boolean getShowTime() {
        return GenericApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(SHOW_TIME_KEY, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.GenButtonTitleSettings);

        Switch showTimeSwitch = (Switch)findViewById(R.id.showTimeSwitch);
        // Set before the listener is attached, so the initial state neither saves nor sets a
        // result.
        showTimeSwitch.setChecked(getShowTime());
        showTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Opens the same file that getShowTime reads through the application context,
                // since the name and mode match.
                SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
                editor.putBoolean(SHOW_TIME_KEY, isChecked);
                editor.apply();
                // A changed setting is reported however the dialog closes.
                setResult(RESULT_OK);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dlg_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item closes the dialog with RESULT_OK, whether or not anything changed.
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);
        return true;
    }
}
