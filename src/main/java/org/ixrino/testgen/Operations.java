package org.ixrino.testgen;

/**
 * One operation of a path in the metadata tree: its operationId and its input and output
 * parameters.
 */
public class Operations {
    private String operationId;
    private Parameters parameters;

    @Override
    public String toString() {
        return "Operations{operationId='" + operationId + "', parameters=" + parameters + "}";
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }
}
