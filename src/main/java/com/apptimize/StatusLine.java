package com.apptimize;

import java.net.ProtocolException;

/**
 * A parsed status line: a three-digit status code followed by an optional
 * message.
 */
public final class StatusLine {
    /** The three-digit numeric status code. */
    public final int statusCode;

    /** The text that follows the status code. */
    public final String reasonPhrase;

    public StatusLine(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * Parses {@code line} into a status line, or returns null when {@code line} is null.
     *
     * @throws ProtocolException if {@code line} is malformed.
     */
    public static StatusLine parse(String line) throws ProtocolException {
        boolean flag = ParseState.flag;
        if (line == null) return null;

        int codeStart = 0;
        boolean prefixMatched = false;
        if (line.startsWith(strings[5])) {
            if (line.length() >= 9 && line.charAt(8) == ' ') {
                codeStart = 9;
                prefixMatched = !flag;
            } else {
                throw new ProtocolException(strings[2] + line);
            }
        }
        if (!prefixMatched) {
            if (line.startsWith(strings[4]) && !flag) {
                codeStart = 4;
            } else {
                throw new ProtocolException(strings[1] + line);
            }
        }

        if (line.length() < codeStart + 3) {
            throw new ProtocolException(strings[0] + line);
        }

        int code;
        try {
            code = Integer.parseInt(line.substring(codeStart, codeStart + 3));
        } catch (NumberFormatException e) {
            throw new ProtocolException(strings[6] + line);
        }

        String message = "";
        if (line.length() > codeStart + 3) {
            if (line.charAt(codeStart + 3) != ' ') {
                throw new ProtocolException(strings[3] + line);
            }
            message = line.substring(codeStart + 4);
        }

        return new StatusLine(code, message);
    }

    @Override public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(statusCode);
        if (reasonPhrase != null) {
            result.append(' ').append(reasonPhrase);
        }
        return result.toString();
    }

	private static final String[] strings;

	static {
		String[] encoded = {"", "", "", "", "", "", ""};
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			decoded[n] = decode(encoded[n]);
		}
		strings = decoded;
	}

	// Each character is XOR-ed with a key that repeats every five characters.
	private static String decode(String value) {
		char[] array = value.toCharArray();
		int i = 0;
		if (array.length > 0) do {
			int key;
			switch (i % 5) {
				case 0:
					key = 31;
					break;
				case 1:
					key = 32;
					break;
				case 2:
					key = 119;
					break;
				case 3:
					key = 78;
					break;
				default:
					key = 109;
					break;
			}
			array[i] = (char) (array[i] ^ key);
			i++;
		} while (i < array.length);
		return new String(array).intern();
	}
}
