/*
 * Shared helpers that build synthetic camera frames (a 160×90 brightness grid scaled up to NV21)
 * and pose keypoint arrays, read private fields by reflection, and drive Robolectric's main
 * looper. A test usually calls play first, which registers a front camera, grants permission,
 * presses start and waits for preview on the camera thread. Frames then go in through feed,
 * standing or cvJump. Each of these pushes one preview callback, runs the main looper and sleeps
 * in real time. Pose arrays hold 4 floats per keypoint and 33 keypoints per person.
 */
package com.example.fireworkjumptv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.TextView;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 测试共用：合成画面、姿态，读私有字段，驱动主线程。 */
final class TestSupport {
    /**
     * Preview frame size; nv21 maps it onto the 160×90 grid at 4 columns per grid column.
     */
    static final int W = 640, H = 480;

    private TestSupport() {
    }

    /** 160×90 亮度：暗背景上一个亮方块（列 72..87，行 30-lift..71-lift），lift<0 表示没人。 */
    static byte[] gray(int lift) {
        // The background brightness is 10 and the person's block is 230. For example, lift 3
        // lights rows 27 to 68.
        byte[] g = new byte[160 * 90];
        Arrays.fill(g, (byte) 10);
        // A negative lift gives an empty frame with background only.
        if (lift < 0) return g;
        for (int y = 30 - lift; y < 72 - lift; y++) {
            for (int x = 72; x < 88; x++) g[y * 160 + x] = (byte) 230;
        }
        return g;
    }

