/*
 * Generates integration test scripts from an API spec. main turns the spec into test metadata.
 * parseTree builds a path tree from that metadata, keeping only paths listed in the project
 * metadata. TreeNode splits the tree into root-to-node chains, and generateDataWeaveTest writes
 * one .dwl file per chain. Each file declares request and response variables per operation,
 * followed by one status-code test per operation. The static testTargetPath and connectorName are
 * set by main and read during generation, so main's order of calls matters.
 */
package org.ixrino.testgen;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.ixrino.testgen.metadata.OpenApiMetadataGenerator;
import org.ixrino.testgen.utils.HelperUtils;
import org.ixrino.testgen.utils.YamlToJsonConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCodeGen {

    /**
     * Shared Jackson mapper. It reads the spec tree and is also handed to HelperUtils for reading
     * the project metadata.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Logger LOG = LoggerFactory.getLogger(TestCodeGen.class);
    /**
     * Output root for generated tests and utility scripts. It stays empty until main sets it from
     * the third argument, and every test directory is built under it.
     */
    private static String testTargetPath = "";
    /**
     * Appended to the output root, ahead of the sanitized operation path, to form each test
     * directory.
     */
    private static final String TEST_PATH = "/test/dw/saas";
    private static final String UTILS_PATH = "/test/dw/utils/";
    /**
     * Relative to the project path. main writes the generated test metadata here and then parses
     * it back into the tree.
     */
    private static final String TEST_METADATA_PATH = "/.linkweave/project-meta-test.json";
    /**
     * Read twice: once for the connector name and once for the set of paths that parseTree keeps.
     */
    private static final String CONNECTOR_METADATA_PATH = "/.linkweave/project-meta.json";
    /**
     * Prefixed to every request and response variable. The request section and the test section
     * must both add it so that the assertions refer to declared variables.
     */
    private static final String TEST_VARIABLE_PREFIX = "V";
    /**
     * Set by main from the project metadata and inserted into every operation import line. It
     * stays null if generation runs without main.
     */
    private static String connectorName;

    private TestCodeGen() {
    }

    /**
     * Recursively builds a node from one JSON object. Nested objects whose key is not an HTTP
     * method become children, and method keys become operations. currentPath concatenates ancestor
     * keys: "" + "/users" gives "/users", and a nested "/{id}" under it gives "/users/{id}". A
     * nested object is kept only if its concatenated path is in paths; otherwise its whole subtree
     * is dropped.
     */
    private static TreeNode parseTree(String currentPath, JsonNode jsonNode, Set<String> paths) {
        var node = new TreeNode();
        node.setPath(currentPath);
        node.setChildren(new ArrayList<>());
        // Methods are kept in POST, PUT, PATCH, GET, DELETE order, so anything iterating them sees
        // creation calls before reads and deletes.
        node.setMethods(new TreeMap<>(Comparator.comparingInt(TestCodeGen::methodOrder)));

        // Non-object input yields a node with no children and no methods.
        if (jsonNode.isObject()) {
            jsonNode.fieldNames().forEachRemaining(fieldName -> {
                var fieldNode = jsonNode.get(fieldName);
                // Security blocks are neither paths nor operations, so they are skipped first.
                if ("security".equals(fieldName)) {
                    return;
                }
                // An object keyed by a method name is never treated as a child path. If it lacks
                // an operationId, it is dropped altogether.
                if (fieldNode.isObject() && !isOperationMethod(fieldName)) {
                    if (paths.contains(currentPath + fieldName)) {
                        TreeNode childNode = parseTree(currentPath + fieldName,  fieldNode, paths);
                        node.getChildren().add(childNode);
                    }
                } else if (isOperationMethod(fieldName) && fieldNode.get("operationId") != null) {
                    var operationMethod = OperationMethod.valueOf(fieldName.toUpperCase());
                    Operations operations = handleOperationMethod(fieldNode);
                    node.getMethods().put(operationMethod, operations);
                }
            });
        }

        return node;
    }

    /**
     * Copies the operationId into a new Operations. When "parameters" is an object, its "input"
     * and "output" nodes are copied too; otherwise parameters stay unset, which
     * generateDataWeaveTest checks for.
     */
    private static Operations handleOperationMethod(JsonNode fieldNode) {
        Operations operations = new Operations();
        // parseTree only calls this after seeing a non-null operationId.
        operations.setOperationId(fieldNode.get("operationId").asText());

        JsonNode parametersNode = fieldNode.get("parameters");
        if (parametersNode != null && parametersNode.isObject()) {
            Parameters parameters = new Parameters();
            if (parametersNode.has("input")) {
                parameters.setInput(parametersNode.get("input"));
            }
            if (parametersNode.has("output")) {
                parameters.setOutput(parametersNode.get("output"));
            }
            operations.setParameters(parameters);
        }
        return operations;
    }

    /**
     * Case-insensitive test against the five OperationMethod names.
     */
    private static boolean isOperationMethod(String fieldName) {
        return Arrays.stream(OperationMethod.values())
                .map(OperationMethod::name)
                .anyMatch(m -> m.equalsIgnoreCase(fieldName));
    }

    /**
     * Rank used by the tree's method map. The switch expression has no default, so a new enum
     * constant will not compile until it is given a rank here.
     */
    private static int methodOrder(OperationMethod method) {
        return switch (method) {
            case POST -> 1;
            case PUT -> 2;
            case PATCH -> 3;
            case GET -> 4;
            case DELETE -> 5;
        };
    }

    /**
     * Reads the generated metadata and pulls the allowed path set from the project metadata.
     * Recursion starts at the empty root path.
     */
    public static TreeNode parseTreeFromFile(File file, String projectMetadataPath) throws IOException {
        JsonNode rootNode = MAPPER.readTree(file);
        Set<String> paths = HelperUtils.extractAllSubtreesFromJsonFile(projectMetadataPath, MAPPER);
        return parseTree("", rootNode, paths);
    }

    /**
     * Sorts an operation's input into the four maps by location key. Any other key, including
     * cookie, is ignored, as is any non-object location value. Query, path and header entries
     * become stringified sample values from HelperUtils. The body keeps a nested map/list
     * structure under the single key "body". A null input leaves all maps untouched.
     */
    private static void categorizeParameters(
            JsonNode parameters,
            Map<String, Object> queryParams,
            Map<String, Object> pathParams,
            Map<String, Object> headerParams,
            Map<String, Object> bodyParams) {

        if (parameters != null) {
            parameters.fields().forEachRemaining(param -> {
                var paramName = param.getKey();
                var paramValue = param.getValue();
                if (paramValue.isObject()) {
                    if (paramName.equals(ParameterName.query.name())) {
                        paramValue.fields().forEachRemaining(queryParam -> {
                            var schemaNode = queryParam.getValue();
                            if (schemaNode != null) {
                                queryParams.put(queryParam.getKey(),
                                        HelperUtils.generateSampleValue(schemaNode).toString());
                            }
                        });
                    }
                    if (paramName.equals(ParameterName.path.name())) {
                        paramValue.fields().forEachRemaining(pathParam -> {
                            var schemaNode = pathParam.getValue();
                            if (schemaNode != null) {
                                pathParams.put(pathParam.getKey(),
                                        HelperUtils.generateSampleValue(schemaNode).toString());
                            }
                        });
                    } else if (paramName.equals(ParameterName.header.name())) {
                        paramValue.fields().forEachRemaining(field ->
                                headerParams.put(field.getKey(), HelperUtils.generateSampleValue(field.getValue()).toString()));
                    } else if (paramName.equals(ParameterName.body.name())) {
                        // The whole body sample is stored as one entry so formatBodyParameters
                        // receives it together.
                        Map<String, Object> bodyFields = new HashMap<>();
                        populateBodyFields(paramValue, bodyFields);
                        bodyParams.put(paramName, bodyFields);
                    }
                }
            });
        }
    }

    /**
     * Fills bodyFields with one sample per property, recursing into objects and arrays, and skips
     * properties that carry a "ref" key. Example:
     * {"name":{"type":"string"},"tags":{"type":"array","items":{"type":"string"}}} maps name to a
     * sample and tags to a one-element list holding a sample. A null node, such as an object
     * schema without "properties", leaves the map empty.
     */
    private static void populateBodyFields(JsonNode paramValue, Map<String, Object> bodyFields) {
        if (paramValue != null) {
            paramValue.fields().forEachRemaining(entry -> {
                if (!entry.getValue().has("ref")) {
                    if (entry.getValue().isObject() && entry.getValue().has("type") &&
                            entry.getValue().get("type").asText().equals("object")) {
                        Map<String, Object> nestedFields = new HashMap<>();
                        // Nested object schemas recurse into their "properties", producing a map
                        // inside the map.
                        populateBodyFields(entry.getValue().get("properties"), nestedFields);
                        bodyFields.put(entry.getKey(), nestedFields);
                    } else if (entry.getValue().isObject() && entry.getValue().has("type") &&
                            entry.getValue().get("type").asText().equals("array")) {
                        // Arrays always get exactly one sample element, built from the "items"
                        // schema.
                        List<Object> arrayItems = new ArrayList<>();
                        JsonNode itemsNode = entry.getValue().get("items");
                        // Object items recurse into their properties; any other item type gets a
                        // direct sample value.
                        if (itemsNode.get("type") != null && itemsNode.get("type").asText().equals("object")) {
                            Map<String, Object> nestedFields = new HashMap<>();
                            populateBodyFields(itemsNode.get("properties"), nestedFields);
                            arrayItems.add(nestedFields);
                        } else {
                            arrayItems.add(HelperUtils.generateSampleValue(itemsNode));
                        }
                        bodyFields.put(entry.getKey(), arrayItems);
                    } else {
                        bodyFields.put(entry.getKey(), HelperUtils.generateSampleValue(entry.getValue()));
                    }
                }
            });
        }
    }

    /**
     * Builds parentPath + "/test/dw/saas" + the sanitized path with every underscore turned into a
     * slash. For example, a sanitized "_users" ends in "/test/dw/saas/users".
     */
    private static String generateDirectoryPath(String path, String parentPath) {
        String sanitizedPath = HelperUtils.sanitizePath(path);
        return parentPath + TEST_PATH + sanitizedPath.replace("_", "/");
    }

    private static void createDirectory(String directoryPath) throws IOException {
        // Also creates missing parents, and accepts a directory that already exists.
        Files.createDirectories(Paths.get(directoryPath));
    }

    private static String generateFilename(String directoryPath, String varName) {
        return directoryPath + "/IT_" + varName + "_Test.dwl";
    }

    /**
     * Writes one test script for a chain of path nodes; the chain is root-to-node ordered when
     * built by TreeNode.collectPathNodeMaps. outputBindings lives for the whole chain: POST
     * outputs are recorded in it, and it is passed to every parameter-formatting call. An
     * ancestor's POST is therefore recorded before its descendants' requests are formatted.
     */
    public static void generateDataWeaveTest(Map<String, TreeNode> pathNodeMap) throws IOException {
        StringBuilder requests = new StringBuilder();
        StringBuilder tests = new StringBuilder();
        // Reassigned for every operation, so the last one computed is the file written. It stays
        // blank if no node in the chain has methods.
        String filename = "";
        Map<String, Map<String, String>> outputBindings = new HashMap<>();

        // Fixed header. The utils imports name the two scripts main copies into the utils
        // directory.
        requests.append("""
                %dw 2.5
                import * from dw::test::Asserts
                import * from dw::test::Tests
                import * from dw::Runtime
                import * from com::mulesoft::connectivity::Model
                import * from com::mulesoft::connectivity::transport::Http
                import * from com::mulesoft::connectivity::Metadata
                
                import * from utils::ConnectionOperations
                import * from utils::RandomHelper
                
                
                """);

        // This first pass emits only imports, so every operation module is imported before any
        // variable uses it.
        for (Map.Entry<String, TreeNode> entry : pathNodeMap.entrySet()) {
            TreeNode node = entry.getValue();

            for (var operationMethod : node.getMethods().keySet()) {
                requests.append(String.format("import * from com::mulesoft::connectivity::%s::operations::%s",
                        connectorName, HelperUtils.parsePathForOperationImports(node.getPath(), operationMethod.name())));
                requests.append("\n");
            }
        }


        // Same POST, PUT, PATCH, GET, DELETE order as methodOrder.
        Comparator<OperationMethod> methodComparator = (o1, o2) -> {
            List<OperationMethod> order = Arrays.asList(
                    OperationMethod.POST, OperationMethod.PUT, OperationMethod.PATCH, OperationMethod.GET, OperationMethod.DELETE
            );
            return Integer.compare(order.indexOf(o1), order.indexOf(o2));
        };


        for (Map.Entry<String, TreeNode> entry : pathNodeMap.entrySet()) {
            TreeNode node = entry.getValue();
            final String indent = "    ";

            // The path comment is written even for nodes without methods, which are then skipped.
            requests.append("// ").append(node.getPath()).append("\n");

            if (node.getMethods() == null || node.getMethods().isEmpty()) {
                continue;
            }
            Map<OperationMethod, Operations> sortedMethods = new TreeMap<>(methodComparator);
            sortedMethods.putAll(node.getMethods());

            for (Map.Entry<OperationMethod, Operations> methodEntry : sortedMethods.entrySet()) {
                String method = methodEntry.getKey().name().toLowerCase();
                String varName = HelperUtils.sanitizePath(node.getPath()) + "_" + method;
                String directoryPath = generateDirectoryPath(node.getPath(), testTargetPath);
                // Called once per operation, but repeated calls for the same node succeed because
                // existing directories are accepted.
                createDirectory(directoryPath);
                // The file name comes from the map key with its first sanitized character dropped.
                // Keys equal node paths when built by collectPathNodeMaps.
                filename = generateFilename(directoryPath, HelperUtils.sanitizePath(entry.getKey()).substring(1));

                // From here on, the prefixed name is used for the request, the response and the
                // POST output bindings.
                varName = TEST_VARIABLE_PREFIX.concat(varName);

                requests.append("var ").append(varName).append("_request : ")
                        .append(HelperUtils.parsePathForOperationImports(node.getPath(), method))
                        .append("_Type")
                        .append(".request = {\n");

                // Fresh maps per operation, so one operation's parameters never leak into
                // another's request.
                Map<String, Object> queryParams = new HashMap<>();
                Map<String, Object> pathParams = new HashMap<>();
                Map<String, Object> headerParams = new HashMap<>();
                Map<String, Object> bodyParams = new HashMap<>();

                if (methodEntry.getValue().getParameters() != null) {
                    JsonNode input = methodEntry.getValue().getParameters().getInput();
                    JsonNode output = methodEntry.getValue().getParameters().getOutput();

                    categorizeParameters(input, queryParams, pathParams, headerParams, bodyParams);

                    // Only POST outputs are recorded, keyed by the prefixed variable name, for
                    // later formatting calls to read through outputBindings.
                    if ("post".equals(method) && output != null) {
                        HelperUtils.extractAndStoreIds(output, outputBindings, varName);
                    }
                }

                // uri appears only when there are path parameters. query and headers are always
                // written, even when empty.
                if (!pathParams.isEmpty()) {
                    requests.append(indent).append("uri: ").append(HelperUtils.formatParameters(pathParams, indent, outputBindings)).append(",\n");
                }
                requests.append(indent).append("query: ").append(HelperUtils.formatParameters(queryParams, indent, outputBindings)).append(",\n");
                requests.append(indent).append("headers: ").append(HelperUtils.formatParameters(headerParams, indent, outputBindings)).append(",\n");
                // The body is omitted for GET even when the spec declares one.
                if (!bodyParams.isEmpty() && !"get".equalsIgnoreCase(method)) {
                    requests.append(indent).append(HelperUtils.formatBodyParameters(bodyParams, 1)).append(",\n");
                }
                // Cookies are always empty because categorizeParameters collects none.
                requests.append(indent).append("cookie: {}\n");
                requests.append(indent).append("}\n\n");

                // This response variable name is what the test section asserts on below.
                requests.append("var ").append(varName).append("_response = ")
                        .append(HelperUtils.parsePathForOperationImports(node.getPath(), method)).append(".executor(")
                        .append(varName).append("_request, connection) \n");

            }

            if (node.getMethods() == null || node.getMethods().isEmpty()) {
                continue;
            }
            // Tests iterate the node's own method map, which parseTree already ordered the same
            // way as sortedMethods.
            for (Map.Entry<OperationMethod, Operations> methodEntry : node.getMethods().entrySet()) {
                String method = methodEntry.getKey().name().toLowerCase();
                // POST is expected to answer 201; every other method, 200.
                String status = "post".equals(method) ? "201" : "200";
                String varName = HelperUtils.sanitizePath(node.getPath()) + "_" + method;
                // Test names look like "/users - POST Successful Execution".
                tests.append("    \"").append(node.getPath()).append(" - ").append(method.toUpperCase()).append(" Successful Execution\" in do {\n");
                tests.append("        ").append(TEST_VARIABLE_PREFIX.concat(varName)).
                        append("_response.value.status must equalTo(")
                        .append(status)
                        .append(")\n");
                tests.append("    },\n");
            }
        }

        // Nothing is written when the chain produced no operations.
        if (!filename.isBlank()) {
            // FileWriter truncates an existing file, so regenerating replaces the previous script.
            try (FileWriter writer = new FileWriter(filename)) {
                // The last key, which is the deepest node of a collectPathNodeMaps chain, names
                // the describedBy suite.
                Iterator<String> iterator = pathNodeMap.keySet().iterator();
                String lastPath = "";
                while (iterator.hasNext()) {
                    lastPath = iterator.next();
                }
                // "---" separates the declarations from the test body, which lists every collected
                // test.
                writer.write(requests.append("--- \n")
                        .append("\"").append(HelperUtils.sanitizePath(lastPath).substring(1)).append(" tests\" describedBy [\n")
                        .append(tests).append("]\n\n").toString());
            }
        }
    }

    /**
     * Copies a classpath resource to outputPath, creating parent directories and replacing any
     * existing file. A missing resource raises FileNotFoundException.
     */
    public static void extractResource(String resourcePath, String outputPath) throws IOException {
        try (InputStream resourceStream = TestCodeGen.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (resourceStream == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }
            Path path = Paths.get(outputPath);
            Files.createDirectories(path.getParent());
            Files.copy(resourceStream, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void main(String[] args) throws Exception {
        // Exactly three arguments are required: project path, spec path and test output folder.
        if (args.length != 3) {
            LOG.error("One or more arguments missing");
            LOG.error("Usage: java -jar <project base path> <api spec path> <target folder for tests>");
            System.exit(1);
        }

        final String projectPath = args[0];
        // Must be set before any generation, since every output directory is built from it.
        testTargetPath = args[2];
        String apiSpecPath = args[1];
        String jsonApiSpecPath = apiSpecPath;
        // YAML specs are converted to JSON first; any other extension is used as given.
        if (apiSpecPath.endsWith("yaml") || apiSpecPath.endsWith("yml")) {
            var toJsonConverter = new YamlToJsonConverter();
            jsonApiSpecPath = toJsonConverter.convertYamlToJson(apiSpecPath);
        }
        // Writes the metadata that is read back below, so this must run before parseTreeFromFile.
        OpenApiMetadataGenerator.generateTestMetadata(jsonApiSpecPath, projectPath + TEST_METADATA_PATH);
        connectorName = HelperUtils.extractConnectorNameFromJsonFile(projectPath + CONNECTOR_METADATA_PATH, MAPPER);

        // Copies the helper scripts that every generated test imports.
        extractResource("connection_template_basic.dwl", testTargetPath + UTILS_PATH + "ConnectionOperations.dwl");
        extractResource("RandomHelper.dwl", testTargetPath + UTILS_PATH + "RandomHelper.dwl");

        var file = new File(projectPath + TEST_METADATA_PATH);
        TreeNode root = parseTreeFromFile(file, projectPath + CONNECTOR_METADATA_PATH);

        // Produces one map per non-root node, holding that node and its ancestors;
        // generateDataWeaveTest then runs once per map.
        List<Map<String, TreeNode>> pathNodeMaps = root.collectPathNodeMaps(root, new LinkedHashMap<>());

        for (Map<String, TreeNode> pathNodeMap : pathNodeMaps) {
            generateDataWeaveTest(pathNodeMap);
        }
        // Logs the path tree as drawn by TreeNode.toString.
        if (LOG.isInfoEnabled()) {
            LOG.info(root.toString());
        }
    }
}
