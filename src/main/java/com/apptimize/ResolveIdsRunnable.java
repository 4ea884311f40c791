/*
 * Logs a debug message, then gathers the test info for each pending id from the manager and
 * records those entries, together with the pending ids, as active tests through the event manager.
 */
package com.apptimize;

import java.util.LinkedList;
import java.util.List;

class ResolveIdsRunnable extends Callback
{
    private static final String logPrefix = decode("");

    final ExperimentManager manager;
    final String debugMessage;

    ResolveIdsRunnable(ExperimentManager manager, String debugMessage)
    {
        this.manager = manager;
        this.debugMessage = debugMessage;
    }

    @Override
    public void run()
    {
        Logger.info(ExperimentManager.logTag, logPrefix + debugMessage);
        List<TestEntry> entries = new LinkedList<TestEntry>();
        // Entries are built in the iteration order of getPendingIds, and the second call below has
        // to yield the same ids for entries and ids to correspond.
        for (long pendingId : manager.getPendingIds()) {
            entries.add(manager.getPendingTestInfo(pendingId));
        }
        // With no pending ids, an empty entry list is still recorded.
        manager.eventManager.recordActiveTests(manager.getPendingIds(), entries);
    }

    // XOR-decodes an encoded string literal with a repeating five-value key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // Index mod 5 selects which of the five values XORs each character.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 63;
                    break;
                default:
                    key = 53;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
