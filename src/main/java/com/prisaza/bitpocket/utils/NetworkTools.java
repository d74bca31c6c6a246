/*
 * Runs a blocking HTTP GET on a new thread for each call and parses the body with JsonUtil's
 * shared mapper. A status other than 200, a connection or read failure, or a parse error each end
 * as a message for onFailed. The connection is released in every case.
 */
package com.prisaza.bitpocket.utils;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

public class NetworkTools {

    /**
     * GETs url off the main thread and reads the body as the given type. The result, or the
     * failure's message, is handed back on the main thread.
     */
    public static <T> void get(String url, Consumer<String> onFailed, Consumer<T> onSuccess,
                               TypeReference<T> type) {
        // Bound to the main looper, so both callbacks run on the main thread whatever thread calls
        // get.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                // 15 s each for connecting and for reading, so a stalled host ends in onFailed
                // instead of a thread that hangs.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                int statusCode = conn.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    // The body is not parsed here; a 404, for example, reaches onFailed as "HTTP
                    // 404 from " followed by the url.
                    throw new IOException("HTTP " + statusCode + " from " + url);
                }
                T result;
                try (InputStream in = conn.getInputStream()) {
                    result = JsonUtil.MAPPER.readValue(in, type);
                }
                mainHandler.post(() -> onSuccess.accept(result));
            } catch (Exception e) {
                // getMessage may be null for some exceptions, so onFailed can receive null.
                mainHandler.post(() -> onFailed.accept(e.getMessage()));
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }
}
