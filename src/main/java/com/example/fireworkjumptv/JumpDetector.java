package com.example.fireworkjumptv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Детектор игроков и их прыжков по буферу яркости кадра 160×90.
 *
 *  - фон строится и медленно адаптируется к текущему кадру,
 *  - по разнице с фоном строится маска движения и ищутся связные блобы,
 *  - близкие куски одного человека склеиваются,
 *  - трекер ведёт блобы между кадрами и детектит прыжок как подъём
 *    нижнего края блоба над опорной линией ног,
 *  - пропавший подтверждённый игрок запоминается и при возврате получает прежний ID.
 */
public class JumpDetector {

    private static final int FRAME_WIDTH = 160;
    private static final int FRAME_HEIGHT = 90;
    private static final int FRAME_SIZE = FRAME_WIDTH * FRAME_HEIGHT;

    /** Получатель событий прыжков и статистики. */
    public interface Listener {
        void onJump(JumpEvent event, Stats stats);

        void onStats(Stats stats);

        /** Текущие игроки для оверлея. Координаты нормализованы. */
        default void onPositions(PlayerBox[] players) {
        }
    }

    /** Положение найденного игрока (нормализованные координаты кадра 0..1). */
    public static final class PlayerBox {
        public final int id;
        public final float cx;
        public final float cy;
        /** Рамка блоба. */
        public final float x1;
        public final float y1;
        public final float x2;
        public final float y2;
        public final boolean inAir;
        public final int jumps;
        public final boolean confirmed;
        /** Сглаженная горизонтальная скорость в долях ширины кадра в секунду. */
        public final float vx;

        PlayerBox(int id, float cx, float cy, float x1, float y1, float x2, float y2,
                  boolean inAir, int jumps, boolean confirmed, float vx) {
            this.id = id;
            this.cx = cx;
            this.cy = cy;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.inAir = inAir;
            this.jumps = jumps;
            this.confirmed = confirmed;
            this.vx = vx;
        }
    }

    /** Отладочные данные с бинарной маской движущихся пикселей. */
    public static final class DebugInfo {
        public final int maskW = FRAME_WIDTH;
        public final int maskH = FRAME_HEIGHT;
        public final PlayerBox[] boxes;
        /** 1 байт на пиксель: 0 — фон, 1 — движение. Длина maskW*maskH. */
        public final byte[] mask;

        DebugInfo(PlayerBox[] boxes, byte[] mask) {
            this.boxes = boxes;
            this.mask = mask;
        }
    }

    public static final class Stats {
        /** Число подтверждённых видимых игроков. */
        public final int players;
        public final float jumpsPerSecond;
        public final int totalJumps;
        public final int sensitivityLevel;
        public final int threshold;
        public final PlayerBox[] people;
        /** Ненулевая только пока включена отладка. */
        public final DebugInfo debug;

        Stats(int players, float jumpsPerSecond, int totalJumps,
              int sensitivityLevel, int threshold, PlayerBox[] people, DebugInfo debug) {
            this.players = players;
            this.jumpsPerSecond = jumpsPerSecond;
            this.totalJumps = totalJumps;
            this.sensitivityLevel = sensitivityLevel;
            this.threshold = threshold;
            this.people = people;
            this.debug = debug;
        }

        /** Видимые, но ещё не подтверждённые блобы (кандидаты на игроков). */
        public int candidateCount() {
            int n = 0;
            for (PlayerBox p : people) {
                if (!p.confirmed) n++;
            }
            return n;
        }
    }

    public static final class JumpEvent {
        public final int playerId;
        public final float strength;
        public final float nx;
        public final float ny;

        JumpEvent(int playerId, float strength, float nx, float ny) {
            this.playerId = playerId;
            this.strength = strength;
            this.nx = nx;
            this.ny = ny;
        }
    }

    private static final float ASSOC_DIST_SQ = 30f * 30f; // макс. дистанция трек↔центроид
    private static final float MERGE_DIST_SQ = 24f * 24f; // центроиды кусков одного объекта
    private static final float FEET_LIFT_RATIO = 0.12f; // порог подъёма относительно базовой высоты
    private static final float MIN_FEET_LIFT_PX = 3f;   // абсолютный минимум порога подъёма
    private static final float MIN_FEET_LAND_PX = 2f;   // подъём ниже этого считается приземлением
    private static final long MIN_AIR_MS = 140;         // минимальное время в воздухе
    private static final int JUMP_RISE_STREAK = 2;      // подъём должен расти столько кадров подряд
    private static final long MIN_JUMP_GAP_MS = 260;
    private static final long MAX_AIR_MS = 1600;
    private static final long TRACK_TIMEOUT_MS = 1600; // таймаут подтверждённого трека
    private static final long RATE_WINDOW_MS = 3000;
    // Неподтверждённый трек без движения дольше этого не показывается.
    private static final long STILL_LIMIT_MS = 3600;
    private static final float SAME_PERSON_DIST_SQ = 15f * 15f; // ближе — новый трек не создаётся
    private static final int MAX_TRACKS = 6;
    private static final long GHOST_TTL_MS = 4000;       // сколько помнится пропавший игрок
    private static final float GHOST_DIST_SQ = 26f * 26f; // новый трек в этом радиусе от призрака получает его ID

