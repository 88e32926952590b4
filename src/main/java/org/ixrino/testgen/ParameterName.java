/*
 * Parameter locations, lowercase so their names match the spec's input keys.
 */
package org.ixrino.testgen;

public enum ParameterName {
    query, header, cookie, body, path
}
