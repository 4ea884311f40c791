package com.apptimize;

class NoOpTask extends Callback {
    final ImageStore flags;

    NoOpTask(ImageStore flags) {
        this.flags = flags;
    }

    @Override
    public void run() {
    }
}
