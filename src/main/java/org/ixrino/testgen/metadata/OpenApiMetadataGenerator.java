/*
 * Reads an OpenAPI file and writes a JSON metadata tree for test generation, keyed first by path
 * segments and then by HTTP method. Each path is split on "/" into nested objects whose keys keep
 * a leading slash, so "/pets/{id}" becomes "/pets" then "/{id}", and paths sharing a prefix share
 * nodes. For each operation it records the operationId and, under parameters.input, query, path,
 * header and body entries flattened through OpenApiFlattener. parameters.output is always left
 * empty. The finished tree is pretty-printed to the target file after any missing parent
 * directories are created.
 */
package org.ixrino.testgen.metadata;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.ParseOptions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenApiMetadataGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(OpenApiMetadataGenerator.class);
    private static final String PROPERTY_APPLICATION_JSON = "application/json";

    private OpenApiMetadataGenerator(){}

    public static void generateTestMetadata(String openApiFilePath,
                                            String targetTestMetadataFile) throws Exception {
        ParseOptions parseOptions = new ParseOptions();
        // These options ask the parser to inline references while reading.
        // OpenApiFlattener.resolveSchema still handles any "$ref" it meets.
        parseOptions.setResolve(true);
        parseOptions.setResolveFully(true);

        OpenAPIV3Parser openAPIV3Parser = new OpenAPIV3Parser();
        OpenAPI openAPI = openAPIV3Parser.read(openApiFilePath, null, parseOptions);
        // The parser returns null rather than throwing when the file cannot be read as OpenAPI.
        if (openAPI == null) {
            throw new IllegalArgumentException("Unable to read the OpenAPI specification: " + openApiFilePath);
        }

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode rootNode = mapper.createObjectNode();

        for (Map.Entry<String, PathItem> entry : openAPI.getPaths().entrySet()) {
            String path = entry.getKey();
            PathItem pathItem = entry.getValue();

            String[] segments = path.split("/");
            ObjectNode currentNode = rootNode;

            // The leading slash and any doubled slashes yield empty segments, which are skipped.
            // Existing nodes are reused, so "/pets" and "/pets/{id}" both hang under the same
            // "/pets" object.
            for (String segment : segments) {
                if (!segment.isEmpty()) {
                    // Add nested structure for paths
                    if (!currentNode.has(sanitiseSegment(segment))) {
                        currentNode.set(sanitiseSegment(segment), mapper.createObjectNode());
                    }
                    currentNode = (ObjectNode) currentNode.get(sanitiseSegment(segment));
                }
            }

            // Copied into an effectively final variable so the operation lambda can use it.
            ObjectNode finalCurrentNode = currentNode;

            // Keys are the parser's HttpMethod values, so toString gives upper-case names such as
            // "GET" as the method keys.
            pathItem.readOperationsMap().forEach((method, operation) -> {
                ObjectNode methodNode = mapper.createObjectNode();
                methodNode.put("operationId", operation.getOperationId());

                ObjectNode inputNode = mapper.createObjectNode();
                ObjectNode outputNode = mapper.createObjectNode();
                ObjectNode parametersNode = mapper.createObjectNode();
                ObjectNode queryNode = mapper.createObjectNode();
                ObjectNode pathParamNode = mapper.createObjectNode();
                ObjectNode headerNode = mapper.createObjectNode();
                ObjectNode bodyNode = mapper.createObjectNode();

                // Process Parameters
                if (operation.getParameters() != null) {
                    for (Parameter parameter : operation.getParameters()) {
                        String in = parameter.getIn();
                        String name = parameter.getName();
                        // Each parameter becomes its own flattened node, tagged with its name and
                        // filed by its location.
                        Schema<?> schema = OpenApiFlattener.resolveSchema(parameter.getSchema(), openAPI);
                        ObjectNode paramNode = OpenApiFlattener.flattenSchema(schema, mapper, openAPI);
                        paramNode.put("name", name);

                        // A location other than query, path or header, such as "cookie", throws
                        // and stops generation for the whole file.
                        switch (in) {
                            case "query" -> queryNode.set(name, paramNode);
                            case "path" -> pathParamNode.set(name, paramNode);
                            case "header" -> headerNode.set(name, paramNode);
                            default -> throw new IllegalStateException("Unexpected value: " + in);
                        }
                    }
                }

                // Process Request Body
                if (operation.getRequestBody() != null &&
                        operation.getRequestBody().getContent() != null &&
                        operation.getRequestBody().getContent().get(PROPERTY_APPLICATION_JSON) != null &&
                        operation.getRequestBody().getContent().get(PROPERTY_APPLICATION_JSON).getSchema() != null &&
                        operation.getRequestBody().getContent().get(PROPERTY_APPLICATION_JSON)
                        .getSchema().getProperties() != null) {

                            // Only the top-level properties of an application/json body are
                            // listed. Each gets its own flattened tree and a name field. A body
                            // schema without properties, such as an array, leaves the body node
                            // empty.
                            operation.getRequestBody().getContent().get(PROPERTY_APPLICATION_JSON)
                            .getSchema().getProperties().forEach((propertyName,schema) -> {
                                if(schema != null){
                                    ObjectNode bodyParamNode = OpenApiFlattener.flattenSchema(OpenApiFlattener.resolveSchema((Schema<?>) schema, openAPI), mapper, openAPI);
                                    bodyParamNode.put("name",propertyName.toString());
                                    bodyNode.set(propertyName.toString(),bodyParamNode);
                                }
                            });
                }

                // Build final input and method structure
                inputNode.set("query", queryNode);
                inputNode.set("path", pathParamNode);
                inputNode.set("header", headerNode);
                inputNode.set("body", bodyNode);

                parametersNode.set("input", inputNode);
                parametersNode.set("output", outputNode);
                methodNode.set("parameters", parametersNode);

                finalCurrentNode.set(method.toString(), methodNode);
            });
        }

        // Parent directories, then the file itself, are created first when missing, so the writer
        // always has a target.
        Path targetTestMetadataFilePath = Paths.get(targetTestMetadataFile);
        Path parentDirectory = targetTestMetadataFilePath.getParent();
        if(parentDirectory != null && Files.notExists(parentDirectory)){
            Files.createDirectories(parentDirectory);
        }

        if(Files.notExists(targetTestMetadataFilePath)) {
            Files.createFile(targetTestMetadataFilePath);
        }

        File outputFile = new File(targetTestMetadataFile);
        try{
        // Registered before writing so that Java date and time values stored as POJOs in examples
        // or defaults can be serialized.
        mapper.registerModule(new JavaTimeModule());
        mapper.writerWithDefaultPrettyPrinter().writeValue(outputFile, rootNode);
        LOG.info("Flattened schema written to: {}", outputFile.getAbsolutePath());
        } catch (IOException e) {
            // Write failures are rethrown unchecked, so callers need not declare IOException.
            throw new RuntimeException("Unable to extract connector name from the project-meta.json");
        }
    }

    /**
     * Gives each path segment a leading slash, e.g. "pets" becomes "/pets", matching how the
     * segment appears in the URL.
     */
    private static String sanitiseSegment(String segment) {
        return "/".concat(segment);
    }
}
