package com.apptimize;

class ListedEntriesEventBuilderImpl extends ListedEntriesEventBuilder<ListedEntriesEventBuilderImpl> {
    protected ListedEntriesEventBuilderImpl(StoredEventType config) {
        super(config);
    }

    @Override // com.apptimize.BaseBuilder
    protected ListedEntriesEventBuilderImpl self() {
        return this;
    }
}
