/*
 * Holds a named group of leaf items together with include and exclude rules and an optional
 * timeout, and reads and writes that group as JSON. fromJson builds the rules, name, timeout and
 * items from one JSON object; toJson writes them back and omits default or empty parts. The
 * constructor passes the bundle's timeout down to the members of any grouped item. Visitors reach
 * the bundle through accept, and its items through getChildren.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header and body rules together with a name, an optional timeout and a list of items.
 */
public class ItemBundle implements PendingEvent, TargetProvider, Node {

    private RequiredRules header;
    private ExclusionRules body;
    private String name;
    /**
     * Null means no timeout; getSequence returns this value as it is.
     */
    private Long timeout;
    private List<? extends LeafNode> items;
    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // Strings are stored XOR-masked with a five-step key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Grouped items are changed in place, so a member's timeout set earlier is overwritten, even
     * with null.
     */
    public ItemBundle(RequiredRules context, ExclusionRules excluded, String name, Long timeout, List<? extends LeafNode> items) {
        this.header = context;
        this.body = excluded;
        this.name = name;
        this.timeout = timeout;
        this.items = items;
        for (LeafNode item : items) {
            if (item instanceof GroupedItem) {
                // Members of grouped items take the bundle's timeout
                for (GroupMember member : ((GroupedItem) item).getGroup().members) {
                    // When the timeout is null, each member is given null.
                    member.setTimeout(timeout);
                    if (LeafNode.flag != 0) break;
                }
            }
            if (LeafNode.flag != 0) break;
        }
    }

    /**
     * Reads a bundle from its JSON representation.
     */
    public static ItemBundle fromJson(JSONObject json, Environment environment) throws JSONException {
        RequiredRules context = RequiredRules.fromJson(json, environment);
        ExclusionRules excluded = ExclusionRules.fromJson(json, environment);
        String name = json.optString(strings[6]);
        // A missing name and an empty name both fall back to the stored default.
        if (name == null || "".equals(name)) {
            name = strings[8];
        }
        // -1 is used as the "absent" marker, so an explicit -1 in the JSON also reads as no
        // timeout.
        Long timeout = json.optLong(strings[4], -1L);
        if (timeout.longValue() == -1L) {
            timeout = null;
        }
        ArrayList<LeafNode> items = new ArrayList<>();
        // Items under the first key are added before those under the second, so their order is
        // kept in the list.
        ItemBundle.addItems(items, json, strings[7], environment);
        ItemBundle.addItems(items, json, strings[5], environment);
        return new ItemBundle(context, excluded, name, timeout, items);
    }

    private static void addItems(List<LeafNode> items, JSONObject source, String key, Environment env) throws JSONException {
        // A missing key, or a value that is not an array, adds no items.
        JSONArray jsonItems = source.optJSONArray(key);
        if (jsonItems == null) return;
        for (int index = 0; index != jsonItems.length(); ++index) {
            items.add(LeafNode.fromJson(jsonItems.getJSONObject(index), env));
            if (LeafNode.flag != 0) break;
        }
    }

    /**
     * Writes the rules and the bundle's fields to JSON; the default name,
     * a missing timeout and an empty item list are left out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        this.header.writeTo(json);
        this.body.writeTo(json);
        // Throws if name is null, since equals is called on it.
        if (!name.equals(strings[3])) {
            json.put(strings[1], name);
        }
        if (timeout != null) {
            json.put(strings[2], timeout.longValue());
        }
        if (!items.isEmpty()) {
            JSONArray array = new JSONArray();
            for (LeafNode item : items) {
                array.put(item.toJson());
                if (LeafNode.flag != 0) break;
            }
            // toJson writes every item under this one key, whichever key it was read from.
            json.put(strings[0], array);
        }
        return json;
    }

    @Override
    public List<Condition> getIncluded() {
        return header.getConditions();
    }

    @Override
    public List<Condition> getExcluded() {
        return body.getConditions();
    }

    public List<? extends LeafNode> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    @Override
    public Long getSequence() {
        return timeout;
    }

    @Override
    public JSONArray serializeHeaderRules(EvalContext context) {
        // Keeps only the included conditions that match the context.
        return Condition.toJsonArrayFor(Condition.filterMatching(getIncluded(), context), context);
    }

    @Override
    public JSONArray serializeBodyRules(EvalContext context) {
        // The opposite of the header: keeps only the excluded conditions that do not match the
        // context.
        return Condition.toJsonArrayFor(Condition.filterNotMatching(getExcluded(), context), context);
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Double dispatch: the visitor's overload for ItemBundle is the one chosen.
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        // Copies the item list into a new one and wraps it, so callers can neither change the
        // items nor see later changes.
        return Collections.unmodifiableList(new ArrayList<>(getItems()));
    }

}
