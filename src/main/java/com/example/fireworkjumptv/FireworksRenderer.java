/*
 * Renders a fixed 1280x720 fireworks scene on a SurfaceView from its own render thread. Each frame
 * draws a cached background, then flashes, rising rockets, gravity-driven particles, a brief
 * whole-screen tint, spring-smoothed bunnies under confirmed players, and, in debug mode, player
 * frames and a detection mask. Other threads feed state through setPlayers, setDebug, setIntensity
 * and jump; jump launches a rocket tinted by the player's style, and drawFrame explodes rockets
 * into particles once they reach their target height. Surface callbacks gate drawing through
 * surfaceReady, while startRendering and stopRendering drive the loop flag. Normalized camera x is
 * mirrored into render pixels by sx.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 主屏绘制：背景、烟花、小兔，调试模式下再叠加玩家框与调试信息。
 */
public class FireworksRenderer extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private static final String TAG = "JumpRender";
    /**
     * Every drawing coordinate in the class is in this fixed space, because the surface buffer is
     * forced to RW x RH in the surface callbacks whatever the view's size.
     */
    private static final int RW = 1280;
    private static final int RH = 720;

    /** 小兔风格：贴图资源与烟花色相。 */
    private static final class BunnyStyle {
        final int drawable;
        /**
         * HSV hue in degrees, reused for this style's rockets, flashes, confirmed frames and the
         * sparkle beside the bunny.
         */
        final int hue;
        BunnyStyle(int drawable, int hue) {
            this.drawable = drawable;
            this.hue = hue;
        }
    }

    /**
     * Indexed through styleIndex, so player ids 1 to 5 map to entries 0 to 4 and id 6 wraps to
     * entry 0. The order matters in explode, where index 1 gets more particles and a slower half
     * ring.
     */
    private static final BunnyStyle[] BUNNY_STYLES = {
            new BunnyStyle(R.drawable.bunny_white, 342),
            new BunnyStyle(R.drawable.bunny_grey, 205),
            new BunnyStyle(R.drawable.bunny_cream, 42),
            new BunnyStyle(R.drawable.bunny_dark, 278),
            new BunnyStyle(R.drawable.bunny_pink, 132)
    };

    private static final class Rocket {
        /**
         * vy is negative (upward, pixels per second), and drawFrame explodes the rocket once y
         * reaches targetY; power scales burst count, particle speed and flash radius.
         */
        float x, y, vy, targetY, power;
        int hue;
        /**
         * Chooses the style index for sounds and burst shape; auto-launched rockets pass an
         * increasing counter here.
         */
        int ownerId;
        Rocket(float x, float y, float vy, float targetY, float power, int hue, int ownerId) {
            this.x = x; this.y = y; this.vy = vy; this.targetY = targetY;
            this.power = power; this.hue = hue; this.ownerId = ownerId;
        }
    }

    /** 爆炸处的瞬间亮闪：软渐变 + 柔光环。 */
    private static final class Flash {
        float x, y, radius, age;
        int hue;
        /**
         * Built once at the burst point in absolute canvas coordinates, so drawFrame scales the
         * canvas around (x, y) instead of rebuilding the gradient each frame.
         */
        Shader shader;
        static final float DUR = 0.48f;
        Flash(float x, float y, float radius, int hue) {
            this.x = x; this.y = y; this.radius = radius; this.hue = hue;
            shader = new RadialGradient(x, y, radius,
                    new int[]{0xFFFFFFFF, Color.HSVToColor(170, new float[]{hue, 0.55f, 1f}), 0x00FFFFFF},
                    new float[]{0f, 0.42f, 1f}, Shader.TileMode.CLAMP);
        }
    }

    private static final class Particle {
        /**
         * life counts down in seconds while maxLife keeps the start value, so life / maxLife falls
         * from 1 to 0 and drives the fade; rgb is opaque and alpha is applied per frame.
         */
        float x, y, vx, vy, life, maxLife;
        int rgb;
        float size;
        Particle(float x, float y, float vx, float vy, float life, int rgb, float size) {
            this.x = x; this.y = y; this.vx = vx; this.vy = vy;
            this.life = life; this.maxLife = life; this.rgb = rgb; this.size = size;
        }
    }

    private final SurfaceHolder holder;
    // jump() adds rockets on the UI thread while the render thread moves and removes them.
    private final List<Rocket> rockets = Collections.synchronizedList(new ArrayList<>());
    /**
     * Particles, flashes and motions are read and changed only inside drawFrame and the methods it
     * calls, all on the render thread.
     */
    private final List<Particle> particles = new ArrayList<>();
    private final Paint particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rocketPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint();
    private final Paint bunnyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eyePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sparkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint chipTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path framePath = new Path();
    /**
     * Dash of 14 px on and 10 px off, used for unconfirmed candidate frames.
     */
    private final DashPathEffect candidateDash = new DashPathEffect(new float[]{14, 10}, 0);
    /**
     * A slot stays null if its PNG failed to decode, and drawBunny then draws nothing for that
     * style.
     */
    private final Bitmap[] bunnySprites = new Bitmap[BUNNY_STYLES.length];

    /**
     * The whole array reference is swapped by setPlayers; readers copy it to a local once per
     * frame so one pass sees one consistent array.
     */
    private volatile JumpDetector.PlayerBox[] people = new JumpDetector.PlayerBox[0];
    /**
     * Extra lift in pixels per player id 0 to 5. jump sets it to 56 and drawFrame multiplies by
     * 0.90 each frame, so after 10 frames it is about 56 x 0.349 = 19.5 px.
     */
    private final float[] hopBoost = new float[6];

    /**
     * Minimum centre spacing between neighbouring bunnies; MAX_SEPARATE_SPEED caps each frame's
     * push, e.g. 760 x 0.016 s = 12.16 px at a 16 ms frame.
     */
    private static final float BUNNY_MIN_GAP = 271.4f;
    private static final float MAX_SEPARATE_SPEED = 760f;

    /** 每个识别人物一份弹簧状态，使位置平滑跟随。 */
    private final HashMap<Integer, Motion> motions = new HashMap<>();

    private final List<Flash> flashes = new ArrayList<>();
    private final Paint flashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grassDark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grassLight = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap background;

    private final Random random = new Random();
    private Thread thread;
    private volatile boolean running;
    private volatile boolean surfaceReady;
    private AudioEngine audio;
    /**
     * Auto-launch rate in rockets per second; spawnAccumulator carries the fractional rocket
     * between frames.
     */
    private volatile float intensity;
    private float spawnAccumulator;
    /**
     * Zero means no previous frame, so the next tick assumes 16 ms; reset when the loop exits.
     */
    private long lastTickMs;
    private volatile int players;
    private volatile boolean debugEnabled;
    private volatile JumpDetector.DebugInfo debugInfo;
    /**
     * Picks the style for auto rockets and, pre-incremented, serves as their owner id, so style
     * entry k pairs with owner k + 1 and styleIndex maps both to the same style.
     */
    private int autoIndex;
    /**
     * Alpha fraction of the whole-screen tint, capped at 0.10 by explode and decayed exponentially
     * in drawFrame.
     */
    private float screenFlash;

    public FireworksRenderer(Context context) {
        super(context);
        // Both constructors register surface callbacks, build paints and the background, and
        // decode sprites on the constructing thread.
        holder = getHolder();
        holder.addCallback(this);
        initPaints();
        loadSprites();
    }

    public FireworksRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
        initPaints();
        loadSprites();
    }

    /** 小兔贴图缓存的边长（像素）。 */
    private static final int SPRITE_PX = 260;

    /**
     * 把小兔 PNG 等比缩放、居中放入 SPRITE_PX 见方的位图缓存，内容完整不裁切。
     */
    private void loadSprites() {
        for (int i = 0; i < BUNNY_STYLES.length; i++) {
            Bitmap src = BitmapFactory.decodeResource(getResources(), BUNNY_STYLES[i].drawable);
            // A failed decode leaves the slot null, which hides that style's bunny.
            if (src == null) continue;
            // The tighter axis sets the scale. A 520x400 source gives min(0.5, 0.65) = 0.5, so
            // 260x200, centred with a vertical offset of (260 - 200) / 2 = 30 px.
            float scale = Math.min((float) SPRITE_PX / src.getWidth(),
                    (float) SPRITE_PX / src.getHeight());
            Bitmap out = Bitmap.createBitmap(SPRITE_PX, SPRITE_PX, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            m.postTranslate((SPRITE_PX - src.getWidth() * scale) / 2f,
                    (SPRITE_PX - src.getHeight() * scale) / 2f);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            c.drawBitmap(src, m, p);
            bunnySprites[i] = out;
            // The decoded source is freed once its scaled copy sits in the cache.
            if (src != out) src.recycle();
        }
    }

    private void initPaints() {
        rocketPaint.setStrokeWidth(4f);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(3f);
        textPaint.setTextSize(22f);
        textPaint.setColor(Color.WHITE);
        maskPaint.setColor(Color.rgb(120, 255, 180));
        bunnyPaint.setColor(Color.rgb(255, 252, 246));
        pinkPaint.setColor(Color.rgb(255, 158, 182));
        eyePaint.setColor(Color.rgb(46, 42, 54));
        sparkPaint.setStrokeWidth(4f);
        grassDark.setColor(Color.argb(235, 30, 104, 56));
        grassLight.setColor(Color.argb(235, 66, 168, 92));
        framePaint.setStyle(Paint.Style.STROKE);
        chipPaint.setStyle(Paint.Style.FILL);
        chipTextPaint.setTextSize(20f);
        chipTextPaint.setFakeBoldText(true);
        // Built here so the first frame already has its cached background.
        background = buildBackground();
    }

    /**
     * 页面背景：天空渐变 + 光晕 + 月亮 + 星星 + 云朵 + 两层山丘，
     * 缓存成一张固定位图，每帧只需一次 draw 。
     */
    private Bitmap buildBackground() {
        // RGB_565 has no alpha channel, which works because the sky gradient covers every pixel
        // first.
        Bitmap bmp = Bitmap.createBitmap(RW, RH, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With null positions the four colours are spread evenly from top (dark purple) to bottom
        // (warm peach).
        p.setShader(new LinearGradient(0, 0, 0, RH,
                new int[]{0xFF432E5E, 0xFF7C4C77, 0xFFC27E93, 0xFFF6C09A},
                null, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, RW, RH, p);
        p.setShader(null);

        // Moon centre lands at (1062.4, 136.8); the halo radius is 0.357 x 720 = 257 px and the
        // disk radius is 0.105 x 720 = 75.6 px.
        float moonX = RW * 0.83f, moonY = RH * 0.19f;
        p.setShader(new RadialGradient(moonX, moonY, RH * 0.357f,
                new int[]{0x66FFF0C4, 0x00FFF0C4}, null, Shader.TileMode.CLAMP));
        c.drawCircle(moonX, moonY, RH * 0.357f, p);
        p.setShader(null);
        p.setColor(0xFFFFF2C8);
        c.drawCircle(moonX, moonY, RH * 0.105f, p);

        // One translucent colour serves all stars; each BG_STARS row is scaled by width, height
        // and height.
        p.setColor(0xB8FFF0C4);
        for (float[] st : BG_STARS)
            drawStar(c, p, st[0] * RW, st[1] * RH, st[2] * RH);

        drawCloud(c, p, RW * 0.20f, RH * 0.27f, RH * 0.10f, 0x2AFFF0D8);
        drawCloud(c, p, RW * 0.55f, RH * 0.14f, RH * 0.072f, 0x20FFF0D8);
        drawCloud(c, p, RW * 0.36f, RH * 0.42f, RH * 0.055f, 0x16FFF0D8);

        // The lighter, farther hills are drawn first; the darker near row sits lower and is
        // shifted by phase so the bumps do not line up.
        drawHills(c, p, 0xFF9A5E85, RH * 0.88f, RH * 0.16f, 0f);
        drawHills(c, p, 0xFF6B3A62, RH * 0.94f, RH * 0.11f, RH * 0.09f);
        return bmp;
    }

    /**
     * Rows are {x fraction of width, y fraction of height, outer radius fraction of height}; the
     * first star sits at (89.6, 64.8) with radius 14.4.
     */
    private static final float[][] BG_STARS = {
            {0.07f, 0.09f, 0.020f}, {0.16f, 0.040f, 0.014f}, {0.28f, 0.110f, 0.012f},
            {0.42f, 0.050f, 0.017f}, {0.52f, 0.130f, 0.011f}, {0.64f, 0.070f, 0.015f},
            {0.73f, 0.150f, 0.012f}, {0.93f, 0.080f, 0.013f}, {0.34f, 0.200f, 0.009f}};

    private static void drawStar(Canvas c, Paint p, float cx, float cy, float r) {
        Path path = new Path();
        // Ten vertices alternate between the outer radius and 45% of it, 36 degrees apart,
        // starting straight up; y is subtracted because canvas y grows downward.
        for (int k = 0; k < 10; k++) {
            double a = k * Math.PI / 5 + Math.PI / 2;
            float rr = (k % 2 == 0) ? r : r * 0.45f;
            float x = (float) (cx + Math.cos(a) * rr), y = (float) (cy - Math.sin(a) * rr);
            if (k == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
        c.drawPath(path, p);
    }

    private static void drawCloud(Canvas c, Paint p, float x, float y, float s, int argb) {
        p.setColor(argb);
        // Five overlapping circles sized from s form the cloud, and the alpha in argb makes it
        // faint.
        c.drawCircle(x - s * 0.9f, y + s * 0.05f, s * 0.62f, p);
        c.drawCircle(x - s * 0.25f, y - s * 0.45f, s * 0.8f, p);
        c.drawCircle(x + s * 0.55f, y - s * 0.15f, s * 0.66f, p);
        c.drawCircle(x + s * 0.05f, y + s * 0.10f, s * 0.9f, p);
        c.drawCircle(x + s * 1.00f, y + s * 0.05f, s * 0.50f, p);
    }

    private static void drawHills(Canvas c, Paint p, int color, float top, float r, float phase) {
        p.setColor(color);
        // Circles of radius r are spaced 1.15r apart with centres 0.55r below top, so crests rise
        // 0.45r above it; starting one radius left of the edge leaves no gap, and the rect below
        // fills down to the frame bottom.
        for (float x = -r + phase; x < RW + r; x += r * 1.15f)
            c.drawCircle(x, top + r * 0.55f, r, p);
        c.drawRect(0, top, RW, RH, p);
    }

    /**
     * Null turns sound off; each use checks it first.
     */
    public void setAudio(AudioEngine a) {
        audio = a;
    }

    /** 最新人物框，由渲染线程读取。 */
    public void setPlayers(JumpDetector.PlayerBox[] p) {
        // Null becomes an empty array so readers can test length without a null check.
        people = p == null ? new JumpDetector.PlayerBox[0] : p;
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        // A fixed buffer size keeps drawing in RW x RH; the system scales the buffer to the view.
        holder.setFixedSize(RW, RH);
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {
        holder.setFixedSize(RW, RH);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        // Only stops drawing; the render loop keeps ticking and sleeping until running is cleared.
        surfaceReady = false;
    }

    /**
     * Synchronized with the exit block in run, so checking, creating and clearing the thread
     * cannot interleave; a live thread just keeps looping once it sees running true.
     */
    public synchronized void startRendering() {
        running = true;
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this, "FireworkRenderThread");
            thread.start();
        }
    }

    /**
     * Only clears the flag; the thread leaves after its current frame and sleep, and this call
     * does not wait for it.
     */
    public void stopRendering() {
        running = false;
    }

    /**
     * Auto-launching happens only when nobody is present: 0.16 rockets per second, one every 6.25
     * s, and any player count above zero stops it.
     */
    public void setIntensity(float jumpsPerSecond, int players) {
        this.players = players;
        intensity = players > 0 ? 0f : 0.16f;
    }

    public void setDebug(boolean on, JumpDetector.DebugInfo info) {
        debugEnabled = on;
        debugInfo = info;
    }

    /**
     * Maps a jump to a rocket. x is mirrored and clamped to 20..1260, the burst height is 140 px
     * above the event's y clamped to 60..468, and power grows with strength up to 2.7. Example: ny
     * 0.5 gives 360 - 140 = 220, strength 5 gives 1.1 + 0.6 = 1.7.
     */
    public void jump(JumpDetector.JumpEvent event, JumpDetector.Stats stats) {
        float x = sx(event.nx);
        x = Math.max(20f, Math.min(RW - 20f, x));
        float targetY = Math.max(60f, Math.min(RH * 0.65f, event.ny * RH - 140f));
        float power = 1.1f + Math.min(1.6f, event.strength * 0.12f);
        // A negative id uses player 1's style and owner; the hop boost below still tests the raw
        // id, so such jumps lift no bunny.
        int owner = event.playerId >= 0 ? event.playerId : 1;
        BunnyStyle style = styleFor(owner);
        if (audio != null) {
            // Pan runs from -1 at the left edge to 1 at the right, e.g. x 960 gives 0.5.
            audio.playJump(styleIndex(owner), x / RW * 2f - 1f);
        }
        spawnRocket(x, targetY, power, style.hue, owner);
        if (event.playerId >= 0 && event.playerId < hopBoost.length) {
            hopBoost[event.playerId] = 56f;
        }
        setIntensity(stats.jumpsPerSecond, stats.players);
    }

    private static int styleIndex(int playerId) {
        // The double modulo keeps the result in 0..4 for zero and negative ids: id 0 gives (-1 % 5
        // + 5) % 5 = 4, id 6 gives 0.
        return ((playerId - 1) % BUNNY_STYLES.length + BUNNY_STYLES.length) % BUNNY_STYLES.length;
    }

    private static BunnyStyle styleFor(int playerId) {
        return BUNNY_STYLES[styleIndex(playerId)];
    }

    private void spawnRocket(float x, float targetY, float power, int hue, int ownerId) {
        // At most 8 rockets fly at once; further launches, sounds included, are dropped. Rockets
        // start 10 px below the frame and rise at 480 to 699 px per second.
        if (rockets.size() >= 8) return;
        float startY = RH + 10;
        float targetSpeed = -(480f + random.nextInt(220));
        rockets.add(new Rocket(x, startY, targetSpeed, targetY, power, hue, ownerId));
        if (audio != null) {
            int styleIndex = styleIndex(ownerId);
            audio.playLaunch(styleIndex);
            audio.playWhistle(styleIndex);
        }
    }

    /**
     * Per-style multipliers for particle speed and size, indexed by styleIndex.
     */
    private static final float[] BURST_SPEED = {1.0f, 1.18f, 0.82f, 1.3f, 0.95f};
    private static final float[] BURST_SIZE = {1.0f, 0.82f, 1.35f, 0.92f, 0.68f};

    private void explode(Rocket r) {
        if (audio != null) audio.playBoom();
        int styleIndex = styleIndex(r.ownerId);

        // Flash radius is 95 + 55 x power, e.g. 188.5 at power 1.7; only the 5 newest flashes are
        // kept.
        flashes.add(new Flash(r.x, r.y, 95f + r.power * 55f, r.hue));
        if (flashes.size() > 5) flashes.remove(0);
        screenFlash = Math.min(0.10f, screenFlash + 0.04f + r.power * 0.02f);

        // Count is 40 + 14 x power + 0..11, times 1.15 for style 1, capped at 88. Power 1.7 with a
        // draw of 5 gives 68.8, or 79 for style 1.
        int count = (int) Math.min(88, (40 + r.power * 14f + random.nextInt(12))
                * (styleIndex == 1 ? 1.15f : 1f));
        int hue = r.hue;
        // Keeps the main ring within 620 particles by clearing the oldest from the front. With 600
        // alive and count 70, room is 20 and 50 are dropped; room goes negative when the sparks
        // pushed the total past 620, hence max(0, room).
        int room = 620 - particles.size();
        if (room < count) {
            int drop = Math.min(particles.size(), count - Math.max(0, room));
            particles.subList(0, drop).clear();
        }
        for (int i = 0; i < count; i++) {
            // Evenly spaced angles with up to 0.09 rad of jitter keep the ring round but not
            // mechanical.
            float ang = (float) (i * Math.PI * 2 / count) + (random.nextFloat() - 0.5f) * 0.18f;
            float sp = (115f + random.nextFloat() * 215f) * (0.85f + r.power * 0.25f)
                    * BURST_SPEED[styleIndex];
            // Style 1 slows every other particle to 52%, giving a burst with an inner and an outer
            // ring.
            if (styleIndex == 1 && (i & 1) == 0) sp *= 0.52f;
            // Adding 350 and 0..19 shifts hue by -10 to +9 degrees modulo 360, e.g. hue 342 with 0
            // gives 332.
            int c = Color.HSVToColor(new float[]{(hue + (int) (random.nextFloat() * 20f) + 350) % 360,
                    0.78f + random.nextFloat() * 0.22f, 0.86f + random.nextFloat() * 0.14f});
            float life = 0.80f + random.nextFloat() * 0.95f;
            particles.add(new Particle(r.x, r.y,
                    (float) Math.cos(ang) * sp, (float) Math.sin(ang) * sp,
                    life, c, (3f + random.nextFloat() * 3.2f) * BURST_SIZE[styleIndex]));
        }
        // At least 8 near-white sparks (saturation 0.12), slower and lasting 0.26 to 0.46 s, added
        // outside the 620 budget.
        int light = Math.max(8, count / 5);
        for (int i = 0; i < light; i++) {
            float ang = random.nextFloat() * (float) (Math.PI * 2);
            float sp = (50f + random.nextFloat() * 130f) * (0.85f + r.power * 0.25f);
            int c = Color.HSVToColor(new float[]{r.hue, 0.12f, 1f});
            particles.add(new Particle(r.x, r.y,
                    (float) Math.cos(ang) * sp, (float) Math.sin(ang) * sp,
                    0.26f + random.nextFloat() * 0.20f, c, 2f + random.nextFloat() * 1.8f));
        }
    }

    @Override
    public void run() {
        try {
            // Raising priority may be refused; the loop then runs at its default priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
        while (running) {
            long now = System.currentTimeMillis();
            // The first tick assumes 16 ms, and steps are capped at 50 ms so a stall does not
            // throw particles across the screen. While the surface is unready the clock still
            // advances but nothing moves.
            long dt = lastTickMs == 0 ? 16 : now - lastTickMs;
            lastTickMs = now;
            float dtSec = Math.min(0.05f, dt / 1000f);

            Canvas c = null;
            try {
                // Validity is checked before locking, and lockCanvas can still return null, so
                // both guards are needed.
                if (surfaceReady && holder.getSurface() != null && holder.getSurface().isValid()) {
                    c = holder.lockCanvas();
                    if (c != null) drawFrame(c, dtSec);
                }
            } catch (Exception e) {
                // A failed frame is logged and the loop carries on; the finally block still posts
                // any locked canvas so the surface is not left locked.
                Log.e(TAG, "render failed", e);
            } finally {
                if (c != null) holder.unlockCanvasAndPost(c);
            }
            try {
                // The fixed sleep adds to draw time, so a frame lasts 16 ms plus drawing; an
                // interrupt ends the loop.
                Thread.sleep(16);
            } catch (InterruptedException e) {
                break;
            }
        }
        lastTickMs = 0;
        // A start that came while this thread was leaving its loop found it alive, so it starts a
        // new thread here. Otherwise the next start does.
        synchronized (this) {
            thread = null;
            if (running) startRendering();
        }
    }

    /**
     * Simulation and drawing share one pass in back-to-front order: background, auto rockets,
     * flashes, rockets, particles, tint, bunnies, debug overlay.
     */
    private void drawFrame(Canvas g, float dt) {
        if (background != null) g.drawBitmap(background, 0, 0, null);
        else g.drawColor(Color.BLACK);

        if (intensity > 0f) {
            // At 0.16 per second and 16 ms frames the accumulator gains 0.00256 a frame, so a
            // rocket launches about every 391 frames, bursting at x 80..1199, y 60..384 with power
            // 0.8..1.3.
            spawnAccumulator += intensity * dt;
            while (spawnAccumulator >= 1f) {
                spawnAccumulator -= 1f;
                BunnyStyle style = BUNNY_STYLES[autoIndex % BUNNY_STYLES.length];
                spawnRocket(80 + random.nextInt(RW - 160), 60 + random.nextFloat() * 324,
                        0.8f + random.nextFloat() * 0.5f, style.hue, ++autoIndex);
            }
        } else {
            // Reset so that turning auto-launch back on does not fire a stored backlog at once.
            spawnAccumulator = 0;
        }

        // Iterating backwards lets remove(i) drop an item without skipping the next one; the same
        // holds for rockets and particles below.
        for (int i = flashes.size() - 1; i >= 0; i--) {
            Flash fl = flashes.get(i);
            fl.age += dt;
            if (fl.age >= Flash.DUR) {
                flashes.remove(i);
                continue;
            }
            float t = fl.age / Flash.DUR;
            // Scale grows from 0.45 to 1.40 about the burst point because the shader is fixed in
            // canvas coordinates; alpha is 245 x (1 - t)^2, e.g. 61 at t = 0.5.
            float scale = 0.45f + t * 0.95f;
            g.save();
            g.translate(fl.x, fl.y);
            g.scale(scale, scale);
            g.translate(-fl.x, -fl.y);
            flashPaint.setShader(fl.shader);
            float fade = 1f - t;
            flashPaint.setAlpha((int) (245 * fade * fade));
            g.drawCircle(fl.x, fl.y, fl.radius, flashPaint);
            g.restore();
            // The ring grows from 24 px to 24 + 1.85 x radius while its stroke thins from 11 to 2
            // px.
            float ringR = 24f + t * fl.radius * 1.85f;
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(2f + fade * 9f);
            ringPaint.setColor(Color.HSVToColor((int) (210 * fade * fade),
                    new float[]{fl.hue, 0.5f, 1f}));
            ringPaint.setShader(null);
            g.drawCircle(fl.x, fl.y, ringR, ringPaint);
        }

        // Each rocket moves by vy x dt and draws an 18 px trail below its head; it is exploded and
        // removed on the frame it reaches targetY.
        for (int i = rockets.size() - 1; i >= 0; i--) {
            Rocket r = rockets.get(i);
            r.y += r.vy * dt;
            rocketPaint.setColor(Color.HSVToColor(220, new float[]{r.hue, 0.9f, 0.98f}));
            g.drawLine(r.x, r.y + 18, r.x, r.y, rocketPaint);
            if (r.y <= r.targetY) {
                explode(r);
                rockets.remove(i);
            }
        }

        // Gravity adds 180 px/s of downward speed per second; horizontal drag of 0.986 is applied
        // per frame, not per second.
        final float gravity = 180f;
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            p.vy += gravity * dt;
            p.vx *= 0.986f;
            p.life -= dt;
            if (p.life <= 0) {
                particles.remove(i);
                continue;
            }
            // Alpha falls linearly with remaining life; particles larger than 3.4 px also get a
            // halo of 2.1x radius at 26% of that alpha.
            float alpha = (p.life / p.maxLife) * 255;
            int red = Color.red(p.rgb), gr = Color.green(p.rgb), bl = Color.blue(p.rgb);
            if (p.size > 3.4f) {
                particlePaint.setColor(Color.argb((int) (alpha * 0.26f), red, gr, bl));
                g.drawCircle(p.x, p.y, p.size * 2.1f, particlePaint);
            }
            particlePaint.setColor(Color.argb((int) alpha, red, gr, bl));
            g.drawCircle(p.x, p.y, p.size, particlePaint);
        }

        // Tints below 0.004 are skipped. Decay by exp(-9 dt) is about 0.866 per 16 ms frame,
        // halving every 0.077 s.
        if (screenFlash > 0.004f) {
            particlePaint.setColor(Color.argb((int) (screenFlash * 255), 255, 246, 226));
            g.drawRect(0, 0, RW, RH, particlePaint);
        }
        screenFlash *= (float) Math.exp(-9.0 * dt);

        long timeMs = System.currentTimeMillis();
        // Per-frame decay, so lift fades faster at higher frame rates.
        for (int i = 0; i < hopBoost.length; i++) hopBoost[i] *= 0.90f;

        drawBunnies(g, timeMs, dt);

        if (debugEnabled) {
            drawPlayerFrames(g);
            drawDebug(g);
        }
    }

    /**
     * 已确认人物 → 高亮实线框 + 编号标签；
     * 候选人物 → 虚线框 + 闪烁提示“站好啦，跳一下召唤小兔”（只提示一次）。
     */
    private void drawPlayerFrames(Canvas g) {
        // Local copy of the volatile array so the whole pass uses one snapshot.
        final JumpDetector.PlayerBox[] ps = people;
        if (ps.length == 0) return;
        final long now = System.currentTimeMillis();
        boolean hintDrawn = false;
        for (JumpDetector.PlayerBox p : ps) {
            // Mirroring swaps edges, so the box's x2 becomes the screen-left side; 12 px of
            // padding surrounds every side.
            float x1 = sx(p.x2) - 12, x2 = sx(p.x1) + 12;
            float y1 = p.y1 * RH - 12, y2 = p.y2 * RH + 12;
            float w = x2 - x1, h = y2 - y1;
            // Frames smaller than 28x34 px after padding are not drawn.
            if (w < 28 || h < 34) continue;
            float corner = Math.min(30f, Math.min(w, h) * 0.24f);
            int col;
            String label;
            if (p.confirmed) {
                col = Color.HSVToColor(210, new float[]{styleFor(p.id).hue, 0.62f, 1f});
                // Confirmed boxes use the player's style hue at alpha 210; the label reads the
                // player number plus an airborne or in-position status.
                label = "P" + p.id + (p.inAir ? " 跳起来啦" : " 已就位");
            } else {
                col = Color.argb(165, 255, 255, 255);
                // Only the first candidate gets the hint chip; later candidates draw a dashed
                // frame without a label.
                label = hintDrawn ? "" : "站好啦，跳一下召唤小兔";
                hintDrawn = true;
            }
            framePath.reset();
            framePath.addRoundRect(new RectF(x1, y1, x2, y2), corner, corner,
                    Path.Direction.CW);
            framePaint.setPathEffect(null);
            // A wide faint stroke (alpha 40 or 26) goes down first as a glow, then the crisp
            // outline on top.
            framePaint.setStrokeWidth(9f);
            framePaint.setColor(Color.argb(p.confirmed ? 40 : 26,
                    Color.red(col), Color.green(col), Color.blue(col)));
            g.drawPath(framePath, framePaint);
            framePaint.setStrokeWidth(p.confirmed ? 4f : 3f);
            framePaint.setColor(col);
            framePaint.setPathEffect(p.confirmed ? null : candidateDash);
            g.drawPath(framePath, framePaint);
            framePaint.setPathEffect(null);
            if (p.confirmed) {
                // Confirmed frames get thick brackets at the top-left and bottom-right corners,
                // from just past the rounding to 22% of the shorter side.
                float lj = Math.min(w, h) * 0.22f;
                framePaint.setStrokeWidth(7f);
                g.drawLine(x1, y1 + lj, x1, y1 + corner + 2, framePaint);
                g.drawLine(x1 + corner + 2, y1, x1 + lj, y1, framePaint);
                g.drawLine(x2, y2 - lj, x2, y2 - corner - 2, framePaint);
                g.drawLine(x2 - corner - 2, y2, x2 - lj, y2, framePaint);
            }
            if (!label.isEmpty()) {
                // Candidate chips pulse between 0.44 and 1.0 of alpha 185, one cycle about every
                // 1.38 s.
                float blink = p.confirmed ? 1f : 0.72f + 0.28f * (float) Math.sin(now / 220.0);
                chipPaint.setColor(Color.argb((int) (185 * blink), Color.red(col), Color.green(col), Color.blue(col)));
                float tw = chipTextPaint.measureText(label) + 26f;
                // The 32 px chip sits 8 px above the frame, kept 8 px inside the left, right and
                // top screen edges.
                float cx = Math.max(8, Math.min(RW - tw - 8, x1)), cy = Math.max(8, y1 - 32 - 8);
                g.drawRoundRect(new RectF(cx, cy, cx + tw, cy + 32), 16f, 16f, chipPaint);
                chipTextPaint.setColor(Color.argb(240, 30, 26, 40));
                // The baseline 7 px below the chip centre visually centres the 20 px text.
                g.drawText(label, cx + 13, cy + 16 + 7, chipTextPaint);
            }
        }
    }

    /**
     * x and v are screen pixels and pixels per second; lastSeen is the frame time used to evict
     * idle entries after 800 ms.
     */
    private static final class Motion {
        float x, v;
        float target;
        long lastSeen;
        Motion(float x0) {
            this.x = x0;
            this.target = x0;
            this.v = 0f;
        }
    }

    private void drawBunnies(Canvas g, long timeMillis, float dt) {
        final JumpDetector.PlayerBox[] pb = people;
        if (pb.length == 0) return;

        List<JumpDetector.PlayerBox> sel = new ArrayList<>(pb.length);
        for (JumpDetector.PlayerBox p : pb)
            if (p.confirmed) sel.add(p);
        if (sel.isEmpty()) return;
        // Sorted by mirrored screen x so the gap pass below runs left to right.
        Collections.sort(sel, new Comparator<JumpDetector.PlayerBox>() {
            @Override public int compare(JumpDetector.PlayerBox a, JumpDetector.PlayerBox b) {
                return Float.compare(sx(a.cx), sx(b.cx));
            }
        });

        // 横向过近的两人只留面积更大的一个
        List<JumpDetector.PlayerBox> slots = new ArrayList<>();
        for (JumpDetector.PlayerBox p : sel) {
            if (!slots.isEmpty()) {
                JumpDetector.PlayerBox prev = slots.get(slots.size() - 1);
                // 0.07 of normalized width is about 90 px; of two such neighbours the larger box
                // area keeps the slot.
                if (Math.abs(p.cx - prev.cx) < 0.07f) {
                    if ((p.x2 - p.x1) * (p.y2 - p.y1) > (prev.x2 - prev.x1) * (prev.y2 - prev.y1))
                        slots.set(slots.size() - 1, p);
                    continue;
                }
            }
            slots.add(p);
        }

        // Spring time is kept within 1..50 ms per frame.
        float dtClamped = Math.min(0.05f, Math.max(0.001f, dt));
        int n = slots.size();
        float[] xs = new float[n];
        for (int i = 0; i < n; i++) {
            JumpDetector.PlayerBox p = slots.get(i);
            // Clamping to 128..1152 keeps the 236 px sprite on screen. Lean opposes p.vx by 0.08
            // of width, capped at 70 px; vx 0.5 gives -51.2 px.
            float anchor = Math.max(128f, Math.min(RW - 128f, sx(p.cx)));
            float lean = Math.max(-70f, Math.min(70f, p.vx * -1f * RW * 0.08f));
            float tx = Math.max(128f, Math.min(RW - 128f, anchor + lean));
            Motion m = motions.get(p.id);
            // A new id starts at its anchor with zero velocity, so its bunny appears in place
            // rather than sliding in.
            if (m == null) {
                m = new Motion(anchor);
                motions.put(p.id, m);
            }
            m.target = tx;
            m.lastSeen = timeMillis;
            stepSpring(m, dtClamped);
            xs[i] = m.x;
        }

        // minX starts at negative infinity so the first bunny is never pushed; each later one must
        // sit at least BUNNY_MIN_GAP right of the previous. Example: 400 and 500 give a target of
        // 671.4, and the push is capped at 12.16 px at 16 ms, to 512.16. Only xs changes, not m.x.
        float minX = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            minX += BUNNY_MIN_GAP;
            if (xs[i] < minX) {
                float push = Math.min(minX - xs[i], MAX_SEPARATE_SPEED * dtClamped);
                xs[i] += push;
                if (xs[i] > RW - 128f) xs[i] = RW - 128f;
            }
            minX = xs[i];
        }

        // Ids unseen for 800 ms lose their spring state, so a returning id restarts at its anchor.
        Iterator<Map.Entry<Integer, Motion>> it = motions.entrySet().iterator();
        while (it.hasNext()) {
            if (timeMillis - it.next().getValue().lastSeen > 800) it.remove();
        }

        for (int i = 0; i < n; i++) {
            JumpDetector.PlayerBox p = slots.get(i);
            // Bob is +/-8 px with a period of about 1.32 s, offset by id so bunnies bob out of
            // step; hop lift raises the centre above its base y of 435.
            float bob = (float) Math.sin(timeMillis / 210.0 + p.id * 1.7) * 8f;
            float hop = p.id < hopBoost.length ? hopBoost[p.id] : 0f;
            float cy = 435f - bob - hop;
            drawBunny(g, xs[i], cy, p.id, p.inAir, timeMillis);
        }
    }

    /** 临界阻尼弹簧，按不超过 8ms 的小步积分。 */
    private static void stepSpring(Motion m, float duration) {
        // Stiffness 330.58 and damping 36.36 = 2 x sqrt(330.58) make it critically damped at about
        // 18.2 rad/s. Semi-implicit Euler in steps of at most 8 ms keeps it stable: a 50 ms frame
        // becomes six 8 ms steps plus one of 2 ms.
        while (duration > 0f) {
            float h = Math.min(0.008f, duration);
            float accel = 330.5785f * (m.target - m.x) - 36.363636f * m.v;
            m.v += accel * h;
            m.x += m.v * h;
            duration -= h;
        }
    }

    private void drawBunny(Canvas g, float cx, float cy, int id, boolean inAir, long timeMillis) {
        final BunnyStyle style = styleFor(id);
        int idx = styleIndex(id);
        Bitmap sprite = bunnySprites[idx];
        if (sprite == null) return;

        // Ground line at y 525: two grass ovals, then a shadow that narrows and lightens when the
        // player is airborne.
        float gy = 525f;
        g.drawOval(cx - 104, gy + 2, cx + 104, gy + 46, grassDark);
        g.drawOval(cx - 92, gy + 4, cx + 92, gy + 36, grassLight);

        bunnyPaint.setColor(Color.argb(inAir ? 44 : 80, 0, 0, 0));
        float sw = inAir ? 34f : 48f;
        g.drawOval(cx - sw, gy + 18, cx + sw, gy + 37, bunnyPaint);

        // The 260 px cached sprite is drawn into a 236 px square centred on (cx, cy) with
        // bunnyPaint.
        g.drawBitmap(sprite, null,
                new RectF(cx - 118, cy - 118, cx + 118, cy + 118), bunnyPaint);

        // The sparkle 62 px left of and 30 px above the centre pulses between 0.3 and 1.0 about
        // every 0.57 s, offset by id.
        float pulse = 0.65f + 0.35f * (float) Math.sin(timeMillis / 90.0 + id * 2.0);
        float ex = cx - 62, ey = cy - 30;
        sparkPaint.setColor(Color.HSVToColor((int) (150 * pulse),
                new float[]{style.hue, 0.9f, 0.85f}));
        g.drawCircle(ex, ey, 9f * pulse, sparkPaint);
        sparkPaint.setColor(Color.argb((int) (200 * pulse), 255, 255, 255));
        g.drawCircle(ex, ey, 3f, sparkPaint);
    }

    /**
     * Draws the raw debug boxes mirrored, yellow when airborne and green otherwise, labelled with
     * id and jump count; the text never goes above y 24.
     */
    private void drawDebug(Canvas g) {
        JumpDetector.DebugInfo d = debugInfo;
        if (d == null) return;
        for (JumpDetector.PlayerBox p : d.boxes) {
            boxPaint.setColor(p.inAir ? Color.YELLOW : Color.GREEN);
            Rect rr = new Rect((int) sx(p.x2), (int) (p.y1 * RH), (int) sx(p.x1), (int) (p.y2 * RH));
            g.drawRect(rr, boxPaint);
            textPaint.setColor(p.inAir ? Color.YELLOW : Color.GREEN);
            g.drawText("P" + p.id + " x" + p.jumps, rr.left, Math.max(24, rr.top - 6), textPaint);
        }
        if (d.mask != null) {
            // 160x90 蒙版，每格 2 像素，画在右上角
            g.drawRect(936, 86, 1264, 274, boxPaint);
            // Each nonzero byte, read row-major as y x maskW + x, fills one 2 px cell from (940,
            // 90); the outline is sized for 160x90 and does not scale to other mask sizes.
            for (int y = 0; y < d.maskH; y++)
                for (int x = 0; x < d.maskW; x++)
                    if (d.mask[y * d.maskW + x] != 0)
                        g.drawRect(940 + x * 2, 90 + y * 2, 940 + (x + 1) * 2,
                                90 + (y + 1) * 2, maskPaint);
        }
    }

    /** 归一化摄像头坐标 → 渲染像素 x，水平镜像。 */
    private static float sx(float nx) {
        // nx 0 maps to 1280 and nx 1 to 0, e.g. 0.25 gives 960.
        return (1f - nx) * RW;
    }
}
