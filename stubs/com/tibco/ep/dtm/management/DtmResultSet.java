// Stand-in for the node runtime's management API: the rows of a command's results.
package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.List;

public class DtmResultSet
{
    private final List<DtmRow> rows = new ArrayList<>();

    public List<DtmRow> getRows()
    {
        return rows;
    }
}
