/*
 * Registers a fake camera through TestSupport, feeds two NV21 frames through the shadow camera's
 * preview callback and checks what reaches each consumer. Three are checked: the 160×90 gray frame
 * given to FrameCallback, the Bitmaps given to the pose and preview sinks, and the sizes and
 * colours of those Bitmaps. It ends by stopping twice.
 */
package com.example.fireworkjumptv;

import static com.example.fireworkjumptv.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraEngineTest {
    @Test
    public void framesReduceToGrayAndReachBothSinks() throws Exception {
        registerCamera();
        final List<byte[]> grays = new ArrayList<>();
        final List<Bitmap> poses = new ArrayList<>();
        final List<Bitmap> previews = new ArrayList<>();
        CameraEngine engine = new CameraEngine(RuntimeEnvironment.getApplication(), new CameraEngine.FrameCallback() {
            @Override public void onFrame(byte[] gray, long ts) { grays.add(gray); }
            // Any camera error fails the test immediately.
            @Override public void onError(String msg) { throw new AssertionError(msg); }
        });
        engine.setPoseSink((frame, ts) -> poses.add(frame));
        engine.setPreviewSink(previews::add);
        engine.start();
        Camera cam = openedCamera(engine);

        byte[] gray = new byte[160 * 90];
        // A diagonal gradient with values 0..199, so each cell differs from its neighbours.
        for (int i = 0; i < gray.length; i++) gray[i] = (byte) ((i % 160 + i / 160) % 200);
        byte[] nv21 = nv21(gray);
        // 每格最左一列亮 40：四列平均后整格亮 10。
        for (int i = 0; i < TestSupport.W * TestSupport.H; i += 4) nv21[i] += 40;
        // The same frame is delivered twice, to check that each delivery gets its own Bitmap.
        shadowOf(cam).invokePreviewCallback(nv21);
        shadowOf(cam).invokePreviewCallback(nv21);

        byte[] expected = new byte[gray.length];
        for (int i = 0; i < gray.length; i++) expected[i] = (byte) (gray[i] + 10);
        assertEquals(2, grays.size());
        assertArrayEquals(expected, grays.get(0));
        assertEquals(2, poses.size());
        // Both sinks received the same instances in the same order.
        assertEquals(poses, previews);
        assertNotSame(poses.get(0), poses.get(1));
        Bitmap b = poses.get(0);
        // toBitmap halves each side, so 320×240 is half of the registered preview size.
        assertEquals(320, b.getWidth());
        assertEquals(240, b.getHeight());
        // Pixel (50, 100) of the half-size bitmap comes from luma column 100, row 200. A pure gray
        // colour is expected, which holds when that block's V and U bytes are 128.
        int v = nv21[2 * 100 * TestSupport.W + 2 * 50] & 0xFF;
        assertEquals(Color.rgb(v, v, v), b.getPixel(50, 100));

        engine.stop();
        assertEquals(true, shadowOf(cam).isReleased());
        // A second stop on a stopped engine must return quietly.
        engine.stop();
    }
}
