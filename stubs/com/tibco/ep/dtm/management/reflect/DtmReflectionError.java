// Stand-in for the node runtime's command reflection: a source (node or service) that could not
// answer.
package com.tibco.ep.dtm.management.reflect;

public class DtmReflectionError
{
    private final String source;
    private final String message;

    public DtmReflectionError(String source, String message)
    {
        this.source = source;
        this.message = message;
    }

    public String getSource()
    {
        return source;
    }

    public String getMessage()
    {
        return message;
    }
}
