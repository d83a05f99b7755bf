/*
 * Tracks up to five people across pose-landmark frames and reports per-person jumps and a held
 * overhead-hands "join" gesture. Each update walks the packed frame person by person and skips
 * people whose body is poorly visible. It matches each remaining person to a slot by hip x
 * position, then runs a join hold timer and a two-state grounded/airborne machine on that slot.
 * Slots keep baselines and state between calls, and the time checks assume now does not go
 * backward. Slots unseen for longer than the TTL are dropped, and every public method synchronizes
 * on the instance.
 */
package com.example.fireworkjumptv;

import java.util.ArrayList;
import java.util.List;

/**
 * On-device jump judge.
 *
 * Coordinates are normalized:
 *   x: 0 = left, 1 = right
 *   y: 0 = top, 1 = bottom
 *
 * Higher normalized y means lower on screen.
 * Therefore, jumping up means ankle/nose/hip y becomes smaller.
 */
public class PoseJumpJudge {

    // Landmark indices; each person occupies 33 landmarks x 4 floats (x, y, z, visibility).
    public static final int NOSE = 0;
    public static final int L_SHOULDER = 11;
    public static final int R_SHOULDER = 12;
    public static final int L_ELBOW = 13;
    public static final int R_ELBOW = 14;
    public static final int L_WRIST = 15;
    public static final int R_WRIST = 16;
    public static final int L_HIP = 23;
    public static final int R_HIP = 24;
    public static final int L_ANKLE = 27;
    public static final int R_ANKLE = 28;

    // Rectangle the nose must be inside for a join to count.
    public static final float WINDOW_X1 = 0.22f;
    public static final float WINDOW_X2 = 0.78f;
    public static final float WINDOW_Y1 = 0.04f;
    public static final float WINDOW_Y2 = 0.72f;

    /**
     * Allowed airborne time, in ms from rise start. A landing earlier than MIN_AIR_MS is ignored,
     * and past MAX_AIR_MS the attempt is dropped without a jump.
     */
    private static final long MIN_AIR_MS = 140L;
    private static final long MAX_AIR_MS = 1150L;
    private static final long COOLDOWN_MS = 300L;

    /**
     * The gesture must be held continuously for RING_HOLD_MS. A hold that breaks blocks a new hold
     * for JOIN_COOLDOWN_MS.
     */
    private static final long RING_HOLD_MS = 700L;
    private static final long JOIN_COOLDOWN_MS = 1200L;

    /**
     * Rise thresholds, in torso lengths, not screen units.
     */
    private static final float RISE_START = 0.16f;
    private static final float RISE_MIN = 0.19f;
    private static final float NOSE_MIN = 0.06f;
    private static final float FALL_END = 0.06f;

    /**
     * SLOT_MATCH_X is the largest hip x gap that reuses a slot. SCALE_TOL is the relative torso
     * change that forces a rebase.
     */
    private static final float SLOT_MATCH_X = 0.20f;
    private static final long SLOT_TTL_MS = 3500L;
    private static final float SCALE_TOL = 0.18f;

    private static final float HANDS_TOGETHER_TORSO = 0.34f;
    private static final float ELBOW_OPEN_RATIO = 1.15f;
    private static final float VIS_MIN = 0.45f;

    /**
     * Holds at most five slots, because slotFor evicts before adding a sixth.
     */
    private final List<Slot> slots = new ArrayList<>();
    private int nextId = 1;

    /**
     * Strength runs from about 1.49 to 3, and rise is the peak in torso lengths.
     */
    public static final class Jump {
        public final int slot;
        public final float nx;
        public final float ny;
        public final float strength;
        public final float rise;
        public final boolean usedFeet;

        Jump(int slot, float nx, float ny, float strength, float rise, boolean usedFeet) {
            this.slot = slot;
            this.nx = nx;
            this.ny = ny;
            this.strength = strength;
            this.rise = rise;
            this.usedFeet = usedFeet;
        }
    }

    public static final class Join {
        public final int slot;
        public final float nx;
        public final float ny;

        Join(int slot, float nx, float ny) {
            this.slot = slot;
            this.nx = nx;
            this.ny = ny;
        }
    }

