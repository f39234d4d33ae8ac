/*
 * Stand-in for the atlas file server (https://www.atlas-files.example/), which can't be had here: a
 * small HTTP server over a folder laid out as RemoteStore asks for it (savci/mammals_jpg.xml,
 * savci/mammals_mp3.xml, savci/images/<file>.jpg, savci/<file>.mp3). GET returns the file, HEAD its
 * Content-Length, a missing file 404. Point RemoteStore at it with -Datlas.baseUrl=<getBaseUrl()>.
 * From the command line: java -cp target/classes atlasserver.AtlasFileServer <port> [folder]
 */
package atlasserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AtlasFileServer {

    public static final String DEFAULT_FOLDER = "stubs/atlas-files";

    private final HttpServer server;

    /**
     * Port 0 takes any free port.
     */
    public AtlasFileServer(int port, final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, exchange.getRequestURI().getPath());
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else if ("HEAD".equals(exchange.getRequestMethod())) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, file.length());
                    Files.copy(file.toPath(), exchange.getResponseBody());
                }
                exchange.close();
            }
        });
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AtlasFileServer server = new AtlasFileServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : DEFAULT_FOLDER));
        System.out.println("Atlas files served at " + server.getBaseUrl());
    }
}
