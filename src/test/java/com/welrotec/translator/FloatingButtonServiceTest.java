package com.welrotec.translator;

import static com.welrotec.translator.TestServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingButtonServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Bitmap region = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

    private static FloatingButtonService start(Intent intent) {
        return Robolectric.buildService(FloatingButtonService.class, intent).create().startCommand(0, 1).get();
    }

    private String overlays() {
        String texts = "";
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE))).getViews()) {
            texts += texts(view);
        }
        return texts;
    }

    @Test
    public void screenSelectionAsksForCapturePermissionAndComesBack() {
        ScreenCaptureStore.clear();
        start(new Intent(FloatingButtonService.ACTION_START_SELECTION));
        Intent ask = shadowOf(app).getNextStartedActivity();
        Activity permission = Robolectric.buildActivity(CapturePermissionActivity.class, ask).setup().get();
        shadowOf(permission).receiveResult(shadowOf(permission).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertTrue(ScreenCaptureStore.hasPermission());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FloatingButtonService.ACTION_START_SELECTION, service.getAction());
        assertEquals("external", service.getStringExtra("audio_mode"));
    }

    @Test
    public void videoMonitorAsksForProjectionAfterAudioPermission() {
        ScreenCaptureStore.clear();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Robolectric.buildActivity(AudioPermissionActivity.class).setup();
        start(shadowOf(app).getNextStartedService());
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(CapturePermissionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(FloatingButtonService.ACTION_START_VIDEO_MONITOR, ask.getStringExtra(CapturePermissionActivity.EXTRA_AFTER_PERMISSION_ACTION));
        assertEquals("external", ask.getStringExtra("audio_mode"));
    }

    @Test
    public void refusedQuotaShowsItsReason() throws Exception {
        reset("token");
        replies.put("/api/quota/consume", "200 {\"ok\":true,\"allowed\":false,\"reason\":\"额度已用完\"}");
        FloatingButtonService service = start(new Intent());
        service.translateImage(region);
        service.translateAudio(new byte[3200]);
        waitFor(() -> overlays().split("额度已用完").length == 3);
        assertTrue(requests.get("/api/quota/consume").contains("\"category\":\"video\""));
    }

    @Test
    public void modelRepliesShowAsResultAndSubtitle() throws Exception {
        reset("token");
        replies.put("/api/model/chat", "200 {\"ok\":true,\"text\":\"你好\"}");
        replies.put("/api/model/audio", "200 {\"ok\":true,\"text\":\"字幕\"}");
        FloatingButtonService service = start(new Intent());
        service.requestImageTranslation(region);
        service.requestAudioTranslation(new byte[3200]);
        waitFor(() -> overlays().contains("你好\n字幕"));
        JSONObject chat = new JSONObject(requests.get("/api/model/chat"));
        assertTrue(chat.has("install_id") && chat.has("prompt"));
        assertEquals("\u0089PNG", new String(Base64.decode(chat.getString("image"), 0), 0, 4, "ISO-8859-1"));
        byte[] wav = Base64.decode(new JSONObject(requests.get("/api/model/audio")).getString("audio"), 0);
        assertEquals("RIFF", new String(wav, 0, 4, "ISO-8859-1"));
        assertEquals(44 + 3200, wav.length);
        assertEquals(16000, (wav[24] & 0xff) | (wav[25] & 0xff) << 8);
    }
}
