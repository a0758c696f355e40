package com.valvodex.generic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

/**
 * Start screen. It stays until the application's initialisation (500 ms after the first resume)
 * has set up the library, then opens the volumes list.
 */
public class GenSplashActivity extends Activity {

    private Handler handler = new Handler();
    private Runnable showVolumesList = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(GenSplashActivity.this, GenericApplication.getConcreteClass(GenVolumesListActivity.class)));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setBackgroundResource(R.drawable.background);
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(showVolumesList, 1000);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(showVolumesList);
        super.onPause();
    }
}
