/*
 * Maps each store, payment, login and ad platform to a lowercase name and an integer channel code,
 * with -1 meaning the constant has no code. Lookups work both ways: getValueOf finds a constant by
 * code in any Encodable enum, and equals(String) accepts either a numeric code or a name.
 */
package com.branozo.onesdk;

import android.text.TextUtils;

public enum PlatformEnum implements Encodable {
    Null("null"),
    Google("google", 7),
    MobileMarket("mobilemarket", 1),
    Aiyouxi("aiyouxi", 3),
    WoStore("wostore", 0),
    Migu("migu", 4),
    iPayNow("ipaynow", 9),

    Oppo("oppo", 22),
    Vivo("vivo", 12),
    Xiaomi("xiaomi", 14),
    Huawei("huawei", 20),
    Jinli("jinli", 21),
    Coolpad("coolpad", 17),
    UC("uc", 15),
    LeStore("lestore", 16),
    Samsung("samsung", 24),
    Zhuoyi("zhuoyi", 25),

    /**
     * Channel 9 is shared with iPayNow, and 8 is shared by Ysdk and Msdk below. getValueOf returns
     * whichever is declared first, so code 9 yields iPayNow and code 8 yields Ysdk.
     */
    Wechat("wechat", 9),
    Alipay("alipay", 11),
    Anzhi("anzhi", 13),
    Baidu("baidu", 10),

    // 乐视
    Letv("letv", 23),
    Ysdk("ysdk", 8),
    Msdk("msdk", 8),

    Qihoo("qihoo", 5),
    Meizu("meizu", 29),
    Anqu("anqu", 28),
    M4399("m4399", 30),
    Sogou("sogou", 31),
    WifiKey("wifikey", 32),
    Netease("netease", 33),
    Iqiyi("iqiyi", 26),

    NineGame("ninegame", 34),
    Toutiao("toutiao", 35),

    SamsungGalaxy("samsunggalaxy", 36),

    XiaomiOversea("xiaomioversea",37),
    OneStore("onestore",38),
    OppoOversea("oppooversea",39),
    HuaweiOversea("huaweioversea",40),
    HuaweiIntouch("huaweiintouch",41),

    Game233("game233", 42),

    Amazon("amazon", 66),

    Facebook("facebook"),
    QQ("qq"),
    Guest("guest"),

    ChinaMobile("chinamobile",96),
    ChinaUnicom("chinaunicom",97),
    ChinaTelecom("chinatelecom",98),

    SMS("sms", 99),

    /** below is for ads **/

    /**
     * start from 901
     */
    UnityAds("unityads", 901),
    Vungle("vungle", 902),
    Applovin("applovin", 903),
    AdColony("adcolony", 904),
    ChanceAd("chancead", 905),
    Admob("admob", 906),
    Inmobi("inmobi", 907),
    Mobvista("mobvista", 908),
    Ngad("ngad", 909),
    Yumiad("yumiad", 910),
    Oppoad("oppoad", 911),
    Mediation("mediation", 913),

    Qihooad("qihooad", 914),
    Kscad("kscad", 915),
    Shenqiad("shenqiad", 916),
    Baiduad("baiduad", 917),
    Vivoad("vivoad", 918),
    Tencentad("tencentad", 919),
    Uparpuad("uparpuad", 920),

    Toutiaoad("toutiaoad", 922),
    Xiaomiad("xiaomiad", 923),
    Huaweiad("huaweiad", 924),

    Tapjoy("tapjoy", 925);


    private String platform;
    /**
     * -1 marks the constants built with the one-argument constructor, such as Null, Facebook, QQ
     * and Guest.
     */
    private int channel = -1;

    PlatformEnum(String platform) {
        this.platform = platform;
        channel = -1;
    }

    PlatformEnum(String platform, int channel) {
        this.platform = platform;
        this.channel = channel;
    }

    /**
     * Scans the constants in declaration order and returns the first whose getChannel equals the
     * code, or null when none does. Passing -1 returns the first code-less constant, which in this
     * enum is Null.
     */
    public static <T extends Enum<T> & Encodable> T getValueOf(Class<T> enumType, int channel) {
        T[] list = enumType.getEnumConstants();

        for (T pt : list) {
            if (pt.getChannel() == channel) {
                return pt;
            }
        }

        return null;
    }

    /**
     * Negative codes never match, so code-less constants cannot be reached through this overload,
     * not even with -1.
     */
    public boolean equals(int channel) {
        return channel > -1 && this.channel == channel;
    }

    /**
     * A non-empty string that parses as an int is compared only as a channel code and never by
     * name, so "4" matches Migu and "-1" matches nothing. Any other string, including null or
     * empty, falls through to a case-insensitive name compare, where null gives false.
     */
    public boolean equals(String platform) {
        if (!TextUtils.isEmpty(platform)) {
            // is channelid ?
            try {
                return equals(Integer.parseInt(platform));
            } catch (Exception e) {
            }
        }
        return this.platform.equalsIgnoreCase(platform);
    }

    @Override
    public int getChannel() {
        return channel;
    }

    /**
     * Lowercases on every call, so callers always get lowercase text, while equals(String) ignores
     * case anyway.
     */
    public String getPlatform() {
        return this.platform.toLowerCase();
    }
}
