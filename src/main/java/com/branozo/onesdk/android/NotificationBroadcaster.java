/*
 * Turns an incoming broadcast into a posted notification. onReceive copies the string extras into
 * fields and builds a notification whose tap reopens the app's launch activity with the notify
 * extras attached. The notification is posted with the numeric notifyType as its id. When
 * notifyURL is set, onReceive then queues a Volley POST whose body is built later from the same
 * fields, so those fields are state shared between onReceive and the request. Sound is muted at
 * night, and a custom expanded layout is used when the app supplies the needed resources and a big
 * title.
 */
package com.branozo.onesdk.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.branozo.onesdk.utils.NetworkVolleyManager;
import com.branozo.onesdk.utils.Utils;

import java.util.Calendar;

import org.json.JSONObject;

public class NotificationBroadcaster extends BroadcastReceiver {

    private String notifyUid = null;
    private String notifyType = null;
    private String notifyKey = null;
    private String notifyUrl = null;

    private String bigContentTitle = "";
    private String generateParams = "";

    private String channelId = "";
    private String channelName = "";
    private String description = "";

    /**
     * The response and error listeners are empty, so the outcome of the report is ignored. getBody
     * runs when Volley sends the request, and it reads notifyType and generateParams from the
     * fields at that time.
     */
    private void sendRecallRequest(Context context) {

        // Request a string response from the provided URL.
        StringRequest strRequest = new StringRequest(Request.Method.POST, notifyUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public
            @Nullable
            byte[] getBody() {
                String bodyJson = null;

                // Nests sceneId (notifyType as an int) and statusId 0 under a data key inside the
                // generateParams object. For example, generateParams {"uid":"7"} with notifyType
                // "3" gives {"uid":"7","data":{"sceneId":3,"statusId":0}}. A non-numeric
                // notifyType or a generateParams that is not a JSON object makes this return null.
                JSONObject dataObj = new JSONObject();
                try {
                    dataObj.put("sceneId", Integer.valueOf(notifyType));
                    dataObj.put("statusId", 0);

                    JSONObject bodyObj = new JSONObject(generateParams);
                    bodyObj.put("data", dataObj);

                    bodyJson = bodyObj.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                // The JSON text is passed through Utils.compress and then Utils.reverseBytes. If
                // compress throws, null is returned; if only the second step throws, the
                // compressed bytes are returned as they are.
                byte[] bytes = null;
                try {
                    bytes = Utils.compress(bodyJson.getBytes());
                    return Utils.reverseBytes(bytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    return bytes;
                }
            }
        };


        NetworkVolleyManager.getInstance(context).addToRequestQueue(strRequest);
    }

    /**
     * Uses the default time zone. Hours 0 to 8 and hour 23 count as night, so 08:59 and 23:00 are
     * silent while 09:00 and 22:59 are not.
     */
    private boolean isNightTime() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);   //时

        return hour < 9 || hour > 22;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String pkgName = context.getPackageName();

        channelId = intent.getStringExtra("channelID");
        channelName = intent.getStringExtra("channelName");
        description = intent.getStringExtra("description");

        notifyUid = intent.getStringExtra("notifyUID");
        notifyType = intent.getStringExtra("notifyType");
        notifyKey = intent.getStringExtra("notifyKey");
        notifyUrl = intent.getStringExtra("notifyURL");

        bigContentTitle = intent.getStringExtra("bigContentTitle");
        generateParams = intent.getStringExtra("generateParams");

        // The tap target is this package's launcher intent, carrying the notify extras so the
        // launched activity can read which notification opened it.
        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        appIntent.putExtra("notifyUID", notifyUid);
        appIntent.putExtra("notifyType", notifyType);
        appIntent.putExtra("notifyKey", notifyKey);
        appIntent.putExtra("notifyURL", notifyUrl);

        appIntent.putExtra("generateParams", generateParams);

        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
        // A random request code from 0 to 1000000 keeps each PendingIntent distinct, so
        // FLAG_CANCEL_CURRENT does not cancel the intent of a notification already on screen.
        PendingIntent pendingIntent = PendingIntent.getActivity( context, (int)Math.round(Math.random()*1000000), appIntent,  PendingIntent.FLAG_CANCEL_CURRENT);

        Resources r = context.getResources();
        // getIdentifier returns 0 when a resource is missing, so the small icon falls back from
        // mf_ic_notification to the ic_launcher mipmap.
        int iconId = r.getIdentifier("mf_ic_notification", "mipmap", pkgName);

        if (iconId == 0)
            iconId = r.getIdentifier("ic_launcher", "mipmap", pkgName);
        int bigIconId =  r.getIdentifier("mf_recall_notification", "drawable", pkgName);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // These lookups feed the custom expanded view below, which is used only if every id is
        // non-zero.
        int notification_layout = r.getIdentifier("recall_notification_layout", "layout", pkgName);

        int recall_img = r.getIdentifier("recall_free_stype_img", "id", pkgName);
        int recall_txt1 = r.getIdentifier("recall_custom_content1", "id", pkgName);
        int recall_txt2 = r.getIdentifier("recall_custom_content2", "id", pkgName);

        // A non-empty bigContentTitle replaces notifyTitle as the title.
        String title = intent.getStringExtra("notifyTitle");
        if (!bigContentTitle.equals("")) {
            title = bigContentTitle;
        }

        // Notification.Builder with setPriority is used from API 16 on; older devices take the
        // NotificationCompat branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            Notification.Builder builder = new Notification.Builder(context).setSmallIcon(iconId)
                    .setContentIntent(pendingIntent).setContentTitle(title)
                    .setContentText(intent.getStringExtra("notifyContent"))
                    .setWhen(System.currentTimeMillis())
                    .setTicker(intent.getStringExtra("notifyContent")).setPriority(Notification.PRIORITY_MAX);


            if (isNightTime()) {
                builder.setSound(null);
            } else {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            // On API 26 and later, a high-importance channel is created and used only when both
            // the channelID and channelName extras are non-empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !TextUtils.isEmpty(channelId) && !TextUtils.isEmpty(channelName)) {
                NotificationChannel mChannel = new
                        NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription(description);
                manager.createNotificationChannel(mChannel);

                builder.setChannelId(channelId);//set the created channelId id to the Notification Builder
            }

            Notification notification = builder.build();


            // The custom expanded layout shows the drawable, the big title and the notify content.
            // It is attached after build(), directly on bigContentView.
            if (bigIconId != 0 && notification_layout != 0 && recall_img != 0 && recall_txt1 != 0 && recall_txt2 != 0 && !bigContentTitle.equals("")) {
                RemoteViews row = new RemoteViews(pkgName, notification_layout);
                row.setImageViewResource(recall_img, bigIconId);
                row.setTextViewText(recall_txt1, bigContentTitle);
                row.setTextViewText(recall_txt2, intent.getStringExtra("notifyContent"));

                notification.bigContentView = row;
            }

            // notifyType doubles as the notification id, so a new notification of the same type
            // replaces the previous one. A non-numeric type throws NumberFormatException here.
            manager.notify(Integer.parseInt(notifyType), notification);

        } else {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(iconId)
                    .setContentIntent( pendingIntent ).setContentTitle(title)
                    .setContentText(intent.getStringExtra("notifyContent"))
                    .setWhen(System.currentTimeMillis())
                    .setTicker(intent.getStringExtra("notifyContent"));

            if (isNightTime()) {
                builder.setSound(null);
            } else {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                int appLaunchIconId = r.getIdentifier("ic_launcher", "mipmap", pkgName);
                if (appLaunchIconId != 0 && appLaunchIconId != iconId) {
                    builder.setLargeIcon(BitmapFactory.decodeResource(r, appLaunchIconId));
                }

            }

            manager.notify(Integer.parseInt(notifyType), builder.build());
        }

        // The report is queued after the notification is posted, and only when notifyURL is
        // non-empty.
        if (!TextUtils.isEmpty(notifyUrl)) {
            sendRecallRequest(context);
        }

    }

}
