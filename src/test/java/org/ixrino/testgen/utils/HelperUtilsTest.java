/*
 * Checks sample-value generation from schema nodes and the layout of parameter maps.
 */
package org.ixrino.testgen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HelperUtilsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void generateSampleValuePrefersDefaultThenEnumThenType() throws Exception {
        // The default 7 wins over enum [3].
        assertEquals("7", sample("{\"type\": \"integer\", \"enum\": [3], \"default\": 7}"));
        // With no default the first enum value is used, quoted as a string even though the type is
        // integer.
        assertEquals("\"b\"", sample("{\"type\": \"integer\", \"enum\": [\"b\", \"c\"]}"));
        assertEquals("randomString(10)", sample("{\"name\": \"x\"}"));
        assertEquals("randomIntInRange(1, 100)", sample("{\"type\": \"number\"}"));
        assertEquals("randomBoolean()", sample("{\"type\": \"boolean\"}"));
        assertEquals("[randomString(10)]", sample("{\"type\": \"array\", \"items\": {\"type\": \"string\"}}"));
        // A type outside the handled ones yields the placeholder sampleString.
        assertEquals("sampleString", sample("{\"type\": \"date\"}"));
    }

    @Test
    void generateSampleValueWritesAnObjectAsADataWeaveObjectLiteral() throws Exception {
        // Object fields come from the schema node's own keys other than type, not from a
        // properties node, and keep their order.
        assertEquals("{id: randomIntInRange(1, 100), kind: \"cat\"}",
                sample("{\"type\": \"object\", \"id\": {\"type\": \"integer\"}, \"kind\": {\"enum\": [\"cat\"]}}"));
    }

    @Test
    void formatParametersQuotesKeysWithSpecialCharactersOrReservedWords() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("limit", 20);
        params.put("X-Request-Id", "randomString(10)");
        params.put("Type", "\"a\"");

        // Entries are indented four spaces past the given indent and each ends with a comma; keys
        // with a hyphen or the word Type are quoted, while values are copied as given.
        assertEquals("{\n        limit: 20,\n        \"X-Request-Id\": randomString(10),\n        \"Type\": \"a\",\n    }",
                HelperUtils.formatParameters(params, "    ", new HashMap<>()));
    }

    private static String sample(String schema) throws Exception {
        JsonNode node = MAPPER.readTree(schema);
        return HelperUtils.generateSampleValue(node).toString();
    }
}
