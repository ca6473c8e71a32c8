// Stand-in for the node runtime's command reflection: a parameter type with a fixed set of names.
package com.tibco.ep.dtm.management.reflect;

import java.util.List;

public class DtmEnum extends DtmType
{
    private final List<String> names;

    public DtmEnum(String name, List<String> names)
    {
        super(name);
        this.names = names;
    }

    public List<String> getNames()
    {
        return names;
    }

    @Override
    public boolean equals(Object other)
    {
        return super.equals(other) && ((DtmEnum) other).names.equals(names);
    }

    @Override
    public int hashCode()
    {
        return 31 * super.hashCode() + names.hashCode();
    }
}
