/*
 * A launcher step with no layout that goes fullscreen, starts SplashActivity, and finishes at
 * once, so that Back from the splash does not come back here.
 */
package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;

public class LaunchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullscreen();
        Intent mainIntent = new Intent(this, SplashActivity.class);
        startActivity(mainIntent);
        finish();
    }

}
