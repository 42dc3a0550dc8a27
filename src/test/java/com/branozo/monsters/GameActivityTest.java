/*
 * Drives GameActivity and SplashActivity under Robolectric with a controlled main-looper clock. It
 * checks the native calls that GameLibrary records and the intents, dialogs and permission
 * requests the activities make. Timed steps use advanceTo to land one millisecond before a
 * deadline and then at or after it. answer() plays the system permission screen: the grant is
 * recorded before the result intent arrives, so the activity's own permission check agrees with
 * the result. Dialog buttons are pressed on the latest AlertDialog, and the looper is drained
 * after each step so that posted work finishes.
 */
package com.branozo.monsters;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import java.util.List;

import gamelib.GameLibrary;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class GameActivityTest extends GameTestBase {
    private ActivityController<GameActivity> controller;
    private GameActivity game;

    private void startGame(Intent intent) {
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        game = controller.get();
    }

    /** Runs the main looper until t ms (uptime) have passed; setup() and idle() let frames go by. */
    private static void advanceTo(long t) {
        ShadowLooper.idleMainLooper(t - SystemClock.uptimeMillis(), MILLISECONDS);
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** Answers the pending system permission screen as Android does: grant state, then the result. */
    private void answer(String permission, int result) {
        // The permission request shows up as an activity started for result. Taking it removes it
        // from the queue, so each answer() uses up one pending request.
        Intent screen = shadowOf(game).getNextStartedActivityForResult().intent;
        // A denial leaves the permission state untouched and only the result carries it.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(game.getApplication()).grantPermissions(permission);
        }
        shadowOf(game).receiveResult(screen, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        idle();
    }

    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * Sets what shouldShowRequestPermissionRationale returns, which decides between asking again
     * and sending the player to settings.
     */
    private void setRationale(String permission, boolean show) {
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
    }

    @Test
    public void splashStartsGameWithLaunchExtrasAfter500msAndFinishes() {
        // The splash forwards its launch extras to GameActivity 500 ms after setup, not at 499 ms,
        // and then finishes itself.
        long t0 = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent().putExtra("notifyType", "7")).setup().get();
        advanceTo(t0 + 499);
        assertNull(shadowOf(splash).getNextStartedActivity());
        advanceTo(t0 + 500);
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("notifyType"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void gameStartHandsNotificationDeepLinkAndGrantedPermissionToGame() {
        // Granting the phone permission up front means no request is made. The game gets the work
        // id from notifyType, then the deep-link URL, then nativePermissionCheckSuccess, in that
        // order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
        startGame(new Intent(Intent.ACTION_VIEW, Uri.parse("monsters://open?level=3"))
                .putExtra("notifyType", "7"));
        idle();
        assertEquals(List.of("nativeSetWorkId(7)", "nativeHandleOpenUrl(monsters://open?level=3)",
                "nativePermissionCheckSuccess()"), GameLibrary.calls());
        // Both the GL view and the splash overlay are shown right after start.
        assertTrue(Cocos2dxGLSurfaceView.getInstance().isShown());
        assertTrue(game.splashView.isShown());
    }

    @Test
    public void phonePermissionAskedAfterSplashAndDenialExits() {
        // hideSplash is called at 1000 ms. The request with code 1001 is still absent at 2999 ms
        // after start and present at 3000 ms, by which time the splash view is gone.
        long t0 = SystemClock.uptimeMillis();
        startGame(new Intent());
        advanceTo(t0 + 1000);
        PlatformInterface.hideSplash();
        advanceTo(t0 + 2999);
        assertNull(shadowOf(game).getLastRequestedPermission());
        advanceTo(t0 + 3000);
        PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{READ_PHONE_STATE}, request.requestedPermissions);
        assertEquals(View.GONE, game.splashView.getVisibility());

        // A denial opens the permission alert. Its negative button shows the exit toast, and the
        // activity finishes and kills its process between 1999 and 2100 ms after the click,
        // without ever telling the game the check succeeded.
        answer(READ_PHONE_STATE, PackageManager.PERMISSION_DENIED);
        assertEquals(game.getString(R.string.permission_alert_title), dialogTitle());
        long clicked = SystemClock.uptimeMillis();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(game.getString(R.string.exit_game_toast), ShadowToast.getTextOfLatestToast());
        advanceTo(clicked + 1999);
        assertFalse(game.isFinishing());
        advanceTo(clicked + 2100);
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(GameLibrary.calls("nativePermissionCheckSuccess").isEmpty());
    }

    @Test
    public void phonePermissionDeniedAgainAsksOrSendsToSettings() {
        startGame(new Intent());
        PlatformInterface.hideSplash();
        advanceTo(SystemClock.uptimeMillis() + 3000);
        PermissionsRequest first = shadowOf(game).getLastRequestedPermission();
        // With a rationale allowed, the alert's positive button asks for the permission again,
        // which shows up as a new request object.
        setRationale(READ_PHONE_STATE, true);
        answer(READ_PHONE_STATE, PackageManager.PERMISSION_DENIED);
        click(AlertDialog.BUTTON_POSITIVE);
        assertNotSame(first, shadowOf(game).getLastRequestedPermission());

        // Once the rationale is refused, the positive button leads to the settings alert and then
        // to the app's details screen, started with code 1002.
        setRationale(READ_PHONE_STATE, false);
        answer(READ_PHONE_STATE, PackageManager.PERMISSION_DENIED);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(game.getString(R.string.setting_alert_title), dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + game.getPackageName(), settings.intent.getDataString());
        assertEquals(1002, settings.requestCode);
        // Coming back from settings with the permission now held counts as success even though the
        // result code is RESULT_CANCELED. So the outcome follows the permission state, not the
        // result code.
        shadowOf(game.getApplication()).grantPermissions(READ_PHONE_STATE);
        shadowOf(game).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(List.of("()"), GameLibrary.calls("nativePermissionCheckSuccess"));
    }

    @Test
    public void phonePermissionGrantTellsGame() {
        startGame(new Intent());
        PlatformInterface.hideSplash();
        advanceTo(SystemClock.uptimeMillis() + 3000);
        // Nothing reaches the game before the player answers. A grant reports success once and
        // shows no alert.
        assertTrue(GameLibrary.calls("nativePermissionCheckSuccess").isEmpty());
        answer(READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("()"), GameLibrary.calls("nativePermissionCheckSuccess"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void storagePermissionRequestResultAndSettingsAfterPermanentDenial() {
        startGame(new Intent());
        // Until the storage permission is held, getExternalStoragePublicDirectory returns an empty
        // string.
        assertEquals("", PlatformInterface.getExternalStoragePublicDirectory());
        // Each storage request reports its outcome through
        // nativeRequestExternalStoragePermissionCallback. The first denial reports false.
        PlatformInterface.requestExternalStoragePermission();
        PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        assertEquals(1003, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        answer(WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);

        // With a rationale allowed, a repeat request asks the system again and shows no alert of
        // its own.
        setRationale(WRITE_EXTERNAL_STORAGE, true);
        PlatformInterface.requestExternalStoragePermission();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        request = shadowOf(game).getLastRequestedPermission();
        answer(WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);

        // With the rationale refused, no new request is made. Instead an alert offers settings,
        // which opens with request code 1003 too, and coming back with the permission granted
        // reports true.
        setRationale(WRITE_EXTERNAL_STORAGE, false);
        PlatformInterface.requestExternalStoragePermission();
        assertSame(request, shadowOf(game).getLastRequestedPermission());
        assertEquals(game.getString(R.string.permission_alert_msg_title_external_storage), dialogTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(1003, settings.requestCode);
        shadowOf(game.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(game).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("(false)", "(false)", "(true)"),
                GameLibrary.calls("nativeRequestExternalStoragePermissionCallback"));
        // Once granted, the directory is the public Pictures path with a trailing slash.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + "/", PlatformInterface.getExternalStoragePublicDirectory());
    }

    @Test
    public void orientationRequestsAndConfigurationChangesReachGame() {
        startGame(new Intent());
        // setScreenOrientation sets the requested orientation and calls nativeRotate with true for
        // landscape and false for portrait.
        PlatformInterface.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        PlatformInterface.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
        assertEquals(List.of("(true)", "(false)"), GameLibrary.calls("nativeRotate"));

        // A configuration change to landscape also reaches nativeRotate, with true.
        Configuration landscape = new Configuration(game.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertEquals(List.of("(true)", "(false)", "(true)"), GameLibrary.calls("nativeRotate"));
    }

    @Test
    public void onlyTheUninstallResultReachesGame() {
        startGame(new Intent());
        // Results that arrive before any uninstall has been started do not call
        // naticeUnistallCallback.
        game.onActivityResult(0x5F1, Activity.RESULT_OK, null);
        game.onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(GameLibrary.calls("naticeUnistallCallback").isEmpty());

        // uninstallApp starts the system uninstall action for package:some.pkg with
        // EXTRA_RETURN_RESULT set. The result code then decides the callback: RESULT_OK reports
        // true and RESULT_CANCELED reports false.
        PlatformInterface.uninstallApp("some.pkg");
        IntentForResult uninstall = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("android.intent.action.UNINSTALL_PACKAGE", uninstall.intent.getAction());
        assertEquals("package:some.pkg", uninstall.intent.getDataString());
        assertTrue(uninstall.intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));
        shadowOf(game).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        PlatformInterface.uninstallApp("some.pkg");
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(List.of("(true)", "(false)"), GameLibrary.calls("naticeUnistallCallback"));
    }
}
