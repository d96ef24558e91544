/*
 * Static holder for the screen-capture consent result; it copies the Intent both when storing and
 * when reading, so callers cannot change the held one, and clear resets it to empty.
 */
package com.welrotec.translator;

import android.content.Intent;

final class ScreenCaptureStore {
    private static int resultCode = 0;
    private static Intent data = null;

    private ScreenCaptureStore() { }

    static void setPermission(int code, Intent intent) {
        resultCode = code;
        data = intent == null ? null : new Intent(intent);
    }

    static boolean hasPermission() {
        return data != null;
    }

    static int getResultCode() {
        return resultCode;
    }

    static Intent getData() {
        return data == null ? null : new Intent(data);
    }

    static void clear() {
        resultCode = 0;
        data = null;
    }
}
