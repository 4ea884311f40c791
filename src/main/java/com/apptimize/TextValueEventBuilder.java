/*
 * Holds the single text value of a TextValueEvent. setPreviousId stores it and returns the
 * concrete builder through self(), so calls chain, and the event reads it back through valueOf.
 */
package com.apptimize;

/**
 * Builder of a TextValueEvent: the common fields plus one text value.
 */
public abstract class TextValueEventBuilder<T extends TextValueEventBuilder<T>> extends BaseBuilder<T, TextValueEvent> {
    private String value;

    public TextValueEventBuilder(StoredEventType type) {
        super(type);
    }

    public T setPreviousId(String value) {
        this.value = value;
        return self();
    }

    static String valueOf(TextValueEventBuilder<?> builder) {
        return builder.value;
    }

    @Override
    public TextValueEvent build() {
        return new TextValueEvent(this);
    }
}
