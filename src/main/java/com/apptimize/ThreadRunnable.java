/*
 * Moves a callback onto a dedicated, named thread: run asks ActionRunner to execute a
 * RunDelegateRunnable, which calls this object's runnable on that thread. The thread name is
 * computed once, when the class loads.
 */
package com.apptimize;

class ThreadRunnable extends Callback
{
    final ActionQueue queue;
    /**
     * Read by RunDelegateRunnable on the new thread; being final, it is visible there once
     * construction finishes.
     */
    final Callback runnable;

    private static final String  threadName = decode("");

    ThreadRunnable(ActionQueue queue, Callback runnable)
    {
        this.queue = queue;
        this.runnable = runnable;
    }

    @Override
    public void run()
    {
        ActionRunner.executeOnThread(
            ActionQueue.logTag,
            new RunDelegateRunnable(this),
            threadName);
    }

    // XOR-decodes an encoded string literal with a repeating five-value key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        // Index mod 5 picks which of five values each character is XORed with.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 73;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
