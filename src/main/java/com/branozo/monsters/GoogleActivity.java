/*
 * Sets up analytics and platform services when the game's activity starts, then passes lifecycle
 * events on to the Google platform singleton. On create, it gives Firebase Analytics a user id and
 * level read from native code and logs the Firebase instance-id token when it arrives. It then
 * starts Facebook and builds the Play Games client. Start and stop connect and disconnect that
 * client. Activity results go to both Facebook and the Google platform object.
 */
package com.branozo.monsters;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class GoogleActivity extends GameActivity {
    private final String TAG = "GoogleActivity";

    private FirebaseAnalytics mFirebaseAnalytics ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Any exception from the native getters or Firebase calls is swallowed, so the Facebook
        // and Play Games setup below still runs.
        try {
            mFirebaseAnalytics.setUserId(PlatformInterface.nativeGetUserId());
            mFirebaseAnalytics.setUserProperty("user_level", String.valueOf(PlatformInterface.nativeGetUserLevel()));

            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "FirebaseInstanceId getInstanceId failed", task.getException());
                        return;
                    }

                    // Runs later on the listener callback, after onCreate has returned; a failed
                    // fetch is only logged.
                    Log.i(TAG, "FirebaseInstanceId token:" + task.getResult().getToken());
                }
            });
        } catch (Exception e) {
        }

        FacebookManager.getInstance(this).init();

        // Builds the GoogleApiClient; this must happen before onStart, which connects it without a
        // null check.
        GooglePlatformInterface.getInstance(this).onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        GooglePlatformInterface.getInstance(this).onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        GooglePlatformInterface.getInstance(this).onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookManager.getInstance(this).onActivityResult(requestCode, resultCode, data);
        // Both receivers see every result; GooglePlatformInterface acts only on its own sign-in
        // request code.
        GooglePlatformInterface.getInstance(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean allPermissionAccepted() { return true; }
}
