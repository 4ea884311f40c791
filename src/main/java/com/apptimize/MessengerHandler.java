package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class MessengerHandler extends MessageHandlerBase {
    private Messenger messenger = null;

    public MessengerHandler() {
    }

    @Override
    public Messenger getMessenger() {
        if (this.messenger == null)
            this.messenger = new Messenger(new Handler());

        return this.messenger;
    }

    @Override
    public void onEvent(String s, long t) {}

    @Override
    public void onReply(Message m) {}

    @Override
    public void sendMessage(Message m) {}


}
