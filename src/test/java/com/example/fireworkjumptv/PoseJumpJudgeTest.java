/*
 * Tests PoseJumpJudge by calling update with pose frames built by TestSupport.pose and frame. at
 * turns a relative time into a large absolute millisecond value. The tests cover ring-hold
 * progress and joining, the cooldown after an early release, the nose window, jump strength
 * against torso length, rebasing when the torso changes size, and slot eviction when a sixth
 * person appears.
 */
package com.example.fireworkjumptv;

import static com.example.fireworkjumptv.TestSupport.frame;
import static com.example.fireworkjumptv.TestSupport.pose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** PoseJumpJudge 的规则。 */
public class PoseJumpJudgeTest {
    private final PoseJumpJudge judge = new PoseJumpJudge();

    /** now 是相对时间；传给判定器的是墙钟式的毫秒数。 */
    private PoseJumpJudge.Result at(long now, float[]... people) {
        // The person count passed is the number of poses in the frame.
        return judge.update(frame(people), people.length, 1_000_000L + now);
    }

    @Test
    public void ringHeld700msJoinsAndEarlyReleaseBlocksFor1200ms() {
        // Progress grows linearly with hold time: 350 / 700 = 0.5.
        assertEquals(0f, at(0, pose(0.5f, 0f, true, 1f)).ringProgress, 1e-4);
        assertEquals(0.5f, at(350, pose(0.5f, 0f, true, 1f)).ringProgress, 1e-4);
        PoseJumpJudge.Result r = at(700, pose(0.5f, 0f, true, 1f));
        assertEquals(1, r.joins.size());
        assertEquals(1, r.joinedCount);

        // reset clears all state, so the cooldown case starts fresh.
        judge.reset();
        at(0, pose(0.5f, 0f, true, 1f));
        // The ring is dropped at 300 ms, before the 700 ms needed.
        at(300, pose(0.5f, 0f, false, 1f));
        // 放手后 1.2 s 内举环不计时。
        at(1000, pose(0.5f, 0f, true, 1f));
        // 1400 is 1100 ms after the release, still inside the 1200 ms block, so progress stays 0.
        assertEquals(0f, at(1400, pose(0.5f, 0f, true, 1f)).ringProgress, 1e-4);
        // 1500 is exactly 1200 ms after the release, so the hold starts here. 2100 is only 600 ms
        // into it (no join), and 2200 reaches 700 ms (join).
        at(1500, pose(0.5f, 0f, true, 1f));
        assertEquals(0, at(2100, pose(0.5f, 0f, true, 1f)).joins.size());
        assertEquals(1, at(2200, pose(0.5f, 0f, true, 1f)).joins.size());
    }

    @Test
    public void noseOutsideWindowDoesNotJoin() {
        for (long now = 0; now <= 1000; now += 100) {
            // x = 0.15 is outside the window for a full second, so progress never moves.
            PoseJumpJudge.Result r = at(now, pose(0.15f, 0f, true, 1f));
            assertTrue(r.joins.isEmpty());
            assertEquals(0f, r.ringProgress, 1e-4);
        }
    }

    /** 站两帧、升空 lift、200 ms 后落地，返回落地那帧的结果。 */
    private PoseJumpJudge.Result jump(float lift) {
        judge.reset();
        at(0, pose(0.5f, 0f, false, 1f));
        at(100, pose(0.5f, 0f, false, 1f));
        at(200, pose(0.5f, lift, false, 1f));
        // Lands 200 ms after the highest frame.
        return at(400, pose(0.5f, 0f, false, 1f));
    }

    @Test
    public void strengthFollowsPeakRise() {
        // 躯干长 0.25：抬高 0.0425 = 0.17 躯干，够起跳但不到 0.19。
        assertTrue(jump(0.0425f).jumps.isEmpty());
        // 0.048 / 0.25 = 0.192 torso, just above 0.19, gives strength ≈ 1.5. A rise of one full
        // torso gives 3.
        assertEquals(1.5f, jump(0.048f).jumps.get(0).strength, 0.02f);
        assertEquals(3f, jump(0.25f).jumps.get(0).strength, 1e-4);
    }

    @Test
    public void torsoChangeOver18PercentRebasesWithoutJump() {
        at(0, pose(0.5f, 0f, false, 1f));
        at(100, pose(0.5f, 0f, false, 1f));
        // 走近了：躯干 +28%，整个人也在画面里上移。
        assertTrue(at(200, pose(0.5f, 0.1f, false, 1.28f)).jumps.isEmpty());
        // Returning to the old position after the rebase does not count as a landing either.
        assertTrue(at(400, pose(0.5f, 0f, false, 1f)).jumps.isEmpty());
    }

    @Test
    public void sixthPersonEvictsLeastRecentlySeenSlot() {
        float[] a = pose(0.5f, 0f, true, 1f);
        float[] b = pose(0f, 0f, false, 1f);
        float[] c = pose(0.25f, 0f, false, 1f);
        float[] d = pose(0.75f, 0f, false, 1f);
        float[] e = pose(1f, 0f, false, 1f);
        // Five people fill every slot.
        at(0, a, b, c, d, e);
        // c 从此不见；a 举环加入。
        at(400, a, b, d, e);
        // a has held the ring from 0 to 700 ms, so a has joined.
        assertEquals(1, at(700, a, b, d, e).joinedCount);
        float[] f = pose(1.25f, 0f, false, 1f);
        PoseJumpJudge.Result r = at(800, a, b, d, e, f);
        assertEquals(5, judge.trackedCount());
        // The joined person a was not the one evicted, so the joined count stays 1.
        assertEquals(1, r.joinedCount);
        // 新来的人拿到被挤掉的 c 的 id 3，不和仍在场的 a（id 1）重号。
        at(900, a, b, d, e, f);
        // f rises 0.1 at 1000 and lands at 1200, and the jump is reported on slot 3.
        at(1000, a, b, d, e, pose(1.25f, 0.1f, false, 1f));
        assertEquals(3, at(1200, a, b, d, e, f).jumps.get(0).slot);
    }
}
