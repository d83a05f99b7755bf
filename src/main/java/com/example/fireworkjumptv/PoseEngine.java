/*
 * Runs MediaPipe pose landmark detection on the CPU in live-stream mode and sends each result as a
 * flat float array to a callback. submit throttles input to at most one frame in flight, spaced at
 * least 55 ms apart. handleResult clears the in-flight flag, updates a latency average and unpacks
 * up to five poses. Init failure, inference errors, call failures or sustained slowness all go
 * through degrade, which sets disabled permanently, closes the landmarker and reports
 * onUnavailable. stop, unlike degrade, lets a later start rebuild the landmarker.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult;

import java.util.List;
import java.util.Optional;

/**
 * 姿态引擎：MediaPipe Pose Landmarker Lite，CPU 推理，LIVE_STREAM 异步检测。
 * 稀疏提交、推理中丢帧；初始化失败或推理持续过慢时回调 onUnavailable()。
 */
public class PoseEngine {
    private static final String TAG = "JumpPose";
    private static final String MODEL_ASSET = "pose_landmarker_lite.task";

    // 降级阈值：平均推理耗时超过这个 ms 且累计多次 → 触发回落。
    private static final float LATENCY_LIMIT_MS = 120f;
    /**
     * The slow-latency counter must reach 45 before degrading, so brief stalls do not disable
     * pose.
     */
    private static final int LATENCY_SAMPLES_BEFORE_DEGRADE = 45;
    // 最小提交间隔（毫秒）。
    private static final long MIN_INTERVAL_MS = 55;

    public interface Callback {
        /** landmarks = 长度 people*33*4 的 [x,y,z,visibility] 数组，people 表示检测到的人数。 */
        void onPose(float[] landmarks, int people, long timestampMs);

        /** 模型不可用/过慢：请回落 CV。 */
        void onUnavailable(String reason);
    }

    private final Callback callback;
    private PoseLandmarker landmarker;
    /**
     * ready means a landmarker exists. disabled is a one-way latch set only by degrade. inFlight
     * blocks new submissions until a result arrives.
     */
    private volatile boolean ready;
    private volatile boolean disabled;
    private volatile boolean inFlight;
    private long lastSubmitAt;
    /**
     * Wall-clock time of the last submission. Only one frame is ever in flight, so each result's
     * latency is measured against it.
     */
    private long submitWallAt;
    /**
     * -1 marks the average as unset, so the first result sets it directly.
     */
    private float latencyEwma = -1f;
    private int latencySamples;
    private long firstFrameAt;
    private long lastLogAt;

    public PoseEngine(Callback callback) {
        this.callback = callback;
    }

