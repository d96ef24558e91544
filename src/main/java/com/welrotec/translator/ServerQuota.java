/*
 * Builds a device identity payload and posts it as JSON, with a stored login token, to a
 * configurable server that checks or consumes usage quota. Both consume and status go through
 * postJson, which retries transient I/O failures around postJsonOnce. They then pass the reply to
 * applyServerFlags, which can wipe locally stored model credentials. All state lives in one
 * private preferences file: the token, the server URL, the install identity and the model keys.
 */
package com.welrotec.translator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class ServerQuota {
    private static final String DEFAULT_SERVER = "http://203.0.113.10";
    private static final String OLD_PUBLIC_SERVER = "http://203.0.113.10:8718";
    private static final String OLD_DEFAULT_SERVER = "http://192.168.3.201:8718";
    private static final String OLD_TUNNEL_SERVER = "https://relay-tunnel.example";
    private static final String PREFS = "ai_model_config";

    private ServerQuota() {}

    /**
     * Creates and saves a random install id and a first-seen timestamp on the first call, and
     * reuses them afterwards. If only the timestamp is missing, just the timestamp is filled in
     * and saved.
     */
    public static JSONObject devicePayload(Context context) throws Exception {
        SharedPreferences prefs = prefs(context);
        String installId = prefs.getString("install_id", "");
        String installFirstSeen = prefs.getString("install_first_seen_at", "");
        if (installId.length() == 0) {
            installId = UUID.randomUUID().toString();
            if (installFirstSeen.length() == 0) installFirstSeen = String.valueOf(System.currentTimeMillis());
            prefs.edit().putString("install_id", installId)
                    .putString("install_first_seen_at", installFirstSeen).apply();
        } else if (installFirstSeen.length() == 0) {
            installFirstSeen = String.valueOf(System.currentTimeMillis());
            prefs.edit().putString("install_first_seen_at", installFirstSeen).apply();
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // When the platform id is absent, the manufacturer and model stand in, so device_id
        // becomes "android-" plus manufacturer, a hyphen and the model.
        if (androidId == null || androidId.length() == 0) androidId = Build.MANUFACTURER + "-" + Build.MODEL;
        return new JSONObject().put("device_id", "android-" + androidId)
                .put("device_name", Build.MANUFACTURER + " " + Build.MODEL)
                .put("platform", "android")
                .put("app_version", appVersion(context))
                .put("android_id", androidId)
                .put("brand", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER)
                .put("model", Build.MODEL == null ? "" : Build.MODEL)
                .put("os_version", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE)
                .put("install_id", installId)
                .put("install_first_seen_at", installFirstSeen);
    }

    /**
     * Amount is clamped to at least 1, so 0 or -5 is sent as 1. Server flags are applied before
     * the allowed check, so keys are cleared even when the request is refused.
     */
    public static JSONObject consume(Context context, String category, int amount, String detail) throws Exception {
        JSONObject payload = devicePayload(context)
                .put("category", category)
                .put("amount", Math.max(1, amount))
                .put("detail", detail == null ? "" : detail);
        JSONObject data = postJson(context, "/api/quota/consume", payload);
        applyServerFlags(context, data);
        if (!data.optBoolean("allowed", false)) {
            throw new Exception(data.optString("reason", "额度不足或授权不可用"));
        }
        return data;
    }

    public static JSONObject status(Context context) throws Exception {
        JSONObject data = postJson(context, "/api/quota/status", devicePayload(context));
        applyServerFlags(context, data);
        return data;
    }

    public static JSONObject postJson(Context context, String path, JSONObject payload) throws Exception {
        IOException lastError = null;
        // Chat calls get 2 attempts; every other path gets 3.
        int attempts = "/api/model/chat".equals(path) ? 2 : 3;
        for (int i = 0; i < attempts; i++) {
            try {
                return postJsonOnce(context, path, payload);
            } catch (IOException e) {
                lastError = e;
                // Only IOExceptions reach this point. A missing token, a JSON parse error or an
                // ok:false reply leaves the loop at once without a retry.
                if (i >= attempts - 1 || !isTransientNetworkError(e)) throw e;
                try {
                    // The pause grows linearly: 250 ms before the second attempt and 500 ms before
                    // the third.
                    Thread.sleep(250L * (i + 1));
                } catch (InterruptedException ignored) {
                    // The interrupt flag is restored and the original network error is rethrown,
                    // with no further attempts.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
        // This fallback is reached only if the loop ends without returning or throwing.
        throw lastError == null ? new IOException("网络请求失败") : lastError;
    }

    private static JSONObject postJsonOnce(Context context, String path, JSONObject payload) throws Exception {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString("auth_token", "");
        // The token is checked before any connection is opened.
        if (token.length() == 0) throw new Exception("未登录，请先登录");
        URL url = new URL(serverUrl(context) + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(readTimeoutFor(path));
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            // The same token goes out both as a Bearer authorization and in a separate header.
            conn.setRequestProperty("X-Auth-Token", token);
            conn.setRequestProperty("Connection", "close");
            byte[] body = payload.toString().getBytes("UTF-8");
            // Declaring the exact body length sends the request unchunked.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
            int code = conn.getResponseCode();
            String text = readResponse(conn);
            JSONObject data = text.length() == 0 ? new JSONObject() : new JSONObject(text);
            // A 200 reply with an empty body becomes an empty object, so it also fails here with
            // the message "HTTP 200". When the error field is present, its text becomes the
            // exception message.
            if (code >= 400 || !data.optBoolean("ok", false)) throw new Exception(data.optString("error", "HTTP " + code));
            return data;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Classifies by case-insensitive substring of the message; a null message counts as not
     * transient.
     */
    private static boolean isTransientNetworkError(IOException e) {
        String msg = e.getMessage();
        if (msg == null) return false;
        msg = msg.toLowerCase();
        return msg.contains("unexpected end of stream")
                || msg.contains("connection reset")
                || msg.contains("timeout")
                || msg.contains("timed out")
                || msg.contains("eof");
    }

    /**
     * Read timeouts depend on the path: 42 s for chat, 45 s for audio, 15 s for all others.
     */
    private static int readTimeoutFor(String path) {
        if ("/api/model/chat".equals(path)) return 42000;
        if ("/api/model/audio".equals(path)) return 45000;
        return 15000;
    }

    public static void applyServerFlags(Context context, JSONObject data) {
        // A null reply or a missing or false flag leaves the stored keys untouched.
        if (data == null || !data.optBoolean("clear_model_keys", false)) return;
        clearLocalModelSecrets(context);
    }

    public static void clearLocalModelSecrets(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit()
                .remove("api_key")
                .remove("audio_app_id")
                .remove("audio_access_key")
                .remove("doubao_audio_app_id")
                .remove("doubao_audio_access_key")
                .remove("qwen_audio_api_key");
        // Any key with the api_key_for_ prefix is also removed. All removals land in one apply.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (key != null && key.startsWith("api_key_for_")) editor.remove(key);
        }
        editor.apply();
    }

    public static String serverUrl(Context context) {
        // A blank or missing value falls back to the default. Trailing slashes are stripped so
        // that appending "/api/..." never gives a double slash; for example "host/ " becomes
        // "host".
        String url = prefs(context).getString("license_server_url", DEFAULT_SERVER);
        if (url == null || url.trim().length() == 0) url = DEFAULT_SERVER;
        url = url.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        // Stored legacy addresses are migrated to the current default.
        if (OLD_PUBLIC_SERVER.equals(url) || OLD_DEFAULT_SERVER.equals(url) || OLD_TUNNEL_SERVER.equals(url)) {
            url = DEFAULT_SERVER;
            // The replacement is written back, so the stored preference itself holds the default
            // from then on.
            prefs(context).edit().putString("license_server_url", url).apply();
        }
        return url;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String appVersion(Context context) {
        try {
            // Any failure in the lookup yields an empty string instead of an exception.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String readResponse(HttpURLConnection conn) throws Exception {
        // Replies with status 400 or above are read from the error stream, which can be null; that
        // case returns an empty string.
        InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (is == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        reader.close();
        return sb.toString();
    }
}
