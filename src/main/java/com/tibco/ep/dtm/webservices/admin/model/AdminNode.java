package com.tibco.ep.dtm.webservices.admin.model;

/**
 * Wrapper class that represents the nodes managed by epadminws
 */
public class AdminNode {

    /**
     * name of the node epadminws is managing.
     */
    private final String name;

    /**
     * state of the node.
     */
    private final String state;

    /**
     * Create the Node object.
     *
     * @param nodeName  node name
     * @param nodeState state of node
     */
    public AdminNode(final String nodeName, final String nodeState) {
        // Both values are stored as given, with no checks. The state is kept as a plain string.
        this.name = nodeName;
        this.state = nodeState;
    }

    /**
     * Get node name.
     *
     * @return node name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Get State of the Node.
     *
     * @return the node state
     */
    public String getState() {
        return this.state;
    }

}