    /** 640×480 NV21，每个 160×90 格内的亮度都等于 gray 的值，色度为中性。 */
    static byte[] nv21(byte[] gray) {
        byte[] f = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            // 第 gy 格覆盖 y ∈ [gy*480/90, (gy+1)*480/90)，反过来 gy = (3y+2)/16。
            int row = (3 * y + 2) / 16 * 160;
            // x/4 maps 640 columns onto 160. At the bottom, y 479 gives grid row (1437+2)/16 = 89,
            // the last row.
            for (int x = 0; x < W; x++) f[y * W + x] = gray[row + x / 4];
        }
        // The interleaved chroma half, W*H/2 bytes, is all 128.
        Arrays.fill(f, W * H, f.length, (byte) 128);
        return f;
    }

    static void registerCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Robolectric's camera list gains one front-facing camera with id 0.
        ShadowCamera.addCameraInfo(0, info);
    }

    static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** 等 CameraEngine 在它的线程上打开摄像头、开始预览。 */
    static Camera openedCamera(CameraEngine engine) throws InterruptedException {
        // The camera opens on another thread, so this polls up to 200 times, 10 ms apart, for
        // about 2 s in all.
        for (int i = 0; i < 200; i++) {
            Camera c = field(engine, "camera");
            if (c != null && shadowOf(c).isPreviewing()) return c;
            Thread.sleep(10);
        }
        throw new AssertionError("camera not opened");
    }

    /** 有摄像头、已授权，按开始，返回打开的摄像头。 */
    static Camera play(MainActivity a) throws InterruptedException {
        registerCamera();
        grantCamera();
        a.findViewById(R.id.btn_start).performClick();
        // Runs the main-thread work posted by the click before polling the camera engine.
        idle();
        return openedCamera(field(a, "camera"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** 送一帧，按实际时间等 ms 毫秒（检测器用的是墙钟）。 */
    static void feed(Camera cam, int lift, long ms) throws InterruptedException {
        shadowOf(cam).invokePreviewCallback(nv21(gray(lift)));
        idle();
        Thread.sleep(ms);
    }

    /** 站着的人先被看见几帧，再起跳、落地：CV 应数到一跳。 */
    static void cvJump(Camera cam) throws InterruptedException {
        standing(cam, 5);
        // The block rises by 3, 6 and 9 rows 30 ms apart, waits 150 ms at the top, then comes back
        // down to 0.
        feed(cam, 3, 30);
        feed(cam, 6, 30);
        feed(cam, 9, 150);
        feed(cam, 0, 0);
    }

    /** 空画面定下背景，再让人站着被看见 n 帧。 */
    static void standing(Camera cam, int n) throws InterruptedException {
        // The lift of -1 gives the empty frame that sets the background.
        feed(cam, -1, 40);
        for (int i = 0; i < n; i++) feed(cam, 0, 40);
    }

    /**
     * 一个人的 33 个关键点 [x,y,z,visibility]：躯干长 0.25*scale，髋中点在 (cx, 0.6-lift)。
     * ring=true 时双手在头顶合拢成环、手肘外张。
     */
    static float[] pose(float cx, float lift, boolean ring, float scale) {
        float[] f = new float[132];
        // Every keypoint gets visibility 0.9; keypoints not set below stay at (0, 0) and z stays
        // 0.
        for (int i = 0; i < 33; i++) f[i * 4 + 3] = 0.9f;
        // For example, lift 0.1 and scale 1 put the hips at y 0.5, shoulders at 0.25, nose at 0.15
        // and ankles at 0.8 (the ankle offset is not scaled).
        float hy = 0.6f - lift;
        set(f, PoseJumpJudge.NOSE, cx, hy - 0.35f * scale);
        set(f, PoseJumpJudge.L_SHOULDER, cx - 0.06f, hy - 0.25f * scale);
        set(f, PoseJumpJudge.R_SHOULDER, cx + 0.06f, hy - 0.25f * scale);
        set(f, PoseJumpJudge.L_HIP, cx - 0.04f, hy);
        set(f, PoseJumpJudge.R_HIP, cx + 0.04f, hy);
        set(f, PoseJumpJudge.L_ANKLE, cx - 0.04f, hy + 0.3f);
        set(f, PoseJumpJudge.R_ANKLE, cx + 0.04f, hy + 0.3f);
        // With ring, the wrists sit 0.48·scale above the hips (higher than the nose) and 0.04
        // apart, and the elbows sit 0.40·scale up and 0.18 apart; otherwise the wrists are at hip
        // height and the elbows 0.12 above.
        float wy = ring ? hy - 0.48f * scale : hy;
        float ey = ring ? hy - 0.40f * scale : hy - 0.12f;
        set(f, PoseJumpJudge.L_WRIST, cx - (ring ? 0.02f : 0.08f), wy);
        set(f, PoseJumpJudge.R_WRIST, cx + (ring ? 0.02f : 0.08f), wy);
        set(f, PoseJumpJudge.L_ELBOW, cx - 0.09f, ey);
        set(f, PoseJumpJudge.R_ELBOW, cx + 0.09f, ey);
        return f;
    }

    private static void set(float[] f, int lm, float x, float y) {
        f[lm * 4] = x;
        f[lm * 4 + 1] = y;
    }

    /** 把几个人的关键点数组连成 PoseJumpJudge 的一帧。 */
    static float[] frame(float[]... people) {
        float[] out = new float[people.length * 132];
        // People fill consecutive 132-float blocks in order; a person array shorter than 132 makes
        // arraycopy throw.
        for (int p = 0; p < people.length; p++) System.arraycopy(people[p], 0, out, p * 132, 132);
        return out;
    }

    /** 同一个人交给 MediaPipe 替身的形式。 */
    static List<List<NormalizedLandmark>> landmarks(float[] pose) {
        List<NormalizedLandmark> lms = new ArrayList<>();
        for (int i = 0; i < 33; i++) {
            // z is passed as 0, while x, y and visibility are copied from the array.
            lms.add(NormalizedLandmark.create(pose[i * 4], pose[i * 4 + 1], 0f, pose[i * 4 + 3]));
        }
        List<List<NormalizedLandmark>> people = new ArrayList<>();
        people.add(lms);
        return people;
    }
}
