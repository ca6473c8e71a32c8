// Stand-in for the node runtime's management API: a result column whose values name something
// a command parameter takes, such as a node for servicename.
package com.tibco.ep.dtm.management;

public class DtmIdentifierColumn
{
    private final String columnName;
    private final int columnIndex;
    private final ColumnType columnType;
    private final String commandParameterName;

    public DtmIdentifierColumn(String columnName, int columnIndex, ColumnType columnType, String commandParameterName)
    {
        this.columnName = columnName;
        this.columnIndex = columnIndex;
        this.columnType = columnType;
        this.commandParameterName = commandParameterName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public int getColumnIndex()
    {
        return columnIndex;
    }

    public ColumnType getColumnType()
    {
        return columnType;
    }

    public String getCommandParameterName()
    {
        return commandParameterName;
    }
}
