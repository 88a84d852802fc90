package app.debug.log.util;

import android.util.Log;

/**
 * Debug logging helpers shared by the whole app: start a message, log an error with it, log a
 * labelled value.
 */
public final class DebugLog {

    private DebugLog() {
    }

    public static StringBuilder buildMessage(String text) {
        return new StringBuilder(text);
    }

    /**
     * Appends the throwable to the caller's builder, so that builder is changed; the throwable
     * also goes as the third argument for its stack trace.
     */
    public static void logException(Throwable e, StringBuilder message, String tag) {
        Log.e(tag, message.append(e).toString(), e);
    }

    public static void logValue(String label, String value, String tag) {
        Log.d(tag, label + value);
    }

    public static void logInfo(String label, String value, String tag) {
        Log.i(tag, label + value);
    }
}
