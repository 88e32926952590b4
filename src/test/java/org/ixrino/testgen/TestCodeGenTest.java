/*
 * Runs the generator end to end on a copy of a stub connector project, then checks the files it
 * writes and the body, parameters and call order of the deeper test file. Copying keeps the stub
 * untouched, as the run writes JSON and metadata files into the project folder.
 */
package org.ixrino.testgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestCodeGenTest {

    @TempDir
    Path tempDir;

    @Test
    void mainWritesMetadataHelpersAndOneTestFilePerEndpointChain() throws Exception {
        Path project = tempDir.resolve("project");
        Path stub = Path.of("stubs/petstore-connector");
        // Files.walk lists each folder before its contents, and its first entry, the stub folder,
        // relativizes to an empty path, so that copy creates the project folder before anything
        // goes into it.
        try (Stream<Path> files = Files.walk(stub)) {
            for (Path source : files.toList()) {
                Files.copy(source, project.resolve(stub.relativize(source).toString()));
            }
        }
        Path target = tempDir.resolve("out");

        // Arguments are the project folder, the YAML spec inside it and the output folder.
        TestCodeGen.main(new String[] {project.toString(), project.resolve("petstore.yaml").toString(), target.toString()});

        assertTrue(Files.exists(project.resolve("petstore.json")));
        assertTrue(Files.exists(project.resolve(".linkweave/project-meta-test.json")));
        assertTrue(Files.exists(target.resolve("test/dw/utils/ConnectionOperations.dwl")));
        assertTrue(Files.exists(target.resolve("test/dw/utils/RandomHelper.dwl")));
        Path saas = target.resolve("test/dw/saas");
        assertEquals(List.of("pets/IT_pets_Test.dwl", "pets/petId/IT_pets__petId__Test.dwl"), testFiles(saas));

        String nested = Files.readString(saas.resolve("pets/petId/IT_pets__petId__Test.dwl"));
        assertTrue(nested.contains("import * from com::mulesoft::connectivity::petstore::operations::O_pets_post"));
        assertTrue(nested.contains("        tags: [randomString(10)],\n"));
        assertTrue(nested.contains("        owner: {\n            name: randomString(10),\n            vip: false,\n"));
        assertTrue(nested.contains("    uri: {\n        petId: randomIntInRange(1, 100),\n    },"));
        assertTrue(nested.contains("        \"X-Request-Id\": randomString(10),\n"));
        // indexOf gives -1 for a missing line, so this chain proves all three status checks exist
        // with POST before GET before DELETE; the file text is the failure message.
        int post = nested.indexOf("V_pets_post_response.value.status must equalTo(201)");
        int get = nested.indexOf("V_pets_get_response.value.status must equalTo(200)");
        int delete = nested.indexOf("V_pets__petId__delete_response.value.status must equalTo(200)");
        assertTrue(0 < post && post < get && get < delete, nested);
    }

    /**
     * Sorting makes the result independent of walk order, and try-with-resources closes the
     * directory handles the walk holds open.
     */
    private static List<String> testFiles(Path saas) throws IOException {
        try (Stream<Path> files = Files.walk(saas)) {
            return files.filter(Files::isRegularFile)
                    .map(file -> saas.relativize(file).toString())
                    .sorted()
                    .toList();
        }
    }
}
