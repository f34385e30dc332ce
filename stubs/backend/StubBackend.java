// Stand-in for the SDK's back end (the maker's server is not rebuilt here). It listens on
// 127.0.0.1 only, prints each POST it receives (path, signature headers, JSON body) and answers
// 200 with {}; a body without a non-empty "token" gets 400.
// Run without a build: java stubs/backend/StubBackend.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class StubBackend {
    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"[^\"]+\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubBackend::handle);
        server.start();
        System.out.println("Stub back end listening on http://127.0.0.1:" + port + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder block = new StringBuilder("POST ").append(exchange.getRequestURI().getPath()).append('\n');
        for (String header : new String[] {"X-Key-Id", "X-Timestamp", "X-Signature"}) {
            String value = exchange.getRequestHeaders().getFirst(header);
            if (value != null) block.append(header).append(": ").append(value).append('\n');
        }
        System.out.println(block.append(body).append('\n'));
        if (TOKEN.matcher(body).find()) {
            reply(exchange, 200, "{}");
        } else {
            reply(exchange, 400, "{\"error\":\"token is required\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
