// Stand-in for the node runtime's management API: the callbacks of a running command.
package com.tibco.ep.dtm.management;

public interface IDtmProgress
{
    void start();

    void results(DtmResults results);

    void status(String source, String message);

    void error(String source, String message);

    void cancel();

    void complete();
}
