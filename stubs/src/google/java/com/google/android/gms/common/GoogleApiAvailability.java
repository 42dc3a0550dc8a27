// Stand-in for Google Play services' GoogleApiAvailability. BIManager only looks for this class, to
// tell the Google build (Play services in the app: it registers with the advertising id) from the
// channel build (no Play services: it registers once READ_PHONE_STATE is granted). So it is compiled
// apart from the app's classes, into target/google-classes, and is on the class path of the Google
// build's runs only.
package com.google.android.gms.common;

public class GoogleApiAvailability {
}
