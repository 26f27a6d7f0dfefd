/*
 * Checks how QuavilinApi.call turns failed calls into error Results. A refused connection gives
 * code 600, an HTTP error gives 699 with the status and body, and a reply that is not JSON gives
 * 100. A JDK HttpServer on a free loopback port serves two fixed contexts. The quavilin.api.url
 * system property points the API at it before each test and is cleared after.
 */
package com.quavilin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavilin.migration.Result;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How QuavilinApi turns a call that fails into its error Result.
 */
@RunWith(RobolectricTestRunner.class)
public class QuavilinApiTest {

    private HttpServer server;
    /**
     * Counts requests to the broken context, to show how many times the call went out.
     */
    private final AtomicInteger brokenHits = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; backlog 0 keeps the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/broken", exchange -> {
            brokenHits.incrementAndGet();
            final byte[] body = "Down for maintenance".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(503, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/v1/garbled", exchange -> {
            final byte[] body = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The API base is the server's actual port plus /v1/, which the two contexts sit under.
        System.setProperty("quavilin.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/");
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("quavilin.api.url");
    }

    @Test
    public void unreachableServerIsLocalError600() throws Exception {
        // Binding port 0 and closing the socket again leaves a port with no listener, so the
        // connection is refused.
        final int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("quavilin.api.url", "http://127.0.0.1:" + closedPort + "/v1/");

        final Result result = QuavilinApi.call("user/login.json", "POST", QuavilinApi.toNameValueList(0, "username", "ana"), 0);

        assertEquals(600, result.optInt("code", -1));
        assertTrue(result.isLocalError());
    }

    @Test
    public void httpErrorKeepsTheServersAnswerAndIsNotRetried() {
        // Even with 2 passed as the last argument, the broken context must be hit just once.
        final Result result = QuavilinApi.call("broken", "GET", new ArrayList<>(), 2);

        assertEquals(699, result.optInt("code", -1));
        // The message keeps both the status and the server's body.
        assertTrue(result.getMessage().contains("503. Response: Down for maintenance"));
        assertEquals(1, brokenHits.get());
    }

    @Test
    public void replyThatIsNotJsonIsError100() {
        final Result result = QuavilinApi.call("garbled", "GET", new ArrayList<>(), 0);

        assertEquals(100, result.optInt("code", -1));
        assertTrue(result.isError());
    }
}
