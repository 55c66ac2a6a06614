// Stand-in for the IxdeLor texture host (not reachable from here): GET /textures/<id> serves <id>.png from a folder.
package standin.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class TextureHost {

    private TextureHost() {
    }

    /**
     * Serves on loopback; port 0 picks a free one.
     */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1) + ".png");
            if (!exchange.getRequestMethod().equals("GET") || !path.matches("/textures/\\d+") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
