/*
 * fromString matches a wire name exactly and case-sensitively against the constant names. For
 * example, "EQUAL" gives EQUAL, while "equal", null or any other text gives UNKNOWN.
 */
package com.apptimize;

/**
 * The operator of a targeting rule; its wire name is the constant's name.
 */
enum Operator {
    EQUAL,
    NOT_EQUAL,
    REGEX,
    NOT_REGEX,
    GREATER,
    GREATER_OR_EQUAL,
    LESS,
    LESS_OR_EQUAL,
    IS,
    MATCHES,
    CONTAINS,
    NOT_CONTAINS,
    INTERSECTS,
    AND,
    OR,
    NOT,
    NONE,
    SOME,
    HAS_KEY,
    NOT_HAS_KEY,
    MISSING,
    PRESENT,
    KNOWN_OPERATOR,
    UNKNOWN_OPERATOR,
    UNKNOWN;

    /**
     * The operator with this wire name, or UNKNOWN when there is none.
     */
    static Operator fromString(String name) {
        for (Operator operator : values()) {
            if (operator.name().equals(name)) {
                return operator;
            }
        }
        return UNKNOWN;
    }
}
