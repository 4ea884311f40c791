/*
 * Drives the SDK against a loopback ServerSocket that setup names as the channel endpoint, then
 * plays the server side of the channel by hand. The test opts the SDK in before calling accept,
 * because accept blocks until the SDK dials. pump alternates the SDK executor and the Robolectric
 * main looper so that work passed between them keeps moving. queued and preview read private state
 * by reflection to see held-back messages and the preview reporter.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live dashboard channel, to a loopback server that the app names as its endpoint. */
@RunWith(RobolectricTestRunner.class)
public class DashboardChannelTest {
    /** Sets the SDK up with the server as endpoint and shows an Activity; the channel is still opted out. */
    static ApptimizeManager setup(ServerSocket server) throws Exception {
        // Bounds server.accept, so a channel that never dials fails with SocketTimeoutException
        // after 10 s rather than hanging the test.
        server.setSoTimeout(10000);
        Properties props = new Properties();
        // The ServerSocket is bound to port 0, so the endpoint is built from the port actually
        // assigned.
        props.setProperty("", "tcp://127.0.0.1:" + server.getLocalPort());
        ApptimizeManager sdk = Apptimize.setup(RuntimeEnvironment.getApplication(), "key", null, props);
        // Building an Activity brings the app to the foreground; idling the main looper then runs
        // what was posted there in response.
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return sdk;
    }

    /** Accepts the channel, answers its status line and returns the reader of its messages. */
    static BufferedReader accept(ServerSocket server, Socket[] peer) throws Exception {
        peer[0] = server.accept();
        // readLine on the returned reader fails after 10 s instead of blocking forever if the SDK
        // sends nothing.
        peer[0].setSoTimeout(10000);
        // Written before the reader is made, so the SDK gets a switching-protocols reply as soon
        // as its connection is accepted.
        write(peer[0], "HTTP/1.1 101 Switching Protocols");
        return new BufferedReader(new InputStreamReader(peer[0].getInputStream(), StandardCharsets.UTF_8));
    }

    static void write(Socket peer, String line) throws Exception {
        // Each message is one UTF-8 line ending in a newline, flushed at once so the SDK can read
        // it while the test waits.
        peer.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        peer.getOutputStream().flush();
    }

    /** Runs the SDK's executor and the main looper until the condition holds (bounded). */
    static boolean pump(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds; each waits up to 5 s for a no-op on the SDK executor, drains the
        // main looper and sleeps 10 ms, so the sleeps alone add up to about 2 s.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            AsyncExecutors.executor.submit(() -> { }).get(5, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more, so the caller's assertTrue sees the final state even
        // when the loop ran out.
        return condition.call();
    }

    static HierarchyReporter preview(ApptimizeManager sdk) throws Exception {
        // The reporter sits in a private field of DashboardCommands and is read from the session's
        // command handler; renaming that field makes this throw NoSuchFieldException.
        Field field = DashboardCommands.class.getDeclaredField("preview");
        field.setAccessible(true);
        return (HierarchyReporter) field.get(sdk.getSessionState().commandHandler);
    }

    /** The channel's messages that wait for the server's ready command. */
    static List<String> queued(EventReporter events) throws Exception {
        List<String> messages = new ArrayList<String>();
        // Walks two private fields, pendingEvents and then its items, and turns each held message
        // into its string form so tests can count exact JSON texts.
        for (Object message : (Collection<?>) ExperimentsTest.field(ExperimentsTest.field(events, "pendingEvents"), "items")) {
            messages.add(message.toString());
        }
        return messages;
    }

    @Test
    public void channelSendsAppMessagesAndRunsServerCommand() throws Exception {
        Socket[] peer = new Socket[1];
        // A backlog of 1 on loopback, because only the one channel connection is expected.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ApptimizeManager sdk = setup(server);
            EventReporter events = sdk.getSessionState();
            assertFalse(events.isReady());
            sdk.setDeviceId("device-9");
            // Opting in makes the SDK dial the server, which accept below waits for.
            events.setOptedOut(false);
            BufferedReader in = accept(server, peer);
            // on open the identity message (blank keys) goes through sendOrQueue, as the app's one did:
            // both wait for the server's ready command, which no blank-kind command can be
            assertTrue(pump(() -> Collections.frequency(queued(events), "{\"\":\"device-9\"}") == 2));
            // Ready holds once pumping is done, even though both identity messages are still in
            // the queue.
            assertTrue(events.isReady());
            // variables after an attribute change, then a metric as an event; all keys are blank
            sdk.setAttributes(Collections.<String, Object>singletonMap("plan", "pro"));
            // The first line read after the attribute change is a JSON object that holds an array.
            assertTrue(in.readLine().startsWith("{\"\":["));
            sdk.addNumberAttribute("purchases", 2);
            // Read as the very next line, so messages reach the server in call order; the value 2
            // sits in a three-level nested object.
            assertEquals("{\"\":{\"\":{\"\":2}}}", in.readLine());

            // a server command (its blank type matches the first kind: reset) reaches DashboardCommands
            HierarchyReporter preview = preview(sdk);
            // Capture is first confirmed running, otherwise the later stop would prove nothing.
            preview.start();
            assertTrue(pump(preview::isCapturing));
            // One empty JSON object is a complete command line from the server.
            write(peer[0], "{}");
            assertTrue(pump(() -> !preview.isCapturing()));
        } finally {
            // peer stays null if accept never returned; the ServerSocket itself is closed by
            // try-with-resources.
            if (peer[0] != null) {
                peer[0].close();
            }
        }
    }
}
