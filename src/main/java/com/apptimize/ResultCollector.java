/*
 * Fills caller-supplied maps while visiting nodes. Group visits record active variant ids and
 * their result entries, and leaf visits record variants by key. Both act only where
 * filterChain.current() is true, and both return false.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects what a user gets from the selected nodes: the active variant ids with their results
 * (kept from the previous results, or new), the variants by name with the id of their variant, and
 * the dependencies of selected items.
 */
class ResultCollector extends DefaultVisitor {
    final Map<Long, ResultEntry> stats;
    final Map<Long, ResultEntry> enabled;
    final Set<Long> active;
    final Map<String, Variant> variants;
    final Map<String, Long> testIds;
    final List<Dependency> deps;
    final Environment env;
    /**
     * The constructor does not set identityStack or filterChain, so both must be assigned before
     * any visit.
     */
    IdentityStack identityStack;
    FilterChain filterChain;

    ResultCollector(Map<Long, ResultEntry> stats,
                    Map<Long, ResultEntry> enabled,
                    Set<Long> active,
                    Map<String, Variant> variants,
                    Map<String, Long> testIds,
                    List<Dependency> deps,
                    Environment env) {
        this.stats = stats;
        this.enabled = enabled;
        this.active = active;
        this.variants = variants;
        this.testIds = testIds;
        this.deps = deps;
        this.env = env;
    }

    @Override
    public boolean visit(GroupNode group) {
        if (filterChain.current()) {
            long id = group.getVariantId();
            active.add(id);
            ResultEntry entry = stats.get(id);
            // An existing entry from stats is reused, keeping its accumulated values; otherwise a
            // new entry with no values starts for the variant id.
            enabled.put(id, entry != null ? entry : new ResultEntry(id, group.getName()));
        }
        return false;
    }

    @Override
    public boolean visit(LeafNode leaf) {
        GroupNode group = identityStack.current();
        if (filterChain.current() && group != null && leaf instanceof Variant) {
            Variant variant = (Variant) leaf;
            variants.put(variant.getKey(), variant);
            // A later variant with the same key replaces an earlier one in both maps; the id
            // stored is the enclosing group's variant id.
            testIds.put(variant.getKey(), group.getVariantId());
        }
        return false;
    }
}
