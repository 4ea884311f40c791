/*
 * A map of error details that, when constructed, stores an error code and a detail message under
 * two fixed keys. It also keeps both values, and a reporter, as fields.
 */
package com.apptimize;

import java.util.HashMap;

class ErrorDetailsMap extends HashMap<String, Object> {

    final String errorCode;
    final String details;
    final ErrorReporter errorReporter;

	private static final String[] keys;

	static {
		// The keys are decoded once at class load. keys[0] labels the error code entry and keys[1]
		// labels the details entry.
		String[] encoded = {"", ""};
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			decoded[n] = decode(encoded[n]);
		}
		keys = decoded;
	}

	// Each character is XOR-ed with a key that repeats every five characters.
	private static String decode(String value) {
		// Applying the same key sequence twice restores the input. An empty input returns an empty
		// string.
		char[] array = value.toCharArray();
		int i = 0;
		if (array.length > 0) do {
			int key;
			switch (i % 5) {
				case 0:
					key = 67;
					break;
				case 1:
					key = 82;
					break;
				case 2:
					key = 70;
					break;
				case 3:
					key = 35;
					break;
				default:
					key = 37;
					break;
			}
			array[i] = (char) (array[i] ^ key);
			i++;
		} while (i < array.length);
		return new String(array).intern();
	}

    ErrorDetailsMap(ErrorReporter errorReporter, String errorCode, String detailsMessage) {
        super();
        // Logger.flag is read once, before the entries are added. If it is set, construction also
        // flips the shared FlowState.flag.
        boolean flag = Logger.flag;
        this.errorReporter = errorReporter;

        this.errorCode = errorCode;
        this.details = detailsMessage;

        this.put(keys[0], this.errorCode);
        this.put(keys[1], this.details);
        if (flag) {
            FlowState.flag = !FlowState.flag;
        }
    }
}
