/*
 * Stand-in for the face library's licence server (FaceLib's and App's licence address). It ALWAYS
 * refuses: every request is answered HTTP 403 {"valid": false}. It counts the requests it was asked.
 * Run: java -cp <test class path> stubs.facelicense.FaceLicenseServer [port [MainClass args...]]; it points
 * the setting vivimass.faceLicenseApi at itself and, given a main class, runs it against itself and stops.
 */
package stubs.facelicense;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class FaceLicenseServer {
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public FaceLicenseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/fbl/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                in.readAllBytes();
            }
            requests.incrementAndGet();
            byte[] answer = "{\"valid\":false,\"message\":\"Licence refused\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The licence address to give vivimass.faceLicenseApi. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/fbl/";
    }

    public int requestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        FaceLicenseServer server = new FaceLicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 8719);
        System.setProperty("vivimass.faceLicenseApi", server.address());
        System.out.println("Face licence stand-in (always refuses) at " + server.address());
        if (args.length > 1) {
            try {
                Class.forName(args[1]).getMethod("main", String[].class)
                        .invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
            } finally {
                server.stop();
            }
        }
    }
}
