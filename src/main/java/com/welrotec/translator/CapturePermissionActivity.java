/*
 * Asks the user for screen-capture consent, stores a granted result in ScreenCaptureStore, then
 * starts FloatingButtonService with an action and audio mode taken from the launching intent's
 * extras, using the field defaults when those extras are missing or empty.
 */
package com.welrotec.translator;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

public class CapturePermissionActivity extends Activity {
    public static final String EXTRA_AFTER_PERMISSION_ACTION = "after_permission_action";
    private static final int REQ_CAPTURE = 2001;
    /**
     * Used when the launching intent has no non-empty after_permission_action extra.
     */
    private String afterPermissionAction = "com.welrotec.translator.START_SELECTION";
    private String afterPermissionAudioMode = "external";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String requestedAction = getIntent().getStringExtra(EXTRA_AFTER_PERMISSION_ACTION);
        if (requestedAction != null && requestedAction.length() > 0) {
            afterPermissionAction = requestedAction;
        }
        String requestedAudioMode = getIntent().getStringExtra("audio_mode");
        if (requestedAudioMode != null && requestedAudioMode.length() > 0) {
            afterPermissionAudioMode = requestedAudioMode;
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (manager == null) {
            finish();
            return;
        }
        // The system consent screen reports back through onActivityResult with REQ_CAPTURE.
        startActivityForResult(manager.createScreenCaptureIntent(), REQ_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CAPTURE && resultCode == RESULT_OK && data != null) {
            // The consent is stored before the service starts, so the service can find it when it
            // handles the action.
            ScreenCaptureStore.setPermission(resultCode, data);
            Intent service = new Intent(this, FloatingButtonService.class);
            service.setAction(afterPermissionAction);
            service.putExtra("audio_mode", afterPermissionAudioMode);
            startService(service);
        }
        // Finishes whether the user granted, refused or cancelled; only a granted result starts
        // the service.
        finish();
    }
}
