/*
 * Two hooks on a config, one before loading and one before evaluation, each given the continuation
 * to run.
 */
package com.apptimize;

/**
 * A step that a config goes through before it is loaded (prepare) or evaluated (process);
 * each step runs next when it is done, possibly later.
 */
public interface Processor {
    void prepare(BaseConfig config, Callback next);

    void process(BaseConfig config, Callback next);
}
