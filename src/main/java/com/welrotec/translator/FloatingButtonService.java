package com.welrotec.translator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FloatingButtonService extends Service {
    static final String ACTION_START_SELECTION = "com.welrotec.translator.START_SELECTION";
    static final String ACTION_START_VIDEO_MONITOR = "com.welrotec.translator.START_VIDEO_MONITOR";
    private static final int SAMPLE_RATE = 16000;
    private static final int CHUNK_SECONDS = 4;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    private Button floatingButton;
    private SelectionView selectionView;
    private TextView resultView;
    private TextView subtitleView;
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private volatile boolean monitoring = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showFloatingButton();
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START_SELECTION.equals(action)) {
            startSelection();
        } else if (ACTION_START_VIDEO_MONITOR.equals(action)) {
            startVideoMonitor(intent.getStringExtra("audio_mode"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        monitoring = false;
        releaseDisplay();
        if (projection != null) projection.stop();
        for (View view : new View[]{floatingButton, selectionView, resultView, subtitleView}) {
            if (view != null && view.isAttachedToWindow()) windowManager.removeView(view);
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    private void showFloatingButton() {
        if (floatingButton != null) return;
        windowManager = getSystemService(WindowManager.class);
        floatingButton = new Button(this);
        floatingButton.setText("翻译");
        floatingButton.setTextColor(Color.WHITE);
        floatingButton.setBackgroundColor(getColor(R.color.brand_blue));
        floatingButton.setOnClickListener(v -> {
            if (monitoring) stopVideoMonitor();
            else startSelection();
        });
        LayoutParams params = overlayParams(LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        params.y = ContactHelper.dp(this, 120);
        windowManager.addView(floatingButton, params);
    }

    private void startSelection() {
        if (!ScreenCaptureStore.hasPermission()) {
            requestCapturePermission(ACTION_START_SELECTION, null);
            return;
        }
        if (selectionView != null || projection() == null) return;
        selectionView = new SelectionView();
        windowManager.addView(selectionView, overlayParams(LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START));
    }

    private void finishSelection(Rect rect) {
        windowManager.removeView(selectionView);
        selectionView = null;
        int minSize = ContactHelper.dp(this, 8);
        if (rect.width() < minSize || rect.height() < minSize) return;
        executor.execute(() -> {
            try {
                Thread.sleep(200);
                translateImage(captureRegion(rect));
            } catch (Exception exc) {
                showResult(errorText(exc));
            }
        });
    }

    private MediaProjection projection() {
        if (projection != null || !ScreenCaptureStore.hasPermission()) return projection;
        startForegroundFor(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        projection = manager.getMediaProjection(ScreenCaptureStore.getResultCode(), ScreenCaptureStore.getData());
        if (projection == null) return null;
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                ScreenCaptureStore.clear();
                projection = null;
                releaseDisplay();
            }
        }, mainHandler);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        virtualDisplay = projection.createVirtualDisplay("screen-translate", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        return projection;
    }

    private void releaseDisplay() {
        if (virtualDisplay != null) virtualDisplay.release();
        if (imageReader != null) imageReader.close();
        virtualDisplay = null;
        imageReader = null;
    }

    private Bitmap captureRegion(Rect rect) throws Exception {
        ImageReader reader = imageReader;
        if (reader == null) throw new Exception("屏幕录制已停止，请重新授权");
        Image image = reader.acquireLatestImage();
        for (int i = 0; image == null && i < 20; i++) {
            Thread.sleep(50);
            image = reader.acquireLatestImage();
        }
        if (image == null) throw new Exception("截屏失败，请重试");
        Image.Plane plane = image.getPlanes()[0];
        int width = image.getWidth();
        int height = image.getHeight();
        Bitmap screen = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
        screen.copyPixelsFromBuffer(plane.getBuffer());
        image.close();
        if (!rect.intersect(0, 0, width, height)) throw new Exception("选区不在屏幕内");
        return Bitmap.createBitmap(screen, rect.left, rect.top, rect.width(), rect.height());
    }

    void translateImage(Bitmap region) {
        try {
            ServerQuota.consume(this, "screen", 1, "region " + region.getWidth() + "x" + region.getHeight());
            requestImageTranslation(region);
        } catch (Exception exc) {
            showResult(errorText(exc));
        }
    }

    void requestImageTranslation(Bitmap region) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        region.compress(Bitmap.CompressFormat.PNG, 100, png);
        JSONObject payload = ServerQuota.devicePayload(this)
                .put("prompt", "请识别图片中的文字并翻译成简体中文，只输出译文。")
                .put("image", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        showResult(ServerQuota.postJson(this, "/api/model/chat", payload).optString("text", ""));
    }

    private void startVideoMonitor(String audioMode) {
        if (monitoring) return;
        String mode = audioMode == null || audioMode.length() == 0 ? "external" : audioMode;
        MediaProjection mediaProjection = null;
        if ("external".equals(mode)) {
            mediaProjection = projection();
            if (mediaProjection == null) {
                requestCapturePermission(ACTION_START_VIDEO_MONITOR, mode);
                return;
            }
        } else {
            startForegroundFor(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        }
        AudioRecord.Builder builder = new AudioRecord.Builder()
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .build());
        if (mediaProjection != null) {
            builder.setAudioPlaybackCaptureConfig(new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                    .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                    .build());
        } else {
            builder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        final AudioRecord recorder = builder.build();
        monitoring = true;
        floatingButton.setText("停止");
        new Thread(() -> recordChunks(recorder), "video-monitor").start();
    }

    private void recordChunks(AudioRecord audioRecord) {
        byte[] chunk = new byte[SAMPLE_RATE * 2 * CHUNK_SECONDS];
        try {
            audioRecord.startRecording();
            while (monitoring) {
                int done = 0;
                while (monitoring && done < chunk.length) {
                    int read = audioRecord.read(chunk, done, chunk.length - done);
                    if (read < 0) throw new Exception("录音失败：" + read);
                    done += read;
                }
                if (monitoring) translateAudio(Arrays.copyOf(chunk, done));
            }
        } catch (Exception exc) {
            if (monitoring) showSubtitle(errorText(exc));
            stopVideoMonitor();
        } finally {
            audioRecord.release();
        }
    }

    void translateAudio(byte[] pcm) {
        try {
            ServerQuota.consume(this, "video", 1, "audio " + pcm.length / 2 / SAMPLE_RATE + "s");
            requestAudioTranslation(pcm);
        } catch (Exception exc) {
            showSubtitle(errorText(exc));
            stopVideoMonitor();
        }
    }

    void requestAudioTranslation(byte[] pcm) throws Exception {
        JSONObject payload = ServerQuota.devicePayload(this)
                .put("audio", Base64.encodeToString(wav(pcm), Base64.NO_WRAP));
        showSubtitle(ServerQuota.postJson(this, "/api/model/audio", payload).optString("text", ""));
    }

    private void stopVideoMonitor() {
        monitoring = false;
        mainHandler.post(() -> floatingButton.setText("翻译"));
    }

    private static byte[] wav(byte[] pcm) {
        ByteBuffer buffer = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length).put(pcm);
        return buffer.array();
    }

    private void requestCapturePermission(String action, String audioMode) {
        startActivity(new Intent(this, CapturePermissionActivity.class)
                .putExtra(CapturePermissionActivity.EXTRA_AFTER_PERMISSION_ACTION, action)
                .putExtra("audio_mode", audioMode)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void startForegroundFor(int type) {
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("screen_capture", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "screen_capture")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.screen_capture_notification))
                .build();
        startForeground(1, notification, type);
    }

    void showResult(String text) {
        mainHandler.post(() -> resultView = showOverlayText(resultView, Gravity.CENTER, text));
    }

    void showSubtitle(String text) {
        mainHandler.post(() -> subtitleView = showOverlayText(subtitleView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, text));
    }

    private TextView showOverlayText(TextView view, int gravity, String text) {
        if (view == null) {
            view = new TextView(this);
            view.setTextColor(Color.WHITE);
            view.setTextSize(16);
            view.setBackgroundColor(getColor(R.color.brand_black));
            int padX = ContactHelper.dp(this, 14);
            int padY = ContactHelper.dp(this, 10);
            view.setPadding(padX, padY, padX, padY);
            view.setOnClickListener(v -> v.setVisibility(View.GONE));
            windowManager.addView(view, overlayParams(LayoutParams.WRAP_CONTENT, gravity));
        }
        view.setText(text);
        view.setVisibility(View.VISIBLE);
        return view;
    }

    private LayoutParams overlayParams(int size, int gravity) {
        LayoutParams params = new LayoutParams(size, size, LayoutParams.TYPE_APPLICATION_OVERLAY,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        return params;
    }

    private static String errorText(Exception exc) {
        return "翻译失败：" + exc.getMessage();
    }


    private final class SelectionView extends View {
        private final Paint paint = new Paint();
        private final Rect rect = new Rect();
        private int startX, startY;

        SelectionView() {
            super(FloatingButtonService.this);
            setBackgroundColor(Color.argb(60, 0, 0, 0));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ContactHelper.dp(FloatingButtonService.this, 2));
            paint.setColor(getColor(R.color.brand_blue));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawRect(rect, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startX = x;
                startY = y;
            }
            rect.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
            invalidate();
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                int[] location = new int[2];
                getLocationOnScreen(location);
                finishSelection(new Rect(rect.left + location[0], rect.top + location[1], rect.right + location[0], rect.bottom + location[1]));
            }
            return true;
        }
    }
}
