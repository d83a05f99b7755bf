// 替身（stand-in）：MediaPipe Tasks Vision 在这里的仓库中取不到，此文件只提供 PoseEngine 调用的成员，不运行模型。
// 设备构建请换用真正的 MediaPipe 库及其模型资源 pose_landmarker_lite.task。
package com.google.mediapipe.tasks.vision.poselandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import java.util.List;

/** 一次检测的结果：每人 33 个关键点。 */
public class PoseLandmarkerResult {
    private final List<List<NormalizedLandmark>> landmarks;

    PoseLandmarkerResult(List<List<NormalizedLandmark>> landmarks) {
        this.landmarks = landmarks;
    }

    public List<List<NormalizedLandmark>> landmarks() {
        return landmarks;
    }
}
