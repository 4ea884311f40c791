/*
 * The types ErrorReporter stores and counts. ERROR_DETAILS tags reports made from a code and
 * details.
 */
package com.apptimize;

/**
 * Internal events that the SDK records about itself.
 */
public enum EventType {
    INVALID_VARIABLE,
    CONFIG_LOADED,
    BLOCK_STATUS,
    EMPTY_REQUEST_BODY,
    CUSTOM_DEBUG_CERTIFICATE,
    VARIANT_CHANGE,
    JSON_ERROR,
    PARSE_ERROR,
    SAVE_ERROR,
    ERROR_DETAILS
}
