// Stand-in for the node runtime's command reflection: a command's definition on a target.
package com.tibco.ep.dtm.management.reflect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class DtmCommand
{
    private final String name;
    private final String description;
    private final boolean streamingResults;
    private final Map<String, DtmParameter> parameters = new LinkedHashMap<>();

    public DtmCommand(String name, String description, boolean streamingResults, DtmParameter... parameters)
    {
        this.name = name;
        this.description = description;
        this.streamingResults = streamingResults;
        for (DtmParameter parameter : parameters)
        {
            this.parameters.put(parameter.getName(), parameter);
        }
    }

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean hasStreamingResults()
    {
        return streamingResults;
    }

    public Map<String, DtmParameter> getParameters()
    {
        return parameters;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof DtmCommand))
        {
            return false;
        }
        DtmCommand command = (DtmCommand) other;
        return name.equals(command.name) && description.equals(command.description)
            && streamingResults == command.streamingResults && parameters.equals(command.parameters);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, streamingResults, parameters);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
