// 替身（stand-in）：MediaPipe Tasks Vision 在这里的仓库中取不到，此文件只提供 PoseEngine 调用的成员，不运行模型。
// 设备构建请换用真正的 MediaPipe 库及其模型资源 pose_landmarker_lite.task。
package com.google.mediapipe.tasks.vision.poselandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 姿态检测替身：不跑模型，摄像头里的人由 {@link #setPoses} 交进来；
 * 每次 detectAsync 把这些姿态（最多 numPoses 人）交给结果回调。
 * {@link #failNextDetection} 让下一次检测像真实推理出错一样走错误回调。
 */
public class PoseLandmarker {
    public interface ResultListener {
        void run(PoseLandmarkerResult result, MPImage input);
    }

    public interface ErrorListener {
        void onError(RuntimeException e);
    }

    private static volatile List<List<NormalizedLandmark>> poses = Collections.emptyList();
    private static volatile boolean failNext;

    private final PoseLandmarkerOptions options;
    private volatile boolean closed;

    private PoseLandmarker(PoseLandmarkerOptions options) {
        this.options = options;
    }

    /** 摄像头画面里现在的人（null 或空表示没人）。 */
    public static void setPoses(List<List<NormalizedLandmark>> seen) {
        poses = seen == null ? Collections.<List<NormalizedLandmark>>emptyList() : new ArrayList<>(seen);
    }

    /** 下一次检测报推理错误。 */
    public static void failNextDetection() {
        failNext = true;
    }

    /**
     * Returns without loading any model, whereas the real factory loads the model asset here and
     * can throw if it is missing.
     */
    public static PoseLandmarker createFromOptions(Context context, PoseLandmarkerOptions options) {
        return new PoseLandmarker(options);
    }

    /**
     * The timestamp is ignored and the result listener runs synchronously on the caller's thread
     * before this returns; the real library delivers live-stream results asynchronously and
     * rejects timestamps that do not increase.
     */
    public void detectAsync(MPImage image, long timestampMs) {
        if (closed) throw new IllegalStateException("PoseLandmarker 已关闭");
        if (failNext) {
            failNext = false;
            if (options.errorListener != null) {
                options.errorListener.onError(new RuntimeException("inference failed"));
            }
            return;
        }
        List<List<NormalizedLandmark>> seen = poses;
        int n = Math.min(seen.size(), options.numPoses);
        options.resultListener.run(new PoseLandmarkerResult(new ArrayList<>(seen.subList(0, n))), image);
    }

    public void close() {
        closed = true;
    }

    public static class PoseLandmarkerOptions {
        private final int numPoses;
        private final ResultListener resultListener;
        private final ErrorListener errorListener;

        private PoseLandmarkerOptions(Builder b) {
            numPoses = b.numPoses;
            resultListener = b.resultListener;
            errorListener = b.errorListener;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private int numPoses = 1;
            private ResultListener resultListener;
            private ErrorListener errorListener;

            public Builder setBaseOptions(BaseOptions base) {
                return this;
            }

            // 替身总是按 LIVE_STREAM 方式回调结果。
            public Builder setRunningMode(RunningMode mode) {
                return this;
            }

            public Builder setNumPoses(int n) {
                numPoses = n;
                return this;
            }

            // 置信度阈值只对真实模型有意义。
            public Builder setMinPoseDetectionConfidence(float c) {
                return this;
            }

            public Builder setMinPosePresenceConfidence(float c) {
                return this;
            }

            public Builder setMinTrackingConfidence(float c) {
                return this;
            }

            public Builder setResultListener(ResultListener l) {
                resultListener = l;
                return this;
            }

            public Builder setErrorListener(ErrorListener l) {
                errorListener = l;
                return this;
            }

            public PoseLandmarkerOptions build() {
                return new PoseLandmarkerOptions(this);
            }
        }
    }
}
