package com.branozo.onesdk.platform.qrcode;

/**
 * Result of a QR code scan.
 */
public interface CodeScanListener {

    /**
     * @param code 1 with the decoded text, -1 with a message for the player, 0 when the player
     *             backs out (result "")
     * @return true to close the scanner
     */
    boolean scanComplete(int code, String result);
}
