/*
 * Tests for the Messenger-based broker that setup exposes through the platform handler. A
 * HandlerThread plays the other process: its Messenger puts each reply's what and arg1 into a
 * queue. send carries the pid in arg1 and in the bundle, with replyTo set to the peer. expect
 * takes the replies in order and then requires 100 ms of silence. One test covers registration,
 * attribute changes, cache updates and pause; the other checks that the active role goes to one
 * process only.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The broker that setup joins to the registry, driven by the Messages another process would send. */
@RunWith(RobolectricTestRunner.class)
public class ProcessesBrokerTest {
    /**
     * Replies arrive on the peer thread while the test thread polls, hence a blocking queue.
     */
    private final BlockingQueue<int[]> replies = new LinkedBlockingQueue<>();
    private HandlerThread peerThread;
    private Messenger peer;
    private Messenger broker;
    private ApptimizeManager sdk;

    @Before
    public void setUp() {
        sdk = Apptimize.setup(RuntimeEnvironment.getApplication(), "key", null, null);
        broker = sdk.getPlatform().getHandler().getMessenger();
        peerThread = new HandlerThread("peer");
        peerThread.start();
        peer = new Messenger(new Handler(peerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(new int[]{msg.what, msg.arg1});
            }
        });
    }

    @After
    public void tearDown() {
        // Quitting stops the peer's looper, so no thread is left running after a test.
        peerThread.quit();
    }

    private void send(int what, int pid) throws Exception {
        Message msg = Message.obtain(null, what, pid, 0);
        msg.getData().putInt("", pid);
        msg.replyTo = peer;
        broker.send(msg);
    }

    private void expect(int... whats) throws Exception {
        for (int what : whats) {
            int[] reply = replies.poll(5, TimeUnit.SECONDS);
            assertTrue("no reply " + what, reply != null && reply[0] == what);
        }
        // The final 100 ms poll fails the test if the broker sent any reply beyond the expected
        // ones.
        assertNull(replies.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void registeredProcessGetsChangesCacheAndPause() throws Exception {
        Worker worker = sdk.getSessionState().settings.getWorker();
        assertFalse(worker.isAvailable());
        send(IncomingMessageHandler.REGISTER, 4242);
        // Registering gets reply 4 and makes the worker available.
        expect(4);
        assertTrue(worker.isAvailable());
        sdk.setEventProperty(AttributeType.USER_DATA, "plan", "pro");
        // An attribute change on the manager is pushed to the registered process as reply 1.
        expect(1);
        send(IncomingMessageHandler.CACHE_UPDATE, 4242);
        expect(2);
        send(IncomingMessageHandler.REGISTER, 4242);
        // A repeated register gets 4 followed by the last state sent, 2. After a pause, it gets 4
        // followed by 5.
        expect(4, 2);
        send(IncomingMessageHandler.PAUSE, 4242);
        expect(5);
        send(IncomingMessageHandler.REGISTER, 4242);
        expect(4, 5);
    }

    @Test
    public void activeRoleIsGrantedToOneProcessOnly() throws Exception {
        Worker worker = sdk.getSessionState().settings.getWorker();
        send(IncomingMessageHandler.ACTIVATE, 4242);
        send(IncomingMessageHandler.ACTIVATE, Process.myPid());
        // The first ACTIVATE, for pid 4242, is granted with arg1 1, and this process's own
        // ACTIVATE is refused with 0, so its worker stays disabled.
        assertArrayEquals(new int[]{3, 1}, replies.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(new int[]{3, 0}, replies.poll(5, TimeUnit.SECONDS));
        assertFalse(worker.isEnabled());
        send(IncomingMessageHandler.DEACTIVATE, 4242);
        send(IncomingMessageHandler.ACTIVATE, Process.myPid());
        // After 4242 deactivates, this process is granted the role and its worker is enabled.
        assertArrayEquals(new int[]{3, 1}, replies.poll(5, TimeUnit.SECONDS));
        assertTrue(worker.isEnabled());
    }
}
