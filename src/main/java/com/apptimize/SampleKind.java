/*
 * Two-valued outcome that RuleResult maps to included, true only for SAMPLED.
 */
package com.apptimize;

/**
 * Whether all of a node's inclusion rules held.
 */
enum SampleKind {
    SAMPLED,
    NOT_SAMPLED
}
