%dw 2.5
/**
 * Helper module copied by testgen to test/dw/utils/RandomHelper.dwl. Generated requests call
 * these functions for their sample values.
 */

var ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

/**
 * A random string of length letters and digits.
 */
fun randomString(length: Number): String =
    if (length <= 0) ""
    else ((1 to length) map ((i) -> ALPHANUMERIC[randomInt(sizeOf(ALPHANUMERIC))])) joinBy ""

/**
 * A random whole number from min to max, both included.
 */
fun randomIntInRange(min: Number, max: Number): Number = min + randomInt(max - min + 1)

fun randomBoolean(): Boolean = random() < 0.5
