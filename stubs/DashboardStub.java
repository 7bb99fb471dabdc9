/*
 * Stand-in for the dashboard API server, which can't be had here: a JDK HttpServer on a localhost
 * port that takes only the call the app makes. POST /api/messages/<id>/sent with
 * "Authorization: Bearer <key>" marks message <id> sent (kept in memory) and answers 200; a wrong
 * or missing key answers 401. Each mark and each refusal prints one line.
 * Start: java stubs/DashboardStub.java <port> <admin key>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DashboardStub {

    /** Ids of the messages marked sent, and of those refused for the key, in order. */
    public static final List<String> sent = new CopyOnWriteArrayList<>();
    public static final List<String> refused = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("dashboard stand-in on http://localhost:" + args[0]);
    }

    public static HttpServer start(int port, String key) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        s.createContext("/api/messages/", ex -> {
            String[] p = ex.getRequestURI().getPath().split("/"); // "", api, messages, <id>, sent
            int code = 404;
            if ("POST".equals(ex.getRequestMethod()) && p.length == 5 && "sent".equals(p[4])) {
                if (("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    sent.add(p[3]);
                    System.out.println("message " + p[3] + " marked sent");
                    code = 200;
                } else {
                    refused.add(p[3]);
                    System.out.println("refused to mark message " + p[3] + ": wrong or missing key");
                    code = 401;
                }
            }
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        s.start();
        return s;
    }
}
