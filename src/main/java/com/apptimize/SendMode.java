/*
 * Two ways of sending an event: queued with the next batch or sent immediately.
 */
package com.apptimize;

/**
 * When a submitted event is uploaded: with the next batch, or at once.
 */
enum SendMode {
    QUEUED,
    IMMEDIATE
}
