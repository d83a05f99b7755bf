/*
 * Runs the camera on its own HandlerThread. start creates the thread and posts open. open picks
 * the first front-facing camera (else camera 0) and registers a preview callback, so every frame
 * arrives on that thread in handleFrame. Each frame is always reduced to 160×90 luma for the
 * FrameCallback. It is converted to one half-resolution ARGB Bitmap only when a pose or preview
 * sink is set, and that Bitmap goes to both sinks. stop posts close and quits the thread. camera
 * and texture are touched only on the camera thread, while the sinks are volatile so other threads
 * can swap them.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * 摄像头引擎：在独立线程上打开摄像头（优先前置），把 NV21 预览帧缩成 160×90 亮度交给检测器，
 * 同一帧再转成 ARGB 位图交给姿态引擎与取景预览（不镜像，由各视图绘制时镜像）。
 */
@SuppressWarnings("deprecation")
public class CameraEngine {
    private static final String TAG = "JumpCamera";
    private static final int GRAY_W = 160;
    private static final int GRAY_H = 90;

    public interface FrameCallback {
        /** gray = 160×90 亮度，ts = System.currentTimeMillis()。在摄像头线程上调用。 */
        void onFrame(byte[] gray, long ts);

        void onError(String msg);
    }

    public interface PoseFrameSink {
        void onPoseFrame(Bitmap frame, long timestampMs);
    }

    public interface PreviewSink {
        void onPreviewFrame(Bitmap frame);
    }

    /**
     * Called on the camera thread, both for frames and for errors from open or from the camera's
     * error callback.
     */
    private final FrameCallback callback;
    /**
     * Volatile so a sink set from the UI thread is seen by the camera thread; handleFrame reads
     * each sink once per frame into a local.
     */
    private volatile PoseFrameSink poseSink;
    private volatile PreviewSink previewSink;
    /**
     * A non-null thread means the engine is running; thread and handler change only inside the
     * synchronized start and stop.
     */
    private HandlerThread thread;
    private Handler handler;
    // 只在摄像头线程上读写。
    private Camera camera;
    private SurfaceTexture texture;

    public CameraEngine(Context context, FrameCallback callback) {
        this.callback = callback;
    }

    public void setPoseSink(PoseFrameSink sink) {
        poseSink = sink;
    }

    public void setPreviewSink(PreviewSink sink) {
        previewSink = sink;
    }

    /** 已在运行时再次调用无效果。 */
    public synchronized void start() {
        if (thread != null) return;
        thread = new HandlerThread("CameraThread");
        thread.start();
        handler = new Handler(thread.getLooper());
        // 在摄像头线程上打开，预览回调因此也在这个线程上到达，不占用 UI 线程。
        handler.post(this::open);
    }

