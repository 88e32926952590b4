/*
 * Generates test metadata from small inline OpenAPI JSON specs and checks how the request body is
 * flattened and that a cookie parameter aborts generation.
 */
package org.ixrino.testgen.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenApiMetadataGeneratorTest {

    @TempDir
    Path tempDir;

    @Test
    void flattensTheRequestBodyOfAJsonSpec() throws Exception {
        // The body covers a $ref, a string array, an enum and a nested object whose two properties
        // have identical schemas.
        Path spec = writeSpec("""
                "requestBody": {"content": {"application/json": {"schema": {"type": "object", "properties": {
                    "owner": {"$ref": "#/components/schemas/Owner"},
                    "tags": {"type": "array", "items": {"type": "string"}},
                    "size": {"type": "string", "enum": ["S", "M"]},
                    "box": {"type": "object", "properties": {
                        "width": {"type": "integer", "example": 3}, "height": {"type": "integer", "example": 3}}}
                }}}}},
                """, "");
        // The meta folder does not exist before the run, so the run has to create it.
        Path metadata = tempDir.resolve("meta/project-meta-test.json");

        OpenApiMetadataGenerator.generateTestMetadata(spec.toString(), metadata.toString());

        // JSON Pointer escapes the slash of /pets as ~1, and the method appears as the upper-case
        // key POST.
        JsonNode operation = new ObjectMapper().readTree(metadata.toFile()).at("/~1pets/POST");
        assertEquals("createPet", operation.get("operationId").asText());
        JsonNode body = operation.at("/parameters/input/body");
        // The $ref to Owner is replaced by the Owner schema itself, so its properties appear
        // inline.
        assertEquals("object", body.at("/owner/type").asText());
        assertEquals("string", body.at("/owner/properties/name/type").asText());
        // Owner's vip has no default in the spec, so the false default comes from the generator.
        assertTrue(body.at("/owner/properties/vip/default").isBoolean());
        assertEquals(false, body.at("/owner/properties/vip/default").asBoolean());
        assertEquals("string", body.at("/tags/items/type").asText());
        // Either enum value is accepted, so the test does not depend on which one is picked.
        assertTrue(List.of("S", "M").contains(body.at("/size/default").asText()));
        // Equal sibling schemas are each flattened in full.
        assertEquals("integer", body.at("/box/properties/height/type").asText());
        assertEquals(3, body.at("/box/properties/height/example").asInt());
    }

    @Test
    void aCookieParameterStopsGeneration() throws Exception {
        Path spec = writeSpec("", """
                "parameters": [{"name": "session", "in": "cookie", "schema": {"type": "string"}}],
                """);

        assertThrows(IllegalStateException.class, () -> OpenApiMetadataGenerator.generateTestMetadata(
                spec.toString(), tempDir.resolve("project-meta-test.json").toString()));
    }

    /**
     * Splices the two fragments between operationId and responses, so each non-empty fragment must
     * end with a comma; the Owner schema in components is what the $ref points to.
     */
    private Path writeSpec(String requestBody, String parameters) throws Exception {
        return Files.writeString(tempDir.resolve("spec.json"), """
                {"openapi": "3.0.3", "info": {"title": "t", "version": "1"},
                 "paths": {"/pets": {"post": {"operationId": "createPet", %s %s
                     "responses": {"201": {"description": "created"}}}}},
                 "components": {"schemas": {"Owner": {"type": "object", "properties": {
                     "name": {"type": "string"}, "vip": {"type": "boolean"}}}}}}
                """.formatted(requestBody, parameters));
    }
}
