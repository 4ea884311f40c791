/*
 * A config leaf that the app reads by its name, adding a default flag to the rules that LeafNode
 * holds. Subclasses supply the value through getValue, the name serves as the lookup key, and the
 * full name joins the type, value and name with dots.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named variant value that the app reads (a variable or a code-block test).
 */
public abstract class Variant extends LeafNode {
    protected final String name;
    private final boolean isDefault;

    public Variant(String name, boolean isDefault, RequiredRules params, ExclusionRules excluded) {
        super(params, excluded);
        this.name = name;
        this.isDefault = isDefault;
    }

    public abstract Object getValue();

    /**
     * The base class gives no value map and returns null, so callers of getValues must allow for
     * null.
     */
    public Map<String, Object> getValues() {
        return null;
    }

    /**
     * True when the variant stands for the code's own default value.
     */
    public boolean isDefault() {
        return isDefault;
    }

    /**
     * The key the app's reads find the variant under: its name.
     */
    public String getKey() {
        return name;
    }

    /**
     * The variant's full name: type, value (if any) and name.
     */
    public String getFullName() {
        return formatName(getType(), null, name);
    }

    /**
     * A null value is left out along with its dot: type "string", value 3 and name "color" give
     * "string.3.color", and with a null value they give "string.color".
     */
    public static String formatName(String type, Object value, String name) {
        StringBuilder result = new StringBuilder(type).append('.');
        if (value != null) {
            result.append(value).append('.');
        }
        return result.append(name).toString();
    }

    @Override
    protected void writeJson(JSONObject json) throws JSONException {
        json.put("", name);
        json.put("", isDefault);
    }
}
