// 替身（stand-in）：MediaPipe Tasks Vision 在这里的仓库中取不到，此文件只提供 PoseEngine 调用的成员，不运行模型。
// 设备构建请换用真正的 MediaPipe 库及其模型资源 pose_landmarker_lite.task。
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** 把 Bitmap 包装成 MPImage。 */
public class BitmapImageBuilder {
    private final Bitmap bitmap;

    public BitmapImageBuilder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public MPImage build() {
        return new MPImage(bitmap);
    }
}
