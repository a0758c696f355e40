/*
 * Hosts the volume info fragment on a one-pane screen and carries out the action the user picks
 * from it. The activity's own intent extras become the fragment's arguments, so the fragment can
 * read "selectedVolumeId" from them. When the fragment reports a button press, Open starts the
 * puzzles list for that volume, while Download and Purchase are passed to the shared in-app
 * purchase manager with this activity.
 */
package com.valvodex.generic;

import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts the volume info on one-pane screens; the volume comes in the "selectedVolumeId" extra.
 */
public class GenVolumeInfoActivity extends GenericActivity implements GenVolumeInfoFragment.VolumeInfoFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            GenVolumeInfoFragment fragment = new GenVolumeInfoFragment();
            // The whole extras bundle is handed over, which is how the fragment gets the volume
            // id.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onVolumeSelected(String volumeId, GenVolumeSelectAction action) {
        // The fragment only ever reports Open, Download or Purchase, so these three branches cover
        // every action it sends.
        if (action == GenVolumeSelectAction.Open) {
            Intent intent = new Intent(this, GenPuzzlesListActivity.class);
            intent.putExtra("selectedVolumeId", volumeId);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else if (action == GenVolumeSelectAction.Download) {
            GenInAppPurchaseManager.getSharedManager().downloadMissingProduct(volumeId, this);
        } else if (action == GenVolumeSelectAction.Purchase) {
            GenInAppPurchaseManager.getSharedManager().purchaseProduct(volumeId, this);
        }
    }
}
