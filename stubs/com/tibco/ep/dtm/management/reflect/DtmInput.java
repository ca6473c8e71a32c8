// Stand-in for the node runtime's command reflection: a parameter whose data the command reads
// (a file, or the command's input stream).
package com.tibco.ep.dtm.management.reflect;

public class DtmInput extends DtmType
{
    public DtmInput()
    {
        super("Input");
    }
}
