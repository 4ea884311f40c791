package com.apptimize;

import java.util.Map;

public abstract class ConfigBuilder<T extends ConfigBuilder<T>> extends BaseBuilder<T, Result> {
    String configName;

    Map<String, Object> params;

    CustomEventKey policy;

    public ConfigBuilder(BuilderClient builderClient) {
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
    public Result build() {
        return new Result(this);
    }
}
