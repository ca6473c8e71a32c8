package com.tibco.ep.dtm.webservices.admin.model;

import com.tibco.ep.dtm.management.ColumnType;
import com.tibco.ep.dtm.management.DtmResultSet;
import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.management.DtmRow;
import com.tibco.ep.dtm.webservices.admin.service.RESTMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts DtmResults to AdminResults for parsing.
 */

public final class DtmResultsToAdminResultsConverter {

    /**
     * This converts list of dtmresults to adminresults
     * @param returnCode - int indicating status or possible error.
     * @param monitor - RESTMonitor
     * @return ArrayList<Result>
     */
    public static ArrayList<Result> dtmResultsToAdminResults(int returnCode, RESTMonitor monitor) {
        // map for RETURN value: the key is the service name, the value is the Result object
        Map<String, Result> adminResults = new HashMap<>();
        List<String> statusMessage = new ArrayList<>();

        // errorMessages in RESTMonitor and return code!
        for (final String key : monitor.getErrorMessages().keySet()) {
        	// Error entries carry the caller's returnCode. Entries from the plain-message loop
        	// below use 0 instead.
        	Result result = new Result(key, returnCode);
            result.setStatusMessage(monitor.getErrorMessages().get(key));
            adminResults.put(key, result);
        }

        // This loop runs after the error loop, so a source found in both maps ends up with only
        // its plain message and return code 0.
        for (final String key : monitor.getMessages().keySet()) {
            Result result = new Result(key, 0);
            result.setStatusMessage(monitor.getMessages().get(key));
            adminResults.put(key, result);
        }

        // get the DTMResults from the RESTMonitor
        // combine results and errors into a Map<ServiceName:Result>
        Map<String,DtmResults> dtmResultsMap = monitor.getResults();

        // Tables are attached after the messages, so one source can have both status text and
        // rows.
        for(String source: dtmResultsMap.keySet()) {
            List<ColumnHeader> columnHeaders = getHeaderInfoFromDtmResult(dtmResultsMap.get(source));

            List<List<String>> rows = getRowsFromDtmResult(dtmResultsMap.get(source));
            List<IdentifierColumn> identifierColumns = getIdentifierColumnsFromDtmResult( dtmResultsMap.get(source));

            // don't return any empty resultSets.
            if ( rows.size() != 0 ){
                // An existing entry keeps its return code and messages and only gains headers,
                // identifier columns and rows.
                if (adminResults.containsKey(source)) {
                    // if the adminResults map contains a full RETURN entry that matches by name
                    adminResults.get(source).setColumnHeaders(columnHeaders);
                    adminResults.get(source).setRows(rows);
                    adminResults.get(source).setIdentifierColumns(identifierColumns);
                } else {
                	Result result = new Result(source, 0, statusMessage , columnHeaders, identifierColumns, rows);
                    adminResults.put(source,result);
                }
            }
        }
        // The order follows HashMap iteration, so it does not match any input order.
        return new ArrayList<Result>(adminResults.values());
    }

    /**
     * Get List<ColumnHeader> from DTMResult
     * @param dtmResults from the command execution (contains the headers)
     * @return the list of Column Headers
     */
    private static List<ColumnHeader> getHeaderInfoFromDtmResult(final DtmResults dtmResults){
        DtmRow headers = dtmResults.getHeaders();
        List<ColumnType> columnTypes = dtmResults.getColumnTypes();

        // constructs List<ColumnHeader>
        List<ColumnHeader> columnHeaders = new ArrayList<>();

        // check if headers size and column type list size is equal. Each need to match.
        assert headers.getColumns().size() == columnTypes.size();
        // Headers and types are paired by index, and the loop is bounded by the type list. Each
        // type therefore needs a header at the same position. The size assert runs only with -ea.
        for(int i = 0; i < columnTypes.size(); ++i) {
            // creating new ColumnHeader to add to the list. i is the index of the columntypes
            // uses the ColumnType.name()
            columnHeaders.add(new ColumnHeader(headers.getColumn(i), columnTypes.get(i).name()));
        }

        return columnHeaders;
    }

    /**
     * Get row data by iterating through DtmResult.
     * @param dtmResults
     * @return  List<List<String>>
     */
    private static List<List<String>> getRowsFromDtmResult(final DtmResults dtmResults) {
        DtmResultSet dtmResultSet = dtmResults.getResultSet();// set of results
        List<List<String>> rows = new ArrayList<>();
        for (DtmRow dtmRow : dtmResultSet.getRows()) {
            // get each individual row
            rows.add(dtmRow.getColumns());
        }
        return rows;
    }

    /**
     * Get IdentifierColumns from DtmResult
     * @param dtmResults
     * @return List<IdentifierColumn>
     */
    private static List<IdentifierColumn> getIdentifierColumnsFromDtmResult(final DtmResults dtmResults) {
        List<IdentifierColumn> identifierColumns = new ArrayList<>();

        // Each column type is stored by its enum constant name, for example a column of ColumnType
        // X becomes "X".
        dtmResults.getIdentifierColumns().forEach(dtmIdentifierColumn ->
                identifierColumns.add(new IdentifierColumn(dtmIdentifierColumn.getColumnName(),
                        dtmIdentifierColumn.getColumnIndex(),dtmIdentifierColumn.getColumnType().name(),
                        dtmIdentifierColumn.getCommandParameterName())));
        return identifierColumns;
    }

    /**
     * Direct conversion of a single DtmResults to a Result.
     * @param dtmResults
     * @return Result object
     */
    public static Result convertToResult(final DtmResults dtmResults){
        // The return code here is always 0 and the status list is empty. Unlike
        // dtmResultsToAdminResults, an empty result set is kept.
        return new Result(dtmResults.source(), 0,
                null,
                getHeaderInfoFromDtmResult(dtmResults),
                getIdentifierColumnsFromDtmResult(dtmResults),
                getRowsFromDtmResult(dtmResults));
    }

    /**
     * DtmResults as simple object for string.
     * @param source string
     * @param statusMessage string
     * @return simple result object.
     */
    public static Result convertToResult(final String source, final String statusMessage){
    	// This builds a result with one status line and null headers, identifier columns and rows.
    	return new Result(source, 0,
    			Collections.singletonList(statusMessage),
    			null,
    			null,
    			null);

    }

}
