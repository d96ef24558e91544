/*
 * Checks a server for a newer Android build on a background executor, saves the reported latest
 * version to SharedPreferences, and when an update with a download address exists, shows a dialog
 * on the UI thread that can only be closed through its buttons. Choosing to update streams the
 * package into app-specific external storage on the same executor, reporting throttled percent
 * progress. It then hands the file to the system installer through a FileProvider URI, first
 * sending the user to the unknown-sources setting on Android 8+ when that permission is missing.
 * Two static flags stop a second launch check or a second dialog while one is active, and every
 * status line goes through setStatus to the optional callback on the UI thread.
 */
package com.welrotec.translator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class AppUpdateHelper {
    /**
     * Receives user-visible status lines; setStatus always invokes it on the UI thread, and
     * passing null silences all reporting.
     */
    public interface StatusCallback { void setStatus(String text); }

    /**
     * Set while a launch check is in flight so overlapping calls return at once; the finally block
     * clears it whether the check succeeds, returns early or fails.
     */
    private static boolean checkingOnLaunch = false;
    /**
     * True from showing the dialog until its dismiss listener runs; read on the worker thread to
     * avoid stacking a second dialog.
     */
    private static boolean dialogShowing = false;

    private AppUpdateHelper() { }

    public static void checkOnLaunch(
            final Activity activity,
            final SharedPreferences prefs,
            final ExecutorService executor,
            final StatusCallback statusCallback
    ) {
        if (checkingOnLaunch) return;
        checkingOnLaunch = true;
        executor.execute(() -> {
            try {
                JSONObject result = requestLatestVersion(activity);
                // Saved before the has_update test, so the stored values follow the server even
                // when no update is offered; missing keys store 0 and empty strings.
                saveLatestVersion(prefs, result);
                if (!result.optBoolean("has_update", false)) return;
                final String latestVersionName = result.optString("latest_version_name", "");
                final int latestVersionCode = result.optInt("latest_version_code", 0);
                final String downloadUrl = normalizeDownloadUrl(activity, result.optString("download_url", ""));
                // An empty address only reports that no package is configured and never opens the
                // dialog, so the user is not offered a download that cannot start.
                if (downloadUrl.length() == 0) {
                    setStatus(activity, statusCallback, "发现新版本 v" + latestVersionName + "，但后台未配置安装包地址。");
                    return;
                }
                if (dialogShowing) return;
                setStatus(activity, statusCallback, "发现新版本 v" + latestVersionName + "，请更新后继续使用。");
                // The dialog must be built on the UI thread, so it is posted there from the
                // worker.
                activity.runOnUiThread(() -> showUpdateDialog(activity, executor, statusCallback, latestVersionName, downloadUrl));
            } catch (Exception exc) {
                // Any network, HTTP or JSON failure, including the exception thrown by
                // requestLatestVersion, ends here as a status line.
                setStatus(activity, statusCallback, "检查更新失败：" + shortMessage(exc.getMessage()));
            } finally {
                checkingOnLaunch = false;
            }
        });
    }

    private static void showUpdateDialog(
            final Activity activity,
            final ExecutorService executor,
            final StatusCallback statusCallback,
            final String latestVersionName,
            final String downloadUrl
    ) {
        // The posted runnable can run after the activity has closed, and showing a dialog on it
        // would throw, so it quietly skips.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        dialogShowing = true;
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本")
                .setMessage("当前版本：v" + appVersion(activity) + "\n最新版本：v" + latestVersionName + "\n\n请更新到最新版本后继续使用。")
                .setCancelable(false)
                .setOnDismissListener(dialog -> dialogShowing = false)
                .setNegativeButton("取消", (dialog, which) -> setStatus(activity, statusCallback, "已取消更新"))
                .setPositiveButton("更新", (dialog, which) -> downloadAndInstallApk(activity, executor, statusCallback, latestVersionName, downloadUrl))
                .show();
    }

    private static JSONObject requestLatestVersion(Activity activity) throws Exception {
        String base = ServerQuota.serverUrl(activity);
        String url = base + "/api/app/latest?platform=android&version_code=" + appVersionCode(activity) + "&version_name=" + appVersion(activity);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(12000);
        conn.setRequestMethod("GET");
        // The status is read first so readResponse can choose between the error stream and the
        // normal body.
        int code = conn.getResponseCode();
        String text = readResponse(conn);
        // An empty body becomes an empty object, which then fails the ok check below.
        JSONObject json = text.length() == 0 ? new JSONObject() : new JSONObject(text);
        // Fails when the status is 400 or more or the ok flag is not true; the server's error text
        // is preferred, so a 200 reply of {"ok":false} throws "HTTP 200".
        if (code >= 400 || !json.optBoolean("ok", false)) {
            throw new Exception(json.optString("error", "HTTP " + code));
        }
        return json;
    }

    private static void saveLatestVersion(SharedPreferences prefs, JSONObject result) {
        prefs.edit()
                .putInt("latest_version_code", result.optInt("latest_version_code", 0))
                .putString("latest_version_name", result.optString("latest_version_name", ""))
                .putString("latest_apk_url", result.optString("download_url", ""))
                .apply();
    }

    /**
     * Absolute http or https addresses pass through; a leading slash is joined to the server base,
     * so "/f/a.apk" becomes base + "/f/a.apk"; anything else, including empty, is returned
     * trimmed.
     */
    private static String normalizeDownloadUrl(Activity activity, String url) {
        if (url == null) return "";
        String clean = url.trim();
        if (clean.startsWith("http://") || clean.startsWith("https://")) return clean;
        if (clean.startsWith("/")) return ServerQuota.serverUrl(activity) + clean;
        return clean;
    }

    private static void downloadAndInstallApk(
            final Activity activity,
            final ExecutorService executor,
            final StatusCallback statusCallback,
            final String latestVersionName,
            final String downloadUrl
    ) {
        // Posted at once, before the download starts on the executor, because network access is
        // not allowed on the main thread.
        setStatus(activity, statusCallback, "开始下载新版本 v" + latestVersionName + "...");
        executor.execute(() -> {
            try {
                File apkFile = downloadApkFile(activity, statusCallback, latestVersionName, downloadUrl);
                // Status and installer launch both run on the UI thread after the file is
                // complete.
                activity.runOnUiThread(() -> {
                    setStatus(activity, statusCallback, "下载完成，正在打开安装页面...");
                    openApkInstaller(activity, statusCallback, apkFile);
                });
            } catch (Exception exc) {
                setStatus(activity, statusCallback, "下载更新失败：" + shortMessage(exc.getMessage()));
            }
        });
    }

    private static File downloadApkFile(
            Activity activity,
            StatusCallback statusCallback,
            String latestVersionName,
            String downloadUrl
    ) throws Exception {
        // Characters outside letters, digits, underscore, dot and dash become underscores, so "1.2
        // beta" gives "1.2_beta"; an empty name falls back to the current time in milliseconds.
        String safeVersion = latestVersionName == null || latestVersionName.length() == 0
                ? String.valueOf(System.currentTimeMillis())
                : latestVersionName.replaceAll("[^A-Za-z0-9_.-]", "_");
        File dir = new File(activity.getExternalFilesDir(null), "Download/updates");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new Exception("无法创建更新下载目录");
        }
        // A repeat download of the same version overwrites the earlier file because
        // FileOutputStream truncates it.
        File apkFile = new File(dir, "BainaoTranslator-v" + safeVersion + ".apk");
        HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        conn.setRequestMethod("GET");
        conn.connect();
        int code = conn.getResponseCode();
        if (code >= 400) {
            String text = readResponse(conn);
            throw new Exception("HTTP " + code + " " + text);
        }
        // The length is -1 when the server sends none, and then no percent is reported at all.
        long total = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? conn.getContentLengthLong() : conn.getContentLength();
        InputStream input = conn.getInputStream();
        FileOutputStream output = new FileOutputStream(apkFile);
        try {
            byte[] buffer = new byte[65536];
            long done = 0;
            int len;
            int shownPercent = -1;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
                done += len;
                if (total > 0) {
                    // Capped at 99 so 100 is never shown before the install step; 3 MB of 10 MB
                    // gives 30.
                    int percent = (int) Math.min(99, done * 100 / total);
                    // Reports only after a rise of at least 5 points, or on reaching 99 once;
                    // since shownPercent starts at -1, 2% is skipped and 4% is the first shown.
                    if (percent != shownPercent && (percent - shownPercent >= 5 || percent >= 99)) {
                        shownPercent = percent;
                        setStatus(activity, statusCallback, "正在下载新版本 v" + latestVersionName + "：" + percent + "%");
                    }
                }
            }
            output.flush();
        } finally {
            output.close();
            input.close();
            conn.disconnect();
        }
        // Guards against a success status with no body, which would otherwise hand an empty file
        // to the installer.
        if (apkFile.length() <= 0) throw new Exception("下载文件为空");
        return apkFile;
    }

    private static void openApkInstaller(Activity activity, StatusCallback statusCallback, File apkFile) {
        try {
            // On API 26 and up the app needs the per-app unknown-sources grant; without it the
            // user is sent to that settings page and must start the update again afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
                if (!canInstall) {
                    setStatus(activity, statusCallback, "需要先允许本应用安装未知应用，授权后请重新打开 APP 更新。");
                    Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(settings);
                    return;
                }
            }
            // getUriForFile throws when the file lies outside the paths configured for this
            // authority, and the catch below turns that into a status line.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The installer runs in another process and needs this grant to read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception exc) {
            setStatus(activity, statusCallback, "无法打开安装页面：" + shortMessage(exc.getMessage()));
        }
    }

    private static String readResponse(HttpURLConnection conn) throws Exception {
        InputStream input = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (input == null) return "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        reader.close();
        return sb.toString();
    }

    private static String appVersion(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return info.versionName;
        } catch (Exception ignored) {
            return "";
        }
    }

    private static int appVersionCode(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // The long version code is cast to int, so its upper 32 bits are dropped.
                return (int) info.getLongVersionCode();
            }
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static void setStatus(Activity activity, StatusCallback statusCallback, String text) {
        if (statusCallback == null) return;
        activity.runOnUiThread(() -> statusCallback.setStatus(text));
    }

    /**
     * Collapses whitespace runs to single spaces, so "Timeout\n  after 8s" gives "Timeout after
     * 8s"; a null or blank message falls back to a generic retry text.
     */
    private static String shortMessage(String message) {
        if (message == null) return "请求失败，请稍后重试";
        String text = message.replaceAll("\\s+", " ").trim();
        return text.length() == 0 ? "请求失败，请稍后重试" : text;
    }
}
