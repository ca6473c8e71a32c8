// Stand-in for the node runtime's command reflection: a command parameter's definition.
package com.tibco.ep.dtm.management.reflect;

import java.util.Objects;
import java.util.Optional;

public class DtmParameter
{
    private final String name;
    private final String description;
    private final DtmType type;
    private final boolean required;
    private final String defaultValue;

    public DtmParameter(String name, String description, DtmType type, boolean required, String defaultValue)
    {
        this.name = name;
        this.description = description;
        this.type = type;
        this.required = required;
        this.defaultValue = defaultValue;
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

    public DtmType getType()
    {
        return type;
    }

    public boolean isRequired()
    {
        return required;
    }

    public Optional<String> getDefault()
    {
        return Optional.ofNullable(defaultValue);
    }

    public boolean isSensitiveData()
    {
        return false;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof DtmParameter))
        {
            return false;
        }
        DtmParameter parameter = (DtmParameter) other;
        return name.equals(parameter.name) && description.equals(parameter.description) && type.equals(parameter.type)
            && required == parameter.required && Objects.equals(defaultValue, parameter.defaultValue);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, type, required, defaultValue);
    }
}
