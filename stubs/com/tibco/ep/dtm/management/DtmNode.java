// Stand-in for the node runtime's management API: a node by name, such as one to install.
package com.tibco.ep.dtm.management;

public class DtmNode
{
    private final String name;

    public DtmNode(String name, DtmContext context)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
