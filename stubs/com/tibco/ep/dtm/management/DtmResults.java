// Stand-in for the node runtime's management API: a table of results from one source (node).
package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.List;

public class DtmResults
{
    private final String source;
    private final DtmRow headers;
    private final List<ColumnType> columnTypes;
    private final DtmResultSet resultSet = new DtmResultSet();
    private final List<DtmIdentifierColumn> identifierColumns;

    public DtmResults(String source, List<String> headers, List<ColumnType> columnTypes,
        List<List<String>> rows, List<DtmIdentifierColumn> identifierColumns)
    {
        this.source = source;
        this.headers = new DtmRow(headers);
        this.columnTypes = columnTypes;
        rows.forEach(row -> resultSet.getRows().add(new DtmRow(row)));
        this.identifierColumns = identifierColumns;
    }

    public String source()
    {
        return source;
    }

    public DtmRow getHeaders()
    {
        return headers;
    }

    public List<ColumnType> getColumnTypes()
    {
        return columnTypes;
    }

    public DtmResultSet getResultSet()
    {
        return resultSet;
    }

    public List<DtmIdentifierColumn> getIdentifierColumns()
    {
        return identifierColumns;
    }

    public String prettyPrint()
    {
        List<String> lines = new ArrayList<>();
        lines.add(String.join("\t", headers.getColumns()));
        resultSet.getRows().forEach(row -> lines.add(String.join("\t", row.getColumns())));
        return String.join("\n", lines);
    }
}
