package app.media;

import android.util.Log;


/**
 * Helper class for log messages
 */

public class LogHelper {

    /**
     * Get a tag for the given class: "uamp_" followed by its simple name,
     * cut to 17 characters when it is longer than 18.
     *
     * @param clazz the class to find the tag for
     * @return the final log tag
     */
    public static String getTag(Class clazz) {
        String tag = clazz.getSimpleName();
        final int maxLength = 18;

        // Example: "MediaNotificationReceiver" has 25 characters, so it is cut to
        // "MediaNotification" and the tag becomes "uamp_MediaNotification". A tag never exceeds 23
        // characters, which is the tag limit of Log.isLoggable.
        return tag.length() > maxLength ? "uamp_" + tag.substring(0, maxLength - 1) :
                "uamp_" + tag;
    }

    /**
     * Logs the joined message parts, followed by the stack trace of the throwable if there is one,
     * if the {@link Log#isLoggable(String, int)} check passes.
     *
     * @param tag the tag for the record to log.
     * @param level the level for the record to log.
     * @param throwable {@link Throwable} for the record to log, {@code null} if there is none.
     * @param messageParts the pieces of the message to log.
     * @see Log#isLoggable(String, int)
     * @see Log#println(int, String, String)
     */
    @SuppressWarnings("Guard")
    public static void log(String tag, int level, Throwable throwable, Object... messageParts) {
        // This is checked first, so nothing is joined when the level is disabled.
        if (Log.isLoggable(tag, level)) {
            String message;
            // A lone part skips the builder. It must not be null, because toString() is called on
            // it, whereas the joined path prints null parts as "null".
            if (throwable == null && messageParts != null && messageParts.length == 1) {
                message = messageParts[0].toString();
            } else {
                StringBuilder sb = new StringBuilder();
                if (messageParts != null) {
                    for (Object part : messageParts) {
                        sb.append(part);
                    }
                }
                if (throwable != null) {
                    sb.append("\n");
                    sb.append(Log.getStackTraceString(throwable));
                }
                message = sb.toString();
            }
            Log.println(level, tag, message);
        }
    }

    /**
     * Logs the message parts at error level.
     *
     * @param tag the tag for the record to log.
     * @param messageParts the pieces of the message to log.
     * @see #log(String, int, Throwable, Object...)
     */
    @SuppressWarnings("unused")
    public static void logError(String tag, Object... messageParts) {
        log(tag, Log.ERROR, null, messageParts);
    }
}
