/*
 * Sends one POST and returns the reply as text, or null on a non-200 status or an I/O failure,
 * logging the reason either way.
 */
package app.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

class HttpUtil {
    /**
     * POSTs the body with timeoutMs to connect and to read. Returns the body of an HTTP 200 with
     * each line ended by "\r\n", otherwise null. raw marks the log upload's plain bytes; every
     * other body is JSON.
     */
    static String httpPost(String urlStr, byte[] body, int timeoutMs, boolean raw) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", raw ? "application/octet-stream" : "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            // Reading the status sends the request; any status but 200, other 2xx codes included,
            // returns null.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                CacheLogger.logWarn("HttpUtil", "code != 200 code=" + code + " url=" + urlStr);
                return null;
            }
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips "\n" or "\r\n", so every line, the last included, ends in
                    // "\r\n": a body "a\nb" comes back as "a\r\nb\r\n", and an empty 200 body as
                    // "", not null.
                    sb.append(line).append("\r\n");
                }
            }
            return sb.toString();
        } catch (IOException e) {
            CacheLogger.logError("HttpUtil", "IOException, " + e + " url=" + urlStr);
            return null;
        }
    }
}
