// Stand-in for the maker's ad-data server, which can't be reached from here: it serves the
// home-ads and version documents to the app, for any package, from the data files in one folder.
// Start: java stubs/server/adserver/AdDataServer.java [port] [data folder]
// (default 8089 and stubs/server), then run the app with -Dads.api.url=http://127.0.0.1:8089/
package adserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AdDataServer {

    /** Serves GET /NAME?package=... with NAME.json of dataFolder on 127.0.0.1:port (0: any free port). */
    public static HttpServer start(int port, File dataFolder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File document = new File(dataFolder, new File(exchange.getRequestURI().getPath()).getName() + ".json");
            byte[] body = document.isFile() ? Files.readAllBytes(document.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(document.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dataFolder = new File(args.length > 1 ? args[1] : "stubs/server");
        HttpServer server = start(port, dataFolder);
        System.out.println("Ad-data server on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + dataFolder.getAbsolutePath());
    }
}
