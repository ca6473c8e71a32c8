// Stand-in for the node runtime's management API: runs an administration command of the
// stand-in catalog (see reflect.DtmTarget) on the nodes of a destination. Each execution runs on
// a thread of its own, with a thread for every node, and reports to its monitor: start, then
// results, status and errors with the node name as source, then complete, or cancel once
// canceled. A command may be executed again once it has ended.
package com.tibco.ep.dtm.management;

import com.tibco.ep.dtm.management.reflect.DtmTarget;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This stub runs each command inside this process against the in-memory NodeRegistry, whereas the
 * runtime's management API sends commands to the nodes over the network.
 */
public class DtmCommand
{
    private static final AtomicLong SNAPSHOT_COUNTER = new AtomicLong();

    private final String command;
    private final String target;
    private final String destination;
    private volatile Execution execution;

    public DtmCommand(String command, String target, DtmDestination destination)
    {
        this(command, target, destination.getName());
    }

    DtmCommand(String command, String target, String destination)
    {
        this.command = command;
        this.target = target;
        this.destination = destination;
    }

    /**
     * The nodes the command runs on: those its destination names, or every known node when it
     * has none.
     */
    private List<NodeRegistry.Node> nodes()
    {
        return destination == null ? NodeRegistry.getInstance().all() : NodeRegistry.getInstance().select(destination);
    }

    public void execute(Map<String, String> parameters, IDtmProgress monitor)
    {
        execution = new Execution(new HashMap<>(parameters), monitor);
        execution.start();
    }

