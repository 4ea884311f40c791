package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class BaseBuilder<T extends BaseBuilder<T, E>, E extends BaseEvent> implements Serializable {
    private static final long serialVersionUID = 0;
    private final BuilderClient config;
    private String name;
    private Map<String, Object> params;
    private long connectTimeout;
    private long readTimeout;
    private long startTime;
    private long endTime;
    private long maxAge;

    protected abstract T self();

    public BaseBuilder(BuilderClient config) {
        this.config = config;
    }

    public BuilderClient getConfig() {
        return this.config;
    }

    public T setName(String name) {
        this.name = name;
        return self();
    }

    public T setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
        return self();
    }

    public T setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
        return self();
    }

    public T setStartTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    public T setEndTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    public T setMaxAge(long maxAge) {
        this.maxAge = maxAge;
        return self();
    }

    public T setParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    public Map<String, Object> getParams() {
        return this.params;
    }

    public abstract E build();

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }
}
