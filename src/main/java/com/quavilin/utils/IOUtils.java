/*
 * Closes any number of resources in order, skipping nulls and swallowing IOException so one
 * failing close does not stop the rest.
 */
package com.quavilin.utils;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {

    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                    // Closing resources - best effort
                }
            }
        }
    }
}
