/*
 * Sends plain HttpURLConnection requests and returns whole response bodies, turning a non-2xx
 * status into an HttpException that carries the status and the error body. Both public request
 * methods pass through open(), which applies the optional tube42.server redirection and the
 * timeouts. They then go through body(), which reads the entire answer and disconnects in a
 * finally block. online() only inspects the active network and makes no request.
 */
package com.lanrono.tube42.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Düz HttpURLConnection istekleri. JVM özelliği tube42.server verilmişse (örneğin
 * http://127.0.0.1:8042) her istek, adresin kendi yolu ve sorgusuyla o sunucuya gider.
 */
public final class Http {
    private Http() {}

    /** A non-2xx answer; code is its HTTP status. */
    public static final class HttpException extends IOException {
        public final int code;

        public HttpException(int code, String body) {
            // The message is "HTTP 404" for an empty body and "HTTP 404: text" otherwise; body
            // must not be null, since length() is called on it.
            super("HTTP " + code + (body.length() > 0 ? ": " + body : ""));
            this.code = code;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean online(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as offline, as does the absence of an active
        // network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String postJsonBasic(String url, String json, String userAgent)
            throws IOException {
        HttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        // setDoOutput must come before getOutputStream. The JSON is written in full and the stream
        // closed before body() asks for the response code.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("User-Agent", userAgent);
        OutputStream out = connection.getOutputStream();
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // The answer is decoded as UTF-8 whatever charset the server declares.
        return new String(body(connection), "UTF-8");
    }

    public static byte[] get(String url) throws IOException {
        return body(open(url));
    }

    private static HttpURLConnection open(String url) throws IOException {
        String server = System.getProperty("tube42.server");
        if (server != null && server.length() > 0) url = server + new URL(url).getFile();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 15 s to connect and 20 s between reads; a timeout reaches the caller as an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws IOException {
        try {
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // For an error status the error stream is read instead. It may be null when there is
            // no body, in which case the exception message holds only the status.
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                in.close();
            }
            // The exception is thrown only after the error body has been drained, so its text can
            // be shown to the user.
            if (!ok) throw new HttpException(code, out.toString("UTF-8"));
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
