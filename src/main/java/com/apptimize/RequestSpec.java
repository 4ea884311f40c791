/*
 * Describes one request through its mutable fields and turns the response stream into a T through
 * parse.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

/**
 * One kind of ConfigFetcher request: where it goes, how it is named in the log, the date for a
 * conditional request (or null), the body to send (or null) and how the answer is read.
 */
abstract class RequestSpec<T> {
    String url;
    String debugPath;
    String lastVerifyDate;
    InputStream body;

    abstract T parse(InputStream in) throws IOException;
}
