/*
 * Turns OpenAPI schemas into plain Jackson trees that describe each value's type, nested
 * properties or array items, example and default. resolveSchema follows a "$ref" through the
 * document's components until it reaches a schema that has none. flattenSchema calls resolveSchema
 * before building each node, so the tree only ever holds resolved shapes. The recursive
 * flattenSchema walks objects and arrays depth-first, carrying the schemas on the current branch
 * and a depth count, and addExampleAndDefault fills in sample values at each level. One shared
 * Random picks enum defaults, so output can differ between runs.
 */
package org.ixrino.testgen.metadata;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class OpenApiFlattener {
    /**
     * Nesting deeper than this returns a marker node instead of recursing further.
     */
    private static final int MAX_DEPTH = 50; // To avoid potential stack overflow
    private static final String PROPERTY_DEFAULT = "default";
    private static final String PROPERTY_STRING = "string";
    /**
     * Shared by every call; addExampleAndDefault uses it to pick one enum entry as a node's
     * default.
     */
    private static final Random RANDOM = new Random();

    private OpenApiFlattener() { }
    /**
     * Splits the ref on "/" and reads the third piece as the component kind and the last as the
     * name, e.g. "#/components/schemas/Pet" gives kind "schemas" and name "Pet". A found target is
     * resolved again, so chains of refs collapse to their final schema. Any other kind, or a name
     * not present, yields a string schema instead of an error.
     */
    public static Schema<?> resolveSchema(Schema<?> schema, OpenAPI openAPI) {
        if (schema.get$ref() != null) {
            String ref = schema.get$ref();
            String[] refParts = ref.split("/");
            // A ref such as "#/Pet" has only two pieces and is rejected here.
            if (refParts.length < 3) {
                throw new IllegalArgumentException("Invalid reference: " + ref);
            }
            String componentType = refParts[2]; // 'schemas' or 'parameters'
            String refName = refParts[refParts.length - 1]; // Last part as name

            Schema<?> referencedSchema = null;

            if ("schemas".equals(componentType)) {
                referencedSchema = openAPI.getComponents().getSchemas().get(refName);
            } else if ("parameters".equals(componentType)) {
                // Retrieve from parameters and get its schema
                referencedSchema = openAPI.getComponents().getParameters().get(refName).getSchema();
            }

            // A parameter's schema may itself carry a "$ref", so the lookup result goes through
            // the same resolution.
            if (referencedSchema != null) {
                return resolveSchema(referencedSchema, openAPI); // Recursively resolve if needed
            } else {
                // Handle missing schema
                Schema<String> dummySchema = new Schema<>();
                // Unresolved refs fall back to a string-typed schema so flattening can carry on.
                dummySchema.setType(PROPERTY_STRING);
                dummySchema.setDescription("Dummy schema for unresolved reference: " + ref);
                return dummySchema;
            }
        } else {
            // No `$ref`, return the schema as-is
            return schema;
        }
    }

    /**
     * Starts a fresh branch map at depth 0, so no state carries over between top-level calls.
     */
    public static ObjectNode flattenSchema(Schema<?> schema, ObjectMapper mapper, OpenAPI openAPI) {
        return flattenSchema(schema, mapper, openAPI, new HashMap<>(), 0);
    }

    /**
     * processedSchemas holds the schemas on the current branch only, so a schema that leads back
     * to one of its ancestors gets a placeholder node, while equal or reused siblings are each
     * flattened in full.
     */
    private static ObjectNode flattenSchema(Schema<?> schema,
                                            ObjectMapper mapper,
                                            OpenAPI openAPI,
                                            Map<Schema<?>, ObjectNode> processedSchemas,
                                            int depth) {
        // The depth check comes before resolving, so an over-deep branch costs no component
        // lookup.
        if (depth > MAX_DEPTH) {
            // Prevent infinite recursion
            ObjectNode node = mapper.createObjectNode();
            node.put("type", "recursion limit reached");
            return node;
        }

        schema = resolveSchema(schema, openAPI);

        // Keyed on the resolved schema, so two different refs to the same component count as the
        // same ancestor.
        if (processedSchemas.containsKey(schema)) {
            // Return reference node for already processed schemas
            ObjectNode refNode = mapper.createObjectNode();
            // The schema here has already been resolved and carries no "$ref", so the
            // placeholder's type is "string".
            refNode.put("type", schema.get$ref() != null ? schema.get$ref() : PROPERTY_STRING);
            return refNode;
        }

        ObjectNode node = mapper.createObjectNode();
        // Registered before the children are visited so that a property leading back to this
        // schema finds it.
        processedSchemas.put(schema, node);

        if ("object".equals(schema.getType())) {
            ObjectNode innerNode = mapper.createObjectNode();
            if (schema.getProperties() != null) {
                // The type, the shared innerNode and the example/default are rewritten on each
                // pass, so after the loop the node holds every property. An object schema without
                // properties ends as an empty node.
                for (Map.Entry<String, Schema> entry : schema.getProperties().entrySet()) {
                    Schema<?> propertySchema = resolveSchema(entry.getValue(), openAPI);
                    node.put("type","object");
                    innerNode.set(entry.getKey(), flattenSchema(propertySchema, mapper, openAPI, processedSchemas, depth + 1));
                    node.putPOJO("properties", innerNode);
                    addExampleAndDefault(schema, node);
                }
            }
        } else if ("array".equals(schema.getType())) {
            // The cast needs array-typed schemas to be ArraySchema instances.
            ArraySchema arraySchema = (ArraySchema) schema;
            Schema<?> itemSchema = resolveSchema(arraySchema.getItems(), openAPI);
            node.put("type", "array");
            node.set("items", flattenSchema(itemSchema, mapper, openAPI, processedSchemas, depth + 1));
            // Example and default come from the item schema, not from the array schema itself.
            addExampleAndDefault(itemSchema, node);
        } else {
            if(schema.getType() == null){
                node.put("type", PROPERTY_STRING);
            }else {
                node.put("type", schema.getType());
            }
            addExampleAndDefault(schema, node);
        }

        // Leaving the branch here lets the same schema appear fully flattened again under a
        // sibling.
        processedSchemas.remove(schema);
        return node;
    }

    /**
     * The enum pick is written first, so an explicit default overwrites it. For example, enum [A,
     * B] with default B always ends with B. A boolean with neither default nor enum gets false.
     */
    private static void addExampleAndDefault(Schema<?> schema, ObjectNode node) {
        if(schema.getEnum() != null) {
            List<?> enumValues = schema.getEnum();
            if(!enumValues.isEmpty()){
                Object randomEnumValue = enumValues.get(RANDOM.nextInt(enumValues.size()));
                node.putPOJO(PROPERTY_DEFAULT, randomEnumValue);
            }
        }

        if (schema.getExample() != null) {
            node.putPOJO("example", schema.getExample());
        }
        if (schema.getDefault() != null) {
            node.putPOJO(PROPERTY_DEFAULT, schema.getDefault());
        } else if ("boolean".equals(schema.getType())) {
            node.putPOJO(PROPERTY_DEFAULT, false); 
        }
    }
}