    /**
     * ringProgress is the highest hold progress, 0 to 1, among the unjoined slots seen this frame.
     */
    public static final class Result {
        public final List<Jump> jumps;
        public final List<Join> joins;
        public final float ringProgress;
        public final boolean faceInWindow;
        public final int joinedCount;

        Result(List<Jump> jumps, List<Join> joins, float ringProgress, boolean faceInWindow, int joinedCount) {
            this.jumps = jumps;
            this.joins = joins;
            this.ringProgress = ringProgress;
            this.faceInWindow = faceInWindow;
            this.joinedCount = joinedCount;
        }
    }

    public synchronized void reset() {
        slots.clear();
        nextId = 1;
    }

    public synchronized int trackedCount() {
        return slots.size();
    }

    /**
     * Counts every slot still held, including slots that were not in the latest frame.
     */
    public synchronized int joinedCount() {
        int n = 0;
        for (Slot s : slots) if (s.joined) n++;
        return n;
    }

    /**
     * The frame packs 132 floats per person, and count gives the number of people. If the array is
     * too short, the loop stops at the last complete person.
     */
    public synchronized Result update(float[] frame, int count, long now) {
        List<Jump> jumps = new ArrayList<>();
        List<Join> joins = new ArrayList<>();
        float bestRing = 0f;
        boolean faceIn = false;

        if (frame == null || count <= 0) {
            // Expires slots even with no people in the frame, so absent people age out.
            expire(now);
            return new Result(jumps, joins, 0f, false, joinedCount());
        }

        for (int p = 0; p < count; p++) {
            int o = p * 132;
            if (o + 132 > frame.length) break;
            if (!bodyVisible(frame, o)) continue;

            float lx = frame[o + L_HIP * 4];
            float ly = frame[o + L_HIP * 4 + 1];
            float rx = frame[o + R_HIP * 4];
            float ry = frame[o + R_HIP * 4 + 1];
            float hx = (lx + rx) * 0.5f;
            float hy = (ly + ry) * 0.5f;

            float nose = frame[o + NOSE * 4 + 1];
            float nx = frame[o + NOSE * 4];
            float ay = (frame[o + L_ANKLE * 4 + 1] + frame[o + R_ANKLE * 4 + 1]) * 0.5f;
            float avis = Math.min(frame[o + L_ANKLE * 4 + 3], frame[o + R_ANKLE * 4 + 3]);
            // Torso length is the distance between the shoulder midpoint and the hip midpoint.
            // Every rise is divided by it so the thresholds work at any camera distance.
            float torso = (float) Math.hypot(
                    (frame[o + L_SHOULDER * 4] + frame[o + R_SHOULDER * 4]) * 0.5f - hx,
                    (frame[o + L_SHOULDER * 4 + 1] + frame[o + R_SHOULDER * 4 + 1]) * 0.5f - hy);
            // Skips tiny torsos, so the rise values do not divide by a near-zero length.
            if (torso < 0.030f) continue;

            Slot s = slotFor(hx, hy, now);
            if (s == null) continue;

            boolean inWindow = nx > WINDOW_X1 && nx < WINDOW_X2
                    && nose > WINDOW_Y1 && nose < WINDOW_Y2;
            faceIn = faceIn || inWindow;

            if (!s.joined) {
                float score = ringScore(frame, o, torso, nose);
                if (score > 0f && inWindow && now >= s.joinBlockedUntil) {
                    // A ringSince of 0 means no hold is running. For example, a hold started at
                    // 1000 gives 350/700 = 0.5 at 1350 and reaches 1.0 at 1700, which joins the
                    // slot.
                    if (s.ringSince == 0L) s.ringSince = now;
                    s.ringProgress = Math.min(1f, (now - s.ringSince) / (float) RING_HOLD_MS);
                    if (s.ringProgress >= 1f) {
                        s.joined = true;
                        joins.add(new Join(s.id, hx, hy));
                    }
                } else {
                    // The cooldown applies only when a running hold breaks. A frame without the
                    // gesture while no hold is running does not block.
                    if (s.ringSince != 0L) s.joinBlockedUntil = now + JOIN_COOLDOWN_MS;
                    s.ringSince = 0L;
                    s.ringProgress = 0f;
                }
                if (s.ringProgress > bestRing) bestRing = s.ringProgress;
            }

            if (!s.inited) {
                // A person's first sighting only records baselines and cannot start a jump.
                rebase(s, hy, nose, ay, torso);
                s.inited = true;
                continue;
            }

            // For example, a base torso of 0.20 against a current 0.25 is a 0.25 change. That
            // rebases and cancels any jump in progress.
            if (Math.abs(torso / s.baseTorso - 1f) > SCALE_TOL) {
                rebase(s, hy, nose, ay, torso);
                s.state = 0;
                continue;
            }

            // Rises are positive when moving up, because y shrinks upward. For example, a base
            // ankle of 0.90, an ankle of 0.86 and a torso of 0.20 give 0.2.
            float hipRise = (s.baseHip - hy) / torso;
            float noseRise = (s.baseNose - nose) / torso;
            float ankleRise = (s.baseAnkle - ay) / torso;
            // Ankles are used only when both are visible and they are not pinned at the bottom
            // edge. Otherwise the hip rise decides.
            boolean feet = avis > VIS_MIN && ay < 0.985f;
            float rise = feet ? ankleRise : hipRise;

            if (s.state == 0) {
                // While the person stands still, the baselines drift 8% per frame toward the
                // current values (torso 6%) to follow slow posture changes. Movement skips the
                // drift, so a takeoff does not drag the baseline up.
                if (Math.abs(rise) < 0.07f && Math.abs(hipRise) < 0.10f) {
                    s.baseHip += (hy - s.baseHip) * 0.08f;
                    s.baseNose += (nose - s.baseNose) * 0.08f;
                    s.baseAnkle += (ay - s.baseAnkle) * 0.08f;
                    s.baseTorso += (torso - s.baseTorso) * 0.06f;
                }
                // Takeoff needs both the chosen rise and the nose rise, plus COOLDOWN_MS since the
                // last jump ended.
                if (rise > RISE_START && noseRise > NOSE_MIN && now - s.lastJumpAt >= COOLDOWN_MS) {
                    s.state = 1;
                    s.peak = rise;
                    s.riseStart = now;
                }
            } else {
                if (rise > s.peak) s.peak = rise;
                long dt = now - s.riseStart;
                // Landing requires the rise to fall below FALL_END after the minimum air time. A
                // peak of 0.25 gives a strength of 0.65 + 1 = 1.65, and a peak of 0.8 caps at 2 +
                // 1 = 3.
                if (rise < FALL_END && dt >= MIN_AIR_MS) {
                    if (s.peak >= RISE_MIN) {
                        float strength = Math.min(2f, s.peak * 2.6f) + 1f;
                        jumps.add(new Jump(s.id, hx, hy, strength, s.peak, feet));
                    }
                    // A landing with too small a peak still stamps the cooldown and rebases, so
                    // the next attempt starts from the landing posture.
                    s.state = 0;
                    s.lastJumpAt = now;
                    rebase(s, hy, nose, ay, torso);
                } else if (dt > MAX_AIR_MS) {
                    s.state = 0;
                    s.lastJumpAt = now;
                    rebase(s, hy, nose, ay, torso);
                }
            }
        }

        expire(now);
        return new Result(jumps, joins, bestRing, faceIn, joinedCount());
    }

