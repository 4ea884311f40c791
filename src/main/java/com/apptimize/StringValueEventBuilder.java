/*
 * Holds the single string of a StringValueEvent. setNextId stores it and returns the concrete
 * builder through self(), so calls chain, and the event reads the string back through valueOf.
 */
package com.apptimize;

/**
 * Builder of a StringValueEvent: the common fields plus one string value.
 */
public abstract class StringValueEventBuilder<T extends StringValueEventBuilder<T>> extends BaseBuilder<T, StringValueEvent> {
    private String value;

    public StringValueEventBuilder(StoredEventType type) {
        super(type);
    }

    public T setNextId(String value) {
        this.value = value;
        return self();
    }

    static String valueOf(StringValueEventBuilder<?> builder) {
        return builder.value;
    }

    @Override
    public StringValueEvent build() {
        return new StringValueEvent(this);
    }
}
