// 替身（stand-in）：MediaPipe Tasks Vision 在这里的仓库中取不到，此文件只提供 PoseEngine 调用的成员，不运行模型。
// 设备构建请换用真正的 MediaPipe 库及其模型资源 pose_landmarker_lite.task。
package com.google.mediapipe.tasks.core;

/** 模型路径与推理后端。 */
public class BaseOptions {
    private final String modelAssetPath;
    private final Delegate delegate;

    private BaseOptions(Builder b) {
        modelAssetPath = b.modelAssetPath;
        delegate = b.delegate;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String modelAssetPath;
        private Delegate delegate = Delegate.CPU;

        public Builder setModelAssetPath(String path) {
            modelAssetPath = path;
            return this;
        }

        public Builder setDelegate(Delegate d) {
            delegate = d;
            return this;
        }

        public BaseOptions build() {
            return new BaseOptions(this);
        }
    }
}
