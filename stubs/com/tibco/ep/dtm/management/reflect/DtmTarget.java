// Stand-in for the node runtime's command reflection: an administration target and its commands.
// Every node of the stand-in runtime offers the same catalog of targets.
package com.tibco.ep.dtm.management.reflect;

import com.tibco.ep.dtm.management.DtmDestination;
import com.tibco.ep.dtm.management.NodeRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DtmTarget
{
    /**
     * The targets of each node a destination names, and the sources that could not answer.
     */
    public static class DtmTargetsResult
    {
        private final Map<String, Map<String, DtmTarget>> targets = new LinkedHashMap<>();
        private final List<DtmReflectionError> errors = new ArrayList<>();

        public Map<String, Map<String, DtmTarget>> getTargets()
        {
            return targets;
        }

        public List<DtmReflectionError> getErrors()
        {
            return errors;
        }
    }

    private final String name;
    private final String description;
    private final Map<String, DtmCommand> commands = new LinkedHashMap<>();

    public DtmTarget(String name, String description, DtmCommand... commands)
    {
        this.name = name;
        this.description = description;
        for (DtmCommand command : commands)
        {
            this.commands.put(command.getName(), command);
        }
    }

    public static DtmTargetsResult getTargets(DtmDestination destination)
    {
        DtmTargetsResult result = new DtmTargetsResult();
        List<NodeRegistry.Node> nodes = NodeRegistry.getInstance().select(destination.getName());
        if (nodes.isEmpty())
        {
            result.errors.add(noNodeError(destination.getName()));
        }
        nodes.forEach(node -> result.targets.put(node.getName(), catalog()));
        return result;
    }

    public static DtmReflectionError noNodeError(String destination)
    {
        return new DtmReflectionError(destination, "No node is named by " + destination);
    }

    /**
     * The targets every node offers, by name.
     */
    public static Map<String, DtmTarget> catalog()
    {
        DtmType string = new DtmType("string");
        DtmParameter path = new DtmParameter("path", "Stream path", string, true, null);
        Map<String, DtmTarget> catalog = new LinkedHashMap<>();
        for (DtmTarget target : new DtmTarget[] {
            new DtmTarget("node", "Nodes",
                new DtmCommand("display", "Display the node", false),
                new DtmCommand("install", "Install a node", false,
                    new DtmParameter("nodename", "Name of the node", string, true, null),
                    new DtmParameter("nodedirectory", "Folder the node is installed in", string, false, "..")),
                new DtmCommand("remove", "Remove the nodes", false)),
            new DtmTarget("services", "Discovered services",
                new DtmCommand("display", "Display every known node", false),
                new DtmCommand("browse", "Browse every known node", true),
                new DtmCommand("verify", "Verify the nodes", false)),
            new DtmTarget("snapshot", "Node snapshots",
                new DtmCommand("create", "Create a snapshot archive", false,
                    new DtmParameter("destination", "Folder of the archive", string, false, null),
                    new DtmParameter("type", "Snapshot type", new DtmEnum("SnapshotType", List.of("full", "minimal")), false, "full"))),
            new DtmTarget("configuration", "Node configurations",
                new DtmCommand("load", "Load a configuration file", false,
                    new DtmParameter("source", "Configuration file", new DtmInput(), true, null)),
                new DtmCommand("display", "Display the loaded configurations", false),
                new DtmCommand("export", "Export a loaded configuration", false,
                    new DtmParameter("name", "Configuration name", string, true, null),
                    new DtmParameter("output", "Exported file", new DtmOutput(), false, null))),
            new DtmTarget("stream", "Data streams",
                new DtmCommand("enqueue", "Enqueue each input line as a tuple", false, path,
                    new DtmParameter("input", "Tuples, one a line", new DtmInput(), false, null)),
                new DtmCommand("dequeue", "Dequeue the tuples enqueued from now on", true, path),
                new DtmCommand("read", "Wait for a count of tuples and read them", false, path,
                    new DtmParameter("count", "Number of tuples", new DtmType("int"), true, null)))})
        {
            catalog.put(target.getName(), target);
        }
        return catalog;
    }

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public Map<String, DtmCommand> getCommands()
    {
        return commands;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof DtmTarget))
        {
            return false;
        }
        DtmTarget target = (DtmTarget) other;
        return name.equals(target.name) && description.equals(target.description) && commands.equals(target.commands);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, commands);
    }
}
