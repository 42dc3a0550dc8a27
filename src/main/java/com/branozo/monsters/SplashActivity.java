/*
 * Shows a full-screen splash layout, then after a short delay starts GameActivity with this
 * activity's extras and finishes itself.
 */
package com.branozo.monsters;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class SplashActivity extends Activity {
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 19 and later the system bars are hidden in sticky immersive mode and made
        // translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            window.setAttributes(params);

            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        String packageName = getPackageName();
        // The layout and the fade animations are found by resource name at run time, using the
        // package name, rather than through generated R fields.
        int splashID = getResources().getIdentifier("splash_activity", "layout", packageName);
        View view = LayoutInflater.from(this).inflate(splashID, null);

        addContentView(view,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        // The splash is shown for 500 ms before the game starts, unless it is destroyed first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startGameActivity();
            }
        },500);
    }

    @Override
    protected void onDestroy() {
        // Passing null drops every pending message on mHandler, which only ever holds the delayed
        // start.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startGameActivity() {
        String packageName = getPackageName();
        Intent intent = new Intent(this, GameActivity.class);
        // Extras from the launching intent are copied so GameActivity receives them; an intent
        // without extras is skipped.
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getIntent());
        }
        startActivity(intent);
        overridePendingTransition(getResources().getIdentifier("alphain", "anim", packageName), getResources().getIdentifier("alphaout",
                "anim", packageName));
        // Finishing removes the splash, so going back from the game does not return to it.
        finish();
    }

}
