// Stand-in for the node runtime's command reflection: the type of a command parameter, by name
// ("string", "int"); DtmEnum, DtmInput and DtmOutput are its kinds.
package com.tibco.ep.dtm.management.reflect;

import java.util.Objects;

public class DtmType
{
    private final String name;

    public DtmType(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals(Object other)
    {
        return other != null && other.getClass() == getClass() && ((DtmType) other).name.equals(name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getClass(), name);
    }
}
