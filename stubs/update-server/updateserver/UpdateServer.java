// 替身（stand-in）：本机的更新服务，只为静默检查更新提供更新清单。
// 启动：java stubs/update-server/updateserver/UpdateServer.java 18765 2 1.1   （端口取 update_url 里的端口）
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** 在 /update.json 上回答启动时给定的最新版本。 */
public class UpdateServer {
    public static HttpServer start(int port, int versionCode, String versionName) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        byte[] body = ("{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        server.createContext("/update.json", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
        System.out.println("update server on 127.0.0.1:" + args[0] + "/update.json → " + args[2]);
    }
}
