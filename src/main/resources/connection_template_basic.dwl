%dw 2.5
/**
 * Helper module copied by testgen to test/dw/utils/ConnectionOperations.dwl: the basic
 * authentication connection that every generated request hands to its operation. The base URI,
 * username and password are read at test time from the environment variables
 * CONNECTOR_BASE_URI, CONNECTOR_USERNAME and CONNECTOR_PASSWORD.
 */
import envVar from dw::System

var connection = {
    baseUri: envVar("CONNECTOR_BASE_URI"),
    authentication: {
        kind: "basic",
        username: envVar("CONNECTOR_USERNAME"),
        password: envVar("CONNECTOR_PASSWORD")
    }
}
