/*
 * Stand-in for Mojang's account lookup, which can't be reached from here. It answers
 * GET /users/profiles/minecraft/<name> on loopback from a file of "name uuid" lines, matching the name
 * without case: 200 with {"id":"<32 hex digits>","name":"<name as stored>"}, else 204.
 * Start: java Lookup <port> <accounts file>
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Lookup {

    static final String PATH = "/users/profiles/minecraft/";

    public static HttpServer start(int port, Path accounts) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(PATH.length());
            String body = null;
            for (String line : Files.readAllLines(accounts)) {
                String[] account = line.trim().split("\\s+");
                if (account.length == 2 && account[0].equalsIgnoreCase(name)) {
                    body = "{\"id\":\"" + account[1].replace("-", "") + "\",\"name\":\"" + account[0] + "\"}";
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
    }
}
