/*
 * Coordinates experiment traffic between this app's processes over Android Messengers.
 * getMessenger lazily builds the local endpoint: an IncomingMessageHandler on a
 * BrokerHandlerThread looper. Registering processes get an acknowledgement, then either a pause
 * notice or every cached bundle, and their pid and reply Messenger are recorded. Value messages
 * from other processes are replayed against the registry's channel, and a differing result is
 * reported as a variant change. Cache updates are fanned out and kept for later registrants. A
 * first-come active role, together with the set of other registered processes, sets the local
 * worker's flags.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"PrimitiveArrayArgumentToVariableArgMethod", "SynchronizeOnNonFinalField", "SynchronizeOnThis"})
class ProcessMessageBroker extends MessageHandlerBase {
    static final String TAG = ProcessMessageBroker.class.getSimpleName();
    // Filled once by the static block, and every bundle key and log message below is picked by a
    // fixed index, so reordering entries changes which key each sender and reader uses.
    private static final String[] STRINGS = new String[14];

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    private final ExperimentRegistry registry;
    private final Context context;
    private final ErrorReporter errorReporter;
    private final int myPid;

    // Written together with messengers in handleRegister; pruning walks this set and removes the
    // matching messenger, so a pid absent here is never pruned.
    private Set<Integer> registeredPids = new HashSet<>();
    private Map<Integer, Messenger> messengers = new HashMap<>();
    // Keyed by action tag followed by pid; a later update with the same key replaces the earlier
    // bundle, and every stored bundle is replayed to each new registrant that is not paused.
    private Map<String, Bundle> cachedBundles = new HashMap<>();
    private Messenger messenger = null;
    private BrokerHandlerThread looperThread;
    private boolean paused = false;

    // Per channel or key, the pids seen evaluating it since broadcastValue last cleared that
    // entry.
    private Map<String, Set<Integer>> keyToPids = new HashMap<>();

    // Zero means no process holds the active role.
    private int activePid = 0;

    private Worker worker;

    public ProcessMessageBroker(ExperimentRegistry registry, Context context, ErrorReporter errorReporter) {
        this.registry = registry;
        this.context = context;
        this.errorReporter = errorReporter;

        myPid = android.os.Process.myPid();
    }

    // The worker of this process: mirroring is on while other processes are registered, and it is
    // enabled while no other process holds the active role.
    void setWorker(Worker worker) {
        this.worker = worker;
        updateWorker();
    }

    private void updateWorker() {
        if (worker != null) {
            // Copies the key set so that removing our own pid does not alter messengers; e.g. keys
            // {myPid, 123} give {123}, so the worker is available.
            Set<Integer> others = new HashSet<>(messengers.keySet());
            others.remove(myPid);
            worker.setAvailable(!others.isEmpty());
            worker.setEnabled(activePid == 0 || activePid == myPid);
        }
    }

    // XORs each character with a repeating five-value mask.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 49;
                    break;
                case 1:
                    mask = 79;
                    break;
                case 2:
                    mask = 61;
                    break;
                case 3:
                    mask = 121;
                    break;
                default:
                    mask = 33;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override
    public Messenger getMessenger() {
        // The first call starts the looper thread; later calls return the same Messenger.
        if (messenger == null) {
            looperThread = BrokerHandlerThread.create();
            messenger = new Messenger(new IncomingMessageHandler(this, looperThread.getLooper()));
        }
        return messenger;
    }

    private Set<Integer> getPidsFor(String key) {
        // Creates an empty set on first lookup so callers can add or clear without null checks;
        // entries are never removed from the map.
        if (!keyToPids.containsKey(key)) {
            keyToPids.put(key, new HashSet<Integer>());
        }
        return keyToPids.get(key);
    }

    private void sendWithRetry(Messenger replyTo, Message msg) {
        // At most three sends: only a transaction-too-large failure waits 30 ms and retries, other
        // RemoteExceptions are logged and the message is dropped, and a third too-large failure
        // ends the loop with no log.
        for (int attempt = 0, maxAttempts = 3; attempt < maxAttempts; attempt++) {
            boolean retry = false;
            try {
                replyTo.send(msg);
            } catch (RemoteException remoteException) {
                // The version guard limits the class check to API levels where that exception type
                // exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && ExceptionClasses.transactionTooLargeClass.isAssignableFrom(remoteException.getClass())) {
                    retry = true;
                    // transaction too large; wait briefly and retry.
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        // retry anyway
                    }
                } else {
                    Logger.warn(TAG, STRINGS[4], remoteException);
                }
            }
            if (!retry) { break; }
        }
    }

    public void handleRegister(Message request) {
        final int remotePid = request.getData().getInt(STRINGS[5]);
        registeredPids.add(remotePid);
        messengers.put(remotePid, request.replyTo);
        updateWorker();
        {
            Message responseMessage = Message.obtain();
            responseMessage.what = IncomingMessageHandler.REGISTER;
            sendWithRetry(request.replyTo, responseMessage);
        }
        // A paused registrant gets only PAUSE after the acknowledgement, and no cached bundles.
        if (paused) {
            Message responseMessage = Message.obtain();
            responseMessage.what = IncomingMessageHandler.PAUSE;
            sendWithRetry(request.replyTo, responseMessage);
            return;
        }
        for (Map.Entry<String, Bundle> item : cachedBundles.entrySet()) {
            Message cacheUpdate = Message.obtain();
            cacheUpdate.what = IncomingMessageHandler.CACHE_UPDATE;
            cacheUpdate.setData(item.getValue());
            sendWithRetry(request.replyTo, cacheUpdate);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleValue(Message msg) {
        Bundle data = msg.getData();

        final String channel = data.getString(STRINGS[9]);
        final String method = data.getString(STRINGS[10]);
        final long expectedResult = data.getLong(STRINGS[8]);
        final Object[] args = (Object[]) data.getSerializable(STRINGS[6]);

        final ProcessChannel experiment = registry.getExperiment(channel);

        final int fromPid = data.getInt(STRINGS[11]);

        getPidsFor(channel).add(fromPid);

        if (fromPid == myPid) {
            // early out because we don't care about the out value
        } else {
            //we only care about value of received event to determine if we need to track it.
            long outValue = experiment.replay(method, args);

            // Reports only while the sender is the sole known pid; e.g. empty set, sender 200
            // added gives size 1, replay 5 versus expected 3 is reported and myPid is added, so
            // further mismatches on that channel stay silent until broadcastValue clears it.
            if (getPidsFor(channel).size() == 1 && expectedResult != outValue) {
                getPidsFor(channel).add(myPid); // mark our own pid as well

                Logger.info(TAG, String.format(STRINGS[7], method, channel, Arrays.toString(args), expectedResult, outValue));
                errorReporter.record(EventType.VARIANT_CHANGE, new VariantChangeMap(this, channel, method, args, expectedResult, outValue));
            }
        }

        //flush any events setup by this received eval
        experiment.getStore().flush();
    }

    @Override
    public void handleCacheUpdate(Message msg) {
        // Forwards a copy rather than the message currently being handled.
        Message messageCache = Message.obtain(msg);
        messageCache.what = IncomingMessageHandler.CACHE_UPDATE;
        // Pruning first keeps dead processes' messengers out of the fan-out.
        pruneDeadProcesses();
        for (Map.Entry<Integer, Messenger> item : messengers.entrySet()) {
            sendWithRetry(item.getValue(), messageCache);
        }

        Bundle data = msg.getData();
        String pid = data.getString(STRINGS[2]);
        String actionTypeTag = data.getString(STRINGS[3]);
        // Concatenation turns a null tag or pid into the text null; e.g. tag A and pid 12 give key
        // A12.
        cachedBundles.put(actionTypeTag + "" + pid, data);
    }

    // arg1 carries the requesting pid; the role is granted when free or already held by that pid,
    // e.g. activePid 0 and request 300 grant it, then a request from 301 is answered with arg1 0.
    final void handleActivate(Message request) {
        Message ackMessage = Message.obtain();
        ackMessage.what = IncomingMessageHandler.ACTIVATE;
        ackMessage.arg1 = 0; // not granted
        if (activePid == request.arg1 || activePid == 0) {
            activePid = request.arg1;
            ackMessage.arg1 = 1; // granted
        }
        sendWithRetry(request.replyTo, ackMessage);
        updateWorker();
    }

    final void handleDeactivate(Message request) {
        // Only the current holder can release the role; requests from other pids leave it
        // unchanged.
        if (activePid == request.arg1) {
            activePid = 0;
        }
        updateWorker();
    }

    final void pauseAll() {
        // Nothing in this class clears paused, so later registrants keep receiving PAUSE from
        // handleRegister.
        if (!paused) {
            paused = true;
            Message message = Message.obtain();
            message.what = IncomingMessageHandler.PAUSE;

            for (Map.Entry<Integer, Messenger> item : messengers.entrySet()) {
                sendWithRetry(item.getValue(), message);
            }
        }
    }

    private void pruneDeadProcesses() {
        // If the manager or its process list is null, pruning is skipped entirely and every
        // registration is kept.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(STRINGS[0]);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = activityManager != null ? activityManager.getRunningAppProcesses() : null;
        if (runningAppProcessInfos == null) {
            Logger.info(TAG, STRINGS[1]);
            return;
        }
        Set<Integer> runningProcesses = new HashSet<>();

        for (ActivityManager.RunningAppProcessInfo runningProcessInfo : runningAppProcessInfos) {
            runningProcesses.add(runningProcessInfo.pid);
        }

        Iterator<Integer> itr = registeredPids.iterator();
        while (itr.hasNext()) {
            Integer pid = itr.next();
            if (!runningProcesses.contains(pid)) {
                itr.remove();
                messengers.remove(pid);
            }
        }
        updateWorker();
    }

    // True only when pid is the one and only process recorded for key.
    private boolean isSolePid(int pid, String key) {
        return getPidsFor(key).size() == 1 && getPidsFor(key).contains(pid);
    }

    @Override
    public void broadcastValue(String key, long expectedResult) {
        // Sends VALUE to every other messenger except a process that is already the sole known pid
        // for the key, then forgets all pids for it; e.g. set {400} skips 400 and messages the
        // rest.
        pruneDeadProcesses();
        Bundle data = new Bundle();
        data.putString(STRINGS[12], key);
        data.putLong(STRINGS[13], expectedResult);

        Message msg = Message.obtain();
        msg.what = IncomingMessageHandler.VALUE;
        msg.setData(data);

        for (Map.Entry<Integer, Messenger> item : messengers.entrySet()) {
            //don't message ourselves, or pids we already know its dirty/changed/modified variant
            if (item.getKey().equals(myPid)) {
                continue;
            }

            if (isSolePid(item.getKey(), key)) {
                continue;
            }

            sendWithRetry(item.getValue(), msg);
        }

        //reset our view of who knows the value.
        getPidsFor(key).clear();
    }

    @Override
    public void broadcast(String channel, String method, long expectedResult, Object[] args) {
        Bundle data = new Bundle();
        data.putString(STRINGS[9], channel);
        data.putString(STRINGS[10], method);
        data.putLong(STRINGS[8], expectedResult);
        data.putSerializable(STRINGS[6], args);
        // Receivers read this pid in handleValue to skip replay of their own broadcasts and to
        // track who evaluated the channel.
        data.putInt(STRINGS[11], myPid);

        for (Map.Entry<Integer, Messenger> item : messengers.entrySet()) {
            if (item.getKey().equals(myPid)) {
                continue;
            }
            // A fresh Message is obtained per recipient, while all of them share the same data
            // bundle.
            Message msg = Message.obtain();
            msg.what = IncomingMessageHandler.VALUE;
            msg.setData(data);
            sendWithRetry(item.getValue(), msg);
        }
    }
}
