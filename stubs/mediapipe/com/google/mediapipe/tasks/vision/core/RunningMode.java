// 替身（stand-in）：MediaPipe Tasks Vision 在这里的仓库中取不到，此文件只提供 PoseEngine 调用的成员，不运行模型。
// 设备构建请换用真正的 MediaPipe 库及其模型资源 pose_landmarker_lite.task。
package com.google.mediapipe.tasks.vision.core;

/** 运行模式：单张图、视频帧或异步实时流。 */
public enum RunningMode { IMAGE, VIDEO, LIVE_STREAM }
