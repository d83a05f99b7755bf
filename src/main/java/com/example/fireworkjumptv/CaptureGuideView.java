/*
 * Draws an on-screen capture guide: five circular previews that each crop the latest camera frame
 * around one detected player, a dashed frame with corner marks placed from the PoseJumpJudge
 * window constants, and a progress ring with hint text inside the bottom of that frame. Callers
 * push state through update, setFrame and setPlayers, which store it and ask for a redraw; onDraw
 * reads only these fields. A slotNx value below zero marks an empty slot, and clearFrame empties
 * the frame and every slot at once. Nothing is drawn while guideVisible is false.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

/** 互动引导层：顶部五个玩家预览圆孔 + 取景框 + 底部进度圆环。 */
public class CaptureGuideView extends View {

    /**
     * The slot arrays are sized by this, and onDraw centres the circles at 0.10 + 0.20·i of the
     * width, a spacing that fits exactly five.
     */
    private static final int SLOT_COUNT = 5;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pipPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint pipBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pipBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pipEmptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final RectF arcRect = new RectF();
    private final Path arcPath = new Path();
    private final Path clipPath = new Path();

    /**
     * Drawn stretched over the full view bounds, so the normalized player coordinates multiplied
     * by width and height land on the matching bitmap pixels.
     */
    private Bitmap previewFrame;
    /**
     * Per slot: normalized centre x, an anchor y 32% down the player box, the box height, and the
     * confirmed flag; slots whose slotNx is negative ignore the other three arrays.
     */
    private final float[] slotNx = new float[SLOT_COUNT];
    private final float[] slotNy = new float[SLOT_COUNT];
    private final float[] slotH = new float[SLOT_COUNT];
    private final boolean[] slotJoined = new boolean[SLOT_COUNT];
    private boolean guideVisible;
    private boolean poseMode = true;
    private float ringProgress;
    /**
     * ringProgress is the clamped target; sweep is the eased value the arc actually draws.
     */
    private float sweep;
    private boolean joinedAny;

    public CaptureGuideView(Context context) {
        super(context);
        init();
    }

