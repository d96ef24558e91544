/*
 * Obtains microphone permission and then sends FloatingButtonService the START_VIDEO_MONITOR
 * action, finishing itself in every case so it never stays on screen.
 */
package com.welrotec.translator;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AudioPermissionActivity extends Activity {
    private static final int REQ_AUDIO = 3001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the permission is already held, the service starts at once without showing the system
        // prompt.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startVideoTranslateService();
            finish();
            return;
        }
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The service starts only when the first result is a grant; a denial or an empty result,
        // as after a cancelled prompt, just closes the activity.
        if (requestCode == REQ_AUDIO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startVideoTranslateService();
        }
        finish();
    }

    private void startVideoTranslateService() {
        Intent service = new Intent(this, FloatingButtonService.class);
        service.setAction("com.welrotec.translator.START_VIDEO_MONITOR");
        startService(service);
    }
}
