package com.branozo.onesdk.platform.login;

/**
 * Answers of a login platform, given to LoginController and passed on to the platform adapter.
 */
public interface LoginListener {

    /**
     * Login finished.
     * @param result true when the player is logged in
     * @param platform channel / social type of the platform that answered
     * @param uniqueId the player's unique id on that platform ("" on failure)
     * @param originalData the platform's raw answer, may be null
     */
    void onLogin(boolean result, int platform, String uniqueId, String originalData);

    /** Extra platform event, such as a logout or switch-account request. */
    void onExtra(int e);

    /** The player's info as JSON. */
    void onGetUserInfo(String userInfo);

    /** The player's friend list as the platform returns it. */
    void onGetFirends(String rawFriends);

    /** Result of a share. */
    void onShareResult(String raw);

    /**
     * Update check / update progress.
     * @param isSucc true when the update succeeded or is required
     * @param socialType the event id
     * @param respStr the platform's answer, such as a download URL
     */
    void onUpdate(boolean isSucc, int socialType, String respStr);
}