    /** Копировать маску в статистику только при включённой отладке. */
    private boolean debugEnabled;

    private int threshold = 22;          // абс. разница яркости против фона
    private int sensitivityLevel = 3;    // 1 (наименее) .. 5 (наиболее чувствительно)
    private boolean jumpEnabled = true;  // true = считаем прыжки

    private byte[] background;
    private byte[] mask = new byte[FRAME_SIZE];
    private byte[] filtered = new byte[FRAME_SIZE];
    private final int[] labels = new int[FRAME_SIZE];
    private final int[] stack = new int[FRAME_SIZE];

    private final List<Track> tracks = new ArrayList<>();
    private final List<Ghost> ghosts = new ArrayList<>();
    private int nextId = 1;

    private int totalJumps;
    private long lastStatsMs;
    private int frameIndex;

    private final Listener listener;

    public JumpDetector(Listener listener) {
        this.listener = listener;
    }

    /**
     * Runs in order: background update, mask, components, merging, shape filter, pruning,
     * association, then notifications.
     */
    public synchronized void process(byte[] frame, long nowMs) {
        if (frame == null || frame.length != FRAME_SIZE) return;

        // The first valid frame only seeds the background and produces no events. Frames of any
        // other size are ignored.
        if (background == null) {
            background = frame.clone();
            return;
        }

        // ---- 1. Обновление фона ----
        updateBackground(frame);

        // ---- 2. Маска → пространственный фильтр → компоненты по 8-связности
        buildMask(frame);
        int motion = 0;
        for (int i = 0; i < FRAME_SIZE; i++) if (mask[i] != 0) motion++;
        // 0.45 × 14400 = 6480 moving pixels. In this case the frame skips tracking and pruning
        // entirely, and tracks keep their previous state.
        if (motion > FRAME_SIZE * 0.45f) {
            // Движется слишком большая часть кадра: фон целиком переснимается с текущего кадра.
            System.arraycopy(frame, 0, background, 0, FRAME_SIZE);
            notifyStats(nowMs);
            return;
        }
        List<Detection> components = findComponents();
        // Склеиваем куски одного объекта до сопоставления треков.
        List<Detection> blobs = merge(components);
        mergeVerticalSlices(blobs);
        // Фильтр формы: остаются только блобы с размерами и заполнением, похожими на человека.
        List<Detection> people = filterPersonShaped(blobs);
        // Pruning comes before association so expired tracks cannot be matched, and so tracks that
        // have just expired are already ghosts when createTrack looks for an ID to reuse.
        pruneTracks(nowMs);
        List<JumpEvent> events = associate(people, nowMs);

        Stats stats = buildStats(nowMs);
        if (!events.isEmpty() && listener != null) {
            for (JumpEvent e : events) listener.onJump(e, stats);
        }
        if (listener != null) listener.onPositions(stats.people);
        notifyStats(nowMs, stats);
    }

    private void notifyStats(long nowMs) {
        notifyStats(nowMs, buildStats(nowMs));
    }

    private void notifyStats(long nowMs, Stats stats) {
        // lastStatsMs starts at 0, so the first notification needs nowMs of at least 180.
        if (listener != null && (nowMs - lastStatsMs) >= 180) { // не чаще раза в 180 мс
            listener.onStats(stats);
            lastStatsMs = nowMs;
        }
    }

    private void updateBackground(byte[] frame) {
        boolean slowRefresh = (++frameIndex % 6 == 0);
        for (int i = 0; i < FRAME_SIZE; i++) {
            int bg = background[i] & 0xFF;
            int diff = (frame[i] & 0xFF) - bg;
            if (Math.abs(diff) < 45) {
                // Math.round makes steps under 10 levels round to zero, so a pixel can stay up to
                // 9 levels off the background indefinitely; a difference of 20 moves it by 1, 44
                // by 2. The value always stays within 0..255 because it only moves toward the
                // frame value.
                bg += Math.round(diff * 0.05f); // плавная адаптация к мелким изменениям
            } else if (slowRefresh) {
                // Differences of 45 or more move one level every sixth frame, until the gap drops
                // under 45 and the fast path takes over.
                bg += (diff > 0) ? 1 : -1;      // медленное переобучение на сильных изменениях
            }
            background[i] = (byte) bg;
        }
    }

