package com.branozo.onesdk;

/**
 * A platform value that carries a numeric channel id, so PlatformEnum.getValueOf can look it up.
 */
public interface Encodable {
    int getChannel();
}
