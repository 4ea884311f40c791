/*
 * Fixes the self type so the inherited setters return this concrete builder.
 */
package com.apptimize;

class ParticipationEventBuilderImpl extends ParticipationEventBuilder<ParticipationEventBuilderImpl> {
    protected ParticipationEventBuilderImpl(StoredEventType type) {
        super(type);
    }

    @Override
    protected ParticipationEventBuilderImpl self() {
        return this;
    }
}
