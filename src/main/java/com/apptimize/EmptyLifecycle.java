package com.apptimize;

public class EmptyLifecycle extends LifecycleBase {
    @Override // com.apptimize.LifecycleBase
    public void onStart() {
    }

    @Override // com.apptimize.LifecycleBase
    public void onStop() {
    }
}
