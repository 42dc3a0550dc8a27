// Stand-in for the channel analytics SDK's EventUtils, which PlatformInterface reaches by
// reflection for both of its calls: records each register event (platform and success) and each
// purchase event (type, name, id, count, channel, currency, success, amount), readable by tests,
// and logs it.
package com.ss.android.common.lib;

import java.util.ArrayList;
import java.util.List;

public class EventUtils {
    private static final List<String> registers = new ArrayList<>();
    private static final List<String> purchases = new ArrayList<>();

    public static synchronized void setRegister(String platform, boolean success) {
        registers.add(platform + ":" + success);
        System.out.println("[analytics] register " + platform + " " + success);
    }

    public static synchronized void setPurchase(String type, String name, String id, int num,
            String channel, String currency, boolean success, int amount) {
        String purchase = type + " " + name + " " + id + " " + num + " " + channel + " " + currency
                + " " + success + " " + amount;
        purchases.add(purchase);
        System.out.println("[analytics] purchase " + purchase);
    }

    public static synchronized List<String> registers() {
        return new ArrayList<>(registers);
    }

    public static synchronized List<String> purchases() {
        return new ArrayList<>(purchases);
    }
}
