/*
 * Concrete builder that fixes T to itself, so the inherited setters return this class.
 */
package com.apptimize;

class ListedEntriesEventBuilderImpl extends ListedEntriesEventBuilder<ListedEntriesEventBuilderImpl> {
    protected ListedEntriesEventBuilderImpl(StoredEventType type) {
        super(type);
    }

    @Override
    protected ListedEntriesEventBuilderImpl self() {
        return this;
    }
}
