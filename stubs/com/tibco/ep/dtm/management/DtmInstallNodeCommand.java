// Stand-in for the node runtime's management API: `node install` of a new node, which makes its
// folder (nodedirectory/name) and registers it.
package com.tibco.ep.dtm.management;

public class DtmInstallNodeCommand extends DtmCommand
{
    public DtmInstallNodeCommand(DtmNode node)
    {
        super("install", "node", node.getName());
    }
}
