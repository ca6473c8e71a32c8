/*
 * Tests the SSE and WebSocket endpoints against a server with no realm. Tuples are enqueued over a
 * WebSocket and checked both on an SSE dequeue stream and through a REST read. Other tests cover
 * the redirects between the REST, SSE and WebSocket forms of a command and the refusal messages.
 * Methods run in name order, so the z-prefixed test that stops the shared server runs last.
 */
package com.tibco.ep.dtm.webservices.admin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.webserver.delegate.WebServerDelegate;
import com.tibco.ep.dtm.webservices.admin.AdminHost;
import com.tibco.ep.dtm.webservices.admin.model.DtmResultsToAdminResultsConverter;
import com.tibco.ep.dtm.webservices.admin.model.Result;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.eclipse.jetty.websocket.api.Session;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The SSE and WebSocket jobs against the started host, without a realm.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminStreamsTest
{
    private final AdminHost host = new AdminHost();

    @BeforeClass
    public static void start() throws Exception
    {
        AdminHost.start(Map.of());
    }

    /**
     * Sends the SSE request asynchronously; once headers arrive, a background thread copies each
     * "data: {" line into the queue while the future completes with the response, so a caller can
     * check the status without waiting for the stream to end.
     */
    private CompletableFuture<HttpResponse<Stream<String>>> openEvents(String targetAndQuery, BlockingQueue<String> events)
    {
        return host.client().sendAsync(HttpRequest.newBuilder(URI.create(AdminHost.base + "/v1/sse/targets/" + targetAndQuery))
            .header("Accept", "text/event-stream").build(), HttpResponse.BodyHandlers.ofLines())
            .thenApply(response -> {
                new Thread(() -> {
                    try
                    {
                        response.body().filter(line -> line.startsWith("data: {")).forEach(events::add);
                    }
                    catch (java.io.UncheckedIOException e)
                    {
                        // the server went away
                    }
                }).start();
                return response;
            });
    }

    @Test
    public void enqueuedTuplesReachTheEventStreamAndReads() throws Exception
    {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        assertEquals(200, openEvents("stream?command=dequeue&servicename=A.cluster&path=p", events).get(5, TimeUnit.SECONDS).statusCode());
        // Gives the server-side dequeue time to start before any tuple is enqueued.
        Thread.sleep(300);

        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        Session session = AdminHost.openWebSocket("stream?command=enqueue&servicename=A.cluster&path=p", frames, null);
        // A two-line frame is enqueued as two tuples, and the session stays open for further
        // frames.
        session.getRemote().sendString("first\nsecond");
        String frame = frames.poll(5, TimeUnit.SECONDS);
        assertTrue(frame, frame.contains("\"statusMessage\":[\"Enqueued 2 tuples on p\"]"));
        session.getRemote().sendString("third");
        frame = frames.poll(5, TimeUnit.SECONDS);
        assertTrue(frame, frame.contains("Enqueued 1 tuples on p"));
        assertTrue(session.isOpen());
        session.close();

        // The stream delivers one event per tuple in enqueue order, and a later read of three on
        // the same path still returns all three rows.
        for (String tuple : new String[] {"first", "second", "third"})
        {
            String event = events.poll(5, TimeUnit.SECONDS);
            assertTrue(event, event.contains("\"rows\":[[\"" + tuple + "\"]]"));
        }
        String read = host.post("/v1/targets/stream?command=read", "{\"path\":\"p\",\"count\":\"3\"}").body();
        assertTrue(read, read.contains("\"rows\":[[\"first\"],[\"second\"],[\"third\"]]"));
    }

    @Test
    public void browseServicesEndsAtItsStatus() throws Exception
    {
        // A plain GET of the browse stream finishes, so the whole body, ending with the status,
        // can be read at once.
        HttpResponse<String> response = host.get("/v1/sse/targets/services?command=browse");
        assertEquals(200, response.statusCode());
        assertTrue(response.body(), response.body().contains("\"rows\":[[\"A.cluster\",\"running\"]]"));
        assertTrue(response.body().contains("Browsed 1 services"));

        // Converting results with empty lists and setting one status message gives the toString
        // form shown, with returnCode 0.
        Result result = DtmResultsToAdminResultsConverter.convertToResult(new DtmResults("A.cluster", List.of(), List.of(), List.of(), List.of()));
        result.setStatusMessage(List.of("Browsed"));
        assertEquals("Results{ serviceName=A.cluster, returnCode=0, statusMessage=Browsed}", result.toString());
    }

    @Test
    public void redirectsBetweenEndpoints() throws Exception
    {
        String server = AdminHost.base.replace("/admin", "");
        // A POST of a streaming command redirects 303 to its SSE or ws form, with body parameters
        // appended to the query, as path=p shows.
        HttpResponse<String> response = host.post("/v1/targets/stream?command=dequeue&servicename=A.cluster", "{\"path\":\"p\"}");
        assertEquals(303, response.statusCode());
        assertEquals(server + "/admin/v1/sse/targets/stream?command=dequeue&servicename=A.cluster&path=p",
            response.headers().firstValue("Location").get());
        response = host.post("/v1/targets/stream?command=enqueue&servicename=A.cluster", "{\"path\":\"p\"}");
        assertEquals(303, response.statusCode());
        assertEquals(server.replace("http", "ws") + "/admin/v1/ws/targets/stream?command=enqueue&servicename=A.cluster&path=p",
            response.headers().firstValue("Location").get());

        // The SSE endpoint redirects a non-streaming command to its REST form, answers 415 for
        // read, and answers 400 when command or servicename is missing.
        response = host.get("/v1/sse/targets/node?command=display&servicename=A.cluster");
        assertEquals(303, response.statusCode());
        assertEquals(server + "/admin/v1/targets/node?command=display&servicename=A.cluster", response.headers().firstValue("Location").get());
        assertEquals(415, host.get("/v1/sse/targets/stream?command=read&servicename=A.cluster&path=p&count=1").statusCode());
        response = host.get("/v1/sse/targets/stream?servicename=A.cluster");
        assertEquals(400, response.statusCode());
        assertTrue(response.body().contains("Query parameter command is mandatory."));
        assertEquals(400, host.get("/v1/sse/targets/stream?command=dequeue&path=p").statusCode());
    }

    @Test
    public void webSocketRefusals() throws Exception
    {
        // Each pair is a query and the start of the refusal frame; the non-streaming display gets
        // a redirect message instead of running.
        String[][] cases = {
            {"stream?command=enqueue&path=p", "Query parameter servicename is mandatory."},
            {"stream?servicename=A.cluster", "Query parameter command is mandatory."},
            {"nothing?command=enqueue&servicename=A.cluster", "Target nothing not found."},
            {"node?command=display&servicename=A.cluster", "Redirect to http://localhost:"},
        };
        for (String[] refusal : cases)
        {
            BlockingQueue<String> frames = new LinkedBlockingQueue<>();
            AdminHost.openWebSocket(refusal[0], frames, null);
            String frame = frames.poll(5, TimeUnit.SECONDS);
            assertTrue(frame, frame.startsWith(refusal[1]));
            assertEquals("closed", frames.poll(5, TimeUnit.SECONDS));
        }
    }

    /**
     * Detects a server-side dequeue by its thread name prefix among all live JVM threads.
     */
    private static boolean isDequeueRunning()
    {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("dequeue stream"));
    }

    @Test
    public void zStoppingTheServerCancelsEventStreams() throws Exception
    {
        openEvents("stream?command=dequeue&servicename=A.cluster&path=q", new LinkedBlockingQueue<>()).get(5, TimeUnit.SECONDS);
        assertTrue(isDequeueRunning());
        WebServerDelegate.getWebServerDelegate().stop();
        // Polls up to 50 times at 100 ms, at most 5 seconds, for the stopped server to end the
        // dequeue thread.
        for (int tries = 0; tries < 50 && isDequeueRunning(); tries++)
        {
            Thread.sleep(100);
        }
        assertTrue(!isDequeueRunning());
    }
}
