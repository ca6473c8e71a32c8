// Stand-in for the node runtime's management API: `services browse` over every known node,
// ending with one status line.
package com.tibco.ep.dtm.management;

public class DtmBrowseServicesCommand extends DtmCommand
{
    public DtmBrowseServicesCommand(DtmContext context)
    {
        super("browse", "services", (String) null);
    }
}
