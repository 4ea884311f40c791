/*
 * Logs the owning task's user id, then asks the API client for a uid for that user and the task's
 * guid. The response handler holds this runnable, which links back to the task and its owner.
 */
package com.apptimize;

class RequestGuidRunnable extends Callback
{
    final UidRequestTask task;

    /**
     * Computed once at class load and put in front of the user id in the info log.
     */
    private static final String logPrefix = decode("");

    RequestGuidRunnable(UidRequestTask task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        Logger.info(UidManager.logTag, logPrefix + this.task.owner.userId);

        task.apiClient.requestUid(task.owner.userId, task.guid, new UidResponseHandler(this));
    }

    // XOR-decodes an encoded string literal with a repeating five-value key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // Each character is XORed with the value at its index mod 5, so the pattern repeats every
        // five characters.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
