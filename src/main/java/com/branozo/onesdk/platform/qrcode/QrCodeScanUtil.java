package com.branozo.onesdk.platform.qrcode;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the QR code scanner and holds the listener that waits for its result.
 */
public class QrCodeScanUtil {

    private static CodeScanListener _listener;

    /**
     * Opens {@link QrCodeScanActivity}; the listener is answered from it on the main thread.
     */
    public static void scan(Activity activity, CodeScanListener listener) {
        _listener = listener;
        activity.startActivity(new Intent(activity, QrCodeScanActivity.class));
    }

    /**
     * Answers the pending listener.
     * @return true when the scanner should close (also when no listener is waiting)
     */
    static boolean complete(int code, String result) {
        CodeScanListener listener = _listener;
        if (listener == null) {
            return true;
        }
        boolean close = listener.scanComplete(code, result);
        if (close) {
            _listener = null;
        }
        return close;
    }
}
