/*
 * Checks GameActivity's behaviour when no channel platform is present, its permission check and
 * request, QR scanning through QrCodeScanActivity, and when WechatUtil registers. Before each
 * test, exactly one back-facing camera is registered and a GameActivity is set up. Each test then
 * reads its outcome from what GameLibrary recorded and from Robolectric's toast and activity
 * shadows.
 */
package com.branozo.monsters;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;

import com.branozo.onesdk.R;
import com.branozo.onesdk.platform.qrcode.QrCodeScanActivity;
import com.branozo.onesdk.platform.wechat.WechatUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.List;

import gamelib.GameLibrary;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LoginPermissionQrTest extends GameTestBase {
    private GameActivity game;

    @Before
    public void start() {
        // Clearing first leaves exactly one camera, id 0 and back-facing, so the scanner's camera
        // does not depend on earlier tests.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void loginWithoutChannelPlatformFallsBack() {
        // The text comes from the app's resources, so the checks follow the resources and not a
        // copied literal.
        String tip = game.getString(R.string.onesdk_login_platform_not_found);
        // The login gets no platform to use, so it takes the fallback path: a toast plus a failed
        // login callback.
        PurchaseActivity.login("guest");
        idle();
        assertEquals(tip, ShadowToast.getTextOfLatestToast());
        // The game gets exactly one login callback, carrying false, -1, an empty field and the
        // same tip text.
        assertEquals(List.of("(false, -1, , " + tip + ")"), GameLibrary.calls("nativeLoginComplete"));
        // This count is taken here so the check after logout and openBBS can show they add no
        // native calls.
        int calls = GameLibrary.calls().size();
        PurchaseActivity.logout();
        PurchaseActivity.openBBS();
        idle();
        // Logout and openBBS together show only one more toast after the login one.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(calls, GameLibrary.calls().size());
        assertEquals("", PurchaseActivity.whereAPKForm());
        assertFalse(PurchaseActivity.exitGame());
    }

    @Test
    public void permissionCheckAndRequest() {
        // Only CAMERA is granted, so checking the comma-joined pair returns just the one still
        // missing, READ_CONTACTS.
        shadowOf(game.getApplication()).grantPermissions(CAMERA);
        assertEquals(READ_CONTACTS, PlatformInterface.checkPermission(CAMERA + "," + READ_CONTACTS));
        PlatformInterface.requestPermission(CAMERA);
        idle();
        // Asking again for an already granted permission opens no system request at all.
        assertNull(shadowOf(game).getLastRequestedPermission());
        String[] asked = {READ_CONTACTS};
        // The same request runs twice, once answered as granted and once as denied.
        for (int grant : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            PlatformInterface.requestPermission(CAMERA + "," + READ_CONTACTS);
            idle();
            ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
            assertEquals(3001, request.requestCode);
            // Only READ_CONTACTS is asked for, because CAMERA is already held, and the request
            // uses code 3001.
            assertArrayEquals(asked, request.requestedPermissions);
            // Each round also delivers a result under code 1 before the real 3001 result.
            game.onRequestPermissionsResult(1, asked, new int[] {grant});
            game.onRequestPermissionsResult(3001, asked, new int[] {grant});
            // a fresh activity: Android answers a second request at once while one is marked pending
            game = Robolectric.buildActivity(GameActivity.class).setup().get();
        }
        // Three callbacks arrive in all. The first two carry code 1 and an empty message. The last
        // carries -1 and names READ_CONTACTS.
        assertEquals(Arrays.asList("({\"requestCode\":1,\"resultMsg\":\"\"})", "({\"requestCode\":1,\"resultMsg\":\"\"})",
                "({\"requestCode\":-1,\"resultMsg\":\"android.permission.READ_CONTACTS\"})"),
                GameLibrary.calls("nativeRequestPermissionCallback"));
    }

    private QrCodeScanActivity openScanner() {
        // readQRCode is reached by reflection, and it starts the scanner through GameActivity.
        ReflectionHelpers.callStaticMethod(PlatformInterface.class, "readQRCode");
        // The scanner is built from the very intent GameActivity started, so it runs with whatever
        // that intent carries.
        return Robolectric.buildActivity(QrCodeScanActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    @Test
    public void qrCodeInCameraFrameReachesGame() throws Exception {
        shadowOf(game.getApplication()).grantPermissions(CAMERA);
        QrCodeScanActivity scanner = openScanner();
        // The scanner's own camera is taken from its _camera field, so preview frames can be
        // pushed to it directly.
        Camera camera = ReflectionHelpers.getField(scanner, "_camera");
        // The frame holds a 640×480 luma plane plus half as much chroma, 460,800 bytes, in the
        // 4:2:0 preview layout.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame);
        // A uniform grey frame holds no code, so nothing reaches the game.
        assertTrue(GameLibrary.calls("nativeReadQRCode").isEmpty());
        BitMatrix code = new QRCodeWriter().encode("monsters://gift/42", BarcodeFormat.QR_CODE, 640, 480);
        for (int i = 0; i < 640 * 480; i++) {
            // Only the luma plane is written. Byte i maps to column i % 640 and row i / 640; for
            // example, i = 641 gives (1, 1). Dark modules become 0 and light ones 255.
            frame[i] = code.get(i % 640, i / 640) ? 0 : (byte) 255;
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(List.of("(monsters://gift/42)"), GameLibrary.calls("nativeReadQRCode"));
        // One successful read both reports the text and finishes the scanner.
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void refusedOrBackedOutScanSendsNothing() {
        QrCodeScanActivity scanner = openScanner();
        // CAMERA is not yet granted, so the scanner asks for it itself.
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        assertArrayEquals(new String[] {CAMERA}, request.requestedPermissions);
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // A denied camera shows this toast and closes the scanner.
        assertEquals("Camera permission is required to scan a QR code.", ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());

        shadowOf(game.getApplication()).grantPermissions(CAMERA);
        scanner = openScanner();
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        // With the permission granted, backing out adds no toast, so the count stays at the one
        // from the denial.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(GameLibrary.calls("nativeReadQRCode").isEmpty());
    }

    @Test
    public void wechatRegistersOnlyWithAppId() {
        // The static _api is reset so a registration left by an earlier test cannot leak in.
        ReflectionHelpers.setStaticField(WechatUtil.class, "_api", null);
        Robolectric.buildActivity(GameActivity.class).create();
        assertNull(WechatUtil.getApi());
        Bundle meta = new Bundle();
        meta.putString("wechat_app_id", "wx0123456789abcdef");
        // wechat_app_id is put into the package's application meta-data, where the next
        // GameActivity's onCreate finds it and registers.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = meta;
        Robolectric.buildActivity(GameActivity.class).create();
        assertNotNull(WechatUtil.getApi());
    }
}
