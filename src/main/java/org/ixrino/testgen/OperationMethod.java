/*
 * The five HTTP methods the generator recognises as operations in the spec.
 */
package org.ixrino.testgen;

public enum OperationMethod {
    GET, POST, PUT, DELETE, PATCH
}
