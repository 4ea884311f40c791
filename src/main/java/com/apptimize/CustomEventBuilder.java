package com.apptimize;

import java.util.Map;

public abstract class CustomEventBuilder<T extends CustomEventBuilder<T>> extends BaseBuilder<T, CustomEvent> {
    String configName;

    Map<String, Object> params;

    CustomEventKey policy;

    public CustomEventBuilder(StoredEventType builderClient) {
        super(builderClient);
    }

    public T setName2(String name) {
        this.configName = name;

        return self();
    }

    public T setPolicy(CustomEventKey policy) {
        this.policy = policy;

        return self();
    }

    public T setParams2(Map<String, Object> params) {
        this.params = params;

        return self();
    }

    @Override
    public CustomEventKey getKind() {
        return policy;
    }

    @Override
    public CustomEvent build() {
        return new CustomEvent(this);
    }
}
