// Stand-in for the Facebook SDK's CallbackManager: routes activity results to Facebook callbacks.
// No Facebook feature that registers a callback (login, sharing) is in this build, so no result is
// ever claimed.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** True when a registered callback handled the result. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
