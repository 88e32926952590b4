/*
 * Converts a YAML file to JSON written beside it, swapping the extension and returning the new
 * file's path.
 */
package org.ixrino.testgen.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlToJsonConverter {

    public String convertYamlToJson(String yamlFilePath) throws IOException {
        // Read the YAML file
        Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
        Map<String, Object> yamlMap;
        try (FileInputStream inputStream = new FileInputStream(yamlFilePath)) {
            yamlMap = yaml.load(inputStream);
        }

        // Convert the YAML to JSON
        ObjectMapper jsonWriter = new ObjectMapper();
        JsonNode jsonNode = jsonWriter.valueToTree(yamlMap);

        // Write JSON to a file
        String jsonFilePath ;
        // The suffix check has no dot, so "spec.yaml" becomes "spec.json" and "specyaml" becomes
        // "specjson". Any other ending throws.
        if(yamlFilePath.endsWith("yaml")){
            jsonFilePath = yamlFilePath.substring(0, yamlFilePath.length() - "yaml".length()) + "json";
        } else if(yamlFilePath.endsWith("yml")){
            jsonFilePath = yamlFilePath.substring(0, yamlFilePath.length() - "yml".length()) + "json";
        }else{
            throw new RuntimeException("File doesn't end with .yaml or .yml");
        }
        jsonWriter.writeValue(new File(jsonFilePath), jsonNode);
        System.out.printf("Json file written at : %s%n", jsonFilePath);
        return jsonFilePath;
    }
}