    /**
     * state 0 is grounded and state 1 is airborne. x and y hold the last matched hip center.
     */
    private static final class Slot {
        int id;
        float x;
        float y;
        long lastSeen;
        boolean inited;
        float baseHip;
        float baseNose;
        float baseAnkle;
        float baseTorso;
        int state;
        long riseStart;
        long lastJumpAt;
        float peak;
        float ringProgress;
        boolean joined;
        long ringSince;
        long joinBlockedUntil;
    }

    /**
     * Returns 1 or 0, never a partial score. For example, with a torso of 0.2 the wrists must be
     * within 0.068 of each other. A wrist gap of 0.05 then needs the elbows at least 0.0575 apart.
     */
    private float ringScore(float[] f, int o, float torso, float nose) {
        float lwx = f[o + L_WRIST * 4];
        float lwy = f[o + L_WRIST * 4 + 1];
        float rwx = f[o + R_WRIST * 4];
        float rwy = f[o + R_WRIST * 4 + 1];
        if (Math.min(f[o + L_WRIST * 4 + 3], f[o + R_WRIST * 4 + 3]) < 0.35f) return 0f;

        if (Math.min(f[o + L_ELBOW * 4 + 3], f[o + R_ELBOW * 4 + 3]) < 0.35f) return 0f;
        // Both wrists must be above the nose.
        if (lwy > nose - 0.01f || rwy > nose - 0.01f) return 0f;
        float gap = (float) Math.hypot(lwx - rwx, lwy - rwy);
        if (gap > torso * HANDS_TOGETHER_TORSO) return 0f;

        float lex = f[o + L_ELBOW * 4];
        float ley = f[o + L_ELBOW * 4 + 1];
        float rex = f[o + R_ELBOW * 4];
        float rey = f[o + R_ELBOW * 4 + 1];

        // Elbows must be spread wider than the hands.
        if (Math.abs(lex - rex) < gap * ELBOW_OPEN_RATIO) return 0f;
        // Reject when either elbow is above its wrist.
        boolean leftElbowUp = ley < lwy - 0.02f;
        boolean rightElbowUp = rey < rwy - 0.02f;
        if (leftElbowUp || rightElbowUp) return 0f;

        return 1f;
    }

