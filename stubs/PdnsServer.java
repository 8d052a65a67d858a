/*
 * Stand-in for the JSON DNS server that DNSResolver asks, which can't be had here.
 * Run: java stubs/PdnsServer.java PORT [TTL]  (port 0 picks a free one; it prints the port first).
 * GET /resolve?name=NAME&type=1 resolves NAME with this machine's resolver (/etc/hosts, or the file
 * given with -Djdk.net.hosts.file=FILE) and answers each IPv4 address with the TTL given (60 when
 * none). An unknown name gets Status 3 and no Answer.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class PdnsServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        int ttl = args.length > 1 ? Integer.parseInt(args[1]) : 60;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/resolve", exchange -> answer(exchange, ttl));
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, int ttl) throws IOException {
        String name = queryParam(exchange.getRequestURI().getRawQuery(), "name");
        String body;
        try {
            if (name.isEmpty()) {
                throw new UnknownHostException("no name");
            }
            StringBuilder answers = new StringBuilder();
            for (InetAddress address : InetAddress.getAllByName(name)) {
                if (address instanceof Inet4Address) {
                    answers.append(answers.length() == 0 ? "" : ",")
                            .append("{\"name\":\"").append(quote(name)).append(".\",\"type\":1,\"TTL\":").append(ttl)
                            .append(",\"data\":\"").append(address.getHostAddress()).append("\"}");
                }
            }
            body = "{\"Status\":0,\"Answer\":[" + answers + "]}";
        } catch (UnknownHostException | IllegalArgumentException e) {
            body = "{\"Status\":3}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String queryParam(String query, String key) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
