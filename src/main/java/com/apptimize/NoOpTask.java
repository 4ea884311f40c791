package com.apptimize;

class NoOpTask extends Callback {
    final BuildFlags flags;

    NoOpTask(BuildFlags flags) {
        this.flags = flags;
    }

    @Override
    public void run() {
    }
}
