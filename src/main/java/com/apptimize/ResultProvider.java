/*
 * Abstract supplier whose subclasses hand back one value of type T from get().
 */
package com.apptimize;

/**
 * Hands back a result computed on the SDK's dispatcher.
 */
abstract class ResultProvider<T> {
    public abstract T get();
}
