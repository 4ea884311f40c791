/*
 * Parses stored text as a Long; malformed text throws NumberFormatException, which
 * PersistentStore.loadValue catches and logs.
 */
package com.apptimize;

/**
 * A stored number.
 */
class LongStorageKey implements StorageKey<Long> {
    @Override
    public Long parse(String value) {
        return Long.valueOf(value);
    }
}
