// Stand-in for the node runtime's command reflection: the graph of what a node manages. In the
// stand-in each node is an entity with every target, and one engine entity below it.
package com.tibco.ep.dtm.management.reflect;

import com.tibco.ep.dtm.management.DtmDestination;
import com.tibco.ep.dtm.management.NodeRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DtmManagedEntity
{
    public enum Type
    {
        NODE("node"), ENGINE("engine");

        private final String name;

        Type(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }
    }

    /**
     * The graph of each node a destination names, and the sources that could not answer.
     */
    public static class DtmManagedEntityResult
    {
        private final Map<String, DtmManagedEntity> managedEntities = new LinkedHashMap<>();
        private final List<DtmReflectionError> errors = new ArrayList<>();

        public Map<String, DtmManagedEntity> getManagedEntities()
        {
            return managedEntities;
        }

        public List<DtmReflectionError> getErrors()
        {
            return errors;
        }
    }

    private final Type type;
    private final Optional<DtmManagedEntity> parent;
    private final List<DtmTarget> targets;
    private final List<DtmManagedEntity> children = new ArrayList<>();

    private DtmManagedEntity(Type type, Optional<DtmManagedEntity> parent, List<DtmTarget> targets)
    {
        this.type = type;
        this.parent = parent;
        this.targets = targets;
        parent.ifPresent(entity -> entity.children.add(this));
    }

    public static DtmManagedEntityResult getGraph(DtmDestination destination)
    {
        DtmManagedEntityResult result = new DtmManagedEntityResult();
        List<NodeRegistry.Node> nodes = NodeRegistry.getInstance().select(destination.getName());
        if (nodes.isEmpty())
        {
            result.errors.add(DtmTarget.noNodeError(destination.getName()));
        }
        for (NodeRegistry.Node node : nodes)
        {
            Map<String, DtmTarget> catalog = DtmTarget.catalog();
            DtmManagedEntity root = new DtmManagedEntity(Type.NODE, Optional.empty(), new ArrayList<>(catalog.values()));
            new DtmManagedEntity(Type.ENGINE, Optional.of(root), List.of(catalog.get("stream")));
            result.managedEntities.put(node.getName(), root);
        }
        return result;
    }

    public Type getType()
    {
        return type;
    }

    public Optional<DtmManagedEntity> getParent()
    {
        return parent;
    }

    public List<DtmTarget> getTargets()
    {
        return targets;
    }

    public List<DtmManagedEntity> getChildren()
    {
        return children;
    }
}
