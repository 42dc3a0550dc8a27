/*
 * At process start, creates the Google platform singleton with the application context, which
 * starts the advertising-id fetch, and activates Facebook app-event logging.
 */
package com.branozo.monsters;

import android.support.multidex.MultiDexApplication;

import com.facebook.appevents.AppEventsLogger;

public class GoogleApplication extends MultiDexApplication {
	@Override
	public void onCreate() {
		super.onCreate();

        GooglePlatformInterface.getInstance(this).init();

		AppEventsLogger.activateApp(this);
	}
}
