/*
 * A tree of visual states built lazily from page rules. fromPages makes a root in which each rule
 * pairs a path of components with the entries, change events and goal actions for the view at the
 * end of that path. As the view tree is walked, resolve is called with each child's component and
 * strips one matched element from each rule. A rule's payload therefore lands on the state of the
 * view its whole path reaches, while unfinished rules are passed further down. Every resolved
 * state keeps the root's key, and a state left with nothing is replaced by the shared EMPTY
 * instance.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The visual state of one place in the view tree: its expected property values, the change events and
 * goal actions, and the rules for the places below it (each a path of components).
 */
class ViewState {
    /**
     * Its key is null, and resolve returns it in place of an empty new state, so nothing here ever
     * adds to its lists.
     */
    private static final ViewState EMPTY = new ViewState(null);

    private final Integer key;
    private final List<PathEntry> entries = new ArrayList<>();
    private final List<Change> changes = new ArrayList<>();
    private final List<ViewAction> actions = new ArrayList<>();
    private final List<Rule> rules = new ArrayList<>();

    ViewState(Integer key) {
        this.key = key;
    }

    static ViewState empty() {
        return EMPTY;
    }

    boolean isEmpty() {
        return entries.isEmpty() && changes.isEmpty() && actions.isEmpty() && rules.isEmpty();
    }

    /**
     * getChanges and getEntries give read-only views of the live lists, while getActions gives a
     * copy that the caller may change.
     */
    Collection<Change> getChanges() {
        return Collections.unmodifiableList(changes);
    }

    List<ViewAction> getActions() {
        return new ArrayList<>(actions);
    }

    Integer getKey() {
        return key;
    }

    Iterable<PathEntry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    // The state of the child at the given path element: the rules whose next element matches it.
    ViewState resolve(Component component, StateContext context) {
        ViewState child = new ViewState(key);
        for (Rule rule : rules) {
            // A rule with an empty path, or whose first component compares below the child's
            // component, is skipped for this child; a comparison result of zero or more counts as
            // a match.
            if (rule.path.isEmpty() || rule.path.get(0).compareTo(component, new ComparatorOptions()) < 0) {
                continue;
            }
            // The last element of the path has matched, so the rule's payload joins this child's
            // own lists. For example, a rule with path [list, row] becomes a rule with path [row]
            // on the list's state, and resolving row from that state moves the payload onto the
            // row's state.
            if (rule.path.size() == 1) {
                child.entries.addAll(rule.entries);
                child.changes.addAll(rule.changes);
                child.actions.addAll(rule.actions);
            } else {
                // subList is a view of the parent rule's path, and the payload lists are shared
                // between the parent rule and the child rule, not copied.
                child.rules.add(new Rule(rule.path.subList(1, rule.path.size()), rule.entries, rule.changes, rule.actions));
            }
        }
        return child.isEmpty() ? EMPTY : child;
    }

    /**
     * The root state of a set of pages. Each page is a JSON object: "path" (array of component objects),
     * "entries" (selector to expected value), "events" (sent when applied) and "actions" (objects with
     * "type" and "event").
     */
    static ViewState fromPages(List<?> pages, int key) throws JSONException {
        ViewState root = new ViewState(key);
        for (Object page : pages) {
            // Each page must be a JSONObject; any other element throws ClassCastException.
            root.rules.add(Rule.fromJson((JSONObject) page));
        }
        return root;
    }

    static final class Rule {
        final List<Component> path;
        final List<PathEntry> entries;
        final List<Change> changes;
        final List<ViewAction> actions;

        Rule(List<Component> path, List<PathEntry> entries, List<Change> changes, List<ViewAction> actions) {
            this.path = path;
            this.entries = entries;
            this.changes = changes;
            this.actions = actions;
        }

        static Rule fromJson(JSONObject page) throws JSONException {
            List<Component> path = new ArrayList<>();
            // Every section is optional, and a missing path, entries, events or actions key gives
            // an empty list. A path or actions element that is not an object throws JSONException.
            JSONArray pathJson = page.optJSONArray("path");
            for (int i = 0; pathJson != null && i < pathJson.length(); i++) {
                JSONObject element = pathJson.getJSONObject(i);
                Map<String, Object> properties = new HashMap<>();
                for (Iterator<String> names = element.keys(); names.hasNext(); ) {
                    String name = names.next();
                    // A component takes every key of the path element with its raw JSON value,
                    // nested objects and arrays included.
                    properties.put(name, element.get(name));
                }
                path.add(new Component(properties));
            }
            List<PathEntry> entries = new ArrayList<>();
            JSONObject entriesJson = page.optJSONObject("entries");
            if (entriesJson != null) {
                for (Iterator<String> selectors = entriesJson.keys(); selectors.hasNext(); ) {
                    String selector = selectors.next();
                    // Entries are added in whatever order the JSON object gives its keys.
                    entries.add(new PathEntry(selector, entriesJson.get(selector)));
                }
            }
            List<Change> changes = new ArrayList<>();
            JSONArray events = page.optJSONArray("events");
            for (int i = 0; events != null && i < events.length(); i++) {
                changes.add(new Change(events.get(i)));
            }
            List<ViewAction> actions = new ArrayList<>();
            JSONArray actionsJson = page.optJSONArray("actions");
            for (int i = 0; actionsJson != null && i < actionsJson.length(); i++) {
                JSONObject action = actionsJson.getJSONObject(i);
                // A missing type is read as optString's default, and a missing event as null.
                actions.add(new ViewAction(action.optString("type"), action.opt("event")));
            }
            return new Rule(path, entries, changes, actions);
        }
    }
}