    /**
     * Needs hips, shoulders and nose above VIS_MIN. Ankles and wrists are not required here.
     */
    private boolean bodyVisible(float[] f, int o) {
        float hip = Math.min(f[o + L_HIP * 4 + 3], f[o + R_HIP * 4 + 3]);
        float shoulder = Math.min(f[o + L_SHOULDER * 4 + 3], f[o + R_SHOULDER * 4 + 3]);
        float nose = f[o + NOSE * 4 + 3];
        return hip > VIS_MIN && shoulder > VIS_MIN && nose > VIS_MIN;
    }

    /**
     * Picks the unexpired slot closest in hip x within SLOT_MATCH_X, and only x is compared.
     * Expired slots are skipped but still count toward the five until expire runs, so the oldest
     * may be evicted.
     */
    private Slot slotFor(float x, float y, long now) {
        Slot best = null;
        float bestDx = Float.MAX_VALUE;
        for (Slot s : slots) {
            if (now - s.lastSeen > SLOT_TTL_MS) continue;
            float dx = Math.abs(s.x - x);
            if (dx < bestDx && dx < SLOT_MATCH_X) {
                best = s;
                bestDx = dx;
            }
        }
        if (best == null) {
            if (slots.size() >= 5) {
                Slot oldest = slots.get(0);
                for (Slot s : slots) if (s.lastSeen < oldest.lastSeen) oldest = s;
                slots.remove(oldest);
            }
            // Ids cycle through 1..5, skipping any still held by a slot.
            for (boolean held = true; held; ) {
                if (nextId > 5) nextId = 1;
                held = false;
                for (Slot s : slots) if (s.id == nextId) held = true;
                if (held) nextId++;
            }
            best = new Slot();
            best.id = nextId++;
            best.inited = false;
            slots.add(best);
        }
        // The slot follows the latest hip center, so a person walking slowly sideways keeps the
        // same slot.
        best.x = x;
        best.y = y;
        best.lastSeen = now;
        return best;
    }

    /**
     * Also clears peak, so a later airborne phase measures its own maximum.
     */
    private void rebase(Slot s, float hipY, float noseY, float ankleY, float torso) {
        s.baseHip = hipY;
        s.baseNose = noseY;
        s.baseAnkle = ankleY;
        s.baseTorso = torso;
        s.peak = 0f;
    }

    private void expire(long now) {
        // Iterates backward so that removing by index does not skip the next slot.
        for (int i = slots.size() - 1; i >= 0; i--) {
            if (now - slots.get(i).lastSeen > SLOT_TTL_MS) slots.remove(i);
        }
    }
}
