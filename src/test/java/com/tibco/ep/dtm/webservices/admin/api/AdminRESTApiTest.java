/*
 * Exercises the REST endpoints against a server started with no realm, so every request runs as
 * the operating-system user from user.name and login and logout only answer. The server is started
 * once per class, so nodes, configurations and tasks created by one test stay for the others.
 * Follow-up URLs come from the Location header through location and taskId. The tests cover whoami
 * and help redirects, target and command help, node install and remove, the managed-entity graph,
 * configuration upload and download, snapshots, refused requests, upload limits and the async task
 * lifecycle.
 */
package com.tibco.ep.dtm.webservices.admin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tibco.ep.dtm.management.reflect.DtmCommand;
import com.tibco.ep.dtm.management.reflect.DtmOutput;
import com.tibco.ep.dtm.management.reflect.DtmParameter;
import com.tibco.ep.dtm.webservices.admin.AdminHost;
import com.tibco.ep.dtm.webservices.admin.model.DtmReflectObjectToAdminObjectConverter;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST jobs against the started host, without a realm.
 */
public class AdminRESTApiTest
{
    /**
     * JUnit 4 builds a new test instance per method, so each test gets a fresh client and cookie
     * jar.
     */
    private final AdminHost host = new AdminHost();

    @BeforeClass
    public static void start() throws Exception
    {
        AdminHost.start(Map.of());
    }

    private static String location(HttpResponse<String> response)
    {
        // Gives "" when the response has no Location header, which taskId then passes through as
        // "".
        return response.headers().firstValue("Location").orElse("");
    }

    private static String taskId(HttpResponse<String> response)
    {
        // Keeps only the text after the last slash, for example ".../admin/v1/tasks/12" gives
        // "12".
        return location(response).replaceAll(".*/", "");
    }

    @Test
    public void whoAmIAndHelpRedirect() throws Exception
    {
        HttpResponse<String> response = host.get("/v1/whoami");
        assertEquals(200, response.statusCode());
        assertTrue(response.body(), response.body().contains("\"node\":{\"name\":\"A.cluster\",\"state\":\"running\"}"));
        assertTrue(response.body().contains("\"username\":\"" + System.getProperty("user.name") + "\""));
        // Both "/" and "/v1" answer 303 to the help UI for the admin service.
        for (String path : new String[] {"/", "/v1"})
        {
            response = host.get(path);
            assertEquals(303, response.statusCode());
            assertTrue(location(response).endsWith("/helpui?name=admin"));
        }
        // Without a realm, login and logout only answer.
        assertEquals(200, host.post("/v1/login", "{}").statusCode());
        assertEquals(200, host.post("/v1/logout", "{}").statusCode());
        assertEquals(200, host.get("/v1/whoami").statusCode());
    }

    @Test
    public void helpOfTargetsAndCommands() throws Exception
    {
        // Help for the whole target list, one target, the global parameters and a single command;
        // the enqueue help flags WebSocket input and omits an "input" parameter, and dequeue flags
        // SSE output.
        assertTrue(host.get("/v1/targets").body().contains("stream: enqueue, dequeue, read"));
        assertTrue(host.get("/v1/targets/targets").body().contains("\"targetList\":[{\"name\":\"node\""));
        assertTrue(host.get("/v1/targets/globals").body().contains("servicename"));
        assertTrue(host.get("/v1/targets/snapshot").body().contains("\"name\":\"snapshot\""));
        String command = host.get("/v1/targets/stream?command=enqueue").body();
        assertTrue(command, command.contains("\"webSocketInput\":true") && !command.contains("\"name\":\"input\""));
        assertTrue(host.get("/v1/targets/stream?command=dequeue").body().contains("\"sseOutput\":true"));
        // An unknown target is 404, while a known target with an unknown command is 400.
        assertEquals(404, host.get("/v1/targets/nothing").statusCode());
        assertEquals(400, host.get("/v1/targets/node?command=nothing").statusCode());

        // The converter refuses a command that declares two output parameters, here output and
        // log, with IllegalArgumentException.
        DtmParameter output = new DtmParameter("output", "Output file", new DtmOutput(), false, null);
        DtmParameter log = new DtmParameter("log", "Log file", new DtmOutput(), false, null);
        assertThrows(IllegalArgumentException.class, () -> DtmReflectObjectToAdminObjectConverter.toAdminCommand(
            new DtmCommand("export", "Export twice", false, output, log), "configuration"));
    }

