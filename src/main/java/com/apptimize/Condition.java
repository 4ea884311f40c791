/*
 * Parses a JSON condition into a value provider, an operator and a typed expected value, then
 * evaluates it against an EvalContext to true, false or null, where null means the result could
 * not be decided. fromJson looks up the operator in operatorTypes to pick the value shape, and
 * evaluate dispatches on that same shape: scalar comparison, list membership, set intersection,
 * component matching, boolean combination of nested child conditions, or key-store checks. toJson
 * writes the parsed fields back out, and toJsonFiltered and toJsonArrayFor add the provider's
 * resolved runtime value for reporting. keysFor walks nested conditions and turns each key
 * provider into a URL: it fills a template from the context state with context attributes and
 * appends the context version. JSON keys and log texts are looked up by index in the STRINGS
 * table, which is built once in a static block.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition {
    /**
     * Log tag passed to every Logger call in this class.
     */
    static final String TAG = Condition.class.getSimpleName();

    // XOR-encoded string table, decoded once when the class is loaded.
    private static final String[] STRINGS;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        // Decoding keeps each entry at its index, and every STRINGS[n] reference below depends on
        // that position, so entries must not be reordered or removed.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        STRINGS = decoded;
    }

    /**
     * Source of the runtime value for scalar, list, map and set conditions; null when the JSON
     * named none, in which case evaluate logs and returns null for those shapes.
     */
    private Provider provider;
    private Operator operator;
    /**
     * Expected value whose runtime class follows valueType: an unmodifiable list of child
     * conditions, an unmodifiable list of strings and numbers, an unmodifiable set, an
     * unmodifiable map, or a String or Number; null when the JSON lacked it.
     */
    private Object value;
    /**
     * Kept from parsing; fromJson hands it to context providers and to nested child conditions.
     */
    private Environment environment;
    // abstract type of value
    private ValueType valueType;

    /**
     * Private, so instances come only from fromJson, which sets valueType consistent with the
     * runtime class of value.
     */
    private Condition(ValueType valueType, Provider provider, Operator operator,
                      Object value, Environment environment) {
        this.valueType = valueType;
        this.provider = provider;
        this.operator = operator;
        this.value = value;
        this.environment = environment;
    }

    // Each character is XORed with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static Condition fromJson(final JSONObject conditionJson, Environment environment) throws JSONException {
        // Each possible provider source is read as an optional string, so an absent key leaves its
        // variable null.
        final String literal = conditionJson.optString(STRINGS[24], null);
        final String expression = conditionJson.optString(STRINGS[27], null);
        final String scriptName = conditionJson.optString(STRINGS[20], null);
        final String contextName = conditionJson.optString(STRINGS[17], null);
        final String key = conditionJson.optString(STRINGS[19], null);
        // Read without a null default, so parseOperator always receives a non-null string.
        final String operatorName = conditionJson.optString(STRINGS[16]);

        // Each present source overwrites the previous choice, but the count check at the end
        // throws when more than one is set, so a returned condition has at most one provider.
        Provider provider = null;
        if (literal != null) {
            provider = new LiteralProvider(literal);
        }
        if (expression != null) {
            provider = new ExpressionProvider(expression);
        }
        if (scriptName != null) {
            provider = new ScriptProvider(scriptName);
        }
        if (contextName != null) {
            provider = new ContextProvider(contextName, environment);
        }
        if (key != null) {
            provider = new KeyProvider(key);
        }

        Object conditionValue = null;
        // The operator fixes valueType, and valueType decides which JSON key holds the expected
        // value and how it is converted.
        Operator operator = parseOperator(operatorName);
        ValueType valueType = typeOf(operator);
        if (valueType == ValueType.CONDITIONS) {
            final JSONArray valueJson = conditionJson.optJSONArray(STRINGS[23]);
            if (valueJson == null) {
                conditionValue = null;
            } else {
                final List<Condition> conditions = new ArrayList<Condition>();
                // Each child is parsed recursively; a child that throws becomes a null entry
                // instead of failing the parent, which keeps positions and makes AND and OR
                // undecided unless another child settles them.
                for (int i = 0; i != valueJson .length(); i++) {
                    try {
                        conditions.add(Condition.fromJson(valueJson.getJSONObject(i), environment));
                    } catch (Exception e) {
                        conditions.add(null);
                    }
                }
                conditionValue = Collections.unmodifiableList(conditions);
            }
        } else if (valueType == ValueType.LIST) {
            final JSONArray listJson = conditionJson.optJSONArray(STRINGS[26]);
            if (listJson == null) {
                conditionValue = null;
            } else {
                List<Object> list = new ArrayList<Object>();
                for (int i = 0; i != listJson.length(); i++) {
                    // Only strings and numbers are kept; JSON null and any other type become null
                    // entries, which make CONTAINS undecided unless a matching item is found.
                    if (listJson.isNull(i)) {
                        list.add(null);
                    } else {
                        Object value = listJson.get(i);
                        if (value instanceof String || value instanceof Number) {
                            list.add(listJson.get(i));
                        } else {
                            list.add(null);
                        }
                    }
                }
                conditionValue = Collections.unmodifiableList(list);
            }
        } else if (valueType == ValueType.SET && operator == Operator.INTERSECTS) {
            final JSONArray setJson = conditionJson.optJSONArray(STRINGS[29]);
            if (setJson == null) {
                conditionValue = null;
            } else {
                Set<Object> set = new HashSet<Object>();
                for (int i = 0; i != setJson.length(); i++) {
                    if (setJson.isNull(i)) {
                        set.add(null);
                    } else {
                        Object value = setJson.get(i);
                        if (value instanceof String) {
                            set.add(setJson.get(i));
                        } else if (value instanceof Integer || value instanceof Number) {
                            // Numbers are stored as text, so a JSON 5 becomes "5"; the set then
                            // holds only strings and nulls.
                            set.add(setJson.get(i).toString());
                        } else {
                            set.add(null);
                        }
                    }
                }
                conditionValue = Collections.unmodifiableSet(set);
            }
        } else if (valueType == ValueType.MAP && operator == Operator.MATCHES) {
            final JSONObject mapJson = conditionJson.optJSONObject(STRINGS[21]);
            if (mapJson == null) {
                conditionValue = null;
            } else {
                // The JSON object is converted by the JSON and typing helpers and wrapped
                // read-only.
                conditionValue = Collections.unmodifiableMap(ConditionUtils.toTypedMap(JsonUtils.toMap(mapJson), String.class));
            }
        } else if ((valueType == ValueType.SCALAR) || (valueType == ValueType.LITERAL)) {
            if (conditionJson.isNull(STRINGS[28])) {
                conditionValue = null;
            } else {
                Object value = conditionJson.get(STRINGS[15]);
                // Booleans, objects and arrays are dropped to null, so a scalar or literal value
                // is always a String, a Number or null.
                if (value instanceof String || value instanceof Number) {
                    conditionValue = value;
                } else {
                    conditionValue = null;
                }
            }
        } else {
            // Reached only for ValueType.UNKNOWN, because operatorTypes maps MAP only to MATCHES
            // and SET only to INTERSECTS; the raw value is kept, but evaluate returns null for
            // such a condition.
            Logger.warn(TAG, STRINGS[25]);
            conditionValue = conditionJson.opt(STRINGS[22]);
        }

        // This check runs after the value and any children have been parsed; the JSONException it
        // throws is caught by a parent fromJson and turned into a null child.
        if (ConditionUtils.countSet(literal, expression, scriptName, contextName, key) > 1) {
            throw new JSONException(STRINGS[18]);
        }

        return new Condition(valueType, provider, operator, conditionValue, environment);
    }

    /**
     * Lets the provider write its own fields, then writes the operator name, then writes the value
     * under a key chosen by valueType; a null value leaves the value key out.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (provider != null) {
            provider.writeTo(json);
        }
        json.put(STRINGS[64], operatorName(operator));
        if (value == null) {
            return json;
        }
        if (valueType == ValueType.CONDITIONS) {
            // The unchecked cast relies on fromJson having built a list of conditions for this
            // shape; null children are written as JSON null so positions survive.
            final List<Condition> conditions = (List<Condition>) value;
            final JSONArray valueJson = new JSONArray();
            for (Condition condition : conditions) {
                if (null == condition) {
                    valueJson.put(JSONObject.NULL);
                } else {
                    valueJson.put(condition.toJson());
                }
            }
            json.put(STRINGS[63], valueJson);
        } else if (valueType == ValueType.LIST) {
            final List<Object> valueList = (List<Object>) value;
            final JSONArray valueJson = new JSONArray();
            for (Object o : valueList) {
                valueJson.put(o);
            }
            json.put(STRINGS[66], valueJson);
        } else if (valueType == ValueType.SET) {
            final Set<Object> valueSet = (Set<Object>) value;
            final JSONArray valueJson = new JSONArray();
            for (Object o : valueSet) {
                valueJson.put(o);
            }
            json.put(STRINGS[62], valueJson);
        } else if (valueType == ValueType.MAP && operator == Operator.MATCHES) {
            final Map<Object, Object> valueMap = (Map<Object, Object>) value;
            JSONObject valueJson = new JSONObject(valueMap);
            json.put(STRINGS[61], valueJson);
        } else {
            // Scalar, literal and unknown values are written as they are.
            json.put(STRINGS[65], value);
        }
        return json;
    }

    /**
     * Every element must be non-null, because toJson is called on each one.
     */
    public static JSONArray toJsonArray(List<Condition> conditions) throws JSONException {
        JSONArray json = new JSONArray();
        for (Condition condition : conditions) {
            json.put(condition.toJson());
        }
        return json;
    }

    /**
     * Adds the provider's current runtime value to the plain JSON form; a null resolved value
     * leaves that key absent, because JSONObject.put removes a key when given null.
     */
    public JSONObject toJsonFiltered(EvalContext context) {
        if (valueType != ValueType.SCALAR && valueType != ValueType.LIST) {
            // Only scalar and list conditions are reported.
            return null;
        }

        try {
            JSONObject json = this.toJson();
            json.put(STRINGS[89], resolveRaw(context));
            return json;
        } catch (Throwable t) {
            // Rethrows the JSONException from toJson or put without this method declaring it.
            throw sneakyThrow(t);
        }
    }

    /**
     * Only a TRUE result counts, so false and undecided conditions are both left out; the set uses
     * identity, since Condition does not override equals or hashCode.
     */
    public static Set<Condition> filterMatching(List<Condition> conditions, EvalContext context) {
        // Collects the conditions that evaluate to true.
        Set<Condition> matching = new HashSet<>();
        for (Condition condition : conditions) {
            Boolean result = condition.evaluate(context);
            if (result != null && result) {
                matching.add(condition);
            }
        }

        return matching;
    }

    /**
     * The complement of filterMatching, so undecided conditions land here along with false ones;
     * duplicate list entries collapse into one.
     */
    public static Set<Condition> filterNotMatching(List<Condition> conditions, EvalContext context) {
        Set<Condition> notMatching = new HashSet<>(conditions);
        notMatching.removeAll(filterMatching(conditions, context));
        return notMatching;
    }

    /**
     * Conditions that are neither scalar nor list make toJsonFiltered return null and are skipped.
     */
    public static JSONArray toJsonArrayFor(Collection<Condition> conditions, EvalContext context) {
        JSONArray json = new JSONArray();
        for (Condition condition : conditions) {
            JSONObject conditionObject = condition.toJsonFiltered(context);
            if (conditionObject != null) {
                json.put(conditionObject);
            }
        }

        return json;
    }

    /**
     * Three-valued result: null means missing data, an unknown operator or a type mismatch, and
     * callers must not treat it as false.
     */
    public Boolean evaluate(EvalContext context) {
        if (valueType == ValueType.UNKNOWN) {
            Logger.warn(TAG, STRINGS[13]);
            return null;
        }

        if (valueType == ValueType.SCALAR || valueType == ValueType.LIST
                || valueType == ValueType.MAP || valueType == ValueType.SET) {

            if (provider == null) {
                Logger.fatal(TAG, STRINGS[12]);
                return null;
            }

            // Asked before resolving, so the provider decides whether strings are compared as
            // versions.
            boolean isVersion = provider.isVersion(context);

            // A null runtime value makes the whole condition undecided; resolveRaw has already
            // reset the provider in that case.
            Object valueObject = resolveRaw(context);
            if (null == valueObject) {
                return null;
            }

            if (valueType == ValueType.SCALAR) {
                return evaluateValue(valueObject, isVersion);
            } else if (valueType == ValueType.LIST) {
                return evaluateContains(valueObject, isVersion);
            } else if (valueType == ValueType.SET) {
                return  evaluateIntersects(valueObject);
            } else {
                return evaluateMapList(valueObject);
            }
        } else if (valueType == ValueType.CONDITIONS) {
            return evaluateList(context);
        } else if (valueType == ValueType.LITERAL) {
            // Literal conditions ignore the provider; their value is a key name or an operator
            // name checked against the context's store.
            return evaluateStore(context.getStore());
        } else {
            Logger.error(TAG, STRINGS[14] + valueType);
            return null;
        }
    }

    private Boolean evaluateValue(Object valueObject, boolean isVersion) {
        if (valueType != ValueType.SCALAR) {
            throw new IllegalStateException();
        }
        if (valueObject == null) {
            Logger.warn(TAG, STRINGS[41]);
            return null;
        }

        // Delegates with this condition's operator and expected value; the valueType guard above
        // keeps list and set values out of scalar comparison.
        return compareValues(valueObject, operator, value, isVersion);
    }

    /**
     * Coerces mixed types before comparing: a Number runtime value against "3.0" parses the
     * expected text to 3.0, and a runtime "10" against 9 parses to 10.0, so GREATER gives true;
     * text that fails to parse keeps the mismatch, and the type checks below log it and return
     * null.
     */
    private static Boolean compareValues(Object valueObject, Operator operator, Object value, boolean isVersion) {
        if (valueObject == null) return null;

        if (valueObject instanceof Number && value instanceof String) {
            try {
                value = Double.valueOf((String) value);
            } catch (NumberFormatException e) {
                // Not a number
            }
        }

        if (valueObject instanceof String && value instanceof Number) {
            try {
                valueObject = Double.valueOf((String) valueObject);
            } catch (NumberFormatException e) {
                // Not a number
            }
        }

        if (valueObject instanceof String) {
            if (null == value) {
                Logger.info(TAG, STRINGS[51]);
                return null;
            }

            if (!(value instanceof String)) {
                Logger.info(TAG, STRINGS[43] + value + STRINGS[52] + value.getClass() +
                        STRINGS[50]);
                return null;
            }

            return compareStrings((String) valueObject, operator, (String) value, isVersion);
        } else if (valueObject instanceof Number) {
            if (null == value) {
                Logger.info(TAG, STRINGS[42]);
                return null;
            }

            if (!(value instanceof Number)) {
                Logger.info(TAG, STRINGS[47] + value + STRINGS[46] + value.getClass() +
                        STRINGS[48]);
                return null;
            }

            return compareDoubles(((Number) valueObject).doubleValue(), operator, ((Number) value).doubleValue());
        } else if (valueObject instanceof Boolean) {
            // IS with no expected value returns the runtime boolean itself; otherwise the expected
            // value must be one of two fixed texts mapped to true or false, and any other text
            // gives null.
            if (null == value && operator == Operator.IS) {
                return (Boolean) valueObject;
            } else if (!(valueObject instanceof Boolean) || !(value instanceof String)) {
                return null;
            } else {
                boolean valueBool;
                if (value.equals(STRINGS[44])) {
                    valueBool = true;
                } else if (value.equals(STRINGS[45])) {
                    valueBool = false;
                } else {
                    Logger.info(TAG, STRINGS[49] + value);
                    return null;
                }
                return compareBooleans((Boolean) valueObject, operator, valueBool);
            }
        } else {
            return null;
        }
    }

    /**
     * Only EQUAL is defined for booleans; every other operator is logged and gives null.
     */
    private static Boolean compareBooleans(boolean left, Operator operator, boolean right) {
        Logger.debug(TAG, STRINGS[88] + operatorName(operator) + STRINGS[87] + left + STRINGS[85] + right);
        if (operator != Operator.EQUAL) {
            Logger.info(TAG, STRINGS[86] + operator);
            return null;
        }

        return (left == right);
    }
    /**
     * Compares with a 1e-8 tolerance, so 0.1+0.2 against 0.3 (difference about 5.5e-17) is EQUAL,
     * is not GREATER, and satisfies GREATER_OR_EQUAL and LESS_OR_EQUAL.
     */
    private static Boolean compareDoubles(double left, Operator operator, double right) {
        Logger.debug(TAG, STRINGS[0] + operatorName(operator) + STRINGS[1] + left + STRINGS[2] + right);
        final double EPS = 1e-8;
        final double difference = left - right;

        if (operator == Operator.EQUAL) {
            return (Math.abs(difference) < EPS);
        } else if (operator == Operator.NOT_EQUAL) {
            return (Math.abs(difference) > EPS);
        } else if (operator == Operator.GREATER) {
            return (difference > EPS);
        } else if (operator == Operator.GREATER_OR_EQUAL) {
            return (difference > -EPS);
        } else if (operator == Operator.LESS) {
            return (difference < -EPS);
        } else if (operator == Operator.LESS_OR_EQUAL) {
            return (difference < EPS);
        } else {
            return null;
        }
    }

    /**
     * Regex operators are checked first and ignore isVersion; other string comparisons depend on
     * whether the provider reports a version value.
     */
    private static Boolean compareStrings(String left, Operator operator, String right, boolean isVersion) {
        Logger.debug(TAG, STRINGS[84] + operatorName(operator) + STRINGS[82] + left + STRINGS[83] + right);
        if (operator == Operator.REGEX) {
            return matchesRegex(left, right);
        }

        if (operator == Operator.NOT_REGEX) {
            Boolean matches = matchesRegex(left, right);
            if (matches == null) {
                return null;
            } else {
                return !matches;
            }
        }

        // Without version semantics only EQUAL and NOT_EQUAL apply, and they ignore case, so "iOS"
        // equals "ios"; ordering operators give null.
        if (!isVersion) {
            if (operator == Operator.EQUAL) {
                return left.toLowerCase().equals(right.toLowerCase());
            } else if (operator == Operator.NOT_EQUAL) {
                return !left.toLowerCase().equals(right.toLowerCase());
            }
            return null;
        }

        // Version ordering compares the numeric parts; a part too large for an int throws
        // NumberFormatException, which is logged and gives null.
        try {
            if (operator == Operator.EQUAL) {
                return compareVersions(left, right) == 0;
            } else if (operator == Operator.NOT_EQUAL) {
                return compareVersions(left, right) != 0;
            } else if (operator == Operator.GREATER) {
                return compareVersions(left, right) > 0;
            } else if (operator == Operator.GREATER_OR_EQUAL) {
                return compareVersions(left, right) >= 0;
            } else if (operator == Operator.LESS) {
                return compareVersions(left, right) < 0;
            } else if (operator == Operator.LESS_OR_EQUAL) {
                return compareVersions(left, right) <= 0;
            } else {
                return null;
            }
        } catch (NumberFormatException e) {
            Logger.error(TAG, STRINGS[81], e);
            return null;
        }
    }

    /**
     * The expected string is the pattern and the runtime string the input; matches() needs the
     * whole input to match, so pattern "ab" does not match "abc"; an invalid pattern gives null.
     */
    private static Boolean matchesRegex(String left, String right) {
        try {
            return Pattern.compile(right, Pattern.CASE_INSENSITIVE).matcher(left).matches();
        } catch (PatternSyntaxException e) {
            Logger.debug(TAG, STRINGS[39] + right);
            return null;
        }
    }

    /**
     * Recurses through nested conditions and adds each leaf's key URL; leaves without a key
     * provider, and templates left unfilled, add nothing.
     */
    private void collectKeys(Set<String> set, EvalContext context) {
        if (value != null && valueType == ValueType.CONDITIONS) {
            for (Condition cond : (List<Condition>) value) {
                cond.collectKeys(set, context);
            }
            return;
        }

        String key = keySetUrl(context);
        if (key != null && ! "".equals(key)) {
            set.add(key);
        }
    }

    /**
     * Looks the provider's key up in the context state to get a URL template; a missing template
     * throws ConfigException, which propagates out of keysFor unchecked.
     */
    private String keySetUrl(EvalContext context) {
        try {
            if (! (provider instanceof KeyProvider)) {
                return null;
            }

            String template = null;
            String key = KeyProvider.getKey((KeyProvider) provider);
            if (key != null) {
                Map<?, ?> features = context.getState().getValues();
                template = (String) features.get(key);
            }

            if (template == null) {
                throw new ConfigException(STRINGS[11]);
            }

            return buildUrl(template, context.getAttributes(), context.getVersion());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns null when any placeholder has no variable; otherwise it parses the filled template
     * as a URL and appends the version as a query parameter, rethrowing MalformedURLException
     * unchecked.
     */
    public static String buildUrl(String template, Map<String, Object> variables, int version) {
        try {
            template = fillTemplate(template, variables);
            if (template == null) return null;

            return appendQuery(new URL(template), STRINGS[36], Integer.toString(version)).toString();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Group 1 of each placeholder match names a variable; the first placeholder without a variable
     * makes the whole result null.
     */
    static String fillTemplate(String template, Map<String, Object> variables) {
        try {
            Pattern p = Pattern.compile(STRINGS[75]);
            String result = template;
            Matcher m = p.matcher(result);
            while (m.find()) {
                Object val = variables.get(m.group(1));
                if (val == null) {
                    return null;
                }

                // Values are URL-encoded before insertion, so a space becomes "+".
                String replaceValue = URLEncoder.encode(val.toString(), STRINGS[76]);
                result = m.replaceFirst(replaceValue);
                // The matcher is rebuilt on the new string and scanning resumes after the inserted
                // text; for example, a placeholder at index 10 replaced by 5 characters resumes at
                // 15, so encoded values are never rescanned.
                int regionStart = m.start(0) + replaceValue.length();
                m = p.matcher(result);
                m.region(regionStart, result.length());
            }

            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Key and value are URL-encoded and added to the URL's text form, and the result is parsed
     * again as a URL.
     */
    static URL appendQuery(URL inputUrl, String key, String value) {
        try {
            String joinChar = "";
            String query = inputUrl.getQuery();
            if (query == null || query.length() == 0) {
                joinChar = "";
            } else {
                joinChar = "";
            }

            String suffix = joinChar + URLEncoder.encode(key.toString(), STRINGS[34])
                    + "" + URLEncoder.encode(value.toString(), STRINGS[35]);

            return new URL(inputUrl.toString() + suffix);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Public entry point: a fresh set collects the URLs of all nested key providers, so duplicates
     * across children collapse.
     */
    public Set<String> keysFor(EvalContext context) {
        Set<String> keys = new HashSet<>();
        collectKeys(keys, context);
        return keys;
    }

    /**
     * Walks the versionPattern matches of both strings in step and parses each as an int, counting
     * a missing part as 0; parts 1,2 against 1,2,0 are equal, and 1,10 is above 1,9, since parts
     * compare as numbers and not as text.
     */
    static int compareVersions(String version1, String version2) {
        Matcher m1 = versionPattern.matcher(version1);
        Matcher m2 = versionPattern.matcher(version2);
        for (boolean f1 = true, f2 = true; f1 || f2;) {
            int v1 = 0;
            f1 = m1.find();
            if (f1) {
                v1 = Integer.parseInt(m1.group());
            }
            int v2 = 0;
            f2 = m2.find();
            if (f2) {
                v2 = Integer.parseInt(m2.group());
            }
            if (v1 < v2) {
                return -1;
            }
            if (v1 > v2) {
                return  1;
            }
        }
        return 0;
    }

    /**
     * Three-valued OR over the list: the first equal item gives TRUE and stops the loop; with no
     * match, any null item or undecided comparison gives null, and otherwise the result is FALSE;
     * NOT_CONTAINS negates only a decided result.
     */
    private Boolean evaluateContains(Object valueObject, boolean isVersion) {
        if (valueType != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }

        final List<?> values = (List<?>) value;
        if (valueObject == null) {
            Logger.warn(TAG, STRINGS[59]);
            return null;
        }

        Logger.debug(TAG, STRINGS[53] + operatorName(operator) + STRINGS[58] +
                valueObject + STRINGS[60] + values);

        Boolean reducedResult = Boolean.FALSE;
        for (Object arg : values) {
            if (arg == null) {
                reducedResult = null;
                Logger.debug(TAG, STRINGS[57] + valueObject + STRINGS[56]);
            } else if (valueObject.equals(arg)) {
                reducedResult = Boolean.TRUE;
                Logger.debug(TAG, STRINGS[55] + valueObject + STRINGS[54] + arg);
                // Exit early, no other hope to change result.
                break;
            } else {
                // Falls back to scalar EQUAL, so runtime "iOS" matches list item "ios", and "3"
                // matches 3 through numeric coercion.
                Boolean equal = compareValues(valueObject, Operator.EQUAL, arg, isVersion);
                if (equal == null) {
                    reducedResult = null;
                } else if (equal) {
                    reducedResult = Boolean.TRUE;
                    // Exit early, no other hope to change result.
                    break;
                }
            }
        }

        if (reducedResult == null) {
            return null;
        }

        if (operator == Operator.NOT_CONTAINS) {
            return !reducedResult;
        }

        if (operator == Operator.CONTAINS) {
            return reducedResult;
        }

        return null;
    }

    /**
     * TRUE when the runtime set shares at least one element with the expected set; because
     * expected numbers were stored as text, a runtime "5" meets a JSON 5, but a runtime Integer 5
     * does not.
     */
    private Boolean evaluateIntersects(Object valueObject) {
        if (valueType != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }

        final Set<?> values = (Set<?>) value;
        if (valueObject == null) {
            Logger.warn(TAG, STRINGS[9]);
            return null;
        }

        Logger.debug(TAG, STRINGS[10] + operatorName(operator) + STRINGS[7] +
                valueObject + STRINGS[8] + values);

        // The runtime value must be a Set; any other type fails this cast.
        Set<?> variableSet = (Set<?>) valueObject;
        Set<Object> intersection = new HashSet<Object>(values);
        intersection.retainAll(variableSet);
        return new Boolean(!intersection.isEmpty());
    }

    /**
     * The runtime value is a list of maps; each one is wrapped as a Component and compared against
     * the expected Component with default options. The first comparison at or above zero gives
     * true, and an empty list gives false.
     */
    private Boolean evaluateMapList(Object valueObject) {
        if (valueType != ValueType.MAP) {
            throw new IllegalStateException();
        }

        if (operator != Operator.MATCHES) {
            Logger.fatal(TAG, STRINGS[71] + operator);
            return null;
        }

        if (value == null) {
            return null;
        }

        final Map<?, ?> expected = (Map<?, ?>) value;
        List<?> components = (List<?>) valueObject;
        if (valueObject == null) {
            Logger.warn(TAG, STRINGS[73]);
            return null;
        }

        Logger.debug(TAG, STRINGS[74] + operatorName(operator) + STRINGS[70] +
                components + STRINGS[72] + expected);
        Component expectedComponent = new Component(expected);
        for (Map<?, ?> map : (List<Map<?, ?>>) components) {
            Component component = new Component(map);
            if (expectedComponent.compareTo(component, new ComparatorOptions()) >= 0) return true;
        }
        return false;
    }

    /**
     * An empty child list is undecided. AND and OR follow three-valued logic: for AND a false
     * child wins, then any missing or undecided child gives null, so [true, null] gives null and
     * [null, false] gives false; OR is the mirror image.
     */
    private Boolean evaluateList(EvalContext context) {
        if (valueType != ValueType.CONDITIONS) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }

        final List<?> conditions = (List<?>) value;
        if (conditions.size() < 1) {
            Logger.verbose(TAG, STRINGS[6]);
            return null;
        }

        if (operator == Operator.AND) {
            Boolean bResult = Boolean.TRUE;
            for (Condition arg : (List<Condition>) conditions) {
                if (arg == null) {
                    bResult = null;
                    continue;
                }
                Boolean b = arg.evaluate(context);
                if (b == null) {
                    bResult = null;
                    continue;
                }
                if (!b) {
                    bResult = Boolean.FALSE;
                    break;
                }
            }
            return bResult;
        }

        if (operator == Operator.OR) {
            Boolean bResult = Boolean.FALSE;
            for (Condition arg : (List<Condition>) conditions) {
                if (arg == null) {
                    bResult = null;
                    continue;
                }
                Boolean b = arg.evaluate(context);
                if (b == null) {
                    bResult = null;
                    continue;
                }
                if (b) {
                    bResult = Boolean.TRUE;
                    break;
                }
            }
            return bResult;
        }

        // NOT needs exactly one child and negates only a decided result.
        if (operator == Operator.NOT) {
            if (conditions.size() != 1) {
                Logger.error(TAG, STRINGS[4]);
                return null;
            }
            Condition arg = (Condition) conditions.get(0);
            if (arg == null) {
                return null;
            }
            Boolean b = arg.evaluate(context);
            if (b == null) {
                return null;
            }
            return !b;
        }

        // Both need exactly one child and look only at whether it can be decided, not at its
        // truth: a missing or undecided child makes NONE true and SOME false, and a child
        // evaluating to either true or false makes SOME true and NONE false.
        if (operator == Operator.NONE || operator == Operator.SOME) {
            Condition cond;
            Boolean bRet;
            if (conditions.size() != 1) {
                Logger.error(TAG, STRINGS[5] +
                        operatorName(operator) + STRINGS[3]);
                return null;
            }
            cond = (Condition) conditions.get(0);
            if (cond == null) {
                return (operator == Operator.NONE);
            }
            bRet = cond.evaluate(context);
            if (bRet == null) {
                return (operator == Operator.NONE);
            }
            return (operator != Operator.NONE);
        }

        return null;
    }

    /**
     * The value is a store key or an operator name. MISSING and PRESENT look at the stored value,
     * so a key holding null counts as missing, while HAS_KEY only checks that the key exists.
     */
    private Boolean evaluateStore(KeyValueStore store) {
        if (value != null && value instanceof String) {
            if (operator == Operator.MISSING) {
                return lookupValue((String) value, store) == null;
            } else if (operator == Operator.PRESENT) {
                return lookupValue((String) value, store) != null;
            } else if (operator == Operator.HAS_KEY) {
                return hasKey((String) value, store);
            } else if (operator == Operator.NOT_HAS_KEY) {
                return !hasKey((String) value, store);
            } else if (operator == Operator.KNOWN_OPERATOR) {
                return parseOperator((String) value) != Operator.UNKNOWN;
            } else if (operator == Operator.UNKNOWN_OPERATOR) {
                return parseOperator((String) value) == Operator.UNKNOWN;
            } else {
                Logger.info(TAG, STRINGS[38] + operatorName(operator));
                return null;
            }
        } else if (operator == Operator.MISSING || operator == Operator.NOT_HAS_KEY ||
                operator == Operator.UNKNOWN_OPERATOR) {
            return true;
        } else if (operator == Operator.PRESENT || operator == Operator.HAS_KEY ||
                operator == Operator.KNOWN_OPERATOR) {
            return false;
        } else {
            Logger.info(TAG, STRINGS[37] + operatorName(operator));
            return null;
        }
    }

    /**
     * Only provider-based shapes may resolve; other shapes throw, which is why toJsonFiltered and
     * evaluate check valueType first. A null result also calls reset on the provider.
     */
    private Object resolveRaw(EvalContext context) {
        if (valueType == ValueType.SCALAR || valueType == ValueType.LIST ||
                valueType == ValueType.MAP || valueType == ValueType.SET) {
            if (provider == null) {
                return null;
            }
            Object valueObject = provider.resolve(context);
            if (valueObject == null) {
                provider.reset();
            }
            return valueObject;
        } else {
            throw new IllegalStateException(STRINGS[40]);
        }
    }

    /**
     * Store errors are logged and read as a missing value, so a failing store makes MISSING true
     * rather than raising.
     */
    private static Object lookupValue(String key, KeyValueStore store) {
        if (!hasKey(key, store)) {
            return null;
        }

        try {
            Object value = store.getValue(key);
            if (value == null) {
                Logger.verbose(TAG, STRINGS[69] + key);
            }
            return value;
        } catch (RuntimeException e) {
            Logger.error(TAG, STRINGS[68] + key, e);
            Logger.verbose(TAG, STRINGS[67] + key);
            return null;
        }
    }

    /**
     * Logs each miss at verbose level and returns the store's answer unchanged.
     */
    private static boolean hasKey(String key, KeyValueStore store) {
        boolean hit = store.hasKey(key);
        if (!hit) {
            Logger.verbose(TAG, STRINGS[33] + key + STRINGS[32]);
        }
        return hit;
    }

    /**
     * An unknown name is logged as fatal but still returns UNKNOWN, which typeOf maps to
     * ValueType.UNKNOWN, so such a condition parses but always evaluates to null.
     */
    static Operator parseOperator(String operatorName) {
        Operator parsed = Operator.fromString(operatorName);
        if (parsed == Operator.UNKNOWN) {
            Logger.fatal(TAG, STRINGS[30] + operatorName + STRINGS[31]);
        }

        return parsed;
    }
    static String operatorName(Operator operator) {
        if (operator == Operator.UNKNOWN) {
            Logger.info(TAG, STRINGS[79] + operator +
                    STRINGS[80]);
        }

        // Uses the enum's toString; an UNKNOWN operator is only logged, not rejected.
        return operator.toString();
    }

    /**
     * Any operator without an entry in operatorTypes is logged and treated as UNKNOWN.
     */
    static ValueType typeOf(Operator operator) {
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        }

        Logger.info(TAG, STRINGS[78] + operator + STRINGS[77]);
        return ValueType.UNKNOWN;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged; the
        // RuntimeException return type lets callers write "throw sneakyThrow(t)", and the method
        // never returns normally.
        throw (T) thrown;
    }

    /**
     * Compiled once; each match is one version part and must parse as an int in compareVersions.
     */
    private static final Pattern versionPattern = Pattern.compile(decode(""));

    /**
     * Fixed map from operator to value shape, filled once in the static block below and only read
     * afterwards; a new operator needs an entry here and a matching branch in fromJson and
     * evaluate.
     */
    private static final Map<Operator, ValueType> operatorTypes;
    static {
        operatorTypes = new HashMap<Operator, ValueType>();

        // Scalar operators compare one runtime value with one expected string or number.
        operatorTypes.put(Operator.EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.REGEX, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_REGEX, ValueType.SCALAR);
        operatorTypes.put(Operator.GREATER, ValueType.SCALAR);
        operatorTypes.put(Operator.GREATER_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.IS, ValueType.SCALAR);

        operatorTypes.put(Operator.MATCHES, ValueType.MAP);

        operatorTypes.put(Operator.CONTAINS, ValueType.LIST);
        operatorTypes.put(Operator.NOT_CONTAINS, ValueType.LIST);
        operatorTypes.put(Operator.INTERSECTS, ValueType.SET);

        // These operators take a list of child conditions as their value and need no provider.
        operatorTypes.put(Operator.AND, ValueType.CONDITIONS);
        operatorTypes.put(Operator.OR, ValueType.CONDITIONS);
        operatorTypes.put(Operator.NOT, ValueType.CONDITIONS);
        operatorTypes.put(Operator.NONE, ValueType.CONDITIONS);
        operatorTypes.put(Operator.SOME, ValueType.CONDITIONS);

        // Literal operators take a store key or an operator name as their value and are checked
        // against the context's store.
        operatorTypes.put(Operator.HAS_KEY, ValueType.LITERAL);
        operatorTypes.put(Operator.NOT_HAS_KEY, ValueType.LITERAL);
        operatorTypes.put(Operator.MISSING, ValueType.LITERAL);
        operatorTypes.put(Operator.PRESENT, ValueType.LITERAL);
        operatorTypes.put(Operator.KNOWN_OPERATOR, ValueType.LITERAL);
        operatorTypes.put(Operator.UNKNOWN_OPERATOR, ValueType.LITERAL);
    }
}
