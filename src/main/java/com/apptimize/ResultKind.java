/*
 * Two-valued outcome that RuleResult turns into its excluded field, which is true only for
 * MATCHED.
 */
package com.apptimize;

/**
 * Whether one of a node's exclusion rules matched.
 */
enum ResultKind {
    MATCHED,
    UNMATCHED
}
