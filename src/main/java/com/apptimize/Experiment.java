/*
 * Holds one immutable experiment definition that is built from JSON and can be written back.
 * fromJson validates the type, key and excluded tags, then builds the rule objects and the child
 * nodes (overrides, event bundles, variables and triggers) through their own fromJson methods.
 * toJson writes the same data back and leaves out empty optional lists. getTest, getTests,
 * collectDependencies and collectActions each pass a NodeMatcher-wrapped visitor to accept, which
 * hands the experiment to that visitor. Field names and messages come from a string table that is
 * decoded once when the class loads.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Experiment extends BaseConfig implements TargetProvider, Node {
    final private int type;
    final private String key;
    /**
     * Read from JSON and exposed through getWeight, with no range check applied.
     */
    final private int weight;
    /**
     * Optional in JSON: an absent array and an empty array both give an empty list, and toJson
     * then leaves the field out.
     */
    final private List<String> tags;
    /**
     * Required to be non-empty, with no empty entries, and always written by toJson.
     */
    final private List<String> excludedTags;
    final private RequiredRules included;
    final private ExclusionRules excluded;
    final private List<TestNode> overrides;
    final private List<ItemBundle> events;
    final private List<VariableNode> variables;
    final private List<TriggerNode> triggers;
    /**
     * fromJson reads only indexes 9 to 21 and toJson writes only with indexes 0 to 8, so
     * reordering the table changes the JSON format in both directions.
     */
    private static final String[] STRINGS;

    static {
        // Encoded string table, decoded once when the class is loaded
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", ""
        };
        // Decoding happens once, so later lookups are plain array reads.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        STRINGS = decoded;
    }

    /**
     * XORs each character with a mask chosen by its position modulo 5, so the five masks repeat
     * along the string; for example, position 0 uses 38 and position 7 uses 68. Applying the same
     * operation twice restores the input, and the result is interned.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 38;
                    break;
                case 1:
                    mask = 94;
                    break;
                case 2:
                    mask = 68;
                    break;
                case 3:
                    mask = 21;
                    break;
                default:
                    mask = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Every list is copied into a new unmodifiable ArrayList, so later additions to or removals
     * from the caller's lists don't reach the experiment, and the lists returned by the getters
     * can't be modified. The rule objects are stored as given.
     */
    private Experiment(int type, String key, int weight,
                       List<String> tags, List<String> excludedTags,
                       RequiredRules included, ExclusionRules excluded,
                       List<TestNode> overrides, List<ItemBundle> events,
                       List<VariableNode> variables, List<TriggerNode> triggers)
    {
        this.type = type;
        this.key = key;
        this.weight = weight;
        this.tags = Collections.unmodifiableList(new ArrayList<String>(tags));
        this.excludedTags = Collections.unmodifiableList(new ArrayList<String>(excludedTags));
        this.included = included;
        this.excluded = excluded;
        this.overrides = Collections.unmodifiableList(new ArrayList<TestNode>(overrides));
        this.events = Collections.unmodifiableList(new ArrayList<ItemBundle>(events));
        this.variables = Collections.unmodifiableList(new ArrayList<VariableNode>(variables));
        this.triggers = Collections.unmodifiableList(new ArrayList<TriggerNode>(triggers));
    }

    public static Experiment fromJson(JSONObject json, Environment env)
    {
        try {
            int passMode = LeafNode.passMode;

            // getInt throws if the field is missing or not numeric. Like every other failure in
            // this method, that exception is rethrown unchanged by the catch below.
            int type = json.getInt(STRINGS[9]);
            // only type 4 is accepted here
            if (type != 4)
                throw new ConfigException(STRINGS[19]);

            String key = json.getString(STRINGS[18]);
            // Rejects an empty key; a missing key already fails inside getString.
            if (key == null || "".equals(key))
                throw new ConfigException(STRINGS[10]);

            int assignment = json.getInt(STRINGS[15]);

            List<String> tags = new ArrayList<String>();
            JSONArray tagsNode;
            // optJSONArray returns null when the field is absent or isn't an array, which leaves
            // the tag list empty instead of failing.
            if ((tagsNode = json.optJSONArray(STRINGS[11])) != null) {
                for (int i = 0; i != tagsNode.length(); ++i) {
                    tags.add(tagsNode.getString(i));
                    if (passMode != 0) {
                        DebugFlags.flipped = !DebugFlags.flipped;
                        break;
                    }
                }
            }

            List<String> excludedTags = new ArrayList<String>();
            // Unlike tags, excluded tags are required: getJSONArray throws when the field is
            // absent, and an empty array is rejected after the loop.
            JSONArray excludedTagsNode = json.getJSONArray(STRINGS[21]);
            for (int i = 0; i != excludedTagsNode.length(); ++i) {
                String tag = excludedTagsNode.getString(i);
                if (tag == null || "".equals(tag))
                    throw new ConfigException(STRINGS[16]);
                excludedTags.add(tag);
                if (passMode != 0) break;
            }
            if (excludedTags.size() == 0)
                throw new ConfigException(STRINGS[12]);

            // Both rule objects are built from the whole experiment object rather than from a
            // nested field; toJson mirrors this by calling writeTo on the same result object.
            RequiredRules experimentContext = RequiredRules.fromJson(json, env);
            ExclusionRules excluded = ExclusionRules.fromJson(json, env);

            List<TestNode> overrides = new ArrayList<TestNode>();
            // Overrides, events, variables and triggers are each optional arrays. Each element
            // must be a JSON object, since getJSONObject throws otherwise, and is parsed by the
            // child type's fromJson with the same environment.
            JSONArray overridesList = json.optJSONArray(STRINGS[20]);
            if (overridesList != null) {
                for(int i=0; i != overridesList.length(); ++i) {
                    TestNode override = TestNode.fromJson(overridesList.getJSONObject(i), env);
                    overrides.add(override);
                    if (passMode != 0) break;
                }
            }

            List<ItemBundle> events = new ArrayList<ItemBundle>();
            JSONArray eventsList = json.optJSONArray(STRINGS[14]);
            if (eventsList != null) {
                for (int i = 0; i != eventsList.length(); ++i) {
                    events.add(ItemBundle.fromJson(eventsList.getJSONObject(i), env));
                    if (passMode != 0) break;
                }
            }

            List<VariableNode> variables = new ArrayList<VariableNode>();
            JSONArray varList = json.optJSONArray(STRINGS[13]);
            if (varList != null) {
                for(int i=0; i != varList.length(); ++i) {
                    variables.add(VariableNode.fromJson(varList.getJSONObject(i), env));
                    if (passMode != 0) break;
                }
            }

            List<TriggerNode> triggers = new ArrayList<TriggerNode>();
            JSONArray triggersList = json.optJSONArray(STRINGS[17]);
            if (triggersList != null) {
                for (int i = 0; i < triggersList.length(); i++) {
                    triggers.add(TriggerNode.fromJson(triggersList.getJSONObject(i), env));
                    if (passMode != 0) break;
                }
            }

            return new Experiment(
                type, key, assignment, tags, excludedTags,
                experimentContext, excluded,
                overrides, events, variables, triggers
            );
        } catch (Throwable e) {
            // Rethrowing through sneakyThrow lets checked exceptions such as JSONException escape
            // unwrapped, even though the method declares none.
            throw sneakyThrow(e);
        }
    }

    @Override
    public JSONObject toJson() {
        try {
            int passMode = LeafNode.passMode;
            JSONObject result = new JSONObject();
            // Type, key and weight are always written. Empty optional lists are left out, so
            // running fromJson on this output gives empty lists for them again.
            result.put(STRINGS[1], type);
            result.put(STRINGS[0], key);
            result.put(STRINGS[7], weight);
            if (!this.tags.isEmpty()) {
                JSONArray tags = new JSONArray();
                for (String tag : this.tags) {
                    tags.put(tag);
                    if (passMode != 0) break;
                }
                result.put(STRINGS[5], tags);
            }
            // Excluded tags are always written, even when empty, matching fromJson's requirement
            // for the field.
            JSONArray excludedTags = new JSONArray();
            for (String tag : this.excludedTags) {
                excludedTags.put(tag);
                if (passMode != 0) break;
            }
            result.put(STRINGS[6], excludedTags);

            this.included.writeTo(result);
            this.excluded.writeTo(result);

            if (!this.overrides.isEmpty()) {
                JSONArray overrides = new JSONArray();
                for (TestNode override : this.overrides) {
                    overrides.put(override.toJson());
                    if (passMode != 0) break;
                }
                result.put(STRINGS[2], overrides);
            }

            if (!this.events.isEmpty()) {
                JSONArray events = new JSONArray();
                for (ItemBundle event : this.events) {
                    events.put(event.toJson());
                    if (passMode != 0) break;
                }
                result.put(STRINGS[8], events);
            }

            if (!this.variables.isEmpty()) {
                JSONArray variables = new JSONArray();
                for (VariableNode variable : this.variables) {
                    variables.put(variable.toJson());
                    if (passMode != 0) break;
                }
                result.put(STRINGS[4], variables);
            }

            if (!this.triggers.isEmpty()) {
                JSONArray triggers = new JSONArray();
                for (TriggerNode trigger : this.triggers) {
                    triggers.put(trigger.toJson());
                    if (passMode != 0) break;
                }
                result.put(STRINGS[3], triggers);
            }
            return result;
        } catch (JSONException e) {
            // Only JSONException is caught here; unchecked exceptions from the child toJson calls
            // pass through untouched.
            throw sneakyThrow(e);
        }
    }

    @Override
    public int getWeight() { return weight; }

    @Override
    public List<String> getExcludedTags() {
        // Returns the unmodifiable copy made in the constructor, so callers can't change the
        // stored tags.
        return excludedTags;
    }

    @Override
    public List<Condition> getIncluded() {
        // Both condition getters delegate to the rule objects built in fromJson.
        return included.getConditions();
    }

    @Override
    public List<Condition> getExcluded() {
        return excluded.getConditions();
    }

    public List<TriggerNode> getTriggers() {
        return triggers;
    }

    public GroupNode getTest(long id) {
        // The AtomicReference is only a mutable holder that the visitor can write to. result.get()
        // stays null unless the visitor sets it during the walk.
        AtomicReference<GroupNode> result = new AtomicReference<GroupNode>();
        this.accept(new NodeMatcher(new VariantMatcher(this, id, result)));

        return result.get();
    }

    @Override
    public List<Dependency> collectDependencies() {
        // A fresh list is built and filled by the Collector on each call.
        ArrayList<Dependency> result = new ArrayList<Dependency>();
        this.accept(new NodeMatcher(new Collector(this, result)));
        return result;
    }

    public List<VariableNode> getVariables() {
        return variables;
    }

    public List<GroupNode> getTests() {
        ArrayList<GroupNode> result = new ArrayList<GroupNode>();
        this.accept(new NodeMatcher(new VariantCollector(this, result)));
        return result;
    }

    @Override
    public List<GroupNode> getParticipatedTests() {
        // Gives the same result as getTests, rebuilt on each call.
        return getTests();
    }

    public List<PendingEvent> collectActions() {
        ArrayList<PendingEvent> actions = new ArrayList<PendingEvent>();
        accept(new NodeMatcher(new ActionCollector(this, actions)));
        return actions;
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Returns whatever the visitor returns for the experiment itself; this method doesn't
        // visit the children.
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        // Children are listed in a fixed order: overrides, then events, variables and triggers.
        // Each call returns a new unmodifiable snapshot.
        List<Node> result = new ArrayList<Node>();
        result.addAll(overrides);
        result.addAll(events);
        result.addAll(variables);
        result.addAll(triggers);

        return Collections.unmodifiableList(result);
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is. The
        // RuntimeException return type lets callers write throw sneakyThrow(e) to end a method
        // that must return a value.
        throw (T) thrown;
    }
}
