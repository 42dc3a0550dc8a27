// Stand-in for the Facebook SDK's AppEventsLogger: app activations and logged events are kept in
// memory (readable by tests) and logged with android.util.Log; nothing is sent anywhere.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    /** Name of the event that activateApp logs. */
    public static final String EVENT_ACTIVATED_APP = "fb_mobile_activate_app";

    /** One logged event: valueToSum is null when the event was logged without one. */
    public static class LoggedEvent {
        public final String name;
        public final Double valueToSum;
        public final Bundle parameters;

        LoggedEvent(String name, Double valueToSum, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters;
        }
    }

    private static final List<LoggedEvent> sEvents = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        record(EVENT_ACTIVATED_APP, null, null);
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        record(eventName, null, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        record(eventName, valueToSum, parameters);
    }

    /** For tests: a copy of the events logged so far, oldest first. */
    public static synchronized List<LoggedEvent> loggedEvents() {
        return new ArrayList<>(sEvents);
    }

    /** For tests: forgets the logged events. */
    public static synchronized void reset() {
        sEvents.clear();
    }

    private static synchronized void record(String name, Double valueToSum, Bundle parameters) {
        sEvents.add(new LoggedEvent(name, valueToSum, parameters == null ? null : new Bundle(parameters)));
        Log.i(TAG, "logEvent: " + name + (valueToSum == null ? "" : " value=" + valueToSum)
                + (parameters == null ? "" : " " + parameters));
    }
}
