// Stand-in for the node runtime's management API: the context commands run in (the product
// home); the services commands built from it reach every known node.
package com.tibco.ep.dtm.management;

import java.nio.file.Path;

public class DtmContext
{
    private final Path productHome;

    public DtmContext(Path productHome)
    {
        this.productHome = productHome;
    }

    @Override
    public String toString()
    {
        return "DtmContext{productHome=" + productHome + "}";
    }
}
