/*
 * Gives every log line a level, INFO, DEBUG or ERROR, and passes it to LogHandler, dropping DEBUG
 * lines until debug mode is switched on.
 */
package ru.cymebex.utils.logging;

/**
 * Writes the program's log lines through LogHandler. Debug lines are written only after
 * initializeLogging(true).
 */
public final class SystemLogger {
    /**
     * Volatile, so a change made by initializeLogging is seen by all logging threads; it starts
     * false, so debug output stays off until enabled.
     */
    private static volatile boolean debugMode = false;

    private SystemLogger() {
    }

    public static void initializeLogging(boolean debug) {
        debugMode = debug;
    }

    public static void message(String text, String context) {
        LogHandler.write("INFO", text, context, null);
    }

    public static void debug(String text, String context) {
        if (debugMode) {
            LogHandler.write("DEBUG", text, context, null);
        }
    }

    /**
     * Passes a null error, so no stack trace is printed.
     */
    public static void error(String text, String context) {
        error(text, context, null);
    }

    public static void error(String text, String context, Throwable error) {
        LogHandler.write("ERROR", text, context, error);
    }
}
