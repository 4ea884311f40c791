/*
 * A Handler on the given looper that routes each cross-process Message by its what code to the
 * matching ProcessMessageBroker method. PAUSE needs no payload and calls pauseAll, while codes
 * outside 1 to 6 fall through to the default Handler.handleMessage.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hands the messages other processes send to the broker, by their code.
 */
class IncomingMessageHandler extends Handler {
    /**
     * Message codes; senders must use these same values, since dispatch switches on msg.what.
     */
    static final int VALUE = 1;
    static final int CACHE_UPDATE = 2;
    static final int ACTIVATE = 3;
    static final int REGISTER = 4;
    static final int PAUSE = 5;
    static final int DEACTIVATE = 6;

    private final ProcessMessageBroker broker;

    IncomingMessageHandler(ProcessMessageBroker broker, Looper looper) {
        super(looper);
        this.broker = broker;
    }

    // Each message is handled guarded: a failure is logged under the broker's tag and the thread goes on.
    @Override
    public void handleMessage(final Message msg) {
        ActionRunner.run(ProcessMessageBroker.TAG, new Runnable() {
            @Override
            public void run() {
                dispatch(msg);
            }
        });
    }

    private void dispatch(Message msg) {
        switch (msg.what) {
            case VALUE:
                broker.handleValue(msg);
                break;
            case CACHE_UPDATE:
                broker.handleCacheUpdate(msg);
                break;
            case ACTIVATE:
                broker.handleActivate(msg);
                break;
            case REGISTER:
                broker.handleRegister(msg);
                break;
            case PAUSE:
                broker.pauseAll();
                break;
            case DEACTIVATE:
                broker.handleDeactivate(msg);
                break;
            // For example, a message with what = 7 matches no case and reaches Handler's own
            // handleMessage.
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
