/*
 * Starts MainActivity against a local update server on the port taken from the app's update_url
 * string, waits for the check made on first resume, and compares the status text. A newer
 * versionCode must show a message in both status and center_status. The same version, or no server
 * at all, must leave both empty.
 */
package com.example.fireworkjumptv;

import static com.example.fireworkjumptv.TestSupport.idle;
import static com.example.fireworkjumptv.TestSupport.text;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updateserver.UpdateServer;

/** 首次 onResume 的静默更新检查，对着 stubs/ 里的本机更新服务。 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private HttpServer server;

    @After
    public void stopServer() {
        // Stopping with a delay of 0 frees the port for the next test's server.
        if (server != null) server.stop(0);
    }

    private void serve(int versionCode, String versionName) throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.update_url);
        server = UpdateServer.start(Uri.parse(url).getPort(), versionCode, versionName);
    }

    /** 启动 MainActivity，等后台检查结束，返回状态行。 */
    private static String statusAfterStart() throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls up to 40 times, 50 ms apart (about 2 s), until status has text, running
        // main-looper work each time so results posted back are applied; if status is still empty
        // after that, it counts as silence.
        for (int i = 0; i < 40 && text(a, R.id.status).isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(text(a, R.id.status), text(a, R.id.center_status));
        a.finish();
        return text(a, R.id.status);
    }

    @Test
    public void newerVersionShowsStatus() throws Exception {
        serve(2, "1.1");
        assertEquals("发现新版本 1.1，请到应用商店更新", statusAfterStart());
    }

    @Test
    public void sameVersionOrNoServerStaysSilent() throws Exception {
        // The first check runs with no server listening; the second runs against a server that
        // reports version 1.
        assertEquals("", statusAfterStart());
        serve(1, "1.0");
        assertEquals("", statusAfterStart());
    }
}
