package org.ixrino.testgen;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The input and output parameter nodes of one operation, as found in the test metadata.
 */
public class Parameters {
    private JsonNode input;
    private JsonNode output;

    @Override
    public String toString() {
        return "Parameters{input=" + input + ", output=" + output + "}";
    }

    public JsonNode getInput() {
        return input;
    }

    public void setInput(JsonNode input) {
        this.input = input;
    }

    public JsonNode getOutput() {
        return output;
    }

    public void setOutput(JsonNode output) {
        this.output = output;
    }
}
