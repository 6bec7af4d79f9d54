import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the update server: answers every request on localhost with the version it is started with.
 * Run: java UpdateServer.java VERSION [PORT]   (port 0 picks a free one); it prints its address once listening.
 */
public class UpdateServer {

    public static void main(String[] args) throws Exception {
        byte[] version = args[0].getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length > 1 ? Integer.parseInt(args[1]) : 8080), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, version.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(version);
            }
        });
        server.start();
        System.out.println("http://localhost:" + server.getAddress().getPort() + "/");
    }
}
