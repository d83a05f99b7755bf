/*
 * Runs MainActivity under Robolectric, presses start, and feeds synthetic camera frames while
 * setting which people PoseLandmarker reports. The tests then read private fields and on-screen
 * text to check the pose flow. Setup lays down an empty frame and then three standing frames
 * before any pose is shown. The static pose list is cleared both before and after each test so one
 * test's people never carry into the next. The first test covers ring-gesture joining, the guide's
 * preview crop, a pose jump and the hand-back to CV jump judging; the second covers falling back
 * to CV when pose inference errors.
 */
package com.example.fireworkjumptv;

import static com.example.fireworkjumptv.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;

import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** 姿态玩法：举环加入、姿态跳计分、没人时交回 CV、姿态失效时回落。 */
@RunWith(RobolectricTestRunner.class)
public class PosePlayTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private JumpDetector detector;
    private Camera cam;

    @Before
    public void startPlaying() throws Exception {
        // PoseLandmarker keeps its poses in a static field, so a list left by another test would
        // still be reported here; null resets it to nobody.
        PoseLandmarker.setPoses(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        cam = play(activity);
        detector = field(activity, "detector");
        standing(cam, 3);
    }

    @After
    public void tearDown() {
        PoseLandmarker.setPoses(null);
        controller.pause().stop().destroy();
    }

    /** 姿态替身看见这个人，画面里的人站着，送 n 帧（姿态引擎至少隔 55 ms 才收一帧）。 */
    private void see(float[] pose, int n) throws InterruptedException {
        PoseLandmarker.setPoses(pose == null ? null : landmarks(pose));
        // Every frame shows the standing CV image and then waits 60 ms, longer than the 55 ms pose
        // interval, so each frame can reach the pose engine.
        for (int i = 0; i < n; i++) feed(cam, 0, 60);
    }

    @Test
    public void ringJoinsAndPoseJumpScores() throws Exception {
        // 5 帧：姿态接管后统计至少再报一次。
        see(pose(0.5f, 0f, true, 1f), 5);
        // Pose has taken over, so CV jump judging is expected to be off.
        assertFalse(detector.isJumpEnabled());
        assertEquals("双手举过头顶、手掌合拢成环，保持一下就能领小兔", text(activity, R.id.status));
        CaptureGuideView guide = field(activity, "captureGuide");
        float progress = field(guide, "ringProgress");
        // Five ring frames are not enough to finish joining, so progress must be strictly between
        // 0 and 1.
        assertTrue(progress > 0f && progress < 1f);

        // Ten more ring frames, fifteen in all, are expected to complete the join.
        see(pose(0.5f, 0f, true, 1f), 10);
        int id = detector.nearestTrackId(0.5f, 0.3f);
        assertTrue(detector.isConfirmed(id));
        assertTrue((Boolean) field(guide, "joinedAny"));
        assertNotNull(field(guide, "previewFrame"));
        // Slot 0 holds the joined player at the pose's x of 0.5, within 0.05.
        assertEquals(0.5f, ((float[]) field(guide, "slotNx"))[0], 0.05f);
        assertTrue(((boolean[]) field(guide, "slotJoined"))[0]);
        // 预览帧不镜像：x 0.25 的人，圆孔取景中心在帧里的 0.25w。
        guide.setPlayers(new JumpDetector.PlayerBox[]{
                new JumpDetector.PlayerBox(1, 0.25f, 0.5f, 0.2f, 0.3f, 0.3f, 0.7f, false, 1, true, 0f)});
        float[] cropX = {Float.NaN};
        // The Canvas subclass remembers the last translate x, and when the preview bitmap is drawn
        // it stores the negated offset as the crop centre without drawing anything. For a guide
        // 1280 px wide, the player at 0.25 should give 320, within 1 px.
        guide.draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)) {
            private float dx;
            @Override public void translate(float x, float y) { dx = x; super.translate(x, y); }
            @Override public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint p) { cropX[0] = -dx; }
        });
        assertTrue(guide.getWidth() > 0);
        assertEquals(0.25f * guide.getWidth(), cropX[0], 1f);

        // Standing, then hips raised by 0.1 (hip y 0.6 to 0.5), then standing again is one pose
        // jump, so the total is expected to be 1.
        see(pose(0.5f, 0f, false, 1f), 3);
        see(pose(0.5f, 0.1f, false, 1f), 3);
        see(pose(0.5f, 0f, false, 1f), 2);
        assertTrue(text(activity, R.id.stats), text(activity, R.id.stats).matches("人数 1/5 .* 累计 1 次"));

        // 姿态 1.5 s 没见人：CV 重新判跳。
        see(null, 28);
        assertTrue(detector.isJumpEnabled());
    }

    @Test
    public void poseFailureFallsBackToCv() throws Exception {
        see(pose(0.5f, 0f, false, 1f), 3);
        assertFalse(detector.isJumpEnabled());
        // Only the next detection errors, and the single frame fed after it triggers the fallback.
        PoseLandmarker.failNextDetection();
        see(pose(0.5f, 0f, false, 1f), 1);
        assertEquals("已切换到轻量识别模式（推理错误: inference failed）", text(activity, R.id.center_status));
        assertTrue(detector.isJumpEnabled());
        assertTrue(((PoseEngine) field(activity, "poseEngine")).isDisabled());
        // After the fallback, a plain CV jump must be counted, for a total of 1.
        cvJump(cam);
        assertTrue(text(activity, R.id.stats), text(activity, R.id.stats).matches("人数 1/5 .* 累计 1 次"));
    }
}
