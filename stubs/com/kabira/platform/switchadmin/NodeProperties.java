// Stand-in for the node runtime's node properties: answers the local node's state from the
// stand-in node registry.
package com.kabira.platform.switchadmin;

import com.kabira.platform.OutParameter;
import com.tibco.ep.dtm.management.NodeRegistry;

public final class NodeProperties
{
    private NodeProperties()
    {
    }

    public static void getValue(String name, OutParameter<String> value)
    {
        if (!name.equals("NodeState"))
        {
            throw new IllegalArgumentException("unknown node property " + name);
        }
        value.setValue(NodeRegistry.getInstance().getState(NodeRegistry.localNodeName()));
    }
}