    private void buildMask(byte[] frame) {
        for (int i = 0; i < FRAME_SIZE; i++) {
            int d = Math.abs((frame[i] & 0xFF) - (background[i] & 0xFF));
            mask[i] = d > threshold ? (byte) 1 : (byte) 0;
        }
        // Оставляем только пиксели, у которых не меньше 3 соседей тоже движутся.
        Arrays.fill(filtered, (byte) 0);
        // Border pixels are never set, because the loop skips them and the buffer was just zeroed.
        for (int y = 1; y < FRAME_HEIGHT - 1; y++) {
            int o = y * FRAME_WIDTH;
            for (int x = 1; x < FRAME_WIDTH - 1; x++) {
                int i = o + x;
                if (mask[i] == 0) continue;
                int c =
                        mask[i - FRAME_WIDTH - 1] + mask[i - FRAME_WIDTH] + mask[i - FRAME_WIDTH + 1] +
                        mask[i - 1] + mask[i + 1] +
                        mask[i + FRAME_WIDTH - 1] + mask[i + FRAME_WIDTH] + mask[i + FRAME_WIDTH + 1];
                if (c >= 3) filtered[i] = 1;
            }
        }
        // The buffers are swapped rather than copied: afterwards mask holds the filtered result,
        // which is also what DebugInfo exposes, and the raw mask is wiped on the next call.
        byte[] tmp = mask;
        mask = filtered;
        filtered = tmp;
    }

    private static final int MIN_COMPONENT_AREA = 20;

    /** Максимальная площадь блоба в пикселях. */
    private static final int MAX_COMPONENT_AREA = 6000;

    private List<Detection> findComponents() {
        Arrays.fill(labels, 0);
        List<Detection> out = new ArrayList<>();
        int label = 0;
        for (int s = 0; s < FRAME_SIZE; s++) {
            if (mask[s] == 0 || labels[s] != 0) continue;
            label++;
            int sp = 0;
            // Each pixel is labelled before it is pushed, so it is pushed at most once and a stack
            // of FRAME_SIZE cannot overflow.
            stack[sp++] = s;
            labels[s] = label;
            int area = 0, sx = 0, sy = 0;
            int mnX = FRAME_WIDTH, mxX = 0, mnY = FRAME_HEIGHT, mxY = 0;
            while (sp > 0) {
                int cur = stack[--sp];
                int x = cur % FRAME_WIDTH;
                int y = cur / FRAME_WIDTH;
                area++;
                sx += x;
                sy += y;
                if (x < mnX) mnX = x;
                if (x > mxX) mxX = x;
                if (y < mnY) mnY = y;
                if (y > mxY) mxY = y;
                // 8-связность
                for (int ny = y - 1; ny <= y + 1; ny++) {
                    if (ny < 0 || ny >= FRAME_HEIGHT) continue;
                    int nOff = ny * FRAME_WIDTH;
                    for (int nx = x - 1; nx <= x + 1; nx++) {
                        if (nx < 0 || nx >= FRAME_WIDTH) continue;
                        int ni = nOff + nx;
                        if (mask[ni] == 1 && labels[ni] == 0) {
                            labels[ni] = label;
                            stack[sp++] = ni;
                        }
                    }
                }
            }
            // Rejected components keep their labels, so their pixels are not seeded again.
            if (area >= MIN_COMPONENT_AREA && area <= MAX_COMPONENT_AREA) {
                out.add(new Detection((float) sx / area, (float) sy / area, mnX, mnY, mxX, mxY, area));
            }
        }
        return out;
    }

    private List<Detection> merge(List<Detection> in) {
        List<Detection> out = new ArrayList<>();
        for (Detection d : in) {
            Detection best = null;
            float bestDist = Float.MAX_VALUE;
            for (Detection o : out) {
                float dx = o.cx - d.cx;
                // Vertical distance is weighted by 1.4. Besides being within 24 px, two pieces
                // must overlap vertically by more than 25% of the shorter height; for example, dx
                // 10 and raw dy 10 give 100 + 196 = 296 < 576.
                float dy = (o.cy - d.cy) * 1.4f;
                float dist = dx * dx + dy * dy;
                float top = Math.max(o.minY, d.minY);
                float bottom = Math.min(o.maxY, d.maxY);
                float overlap = Math.max(0, bottom - top);
                float h = Math.min(Math.max(1, o.maxY - o.minY), Math.max(1, d.maxY - d.minY));
                if (dist < MERGE_DIST_SQ && overlap / h > 0.25f && dist < bestDist) {
                    best = o;
                    bestDist = dist;
                }
            }
            // Merging is greedy, in raster order of each component's first pixel. The input
            // detections are copied and never modified.
            if (best == null) out.add(d.copy());
            else best.absorb(d);
        }
        return out;
    }

    /**
     * Склеивает блобы, которые перекрываются по X хотя бы на половину меньшей ширины
     * и разделены по вертикали не более чем на 8 px (например, голова и тело одного игрока).
     */
    private void mergeVerticalSlices(List<Detection> blobs) {
        outer:
        while (true) {
            for (int i = 0; i < blobs.size(); i++) {
                for (int j = blobs.size() - 1; j > i; j--) {
                    Detection a = blobs.get(i);
                    Detection b = blobs.get(j);
                    int overlapX = Math.min(a.maxX, b.maxX) - Math.max(a.minX, b.minX) + 1;
                    int minW = Math.min(a.w(), b.w());
                    // gapY is negative when the blobs overlap vertically, so any vertically
                    // overlapping pair with enough X overlap is merged.
                    int gapY = Math.max(a.minY, b.minY) - Math.min(a.maxY, b.maxY);
                    if (overlapX >= minW * 0.5f && gapY <= 8) {
                        // Больший блоб поглощает меньший, после чего перебор начинается заново.
                        if (a.area >= b.area) {
                            a.absorb(b);
                            blobs.remove(j);
                        } else {
                            b.absorb(a);
                            // Removing index i shifts the list, which is why every merge restarts
                            // the scan.
                            blobs.remove(i);
                        }
                        continue outer;
                    }
                }
            }
            return;
        }
    }

