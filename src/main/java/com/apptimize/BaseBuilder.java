package com.apptimize;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

public abstract class BaseBuilder<T extends BaseBuilder<T, E>, E extends BaseEvent> implements Serializable {
    private static final long serialVersionUID = 0;
    private final StoredEventType config;
    private String name;
    private Map<String, Object> params;
    private long connectTimeout;
    private long readTimeout;
    private long startTime;
    private long endTime;
    private long maxAge;

    protected abstract T self();

    public BaseBuilder(StoredEventType config) {
        this.config = config;
    }

    public StoredEventType getConfig() {
        return this.config;
    }

    public T assignId(String name) {
        this.name = name;
        return self();
    }

    public T setSequence(long connectTimeout) {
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

    public T setAdjustedTime(long maxAge) {
        this.maxAge = maxAge;
        return self();
    }

    public T setParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    public Map<String, Object> getParams() {
        return _access$700(this);
    }

    public abstract E build();

    public long getTime() {
        return this.startTime;
    }

    public long getClockTime() {
        return this.endTime;
    }

    public CustomEventKey getKind() {
        return CustomEventKey.INTERNAL;
    }

    static StoredEventType _access$000(BaseBuilder<?, ?> builder) {
        return builder.config;
    }

    static String _access$100(BaseBuilder<?, ?> builder) {
        return builder.name;
    }

    static long _access$200(BaseBuilder<?, ?> builder) {
        return builder.connectTimeout;
    }

    static long _access$300(BaseBuilder<?, ?> builder) {
        return builder.readTimeout;
    }

    static long _access$400(BaseBuilder<?, ?> builder) {
        return builder.startTime;
    }

    static long _access$500(BaseBuilder<?, ?> builder) {
        return builder.endTime;
    }

    static long _access$600(BaseBuilder<?, ?> builder) {
        return builder.maxAge;
    }

    static Map<String, Object> _access$700(BaseBuilder<?, ?> builder) {
        return builder.params != null ? builder.params : Collections.<String, Object>emptyMap();
    }
}