    @Test
    public void installedNodeJoinsTheService() throws Exception
    {
        // Installs node B.cluster into a fresh temporary directory and checks that the node's own
        // directory was created there.
        String directory = Files.createTempDirectory("nodes").toString();
        HttpResponse<String> response = host.post("/v1/targets/node?command=install",
            "{\"nodename\":\"B.cluster\",\"nodedirectory\":\"" + directory + "\"}");
        assertTrue(response.body(), response.body().contains("Node B.cluster installed"));
        assertTrue(Files.isDirectory(java.nio.file.Paths.get(directory, "B.cluster")));

        // A servicename of "cluster" addresses both A.cluster and B.cluster, so help and verify
        // answer once per node.
        assertTrue(host.get("/v1/targets?servicename=B.cluster").body().contains("\"B.cluster\":{\"targetList\""));
        String help = host.get("/v1/targets/node?servicename=cluster&command=display").body();
        assertTrue(help, help.contains("\"A.cluster\":{") && help.contains("\"B.cluster\":{"));
        response = host.post("/v1/targets/services?command=display", "{}");
        assertTrue(response.body().contains("[\"A.cluster\",\"running\"]") && response.body().contains("[\"B.cluster\",\"running\"]"));
        response = host.post("/v1/targets/services?command=verify&servicename=cluster", "{}");
        assertTrue(response.body().contains("Node B.cluster verified") && response.body().contains("Node A.cluster verified"));

        // Removing B.cluster deletes its directory and display then reports no such node; remove
        // answers 400 both with no servicename and with "cluster", which names two nodes.
        response = host.post("/v1/targets/node?command=remove&servicename=B.cluster", "{}");
        assertTrue(response.body(), response.body().contains("Node B.cluster removed"));
        assertTrue(Files.notExists(java.nio.file.Paths.get(directory, "B.cluster")));
        assertTrue(host.post("/v1/targets/node?command=display&servicename=B.cluster", "{}").body()
            .contains("No node is named by B.cluster"));
        assertEquals(400, host.post("/v1/targets/node?command=remove", "{}").statusCode());
        assertEquals(400, host.post("/v1/targets/node?command=remove&servicename=cluster", "{}").statusCode());
    }

    @Test
    public void managedEntityGraph() throws Exception
    {
        // The graph is keyed by node name, with a node entity whose children, such as the engine,
        // point back to it through parent.
        String graph = host.get("/v1/managedentities").body();
        assertTrue(graph, graph.contains("{\"A.cluster\":{\"name\":\"node\",\"type\":\"NODE\",\"targets\""));
        assertTrue(graph.contains("\"children\":[{\"name\":\"engine\",\"type\":\"ENGINE\",\"parent\":\"node\""));
    }

    @Test
    public void uploadedConfigurationIsExportedAndDownloaded() throws Exception
    {
        // The configuration content travels as an uploaded file part whose name matches the source
        // parameter.
        HttpResponse<String> response = host.post("/v1/targets/configuration?command=load",
            "{\"source\":\"app.conf\"}", "app.conf", "a=1\nb=2");
        assertTrue(response.body(), response.body().contains("Loaded configuration app.conf"));
        assertTrue(host.post("/v1/targets/configuration?command=display", "").body().contains("[\"app.conf\",\"2\"]"));

        // A successful export answers 201 with a Location under /admin/v1/files, and downloading
        // it returns exactly the uploaded content; a missing configuration answers 200 with
        // returnCode 1 in the body instead.
        response = host.post("/v1/targets/configuration?command=export", "{\"name\":\"app.conf\"}");
        assertEquals(201, response.statusCode());
        assertTrue(location(response).contains("/admin/v1/files/A.cluster.export.configuration."));
        assertEquals("a=1\nb=2", host.get(location(response).replaceAll(".*/admin", "")).body());
        response = host.post("/v1/targets/configuration?command=export", "{\"name\":\"missing.conf\"}");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("\"returnCode\":1"));
        assertEquals(404, host.get("/v1/files/missing").statusCode());

