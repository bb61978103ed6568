/*
 * Static logging helpers that each pass through isLoggingEnabled, which returns false, so none of
 * them write to the Android log. getTag builds a tag naming the caller's location from the current
 * stack.
 */
package utils;

import android.os.Looper;
import android.util.Log;

public class DebugLog {
    // Builds a tag from the caller's file name and line number
    public static String getTag() {
        // Stays empty if no stack frame is named getTag.
        String tag = "";

        StackTraceElement stElements[] = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stElements.length; i++) {
            // The frame after getTag is its caller. The loop does not break, so the last matching
            // frame wins.
            if (stElements[i].getMethodName().equals("getTag")) {
                String threadMark = Looper.myLooper() == Looper.getMainLooper() ? "[MAIN]" : "[OTHER]";
                tag = "[" + stElements[i + 1].getFileName() + ":" + stElements[i + 1].getLineNumber() + "]" + threadMark;
            }
        }

        return tag;
    }

    public static void logError(String tag, String message) {
        if (isLoggingEnabled())
            Log.e(tag, message);
    }

    public static void logWarning(String tag, String message) {
        if (isLoggingEnabled())
            Log.w(tag, message);
    }

    /**
     * Gate for every log method here. Callers still build their message strings before this check
     * runs.
     */
    private static boolean isLoggingEnabled() {
        return false;
    }

    public static void logWarn(String tag, String message) {
        if (isLoggingEnabled())
            Log.w(tag, message);
    }

    public static void logDebug(String tag, String message) {
        if (isLoggingEnabled())
            Log.d(tag, message);
    }

    public static void logWarningSecondary(String tag, String message) {
        if (isLoggingEnabled())
            Log.w(tag, message);
    }

}
