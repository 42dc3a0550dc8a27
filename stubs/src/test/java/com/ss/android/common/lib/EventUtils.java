// Stand-in for the channel analytics SDK's EventUtils, which PlatformInterface reaches by
// reflection: records each register event (platform and success), readable by tests, and logs it.
package com.ss.android.common.lib;

import java.util.ArrayList;
import java.util.List;

public class EventUtils {
    private static final List<String> registers = new ArrayList<>();

    public static synchronized void setRegister(String platform, boolean success) {
        registers.add(platform + ":" + success);
        System.out.println("[analytics] register " + platform + " " + success);
    }

    public static synchronized List<String> registers() {
        return new ArrayList<>(registers);
    }
}
