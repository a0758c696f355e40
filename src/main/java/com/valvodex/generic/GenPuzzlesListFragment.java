/*
 * Shows one volume's puzzles with New, Started or Solved labels and passes the user's choices to
 * the hosting activity. The host must implement PuzzlesListFragmentListener and the application
 * must implement IPuzzleProgressCalculator. selectedVolumeId is read from the arguments each time
 * it is needed. The puzzles list is shared with the adapter, so reloadPuzzleTable refills it in
 * place and notifies the adapter. Choosing a puzzle records it in GenVolumesManager before the
 * host is told.
 */
package com.valvodex.generic;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Lists the puzzles of the volume in the "selectedVolumeId" argument with their state. A volume
 * that holds no puzzles offers to download them instead. The help and settings buttons show only
 * with the "needActionButtons" argument.
 */
public class GenPuzzlesListFragment extends Fragment {

    public interface PuzzlesListFragmentListener {
        void onHelpSelected();
        void onSettingsSelected();
        void onPuzzleSelected(String puzzleId);
        void onPuzzlesUpdateSelected(String productId);
    }
    /**
     * Set in onAttach by casting the host context, so a host without the interface throws
     * ClassCastException there.
     */
    private PuzzlesListFragmentListener listener;

    /**
     * Backs the adapter directly; it must be changed in place and not replaced, or the adapter
     * would keep showing the old list.
     */
    private ArrayList<GenVolumesManager.Puzzle> puzzles = new ArrayList<GenVolumesManager.Puzzle>();
    private PuzzleArrayAdapter puzzlesAdapter;
    private View updateButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (PuzzlesListFragmentListener)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_puzzles_list, container, false);

        // Both buttons share this visibility; without the argument they are hidden but still have
        // their click handlers.
        int actionButtonsVisibility = getArguments().getBoolean("needActionButtons", false) ? View.VISIBLE : View.GONE;
        View helpButton = view.findViewById(R.id.helpButton);
        helpButton.setVisibility(actionButtonsVisibility);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onHelpSelected();
            }
        });
        View settingsButton = view.findViewById(R.id.settingsButton);
        settingsButton.setVisibility(actionButtonsVisibility);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSettingsSelected();
            }
        });

        updateButton = view.findViewById(R.id.updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The volume id is passed as the product id to download.
                listener.onPuzzlesUpdateSelected(getArguments().getString("selectedVolumeId"));
            }
        });

        puzzlesAdapter = new PuzzleArrayAdapter(view.getContext());
        ListView list = (ListView)view.findViewById(R.id.listview);
        list.setAdapter(puzzlesAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                String puzzleId = puzzles.get(position).getPuzzleId();
                GenVolumesManager manager = GenVolumesManager.getSharedManager();
                // The current volume and puzzle are set before the host is told, so the screen it
                // opens can read them from the manager.
                manager.setCurrentVolumeId(getArguments().getString("selectedVolumeId"));
                manager.setCurrentPuzzleId(puzzleId);
                listener.onPuzzleSelected(puzzleId);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puzzles played since the list was shown get their new state.
        reloadPuzzleTable();
    }

    /**
     * Reads the volume again from the arguments, which the host may have changed.
     */
    public void reloadPuzzleTable() {
        // An unknown id gives null, which leaves the list empty.
        GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily()
                .getVolumeWithId(getArguments().getString("selectedVolumeId"));
        puzzles.clear();
        if (volume != null) {
            puzzles.addAll(volume.getPuzzles());
        }
        // An empty list means the volume's puzzles are not there yet, so the update button shows;
        // otherwise it is hidden.
        updateButton.setVisibility(puzzles.isEmpty() ? View.VISIBLE : View.GONE);
        puzzlesAdapter.notifyDataSetChanged();
    }

    /**
     * Rows with the puzzle's name (or its number when it has none) and its state.
     */
    private class PuzzleArrayAdapter extends ArrayAdapter<GenVolumesManager.Puzzle> {

        public PuzzleArrayAdapter(Context context) {
            // Hands over the shared puzzles list, so notifyDataSetChanged after editing that list
            // is enough to refresh the rows.
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, puzzles);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates or reuses the two-line row and fills text1 from the
            // puzzle's toString, which the next lines overwrite.
            View rowView = super.getView(position, convertView, parent);
            GenVolumesManager.Puzzle puzzle = puzzles.get(position);
            // An unnamed puzzle shows its 1-based position, e.g. the third row shows 3.
            String name = puzzle.getName();
            ((TextView)rowView.findViewById(android.R.id.text1)).setText(name.isEmpty() ? String.valueOf(position + 1) : name);

            IPuzzleProgressCalculator calculator = (IPuzzleProgressCalculator)getActivity().getApplication();
            int progress = calculator.calculatePuzzleProgress(puzzle);
            // Progress of 100 or more is Solved, 1 to 99 is Started and 0 or below is New; e.g. 40
            // gives Started.
            int state = progress >= 100 ? R.string.GenPuzzleCellLabelSolved
                    : progress > 0 ? R.string.GenPuzzleCellLabelStarted : R.string.GenPuzzleCellLabelNew;
            ((TextView)rowView.findViewById(android.R.id.text2)).setText(state);
            return rowView;
        }
    }
}
