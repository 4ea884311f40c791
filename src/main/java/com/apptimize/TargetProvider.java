/*
 * Exposes two condition lists, included and excluded; Experiment implements it by delegating to
 * its rule objects.
 */
package com.apptimize;

import java.util.List;

public interface TargetProvider {
    List<Condition> getIncluded();
    List<Condition> getExcluded();
}
