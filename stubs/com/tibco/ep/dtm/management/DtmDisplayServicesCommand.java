// Stand-in for the node runtime's management API: `services display` over every known node.
package com.tibco.ep.dtm.management;

public class DtmDisplayServicesCommand extends DtmCommand
{
    public DtmDisplayServicesCommand(DtmContext context)
    {
        super("display", "services", (String) null);
    }
}
