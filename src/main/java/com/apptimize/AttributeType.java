/*
 * Declaration order matters: getAll combines the types in this order, with later ones winning a
 * shared key, and toJson writes them in this order.
 */
package com.apptimize;

/**
 * The categories under which attributes and event properties are stored.
 */
public enum AttributeType {
    DEFAULT,
    INITIAL,
    INSTALL,
    PER_USER,
    USER_IDENTITY,
    USER_DATA,
    USER_PROFILE,
    USER_CUSTOM,
    STORED,
    RECENT
}