    private List<Detection> filterPersonShaped(List<Detection> in) {
        List<Detection> out = new ArrayList<>();
        for (Detection d : in) {
            if (isPersonShaped(d)) out.add(d);
        }
        return out;
    }

    private static boolean isPersonShaped(Detection d) {
        int w = d.w();
        int h = d.h();
        int minArea = 55;
        if (d.area < minArea || d.area > MAX_COMPONENT_AREA) return false;

        // Минимальные размеры, максимальная ширина и заполнение рамки.
        if (w < 6 || h < 9) return false;
        if (w > 120f) return false;
        // The blob must fill at least 12% of its box; for example, a 30×40 box needs at least 144
        // pixels.
        if (d.area < w * h * 0.12f) return false;
        return true;
    }

    /**
     * Uses the box and area of the last matched blob. Unlike the Detection check, it does not test
     * fill or maximum area.
     */
    private static boolean isPersonShaped(Track t) {
        int w = t.w();
        int h = t.h();
        if (t.area < 55) return false;
        if (w < 6 || h < 9) return false;
        if (w > 120f) return false;
        return true;
    }

    private List<JumpEvent> associate(List<Detection> people, long nowMs) {
        List<JumpEvent> events = new ArrayList<>();
        for (Track t : tracks) t.matched = false;

        // Association is greedy in detection order: each detection takes the nearest unmatched
        // track within the weighted 30 px. A track created earlier in this loop is marked matched,
        // so a later detection in the same frame cannot be assigned to it.
        for (Detection p : people) {
            Track best = null;
            float bestDist = ASSOC_DIST_SQ;
            for (Track t : tracks) {
                if (t.matched) continue;
                float dx = t.x - p.cx;
                float dy = (t.y - p.cy) * 1.2f; // вертикальное смещение весит больше
                float dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    bestDist = dist;
                    best = t;
                }
            }
            if (best != null) {
                best.matched = true;
                updateTrack(best, p, nowMs, events);
            } else if (canCreate(p)) {
                createTrack(p, nowMs, events);
            }
        }
        mergeDuplicateTracks(nowMs);
        return events;
    }

    private boolean canCreate(Detection d) {
        // Лимит треков и запрет нового трека поверх уже существующего.
        if (tracks.size() >= MAX_TRACKS) return false;
        for (Track t : tracks) {
            float dx = t.x - d.cx;
            float dy = t.y - d.cy;
            // The centroid test is unweighted: any track within 15 px blocks creation.
            if (dx * dx + dy * dy < SAME_PERSON_DIST_SQ) return false;
            if (boxesSamePerson(t.minX, t.minY, t.maxX, t.maxY, d.minX, d.minY, d.maxX, d.maxY)) return false;
        }
        return true;
    }

    /**
     * Считает две рамки одним человеком, если их пересечение занимает не меньше 30%
     * меньшей рамки либо они перекрываются по X и почти соприкасаются по вертикали.
     */
    private static boolean boxesSamePerson(
            int ax1, int ay1, int ax2, int ay2,
            int bx1, int by1, int bx2, int by2) {
        // Because of the +1 after clamping, disjoint boxes still count one column or row of
        // overlap. The first test needs an intersection of at least 30% of the smaller box; for a
        // 20×40 box and a 10×30 box, that is 90 pixels.
        float overlapW = Math.max(0, Math.min(ax2, bx2) - Math.max(ax1, bx1)) + 1f;
        float overlapH = Math.max(0, Math.min(ay2, by2) - Math.max(ay1, by1)) + 1f;
        float overlapArea = overlapW * overlapH;
        float aArea = (ax2 - ax1 + 1f) * (ay2 - ay1 + 1f);
        float bArea = (bx2 - bx1 + 1f) * (by2 - by1 + 1f);
        if (overlapArea >= Math.min(aArea, bArea) * 0.3f) return true;
        // Рамки в одном столбце с зазором по Y не больше 8 px.
        return overlapW >= Math.min(ax2 - ax1 + 1f, bx2 - bx1 + 1f) * 0.55f
                && Math.max(ay1, by1) - Math.min(ay2, by2) <= 8f;
    }

    private void createTrack(Detection d, long nowMs, List<JumpEvent> events) {
        Track t = new Track();
        Ghost g = takeGhost(d, nowMs); // вернувшийся игрок получает прежний ID
        // nextId advances only when no ghost is reused, so a ghost's ID is never issued twice.
        t.id = (g != null) ? g.id : nextId++;
        t.x = d.cx;
        t.y = d.cy;
        t.groundY = (g != null) ? g.groundY : d.cy;
        t.groundFeet = d.maxY;
        t.groundTop = d.minY;
        t.area = d.area;
        t.baseArea = d.area;
        t.baseH = d.h();
        t.lastSeen = nowMs;
        t.birthAt = nowMs;
        t.lastMoveAt = nowMs;
        // Places the last jump one gap back, so the spacing check does not delay the first jump.
        t.lastJumpAt = nowMs - MIN_JUMP_GAP_MS;
        t.minX = d.minX;
        t.minY = d.minY;
        t.maxX = d.maxX;
        t.maxY = d.maxY;
        // Трек, восстановленный из призрака, сразу считается подтверждённым.
        t.confirmed = g != null;
        // A ghost-restored track reaches 4 hits after the updateTrack call below. A new track
        // reaches 1, so it stays hidden and cannot jump until its second matched frame.
        t.hits = g != null ? 3 : 0;
        t.matched = true;
        tracks.add(t);
        updateTrack(t, d, nowMs, events);
    }

    private void updateTrack(Track t, Detection d, long nowMs, List<JumpEvent> events) {
        // Сглаживание позиции.
        float sdx = 0.72f * (d.cx - t.x);
        float sdy = 0.80f * (d.cy - t.y);
        t.x += sdx;
        t.y += sdy;
        // The 8 ms floor bounds the velocity for closely spaced timestamps. Velocity is in pixels
        // per second, clamped to ±120, which is ±0.75 of the frame width per second in PlayerBox.
        long dtCx = t.lastCxAt == 0 ? 33 : Math.max(8, nowMs - t.lastCxAt);
        if (t.lastRawCx >= 0) {
            float rawVx = (d.cx - t.lastRawCx) * 1000f / dtCx;
            t.vx += (rawVx - t.vx) * 0.35f; // EMA скорости
            if (t.vx > 120f) t.vx = 120f;
            if (t.vx < -120f) t.vx = -120f;
        }
        t.lastRawCx = d.cx;
        t.lastCxAt = nowMs;
        t.area = d.area;
        t.minX = d.minX;
        t.minY = d.minY;
        t.maxX = d.maxX;
        t.maxY = d.maxY;
        t.lastSeen = nowMs;
        t.hits++;
        // Movement is measured on the smoothed step; |dx| + |dy| above 1.2 px counts as motion for
        // STILL_LIMIT_MS.
        if (Math.abs(sdx) + Math.abs(sdy) > 1.2f) t.lastMoveAt = nowMs;

        // The baseline, base area and base height are frozen while airborne, so the jump itself
        // does not shift them.
        if (!t.inAir) {
            // Опорная линия ног следует за нижним краем блоба, но только при небольшом
            // отклонении; вниз подтягивается быстрее, чем вверх.
            float gd = d.maxY - t.groundFeet;
            // Image y grows downward, so gd > 0 means the feet are lower. The h() used here is
            // already the current blob's height; for h = 40 the tolerance is 12 px.
            float gfTol = Math.max(3f, t.h() * 0.30f);
            if (Math.abs(gd) < gfTol) {
                t.groundFeet += (gd > 0 ? 0.14f : 0.05f) * gd;
            }
            // Базовые площадь и высота медленно следуют за блобом, пока игрок на земле.
            t.baseArea += 0.05f * (d.area - t.baseArea);
            t.baseH += 0.05f * (t.h() - t.baseH);
            if (Math.abs(d.cy - t.groundY) < Math.max(4f, t.h() * 0.30f)) {
                t.groundY += 0.10f * (d.cy - t.groundY);
            }
        }

        int h = Math.max(9, t.h());
        // For example, baseH 40 gives a threshold of 4.8 px, while baseH 20 or less gives the 3 px
        // floor.
        float thr = Math.max(MIN_FEET_LIFT_PX, FEET_LIFT_RATIO * t.baseH);
        // Блоб касается нижнего края кадра: ноги не видны, подъём меряется по верхнему краю.
        boolean onGround = d.maxY >= FRAME_HEIGHT * 0.97f;
        float rise;
        if (onGround) {
            float gtDiff = d.minY - t.groundTop;
            // groundTop keeps adapting while airborne as well, and only in frames that touch the
            // bottom edge.
            if (Math.abs(gtDiff) < Math.max(3f, t.h() * 0.35f))
                t.groundTop += (gtDiff > 0 ? 0.14f : 0.05f) * gtDiff;
            rise = (t.groundTop - d.minY) * 1.15f;
        } else {
            // This is positive when the bottom edge is above the baseline. t.maxY was just set to
            // d.maxY.
            rise = t.groundFeet - t.maxY;
        }

        if (!t.inAir) {
            // Сколько кадров подряд подъём растёт.
            t.feetStreak = (rise > t.feetPrev + 0.5f) ? t.feetStreak + 1 : 0;

            // Резкий скачок площади — не прыжок: сбрасываем серию и подтягиваем базовую площадь.
            boolean glitch = t.baseArea > 0 && d.area > t.baseArea * 1.8f;
            if (glitch) {
                t.feetStreak = 0;
                t.baseArea += 0.12f * (d.area - t.baseArea);
            }
            // Слишком маленький блоб — шум, а не игрок в прыжке.
            boolean blobOk = d.area >= Math.max(20f, 0.55f * t.baseArea) && !glitch;
            // Высота блоба должна остаться близкой к базовой; у нижнего края кадра допуск больше.
            boolean sizeOk = t.baseH <= 0 || (h >= 0.8f * t.baseH
                    && h <= t.baseH * (onGround ? 1.65f : 1.3f));
            boolean eligible = nowMs - t.lastJumpAt >= MIN_JUMP_GAP_MS
                    && t.hits >= 2 && blobOk && sizeOk && isPersonShaped(t);
            // With jumps disabled, a track never enters the air, so no jump can be counted.
            if (jumpEnabled && eligible && rise > thr && t.feetStreak >= JUMP_RISE_STREAK) {
                t.inAir = true;
                t.airStart = nowMs;
                t.peakDy = rise;
                t.feetStreak = 0;
            }
        } else {
            if (rise > t.peakDy) t.peakDy = rise;
            long airMs = nowMs - t.airStart;
            // Приземление: подъём вернулся почти к нулю. Прыжок засчитывается, если пик был выше порога.
            if (rise < MIN_FEET_LAND_PX && airMs >= MIN_AIR_MS) {
                // A counted jump confirms the track. Unconfirmed tracks can become confirmed this
                // way only while fewer than five are confirmed.
                if (t.peakDy >= thr && (t.confirmed
                        || (t.hits >= 4 && isPersonShaped(t) && countConfirmed() < MAX_TRACKS - 1))) {
                    t.confirmed = true;
                    t.jumpTimes.add(nowMs);
                    totalJumps++;
                    // Strength is the peak rise in pixels, and the position uses the smoothed
                    // centroid.
                    events.add(new JumpEvent(t.id, t.peakDy, t.x / FRAME_WIDTH, t.y / FRAME_HEIGHT));
                }
                t.inAir = false;
                // lastJumpAt is set even when the jump was not counted, so the 260 ms gap still
                // applies.
                t.lastJumpAt = nowMs;
                t.feetStreak = 0;
                // Плавно подтягиваем опорную линию ног к текущему нижнему краю.
                if (!onGround) t.groundFeet += 0.25f * (t.maxY - t.groundFeet);
            } else if (airMs > MAX_AIR_MS) {
                // Слишком долго в воздухе — сбрасываем состояние без засчитывания прыжка.
                t.inAir = false;
                t.lastJumpAt = nowMs;
                t.feetStreak = 0;
            }
        }
        t.feetPrev = rise;
    }

    /** Запоминает только подтверждённый трек. */
    private void rememberGhost(Track t, long nowMs) {
        if (!t.confirmed) return;
        Ghost g = new Ghost();
        g.id = t.id;
        g.x = t.x;
        g.y = t.y;
        g.groundY = t.groundY;
        g.seenAt = nowMs;
        ghosts.add(g);
        while (ghosts.size() > 8) ghosts.remove(0); // не больше 8 призраков, старые вытесняются
    }

    /**
     * Находит ближайшего не устаревшего призрака рядом с блобом и забирает его из списка,
     * чтобы новый трек получил прежний ID.
     */
    private Ghost takeGhost(Detection d, long nowMs) {
        Ghost best = null;
        float bestDist = GHOST_DIST_SQ;
        for (Ghost g : ghosts) {
            // Ghost matching uses an unweighted distance. The chosen ghost is removed, so each ID
            // is revived at most once.
            if (nowMs - g.seenAt > GHOST_TTL_MS) continue;
            float dx = g.x - d.cx;
            float dy = g.y - d.cy;
            float dist = dx * dx + dy * dy;
            if (dist < bestDist) {
                bestDist = dist;
                best = g;
            }
        }
        if (best != null) ghosts.remove(best);
        return best;
    }

    /**
     * Объединяет треки, которые близки или рамки которых принадлежат одному человеку,
     * чтобы одно тело держало ровно один ID. Подтверждённый трек сохраняется.
     */
    private void mergeDuplicateTracks(long nowMs) {
        for (int i = 0; i < tracks.size(); i++) {
            for (int j = tracks.size() - 1; j > i; j--) {
                Track a = tracks.get(i);
                Track b = tracks.get(j);
                float maxW = Math.max(a.w(), b.w());
                float maxH = Math.max(a.h(), b.h());
                boolean close = Math.abs(a.x - b.x) <= maxW * 0.55f && Math.abs(a.y - b.y) <= maxH * 0.50f;
                boolean overlap = boxesSamePerson(a.minX, a.minY, a.maxX, a.maxY, b.minX, b.minY, b.maxX, b.maxY);
                if (!close && !overlap) continue;
                // Track a is kept unless only b is confirmed. If both are confirmed, the earlier
                // track wins and the dropped one becomes a ghost. The dropped track's jump times
                // and box are discarded.
                Track keep = (b.confirmed && !a.confirmed) ? b : a;
                Track drop = (keep == a) ? b : a;
                keep.hits = Math.max(keep.hits, drop.hits);
                keep.lastSeen = Math.max(keep.lastSeen, drop.lastSeen);
                keep.lastMoveAt = Math.max(keep.lastMoveAt, drop.lastMoveAt);
                // Larger y is lower in the frame.
                keep.groundY = Math.max(keep.groundY, drop.groundY);
                rememberGhost(drop, nowMs);
                tracks.remove(drop);
                // After a is dropped, i-- rechecks the track that shifted into its slot. When a is
                // kept, break moves i on, so a absorbs at most one partner per call and further
                // duplicates are merged on later frames.
                if (drop == a) i--;
                break;
            }
        }
    }

    /** Число подтверждённых треков. */
    private int countConfirmed() {
        int n = 0;
        for (Track t : tracks) if (t.confirmed) n++;
        return n;
    }

    private void pruneTracks(long nowMs) {
        for (int i = tracks.size() - 1; i >= 0; i--) {
            Track t = tracks.get(i);
            // Unconfirmed tracks expire after 700 ms and are dropped without leaving a ghost.
            long timeout = t.confirmed ? TRACK_TIMEOUT_MS : 700;
            if (nowMs - t.lastSeen > timeout) {
                rememberGhost(t, nowMs);
                tracks.remove(i);
            }
        }
        for (int i = ghosts.size() - 1; i >= 0; i--) {
            if (nowMs - ghosts.get(i).seenAt > GHOST_TTL_MS) ghosts.remove(i);
        }
    }

    private Stats buildStats(long nowMs) {
        List<Track> visible = new ArrayList<>();
        float jumpsPerSecond = 0f;
        int confirmed = 0;
        for (Track t : tracks) {
            // This call trims jump times older than RATE_WINDOW_MS, so PlayerBox.jumps counts only
            // the last 3 s, not the total.
            while (!t.jumpTimes.isEmpty() && nowMs - t.jumpTimes.getFirst() > RATE_WINDOW_MS) {
                t.jumpTimes.removeFirst();
            }
            if (t.hits < 2) continue;
            if (!t.confirmed && nowMs - t.lastMoveAt > STILL_LIMIT_MS) continue;
            if (t.confirmed) {
                // Each confirmed track contributes its jumps in the window divided by 3 s; for
                // example, 6 jumps give 2.0 per second.
                jumpsPerSecond += t.jumpTimes.size() * 1000f / RATE_WINDOW_MS;
                // Confirmed tracks are counted before deduplication, so players can exceed the
                // number of confirmed boxes in people.
                confirmed++;
            }
            visible.add(t);
        }
        // Prefer confirmed bodies and then persistent bodies over fresh detections.
        visible.sort((a, b) -> {
            int byConfirmed = Boolean.compare(b.confirmed, a.confirmed);
            return byConfirmed != 0 ? byConfirmed : Integer.compare(b.hits, a.hits);
        });
        List<PlayerBox> out = new ArrayList<>();
        List<Track> unique = new ArrayList<>();
        for (Track candidate : visible) {
            boolean sameBody = false;
            for (Track u : unique) {
                if (boxesSamePerson(candidate.minX, candidate.minY, candidate.maxX, candidate.maxY,
                        u.minX, u.minY, u.maxX, u.maxY)) {
                    sameBody = true;
                    break;
                }
            }
            if (sameBody) continue;
            unique.add(candidate);
            out.add(new PlayerBox(candidate.id, candidate.x / FRAME_WIDTH, candidate.y / FRAME_HEIGHT,
                    candidate.minX / (float) FRAME_WIDTH, candidate.minY / (float) FRAME_HEIGHT,
                    candidate.maxX / (float) FRAME_WIDTH, candidate.maxY / (float) FRAME_HEIGHT,
                    candidate.inAir, candidate.jumpTimes.size(), candidate.confirmed, candidate.vx / FRAME_WIDTH));
        }
        PlayerBox[] people = out.toArray(new PlayerBox[0]);
        // The mask is cloned because the next frame overwrites the detector's buffers.
        DebugInfo dbg = debugEnabled ? new DebugInfo(people, mask.clone()) : null;
        return new Stats(confirmed, jumpsPerSecond, totalJumps, sensitivityLevel, threshold, people, dbg);
    }

    /**
     * nextId, the threshold and the sensitivity level survive a reset. The next frame only reseeds
     * the background.
     */
    public synchronized void reset() {
        background = null;
        tracks.clear();
        ghosts.clear();
        totalJumps = 0;
        lastStatsMs = 0;
        frameIndex = 0;
    }

    public synchronized void setSensitivityLevel(int level) {
        sensitivityLevel = Math.max(1, Math.min(5, level));
        // Level 1 gives 30, level 3 gives 22 (the initial value) and level 5 gives 14.
        // Out-of-range levels are clamped to 1..5 first.
        threshold = 22 + (3 - sensitivityLevel) * 4; // 1 (порог 30) .. 5 (порог 14)
        threshold = Math.max(10, Math.min(44, threshold));
    }

    public synchronized void changeSensitivity(int delta) {
        setSensitivityLevel(sensitivityLevel + delta);
    }

    public synchronized int getSensitivityLevel() {
        return sensitivityLevel;
    }

    /**
     * Включение / выключение подсчёта прыжков. При смене режима все треки
     * возвращаются в состояние «на земле».
     */
    public synchronized void setJumpEnabled(boolean enabled) {
        if (jumpEnabled == enabled) return;
        jumpEnabled = enabled;
        // A jump in progress is dropped without an event, and lastJumpAt is not changed.
        for (Track t : tracks) {
            t.inAir = false;
            t.feetStreak = 0;
        }
    }

    public boolean isJumpEnabled() {
        return jumpEnabled;
    }

    /**
     * Засчитывает прыжок треку с указанным ID извне: трек становится подтверждённым,
     * слушатель получает событие прыжка.
     */
    public synchronized void externalJump(int playerId, float strength) {
        // Uses wall-clock time, so the rate window and jump gap stay consistent only if process
        // receives timestamps from the same clock.
        long now = System.currentTimeMillis();
        for (Track t : tracks) {
            if (t.id != playerId) continue;
            // Unlike confirmPlayer, this ignores the limit on confirmed tracks. Unknown IDs do
            // nothing, and the inAir state is not changed.
            t.confirmed = true;
            t.lastJumpAt = now;
            t.jumpTimes.add(now);
            totalJumps++;
            if (listener != null) {
                listener.onJump(new JumpEvent(t.id, Math.max(1f, strength),
                        t.x / FRAME_WIDTH, t.y / FRAME_HEIGHT), buildStats(now));
            }
            return;
        }
    }

    /** Помечает трек с указанным ID подтверждённым игроком. */
    public synchronized void confirmPlayer(int playerId) {
        for (Track t : tracks) {
            if (t.id != playerId) continue;
            // Тот же лимит подтверждённых игроков, что и при подсчёте прыжков (MAX_TRACKS - 1).
            if (t.confirmed || countConfirmed() < MAX_TRACKS - 1) {
                t.confirmed = true;
            }
            return;
        }
    }

    public synchronized boolean isConfirmed(int playerId) {
        for (Track t : tracks) if (t.id == playerId) return t.confirmed;
        return false;
    }

    /**
     * ID трека (не менее 2 попаданий), ближайшего по X к nx в пределах maxDist,
     * или -1.
     */
    public synchronized int nearestTrackId(float nx, float maxDist) {
        int best = -1;
        for (Track t : tracks) {
            if (t.hits < 2) continue;
            float d = Math.abs(t.x / FRAME_WIDTH - nx);
            if (d < maxDist) {
                // The bound shrinks to the best distance so far, and the comparison is strict, so
                // on a tie the earlier track wins.
                maxDist = d;
                best = t.id;
            }
        }
        return best;
    }

    /** Число всех текущих треков. */
    public synchronized int trackCount() {
        return tracks.size();
    }

    /** Включает копирование маски движения в статистику. */
    public synchronized void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    private static final class Detection {
        float cx, cy;
        int minX, minY, maxX, maxY, area;

        Detection(float cx, float cy, int minX, int minY, int maxX, int maxY, int area) {
            this.cx = cx;
            this.cy = cy;
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
            this.area = area;
        }

        Detection copy() {
            return new Detection(cx, cy, minX, minY, maxX, maxY, area);
        }

        void absorb(Detection o) {
            int total = area + o.area;
            // total is always positive, because every component has an area of at least 20.
            cx = (cx * area + o.cx * o.area) / total;
            cy = (cy * area + o.cy * o.area) / total;
            minX = Math.min(minX, o.minX);
            minY = Math.min(minY, o.minY);
            maxX = Math.max(maxX, o.maxX);
            maxY = Math.max(maxY, o.maxY);
            area = total;
        }

        int w() {
            return maxX - minX + 1;
        }

        int h() {
            return maxY - minY + 1;
        }
    }

    private static final class Track {
        int id;
        float x, y;
        float groundY;       // медленно сглаженный уровень центроида на земле
        float groundFeet;    // опорная линия ног
        long birthAt;
        int area, hits, feetStreak;
        float baseArea, baseH, feetPrev;
        float groundTop;
        long lastSeen, lastJumpAt, lastMoveAt, lastCxAt;
        /**
         * cx is never negative, so after the first update the -1 sentinel is never seen again.
         */
        float lastRawCx = -1f, vx;   // последний сырой cx и сглаженная скорость по X
        boolean inAir;
        long airStart;
        float peakDy;
        int minX, minY, maxX, maxY; // рамка текущего блоба в пикселях кадра
        boolean confirmed;   // подтверждённый игрок
        final LinkedList<Long> jumpTimes = new LinkedList<>();
        boolean matched;

        int w() {
            return Math.max(1, maxX - minX + 1);
        }

        int h() {
            return Math.max(1, maxY - minY + 1);
        }
    }

    /** Последнее положение пропавшего подтверждённого игрока — чтобы вернуть ему прежний ID. */
    private static final class Ghost {
        int id;
        float x, y;
        float groundY;
        long seenAt;
    }
}
