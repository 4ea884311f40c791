package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an experiment, which includes the values the experiment defines
 * and the rules regarding which users receive these values.
 * 
 * User rules are {@link TargetingRule}s, each holding {@link FilterTree}s.
 */
public class ExperimentConfig extends BaseConfig {
  private final int version;
  private final String name;
  private final List<String> keys = new ArrayList<String>();
  private final List<TargetingRule> conditions = new ArrayList<TargetingRule>();
  private final List<VariantOverride> overrides;
  private final int rolloutPercent;

  private static final String[] lookupStrings;

  static {
    // Masked string table, unmasked with a repeating five-value XOR key
    String[] strings = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    final int[] mask = { 47, 104, 27, 96, 62 };
    for (int n = 0; n < strings.length; n++) {
      char[] chars = strings[n].toCharArray();
      for (int i = 0; i < chars.length; i++)
        chars[i] = (char) (chars[i] ^ mask[i % 5]);
      strings[n] = new String(chars).intern();
    }
    lookupStrings = strings;
  }

  protected ExperimentConfig(JSONObject json, Environment settings) {
    try {
      version = json.getInt(lookupStrings[6]);
      if (version != 3)
        throw new ConfigException(lookupStrings[11]);

      name = json.getString(lookupStrings[9]);
      if (name == null || "".equals(name))
        throw new ConfigException(lookupStrings[12]);

      rolloutPercent = json.getInt(lookupStrings[17]);

      JSONArray jsonKeys = json.getJSONArray(lookupStrings[16]);
      int size = jsonKeys.length();
      for (int i = 0; i != size; ++i) {
        String key = jsonKeys.getString(i);
        if (key == null || "".equals(key))
          throw new ConfigException(lookupStrings[18]);

        keys.add(key);
      }
      if (keys.size() == 0)
        throw new ConfigException(lookupStrings[8]);

      loadItems(conditions, json, lookupStrings[7], settings);

      if (json.has(lookupStrings[14]))
        loadItems(conditions, json, lookupStrings[13], settings);

      overrides = new ArrayList<VariantOverride>();
      if (json.has(lookupStrings[15])) {
        JSONArray jsonOverrides = json.getJSONArray(lookupStrings[10]);
        size = jsonOverrides.length();
        for (int i = 0; i != size; i++) {
          overrides.add(VariantOverride.fromJson(jsonOverrides.getJSONObject(i)));
        }
      }
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  private static void loadItems(List<TargetingRule> items, JSONObject json, String jsonKey, Environment settings) throws JSONException {
    JSONArray jsonItems = json.getJSONArray(jsonKey);
    int size = jsonItems.length();
    for (int i = 0; i != size; ++i)
      items.add(TargetingRule.fromJson(jsonItems.getJSONObject(i), settings));
  }

  /**
   * Creates experiment from its JSON serialization
   * 
   * @param json
   *          The serialized experiment
   * @return The experiment as Java object
   */
  public static ExperimentConfig fromJson(JSONObject json, Environment settings) {
    return new ExperimentConfig(json, settings);
  }

  /**
   * Returns config, serialized as JSON object
   * 
   * @return The experiment serialized as {@link JSONObject}.
   */
  @Override
  public JSONObject toJson() {
    try {
    JSONObject json = new JSONObject();
    json.put(lookupStrings[5], version);
    json.put(lookupStrings[0], name);
    json.put(lookupStrings[4], rolloutPercent);

    JSONArray jsonKeys = new JSONArray();
    for (String key : keys)
      jsonKeys.put(key);
    json.put(lookupStrings[3], jsonKeys);

    JSONArray jsonConditions = new JSONArray();
    for (TargetingRule item : conditions)
      jsonConditions.put(item.toJson());
    json.put(lookupStrings[2], jsonConditions);

    JSONArray jsonOverrides = new JSONArray();
    for (VariantOverride override : overrides)
      jsonOverrides.put(override.toJson());
    json.put(lookupStrings[1], jsonOverrides);

    return json;
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  @Override
  public List<Dependency> collectDependencies() {
    List<Dependency> dependencies = new ArrayList<Dependency>();
    // Injecting dependencies from filters
    for (TargetingRule rule : getConditions()) {
      for (FilterTree tree : rule.getFilterTrees()) {
        if (tree instanceof FilterGroup) {
          final List<ExperimentWrapper> wrappers = ((FilterGroup) tree).getExperiments();
          for (ExperimentWrapper ew : wrappers) {
            dependencies.addAll(ew.experiment.dependencies);
          }
        }
      }
      final FilterTree filters = rule.getRootFilter();
      if (filters instanceof FilterGroup) {
        final List<ExperimentWrapper> wrappers = ((FilterGroup) filters).getExperiments();
        for (ExperimentWrapper ew : wrappers) {
          dependencies.addAll(ew.experiment.dependencies);
        }
      }
    }
    // Add dependencies from variants
    for (VariantOverride override : overrides) {
      dependencies.addAll(override.variant.dependencies);
    }
    return dependencies;
  }

  /**
   * Gets rollout percentage of experiment
   * 
   * @return the rollout percentage
   */
  @Override
  public int getWeight() {
    return rolloutPercent;
  }

  /**
   * Returns the list of keys of this experiment.
   * 
   * @return Immutable list of keys
   */
  @Override
  public List<String> getExcludedTags() {
    return Collections.unmodifiableList(keys);
  }

  /**
   * Returns the targeting rules of this experiment.
   * 
   * @return An immutable list of the rules
   */
  public List<TargetingRule> getConditions() {
    return Collections.unmodifiableList(conditions);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