    /** 停帧并释放摄像头；未运行时调用无效果。 */
    public synchronized void stop() {
        if (thread == null) return;
        // close is queued before quitSafely, and quitSafely still runs messages already due, so
        // the camera is released on its own thread.
        handler.post(this::close);
        thread.quitSafely();
        try {
            // 等摄像头释放完，紧接着的 start() 才能重新打开它。
            thread.join(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so callers can still see the interruption after stop
            // returns without waiting the full second.
            Thread.currentThread().interrupt();
        }
        // Cleared even if join timed out, so a later start creates a fresh thread while the old
        // one may still be finishing close.
        thread = null;
        handler = null;
    }

    private void open() {
        if (Camera.getNumberOfCameras() == 0) {
            callback.onError("未检测到摄像头");
            return;
        }
        // Falls back to camera 0 when no camera reports front-facing.
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                id = i;
                break;
            }
        }
        try {
            camera = Camera.open(id);
            camera.setErrorCallback((error, c) -> callback.onError("摄像头出错（" + error + "）"));
            // The preview size is read once, and every frame is decoded with these w and h.
            final Camera.Size size = camera.getParameters().getPreviewSize();
            final int w = size.width, h = size.height;
            // An off-screen texture gives the preview a target, so startPreview can run without
            // any view on screen.
            texture = new SurfaceTexture(0);
            camera.setPreviewTexture(texture);
            camera.setPreviewCallback((data, c) -> handleFrame(data, w, h));
            camera.startPreview();
            Log.i(TAG, "camera " + id + " preview " + w + "x" + h);
        } catch (Exception e) {
            Log.e(TAG, "camera open failed", e);
            // Releases whatever got opened before the failure, for example the camera when
            // setPreviewTexture throws.
            close();
            callback.onError("无法打开摄像头");
        }
    }

    private void close() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (texture != null) {
            texture.release();
            texture = null;
        }
    }

    private void handleFrame(byte[] nv21, int w, int h) {
        long ts = System.currentTimeMillis();
        // The gray frame goes out first and does not depend on the sinks; the Bitmap work below is
        // skipped when neither sink is set.
        callback.onFrame(toGray(nv21, w, h), ts);
        PoseFrameSink pose = poseSink;
        PreviewSink preview = previewSink;
        if (pose == null && preview == null) return;
        // 每帧一个新位图：CaptureGuideView 会忽略同一个实例。
        Bitmap frame = toBitmap(nv21, w, h);
        // The pose sink and the preview sink receive the same Bitmap instance.
        if (pose != null) pose.onPoseFrame(frame, ts);
        if (preview != null) preview.onPreviewFrame(frame);
    }

    /** 亮度平面按块平均缩到 160×90。 */
    private static byte[] toGray(byte[] nv21, int w, int h) {
        byte[] out = new byte[GRAY_W * GRAY_H];
        for (int gy = 0; gy < GRAY_H; gy++) {
            // Block edges come from integer division, so blocks differ by at most one row. For h =
            // 480: rows 0–4, 5–9, 10–15 and so on. The max keeps at least one row when h < 90.
            int y0 = gy * h / GRAY_H, y1 = Math.max(y0 + 1, (gy + 1) * h / GRAY_H);
            for (int gx = 0; gx < GRAY_W; gx++) {
                int x0 = gx * w / GRAY_W, x1 = Math.max(x0 + 1, (gx + 1) * w / GRAY_W);
                int sum = 0;
                for (int y = y0; y < y1; y++) {
                    // Only the Y plane (the first w·h bytes) is read, and & 0xFF treats each byte
                    // as unsigned.
                    for (int x = x0; x < x1; x++) sum += nv21[y * w + x] & 0xFF;
                }
                // Integer division truncates the average toward zero.
                out[gy * GRAY_W + gx] = (byte) (sum / ((y1 - y0) * (x1 - x0)));
            }
        }
        return out;
    }

    /** NV21 → 半分辨率 ARGB：每 2×2 块取一个亮度和它那组 VU。 */
    private static Bitmap toBitmap(byte[] nv21, int w, int h) {
        int bw = w / 2, bh = h / 2;
        int[] argb = new int[bw * bh];
        for (int y = 0; y < bh; y++) {
            // The interleaved VU plane starts at w·h. Half-resolution row y uses chroma row y,
            // which is w bytes long and holds one V,U pair per two pixels.
            int uv = w * h + y * w;
            for (int x = 0; x < bw; x++) {
                // Takes the top-left luma sample of each 2×2 block and does not average it.
                int lum = nv21[2 * y * w + 2 * x] & 0xFF;
                int v = (nv21[uv + 2 * x] & 0xFF) - 128;
                int u = (nv21[uv + 2 * x + 1] & 0xFF) - 128;
                // Uses the standard YUV-to-RGB coefficients. When V = U = 128, the offsets are 0
                // and r = g = b = lum.
                int r = clamp(lum + 1.402f * v);
                int g = clamp(lum - 0.344f * u - 0.714f * v);
                int b = clamp(lum + 1.772f * u);
                argb[y * bw + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, bw, bh, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float c) {
        // Rounds first, then clamps to 0..255, so a negative or overflowing channel cannot spill
        // into a neighbouring byte of the packed int.
        return Math.max(0, Math.min(255, Math.round(c)));
    }
}
