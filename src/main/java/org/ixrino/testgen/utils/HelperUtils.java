/*
 * String and JSON helpers for emitting test source from the metadata tree. They build operation
 * identifiers from paths and quote keys that are reserved words or contain non-alphanumeric
 * characters. They render maps and lists as indented source text and turn flattened schema nodes
 * into sample-value expressions. extractAndStoreIds collects id fields from a response into
 * bindings that formatParameters later substitutes into request parameters. The remaining methods
 * read a project metadata JSON for the connector name and for every path prefix of its endpoints.
 */
package org.ixrino.testgen.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixrino.testgen.CustomLinkedHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelperUtils {

    private static final String OPERATION_PREFIX = "O_";
    private static final Logger LOG = LoggerFactory.getLogger(HelperUtils.class);
    /**
     * Matched after lower-casing, so "Type" and "TYPE" also count as reserved.
     */
    private static final Set<String> KEYWORDS = Set.of(
            "and",
            "as",
            "async",
            "case",
            "default",
            "do",
            "else",
            "enum",
            "false",
            "for",
            "fun",
            "if",
            "import",
            "input",
            "is",
            "ns",
            "null",
            "or",
            "output",
            "private",
            "throw",
            "true",
            "type",
            "unless",
            "using",
            "var",
            "yield"
    );

    private HelperUtils(){}

    /**
     * Drops the first character, appends "_" and the lower-cased method, then replaces symbols.
     * For example, "/pets/{id}" with "GET" becomes "pets/{id}_get", then "pets__id__get", then
     * "O_pets__id__get". The path must not be empty, or substring(1) throws.
     */
    public static String parsePathForOperationImports(String path, String method) {
        return OPERATION_PREFIX.concat(replaceSpecialCharacters(path
                .substring(1)
                .concat("_").concat(method.toLowerCase())));
    }

    public static String replaceSpecialCharacters(String input) {
        // Spaces are kept, and every other non-alphanumeric character, including "_", becomes "_".
        return input.replaceAll("[^a-zA-Z0-9 ]", "_");
    }

    /**
     * Underscores, spaces and any code point at or above 128 count as special, while an empty
     * string does not.
     */
    public static boolean containsSpecialCharacters(String s) {
        return s.codePoints()
                .anyMatch(ch -> ch >= 128 || !Character.isLetterOrDigit(ch));
    }

    public static boolean isReservedKeyword(String s) {
        return KEYWORDS.contains(s.toLowerCase());
    }

    /**
     * Returns segment and variable names alternately. For example,
     * "/users/{userId}/orders/{orderId}" gives [users, userId, orders, orderId]. A segment not
     * directly followed by a braced variable is skipped.
     */
    public static List<String> extractPairs(String url) {
        List<String> pairs = new ArrayList<>();
        String regex = "/(\\w+)/\\{(\\w+)}";  // Regex to match /foo/{someId}
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);

        while (matcher.find()) {
            String segment = matcher.group(1);  // Capture the segment (e.g., foo)
            String variable = matcher.group(2); // Capture the variable (e.g., someId)
            pairs.add(segment);   // Add segment as key
            pairs.add(variable);  // Add variable as value
        }

        return pairs;
    }

    /**
     * Any key ending in "id" in any letter case is bound to an expression under varName's response
     * body, and its value is not searched further. Other values are searched recursively. A nested
     * "ownerId" under varName "pet" still maps to "petResponse.value.body.ownerId", and a later
     * key with the same name overwrites the earlier one. The entry for varName is created even
     * when no ids are found.
     */
    public static void extractAndStoreIds(JsonNode node, Map<String, Map<String, String>> outputBindings, String varName) {
        Map<String, String> currentBindings = outputBindings.computeIfAbsent(varName, k -> new HashMap<>());

        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (field.getKey().toLowerCase().endsWith("id")) {
                    currentBindings.put(field.getKey(), varName + "Response.value.body." + field.getKey());
                } else {
                    extractAndStoreIds(field.getValue(), outputBindings, varName);
                }
            }
        } else if (node.isArray()) {
            for (JsonNode item : node) {
                extractAndStoreIds(item, outputBindings, varName);
            }
        }
    }

    /**
     * Starts with a newline, appends each top-level key (never quoted) with its rendered value
     * after the indent, and ends with the indent alone.
     */
    public static String formatBodyParameters(Map<String, Object> bodyParams, int indentLevel) {
        StringBuilder sb = new StringBuilder("\n");

        bodyParams.forEach((key, value) ->
                sb.append(indent(indentLevel)).append(key).append(": ").append(formatBodyValue(value, indentLevel))
        );

        sb.append(indent(indentLevel));
        return sb.toString();
    }

    /**
     * Maps become brace blocks with one "key: value," line per entry, indented one level deeper.
     * Their keys are quoted when special or reserved and must be Strings. Lists render inline as
     * "[a, b]" at the same level. Anything else uses toString.
     */
    static String formatBodyValue(Object value, int indentLevel) {
        if (value instanceof Map) {
            // Handle nested maps recursively
            Map<?, ?> nestedMap = (Map<?, ?>) value;
            StringBuilder sb = new StringBuilder("{\n");
            nestedMap.forEach((k, v) -> sb.append(indent(indentLevel + 1)).append(!containsSpecialCharacters((String) k) && !isReservedKeyword((String) k) ? k : stringify((String) k)).append(": ").append(formatBodyValue(v, indentLevel + 1)).append(",\n"));
            sb.append(indent(indentLevel)).append("}");
            return sb.toString();
        } else if (value instanceof List) {
            // Handle lists
            List<?> list = (List<?>) value;
            StringJoiner sb = new StringJoiner(", ", "[", "]");
            for (Object item : list) {
                sb.add(formatBodyValue(item, indentLevel));
            }
            return sb.toString();
        }
        // Default case: just return the value as string
        return value.toString();
    }

    /**
     * Four spaces per level.
     */
    private static String indent(int level) {
        return "    ".repeat(level);
    }

    /**
     * Each value is its toString unless a binding map holds the key. The binding lookup uses the
     * key after any quoting, and when several maps match, the last one in iteration order wins.
     */
    public static String formatParameters(Map<String, Object> params, String indent, Map<String, Map<String, String>> outputBindings) {
        StringBuilder formattedParams = new StringBuilder();

        formattedParams.append("{\n");
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            if (containsSpecialCharacters(key) || isReservedKeyword(key)) {
                key = stringify(key);
            }
            StringBuilder value = new StringBuilder(entry.getValue().toString());
            for (Map.Entry<String, Map<String, String>> outputBinding : outputBindings.entrySet()) {
                if (outputBinding.getValue().containsKey(key)) {
                    value = new StringBuilder(outputBinding.getValue().get(key));
                }
            }
            formattedParams.append(indent).append("    ").append(key).append(": ").append(value).append(",\n");
        }
        formattedParams.append(indent).append("}");

        return formattedParams.toString();
    }
    public static String stringify(String s) {
        return "\"" + s + "\"";
    }

    public static String sanitizePath(String path) {
        return replaceSpecialCharacters(path);
    }

    /**
     * Precedence is default, then the first enum value quoted, then a type-based expression, with
     * a missing type treated as string. For example, {"type":"array","items":{"type":"integer"}}
     * yields ["randomIntInRange(1, 100)"]. A default is returned as the JsonNode itself.
     */
    public static Object generateSampleValue(JsonNode schemaNode) {
        if (schemaNode == null) return "sampleString";

        JsonNode value = schemaNode.get("default");
        if(value!= null)
            return value;
        value = schemaNode.get("enum");
        if(value!= null)
            return stringify(value.get(0).asText());
        JsonNode type = schemaNode.get("type");
        String typeStr = type != null ? type.asText() : "string";

        return switch (typeStr) {
            case "string" -> "randomString(10)";
            case "integer", "number" -> "randomIntInRange(1, 100)";
            case "boolean" -> "randomBoolean()";
            case "array" ->
                    schemaNode.has("items") ? List.of(generateSampleValue(schemaNode.get("items"))) : List.of();
            case "object" -> {
                CustomLinkedHashMap<String, Object> obj = new CustomLinkedHashMap<>();
                // For objects, every field other than "type" is treated as a subschema and
                // rendered through CustomLinkedHashMap's toString.
                schemaNode.fields().forEachRemaining(entry -> {
                    if(!entry.getKey().equalsIgnoreCase("type"))
                        obj.put(entry.getKey(), generateSampleValue(entry.getValue()));
                });
                yield obj.toString();
            }
            default -> "sampleString";
        };
    }
    /**
     * Returns the text of the top-level "connectorName" field.
     */
    public static String extractConnectorNameFromJsonFile(String filePath, ObjectMapper objectMapper) throws IOException {
        JsonNode rootNode = objectMapper.readTree(new File(filePath));
        return rootNode.get("connectorName").asText();
    }
    /**
     * Adds every prefix of each endpoint's path. A read failure is logged and yields an empty set
     * rather than an exception.
     */
    public static Set<String> extractAllSubtreesFromJsonFile(String filePath, ObjectMapper objectMapper) {
        Set<String> subtrees = new HashSet<>();
        try{
            JsonNode rootNode = objectMapper.readTree(new File(filePath));

            JsonNode endpointsNode = rootNode.get("endpoints");
            if (endpointsNode.isArray()) {
                for (JsonNode endpointNode : endpointsNode) {
                    String path = endpointNode.get("path").asText();
                    subtrees.addAll(extractSubtrees(path));
                }
            }
        }catch (IOException e){
            LOG.error("Error reading project metadata file");
        }
        return subtrees;
    }
    /**
     * For example, "/a//b" yields "/a" and "/a/b", since empty parts are skipped.
     */
    private static Set<String> extractSubtrees(String path) {
        Set<String> subtrees = new HashSet<>();
        String[] parts = path.split("/");
        StringBuilder currentPath = new StringBuilder();
        for (String part : parts) {
            if (!part.isEmpty()) {
                currentPath.append("/").append(part);
                subtrees.add(currentPath.toString());
            }
        }
        return subtrees;
    }
}
