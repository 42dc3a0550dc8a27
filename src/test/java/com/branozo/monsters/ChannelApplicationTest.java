/*
 * Checks that the default application is an MFApplication and that SplashActivity can be created,
 * started and resumed with no channel SDK set up.
 */
package com.branozo.monsters;

import static org.junit.Assert.assertTrue;

import com.branozo.onesdk.android.MFApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ChannelApplicationTest extends GameTestBase {
    @Test
    public void channelApplicationStartsWithoutChannelSdks() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MFApplication);
        Robolectric.buildActivity(SplashActivity.class).setup();
    }
}
