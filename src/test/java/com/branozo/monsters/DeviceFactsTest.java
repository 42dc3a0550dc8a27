/*
 * Exercises PlatformInterface's static device queries under Robolectric: carrier codes, network
 * type, IMEIs, ABI list, notch settings, clipboard, outgoing intents, installed-app checks and
 * audio focus. Each test starts GameActivity first and takes its system service shadows from that
 * activity. It then changes a shadow and reads the answer back through PlatformInterface, which
 * sees the same shadows. GameTestBase puts the static state back after every test, so cached
 * values such as the clipboard text do not carry over.
 */
package com.branozo.monsters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephonyManager;

public class DeviceFactsTest extends GameTestBase {
    /**
     * Kept so the clipboard test can pause and resume the running activity.
     */
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private ShadowActivity shadowActivity;
    /**
     * Package manager shadow used to add system features, installed packages, intent handlers and
     * the game's own meta-data.
     */
    private ShadowPackageManager pm;

    @Before
    public void startGame() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        shadowActivity = shadowOf(activity);
        pm = shadowOf(activity.getPackageManager());
    }

    @Test
    public void deviceFactsForTheGame() {
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        // getMCC and getMNC split operator "46002" into its first three characters, "460", and the
        // rest, "02". An empty operator gives empty strings for both, so their concatenation is
        // empty.
        tm.setSimOperator("46002");
        assertEquals("460", PlatformInterface.getMCC());
        assertEquals("02", PlatformInterface.getMNC());
        tm.setSimOperator("");
        assertEquals("", PlatformInterface.getMCC() + PlatformInterface.getMNC());

        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // getNetworkStatus maps an active Wi-Fi network to 2, a mobile network to 1 and no active
        // network to 0.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, PlatformInterface.getNetworkStatus());
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, PlatformInterface.getNetworkStatus());
        cm.setActiveNetworkInfo(null);
        assertEquals(0, PlatformInterface.getNetworkStatus());

        // With READ_PHONE_STATE granted, getIMEIs joins three fields with commas, the last being
        // IMEI slot 1. An unset slot 1 leaves an empty last field.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        tm.setDeviceId("860000000000001");
        tm.setImei(0, "860000000000001");
        assertEquals("860000000000001,860000000000001,", PlatformInterface.getIMEIs());
        tm.setImei(1, "860000000000002");
        assertEquals("860000000000001,860000000000001,860000000000002", PlatformInterface.getIMEIs());
        // Denying the permission both in the application and in the telephony shadow empties every
        // field, leaving just the two commas.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        tm.setReadPhoneStatePermission(false);
        assertEquals(",,", PlatformInterface.getIMEIs());

        // An all-ARM ABI list gives false. A list led by x86_64 gives true, even with arm64-v8a
        // later in it.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        assertFalse(PlatformInterface.isNotArmeabi());
        ShadowBuild.setSupportedAbis(new String[]{"x86_64", "arm64-v8a"});
        assertTrue(PlatformInterface.isNotArmeabi());
    }

    @Test
    public void notchChecks() {
        // With neither the feature nor the setting present, both notch checks are false.
        assertFalse(PlatformInterface.isIphoneX());
        assertFalse(PlatformInterface.isHideNotch());
        // The system feature and display_notch_status set to 1 are both in place before either
        // check is read again, and then both are true.
        pm.setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        Settings.Secure.putInt(activity.getContentResolver(), "display_notch_status", 1);
        assertTrue(PlatformInterface.isIphoneX());
        assertTrue(PlatformInterface.isHideNotch());
    }

    @Test
    public void clipboardSetAndReadOnResume() {
        // setClipboardValue caches the text, which getClipboardValue returns, and also writes it
        // to the system clipboard.
        PlatformInterface.setClipboardValue("invite-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", PlatformInterface.getClipboardValue());
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Text copied by another app while the game is paused is picked up only after resume.
        // idle() drains the main looper so that the refresh has happened before the read.
        controller.pause();
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "from another app"));
        controller.resume();
        idle();
        assertEquals("from another app", PlatformInterface.getClipboardValue());
    }

    @Test
    public void emailUrlInstalledAndMoreGames() {
        // sendEmail wraps an ACTION_SENDTO mailto intent carrying subject and body inside a
        // chooser. So the started intent is the chooser, and the email intent is its EXTRA_INTENT.
        PlatformInterface.sendEmail("help@example.com", "Subject", "Body");
        Intent chooser = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:help@example.com", email.getDataString());
        assertEquals("Subject", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", email.getStringExtra(Intent.EXTRA_TEXT));

        // openAppUrl returns true and starts an ACTION_VIEW intent on the given URL.
        assertTrue(PlatformInterface.openAppUrl("https://example.com/event"));
        Intent view = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/event", view.getDataString());

        // isAppInstall takes either a package name or a URI link. Both forms are false until a
        // matching package or view handler exists, and an empty string is false.
        assertFalse(PlatformInterface.isAppInstall("com.example.other"));
        assertFalse(PlatformInterface.isAppInstall("othergame://open"));
        assertFalse(PlatformInterface.isAppInstall(""));
        // Installing the package satisfies the package-name form. Registering an activity for
        // ACTION_VIEW on the link satisfies the URI form.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        pm.installPackage(other);
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.other";
        handler.activityInfo.name = "com.example.other.Main";
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("othergame://open")), handler);
        assertTrue(PlatformInterface.isAppInstall("com.example.other"));
        assertTrue(PlatformInterface.isAppInstall("othergame://open"));

        // Without a more_game_url meta-data entry in the game's own package, moreGame starts
        // nothing.
        PlatformInterface.moreGame();
        assertNull(shadowActivity.getNextStartedActivity());
        // The package info is edited in place, so the application's meta-data read by moreGame
        // sees the URL. metaData may be null when the manifest declares none.
        PackageInfo self = pm.getInternalMutablePackageInfo(activity.getPackageName());
        if (self.applicationInfo.metaData == null) {
            self.applicationInfo.metaData = new Bundle();
        }
        self.applicationInfo.metaData.putString("more_game_url", "https://example.com/games");
        PlatformInterface.moreGame();
        Intent more = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("https://example.com/games", more.getDataString());
    }

    @Test
    public void audioFocusAndOtherMusic() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager audio = shadowOf(am);
        // requestAudioFocus registers a listener, and abandoning or requesting again both use that
        // same listener object.
        PlatformInterface.requestAudioFocus();
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        assertNotNull(listener);
        PlatformInterface.abandonAudioFocus();
        assertSame(listener, audio.getLastAbandonedAudioFocusListener());
        PlatformInterface.requestAudioFocus();
        assertSame(listener, audio.getLastAudioFocusRequest().listener);

        // isOtherAudioPlaying follows AudioManager's music-active flag.
        assertFalse(PlatformInterface.isOtherAudioPlaying());
        audio.setIsMusicActive(true);
        assertTrue(PlatformInterface.isOtherAudioPlaying());
    }
}
