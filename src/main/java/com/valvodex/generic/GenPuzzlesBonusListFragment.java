/*
 * Shows the bonus volume's puzzles like its parent and, on each resume, fills the news label with
 * the cached configuration news.
 */
package com.valvodex.generic;

import android.view.View;
import android.widget.TextView;

/**
 * The weekly bonus volume's puzzles list, with the configuration's news above it.
 */
public class GenPuzzlesBonusListFragment extends GenPuzzlesListFragment {

    public interface BonusPuzzlesListFragmentListener extends PuzzlesListFragmentListener {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the parent reloads the table, and shows the label even when the news is
        // empty.
        reloadMobileNews();
    }

    public void reloadMobileNews() {
        TextView newsLabel = (TextView)getView().findViewById(R.id.newsLabel);
        newsLabel.setText(GenConfigurationManager.getSharedManager().getMobileNews());
        newsLabel.setVisibility(View.VISIBLE);
    }
}
