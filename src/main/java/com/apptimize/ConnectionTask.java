/*
 * Runs a channel connection and turns each failure into a listener callback: connect, socket,
 * end-of-stream and TLS errors become onFailure with code 0 and a fixed message, while any other
 * exception is logged and passed to onException. The outer try only catches runtime exceptions
 * thrown inside those handlers, such as from a listener, and logs them, so nothing escapes run.
 * The message table is built once when the class loads.
 */
package com.apptimize;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketException;

import javax.net.ssl.SSLException;

class ConnectionTask extends Callback
{
    final ChannelConnection owner;
    /**
     * Entries are picked by position in the handlers below, so reordering this table changes which
     * message each failure logs or reports.
     */
    private static final String[] ERROR_MESSAGES = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    ConnectionTask(ChannelConnection request)
    {
        this.owner = request;
    }

    @Override
    public void run()
    {
        try {
            // Catch order matters: ConnectException is a subclass of SocketException, so it must
            // come first to get its own message.
            try {
                owner.connect();
            } catch (ConnectException ignored) {
                // We don't need to print the stack out into the console.
                owner.listener.onFailure(0, ERROR_MESSAGES[6]);
            } catch (SocketException e) {
                Logger.warn(ChannelConnection.logTag, ERROR_MESSAGES[5], e);
                owner.listener.onFailure(0,  ERROR_MESSAGES[1]);
            } catch (EOFException e) {
                // This could happen if the server closes the connection for whatever reason.
                Logger.debug(ChannelConnection.logTag, ERROR_MESSAGES[3]);
                owner.listener.onFailure(0, ERROR_MESSAGES[0]);
            } catch (SSLException e) {
                Logger.warn(ChannelConnection.logTag, ERROR_MESSAGES[7], e);
                owner.listener.onFailure(0, ERROR_MESSAGES[4]);
            } catch (Exception e) {
                Logger.warn(ChannelConnection.logTag, ERROR_MESSAGES[8], e);

                // We've gotten something completely unexpected
                owner.listener.onException(e);
            }
        }
        catch (RuntimeException e) {
            // Reached only when a handler above throws at runtime, since the inner catch of
            // Exception already absorbs anything connect throws.
            Logger.error(ChannelConnection.logTag, ERROR_MESSAGES[2], e);
        }
    }

    // XOR-decodes an encoded string literal with a repeating five-value key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // Each character is XORed with the value chosen by its index mod 5, e.g. index 7 uses the
        // third value; applying the same pass twice gives back the input.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the shared canonical instance for equal strings.
        return new String(chars).intern();
    }
}
