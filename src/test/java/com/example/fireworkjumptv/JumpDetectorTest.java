/*
 * Drives JumpDetector directly with 160×90 gray frames from TestSupport.gray and a hand-advanced
 * clock. Recorder keeps the jump count plus the latest stats and player boxes. The tests cover the
 * timing a jump needs, the jump switch, reuse of a confirmed player's id, background reseeding
 * after a global change, the debug mask, and sensitivity clamping.
 */
package com.example.fireworkjumptv;

import static com.example.fireworkjumptv.TestSupport.gray;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/** JumpDetector 的判定规则，直接喂 160×90 亮度帧与时间戳。 */
public class JumpDetectorTest {
    private final Recorder rec = new Recorder();
    private final JumpDetector detector = new JumpDetector(rec);
    /**
     * Advanced only by feed or by hand, so the timestamps given to process always increase.
     */
    private long t = 1000;

    private static final class Recorder implements JumpDetector.Listener {
        int jumps;
        JumpDetector.Stats stats;
        JumpDetector.PlayerBox[] boxes = new JumpDetector.PlayerBox[0];

        @Override public void onJump(JumpDetector.JumpEvent event, JumpDetector.Stats s) { jumps++; }
        @Override public void onStats(JumpDetector.Stats s) { stats = s; }
        @Override public void onPositions(JumpDetector.PlayerBox[] players) { boxes = players; }
    }

    /**
     * The clock moves by dt before the frame is processed.
     */
    private void feed(int lift, long dt) {
        t += dt;
        detector.process(gray(lift), t);
    }

    /** 背景、站立 5 帧。 */
    private void stand() {
        feed(-1, 40);
        for (int i = 0; i < 5; i++) feed(0, 40);
    }

    /** 连续抬高 4、8、12 行后起跳，0 是落回原地。 */
    private void rise() {
        feed(4, 40);
        // The rise spans 40 + 20 + 20 ms, with each frame higher than the last.
        feed(8, 20);
        feed(12, 20);
    }

    @Test
    public void jumpNeedsGrowingRiseAndLandingAfter140ms() {
        stand();
        rise();
        // 起跳后 80 ms 落地还不算，过了 140 ms 才数。
        feed(0, 60);
        assertEquals(0, rec.jumps);
        // Landing counts once 60 + 80 = 140 ms have passed since the last rising frame.
        feed(0, 80);
        assertEquals(1, rec.jumps);
        assertEquals(1, rec.stats.totalJumps);
        assertTrue(rec.boxes[0].confirmed);
        // Eight more 40 ms frames, 320 ms in all, let things settle before the next case.
        for (int i = 0; i < 8; i++) feed(0, 40);
        // 一帧里突然抬高：没有连续上升，不算起跳。
        feed(12, 40);
        // A second frame at the same height is level, not rising.
        feed(12, 40);
        // Even a 200 ms gap before landing does not turn this into a jump.
        feed(0, 200);
        assertEquals(1, rec.jumps);
    }

    @Test
    public void noJumpsWhileJumpsDisabled() {
        detector.setJumpEnabled(false);
        stand();
        rise();
        feed(0, 200);
        assertEquals(0, rec.jumps);
    }

    @Test
    public void returningConfirmedPlayerGetsOldId() {
        stand();
        int id = detector.nearestTrackId(0.5f, 0.3f);
        detector.confirmPlayer(id);
        // Five empty frames 400 ms apart, 2 s in all, are enough for the track to be dropped.
        for (int i = 0; i < 5; i++) feed(-1, 400);
        assertEquals(0, detector.trackCount());
        feed(0, 40);
        feed(0, 40);
        // The reappearing person gets the id confirmed earlier, not a new one.
        assertEquals(id, rec.boxes[0].id);
        assertTrue(rec.boxes[0].confirmed);
    }

    @Test
    public void globalChangeReseedsBackground() {
        feed(-1, 40);
        byte[] bright = new byte[160 * 90];
        Arrays.fill(bright, (byte) 200);
        // process is called directly here, so the clock must be advanced by hand.
        t += 40;
        detector.process(bright, t);
        // 新背景是亮的：暗方块就是一个人。
        byte[] person = bright.clone();
        // A dark block 42 rows by 16 columns: rows 30..71, columns 72..87.
        for (int y = 30; y < 72; y++) Arrays.fill(person, y * 160 + 72, y * 160 + 88, (byte) 20);
        t += 40;
        detector.process(person, t);
        assertEquals(1, detector.trackCount());
    }

    @Test
    public void debugMaskMarksMovingPixels() {
        stand();
        // stats.debug stays null until debugging is turned on.
        assertEquals(null, rec.stats.debug);
        detector.setDebugEnabled(true);
        feed(0, 200);
        // Row 50, column 80 is marked as moving, while row 10, column 10 is not.
        assertEquals(1, rec.stats.debug.mask[50 * 160 + 80]);
        assertEquals(0, rec.stats.debug.mask[10 * 160 + 10]);
    }

    @Test
    public void sensitivityClampsAndSetsThreshold() {
        // Level 9 clamps to 5, and 5 − 7 = −2 clamps to 1.
        detector.setSensitivityLevel(9);
        assertEquals(5, detector.getSensitivityLevel());
        detector.changeSensitivity(-7);
        assertEquals(1, detector.getSensitivityLevel());
        // 亮度差 25：等级 1（门限 30）看不见，等级 5（门限 14）看得见。
        byte[] dim = gray(-1);
        for (int y = 30; y < 72; y++) Arrays.fill(dim, y * 160 + 72, y * 160 + 88, (byte) 35);
        // Frames are 200 ms apart, and the threshold from stats is checked after each one.
        detector.process(gray(-1), 1000);
        detector.process(dim, 1200);
        assertEquals(30, rec.stats.threshold);
        assertEquals(0, detector.trackCount());
        detector.setSensitivityLevel(5);
        detector.process(dim, 1400);
        assertEquals(14, rec.stats.threshold);
        assertEquals(1, detector.trackCount());
    }
}
