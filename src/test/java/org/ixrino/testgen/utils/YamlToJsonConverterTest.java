/*
 * Checks that convertYamlToJson throws a RuntimeException for a .txt file even though its content
 * is YAML, so the file name alone decides.
 */
package org.ixrino.testgen.utils;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlToJsonConverterTest {

    @Test
    void rejectsAFileNamedNeitherYamlNorYml(@TempDir Path tempDir) throws Exception {
        Path spec = Files.writeString(tempDir.resolve("spec.txt"), "openapi: 3.0.3\n");

        assertThrows(RuntimeException.class, () -> new YamlToJsonConverter().convertYamlToJson(spec.toString()));
    }
}
