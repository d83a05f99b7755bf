// 替身（stand-in）：MediaPipe Tasks Vision 在这里的仓库中取不到，此文件只提供 PoseEngine 调用的成员，不运行模型。
// 设备构建请换用真正的 MediaPipe 库及其模型资源 pose_landmarker_lite.task。
package com.google.mediapipe.tasks.core;

/** 模型路径与推理后端：替身不加载模型，两者都用不上。 */
public class BaseOptions {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The path is ignored here, whereas the real library reads the model asset from it.
         */
        public Builder setModelAssetPath(String path) {
            return this;
        }

        public Builder setDelegate(Delegate d) {
            return this;
        }

        public BaseOptions build() {
            return new BaseOptions();
        }
    }
}
