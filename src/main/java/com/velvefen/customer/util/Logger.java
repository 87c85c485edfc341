package com.velvefen.customer.util;

public class Logger {
    public static void logMessage(String s) {
    }

    public static void logWithTag(String t, String s) {
    }

    public static void logError(String s) {
    }
}
