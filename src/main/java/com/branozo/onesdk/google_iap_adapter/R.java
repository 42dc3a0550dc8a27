package com.branozo.onesdk.google_iap_adapter;

public final class R {
    public static final class string {
        public static final int app_name = 2131165252;
    }
}
