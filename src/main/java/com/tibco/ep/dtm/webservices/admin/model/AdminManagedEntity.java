package com.tibco.ep.dtm.webservices.admin.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.tibco.ep.dtm.management.reflect.DtmManagedEntity;
import com.tibco.ep.dtm.management.reflect.DtmTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class that represents the information DTM has about the object it manages (cache, etc.)
 * The command information is of its target.
 */
@JsonPropertyOrder({"name", "type", "parent", "targets", "children"})
public final class AdminManagedEntity implements IAdminHelpResult
{
    /**
     * Parent type name.
     */
    private final String parent;
    /**
     * Entity type.
     */
    private final DtmManagedEntity.Type type;
    /**
     *  Targets managed by entity.
     */
    private final List<AdminTarget> targets;
    /**
     *  Children managed by entity.
     */
    private final List<AdminManagedEntity> children;

    /**
     * Construct a new admin managed entity
     * @param managedEntity a DtmManagedEntity to copy
     */
    public AdminManagedEntity(final DtmManagedEntity managedEntity)
    {
        // Only the parent's type name is kept. A root entity gets null, and NON_NULL on getParent
        // then leaves the field out of the JSON.
        this.parent = managedEntity.getParent().isPresent() ? managedEntity.getParent().get().getType().getName() : null;
        this.type = managedEntity.getType();
        // An empty target list becomes null rather than an empty list, so the field is dropped
        // from the JSON. The loop below then runs zero times and never touches the null.
        if (!managedEntity.getTargets().isEmpty())
        {
            this.targets = new ArrayList<AdminTarget>();
        }
        else
        {
            this.targets = null;
        }
        for (final DtmTarget dtmTarget : managedEntity.getTargets())
        {
            targets.add(DtmReflectObjectToAdminObjectConverter.toAdminTarget(dtmTarget));
        }

        // Children follow the same rule: none gives null, and the field is omitted.
        if (!managedEntity.getChildren().isEmpty())
        {
            this.children = new ArrayList<AdminManagedEntity>();
        }
        else
        {
            this.children = null;
        }
        // Each child is converted recursively, so the whole subtree is copied when this object is
        // built.
        for (final DtmManagedEntity child : managedEntity.getChildren())
        {
            children.add(new AdminManagedEntity(child));
        }
    }

    /**
     * Get entity name.
     *
     * @return entity name
     */
    public String getName()
    {
        // The name is derived from the type, so "name" and "type" in the JSON come from one value.
        return type.getName();
    }

    /**
     * Get entity parent.
     *
     * @return entity parent
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getParent()
    {
        return this.parent;
    }

    /**
     * Get entity type.
     *
     * @return entity type
     */
    public DtmManagedEntity.Type getType()
    {
        return this.type;
    }

    /**
     * Get targets managed by entity.
     *
     * @return list AdminTarget objects of managed targets
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<AdminTarget> getTargets()
    {
        return this.targets;
    }

    /**
     * Get children managed by entity.
     *
     * @return child entities
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<AdminManagedEntity> getChildren()
    {
        return this.children;
    }

}
