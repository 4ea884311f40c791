/*
 * Reads an int dynamic variable on the dispatcher and stores it in ret. ret keeps its earlier
 * value when there is no manager or the lookup returns null.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dispatcher task: reads an int variable and puts its value into ret.
 */
final class VariableReadTask extends Callback {
    static final String TYPE = "int";

    final IntVariableFetcher fetcher;
    final AtomicInteger ret;

    VariableReadTask(IntVariableFetcher fetcher, AtomicInteger ret) {
        this.fetcher = fetcher;
        this.ret = ret;
    }

    @Override
    public void run() {
        ApptimizeManager manager = Apptimize.getManager();
        if (manager == null) {
            return;
        }
        // A new variable is built from the fetcher's name and default, typed int through TYPE,
        // with null as its last argument.
        Integer value = manager.getVariableValue(
                new ApptimizeVar<Integer>(fetcher.varName, TYPE, fetcher.defaultValue, null));
        if (value != null) {
            ret.set(value);
        }
    }
}
