package com.apptimize;

class ParticipationEventBuilderImpl extends ParticipationEventBuilder<ParticipationEventBuilderImpl> {
    protected ParticipationEventBuilderImpl(StoredEventType config) {
        super(config);
    }

    @Override // com.apptimize.BaseBuilder
    protected ParticipationEventBuilderImpl self() {
        return this;
    }
}
