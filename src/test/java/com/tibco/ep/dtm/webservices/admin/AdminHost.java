/*
 * Test helper that runs the web server in this JVM and calls the admin service over HTTP and
 * WebSocket. The static start picks a free port, sets system properties, starts WebServerDelegate
 * and records the admin base URL in the static field base, so start must run before any other call
 * here. Each AdminHost instance owns its own HttpClient with its own CookieManager, so a session
 * cookie set by login is kept per instance and sent on that instance's later requests. Two
 * instances therefore act as two separate users. The WebSocket client is one static instance
 * shared by all callers and started on first use.
 */
package com.tibco.ep.dtm.webservices.admin;

import com.tibco.ep.dtm.webserver.delegate.WebServerDelegate;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Starts the web server as the README does, on a free port, and calls the admin service over HTTP.
 */
public final class AdminHost
{
    /**
     * Multipart delimiter used by post; it must not occur inside the parameters text or any file
     * content, or the server would split the body in the wrong place.
     */
    private static final String BOUNDARY = "adminTestBoundary";

    /**
     * Shared by every openWebSocket call and started lazily there, so tests that never open a
     * WebSocket never start it.
     */
    private static final WebSocketClient WEB_SOCKET_CLIENT = new WebSocketClient();

    public static String base;

    /**
     * One cookie jar per instance: this is what keeps the JSESSIONID from login separate between
     * an admin host and a viewer host.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    public static void start(Map<String, String> settings) throws Exception
    {
        // Binding port 0 makes the operating system choose a free port; the socket is closed by
        // try-with-resources before the server starts, so the server can bind the same port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            System.setProperty("webserver.port", String.valueOf(socket.getLocalPort()));
        }
        System.setProperty("webserver.cache.directory", java.nio.file.Files.createTempDirectory("cache").toString());
        // Applied after the defaults, so a caller's map could replace the port or cache directory;
        // Map.of() adds nothing.
        settings.forEach(System::setProperty);
        WebServerDelegate.start();
        // Read back from the property rather than the socket, so it follows any port the settings
        // map overrode.
        base = "http://localhost:" + System.getProperty("webserver.port") + "/admin";
    }

    /**
     * Opens a WebSocket to the target path and query; its text frames, then "closed", go to the queue.
     */
    public static Session openWebSocket(String targetAndQuery, BlockingQueue<String> frames, String cookie) throws Exception
    {
        // The Cookie header carries a login session to realm-protected endpoints; with a null
        // cookie no header is sent, as the tests without a realm need.
        ClientUpgradeRequest request = new ClientUpgradeRequest();
        if (cookie != null)
        {
            request.setHeader("Cookie", cookie);
        }
        // The isStarted check keeps later calls from starting the shared client a second time.
        if (!WEB_SOCKET_CLIENT.isStarted())
        {
            WEB_SOCKET_CLIENT.start();
        }
        // The adapter pushes every text frame onto the caller's queue and then "closed" on close,
        // so a test can poll a refusal message followed by "closed". connect is awaited for at
        // most 5 seconds and throws if the handshake is not done by then.
        return WEB_SOCKET_CLIENT.connect(new WebSocketAdapter()
        {
            @Override
            public void onWebSocketText(String message)
            {
                frames.add(message);
            }

            @Override
            public void onWebSocketClose(int statusCode, String reason)
            {
                frames.add("closed");
                super.onWebSocketClose(statusCode, reason);
            }
        }, URI.create(AdminHost.base.replace("http", "ws") + "/v1/ws/targets/" + targetAndQuery), request).get(5, TimeUnit.SECONDS);
    }

    public HttpResponse<String> get(String path) throws IOException, InterruptedException
    {
        return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
    }

    public HttpResponse<String> delete(String path) throws IOException, InterruptedException
    {
        return send(HttpRequest.newBuilder(URI.create(base + path)).DELETE());
    }

    /**
     * Sends Basic credentials with the password equal to the user name, for example "admin:admin"
     * Base64-encoded; the session cookie in the answer is stored by this instance's CookieManager.
     */
    public HttpResponse<String> login(String user) throws IOException, InterruptedException
    {
        return send(HttpRequest.newBuilder(URI.create(base + "/v1/login")).POST(HttpRequest.BodyPublishers.noBody())
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Posts a command as multipart: the parameters field, then each file (name, content).
     */
    public HttpResponse<String> post(String path, String parameters, String... files) throws IOException, InterruptedException
    {
        StringBuilder body = new StringBuilder("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"parameters\"\r\n\r\n"
            + parameters + "\r\n");
        for (int i = 0; i < files.length; i += 2)
        {
            body.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"" + files[i]
                + "\"\r\nContent-Type: text/plain\r\n\r\n" + files[i + 1] + "\r\n");
        }
        // The closing delimiter ends with "--", which marks the end of the multipart body.
        body.append("--" + BOUNDARY + "--\r\n");
        return send(HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY));
    }

    /**
     * Sends synchronously through this instance's client, so its cookies go out with the request
     * and the whole body is returned as a String.
     */
    public HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException
    {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Exposed so tests can read the cookie store and send asynchronous streaming requests through
     * the same session.
     */
    public HttpClient client()
    {
        return client;
    }
}
