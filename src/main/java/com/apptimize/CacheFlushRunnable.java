package com.apptimize;

class CacheFlushRunnable extends Callback
{
    final ConfigStore2 store;

    CacheFlushRunnable(ConfigStore2 store)
    {
        this.store = store;
    }

    @Override
    public void run()
    {
        store.commit();
    }
}
