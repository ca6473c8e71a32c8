// Stand-in for the node runtime's command reflection: a parameter naming a file the command writes.
package com.tibco.ep.dtm.management.reflect;

public class DtmOutput extends DtmType
{
    public DtmOutput()
    {
        super("Output");
    }
}
