package app.debug.log.util;

import android.util.Log;

/**
 * Debug logging helpers shared by the whole app. Callers from different parts use different
 * names for the same three jobs: start a message, log an error with it, log a labelled value.
 */
public final class DebugLog {

    private DebugLog() {
    }

    public static StringBuilder buildMessage(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder begin(String text) {
        return buildMessage(text);
    }

    public static StringBuilder builder(String text) {
        return buildMessage(text);
    }

    public static StringBuilder newBuilder(String text) {
        return buildMessage(text);
    }

    public static void logException(Throwable e, StringBuilder message, String tag) {
        Log.e(tag, message.append(e).toString(), e);
    }

    public static void logError(Throwable e, StringBuilder message, String tag) {
        logException(e, message, tag);
    }

    public static void logValue(String label, String value, String tag) {
        Log.d(tag, label + value);
    }

    public static void logInfo(String label, String value, String tag) {
        Log.i(tag, label + value);
    }

    public static void logDebug(String label, String value, String tag) {
        logValue(label, value, tag);
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
