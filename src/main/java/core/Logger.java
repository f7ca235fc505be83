package core;

import java.util.Date;

/**
 * Writes log lines, with their time and tag, to standard output.
 */
public class Logger {

    public static void logIt(String tag, String message) {
        System.out.println(new Date() + " [" + tag + "] " + message);
    }

    public static void logIt(String tag, String message, Exception e) {
        logIt(tag, message);
        e.printStackTrace(System.out);
    }
}
