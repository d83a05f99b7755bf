/*
 * Builds every sound effect once in the constructor as little-endian 16-bit mono PCM: a jump,
 * launch and whistle clip for each of the five styles, plus one boom shared by all styles. Each
 * play call wraps the clip in a new static AudioTrack, starts it and queues it, so overlapping
 * effects each get their own track. The looping music track is synthesized only on the first
 * startMusic after construction and is then reused. The released flag is shared state: once
 * release has run, play and startMusic return without making sound, and pauseMusic finds music
 * null.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

/**
 * 音效与背景音乐：全部在代码里合成 16 位 PCM（短音、滑音、衰减噪声），经 AudioTrack 播放。
 * 五种小兔风格音高不同；渲染线程与 UI 线程都会调用，所以方法都加锁。
 */
public class AudioEngine {
    /**
     * Every duration turns into samples as seconds × RATE, truncated; for example 0.14 s gives
     * 3087 samples, which is 6174 bytes.
     */
    private static final int RATE = 22050;
    private static final int MAX_EFFECTS = 12;
    // 每种风格的基准音高（Hz），对应 styleIndex 0..4。
    private static final float[] STYLE_HZ = {523f, 587f, 659f, 784f, 880f};
    // 五声音阶的背景旋律（Hz），每个音 0.25 s。
    private static final float[] MELODY = {523f, 659f, 784f, 880f, 784f, 659f, 587f, 659f,
            440f, 523f, 659f, 587f, 523f, 440f, 392f, 440f};

    // 预先合成好的小端 16 位 PCM。
    private final byte[][] jump = new byte[STYLE_HZ.length][];
    /**
     * Indexed by styleIndex, like jump; an index outside 0..4 throws
     * ArrayIndexOutOfBoundsException in the play methods.
     */
    private final byte[][] launch = new byte[STYLE_HZ.length][];
    private final byte[][] whistle = new byte[STYLE_HZ.length][];
    private final byte[] boom;
    private final ArrayDeque<AudioTrack> effects = new ArrayDeque<>();
    private AudioTrack music;
    /**
     * Set only by release and never cleared, so an engine cannot be restarted after release.
     */
    private boolean released;

    public AudioEngine(Context context) {
        // A fixed seed makes the noise, and so every clip, byte-identical across constructions.
        // The same Random is consumed in call order, so reordering these synth calls changes the
        // noise in each clip.
        Random random = new Random(7);
        for (int i = 0; i < STYLE_HZ.length; i++) {
            float f = STYLE_HZ[i];
            // The jump is a pure tone (noise 0) sweeping up to 1.6× the base; for style 0 that is
            // 523 → 836.8 Hz. With decay 18, the level at the end (0.14 s) is exp(-2.52) ≈ 0.08.
            jump[i] = synth(0.14f, f, f * 1.6f, 0f, 18f, 0.6f, random);
            // The launch sits two octaves below the base and rises one octave, with 60% noise.
            launch[i] = synth(0.30f, f * 0.25f, f * 0.5f, 0.6f, 9f, 0.6f, random);
            whistle[i] = synth(0.60f, f * 2f, f * 3.2f, 0.05f, 3f, 0.6f, random);
        }
        // The boom does not depend on style: 60 → 40 Hz, mostly noise, with the slowest decay
        // except the whistle's.
        boom = synth(0.90f, 60f, 40f, 0.85f, 5f, 0.6f, random);
    }

