// Stand-in for the node runtime's management API: the type of a result column.
package com.tibco.ep.dtm.management;

public enum ColumnType
{
    STRING, INTEGER
}
