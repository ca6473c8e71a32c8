/*
 * Runs the admin service with a login realm and checks logins, sessions and per-user permissions.
 * One server is started for the whole class, and each AdminHost instance stands for one user
 * because it keeps its own cookies. The first test walks a session from refusal through login to
 * logout. The second shows that the user "viewer" is refused every command but display, over REST,
 * SSE and WebSocket alike. The third shows that async tasks and exported files are visible only to
 * the user who created them.
 */
package com.tibco.ep.dtm.webservices.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logins, sessions and permissions against the host started with a realm.
 */
public class AdminRealmTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        // An OIDC realm that the realm map does not name for admin leaves the login check in force.
        AdminHost.start(Map.of("webserver.realm", "adminRealm", "webserver.oidc.realm", "oidcRealm"));
    }

    /**
     * Reads this host's JSESSIONID from its CookieManager (AdminHost always builds its client with
     * one, so the cast holds) and gives it as "JSESSIONID=value", the form a Cookie header needs;
     * without a login it gives "".
     */
    private static String sessionCookie(AdminHost host)
    {
        return ((java.net.CookieManager) host.client().cookieHandler().get()).getCookieStore().getCookies().stream()
            .filter(cookie -> cookie.getName().equals("JSESSIONID")).map(HttpCookie::toString).findFirst().orElse("");
    }

    @Test
    public void loginSessionAndLogout() throws Exception
    {
        // A fresh host has no session cookie, so whoami and the targets endpoints answer 400 with
        // "User not logged in.", and a login carrying no Authorization header answers 401.
        AdminHost admin = new AdminHost();
        HttpResponse<String> response = admin.get("/v1/whoami");
        assertEquals(400, response.statusCode());
        assertTrue(response.body(), response.body().contains("User not logged in."));
        assertEquals(400, admin.get("/v1/targets/login").statusCode());
        assertEquals(401, admin.send(HttpRequest.newBuilder(URI.create(AdminHost.base + "/v1/login"))
            .POST(HttpRequest.BodyPublishers.noBody())).statusCode());

        // A successful login leaves a JSESSIONID in the cookie jar, and whoami then reports the
        // logged-in user.
        assertEquals(200, admin.login("admin").statusCode());
        assertTrue(sessionCookie(admin).startsWith("JSESSIONID="));
        assertTrue(admin.get("/v1/whoami").body().contains("\"username\":\"admin\""));
        // A separate host presenting a session id the server never issued is refused with 400, the
        // same as having no session at all.
        assertEquals(400, new AdminHost().send(HttpRequest.newBuilder(URI.create(AdminHost.base + "/v1/whoami"))
            .header("Cookie", "JSESSIONID=unknown.node0")).statusCode());

        // With a Referer, logout answers 303 to the UI login route; afterwards the old cookie no
        // longer authenticates, so whoami is 400 again.
        response = admin.send(HttpRequest.newBuilder(URI.create(AdminHost.base + "/v1/logout"))
            .POST(HttpRequest.BodyPublishers.noBody()).header("Referer", "http://localhost/admin-ui/#/targets"));
        assertEquals(303, response.statusCode());
        assertTrue(response.headers().firstValue("Location").get().endsWith("/admin-ui/#/login"));
        assertEquals(400, admin.get("/v1/whoami").statusCode());

        // Logout without a Referer answers 200 instead of a redirect.
        admin.login("admin");
        assertEquals(200, admin.send(HttpRequest.newBuilder(URI.create(AdminHost.base + "/v1/logout"))
            .POST(HttpRequest.BodyPublishers.noBody())).statusCode());
    }

    @Test
    public void displayOnlyUserIsRefusedOtherCommands() throws Exception
    {
        // The viewer may run display but gets 403, with a message naming user, command and target,
        // for verify and for the SSE browse endpoint.
        AdminHost viewer = new AdminHost();
        viewer.login("viewer");
        HttpResponse<String> response = viewer.post("/v1/targets/services?command=verify", "{}");
        assertEquals(403, response.statusCode());
        assertTrue(response.body(), response.body().contains("User viewer is not permitted to execute command verify of target services."));
        assertEquals(200, viewer.post("/v1/targets/node?command=display", "{}").statusCode());
        assertEquals(403, viewer.get("/v1/sse/targets/services?command=browse").statusCode());

        // A WebSocket refusal arrives as a text frame followed by a close rather than as an HTTP
        // status, so the queue holds the message and then "closed".
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        AdminHost.openWebSocket("stream?command=enqueue&servicename=A.cluster&path=p", frames, sessionCookie(viewer));
        assertEquals("User viewer is not permitted to execute command enqueue of target stream.", frames.poll(5, TimeUnit.SECONDS));
        assertEquals("closed", frames.poll(5, TimeUnit.SECONDS));

        AdminHost admin = new AdminHost();
        admin.login("admin");
        // The queue is cleared so nothing left from the viewer's socket is mistaken for the
        // admin's reply; the admin's single-line frame is acknowledged as one enqueued tuple.
        frames.clear();
        AdminHost.openWebSocket("stream?command=enqueue&servicename=A.cluster&path=p", frames, sessionCookie(admin))
            .getRemote().sendString("tuple");
        assertTrue(frames.poll(5, TimeUnit.SECONDS).contains("Enqueued 1 tuples on p"));
    }

    @Test
    public void tasksAndFilesBelongToTheirUser() throws Exception
    {
        AdminHost admin = new AdminHost();
        admin.login("admin");
        AdminHost viewer = new AdminHost();
        viewer.login("viewer");

        String location = admin.post("/v1/targets/stream?command=read&async=true", "{\"path\":\"none\",\"count\":\"1\"}")
            .headers().firstValue("Location").get();
        String task = location.replaceAll(".*/admin", "");
        // The viewer gets 403 on the admin's task and does not see it in its own task list, while
        // the admin sees it and can delete it.
        assertEquals(403, viewer.get(task).statusCode());
        assertEquals(403, viewer.delete(task).statusCode());
        assertTrue(!viewer.get("/v1/tasks").body().contains("\"command\":\"read\""));
        assertTrue(admin.get("/v1/tasks").body().contains("\"command\":\"read\""));
        assertEquals(200, admin.delete(task).statusCode());

        // The export's file URL works for the admin who created it and answers 404, not 403, to
        // the viewer.
        admin.post("/v1/targets/configuration?command=load", "{\"source\":\"own.conf\"}", "own.conf", "x");
        String file = admin.post("/v1/targets/configuration?command=export", "{\"name\":\"own.conf\"}")
            .headers().firstValue("Location").get().replaceAll(".*/admin", "");
        assertEquals(200, admin.get(file).statusCode());
        assertEquals(404, viewer.get(file).statusCode());
    }
}
