package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's online ranking server (app property URL_HS_ONLINE), for local runs and
 * tests; not part of the MIDlet. It listens on the loopback address, keeps the submitted scores in
 * memory and answers the two GET requests of unnamed.CodeEntryController on any path:
 * <ul>
 * <li>submit, {@code ?...&p1=CODE&p2=SCORE&p3=..&s=..&tl=KEY}: the score is ranked and kept; the
 * answer is {@code position#code#score#count#0#} (position 0-based, count = scores kept), or
 * {@code "\n0\n"} (rejected) when p2 is not a number; the key is kept in {@link #key};</li>
 * <li>ranking, {@code ?...&t=1}: {@code "\n"} and then the top five as {@code code#score#position#0#},
 * missing rows as {@code ---#0#position#0#}.</li>
 * </ul>
 * Start: {@code java -cp target/pinball-1.0.0.jar server.RankingServer PORT}.
 */
public final class RankingServer {
    private final List<String> names = new ArrayList<>();
    private final List<Integer> scores = new ArrayList<>();
    private final HttpServer http;
    /** The key (tl) of the last submit, decoded as a web server decodes a query. */
    public volatile String key;

    public RankingServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private synchronized String answer(String query) {
        if ("1".equals(param(query, "t"))) {
            StringBuilder table = new StringBuilder("\n");
            for (int i = 0; i < 5; i++) {
                table.append(i < names.size() ? names.get(i) + "#" + scores.get(i) : "---#0").append('#').append(i).append("#0#");
            }
            return table.toString();
        }
        String code = param(query, "p1");
        key = param(query, "tl");
        int score;
        try {
            score = Integer.parseInt(param(query, "p2"));
        } catch (NumberFormatException e) {
            return "\n0\n";
        }
        int position = 0;
        while (position < scores.size() && scores.get(position) > score) {
            position++;
        }
        names.add(position, code);
        scores.add(position, score);
        return position + "#" + code + "#" + score + "#" + scores.size() + "#0#";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = answer(query == null ? "" : query);
        System.out.println("GET " + exchange.getRequestURI() + " -> " + body.replace("\n", "\\n"));
        byte[] bytes = body.getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        RankingServer server = new RankingServer(Integer.parseInt(args[0]));
        System.out.println("Ranking stand-in on http://127.0.0.1:" + server.port() + "/");
    }
}
