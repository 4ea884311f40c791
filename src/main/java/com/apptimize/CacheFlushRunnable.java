/*
 * Task that commits the persistent store when run, so the flush can be scheduled later.
 */
package com.apptimize;

class CacheFlushRunnable extends Callback
{
    final PersistentStore store;

    CacheFlushRunnable(PersistentStore store)
    {
        this.store = store;
    }

    @Override
    public void run()
    {
        store.commit();
    }
}
