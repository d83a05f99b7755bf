/*
 * Runs AudioEngine under Robolectric and records every AudioTrack write, together with its track,
 * through a ShadowAudioTrack listener. AudioEngine writes each static track once when creating it,
 * so written.size() counts the tracks created. One test checks that a renderer jump starts three
 * audible effect tracks of the expected byte lengths. The other walks the music through play,
 * pause, resume and release.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
    private final List<byte[]> written = new ArrayList<>();
    private final List<AudioTrack> tracks = new ArrayList<>();
    /**
     * Registered in listen and removed in unlisten, so writes from other tests never reach these
     * lists.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        written.add(data);
        tracks.add(track);
    };
    /**
     * JUnit creates a new test instance per test, so each test gets its own engine, released in
     * unlisten.
     */
    private final AudioEngine audio = new AudioEngine(RuntimeEnvironment.getApplication());

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void unlisten() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        audio.release();
    }

    private static boolean audible(byte[] pcm) {
        for (byte b : pcm) if (b != 0) return true;
        return false;
    }

    @Test
    public void rendererJumpPlaysJumpLaunchAndWhistle() {
        FireworksRenderer renderer = new FireworksRenderer(RuntimeEnvironment.getApplication());
        renderer.setAudio(audio);
        JumpDetector.Stats stats = new JumpDetector.Stats(1, 0.3f, 1, 3, 22, new JumpDetector.PlayerBox[0], null);
        renderer.jump(new JumpDetector.JumpEvent(2, 9f, 0.3f, 0.6f), stats);
        // 16 位单声道 22050 Hz：跳 0.14 s、升空 0.30 s、哨音 0.60 s。
        assertEquals(3, written.size());
        // Byte lengths are seconds × 22050 samples × 2 bytes: 0.14 s gives 3087 × 2 = 6174, 0.30 s
        // gives 6615 × 2 = 13230, and 0.60 s gives 13230 × 2 = 26460.
        assertEquals(6174, written.get(0).length);
        assertEquals(13230, written.get(1).length);
        assertEquals(26460, written.get(2).length);
        for (int i = 0; i < 3; i++) {
            // Audible means at least one nonzero byte.
            assertTrue(audible(written.get(i)));
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(i).getPlayState());
        }
    }

    @Test
    public void musicPlaysPausesAndStopsAfterRelease() {
        audio.startMusic();
        AudioTrack music = tracks.get(0);
        assertTrue(audible(written.get(0)));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, music.getPlayState());
        audio.pauseMusic();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, music.getPlayState());
        audio.startMusic();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, music.getPlayState());
        // Resuming reuses the same music track, so there is still only one write.
        assertEquals(1, written.size());

        audio.release();
        // Releasing the engine released its music track.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, music.getState());
        audio.startMusic();
        audio.playBoom();
        // After release, neither startMusic nor playBoom creates a track, so no further writes
        // appear.
        assertEquals(1, written.size());
    }
}
