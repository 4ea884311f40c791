/*
 * Forwards log calls to a LogSink, tagging each with LOG_TAG and the session's identifier.
 */
package com.apptimize;

public class TagLogger {
    static final String TAG;
    private static final String LOG_TAG;

    static {
        // Decodes the log tag; each character is XOR-masked by its position.
        char[] chars = "".toCharArray();
        int position = 0;
        if (chars.length > 0) do {
            int mask;
            switch (position % 5) {
                case 0:
                    mask = 110;
                    break;
                case 1:
                    mask = 84;
                    break;
                case 2:
                    mask = 36;
                    break;
                case 3:
                    mask = 85;
                    break;
                default:
                    mask = 48;
                    break;
            }
            chars[position] = (char) (chars[position] ^ mask);
            position++;
        } while (position < chars.length);
        LOG_TAG = new String(chars).intern();
        // TAG is the class's simple name and is separate from LOG_TAG, which log uses.
        TAG = TagLogger.class.getSimpleName();
    }

    private Session session;
    private LogSink logSink;

    TagLogger(Session session, LogSink logSink) {
        super();
        this.session = session;
        this.logSink = logSink;
    }

    /**
     * The session identifier is read again on every call, then passed ahead of the method name and
     * its arguments.
     */
    public void log(String method, Object... args) {
        this.logSink.write(LOG_TAG, this.session.getIdentifier(), method, args);
    }
}
