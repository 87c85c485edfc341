/*
 * Logging facade whose three methods have empty bodies, so calls to them have no effect.
 */
package com.velvefen.customer.util;

public class Logger {
    public static void logMessage(String message) {
    }

    public static void logWithTag(String tag, String message) {
    }

    public static void logError(String message) {
    }
}
