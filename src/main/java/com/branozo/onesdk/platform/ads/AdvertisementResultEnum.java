/*
 * Two-valued result whose string form is "1" for success and "0" for failure; isSuccess compares
 * that string.
 */
package com.branozo.onesdk.platform.ads;

enum AdvertisementResultEnum {

    Success("1"),
    Fail("0");

    private AdvertisementResultEnum(String value) {
        this.result = value;
    }

    private String result;

    public String toString() {
        return this.result;
    }

    public boolean isSuccess() {
        return Success.result.equals(result);
    }
}
