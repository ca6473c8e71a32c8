// Stand-in for the node runtime's management API: one row of a command's results.
package com.tibco.ep.dtm.management;

import java.util.List;

public class DtmRow
{
    private final List<String> columns;

    public DtmRow(List<String> columns)
    {
        this.columns = columns;
    }

    public List<String> getColumns()
    {
        return columns;
    }

    public String getColumn(int index)
    {
        return columns.get(index);
    }
}
