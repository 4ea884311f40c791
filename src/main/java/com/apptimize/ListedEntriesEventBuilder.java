/*
 * Generic fluent builder for ListedEntriesEvent. The self type T lets each setter return the
 * concrete subclass, build passes this builder to the event's constructor, and the static
 * accessors expose the private fields to code in the package.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builder of a ListedEntriesEvent: the common fields plus a count, a set of ids and a list of entries.
 */
public abstract class ListedEntriesEventBuilder<T extends ListedEntriesEventBuilder<T>> extends BaseBuilder<T, ListedEntriesEvent> {
    private int count;
    private Collection<Long> ids = new ArrayList<>();
    private Collection<TestEntry> entries = new ArrayList<>();

    public ListedEntriesEventBuilder(StoredEventType type) {
        super(type);
    }

    public T setCount(int count) {
        this.count = count;
        return self();
    }

    public T setIds(Collection<Long> ids) {
        // Null resets to a fresh empty list, so ids and entries are never null when build runs; a
        // non-null collection is kept as given.
        this.ids = ids != null ? ids : new ArrayList<Long>();
        return self();
    }

    public T setEntries(Collection<TestEntry> entries) {
        this.entries = entries != null ? entries : new ArrayList<TestEntry>();
        return self();
    }

    static int countOf(ListedEntriesEventBuilder<?> builder) {
        return builder.count;
    }

    static Collection<Long> idsOf(ListedEntriesEventBuilder<?> builder) {
        return builder.ids;
    }

    static Collection<TestEntry> entriesOf(ListedEntriesEventBuilder<?> builder) {
        return builder.entries;
    }

    @Override
    public ListedEntriesEvent build() {
        return new ListedEntriesEvent(this);
    }
}
