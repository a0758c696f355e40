package com.valvodex.generic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The puzzle's actions menu. The chosen action goes back to the puzzle screen in the "key"
 * extra; the play time shows when the puzzle screen passes it.
 */
public class GenPuzzleActionsActivity extends GenericActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle_actions);

        TextView timeLabel = (TextView)findViewById(R.id.timeLabel);
        if (getIntent().hasExtra("time")) {
            long time = getIntent().getLongExtra("time", 0);
            timeLabel.setText(getString(R.string.GenActionsLabelTimeFmt, time / 3600, (time % 3600) / 60, time % 60));
        } else {
            timeLabel.setVisibility(View.GONE);
        }

        // A solved puzzle has nothing left to solve or check.
        boolean solved = getIntent().getBooleanExtra("solved", false);
        findViewById(R.id.solveButton).setEnabled(!solved);
        findViewById(R.id.checkButton).setEnabled(!solved);

        bindAction(R.id.solveButton, "solve");
        bindAction(R.id.restartButton, "restart");
        bindAction(R.id.checkButton, "check");
        bindAction(R.id.infoButton, "info");
        bindAction(R.id.settingsButton, "settings");
        bindAction(R.id.helpButton, "help");
    }

    private void bindAction(int buttonId, final String key) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("key", key);
                setResult(RESULT_OK, data);
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }
}
