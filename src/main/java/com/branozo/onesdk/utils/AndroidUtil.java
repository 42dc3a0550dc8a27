/*
 * Reads device identifiers, network state, locale and manifest meta-data, and performs small
 * system actions: clipboard access, opening a URL, scheduling and cancelling notification alarms,
 * and quitting. The identifier readers turn null or a caught exception into "", so callers compare
 * against "" instead of catching. The clipboard text lives in one static field, which
 * setClipboardValue and the post queued by setClipboardValueOnResume write and getClipboardValue
 * reads. registerNotification and cancelNotification get their PendingIntent from the same helper
 * with notifyType as the request code, which lets a cancel match an earlier registration.
 */
package com.branozo.onesdk.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.branozo.onesdk.android.NotificationBroadcaster;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device facts and small system actions. An identifier that Android withholds (no permission, a
 * SecurityException, no SIM) comes back as "".
 */
public class AndroidUtil {
    /**
     * isChinaMobile matches a SIM operator string against this list exactly, with no trimming or
     * prefix matching.
     */
    private static final List<String> CHINA_MOBILE_OPERATORS = Arrays.asList("46000", "46002", "46004", "46007", "46008");

    /**
     * The extras NotificationBroadcaster reads; registerNotification copies them from the JSON.
     */
    private static final String[] NOTIFICATION_EXTRAS = {"notifyUID", "notifyType", "notifyKey", "notifyURL",
            "notifyTitle", "notifyContent", "bigContentTitle", "generateParams", "channelID", "channelName", "description"};

    /**
     * The clipboard text as last read on resume or last set by the game.
     */
    private static String clipboardValue = "";

    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings.Secure.getString returns null when the value is unset, and that null is turned
        // into "".
        return id == null ? "" : id;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String getIMEI(Context context) {
        // Catching Exception covers the SecurityException thrown without the phone-state
        // permission as well as a null manager.
        try {
            return orEmpty(getTelephonyManager(context).getDeviceId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIMEI(Context context, int slot) {
        try {
            // getImei(slot) needs API 26 and getDeviceId(slot) needs API 23, so below API 23
            // neither branch runs and the method falls through to "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return orEmpty(getTelephonyManager(context).getImei(slot));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return orEmpty(getTelephonyManager(context).getDeviceId(slot));
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static String getIMSI(Context context) {
        try {
            return orEmpty(getTelephonyManager(context).getSubscriberId());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getICCID(Context context) {
        try {
            return orEmpty(getTelephonyManager(context).getSimSerialNumber());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * MCC and MNC together, e.g. "46000"; "" without a SIM.
     */
    public static String getSimOperator(Context context) {
        try {
            return orEmpty(getTelephonyManager(context).getSimOperator());
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMacAddress(Context context) {
        try {
            // The Wi-Fi service is taken from the application context, so the manager is not tied
            // to the calling activity.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return orEmpty(wifiManager.getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 0 on Wi-Fi, 1 on mobile data, -1 when there is no usable connection.
     */
    public static int getNetworkStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A missing active network and one that is not yet connected both give -1. Other transport
        // types, such as Ethernet, also reach -1 at the end.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }
        return -1;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * The application's meta-data value as a string, "" when absent.
     */
    public static String getMetaValue(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(name) != null) {
                // String.valueOf turns any meta-data type into text, so an integer value 5 is
                // returned as "5".
                return String.valueOf(info.metaData.get(name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On NameNotFoundException the trace is printed and the method falls through to "".
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isChinaMobile(String simOperator) {
        return CHINA_MOBILE_OPERATORS.contains(simOperator);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void setClipboardValue(final Activity activity, final String text) {
        // The cached value changes at once, while the system clipboard is written later on the UI
        // thread, so getClipboardValue shows the new text before the clipboard does.
        clipboardValue = text;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            }
        });
    }

    /**
     * Android lets only the focused app read the clipboard, so the text is read once the resumed
     * window has been laid out and kept for getClipboardValue.
     */
    public static void setClipboardValueOnResume(final Activity activity) {
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                // An empty clipboard or a non-text first item leaves the previous cached value in
                // place instead of clearing it.
                if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
                    clipboardValue = clip.getItemAt(0).getText().toString();
                }
            }
        });
    }

    public static String getClipboardValue() {
        return clipboardValue;
    }

    /**
     * Opens the more_game_url meta-data; nothing happens when it is unset.
     */
    public static void moreGame(Activity activity) {
        String url = getMetaValue(activity, "more_game_url");
        // TextUtils.isEmpty treats both null and "" as unset, and getMetaValue returns "" when the
        // key is absent.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            // Any exception, such as ActivityNotFoundException when nothing can open the URL, is
            // printed and swallowed.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * notifyType is the alarm's and the notification's id, so cancelNotification can find both.
     */
    private static PendingIntent getNotificationIntent(Context context, int id, Intent intent) {
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its extras, so
        // registering the same notifyType again moves the one alarm rather than adding a second.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Schedules NotificationBroadcaster notifyTime seconds from now, with the JSON's fields as
     * extras.
     */
    public static void registerNotification(Context context, String jsonData) {
        try {
            JSONObject json = new JSONObject(jsonData);
            Intent intent = new Intent(context, NotificationBroadcaster.class);
            for (String name : NOTIFICATION_EXTRAS) {
                // optString gives "" for any missing field, so every listed extra is present on
                // the intent.
                intent.putExtra(name, json.optString(name));
            }
            // notifyTime is in seconds, so 60 gives now plus 60000 ms. A missing notifyTime counts
            // as 0 and the alarm is due at once.
            long triggerAt = System.currentTimeMillis() + json.optLong("notifyTime") * 1000;
            // Unlike the other fields, notifyType is read with getInt, so a missing or non-numeric
            // value throws JSONException and nothing is scheduled.
            PendingIntent pendingIntent = getNotificationIntent(context, json.getInt("notifyType"), intent);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void cancelNotification(Context context, int id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The fresh intent carries no extras, but PendingIntent matching ignores extras and
        // compares the component and request code, so it finds the alarm that registerNotification
        // set for this id.
        alarmManager.cancel(getNotificationIntent(context, id, new Intent(context, NotificationBroadcaster.class)));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears both the pending alarm and any notification already posted under this id.
        manager.cancel(id);
    }

    /**
     * Finishes the activity and ends the process.
     */
    public static void quit(Activity activity) {
        activity.finish();
        // killProcess runs right after finish() without waiting for the activity to be destroyed,
        // so its later lifecycle callbacks may not run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
