/*
 * Checks a freshly set-up MainActivity: the menu is visible, the start button has focus, and the
 * fireworks renderer's thread is running with positive intensity while nobody plays.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsMenuWithStartFocused() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // Runs queued main-looper work first, so anything posted during setup has taken effect
        // before the asserts.
        TestSupport.idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());
        assertTrue(a.findViewById(R.id.btn_start).isFocused());
        // 没人玩时烟花场景自己放烟花。
        FireworksRenderer renderer = TestSupport.field(a, "renderer");
        assertTrue(((Thread) TestSupport.field(renderer, "thread")).isAlive());
        assertTrue((Float) TestSupport.field(renderer, "intensity") > 0f);
        c.pause().stop().destroy();
    }
}
