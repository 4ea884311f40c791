/*
 * Both fields are final, but the Date is stored as passed, not copied, so changes made to it
 * elsewhere show up here.
 */
package com.apptimize;

import java.util.Date;

/**
 * A config file read from the config directory: its content and when it was written.
 */
public class CachedConfig {
    private final Date date;
    private final String content;

    CachedConfig(Date date, String content) {
        this.date = date;
        this.content = content;
    }

    public Date getDate() {
        return date;
    }

    public String getContent() {
        return content;
    }
}
