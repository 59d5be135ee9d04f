/*
 * Formats each log line with the date, time, level and context, prints ERROR lines to standard
 * error and all others to standard output, and also appends every line to a file once one is set.
 * Because write is synchronized, lines and stack traces from different threads do not interleave.
 */
package ru.cymebex.utils.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Prints each log line to the console and, once an output file is set, appends it to that file.
 */
public final class LogHandler {
    /**
     * Volatile, so a file set from one thread is seen by writers on other threads; while it is
     * null, lines go only to the console.
     */
    private static volatile File outputFile = null;

    private LogHandler() {
    }

    public static void setOutputFile(File file) {
        outputFile = file;
    }

    static synchronized void write(String level, String text, String context, Throwable error) {
        StringWriter line = new StringWriter();
        line.write(String.format("%tF %<tT [%s] %s: %s%n", new Date(), level, context, text));
        if (error != null) {
            error.printStackTrace(new PrintWriter(line, true));
        }
        (level.equals("ERROR") ? System.err : System.out).print(line);
        // Read once into a local, so the null check and the write use the same file even if
        // setOutputFile runs in between.
        File file = outputFile;
        if (file != null) {
            // The file is reopened in append mode for each line; a write failure is reported on
            // standard error and the line is not retried.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(line.toString());
            } catch (IOException e) {
                System.err.println("Unable to write log file " + file + ": " + e.getMessage());
            }
        }
    }
}
