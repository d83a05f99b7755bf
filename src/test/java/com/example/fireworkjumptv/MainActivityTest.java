/*
 * Builds the real MainActivity with Robolectric and drives it through button clicks, key events
 * and lifecycle calls. It checks views, the camera, the pose engine, music and the renderer,
 * reading private fields through TestSupport.field. assertPlaying describes the in-game state:
 * menu hidden, both bars and the capture guide visible, the camera previewing and the music
 * playing. TestSupport helpers such as play, standing and cvJump supply camera frames, and idle
 * runs pending main-looper work.
 */
package com.example.fireworkjumptv;

import static com.example.fireworkjumptv.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioTrack;
import android.view.KeyEvent;
import android.view.View;

import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** 开始、暂停/继续、校准、退出与摄像头提示，都经由真实的 MainActivity。 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The static pose setter is reset before each activity is built.
        PoseLandmarker.setPoses(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        // The exit test has already destroyed the activity, and destroying it twice is skipped.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    private void assertPlaying() throws InterruptedException {
        assertEquals(View.GONE, activity.findViewById(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.capture_guide).getVisibility());
        assertTrue(shadowOf(openedCamera(field(activity, "camera"))).isPreviewing());
        AudioTrack music = field(field(activity, "audio"), "music");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, music.getPlayState());
    }

    @Test
    public void startWithPermissionShowsHudAndStartsCameraAndMusic() throws Exception {
        play(activity);
        assertPlaying();
        assertEquals("人数 0/5", text(activity, R.id.stats));
    }

    @Test
    public void dpadCentreStartsPlay() throws Exception {
        // The camera and the permission must be in place before the key press, or start would ask
        // for permission instead of playing.
        registerCamera();
        grantCamera();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertPlaying();
        // 焦点在校准、退出键上时，确认键按的是那个键。
        activity.findViewById(R.id.btn_calibrate).requestFocus();
        // DPAD_CENTER now acts on the focused calibrate button instead of starting play.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(text(activity, R.id.status).startsWith("已校准"));
        assertPlaying();
        activity.findViewById(R.id.btn_pause).requestFocus();
        // ENTER acts on the focused button just as DPAD_CENTER does.
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
        activity.findViewById(R.id.btn_exit).requestFocus();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(activity.isFinishing());
    }

    private void press(int key) {
        // A down-up pair followed by idle, so any work the activity posts in response runs before
        // the asserts.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        idle();
    }

    @Test
    public void deniedPermissionShowsHint() {
        // Without grantCamera, the start click requests the camera permission instead of playing.
        activity.findViewById(R.id.btn_start).performClick();
        assertEquals(android.Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Delivers the denial by hand with request code 101.
        activity.onRequestPermissionsResult(101, new String[] {android.Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(text(activity, R.id.center_status).startsWith("未获得摄像头权限"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
    }

    @Test
    public void pauseStopsCameraAndMusicAndContinueResumes() throws Exception {
        Camera cam = play(activity);
        activity.findViewById(R.id.btn_pause).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.top_bar).getVisibility());
        assertEquals("继续", text(activity, R.id.btn_start));
        assertEquals("已暂停", text(activity, R.id.center_status));
        // Pausing releases the camera rather than just stopping its preview.
        assertTrue(shadowOf(cam).isReleased());
        AudioTrack music = field(field(activity, "audio"), "music");
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, music.getPlayState());

        activity.findViewById(R.id.btn_start).performClick();
        idle();
        assertPlaying();

        // 离开应用（不销毁）：摄像头、姿态模型、音乐都停；回来接着玩。
        cam = openedCamera(field(activity, "camera"));
        // cam was reassigned above because resuming opened a new Camera instance.
        PoseEngine pose = field(activity, "poseEngine");
        // Pauses and stops the activity without destroying it.
        controller.pause().stop();
        assertTrue(shadowOf(cam).isReleased());
        assertFalse(pose.isReady());
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, music.getPlayState());
        controller.start().resume();
        idle();
        assertPlaying();
        // The pose engine is ready again after start and resume.
        assertTrue(pose.isReady());
    }

    @Test
    public void calibrateResetsAndWritesStatus() throws Exception {
        Camera cam = play(activity);
        // Three standing frames are enough to create at least one track.
        standing(cam, 3);
        JumpDetector detector = field(activity, "detector");
        assertTrue(detector.trackCount() > 0);
        activity.findViewById(R.id.btn_calibrate).performClick();
        assertEquals(0, detector.trackCount());
        assertTrue(detector.isJumpEnabled());
        assertTrue(text(activity, R.id.status).startsWith("已校准"));
    }

    @Test
    public void exitFinishesAndDestroyReleasesEverything() throws Exception {
        Camera cam = play(activity);
        AudioEngine audio = field(activity, "audio");
        AudioTrack music = field(audio, "music");
        // The renderer thread is captured before exit, so it can be joined after destroy.
        Thread render = field(field(activity, "renderer"), "thread");
        activity.findViewById(R.id.btn_exit).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(cam).isReleased());
        assertFalse(((PoseEngine) field(activity, "poseEngine")).isReady());
        // Waits up to 1 s for the renderer thread to end.
        render.join(1000);
        assertFalse(render.isAlive());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, music.getState());
    }

    @Test
    public void missingCameraShowsCameraHint() throws Exception {
        // No camera is registered, so opening finds zero cameras and reports an error.
        grantCamera();
        activity.findViewById(R.id.btn_start).performClick();
        // The error comes from the camera thread, so the test polls up to 100 × 10 ms, idling the
        // main looper each time so the posted status can land.
        for (int i = 0; i < 100 && !text(activity, R.id.status).startsWith("摄像头提示"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("摄像头提示：未检测到摄像头", text(activity, R.id.status));
    }

    @Test
    public void jumpInFrontOfCameraLaunchesFireworkAndCounts() throws Exception {
        Camera cam = play(activity);
        // 统计最多每 180 ms 报一次：站够 8 帧，人已被看见后至少再报一次。
        standing(cam, 8);
        // After the standing frames, one person is recognized but nobody has joined yet.
        assertEquals("人数 0/5 · 已识别 1 人", text(activity, R.id.stats));
        assertEquals("站好跳一下，小兔就出现啦", text(activity, R.id.status));
        cvJump(cam);
        assertTrue(text(activity, R.id.stats), text(activity, R.id.stats).matches("人数 1/5 .* 累计 1 次"));
        FireworksRenderer renderer = field(activity, "renderer");
        // One counted jump launches exactly one rocket.
        assertEquals(1, ((java.util.List<?>) field(renderer, "rockets")).size());
    }
}
