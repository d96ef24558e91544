package com.welrotec.translator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/** The app's start: MainActivity in Robolectric, its host here; not in the default test run (README.md). */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("ai_model_config", 0).edit()
                .putString("license_server_url", System.getProperty("server", "http://127.0.0.1:8718"))
                .putString("auth_token", System.getProperty("token", ""))
                .commit();
        ShadowSettings.setCanDrawOverlays(Boolean.getBoolean("allow"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(Boolean.getBoolean("allow"));
        MainActivity activity = TestServer.launch();
        show(activity);
        for (String text : System.getProperty("click", "").split(",")) {
            if (text.isEmpty()) continue;
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean inDialog = dialog != null && dialog.isShowing();
            System.out.println("-- 点击 " + text);
            TestServer.find((inDialog ? dialog.getWindow() : activity.getWindow()).getDecorView(), text).performClick();
            show(activity);
        }
    }

    private static void show(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== 屏幕\n" + TestServer.texts(activity.getWindow().getDecorView()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.println("== 对话框\n" + TestServer.texts(dialog.getWindow().getDecorView()));
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("== 打开 " + started);
        }
    }
}
