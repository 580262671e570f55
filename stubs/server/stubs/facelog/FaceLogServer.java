/*
 * Stand-in for the face library's invocation-log server (FaceLib's log address). It stores the body
 * of every request it receives, in memory, and answers HTTP 200 {"stored": <how many it holds>}.
 * Run: java -cp <test class path> stubs.facelog.FaceLogServer [port], then point the setting
 * vivimass.faceLogApi at the address it prints; it prints each body it stores.
 */
package stubs.facelog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FaceLogServer {
    private final HttpServer server;
    private final List<String> received = new ArrayList<>();
    private boolean print;

    public FaceLogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/flog/", exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            int stored;
            synchronized (received) {
                received.add(body);
                stored = received.size();
            }
            if (print) {
                System.out.println(body);
            }
            byte[] answer = ("{\"stored\":" + stored + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The log address to give vivimass.faceLogApi. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/flog/";
    }

    /** The bodies received so far, oldest first. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FaceLogServer server = new FaceLogServer(args.length > 0 ? Integer.parseInt(args[0]) : 8720);
        server.print = true;
        System.out.println("Face log stand-in at " + server.address());
    }
}
