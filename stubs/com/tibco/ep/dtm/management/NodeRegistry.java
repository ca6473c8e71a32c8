// Part of the stand-in node runtime: the nodes it knows, in memory, with what each node holds
// (its folder, loaded configurations and streams). The local node is the one named by
// com.kabira.platform.node.name; `node install` adds others.
package com.tibco.ep.dtm.management;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NodeRegistry
{
    /**
     * A node of the stand-in runtime. Its streams are guarded by the node itself, which is
     * notified when a tuple is appended.
     */
    public static final class Node
    {
        private final String name;
        private final Path directory;
        private final String state = "running";
        final Map<String, String> configurations = new LinkedHashMap<>();
        private final Map<String, List<String>> streams = new LinkedHashMap<>();

        Node(String name, Path directory)
        {
            this.name = name;
            this.directory = directory;
        }

        public String getName()
        {
            return name;
        }

        Path getDirectory()
        {
            return directory;
        }

        synchronized void append(String path, String tuple)
        {
            streams.computeIfAbsent(path, p -> new ArrayList<>()).add(tuple);
            notifyAll();
        }

        /**
         * Waits until the stream holds count tuples and answers the first count of them.
         */
        synchronized List<String> awaitTuples(String path, int count) throws InterruptedException
        {
            while (size(path) < count)
            {
                wait();
            }
            return new ArrayList<>(streams.getOrDefault(path, List.of()).subList(0, count));
        }

        synchronized int size(String path)
        {
            return streams.getOrDefault(path, List.of()).size();
        }
    }

    private static final NodeRegistry INSTANCE = new NodeRegistry();

    private final Map<String, Node> nodes = new LinkedHashMap<>();

    private NodeRegistry()
    {
        nodes.put(localNodeName(), new Node(localNodeName(), null));
    }

    public static NodeRegistry getInstance()
    {
        return INSTANCE;
    }

    public static String localNodeName()
    {
        return System.getProperty("com.kabira.platform.node.name");
    }

    public synchronized String getState(String nodeName)
    {
        return nodes.get(nodeName).state;
    }

    /**
     * The nodes a destination names: the node of that name, and those whose name ends with "."
     * and the destination (or with the destination itself, when it starts with ".").
     */
    public synchronized List<Node> select(String destination)
    {
        List<Node> selected = new ArrayList<>();
        String suffix = destination.startsWith(".") ? destination : "." + destination;
        for (Node node : nodes.values())
        {
            if (node.name.equals(destination) || node.name.endsWith(suffix))
            {
                selected.add(node);
            }
        }
        return selected;
    }

    public synchronized List<Node> all()
    {
        return new ArrayList<>(nodes.values());
    }

    synchronized boolean add(String name, Path directory)
    {
        return nodes.putIfAbsent(name, new Node(name, directory)) == null;
    }

    synchronized void remove(Node node)
    {
        nodes.remove(node.name);
    }
}
