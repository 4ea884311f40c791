/*
 * Reads an int variable through a task posted to EventDispatcher, falling back to a default.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntVariableFetcher extends ResultProvider<Integer> {

    final int defaultValue;
    final String varName;
    final ApptimizeOptions options;

    @Override
    public Integer get() {
        // Seeded with defaultValue, so get returns it unless the posted task stores another value
        // before the read below.
        final AtomicInteger ret = new AtomicInteger(this.defaultValue);
        EventDispatcher.postTask(new VariableReadTask(this, ret));

        return ret.get();
    }

    IntVariableFetcher(int defaultValue, String varName, ApptimizeOptions options) {

        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;

    }
}
