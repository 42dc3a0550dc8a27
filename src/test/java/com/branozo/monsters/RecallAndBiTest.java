/*
 * Checks local recall notifications and the BI event pipeline against a BiServer started before
 * each test and stopped after it. The notification test schedules a notification through
 * PlatformInterface, fires its alarm, inspects the posted notification and the report sent to the
 * recall URL, then cancels it. The other two tests follow BIManager through three stages: nothing
 * is sent until READ_PHONE_STATE is granted under request code 1001, then an mfid is registered,
 * then events are uploaded in batches from onesdk.cached.dat. Events stay in that file while the
 * server is down and are sent once it is back. A test treats an upload attempt as over once
 * BIManager's pendingRequest field is null.
 */
package com.branozo.monsters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import biserver.BiServer;
import com.branozo.onesdk.bi.BIManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

public class RecallAndBiTest extends GameTestBase {
    private BiServer server;

    @Before
    public void startServer() throws Exception {
        server = BiServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void localNotificationIsScheduledPostedReportedAndCancelled() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Properties settings = new Properties();
        // httpsUrl comes from the app's assets. The waitFor below expects the report at this
        // server's /recall, so that URL must lead here.
        settings.load(new FileInputStream("src/main/assets/onesdk.properties"));
        // notifyTime 60 is in seconds, so the alarm is due at now + 60,000 ms. notifyType "5"
        // becomes notification id 5 and sceneId 5.
        JSONObject json = new JSONObject().put("notifyTime", 60).put("notifyType", "5").put("notifyUID", "u1")
                .put("notifyTitle", "Title").put("notifyContent", "Your lives are full")
                .put("bigContentTitle", "Come back").put("generateParams", "{\"uid\":1}")
                .put("channelID", "recall").put("channelName", "Recall").put("description", "Recall notices")
                .put("notifyURL", settings.getProperty("httpsUrl") + "/recall");
        PlatformInterface.registerNotification(json.toString());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Two seconds of slack allow for time passing between scheduling and this check.
        assertEquals(ShadowSystem.currentTimeMillis() + 60000, alarm.triggerAtTime, 2000);
        // Sending the alarm's PendingIntent does what the alarm firing would: it posts the
        // notification and sends the report.
        alarm.operation.send();
        idle();

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(nm);
        Notification notification = notifications.getNotification(5);
        assertEquals("recall", notification.getChannelId());
        assertNotNull(nm.getNotificationChannel("recall"));
        // The shown title is bigContentTitle, not notifyTitle.
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.bigContentView);

        waitFor(() -> !server.received("/recall").isEmpty());
        JSONObject recall = new JSONObject(server.received("/recall").get(0));
        // generateParams' uid becomes the report's top-level uid; data carries sceneId 5 and
        // statusId 0.
        assertEquals(1, recall.getInt("uid"));
        assertEquals(5, recall.getJSONObject("data").getInt("sceneId"));
        assertEquals(0, recall.getJSONObject("data").getInt("statusId"));

        // Cancelling by id 5 removes both the pending alarm and the posted notification.
        PlatformInterface.cancelNotification(5);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(notifications.getNotification(5));
    }

    @Test
    public void biRegistersAfterPhonePermissionAndUploadsCachedEvents() throws Exception {
        // These events are traced before any activity exists, and the install event ends up as the
        // first one uploaded.
        PlatformInterface.traceUserInstall("u1");
        PlatformInterface.trackAdjustInit("adid", "u1");
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity activity = controller.get();
        // Half a second of real time plus idling gives background work its chance, to show nothing
        // is sent while the permission is missing.
        Thread.sleep(500);
        idle();
        assertTrue(server.received(server.mfidPath()).isEmpty());
        assertTrue(server.received(server.biPath()).isEmpty());
        // No mfid is registered yet, so getMFID answers empty.
        assertEquals("", PlatformInterface.getMFID());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The result is delivered under 1001, as if the user had allowed the phone permission.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> events(server).contains("session_start"));
        String mfid = PlatformInterface.getMFID();
        assertFalse(mfid.isEmpty());
        // Pausing logs session_end; the wait lasts until it is uploaded and the cache file is
        // emptied.
        controller.pause();
        File cache = new File(activity.getFilesDir(), "onesdk.cached.dat");
        waitFor(() -> events(server).contains("session_end") && cache.length() == 0);
        assertTrue(events(server).startsWith("install,"));
        // Every event in every batch carries the mfid registered above.
        for (String body : server.received(server.biPath())) {
            JSONArray batch = new JSONArray(body);
            for (int i = 0; i < batch.length(); i++) {
                assertEquals(mfid, batch.getJSONObject(i).getString("mfid"));
            }
        }

        // With the server down, resume's session_start fails to upload and stays in the cache
        // file.
        server.stop();
        controller.resume();
        waitFor(() -> ReflectionHelpers.getField(BIManager.getInstance(), "pendingRequest") == null);
        assertTrue(new String(Files.readAllBytes(cache.toPath())).contains("session_start"));
        server = BiServer.start();
        controller.pause();
        // After the restart, pause sends exactly the cached session_start and the new session_end,
        // and the cache empties.
        waitFor(() -> events(server).equals("session_start,session_end,") && cache.length() == 0);
    }

    @Test
    public void eventsLoggedWhileABatchOfMoreThanTenUploadsReachTheServerOnce() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        File cache = new File(activity.getFilesDir(), "onesdk.cached.dat");
        waitFor(() -> events(server).contains("session_start") && cache.length() == 0);
        server.stop();
        // Twelve events pile up with the server down, and each failed attempt ends before the next
        // event, so the cache holds more than ten.
        for (int i = 0; i < 12; i++) {
            PlatformInterface.recordBeforeQuit();
            waitFor(() -> ReflectionHelpers.getField(BIManager.getInstance(), "pendingRequest") == null);
        }
        server = BiServer.start();
        // The server's lock keeps its answer back, so the second event is logged while the first batch is on its way.
        synchronized (server) {
            // The first call starts uploading the thirteen cached events; the second is logged
            // while that batch waits on the server's answer.
            PlatformInterface.recordBeforeQuit();
            PlatformInterface.recordBeforeQuit();
        }
        waitFor(() -> ReflectionHelpers.getField(BIManager.getInstance(), "pendingRequest") == null);
        PlatformInterface.recordBeforeQuit();
        waitFor(() -> cache.length() == 0);
        // 12 + 2 + 1 gives 15 session_end events, each received once: none is lost or sent twice.
        // session_start entries are removed before comparing.
        assertEquals("session_end,".repeat(15), events(server).replace("session_start,", ""));
    }

    /** The events received at biPath, in order, each followed by a comma. */
    private static String events(BiServer server) {
        StringBuilder events = new StringBuilder();
        try {
            for (String body : server.received(server.biPath())) {
                JSONArray batch = new JSONArray(body);
                for (int i = 0; i < batch.length(); i++) {
                    events.append(batch.getJSONObject(i).getString("event")).append(',');
                }
            }
        } catch (Exception e) {
            // Parse errors are wrapped so callers, including waitFor lambdas, need no checked
            // exceptions.
            throw new AssertionError(e);
        }
        return events.toString();
    }
}
