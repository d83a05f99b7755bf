/*
 * Runs a camera jump game: camera frames feed JumpDetector, and sampled bitmaps go to PoseEngine,
 * whose results are mapped back onto detector track ids to confirm players and score jumps. Jump
 * scoring has two possible owners: the CV baseline inside the detector, or pose results sent
 * through externalJump. updateJumpOwnership switches between them on every camera frame, based on
 * how recently pose saw anyone. Detector callbacks post to the main looper before touching views.
 * The playing flag drives the menu and bar visibility, the camera and the music, and it survives
 * onStop so onStart can resume.
 */
package com.example.fireworkjumptv;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends Activity {
    /**
     * Request code that onRequestPermissionsResult checks before it starts play.
     */
    private static final int REQ_CAMERA = 101;

    private FireworksRenderer renderer;
    private AudioEngine audio;
    private JumpDetector detector;
    private CameraEngine camera;
    private PoseEngine poseEngine;
    private PoseJumpJudge poseJudge;
    private UpdateChecker updateChecker;
    /**
     * Limits the silent update check to the first onResume of this activity instance.
     */
    private boolean autoUpdateChecked;
    // 最近一次收到有效姿态(人数>0)的时间戳，用于判断姿态在线/掉线。
    private volatile long lastPosePeopleAt;
    // 当前谁拥有跳跃判定权：true=姿态接管，false=CV 基线跳。
    private volatile boolean poseOwnsJumps;
    /**
     * Handler on the main looper, used to move detector and pose results onto the UI thread.
     */
    private Handler ui;

    private View menu, topBar, bottomBar;
    private CaptureGuideView captureGuide;
    private Button startButton, pauseButton;
    private TextView statsView, statusView, centerStatusView;
    private boolean playing;
    /**
     * Set once the menu has been shifted, so the layout listener's centering runs only once.
     */
    private boolean menuCentered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        ui = new Handler(Looper.getMainLooper());

        renderer = findViewById(R.id.fireworks);
        audio = new AudioEngine(this);
        renderer.setAudio(audio);
        // Zero intensity with zero players keeps the renderer in its idle state behind the menu
        // until play starts.
        renderer.setIntensity(0f, 0);
        renderer.startRendering();

        statsView = findViewById(R.id.stats);
        statusView = findViewById(R.id.status);
        centerStatusView = findViewById(R.id.center_status);
        menu = findViewById(R.id.menu);
        topBar = findViewById(R.id.top_bar);
        bottomBar = findViewById(R.id.bottom_bar);
        captureGuide = findViewById(R.id.capture_guide);
        startButton = findViewById(R.id.btn_start);
        pauseButton = findViewById(R.id.btn_pause);
        updateChecker = new UpdateChecker(this);
        updateChecker.setStatusSink(new UpdateChecker.StatusSink() {
            @Override public void onStatus(String text) {
                setStatus(text);
            }
        });

        detector = new JumpDetector(new JumpDetector.Listener() {
            @Override public void onJump(final JumpDetector.JumpEvent e, final JumpDetector.Stats s) {
                ui.post(new Runnable() { @Override public void run() {
                    renderer.jump(e, s); updateStats(s);
                } });
            }
            @Override public void onStats(final JumpDetector.Stats s) {
                ui.post(new Runnable() { @Override public void run() { updateStats(s); } });
            }
            // renderer.setPlayers is called directly on the detector's calling thread. Only the
            // guide update is posted, and only if play was active when the boxes arrived.
            @Override public void onPositions(final JumpDetector.PlayerBox[] boxes) {
                renderer.setPlayers(boxes);
                final boolean live = playing;
                ui.post(new Runnable() { @Override public void run() { if (live) captureGuide.setPlayers(boxes); } });
            }
        });

        camera = new CameraEngine(this, new CameraEngine.FrameCallback() {
            @Override public void onFrame(byte[] gray, long ts) {
                detector.process(gray, ts);
                // 根据姿态近期是否见到人来决定跳跃判定权：
                // - 姿态在线(有人) → 暂停 CV 基线跳，由姿态 externalJump 计分。
                // - 姿态离线/没人   → 恢复 CV 基线跳。
                updateJumpOwnership(ts);
            }
            @Override public void onError(final String msg) {
                ui.post(new Runnable() { @Override public void run() { setStatus("摄像头提示：" + msg); } });
            }
        });

        poseJudge = new PoseJumpJudge();
        poseEngine = new PoseEngine(new PoseEngine.Callback() {
            @Override public void onPose(float[] landmarks, int people, long timestampMs) {
                // When pose sees nobody, the guide is cleared and lastPosePeopleAt is left alone,
                // so ownership can lapse back to CV after the timeout.
                if (people <= 0) {
                    postGuide(0f, false);
                    return;
                }
                lastPosePeopleAt = System.currentTimeMillis();
                PoseJumpJudge.Result r = poseJudge.update(landmarks, people, timestampMs);
                // 对齐两层 id：把姿态结果落到最接近的 CV 球员框上，再确认/计分。
                for (PoseJumpJudge.Join j : r.joins) {
                    // Pose x positions are matched to the nearest CV track within 0.30. An id of 0
                    // or below means no match, and that result is dropped.
                    int id = detector.nearestTrackId(j.nx, 0.30f);
                    if (id > 0) detector.confirmPlayer(id);
                }
                for (PoseJumpJudge.Jump j : r.jumps) {
                    int id = detector.nearestTrackId(j.nx, 0.30f);
                    // A pose jump scores only on a track that an earlier pose join confirmed.
                    // Jumps by unconfirmed players are ignored.
                    if (id > 0 && detector.isConfirmed(id)) detector.externalJump(id, j.strength);
                }
                postGuide(r.ringProgress, r.joinedCount > 0);
            }
            @Override public void onUnavailable(final String reason) {
                // 姿态模型不可用：自动回退 CV 基线。
                ui.post(new Runnable() { @Override public void run() {
                    detector.setJumpEnabled(true); // 回落：恢复原 CV 跳
                    poseOwnsJumps = false;
                    setStatus("已切换到轻量识别模式（" + reason + "）");
                } });
            }
        });
        // Started once here, and again in onStart if play was interrupted. start returns early if
        // the engine is already ready or permanently disabled.
        poseEngine.start(this);
        // 把采集到的 Bitmap 帧交给姿态引擎（异步推理）。
        camera.setPoseSink(new CameraEngine.PoseFrameSink() {
            @Override public void onPoseFrame(Bitmap frame, long timestampMs) {
                poseEngine.submit(frame, timestampMs);
            }
        });
        // Show camera preview frames in the capture guide.
        camera.setPreviewSink(new CameraEngine.PreviewSink() {
            @Override public void onPreviewFrame(final Bitmap frame) {
                // Preview bitmaps arrive off the UI thread, so setFrame is posted to the guide
                // view.
                captureGuide.post(new Runnable() { @Override public void run() { captureGuide.setFrame(frame); } });
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { togglePlay(); }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { togglePlay(); }
        });
        findViewById(R.id.btn_calibrate).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Calibration clears the same state as startPlay but leaves the camera and playing
                // untouched.
                detector.reset();
                poseJudge.reset();
                lastPosePeopleAt = 0;
                poseOwnsJumps = false;
                detector.setJumpEnabled(true); // 重新校准后一律从 CV 基线起步
                statusView.setText("已校准：请让人站在摄像头画面中，然后开始跳");
            }
        });
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        // Focus is requested after layout so that the remote's center key lands on the start
        // button.
        startButton.post(new Runnable() {
            @Override public void run() { startButton.requestFocus(); }
        });
        final View root = findViewById(android.R.id.content);
        menu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                if (menuCentered) return;
                menuCentered = true;
                menu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int[] rootLoc = new int[2];
                int[] buttonLoc = new int[2];
                root.getLocationOnScreen(rootLoc);
                startButton.getLocationOnScreen(buttonLoc);
                float targetCenterY = rootLoc[1] + root.getHeight() / 2f;
                float buttonCenterY = buttonLoc[1] + startButton.getHeight() / 2f;
                // Shifts the whole menu so the start button's center lines up with the content
                // root's vertical center. For example, a root center at 540 and a button center at
                // 700 add a translation of -160.
                menu.setTranslationY(menu.getTranslationY() + (targetCenterY - buttonCenterY));
            }
        });
        // The start button scales from 1 to 1.045 over 950 ms, then reverses, forever, giving a
        // 1.9 s breathing cycle.
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(startButton,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.045f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.045f));
        pulse.setDuration(950);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);
        pulse.setRepeatMode(ObjectAnimator.REVERSE);
        pulse.start();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();
            // Consuming ACTION_DOWN here keeps the focused button from also getting the key, which
            // would toggle twice. Other keys, ACTION_UP and a focused calibrate or exit button pass
            // through.
            boolean otherButton = findViewById(R.id.btn_calibrate).isFocused() || findViewById(R.id.btn_exit).isFocused();
            if (!otherButton && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                togglePlay();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Writes the same text to both the center and the bottom status views, so it is visible
     * whether or not the menu is showing.
     */
    private void setStatus(String text) {
        centerStatusView.setText(text);
        statusView.setText(text);
    }

    /**
     * 跳跃判定权协调。
     * 姿态在线(近 800ms 内见过人) → 姿态接管跳跃判定，CV 基线跳暂停(setJumpEnabled(false))。
     * 姿态未 ready，或超过 1.5s 没见人 → CV 基线跳恢复。
     */
    private void updateJumpOwnership(long nowMs) {
        if (!poseEngine.isReady()) {
            if (poseOwnsJumps) {
                poseOwnsJumps = false;
                detector.setJumpEnabled(true); // 姿态掉线：回落 CV
            }
            return;
        }
        // Two thresholds give hysteresis. Pose takes over once it has seen someone within 800 ms,
        // but gives control back only after more than 1500 ms without anyone. At 1000 ms neither
        // branch fires and the current owner stays.
        boolean poseAwake = (nowMs - lastPosePeopleAt) < 800L;
        if (poseAwake && !poseOwnsJumps) {
            poseOwnsJumps = true;
            detector.setJumpEnabled(false); // 姿态在线：CV 基线跳让位
            Log.i("JumpPose", "jump owner = pose");
        } else if (!poseAwake && (nowMs - lastPosePeopleAt) > 1500L && poseOwnsJumps) {
            poseOwnsJumps = false;
            detector.setJumpEnabled(true); // 姿态空闲：回落 CV
            Log.i("JumpPose", "jump owner = cv (pose sees nobody)");
        }
    }

    /** 游戏进行中把姿态进度推到取景引导框。 */
    private void postGuide(final float progress, final boolean joinedAny) {
        // Nothing is posted while paused. The posted runnable reads playing and poseOwnsJumps
        // again when it runs.
        if (!playing) return;
        ui.post(new Runnable() { @Override public void run() {
            captureGuide.update(playing, poseOwnsJumps, progress, joinedAny);
        } });
    }

    private void togglePlay() {
        if (playing) {
            playing = false;
            // Pausing stops the camera but not the pose engine. Pose input stops only because no
            // more frames are submitted.
            camera.stop();
            audio.pauseMusic();
            renderer.setIntensity(0f, 0);
            menu.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            captureGuide.setVisibility(View.GONE);
            startButton.setText(R.string.btn_continue);
            setStatus("已暂停");
            // Focus goes back to the start button, now labelled continue, so the next center press
            // resumes play.
            startButton.post(new Runnable() { @Override public void run() { startButton.requestFocus(); } });
            return;
        }
        // Without camera permission, the request is made and play starts later from
        // onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, REQ_CAMERA);
            return;
        }
        startPlay();
    }

    private void startPlay() {
        // Each start clears detector and pose state, and hands scoring back to CV until pose sees
        // someone.
        detector.reset();
        poseJudge.reset();
        lastPosePeopleAt = 0;
        poseOwnsJumps = false;
        detector.setJumpEnabled(true); // 开始游戏先用 CV 基线；姿态一在线立刻接管
        renderer.startRendering();
        camera.start();
        audio.startMusic();
        playing = true;
        menu.setVisibility(View.GONE);
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        captureGuide.setVisibility(View.VISIBLE);
        captureGuide.update(true, true, 0f, false);
        statsView.setText("人数 0/5");
        statusView.setText("站到画面里，跳一下召唤你的小兔");
        pauseButton.post(new Runnable() { @Override public void run() { pauseButton.requestFocus(); } });
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // Play starts only if the first permission result for this request code is granted. Every
        // other outcome shows the settings hint.
        if (code == REQ_CAMERA && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) {
            startPlay();
        } else {
            setStatus("未获得摄像头权限：请在 设置 > 高级设置 > 应用 > 应用权限 中开启");
        }
    }

    private void updateStats(JumpDetector.Stats s) {
        // Intensity follows the jump rate and player count, so faster group jumping brightens the
        // show.
        renderer.setIntensity(s.jumpsPerSecond, s.players);
        renderer.setPlayers(s.people);
        int candidates = s.candidateCount();
        // Candidates without players means people are seen but none has joined yet. The hint
        // depends on whether pose or CV currently owns joining.
        if (s.players == 0 && candidates > 0) {
            statsView.setText(String.format("人数 0/5 · 已识别 %d 人", candidates));
            statusView.setText(poseOwnsJumps
                    ? "双手举过头顶、手掌合拢成环，保持一下就能领小兔"
                    : "站好跳一下，小兔就出现啦");
            return;
        }
        if (s.players == 0) {
            statsView.setText("人数 0/5");
            statusView.setText(poseOwnsJumps ? "站进取景框里，让脸进入框内" : "站到画面里，跳一下召唤你的小兔");
            return;
        }
        // With at least one player, the stats line shows players out of 5, jumps per second and
        // total jumps.
        statsView.setText(String.format("人数 %d/5   跳跃 %.1f 次/秒   累计 %d 次",
                s.players, s.jumpsPerSecond, s.totalJumps));
        statusView.setText(String.format("烟花 %.1f 个/秒 · 跳得越快越热闹", estimateFireworkRate(s)));
    }

    private float estimateFireworkRate(JumpDetector.Stats s) {
        // Each extra player adds 15% to the rate. For 3 players at 2 jumps/s: multiplier 1.3, rate
        // 0.5 + 2 × 2.4 × 1.3 = 6.74, capped at 18. With no players the rate is 0.25.
        if (s.players <= 0) return 0.25f;
        float multiplier = 1f + (s.players - 1) * 0.15f;
        return Math.min(18f, 0.5f + s.jumpsPerSecond * 2.4f * multiplier);
    }

    @Override protected void onResume() {
        super.onResume();
        if (!autoUpdateChecked) {
            autoUpdateChecked = true;
            updateChecker.checkSilently();
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // Play that onStop interrupted picks up again when the app comes back.
        if (playing) {
            poseEngine.start(this);
            camera.start();
            audio.startMusic();
        }
    }

    @Override protected void onStop() {
        // Leaving the app during play releases the camera, the pose model and the music. playing
        // stays set, so onStart restarts them.
        if (playing) {
            camera.stop();
            poseEngine.stop();
            audio.pauseMusic();
        }
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Releases everything whether or not play was active, since onStop only releases during
        // play.
        camera.stop();
        poseEngine.stop();
        renderer.stopRendering();
        audio.release();
        super.onDestroy();
    }
}
