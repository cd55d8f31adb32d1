/*
 * Static front over a java.util.logging logger named palio: info and warn log plain messages,
 * while fatal and error log at SEVERE with the instance's name in front, fatal adding FATAL, and
 * one form of error attaching the throwable's stack trace.
 */
package palio;

import java.util.logging.Level;

/**
 * Server log, written through java.util.logging.
 */
public final class Logger {
    private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger("palio");

    public static void info(String message) {
        log.info(message);
    }

    public static void warn(String message) {
        log.warning(message);
    }

    public static void fatal(Instance instance, String message) {
        log.severe("FATAL " + instance.getName() + ": " + message);
    }

    public static void error(Instance instance, String message) {
        log.severe(instance.getName() + ": " + message);
    }

    public static void error(Instance instance, String message, Throwable exception) {
        log.log(Level.SEVERE, instance.getName() + ": " + message, exception);
    }
}
