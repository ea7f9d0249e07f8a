/*
 * Holds two static helpers: one posts a task to the main thread's queue, and the other copies a
 * stream through an 8 KB buffer.
 */
package com.tapfortap.sdk;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Utils {

    static void postToMainLooper(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Copies the whole input to the output and closes both.
     *
     * @return the number of bytes copied
     */
    static long copyStream(InputStream in, OutputStream out) throws IOException {
        long count = 0;
        try {
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                count += read;
            }
        } finally {
            // The nested finally closes the output even when closing the input throws, and an
            // exception from the copy loop still closes both streams.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
        return count;
    }
}
