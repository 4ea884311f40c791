/*
 * Converts between a JSONObject and StateDrawableData in both directions, using a DrawableRegistry
 * chosen for the cache given to the constructor to turn each state's Drawable into JSON and back.
 * serialize walks the states by index and writes each one's state-set integers and drawable JSON
 * into one array. deserialize reads such an array and rebuilds a StateListDrawable, setting
 * flagged entries aside in a separate list. Key strings come from a static table filled when the
 * class loads. When ImageStore.loopGuard is nonzero, each loop stops after its first element.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawableStateConverter implements Converter<JSONObject, StateDrawableData> {
    private static final String TAG;
    private static final String[] keys;
    public static ValueCodec<JSONArray> arrayCodec = new DrawableArrayValueType(DrawableRegistry.DEFAULT);
    /**
     * Chosen once per instance from the cache, and used for toJson in serialize and for fromJson
     * in deserialize.
     */
    private DrawableRegistry drawableConverter;

    static {
        keys = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
        TAG = DrawableStateConverter.class.getSimpleName();
    }

    public DrawableStateConverter(DrawableCache cache) {
        this.drawableConverter = DrawableRegistry.forCache(cache);
    }

    @Override
    public JSONObject serialize(StateDrawableData drawable) {
        final int o = ImageStore.loopGuard;
        try {
            JSONArray states = new JSONArray();
            try {
                final int stateCount = drawable.getStateCount();
                // Each state becomes an object holding its integer state set and its drawable's
                // JSON, appended in index order so array positions follow the source states.
                for (int i = 0; i < stateCount; ++i) {
                    final int[] stateSet = drawable.getStateSet(i);
                    final Drawable stateDrawable = drawable.getDrawable(i);
                    final JSONArray stateJson = new JSONArray();
                    for (final int state : stateSet) {
                        stateJson.put(state);
                        if (o != 0) {
                            break;
                        }
                    }
                    final JSONObject stateInfo = new JSONObject();
                    stateInfo.put(DrawableStateConverter.keys[6], stateJson);
                    stateInfo.put(DrawableStateConverter.keys[8], this.drawableConverter.toJson(DrawableUtils.wrap(stateDrawable)));
                    states.put(stateInfo);
                    if (o != 0) {
                        break;
                    }
                }
            }
            catch (JSONException e) {
                // A JSONException while building the states becomes an AbortException with a fixed
                // message instead of escaping as a checked exception.
                throw new AbortException(DrawableStateConverter.keys[5]);
            }
            final JSONObject json = new JSONObject();
            json.put(DrawableStateConverter.keys[7], states);
            return json;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    @Override
    public StateDrawableData deserialize(final JSONObject json) throws JSONException {
        final int o = ImageStore.loopGuard;
        final JSONArray states = json.getJSONArray(DrawableStateConverter.keys[2]);
        final StateListDrawable stateDrawable = new StateListDrawable();
        final List<int[]> noCompatStates = new ArrayList<int[]>();
        for (int i = 0; i < states.length(); ++i) {
            final JSONObject stateInfo = states.getJSONObject(i);
            // JsonUtils.unwrap turns the array into a List and widens Integer elements to Long, so
            // each element is read back through Number.intValue.
            final List<Object> stateSet = (List<Object>) JsonUtils.unwrap(stateInfo.getJSONArray(DrawableStateConverter.keys[3]));
            final int[] stateArray = new int[stateSet.size()];
            for (int j = 0; j < stateSet.size(); ++j) {
                stateArray[j] = ((Number) stateSet.get(j)).intValue();
                if (o != 0) {
                    break;
                }
            }
            // A flagged entry keeps its state set in noCompatStates and gets no drawable in the
            // StateListDrawable, unless the loop guard is set.
            final boolean skipped = stateInfo.has(DrawableStateConverter.keys[4]) && stateInfo.getBoolean(DrawableStateConverter.keys[1]);
            if (skipped) {
                noCompatStates.add(stateArray);
            }
            if (!skipped || o != 0) {
                final Drawable drawable = this.drawableConverter.fromJson(stateInfo.getJSONObject(DrawableStateConverter.keys[0])).toDrawable(null);
                stateDrawable.addState(stateArray, drawable);
            }
            if (o != 0) {
                break;
            }
        }
        return new StateDrawableData(null, stateDrawable, noCompatStates);
    }
    
    @Override
    public Class<JSONObject> serializedType() {
        return JSONObject.class;
    }
    
    @Override
    public Class<StateDrawableData> valueType() {
        return StateDrawableData.class;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Reverses the XOR masking applied to string literals.
    private static String decode(final String masked) {
        final char[] chars = masked.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            final int mask;
            switch (n % 5) {
                case 0:
                    mask = 32;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 68;
                    break;
                case 3:
                    mask = 99;
                    break;
                default:
                    mask = 38;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
        }
        return new String(chars).intern();
    }
}
