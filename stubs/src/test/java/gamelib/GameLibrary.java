/*
 * Stand-in for the game's native library (the cocos2d-x game that loads this Java side). Robolectric
 * instruments com.branozo, which turns the JNI methods into plain ones; the shadows in this package
 * receive them and record each call here (name and arguments), readable by tests and the start
 * example, and logged. The three getters answer the values set here (0, "" and 0 until then).
 */
package gamelib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameLibrary {
    private static final List<String> calls = new ArrayList<>();
    private static int currentPlatform = 0;
    private static String userId = "";
    private static int userLevel = 0;

    /** Records "name(arg1, arg2, ...)". */
    static synchronized void record(String name, Object... args) {
        String list = Arrays.deepToString(args);
        String call = name + "(" + list.substring(1, list.length() - 1) + ")";
        calls.add(call);
        System.out.println("[game] " + call);
    }

    public static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** The calls of one native method, each as its argument list "(...)". */
    public static synchronized List<String> calls(String name) {
        List<String> result = new ArrayList<>();
        for (String call : calls) {
            if (call.startsWith(name + "(")) {
                result.add(call.substring(name.length()));
            }
        }
        return result;
    }

    public static synchronized void reset() {
        calls.clear();
        currentPlatform = 0;
        userId = "";
        userLevel = 0;
    }

    public static void setCurrentPlatform(int platform) {
        currentPlatform = platform;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setUserLevel(int level) {
        userLevel = level;
    }

    static int currentPlatform() {
        return currentPlatform;
    }

    static String userId() {
        return userId;
    }

    static int userLevel() {
        return userLevel;
    }
}
