/*
 * Each checkSilently call starts a new thread running check. check reads the installed versionCode
 * and fetches the manifest from the update_url string resource with 3 s connect and read timeouts.
 * It posts a message to the main thread only when the manifest's versionCode is greater than the
 * installed one. Any failure, such as the network, a missing JSON key or a parse error, lands in
 * the single catch and is only logged. The sink is read on the main thread when the post runs, so
 * it can be set or cleared at any time.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 静默检查更新：后台线程取 update_url 的更新清单（JSON：versionCode、versionName），
 * 比安装版本新才在主线程回调 onStatus；已是最新、连不上或清单有误都只记日志。
 */
public class UpdateChecker {
    private static final String TAG = "JumpUpdate";

    public interface StatusSink {
        void onStatus(String text);
    }

    private final Context context;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private volatile StatusSink sink;

    public UpdateChecker(Context context) {
        // Keeps the application context, so the checker holds no Activity while its thread runs.
        this.context = context.getApplicationContext();
    }

    public void setStatusSink(StatusSink sink) {
        this.sink = sink;
    }

    public void checkSilently() {
        new Thread(this::check, "UpdateCheck").start();
    }

    @SuppressWarnings("deprecation")
    private void check() {
        HttpURLConnection conn = null;
        try {
            int installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
            conn = (HttpURLConnection) new URL(context.getString(R.string.update_url)).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[1024];
                // Reads until read returns -1 at end of stream.
                for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            JSONObject manifest = new JSONObject(body.toString("UTF-8"));
            int latest = manifest.getInt("versionCode");
            final String name = manifest.getString("versionName");
            // An equal or lower version posts nothing. For example, installed 5 with manifest 5
            // only logs.
            if (latest <= installed) {
                Log.i(TAG, "up to date (" + installed + ")");
                return;
            }
            ui.post(() -> {
                // The sink is read when the post runs, so a sink cleared in the meantime drops the
                // message.
                StatusSink s = sink;
                if (s != null) s.onStatus("发现新版本 " + name + "，请到应用商店更新");
            });
        } catch (Exception e) {
            Log.i(TAG, "update check failed: " + e);
        } finally {
            // Runs on success, failure and the up-to-date return, so the connection is always
            // disconnected once it was opened.
            if (conn != null) conn.disconnect();
        }
    }
}
