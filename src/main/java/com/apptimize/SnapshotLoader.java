/*
 * Reads the string cached under the key snapshot inside one read of a local store and parses it
 * into a Snapshot. The test ids, active ids and keys are read directly; the state, the two variant
 * maps and the dependencies go to StateEntry, LeafNode and Dependency parsers. A missing cache or
 * any handled parse failure makes load return null, and failures are also logged and reported to
 * the environment's error reporter as PARSE_ERROR.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the snapshot cached in a local store; null when there is none or it cannot be read.
 */
final class SnapshotLoader {
    static final String TAG = SnapshotLoader.class.getSimpleName();
    static final String KEY = "snapshot";

    private SnapshotLoader() {
    }

    static Snapshot load(KeyValueDatabase store, Environment env) {
        ConfigReadState read = store.beginRead();
        String cached;
        try {
            // setSuccessful is reached only when get returns; if get throws, end still runs in
            // finally and the exception leaves load, since the parse handlers below do not cover
            // it.
            cached = read.get(KEY);
            read.setSuccessful();
        } finally {
            read.end();
        }
        // Nothing cached gives null with no error logged or reported.
        if (cached == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(cached);
            Map<String, Long> testIds = new HashMap<String, Long>();
            // testIds, activeIds, keys, state, variants, preloadedVariants and tests are all
            // required; any missing one throws JSONException, so load returns null.
            JSONObject testIdsJson = json.getJSONObject("testIds");
            for (Iterator<String> names = testIdsJson.keys(); names.hasNext(); ) {
                String name = names.next();
                testIds.put(name, testIdsJson.getLong(name));
            }
            Set<Long> activeIds = new HashSet<Long>();
            JSONArray activeJson = json.getJSONArray("activeIds");
            for (int i = 0; i < activeJson.length(); i++) {
                activeIds.add(activeJson.getLong(i));
            }
            Set<String> keys = new HashSet<String>();
            JSONArray keysJson = json.getJSONArray("keys");
            for (int i = 0; i < keysJson.length(); i++) {
                keys.add(keysJson.getString(i));
            }
            return new Snapshot(
                    StateEntry.fromJson(json.getJSONObject("state"), env),
                    variants(json.getJSONObject("variants"), env),
                    variants(json.getJSONObject("preloadedVariants"), env),
                    testIds,
                    activeIds,
                    keys,
                    Dependency.fromJson(json.getJSONArray("tests")));
        } catch (JSONException e) {
            Logger.error(TAG, "cannot read the cached snapshot", e);
            env.getErrorReporter().report(EventType.PARSE_ERROR, e);
        } catch (ConfigException e) {
            Logger.error(TAG, "cannot read the cached snapshot", e);
            env.getErrorReporter().report(EventType.PARSE_ERROR, e);
        } catch (ClassCastException e) {
            Logger.error(TAG, "cannot read the cached snapshot", e);
            env.getErrorReporter().report(EventType.PARSE_ERROR, e);
        }
        // Reached only after a handled failure, so a cache that cannot be read looks the same to
        // callers as no cache.
        return null;
    }

    private static Map<String, Variant> variants(JSONObject json, Environment env) throws JSONException {
        Map<String, Variant> result = new HashMap<String, Variant>();
        for (Iterator<String> names = json.keys(); names.hasNext(); ) {
            String name = names.next();
            // Every value in the object must parse to a Variant, or the cast throws
            // ClassCastException and the whole snapshot is dropped.
            result.put(name, (Variant) LeafNode.fromJson(json.getJSONObject(name), env));
        }
        return result;
    }
}