        // A directory written straight into the cache under the user's name is served from
        // /v1/files/entry with the content of the single file it holds.
        java.nio.file.Path entry = java.nio.file.Paths.get(System.getProperty("webserver.cache.directory"),
            System.getProperty("user.name"), "entry");
        Files.createDirectories(entry);
        Files.writeString(entry.resolve("inner.txt"), "inner");
        response = host.get("/v1/files/entry");
        assertEquals(200, response.statusCode());
        assertEquals("inner", response.body());
    }

    @Test
    public void snapshotArchiveDownloads() throws Exception
    {
        // The download starts with "PK", the ZIP local file header signature, so the snapshot
        // arrives as a ZIP archive.
        HttpResponse<String> response = host.post("/v1/targets/snapshot?command=create", "{\"type\":\"minimal\"}");
        assertEquals(201, response.statusCode());
        HttpResponse<String> archive = host.get(location(response).replaceAll(".*/admin", ""));
        assertEquals(200, archive.statusCode());
        assertTrue(archive.body().startsWith("PK"));
    }

    @Test
    public void commandErrorPaths() throws Exception
    {
        // Refusals: unknown target 404; unknown command, an unknown parameter, a supplied output
        // parameter and a JSON array instead of an object are each 400.
        assertEquals(404, host.post("/v1/targets/nothing?command=display", "{}").statusCode());
        assertEquals(400, host.post("/v1/targets/node?command=nothing", "{}").statusCode());
        assertEquals(400, host.post("/v1/targets/node?command=display", "{\"bad\":\"1\"}").statusCode());
        assertEquals(400, host.post("/v1/targets/services?command=verify", "{\"bad\":\"1\"}").statusCode());
        assertEquals(400, host.post("/v1/targets/configuration?command=export", "{\"name\":\"a\",\"output\":\"x\"}").statusCode());
        assertEquals(400, host.post("/v1/targets/node?command=display", "[1]").statusCode());
        // Uploads must match the command: naming a source file without uploading it, uploading
        // under another name, or uploading to a command without a file parameter are all 400.
        assertEquals(400, host.post("/v1/targets/configuration?command=load", "{\"source\":\"a.conf\"}").statusCode());
        assertEquals(400, host.post("/v1/targets/configuration?command=load", "{\"source\":\"a.conf\"}", "b.conf", "x").statusCode());
        assertEquals(400, host.post("/v1/targets/node?command=display", "{}", "b.conf", "x").statusCode());
        // The handling property is changed while the server runs, and the finally block clears it
        // so later tests see the default whatever the assertions do.
        try
        {
            System.setProperty("webserver.file.size.handling", "FILE_UPLOAD_NOT_ALLOWED");
            HttpResponse<String> response = host.post("/v1/targets/configuration?command=load", "{\"source\":\"a.conf\"}", "a.conf", "x");
            assertEquals(400, response.statusCode());
            assertTrue(response.body().contains("File upload is not allowed"));
            // With a 1-megabyte limit, a file of 1,000,001 bytes is refused, so the limit is
            // counted as 1,000,000 bytes rather than 1,048,576; a one-byte file still loads.
            System.setProperty("webserver.file.size.handling", "LIMITED_FILE_SIZE");
            System.setProperty("webserver.maximum.file.size.megabytes", "1");
            response = host.post("/v1/targets/configuration?command=load", "{\"source\":\"big.conf\"}", "big.conf", "x".repeat(1_000_001));
            assertEquals(400, response.statusCode());
            assertTrue(response.body(), response.body().contains("exceeds the limit"));
            assertEquals(200, host.post("/v1/targets/configuration?command=load", "{\"source\":\"small.conf\"}", "small.conf", "x").statusCode());
        }
        finally
        {
            System.clearProperty("webserver.file.size.handling");
        }
    }

    @Test
    public void asyncTasksArePolledAndCancelled() throws Exception
    {
        // A read on a path that receives no tuples stays in progress and answers 202 with a
        // numeric task URL, while the async display finishes within the half-second sleep.
        HttpResponse<String> waiting = host.post("/v1/targets/stream?command=read&async=true", "{\"path\":\"never\",\"count\":\"1\"}");
        assertEquals(202, waiting.statusCode());
        assertTrue(location(waiting).matches(".*/admin/v1/tasks/\\d+"));
        HttpResponse<String> finished = host.post("/v1/targets/node?command=display&async=true", "{}");
        Thread.sleep(500);

        // The task list shows both tasks with their statuses, and the finished task carries its
        // result rows.
        String tasks = host.get("/v1/tasks").body();
        assertTrue(tasks, tasks.contains("\"identifier\":\"" + taskId(waiting) + "\",\"target\":\"stream\",\"command\":\"read\""));
        assertTrue(tasks.contains("\"status\":\"IN_PROGRESS\"") && tasks.contains("\"status\":\"COMPLETED\""));
        assertTrue(tasks.contains("[\"A.cluster\",\"running\"]"));
        // Polling a finished task gives 410, while the running one is still reported as
        // IN_PROGRESS.
        assertEquals(410, host.get("/v1/tasks/" + taskId(finished)).statusCode());
        assertTrue(host.get("/v1/tasks/" + taskId(waiting)).body().contains("IN_PROGRESS"));

        // DELETE cancels a running task and reports CANCELED; the task is then gone, so a second
        // DELETE is 404, an unknown id is 404 and a non-numeric id is 400.
        HttpResponse<String> cancelled = host.delete("/v1/tasks/" + taskId(waiting));
        assertTrue(cancelled.body(), cancelled.body().contains("\"status\":\"CANCELED\""));
        assertEquals(404, host.delete("/v1/tasks/" + taskId(waiting)).statusCode());
        assertEquals(404, host.get("/v1/tasks/999999").statusCode());
        assertEquals(400, host.get("/v1/tasks/x").statusCode());

        // A finished async snapshot task points to its archive through fileDownloadURI.
        HttpResponse<String> snapshot = host.post("/v1/targets/snapshot?command=create&async=true", "{}");
        Thread.sleep(500);
        assertTrue(host.get("/v1/tasks/" + taskId(snapshot)).body().contains("\"fileDownloadURI\":\"/admin/v1/files/A.cluster.snapshot."));
    }
}
