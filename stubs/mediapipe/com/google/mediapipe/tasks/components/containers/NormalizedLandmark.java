// 替身（stand-in）：MediaPipe Tasks Vision 在这里的仓库中取不到，此文件只提供 PoseEngine 调用的成员，不运行模型。
// 设备构建请换用真正的 MediaPipe 库及其模型资源 pose_landmarker_lite.task。
package com.google.mediapipe.tasks.components.containers;

import java.util.Optional;

/** 一个归一化关键点：x、y 为 0..1 的画面坐标，z 为相对深度，visibility 可缺省。 */
public class NormalizedLandmark {
    private final float x, y, z;
    private final Optional<Float> visibility;

    private NormalizedLandmark(float x, float y, float z, Optional<Float> visibility) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.visibility = visibility;
    }

    /**
     * Visibility is always present in this stub; MediaPipe's visibility() can be empty.
     */
    public static NormalizedLandmark create(float x, float y, float z, float visibility) {
        return new NormalizedLandmark(x, y, z, Optional.of(visibility));
    }

    public float x() { return x; }

    public float y() { return y; }

    public float z() { return z; }

    public Optional<Float> visibility() { return visibility; }
}