    public boolean isReady() {
        // A disabled engine is never ready, even if ready was left set.
        return ready && !disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public synchronized void start(Context context) {
        // Starting twice is a no-op, and after degrade the engine cannot be restarted.
        if (ready || disabled) return;
        try {
            BaseOptions base = BaseOptions.builder()
                    .setModelAssetPath(MODEL_ASSET)
                    .setDelegate(Delegate.CPU)
                    .build();
            PoseLandmarker.PoseLandmarkerOptions options =
                    PoseLandmarker.PoseLandmarkerOptions.builder()
                            .setBaseOptions(base)
                            .setRunningMode(RunningMode.LIVE_STREAM)
                            .setNumPoses(5)
                            .setMinPoseDetectionConfidence(0.45f)
                            .setMinPosePresenceConfidence(0.45f)
                            .setMinTrackingConfidence(0.45f)
                            .setResultListener(this::handleResult)
                            .setErrorListener(err -> degrade("推理错误: " + err.getMessage()))
                            .build();
            landmarker = PoseLandmarker.createFromOptions(context, options);
            ready = true;
            Log.i(TAG, "pose landmarker ready (model=" + MODEL_ASSET + ")");
        } catch (Throwable t) {
            Log.e(TAG, "pose init failed", t);
            degrade("模型加载失败: " + t.getClass().getSimpleName());
        }
    }

    /** 稀疏 + 丢帧提交，不阻塞。 */
    public void submit(Bitmap frame, long timestampMs) {
        if (frame == null || !isReady()) return;
        // Frames are dropped rather than queued while a detection is pending.
        if (inFlight) return;
        long now = System.currentTimeMillis();
        if (now - lastSubmitAt < MIN_INTERVAL_MS) return;
        lastSubmitAt = now;
        submitWallAt = now;
        inFlight = true;
        if (firstFrameAt == 0) firstFrameAt = now;
        try {
            MPImage image = new BitmapImageBuilder(frame).build();
            landmarker.detectAsync(image, timestampMs);
        } catch (Throwable t) {
            inFlight = false;
            Log.e(TAG, "detectAsync failed", t);
            degrade("推理调用失败: " + t.getClass().getSimpleName());
        }
    }

    private void handleResult(PoseLandmarkerResult result, MPImage image) {
        // Cleared before the disabled check, so the flag is reset even for results that arrive
        // after degrade.
        inFlight = false;
        if (disabled) return;
        long now = System.currentTimeMillis();
        float latency = Math.max(0, now - submitWallAt);
        // Exponential average with weight 0.15. For example, 100 ms followed by a 200 ms result
        // gives 100 × 0.85 + 200 × 0.15 = 115.
        latencyEwma = latencyEwma < 0 ? latency : latencyEwma * 0.85f + latency * 0.15f;

        float[] flat = new float[0];
        int people = 0;
        try {
            List<List<NormalizedLandmark>> poses = result == null ? null : result.landmarks();
            if (poses != null && !poses.isEmpty()) {
                people = Math.min(poses.size(), 5);
                // Person p, landmark i is stored at index p × 132 + i × 4 as x, y, z, visibility.
                // Landmarks missing from a short list stay 0.
                flat = new float[people * 33 * 4];
                for (int p = 0; p < people; p++) {
                    List<NormalizedLandmark> lms = poses.get(p);
                    int base = p * 33 * 4;
                    for (int i = 0; i < 33 && i < lms.size(); i++) {
                        NormalizedLandmark lm = lms.get(i);
                        int o = base + i * 4;
                        flat[o] = lm.x();
                        flat[o + 1] = lm.y();
                        flat[o + 2] = lm.z();
                        Optional<Float> vis = lm.visibility();
                        // A missing visibility defaults to 0.5.
                        flat[o + 3] = (vis != null && vis.isPresent()) ? vis.get() : 0.5f;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "read result failed", t);
        }

        // The timestamp passed on is the wall-clock arrival time, not the timestamp given to
        // submit. An empty array with 0 people is reported on an empty result or a read failure.
        if (callback != null) callback.onPose(flat, people, now);

        if (now - lastLogAt > 2000) {
            lastLogAt = now;
            Log.i(TAG, "people=" + people + " latency=" + Math.round(latencyEwma) + "ms");
        }
        // 推理持续过慢 → 回落 CV。
        if (latencyEwma > LATENCY_LIMIT_MS) {
            // Each slow result adds one to the counter and each fast one removes one, so degrading
            // needs mostly slow results over time.
            if (++latencySamples >= LATENCY_SAMPLES_BEFORE_DEGRADE) {
                degrade("推理过慢(" + Math.round(latencyEwma) + "ms)");
            }
        } else {
            latencySamples = Math.max(0, latencySamples - 1);
        }
    }

    private void degrade(String reason) {
        // Runs at most once, so onUnavailable is reported a single time.
        if (disabled) return;
        disabled = true;
        ready = false;
        Log.w(TAG, "pose disabled: " + reason);
        try {
            if (landmarker != null) landmarker.close();
        } catch (Throwable ignored) {
        }
        landmarker = null;
        if (callback != null) callback.onUnavailable(reason);
    }

    public synchronized void stop() {
        // Does not set disabled, so isReady turns false without reporting onUnavailable. A result
        // still pending from the closed landmarker never arrives, so inFlight is cleared here.
        ready = false;
        inFlight = false;
        try {
            if (landmarker != null) landmarker.close();
        } catch (Throwable ignored) {
        }
        // Dropping the reference lets a later start build a fresh landmarker.
        landmarker = null;
    }
}
