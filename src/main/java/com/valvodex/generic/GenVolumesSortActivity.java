/*
 * Lists the six orders of the volumes list and returns the chosen sort key to the calling screen.
 * The row matching the family's stored key starts checked. Tapping a row puts that row's key in
 * the "key" extra, sets RESULT_OK and closes the screen without an animation. The key is not
 * stored here; storing it is left to the caller.
 */
package com.valvodex.generic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Picks the order of the volumes list and returns its sort key in the "key" extra.
 */
public class GenVolumesSortActivity extends GenericActivity {

    /**
     * Position i of the title array maps to SORT_KEYS[i], so both arrays must list the orders in
     * the same sequence.
     */
    private static final String[] SORT_KEYS = { "index", "-index", "name", "-name", "isPurchased", "-isPurchased" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.GenSortTitles)));
        String sortKey = GenVolumesManager.getSharedManager().getFamily().getSortKey();
        // Checks the row whose key equals the stored one; "-name", for instance, checks the fourth
        // row.
        list.setItemChecked(Arrays.asList(SORT_KEYS).indexOf(sortKey), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The result is built from the tapped position, so the titles and keys must line
                // up.
                data.putExtra("key", SORT_KEYS[position]);
                setResult(RESULT_OK, data);
                finish();
                // A 0, 0 transition closes the picker without any slide.
                overridePendingTransition(0, 0);
            }
        });
        setContentView(list);
    }
}
