/*
 * Tests SimpleWebRequest against a real HTTP server bound to the loopback address on a free port.
 * Each test builds one request, waits on its callback, and then checks two things: what the client
 * got back (status code and JSON body) and what the server logged in `seen`. The server is created
 * fresh before each test and stopped after it, so `seen.get(0)` is always that test's first
 * request. The one exception is the refused-connection test, which stops the server itself so that
 * nothing is listening.
 */
package com.misaza.sdkbox.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleWebRequestTest {
    private HttpServer server;
    /**
     * One line per request the server receives: method, URI, Content-Type header and body,
     * separated by spaces. A CopyOnWriteArrayList is used because the server thread adds entries
     * while the test thread reads them.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port. url() reads that port back, so tests never
        // collide on a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
            // Only the path "/missing" gets a 404 with an error JSON body. Every other path gets
            // 200 with {"ok":true}.
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            byte[] reply = (missing ? "{\"error\":\"no such order\"}" : "{\"ok\":true}").getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent, so the client reads the whole reply and the exchange
            // can be closed straight away.
            exchange.sendResponseHeaders(missing ? 404 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Turns the callback API into a blocking call. It returns either the Exception passed to
     * onFailure or the SimpleWebResponse passed to onResponse, and callers cast to whichever they
     * expect. The 10-second limit makes a request that never answers fail as a TimeoutException
     * instead of hanging the test.
     */
    private static Object send(SimpleWebRequest request) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        request.callback(new SimpleWebRequest.Callback() {
            @Override
            public void onFailure(Exception e) {
                result.complete(e);
            }

            @Override
            public void onResponse(SimpleWebResponse response) {
                result.complete(response);
            }
        }).sendWebRequest();
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void getSendsUrlParametersAndGivesTheBody() throws Exception {
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("a", "x y");
        parameters.put("b", 1);
        // The URL's own query is kept and the parameters are appended in LinkedHashMap order. So
        // "/items?z=0" with a="x y" and b=1 becomes "/items?z=0&a=x%20y&b=1", with the space
        // encoded as %20.
        SimpleWebResponse response = (SimpleWebResponse) send(SimpleWebRequest.get(url("/items?z=0")).setUrlParameters(parameters));

        assertEquals(200, response.getResponseCode());
        assertTrue(response.asJson().getBoolean("ok"));
        // startsWith is used because the Content-Type and the empty body follow the URI in the
        // logged line.
        assertTrue(seen.get(0), seen.get(0).startsWith("GET /items?z=0&a=x%20y&b=1 "));
    }

    @Test
    public void putSendsTheJsonBodyAsPost() throws Exception {
        SimpleWebResponse response = (SimpleWebResponse) send(SimpleWebRequest.put(url("/api"))
                .setJsonContent(new JSONObject().put("sku", "gems")));

        assertTrue(response.isSuccessful());
        // The server sees a put() request as a POST, with Content-Type application/json and the
        // JSON text as its body.
        assertEquals("POST /api application/json {\"sku\":\"gems\"}", seen.get(0));
    }

    @Test
    public void errorStatusReachesOnResponseWithItsCodeAndBody() throws Exception {
        // A 404 still arrives through onResponse, not onFailure, so callers must check the code
        // themselves.
        SimpleWebResponse response = (SimpleWebResponse) send(SimpleWebRequest.put(url("/missing")));

        assertEquals(404, response.getResponseCode());
        assertEquals("no such order", response.asJson().getString("error"));
    }

    @Test
    public void refusedConnectionGivesOnFailure() throws Exception {
        // The URL is built while the server is running. Once the server is stopped nothing listens
        // on that port, and the client reports a ConnectException through onFailure.
        String refused = url("/");
        server.stop(0);
        assertTrue(send(SimpleWebRequest.get(refused)) instanceof ConnectException);
    }
}