    /**
     * 从 f0 滑到 f1 的正弦与低通噪声按 noise 比例混合，5 ms 起音后按 decay 指数衰减，
     * 乘以 gain 后写成小端 16 位 PCM。
     */
    private static byte[] synth(float seconds, float f0, float f1, float noise, float decay,
                                float gain, Random random) {
        // The clip length is truncated to whole samples, and the buffer holds two bytes per
        // sample.
        int n = (int) (seconds * RATE);
        byte[] out = new byte[n * 2];
        double phase = 0;
        float low = 0f;
        for (int i = 0; i < n; i++) {
            float t = i / (float) RATE;
            // Phase is accumulated from the instantaneous frequency, which sweeps linearly from f0
            // at t = 0 toward f1 at t = seconds. Accumulating keeps the waveform continuous while
            // the frequency changes.
            phase += 2 * Math.PI * (f0 + (f1 - f0) * t / seconds) / RATE;
            // A one-pole low-pass with coefficient 0.2 applied to white noise in [-1, 1).
            low += 0.2f * (random.nextFloat() * 2f - 1f - low);
            float s = (1f - noise) * (float) Math.sin(phase) + noise * low * 2.5f;
            // The attack ramps linearly from 0 to 1 over the first 5 ms (about 110 samples at
            // 22050 Hz). It then multiplies with exp(-decay·t).
            float env = Math.min(1f, t / 0.005f) * (float) Math.exp(-decay * t);
            // The sample is clamped to [-1, 1] before scaling, so the short cast cannot wrap
            // around.
            short v = (short) (Math.max(-1f, Math.min(1f, s * env * gain)) * Short.MAX_VALUE);
            // Low byte first, matching ENCODING_PCM_16BIT little-endian order.
            out[2 * i] = (byte) v;
            out[2 * i + 1] = (byte) (v >> 8);
        }
        return out;
    }

    /** pan 从 -1（左）到 1（右），换算成左右声道音量。 */
    public void playJump(int styleIndex, float pan) {
        // With pan 0 both channels are 1. With pan 0.5, left is 0.5 and right is min(1, 1.5) = 1.
        // With pan -1, left is 1 and right is 0.
        play(jump[styleIndex], Math.min(1f, 1f - pan), Math.min(1f, 1f + pan));
    }

    public void playLaunch(int styleIndex) {
        play(launch[styleIndex], 0.7f, 0.7f);
    }

    public void playWhistle(int styleIndex) {
        play(whistle[styleIndex], 0.45f, 0.45f);
    }

    public void playBoom() {
        play(boom, 1f, 1f);
    }

    /**
     * Synchronized with startMusic, pauseMusic and release, so the queue and the released flag
     * change under one lock across the render and UI threads.
     */
    private synchronized void play(byte[] pcm, float left, float right) {
        if (released) return;
        // 最多保留 MAX_EFFECTS 条音效轨，最旧的（早已播完）先释放。
        while (effects.size() >= MAX_EFFECTS) effects.removeFirst().release();
        // With 12 tracks already queued, the loop releases the head before the 13th is created, so
        // at most 12 effect tracks exist at once.
        AudioTrack t = staticTrack(pcm);
        t.setStereoVolume(left, right);
        t.play();
        effects.addLast(t);
    }

    private static AudioTrack staticTrack(byte[] bytes) {
        // In MODE_STATIC the buffer size is the whole clip, and the data must be written before
        // play.
        AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bytes.length, AudioTrack.MODE_STATIC);
        t.write(bytes, 0, bytes.length);
        return t;
    }

    /** 背景音乐循环播放；暂停后再次调用从暂停处继续。 */
    public synchronized void startMusic() {
        if (released) return;
        if (music == null) {
            Random random = new Random(11);
            // The loop grows by copying once per note. Each 0.25 s note is 5512 samples (11024
            // bytes), so the 16 notes give 176384 bytes.
            byte[] loop = new byte[0];
            for (float hz : MELODY) {
                byte[] tone = synth(0.25f, hz, hz, 0f, 6f, 0.2f, random);
                int at = loop.length;
                loop = Arrays.copyOf(loop, at + tone.length);
                System.arraycopy(tone, 0, loop, at, tone.length);
            }
            music = staticTrack(loop);
            // Loop points are counted in frames, which is bytes / 2 for mono 16-bit; a loop count
            // of -1 repeats forever.
            music.setLoopPoints(0, loop.length / 2, -1);
        }
        // On a paused track, play resumes from the pause position rather than from the start.
        music.play();
    }

    public synchronized void pauseMusic() {
        if (music != null) music.pause();
    }

    /** 释放所有音轨；之后的调用都不再发声。 */
    public synchronized void release() {
        // Setting the flag first turns any later play or startMusic into a no-op, even though
        // effects and music are cleared below.
        released = true;
        for (AudioTrack t : effects) t.release();
        effects.clear();
        if (music != null) {
            music.release();
            // With music null, pauseMusic does nothing and startMusic returns on the released
            // check, so no new track is built.
            music = null;
        }
    }
}
