/*
 * Holds the common fields of a stored event under construction, namely type, user id, parameters,
 * sequence and several time values, behind fluent setters that return the concrete subclass
 * through self(). Subclasses supply self() and build(). The static accessors at the end let
 * package code read the fields of any builder. The class is Serializable with a fixed
 * serialVersionUID.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * The self-referencing T lets each setter return the subclass type, so a chain keeps the
 * subclass's own methods available.
 */
public abstract class BaseBuilder<T extends BaseBuilder<T, E>, E extends BaseEvent> implements Serializable {
    private static final long serialVersionUID = 0;
    /**
     * Set once in the constructor; the other fields stay null or 0 until their setters are called.
     */
    private final StoredEventType type;
    private String userId;
    private Map<String, Object> params;
    private long sequence;
    private long readTimeout;
    private long startTime;
    private long clockTime;
    private long adjustedTime;

    protected abstract T self();

    public BaseBuilder(StoredEventType type) {
        this.type = type;
    }

    public StoredEventType getType() {
        return this.type;
    }

    public T assignId(String userId) {
        this.userId = userId;
        return self();
    }

    public T setSequence(long sequence) {
        this.sequence = sequence;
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

    public T setClockTime(long clockTime) {
        this.clockTime = clockTime;
        return self();
    }

    public T setAdjustedTime(long adjustedTime) {
        this.adjustedTime = adjustedTime;
        return self();
    }

    public T setParams(Map<String, Object> params) {
        // Stored by reference without copying, so later changes made by the caller show through
        // getParams.
        this.params = params;
        return self();
    }

    public Map<String, Object> getParams() {
        return paramsOf(this);
    }

    public abstract E build();

    public long getTime() {
        // getTime returns startTime. readTimeout, sequence and adjustedTime have no instance
        // getter and are read through the static accessors.
        return this.startTime;
    }

    public long getClockTime() {
        return this.clockTime;
    }

    public CustomEventKey getKind() {
        // Subclasses may override this; the base builder reports INTERNAL.
        return CustomEventKey.INTERNAL;
    }

    static StoredEventType typeOf(BaseBuilder<?, ?> builder) {
        return builder.type;
    }

    static String userIdOf(BaseBuilder<?, ?> builder) {
        return builder.userId;
    }

    static long sequenceOf(BaseBuilder<?, ?> builder) {
        return builder.sequence;
    }

    static long readTimeoutOf(BaseBuilder<?, ?> builder) {
        return builder.readTimeout;
    }

    static long startTimeOf(BaseBuilder<?, ?> builder) {
        return builder.startTime;
    }

    static long clockTimeOf(BaseBuilder<?, ?> builder) {
        return builder.clockTime;
    }

    static long adjustedTimeOf(BaseBuilder<?, ?> builder) {
        return builder.adjustedTime;
    }

    static Map<String, Object> paramsOf(BaseBuilder<?, ?> builder) {
        // A null params field yields an empty immutable map, so getParams never returns null.
        return builder.params != null ? builder.params : Collections.<String, Object>emptyMap();
    }
}
