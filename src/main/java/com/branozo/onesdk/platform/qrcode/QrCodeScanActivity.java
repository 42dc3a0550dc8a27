/*
 * Shows the back camera's preview full screen and decodes its frames one at a time with ZXing's QR
 * reader, reporting each outcome through QrCodeScanUtil.complete. The camera opens in onResume
 * once permission is held, or in onRequestPermissionsResult right after a grant, and is released
 * in every onPause. openCamera and the surface callbacks meet through _surfaceReady: whichever of
 * the two happens second attaches the preview display. Frames arrive through a one-shot callback
 * that onPreviewFrame re-arms after each decode, so at most one frame is being decoded at any
 * time.
 */
package com.branozo.onesdk.platform.qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * QR code scanner: shows the back camera's preview and decodes its frames until a code is read.
 * The result goes to the listener given to {@link QrCodeScanUtil#scan}; the scanner closes when
 * the listener returns true.
 */
public class QrCodeScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /** Request code of the camera permission request. */
    private static final int CAMERA_REQUEST_CODE = 3002;

    /**
     * Passed with every decode call; it names QR_CODE as the only format sought.
     */
    private static final Map<DecodeHintType, Object> HINTS = Collections.<DecodeHintType, Object>singletonMap(
            DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));

    private SurfaceHolder _holder;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; openCamera reads it to decide whether
     * the holder can be attached now or must wait for surfaceCreated.
     */
    private boolean _surfaceReady = false;
    private Camera _camera;
    /**
     * Read from the camera's parameters when it opens; onPreviewFrame sizes the luminance source
     * from these values, so they must match the dimensions of the delivered frames.
     */
    private int _previewWidth;
    private int _previewHeight;
    /**
     * One reader is reused for every frame and reset after each attempt.
     */
    private final QRCodeReader _reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        _holder = surfaceView.getHolder();
        // The callback is registered before the view is shown, so surfaceCreated is not missed.
        _holder.addCallback(this);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        // Asked once; a recreated activity waits for the answer to the first request.
        if (savedInstanceState == null && !hasCameraPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the permission the camera waits for onRequestPermissionsResult; openCamera
        // returns early when a camera is already open, so both paths may call it.
        if (hasCameraPermission()) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is given up on every pause and reopened by onResume.
        releaseCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_REQUEST_CODE) {
            return;
        }
        // Only one permission was requested, so only the first result counts; an interrupted
        // request with empty results is treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            // If the listener returns false, the activity stays open without a camera.
            answer(-1, "Camera permission is required to scan a QR code.");
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back closes the scanner only when the listener returns true for
        // code 0.
        answer(0, "");
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the back camera and starts the preview; the surface is attached when it is there
     * (Camera allows it once after startPreview).
     */
    private void openCamera() {
        // Guards against opening a second camera and against opening one after answer has called
        // finish.
        if (_camera != null || isFinishing()) {
            return;
        }
        // Stays -1 when no back-facing camera exists, which skips Camera.open and leads to the
        // failure answer below.
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        try {
            // Camera.open throws a RuntimeException when the camera is busy or cannot be reached;
            // that case gets the same failure answer as a missing camera.
            _camera = cameraId < 0 ? null : Camera.open(cameraId);
        } catch (RuntimeException e) {
            e.printStackTrace();
            _camera = null;
        }
        if (_camera == null) {
            answer(-1, "Unable to open the camera.");
            return;
        }
        // getRotation gives 0 to 3 quarter turns. With a sensor orientation of 90, rotation 0
        // gives (90 - 0 + 360) % 360 = 90 and rotation 1 gives 0; with orientation 0 and rotation
        // 3, the +360 keeps the value positive: (0 - 270 + 360) % 360 = 90.
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        _camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
        // The preview size is left as the camera reports it, so every frame has exactly these
        // dimensions.
        Camera.Size size = _camera.getParameters().getPreviewSize();
        _previewWidth = size.width;
        _previewHeight = size.height;
        if (_surfaceReady) {
            attachSurface();
        }
        _camera.startPreview();
        // One frame is requested at a time; onPreviewFrame asks for the next one.
        _camera.setOneShotPreviewCallback(this);
    }

    private void attachSurface() {
        try {
            _camera.setPreviewDisplay(_holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseCamera() {
        if (_camera != null) {
            // The callback is cleared before stopping, so no frame is delivered for a released
            // camera.
            _camera.setPreviewCallback(null);
            _camera.stopPreview();
            _camera.release();
            // Clearing the field lets openCamera open the camera again on the next resume, and
            // stops onPreviewFrame from re-arming the callback.
            _camera = null;
        }
    }

    /** Answers the listener, and closes the scanner when it returns true. */
    private void answer(int code, String result) {
        // The camera is released before finish so it is given back before the activity goes away.
        if (QrCodeScanUtil.complete(code, result)) {
            releaseCamera();
            finish();
        }
    }

    /** Decodes one NV21 frame (its Y plane is the luminance), then asks for the next one. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames from a camera that has since been released or replaced are dropped.
        if (camera != _camera || data == null) {
            return;
        }
        String text = null;
        try {
            // The NV21 Y plane fills the first width × height bytes; for 1280×720 that is the
            // first 921600 bytes. The whole frame is read, without cropping or mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, _previewWidth, _previewHeight,
                    0, 0, _previewWidth, _previewHeight, false);
            // NotFoundException, ChecksumException and FormatException are all ReaderExceptions,
            // so any failed frame just leaves text null.
            text = _reader.decode(new BinaryBitmap(new HybridBinarizer(source)), HINTS).getText();
        } catch (ReaderException e) {
            // no QR code in this frame
        } finally {
            _reader.reset();
        }
        // answer may release the camera; the null check below then stops the callback from being
        // re-armed.
        if (text != null) {
            answer(1, text);
        }
        // If the listener returned false, scanning continues with the next frame, so a rejected
        // code does not end the scan.
        if (_camera != null) {
            _camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        _surfaceReady = true;
        // The camera opened before the surface existed; its preview is already running and only
        // needs the display attached.
        if (_camera != null) {
            attachSurface();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A camera opened while the surface is gone waits for the next surfaceCreated to get a
        // display.
        _surfaceReady = false;
    }
}