    public CaptureGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2.5f * density);
        framePaint.setColor(Color.argb(90, 255, 228, 180));
        framePaint.setPathEffect(new DashPathEffect(new float[]{10f * density, 8f * density}, 0f));
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(4f * density);
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);
        cornerPaint.setColor(Color.argb(210, 255, 214, 140));
        arcBgPaint.setStyle(Paint.Style.STROKE);
        arcBgPaint.setStrokeWidth(6f * density);
        arcBgPaint.setColor(Color.argb(70, 255, 255, 255));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(6f * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.argb(240, 255, 196, 92));
        textPaint.setColor(Color.argb(220, 255, 240, 214));
        textPaint.setTextSize(14f * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        pipBgPaint.setStyle(Paint.Style.FILL);
        pipBgPaint.setColor(Color.argb(150, 26, 18, 20));
        pipBorderPaint.setStyle(Paint.Style.STROKE);
        pipBorderPaint.setStrokeWidth(3f * density);
        pipBorderPaint.setColor(Color.argb(235, 255, 199, 122));
        pipEmptyPaint.setStyle(Paint.Style.STROKE);
        pipEmptyPaint.setStrokeWidth(2f * density);
        pipEmptyPaint.setColor(Color.argb(70, 255, 225, 185));
        pipEmptyPaint.setPathEffect(new DashPathEffect(
                new float[]{7f * density, 7f * density},
                0f
        ));
        Arrays.fill(slotNx, -1f);
    }

    public void update(boolean visible, boolean poseMode, float progress, boolean joinedAny) {
        // Compared before the fields are overwritten; a raw progress change of 0.01 or less is not
        // counted as a change.
        boolean changed = guideVisible != visible
                || this.poseMode != poseMode
                || this.joinedAny != joinedAny
                || Math.abs(progress - ringProgress) > 0.01f;
        guideVisible = visible;
        this.poseMode = poseMode;
        ringProgress = Math.max(0f, Math.min(1f, progress));
        this.joinedAny = joinedAny;
        // Each call closes 35% of the gap: with the target at 1 and sweep at 0, successive calls
        // give 0.35, 0.5775, about 0.725.
        sweep += (ringProgress - sweep) * 0.35f;
        // Within 0.005 the sweep snaps to the target, which the easing alone never reaches.
        if (Math.abs(ringProgress - sweep) < 0.005f) sweep = ringProgress;
        // Keeps requesting frames while sweep still lags below the target, so the ring animates
        // only as long as update keeps being called.
        if (changed || sweep < ringProgress - 0.005f) {
            invalidate();
        }
    }

    public void setFrame(Bitmap frame) {
        // Passing the same Bitmap object again triggers no redraw, even if its pixels changed.
        if (frame == null || frame == previewFrame) return;
        previewFrame = frame;
        if (guideVisible) invalidate();
    }

    public void setPlayers(JumpDetector.PlayerBox[] players) {
        // Clearing first means a shorter player list leaves the later slots empty.
        Arrays.fill(slotNx, -1f);
        if (players != null && players.length > 0) {
            JumpDetector.PlayerBox[] sorted = players.clone();
            // Sorting by 1 - cx puts the largest cx in slot 0: the leftmost player on the
            // mirrored screen. Sorting a clone leaves the caller's array order untouched.
            Arrays.sort(sorted, (a, b) -> Float.compare(1f - a.cx, 1f - b.cx));
            // With more than five players, those with the smallest cx after sorting get no slot.
            int n = Math.min(sorted.length, SLOT_COUNT);
            for (int i = 0; i < n; i++) {
                JumpDetector.PlayerBox p = sorted[i];
                slotNx[i] = p.cx;
                // For example, y1 = 0.2 and y2 = 0.7 give an anchor at 0.36, near the head and
                // shoulders.
                slotNy[i] = p.y1 + (p.y2 - p.y1) * 0.32f;
                slotH[i] = p.y2 - p.y1;
                slotJoined[i] = p.confirmed;
            }
        }
        if (guideVisible) invalidate();
    }

    public void clearFrame() {
        previewFrame = null;
        Arrays.fill(slotNx, -1f);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!guideVisible) return;

        int w = getWidth();
        int h = getHeight();
        float density = getResources().getDisplayMetrics().density;
        // On a 1920×1080 view at density 2 this is min(168.96, 151.2) = 151.2, and pipY becomes
        // 151.2 + 112 = 263.2.
        float pipR = Math.min(w * 0.088f, h * 0.14f);
        float pipY = pipR + 56f * density;
        for (int i = 0; i < SLOT_COUNT; i++) {
            float cx = w * (0.10f + 0.20f * i);
            canvas.drawCircle(cx, pipY, pipR, pipBgPaint);
            if (previewFrame != null && previewFrame.getWidth() > 0 && slotNx[i] >= 0f) {
                // Scale maps the box height to 1.7 radii; with h = 1080, slotH = 0.5 and pipR =
                // 151.2 it is 0.476, and it is clamped to 0.28–1.35. The 0.08 floor keeps tiny
                // boxes from dividing by near zero.
                float boxH = Math.max(0.08f, slotH[i]);
                float scale = pipR * 1.7f / (h * boxH);
                scale = Math.max(0.28f, Math.min(1.35f, scale));
                float px = slotNx[i] * w;
                float py = slotNy[i] * h;
                // Read in order of application: the anchor (px, py) is moved to the origin,
                // mirrored horizontally, scaled, and then placed at the circle centre, all inside
                // the circular clip; restore undoes the clip and transforms before the border is
                // drawn.
                canvas.save();
                clipPath.reset();
                clipPath.addCircle(cx, pipY, pipR, Path.Direction.CCW);
                canvas.clipPath(clipPath);
                canvas.translate(cx, pipY);
                canvas.scale(scale, scale);
                canvas.scale(-1f, 1f);
                canvas.translate(-px, -py);
                canvas.drawBitmap(previewFrame, null, new RectF(0, 0, w, h), pipPaint);
                canvas.restore();
                // Confirmed players get a brighter, thicker ring than detected but unconfirmed
                // ones.
                pipBorderPaint.setAlpha(slotJoined[i] ? 235 : 150);
                pipBorderPaint.setStrokeWidth((slotJoined[i] ? 3f : 2f) * density);
                canvas.drawCircle(cx, pipY, pipR, pipBorderPaint);
            } else {
                canvas.drawCircle(cx, pipY, pipR, pipEmptyPaint);
                // 空位提示用淡色字，绘制后恢复透明度
                textPaint.setAlpha(120);
                canvas.drawText("空位", cx, pipY + 5f * density, textPaint);
                textPaint.setAlpha(230);
            }
        }

        // If the window top would overlap the previews plus a 12dp gap, top is pushed below them
        // while bottom moves only 40% as far, so the frame gets shorter. For example, a top of 108
        // against a pipBottom of 438.4 shifts top by 330.4 and bottom by 132.16.
        float top = h * PoseJumpJudge.WINDOW_Y1;
        float bottom = h * PoseJumpJudge.WINDOW_Y2;
        rect.set(w * PoseJumpJudge.WINDOW_X1, top, w * PoseJumpJudge.WINDOW_X2, bottom);
        float pipBottom = pipY + pipR + 12f * density;
        if (rect.top < pipBottom) {
            float shift = pipBottom - rect.top;
            rect.top += shift;
            rect.bottom += shift * 0.4f;
            top = rect.top;
            bottom = rect.bottom;
        }

        // Once anyone has joined, the frame, corners and text are dimmed.
        framePaint.setAlpha(joinedAny ? 46 : 90);
        cornerPaint.setAlpha(joinedAny ? 90 : 210);
        textPaint.setAlpha(joinedAny ? 160 : 230);

        canvas.drawRoundRect(rect, 26f * density, 26f * density, framePaint);

        float left = rect.left;
        float right = rect.right;
        float cornerLen = Math.min(w, h) * 0.045f;
        // Four L-shaped marks, each cornerLen long on both arms, one hooked onto each corner of
        // the possibly shifted frame.
        Path corners = new Path();
        corners.moveTo(left, top + cornerLen); corners.lineTo(left, top); corners.lineTo(left + cornerLen, top);
        corners.moveTo(right - cornerLen, top); corners.lineTo(right, top); corners.lineTo(right, top + cornerLen);
        corners.moveTo(left, bottom - cornerLen); corners.lineTo(left, bottom); corners.lineTo(left + cornerLen, bottom);
        corners.moveTo(right - cornerLen, bottom); corners.lineTo(right, bottom); corners.lineTo(right, bottom - cornerLen);
        canvas.drawPath(corners, cornerPaint);

        float radius = 30f * density;
        float cx = w * 0.5f;
        // The ring sits inside the frame, its lowest point 26dp above the frame bottom.
        float cy = bottom - radius - 26f * density;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, arcBgPaint);

        if (poseMode) {
            // The arc starts at 12 o'clock (−90°) and runs clockwise; sweeps of 0.01 or less are
            // skipped.
            if (sweep > 0.01f) {
                arcPath.reset();
                arcPath.addArc(arcRect, -90f, 360f * sweep);
                canvas.drawPath(arcPath, arcPaint);
            }
            canvas.drawText(joinedAny ? "已加入" : "举双手·合掌成环",
                    cx, cy + radius + 20f * density, textPaint);
            // Because update snaps sweep to the target, a full target makes sweep exactly 1 and
            // hides this second hint.
            if (!joinedAny && sweep < 1f) {
                canvas.drawText("保持一下即可领小兔", cx, cy + radius + 40f * density, textPaint);
            }
        } else {
            // In this mode only the background circle is shown, with no progress arc.
            canvas.drawText("轻量模式：跳一下领小兔", cx, cy + radius + 20f * density, textPaint);
        }
    }
}
