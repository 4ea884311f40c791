/*
 * When another process binds, onBind walks from the global manager to its platform and then to
 * that platform's handler, and returns the binder of that handler's Messenger. If the manager, the
 * platform or the handler is null, it logs the intent as a warning and returns null, so the bind
 * delivers no binder.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The bound Service through which the app's processes find one another: it hands out the Messenger of
 * this process's broker (the registry's handler), with which the other processes register.
 */
public class MessengerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        ApptimizeManager manager = Apptimize.getManager();
        if (manager == null || manager.getPlatform() == null || manager.getPlatform().getHandler() == null) {
            Logger.warn(ExperimentRegistry.TAG, String.valueOf(intent));
            return null;
        }
        return manager.getPlatform().getHandler().getMessenger().getBinder();
    }
}
