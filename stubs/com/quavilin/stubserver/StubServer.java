// Stands in for the app's API server (the service behind QuavilinApi.getUrl): an in-memory store
// answering the app's calls under /v1/, always HTTP 200 with a JSON body carrying code (0 = ok)
// and message. Standalone: java -cp <classes>:<jackson jars> com.quavilin.stubserver.StubServer 8080
package com.quavilin.stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    /** Answers one call with the reply's fields; see {@link #ok(String)}. */
    public interface Handler {
        ObjectNode handle(Request request) throws Exception;
    }

    /** Ends a call with this code and message instead of a reply. */
    public static final class Refusal extends RuntimeException {
        final int code;

        public Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Answers a call with an HTML page instead of JSON. */
    public interface Page {
        String render(Request request) throws Exception;
    }

    static final ObjectMapper JSON = new ObjectMapper();

    /** Call path ("user/join.json") to handler; a path ending in '/' ("updates/") takes any last segment. */
    private static final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private static final Map<String, Page> pages = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static ExecutorService pool;

    public static Accounts accounts;
    public static Store store;
    public static Events events;

    private StubServer() {
    }

    /** Starts with empty tables on 127.0.0.1:port (0 picks a free port) and returns the bound port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        routes.clear();
        pages.clear();
        accounts = new Accounts();
        accounts.routes();
        new SignIn().routes();
        store = new Store();
        events = new Events();
        events.routes();
        new Channels().routes();
        new Profiles().routes();
        new Uploads().routes();
        new Browse().routes();
        new Videos().routes();
        new Chat().routes();
        new Loop().routes();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", StubServer::serve);
        server.createContext("/v1/files/", StubServer::serveFile);
        // a thread per open request, so a held long poll blocks no other call
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    /** The address calls are served under, e.g. http://127.0.0.1:8080/v1/ */
    static String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    static void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    static void page(String path, Page page) {
        pages.put(path, page);
    }

    /** A reply with code 0 and the message, for the handler to add its fields to. */
    static ObjectNode ok(String message) {
        return JSON.createObjectNode().put("code", 0).put("message", message);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        ObjectNode reply;
        try {
            final Request request = new Request(exchange);
            if (pages.containsKey(request.path)) {
                send(exchange, "text/html; charset=utf-8", pages.get(request.path).render(request).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Handler handler = routes.get(request.path);
            if (handler == null) {
                handler = routes.get(request.path.substring(0, request.path.lastIndexOf('/') + 1));
            }
            if (handler == null) {
                throw new Refusal(404, "Unknown call " + request.path);
            }
            reply = handler.handle(request);
        } catch (Refusal e) {
            reply = JSON.createObjectNode().put("code", e.code).put("message", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = JSON.createObjectNode().put("code", 500).put("message", String.valueOf(e));
        }
        send(exchange, "application/json; charset=utf-8", JSON.writeValueAsBytes(reply));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** files/<id>: the bytes of a stored upload. */
    private static void serveFile(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        Store.StoredFile file = null;
        try {
            file = store.file(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)));
        } catch (NumberFormatException e) {
            // not a file id
        }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", file.type);
        exchange.sendResponseHeaders(200, file.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file.bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        final int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in API server at http://127.0.0.1:" + port + "/v1/");
    }
}
