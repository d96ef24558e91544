package com.welrotec.translator;

import static com.welrotec.translator.TestServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String OFFER = "200 {\"ok\":true,\"has_update\":true,\"latest_version_name\":\"1.1\",\"download_url\":\"";

    @Test
    public void contactOpensDialogWithQrImage() throws Exception {
        reset("token");
        click(launch(), "联系我们");
        ViewGroup content = (ViewGroup) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "联系我们").getParent();
        assertNotNull(((ImageView) content.getChildAt(2)).getDrawable());
    }

    @Test
    public void quotaShowsRemainingWipesModelKeysAndNeedsLogin() throws Exception {
        SharedPreferences prefs = reset("token");
        prefs.edit().putString("api_key", "k").putString("qwen_audio_api_key", "q")
                .putString("api_key_for_chat", "c").putString("target_language", "zh").commit();
        replies.put("/api/quota/status", "200 {\"ok\":true,\"remaining\":7,\"clear_model_keys\":true}");
        MainActivity activity = launch();
        click(activity, "查询额度");
        waitFor(() -> status(activity).equals("剩余额度：7"));
        assertFalse(prefs.contains("api_key") || prefs.contains("qwen_audio_api_key") || prefs.contains("api_key_for_chat"));
        assertEquals("zh", prefs.getString("target_language", ""));

        prefs.edit().putString("auth_token", "").commit();
        click(activity, "查询额度");
        waitFor(() -> status(activity).equals("查询额度失败：未登录，请先登录"));
    }

    @Test
    public void screenTranslationAsksForOverlayPermissionFirst() throws Exception {
        reset("token");
        MainActivity activity = launch();
        ShadowSettings.setCanDrawOverlays(false);
        click(activity, "屏幕翻译");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        click(activity, "屏幕翻译");
        assertEquals(CapturePermissionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedSettingsFollowServerUrlRules() throws Exception {
        SharedPreferences prefs = reset("old-token");
        MainActivity activity = launch();
        find(activity.getWindow().getDecorView(), prefs.getString("license_server_url", "")).setText(" http://127.0.0.1:1234// ");
        find(activity.getWindow().getDecorView(), "old-token").setText("secret");
        click(activity, "保存");
        assertEquals("http://127.0.0.1:1234", ServerQuota.serverUrl(activity));
        assertEquals("secret", prefs.getString("auth_token", ""));

        prefs.edit().putString("license_server_url", "http://192.168.3.201:8718/").commit();
        assertEquals("http://203.0.113.10", ServerQuota.serverUrl(activity));
        assertEquals("http://203.0.113.10", prefs.getString("license_server_url", ""));
    }

    @Test
    public void updateDownloadsApkAndOpensInstallerOrInstallSettings() throws Exception {
        Intent install = update(AlertDialog.BUTTON_POSITIVE, true);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().matches("content://com\\.welrotec\\.translator\\.fileprovider/updates/[^/]+-v1\\.1\\.apk"));
        File apk = new File(launched.getExternalFilesDir(null), "Download/updates/" + install.getData().getLastPathSegment());
        assertEquals("APK", new String(Files.readAllBytes(apk.toPath())));

        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, update(AlertDialog.BUTTON_POSITIVE, false).getAction());
    }

    @Test
    public void updateCheckReportsCancelMissingUrlAndFailure() throws Exception {
        update(AlertDialog.BUTTON_NEGATIVE, true);
        waitFor(() -> status(launched).equals("已取消更新"));
        launchWithLatest(OFFER + "\"}");
        waitFor(() -> status(launched).equals("发现新版本 v1.1，但后台未配置安装包地址。"));
        launchWithLatest("500 {\"ok\":false,\"error\":\"server down\"}");
        waitFor(() -> status(launched).equals("检查更新失败：server down"));
    }

    private MainActivity launched;

    private void launchWithLatest(String latestReply) throws Exception {
        reset("");
        replies.put("/api/app/latest", latestReply);
        replies.put("/app.apk", "200 APK");
        launched = launch();
    }

    /** Launches with an update on offer, presses a button of its dialog, and returns the next screen opened. */
    private Intent update(int button, boolean installsAllowed) throws Exception {
        launchWithLatest(OFFER + "/app.apk\"}");
        shadowOf(launched.getPackageManager()).setCanRequestPackageInstalls(installsAllowed);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        if (button == AlertDialog.BUTTON_NEGATIVE) return null;
        waitFor(() -> shadowOf(launched).peekNextStartedActivity() != null);
        return shadowOf(launched).getNextStartedActivity();
    }
}
