/*
 * Riak stand-in: a small in-memory replacement for a Riak node's HTTP interface, written for
 * local runs and tests (no Riak server can be had here). It serves what riak-client 0.14.1
 * sends for fetch, store, delete and listBucket under <base path>/<bucket>/<key>, keeping each
 * object's body, content type and Link header. JDK only: java stubs/RiakStub.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class RiakStub {

    /**
     * The stub keeps only the body, the content type and the links; unlike Riak, it drops
     * X-Riak-Meta-* user metadata.
     */
    private record StoredObject(byte[] body, String contentType, String links) {}

    // bucket -> key -> object
    private final Map<String, Map<String, StoredObject>> buckets = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new RiakStub()::handle);
        server.start();
        System.out.println("Riak stand-in listening on 127.0.0.1:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        String query = exchange.getRequestURI().getRawQuery();
        String method = exchange.getRequestMethod();
        // A list request here returns one JSON document even for keys=stream, which Riak sends as
        // chunked parts. Its props hold only the name, while Riak returns all bucket properties.
        if ("GET".equals(method) && query != null && query.matches("(.*&)?keys=(true|stream)(&.*)?")) {
            listBucket(exchange, decode(path[path.length - 1]));
            return;
        }
        // Unlike Riak, a POST to /riak/bucket does not create a generated key: the stub reads riak
        // as the bucket and the bucket name as the key.
        Map<String, StoredObject> bucket = buckets.computeIfAbsent(decode(path[path.length - 2]), b -> new ConcurrentHashMap<>());
        String key = decode(path[path.length - 1]);
        StoredObject object = bucket.get(key);
        switch (method) {
            case "GET", "HEAD" -> {
                if (object == null) {
                    send(exchange, 404, "text/plain", "not found\n".getBytes());
                    return;
                }
                if (object.links() != null) {
                    exchange.getResponseHeaders().set("Link", object.links());
                }
                // The stub sends no X-Riak-Vclock, ETag or Last-Modified headers, all of which
                // Riak includes.
                send(exchange, 200, object.contentType(), "HEAD".equals(method) ? null : object.body());
            }
            case "PUT", "POST" -> {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String links = String.join(", ", exchange.getRequestHeaders().getOrDefault("Link", java.util.List.of()));
                object = new StoredObject(body, exchange.getRequestHeaders().getFirst("Content-Type"), links.isEmpty() ? null : links);
                bucket.put(key, object);
                send(exchange, 204, null, null);
            }
            case "DELETE" -> send(exchange, bucket.remove(key) == null ? 404 : 204, null, null);
            default -> send(exchange, 405, null, null);
        }
    }

    private void listBucket(HttpExchange exchange, String bucketName) throws IOException {
        StringBuilder json = new StringBuilder("{\"props\":{\"name\":\"" + escape(bucketName) + "\"},\"keys\":[");
        for (String key : new TreeMap<>(buckets.getOrDefault(bucketName, Map.of())).keySet()) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append('"').append(escape(key)).append('"');
        }
        send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static String decode(String part) {
        return URLDecoder.decode(part, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
