package com.valvodex.generic;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the framework's screens: the custom action bar with its back button, the wait dialog,
 * navigation up to the parent screen and to the puzzle being solved.
 */
public class GenericActivity extends FragmentActivity {

    private AlertDialog waitDialog;

    @Override
    protected void onResume() {
        super.onResume();
        ((GenericApplication)getApplication()).setCurrentActivity(this);
    }

    /**
     * The layout becomes the whole action bar; its back button, where it has one, goes up.
     */
    public void setCustomActionBar(int layoutId) {
        View view = getLayoutInflater().inflate(layoutId, null);
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View backButton = view.findViewById(R.id.backButton);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateUpActivity();
                }
            });
        }
    }

    public void showWaitDialog(int messageRes) {
        hideWaitDialog();
        waitDialog = new AlertDialog.Builder(this)
                .setMessage(messageRes)
                .setView(new ProgressBar(this))
                .setCancelable(false)
                .create();
        waitDialog.show();
    }

    public void hideWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    public boolean isShowingWaitDialog() {
        return waitDialog != null && waitDialog.isShowing();
    }

    public boolean isTouchEnabled() {
        return !isShowingWaitDialog();
    }

    /**
     * Returns to the parent screen that the manifest names, sliding back.
     */
    protected void navigateUpActivity() {
        Intent intent = getParentActivityIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Makes the playing puzzle current and opens it above its parent screens.
     */
    protected void onNowSolving() {
        GenVolumesManager manager = GenVolumesManager.getSharedManager();
        manager.setCurrentVolumeId(manager.getPlayingVolumeId());
        manager.setCurrentPuzzleId(manager.getPlayingPuzzleId());

        Intent intent = new Intent(this, GenericApplication.getConcreteClass(GenPuzzleActivity.class));
        TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).startActivities();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
}
