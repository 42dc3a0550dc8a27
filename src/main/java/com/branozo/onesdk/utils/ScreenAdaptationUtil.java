package com.branozo.onesdk.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Notch checks for the vendors that expose their own APIs. The vendor classes exist only on their
 * devices, so they are reached by reflection and count as "no notch" elsewhere.
 */
public class ScreenAdaptationUtil {
    private static final int VIVO_NOTCH = 0x20;

    public static boolean isHuaweiSupport() {
        try {
            Class<?> cls = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            return (Boolean) cls.getMethod("hasNotchInScreen").invoke(null);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isVivoSupport() {
        try {
            Class<?> cls = Class.forName("android.util.FtFeature");
            return (Boolean) cls.getMethod("isFeatureSupport", int.class).invoke(null, VIVO_NOTCH);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isOppoSupport(Context context) {
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * True when the user has chosen to hide the notch (the setting is 1).
     */
    public static boolean isDisplayNotchStatus(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "display_notch_status", 0) == 1;
    }
}