    /**
     * Waits until the last execution has ended.
     *
     * @return 0, or 1 when an error was reported
     */
    public int waitForCompletion()
    {
        Execution current = execution;
        if (current == null)
        {
            return 0;
        }
        boolean interrupted = false;
        while (current.done.getCount() > 0)
        {
            try
            {
                current.done.await();
            }
            catch (InterruptedException e)
            {
                interrupted = true;
            }
        }
        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }
        return current.failed ? 1 : 0;
    }

    public void cancel()
    {
        Execution current = execution;
        if (current != null)
        {
            current.cancel();
        }
    }

    public boolean isIdleOrCanceling()
    {
        Execution current = execution;
        return current == null || current.done.getCount() == 0 || current.canceled;
    }

    /**
     * The input of the last execution; closing it ends the input.
     */
    public OutputStream getCommandOutputStream()
    {
        return execution.input;
    }

    private final class Execution
    {
        private final Map<String, String> parameters;
        private final IDtmProgress monitor;
        private final PipedOutputStream input = new PipedOutputStream();
        private final PipedInputStream inputReader;
        private final List<Thread> threads = new CopyOnWriteArrayList<>();
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile boolean canceled;
        private volatile boolean failed;

        private Execution(Map<String, String> parameters, IDtmProgress monitor)
        {
            this.parameters = parameters;
            this.monitor = monitor;
            try
            {
                inputReader = new PipedInputStream(input, 64 * 1024);
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }

        private void start()
        {
            fork(this::run, command + " " + target);
        }

        private Thread fork(Runnable runnable, String name)
        {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            threads.add(thread);
            thread.start();
            return thread;
        }

        private void cancel()
        {
            canceled = true;
            threads.forEach(Thread::interrupt);
        }

        private void run()
        {
            synchronized (DtmCommand.this)
            {
                monitor.start();
            }
            try
            {
                List<NodeRegistry.Node> nodes = nodes();
                if (target.equals("node") && command.equals("install"))
                {
                    install();
                }
                else if (nodes.isEmpty())
                {
                    error(destination, DtmTarget.noNodeError(destination).getMessage());
                }
                else if (target.equals("stream") && command.equals("enqueue"))
                {
                    enqueue(nodes);
                }
                else
                {
                    List<Thread> nodeThreads = new ArrayList<>();
                    for (NodeRegistry.Node node : nodes)
                    {
                        nodeThreads.add(fork(() -> runOn(node), command + " " + target + " on " + node.getName()));
                    }
                    for (Thread thread : nodeThreads)
                    {
                        thread.join();
                    }
                    if (command.equals("browse"))
                    {
                        status(NodeRegistry.localNodeName(), "Browsed " + nodes.size() + " services");
                    }
                }
            }
            catch (InterruptedException | IOException | RuntimeException e)
            {
                if (!canceled)
                {
                    error(destination, String.valueOf(e.getMessage()));
                }
            }
            finally
            {
                synchronized (DtmCommand.this)
                {
                    if (canceled)
                    {
                        monitor.cancel();
                    }
                    else
                    {
                        monitor.complete();
                    }
                }
                done.countDown();
            }
        }

        private void runOn(NodeRegistry.Node node)
        {
            try
            {
                perform(node);
            }
            catch (InterruptedException e)
            {
                // canceled
            }
            catch (IOException | RuntimeException e)
            {
                error(node.getName(), String.valueOf(e.getMessage()));
            }
        }

        /**
         * Reports are serialized over every execution of the command, as one socket may carry
         * the reports of an execution that is ending and of the next one.
         */
        private void results(DtmResults results)
        {
            synchronized (DtmCommand.this)
            {
                if (!canceled)
                {
                    monitor.results(results);
                }
            }
        }

        private void status(String source, String message)
        {
            synchronized (DtmCommand.this)
            {
                if (!canceled)
                {
                    monitor.status(source, message);
                }
            }
        }

        private void error(String source, String message)
        {
            synchronized (DtmCommand.this)
            {
                failed = true;
                if (!canceled)
                {
                    monitor.error(source, message);
                }
            }
        }

        private void install() throws IOException
        {
            Path directory = Paths.get(parameters.getOrDefault("nodedirectory", ".."), destination).toAbsolutePath().normalize();
            if (!NodeRegistry.getInstance().add(destination, directory))
            {
                error(destination, "Node " + destination + " is already installed");
                return;
            }
            Files.createDirectories(directory);
            status(destination, "Node " + destination + " installed in " + directory);
        }

        private void enqueue(List<NodeRegistry.Node> nodes) throws IOException
        {
            String path = parameters.get("path");
            int count = 0;
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputReader, Charset.defaultCharset()));
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                for (NodeRegistry.Node node : nodes)
                {
                    node.append(path, line);
                }
                count++;
            }
            for (NodeRegistry.Node node : nodes)
            {
                status(node.getName(), "Enqueued " + count + " tuples on " + path);
            }
        }

        private void perform(NodeRegistry.Node node) throws IOException, InterruptedException
        {
            String source = node.getName();
            switch (target + " " + command)
            {
                case " help":
                    for (DtmTarget dtmTarget : DtmTarget.catalog().values())
                    {
                        status(source, dtmTarget.getName() + ": " + String.join(", ", dtmTarget.getCommands().keySet())
                            + " (" + dtmTarget.getDescription() + ")");
                    }
                    break;

                case "globals help":
                    status(source, "servicename: the service or node a command runs on");
                    break;

                case "node display":
                case "services display":
                case "services browse":
                    results(new DtmResults(source, List.of("name", "state"), List.of(ColumnType.STRING, ColumnType.STRING),
                        List.of(List.of(source, NodeRegistry.getInstance().getState(source))),
                        List.of(new DtmIdentifierColumn("name", 0, ColumnType.STRING, "servicename"))));
                    break;

                case "node remove":
                    NodeRegistry.getInstance().remove(node);
                    if (node.getDirectory() != null && Files.exists(node.getDirectory()))
                    {
                        try (Stream<Path> files = Files.walk(node.getDirectory()))
                        {
                            for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator)
                            {
                                Files.delete(file);
                            }
                        }
                    }
                    status(source, "Node " + source + " removed");
                    break;

                case "services verify":
                    status(source, "Node " + source + " verified");
                    break;

                case "snapshot create":
                    Path archive = Paths.get(parameters.get("destination"),
                        source + ".snapshot." + SNAPSHOT_COUNTER.getAndIncrement() + ".zip");
                    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive)))
                    {
                        zip.putNextEntry(new ZipEntry("snapshot.properties"));
                        zip.write(("name=" + source + "\nstate=" + NodeRegistry.getInstance().getState(source)
                            + "\ntype=" + parameters.getOrDefault("type", "full") + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                    status(source, "Snapshot created: " + archive);
                    break;

                case "configuration load":
                    Path file = Paths.get(parameters.get("source"));
                    String text = Files.readString(file);
                    synchronized (node)
                    {
                        node.configurations.put(file.getFileName().toString(), text);
                    }
                    status(source, "Loaded configuration " + file.getFileName());
                    break;

                case "configuration display":
                    List<List<String>> rows = new ArrayList<>();
                    synchronized (node)
                    {
                        node.configurations.forEach((name, content) ->
                            rows.add(List.of(name, String.valueOf(content.lines().count()))));
                    }
                    results(new DtmResults(source, List.of("name", "lines"), List.of(ColumnType.STRING, ColumnType.INTEGER),
                        rows, List.of()));
                    break;

                case "configuration export":
                    String name = parameters.get("name");
                    String content;
                    synchronized (node)
                    {
                        content = node.configurations.get(name);
                    }
                    if (content == null)
                    {
                        error(source, "Configuration " + name + " is not loaded");
                        break;
                    }
                    Files.writeString(Paths.get(parameters.get("output")), content);
                    status(source, "Exported configuration " + name + " to " + parameters.get("output"));
                    break;

                case "stream dequeue":
                    String path = parameters.get("path");
                    for (int next = node.size(path); ; next++)
                    {
                        String tuple = node.awaitTuples(path, next + 1).get(next);
                        results(new DtmResults(source, List.of("tuple"), List.of(ColumnType.STRING),
                            List.of(List.of(tuple)), List.of()));
                    }

                case "stream read":
                    List<List<String>> tuples = new ArrayList<>();
                    node.awaitTuples(parameters.get("path"), Integer.parseInt(parameters.get("count")))
                        .forEach(tuple -> tuples.add(List.of(tuple)));
                    results(new DtmResults(source, List.of("tuple"), List.of(ColumnType.STRING), tuples, List.of()));
                    break;

                default:
                    error(source, "Unknown command " + command + " of target " + target);
                    break;
            }
        }
    }
}
