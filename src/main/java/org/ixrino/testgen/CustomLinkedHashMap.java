package org.ixrino.testgen;

import java.util.LinkedHashMap;
import java.util.StringJoiner;

/**
 * A LinkedHashMap whose toString is a DataWeave object literal, e.g. {id: 1, name: "x"}, in
 * insertion order, so that it can be written straight into generated DataWeave code.
 */
public class CustomLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(", ", "{", "}");
        forEach((key, value) -> joiner.add(key + ": " + value));
        return joiner.toString();
    }
}
