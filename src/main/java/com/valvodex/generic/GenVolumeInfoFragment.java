/*
 * Shows one volume and offers a single next step for it. The volume id comes from the fragment
 * arguments and is looked up in the shared library. The button's label and action are chosen from
 * the volume's state at the moment the view is built. A press goes to the hosting activity through
 * the listener interface, so the host must implement it.
 */
package com.valvodex.generic;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shows a volume's name, thumbnail and info text, with one button for what can be done with it
 * next: open its puzzles, download them, or purchase the volume.
 */
public class GenVolumeInfoFragment extends Fragment {

    public interface VolumeInfoFragmentListener {
        void onVolumeSelected(String volumeId, GenVolumeSelectAction action);
    }
    private VolumeInfoFragmentListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so the listener is set before the button can be
        // pressed; a host that does not implement the interface makes this cast throw
        // ClassCastException.
        listener = (VolumeInfoFragmentListener)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_volume_info, container, false);
        // The arguments must carry the id of a volume in the family, since the result is used
        // without a null check.
        final GenVolumesManager.Volume volume = GenVolumesManager.getSharedManager().getFamily()
                .getVolumeWithId(getArguments().getString("selectedVolumeId"));

        ((TextView)view.findViewById(R.id.titleLabel)).setText(volume.getName());
        ((TextView)view.findViewById(R.id.infoLabel)).setText(volume.getInfo());
        ImageView thumbnailImage = (ImageView)view.findViewById(R.id.thumbnailImage);
        // Volumes without a stored thumbnail show the generic library image instead.
        if (volume.getSmallThumbnail() != null) {
            thumbnailImage.setImageBitmap(volume.getSmallThumbnail());
        } else {
            thumbnailImage.setImageResource(R.drawable.thumbnail_library);
        }

        // Final so the click listener below can capture it.
        final GenVolumeSelectAction action;
        int title;
        // The first matching test wins. A volume with 12 held puzzles opens even if it is not
        // marked purchased. A purchased volume with 0 puzzles is missing, so it is downloaded.
        // Anything else is offered for purchase.
        if (volume.getAvailablePuzzlesCount() > 0) {
            action = GenVolumeSelectAction.Open;
            title = R.string.GenVolumeInfoButtonTitleOpen;
        } else if (volume.getIsMissing()) {
            action = GenVolumeSelectAction.Download;
            title = R.string.GenVolumeInfoButtonTitleDownload;
        } else {
            action = GenVolumeSelectAction.Purchase;
            title = R.string.GenVolumeInfoButtonTitlePurchase;
        }
        Button actionButton = (Button)view.findViewById(R.id.actionButton);
        actionButton.setText(title);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action was fixed when the view was built, so a later change to the volume
                // only shows after the view is created again.
                listener.onVolumeSelected(volume.getVolumeId(), action);
            }
        });
        return view;
    }
}
