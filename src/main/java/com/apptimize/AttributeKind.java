/*
 * Each kind lists attribute types in the order AttributeStore.getFor combines them, so a later
 * type wins a shared key: a key set under both PER_USER and USER_CUSTOM reads as the USER_CUSTOM
 * value.
 */
package com.apptimize;

/**
 * Groups of attribute types that are read together.
 */
public enum AttributeKind {
    USER(AttributeType.PER_USER, AttributeType.USER_IDENTITY, AttributeType.USER_DATA, AttributeType.USER_PROFILE,
            AttributeType.USER_CUSTOM),
    APP(AttributeType.DEFAULT, AttributeType.INITIAL, AttributeType.INSTALL),
    EVENT(AttributeType.STORED, AttributeType.RECENT);

    /**
     * The array is shared, not copied, so writing to it changes the kind for every caller.
     */
    final AttributeType[] types;

    AttributeKind(AttributeType... types) {
        this.types = types;
    }
}
