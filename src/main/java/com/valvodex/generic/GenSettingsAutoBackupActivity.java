/*
 * Lists the backup interval choices from GenAutoBackupIntervalTitles and saves the tapped one
 * through GenCloudBackupManager. The string array's order must match INTERVALS entry for entry. A
 * choice closes the dialog with RESULT_OK at once.
 */
package com.valvodex.generic;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Picks how often the library is backed up; the first choice turns automatic backup off.
 */
public class GenSettingsAutoBackupActivity extends GenericDialog {

    /**
     * Seconds: off, one day (86400), one week (604800) and thirty days (2592000); off is
     * Long.MAX_VALUE, the value the backup manager treats as disabled.
     */
    private static final long[] INTERVALS = { Long.MAX_VALUE, 60 * 60 * 24, 60 * 60 * 24 * 7, 60 * 60 * 24 * 30 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.GenAutoBackupAlertTitle);

        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.GenAutoBackupIntervalTitles)));
        long interval = GenCloudBackupManager.getSharedManager().getAutoBackupInterval();
        for (int i = 0; i < INTERVALS.length; i++) {
            // A stored interval that is not in this table leaves every row unchecked.
            list.setItemChecked(i, INTERVALS[i] == interval);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GenCloudBackupManager.getSharedManager().setAutoBackupInterval(INTERVALS[position]);
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);
            }
        });
        setContentView(list);
    }
}
