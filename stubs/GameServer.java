/*
 * Stand-in for the game's own servers, for running the game on this machine: the score ranking
 * (the JAD's url), invites (the JAD's url2) and the music shop (the JAD's shop, .../musicRev/).
 * It is not the real service. Scores live in memory only; shop files come from stubs/musicRev.
 *
 * Run from the project root: java stubs/GameServer.java [port]   (port 80 by default, since the
 * JAD's addresses name no port)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    /** Best score per user id. */
    static final Map<String, Integer> best = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        Path shop = Paths.get("stubs", "musicRev");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ranking", ex -> reply(ex, ranking(form(ex))));
        server.createContext("/invite", ex -> {
            String phone = form(ex).get("fhp");
            reply(ex, phone == null || phone.trim().isEmpty() ? "0" : "1");
        });
        server.createContext("/musicRev/", ex -> {
            Path file = shop.resolve(ex.getRequestURI().getPath().substring("/musicRev/".length()));
            if (Files.isRegularFile(file)) {
                reply(ex, 200, Files.readAllBytes(file));
            } else {
                reply(ex, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("game server stand-in on port " + port);
    }

    /**
     * Keeps the sender's best score, then answers 1|score sent|its rank followed by total pairs of
     * name and best score, best first; rows past the known players are "-" and 0.
     */
    static synchronized String ranking(Map<String, String> params) {
        String uid = params.get("uid");
        int score;
        int total;
        try {
            score = Integer.parseInt(params.get("sc"));
            total = Integer.parseInt(params.get("total"));
        } catch (RuntimeException e) {
            return "0|Bad score request";
        }
        if (uid == null || uid.isEmpty()) {
            return "0|No user id";
        }
        if (score > best.getOrDefault(uid, -1)) {
            best.put(uid, score);
        }
        List<Map.Entry<String, Integer>> rows = new ArrayList<>(best.entrySet());
        rows.sort((a, b) -> b.getValue() - a.getValue());
        int rank = 1;
        for (Map.Entry<String, Integer> row : rows) {
            if (row.getValue() > score) {
                rank++;
            }
        }
        StringBuilder sb = new StringBuilder("1|" + score + "|" + rank);
        for (int i = 0; i < total; i++) {
            sb.append(i < rows.size() ? "|Player " + rows.get(i).getKey() + "|" + rows.get(i).getValue() : "|-|0");
        }
        return sb.toString();
    }

    /** The POST body as form fields; the game sends values as they are, without encoding them. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    static void reply(HttpExchange ex, String text) throws IOException {
        reply(ex, 200, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
