/*
 * Robolectric tests of the config pipeline and the rule engine beneath it. The first tests drive a
 * whole SDK built with ExperimentsTest's sdk and config helpers. They cover evaluating and storing
 * state, forced ids, parse failures counted by the error reporter, the state manager's pending,
 * rollback and commit paths, and fetches that must each end in a callback. The remaining tests
 * check parts on their own: conditions built by reflection and evaluated against one fixed
 * context, targeting through RuleEvaluator and ItemBundle, half-open nested allocation ranges, and
 * chained processors.
 */
package com.apptimize;

import static com.apptimize.ExperimentsTest.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.net.ConnectivityManager;

import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.util.*;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Config evaluation, staging and storage; fetches; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void configIsEvaluatedStagedStoredAndRestored() throws Exception {
        // The config has an empty allocation range, from 0 to 0, and one color variant, so no
        // user's bucket can fall inside it.
        final ApptimizeManager sdk = sdk(new Properties(), config(0, 0, color(false)));
        final ExperimentManager em = sdk.getDataStore();
        Environment env = (Environment) field(sdk, "environment");
        assertTrue(em.getSnapshot().getVariants().isEmpty()); // the empty range holds no user
        em.addPendingId(70L); // a forced variant is selected whatever its range, and the state is stored
        assertEquals(Collections.singleton(70L), em.getActiveIds());
        assertNotNull(em.getVariant("color"));
        // Opens the database file the SDK wrote, to read back the state it stored under
        // StateHolder.KEY.
        KeyValueDatabaseSupplier store = new KeyValueDatabaseSupplier(RuntimeEnvironment.getApplication(), "primary.db");
        ConfigReadState read = store.get().beginRead();
        JSONObject stored = new JSONObject(read.get(StateHolder.KEY));
        // The value is parsed before the read is ended, and each beginRead is paired with its end.
        read.end();
        // The forced id was stored as a one-element JSON array under pendingIds.
        assertEquals("[70]", stored.getJSONArray("pendingIds").toString());
        // next start: the stored config has blank keys, so it does not parse; the failure is caught and reported
        int errors = env.getErrorReporter().count(EventType.PARSE_ERROR);
        assertNull(new StateHolder(store, env, true).getEntry());
        SyncStateManager ssm = em.getDataManager();
        // A received config map that does not parse is also reported rather than thrown, which
        // gives the second of the two errors counted next.
        ssm.onConfigReceived(Collections.<Object, Object>singletonMap("", 5));
        assertEquals(errors + 2, env.getErrorReporter().count(EventType.PARSE_ERROR));
        // pending on the default state (a stored one at start): a config enrolled meanwhile goes to the base state,
        // which rollback restores
        ssm.currentState = (StateHolder) field(ssm, "defaultState");
        final Experiment base = config(0, 1000, color(true));
        em.enrollExperiment(base, "base", null);
        // Rollback ends the pending state; the test then waits for the snapshot to show the base
        // config, rather than reading it at once.
        ssm.rollback();
        assertFalse(ssm.isPending());
        await(() -> em.getSnapshot().getState().getConfig() == base);
        // a commit ends the pending state: the updates that follow, mirrored to other processes, keep its config
        env.getScriptEngine().setAvailable(true);
        ssm.currentState = (StateHolder) field(ssm, "defaultState");
        // trackExperiment commits the pending state, as isPending then shows.
        final Experiment committed = config(0, 1000, color(false));
        em.trackExperiment(committed);
        assertFalse(ssm.isPending());
        // Two flushes in a row must still leave the committed config in the snapshot.
        ssm.flushPending();
        ssm.flushPending();
        await(() -> em.getSnapshot().getState().getConfig() == committed);
    }

    @Test
    public void pendingIdWithNoVariantIsPassedOver() throws Exception {
        ApptimizeManager sdk = sdk(new Properties(), config(0, 1000, color(false)));
        // Id 999 names no variant of the config, so it is skipped: once attributes are set, only
        // variant 70, inside the full range, is active.
        sdk.getDataStore().addPendingId(999L);
        sdk.setAttributes(Collections.<String, Object>singletonMap("plan", "pro"));
        assertEquals(Collections.singleton(70L), sdk.getDataStore().getActiveIds());
    }

    @Test
    public void downloadedConfigGoesThroughTheStateManagerAndSettingsFollow() throws Exception {
        ApptimizeManager sdk = sdk(new Properties(), null);
        Environment env = (Environment) field(sdk, "environment");
        int errors = env.getErrorReporter().count(EventType.PARSE_ERROR);
        final List<String> fetched = new ArrayList<String>();
        // A fetcher stub answers the experiments request at once with an empty JSON object, and
        // records the settings request without answering it.
        ConfigFetcher server = new ConfigFetcher(null, null, null, "key", env, null) {
            public void fetchExperiments(String url, String userData, ResponseCallback<JSONObject> callback) {
                callback.onSuccess(new JSONObject(), null);
            }
            public void fetchSettings(String url, String userData, ResponseCallback<JSONObject> callback) {
                fetched.add("settings");
            }
        };
        // The task runs on this thread: the empty config fails to parse and is counted once, and
        // the settings are still fetched.
        new ConfigDownloadTask(server, "url", sdk.getDataStore(), env.getStorage(), env).run();
        assertEquals(errors + 1, env.getErrorReporter().count(EventType.PARSE_ERROR));
        assertEquals(Arrays.asList("settings"), fetched);
    }

    @Test
    public void keySetRuleWithNoTemplateIsReportedAndNotTaken() throws Exception {
        final ApptimizeManager sdk = sdk(new Properties(), null);
        final Environment env = (Environment) field(sdk, "environment");
        final int errors = env.getErrorReporter().count(EventType.PARSE_ERROR);
        // A key-set rule over the set "ks", which this SDK has no template for, so the config is
        // reported as a parse error and never becomes the current state.
        Condition inKeySet = rule(ValueType.SET, new KeyProvider("ks"), Operator.INTERSECTS, Collections.singleton("1"));
        sdk.getDataStore().addExperiment(config(0, 1000, new MapVariant("color", "string", null, false,
                new RequiredRules(Arrays.asList(inKeySet)), NONE)));
        await(() -> env.getErrorReporter().count(EventType.PARSE_ERROR) == errors + 1);
        assertNull(sdk.getDataStore().getDataManager().currentState());
        // Setting attributes and then adding a valid config shows that the store keeps working
        // after the refused one.
        sdk.setAttributes(Collections.<String, Object>singletonMap("plan", "pro"));
        final Experiment good = config(0, 1000, color(false));
        sdk.getDataStore().addExperiment(good);
        await(() -> sdk.getDataStore().getSnapshot() != null && sdk.getDataStore().getSnapshot().getState().getConfig() == good);
    }

    @Test
    public void everyFetchEndsInItsCallback() throws Exception {
        Properties props = new Properties();
        // This property becomes the settings' upload URL, as the assertion below checks; it is a
        // loopback address on port 1, where the requests below fail.
        props.setProperty("", "http://127.0.0.1:1/");
        ApptimizeManager sdk = sdk(props, null);
        // The fetcher is reached by reflection through the store's syncScheduler field.
        ConfigFetcher fetcher = (ConfigFetcher) field(field(sdk.getDataStore(), "syncScheduler"), "fetcher");
        String url = fetcher.settings.getUploadUrl();
        assertEquals("http://127.0.0.1:1/", url);
        final List<String> outcomes = new ArrayList<String>();
        // Records every outcome, so the test can check that each request ends in exactly one
        // callback.
        ResponseCallback<JSONObject> callback = new ResponseCallback<JSONObject>() {
            public void onSkipped() { outcomes.add("skipped"); }
            public void onNotModified() { outcomes.add("not modified"); }
            public void onSuccess(JSONObject value, HttpURLConnection connection) { outcomes.add("success"); }
            public void onFailure() { outcomes.add("failure"); }
        };
        // the blank HTTP method is refused before any connection
        assertNull(fetcher.requestConnection("user", "{}"));
        fetcher.fetchExperiments(url, "{}", callback);
        fetcher.fetchSettings(url, null, callback);
        // A null URL still ends in a failure callback rather than an exception.
        fetcher.fetchSettings(null, null, callback);
        KeyRegistry keys = (KeyRegistry) field(sdk.getDataStore(), "groupStore");
        // The key-set task reports through its own callback, so it adds no outcome here, and its
        // failure leaves the key registry empty, as the last assertion checks.
        new KeySetFetchTask(new KeySetRequest(url, keys), fetcher).run();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the request is skipped instead of attempted, which gives the
        // fourth and last outcome.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        fetcher.fetchExperiments(url, null, callback);
        assertEquals(Arrays.asList("failure", "failure", "failure", "skipped"), outcomes);
        assertTrue(keys.getKeySets().isEmpty());
    }

    /**
     * One fixed context serves every evaluation below: attributes age 30 and name Ann, a beta flag
     * set to true, a key set g holding "1" and "2", and an os version of 1.10 among the defaults.
     */
    static final Map<String, Object> ATTRS = new HashMap<String, Object>();
    static {
        ATTRS.put("age", 30L);
        ATTRS.put("name", "Ann");
    }
    static final EvalContext CTX = new EvalContext(null, ATTRS, ATTRS, Collections.singletonMap("beta", true), null,
            Collections.singletonMap("g", new HashSet<String>(Arrays.asList("1", "2"))),
            new Defaults(null, null, null, null, null, null, null, null, Collections.singletonMap("os", "1.10")), 0);

    /** A rule made by the constructor that Condition.fromJson uses. */
    static Condition rule(ValueType type, Provider provider, Operator op, Object value) throws Exception {
        // Calls the private five-argument constructor by reflection, passing a null Environment.
        Constructor<Condition> c = Condition.class.getDeclaredConstructor(ValueType.class, Provider.class,
                Operator.class, Object.class, Environment.class);
        c.setAccessible(true);
        return c.newInstance(type, provider, op, value, null);
    }

    static Boolean eval(ValueType type, Provider provider, Operator op, Object value) throws Exception {
        // Evaluation has three outcomes: true, false, or null when the rule cannot be decided.
        return rule(type, provider, op, value).evaluate(CTX);
    }

    @Test
    public void conditionOperatorsOnContextValues() throws Exception {
        ExpressionProvider age = new ExpressionProvider("age");
        ExpressionProvider name = new ExpressionProvider("name");
        // Scalar compares are numeric across types: 30 is greater than 29, counts as equal to
        // 30.000000001, and is less than the string "31".
        assertEquals(true, eval(ValueType.SCALAR, age, Operator.GREATER, 29));
        assertEquals(true, eval(ValueType.SCALAR, age, Operator.EQUAL, 30.000000001));
        assertEquals(true, eval(ValueType.SCALAR, age, Operator.LESS, "31"));
        // Case is ignored, both for string equality and for the pattern "a.*" matching "Ann".
        assertEquals(true, eval(ValueType.SCALAR, name, Operator.EQUAL, "ann"));
        assertEquals(true, eval(ValueType.SCALAR, name, Operator.REGEX, "a.*"));
        // A pattern that does not compile gives null, not an exception.
        assertNull(eval(ValueType.SCALAR, name, Operator.NOT_REGEX, "["));
        assertEquals(true, eval(ValueType.SCALAR, new ExpressionProvider("beta"), Operator.IS, null));
        // A name missing from the context gives null.
        assertNull(eval(ValueType.SCALAR, new ExpressionProvider("none"), Operator.EQUAL, "x"));
        // the version pattern is blank: a version compare is undecidable
        assertNull(eval(ValueType.SCALAR, new ContextProvider("os", null), Operator.GREATER, "1.9"));
        // A LIST rule looks for the value among the list's members, finding 30 among members of
        // mixed types; when nothing matches and a member is null, the answer is null.
        assertEquals(true, eval(ValueType.LIST, age, Operator.CONTAINS, Arrays.asList("x", 30)));
        assertEquals(false, eval(ValueType.LIST, age, Operator.NOT_CONTAINS, Arrays.asList("x", 30)));
        assertNull(eval(ValueType.LIST, age, Operator.CONTAINS, Arrays.asList(null, "x")));
        KeyProvider group = new KeyProvider("g");
        // SET rules intersect key set g, which holds 1 and 2, with the operand: {2, 9} shares 2,
        // and {9} shares nothing.
        assertEquals(true, eval(ValueType.SET, group, Operator.INTERSECTS, new HashSet<Object>(Arrays.asList("2", "9"))));
        assertEquals(false, eval(ValueType.SET, group, Operator.INTERSECTS, Collections.singleton("9")));
        Condition yes = rule(ValueType.SCALAR, age, Operator.GREATER, 1);
        Condition no = rule(ValueType.SCALAR, age, Operator.LESS, 1);
        Condition unknown = Condition.fromJson(new JSONObject(), null);
        // Combining rules uses three-valued logic: AND of true and unknown is unknown, AND with a
        // false member is false, OR with a true member is true, NOT of true is false, NONE of
        // unknown is true and SOME of unknown is false.
        assertNull(eval(ValueType.CONDITIONS, null, Operator.AND, Arrays.asList(yes, unknown)));
        assertEquals(false, eval(ValueType.CONDITIONS, null, Operator.AND, Arrays.asList(unknown, no)));
        assertEquals(true, eval(ValueType.CONDITIONS, null, Operator.OR, Arrays.asList(unknown, yes)));
        assertEquals(false, eval(ValueType.CONDITIONS, null, Operator.NOT, Arrays.asList(yes)));
        assertEquals(true, eval(ValueType.CONDITIONS, null, Operator.NONE, Arrays.asList(unknown)));
        assertEquals(false, eval(ValueType.CONDITIONS, null, Operator.SOME, Arrays.asList(unknown)));
    }

    @Test
    public void conditionsFromJsonAndTargeting() throws Exception {
        // without the blank key a rule is UNKNOWN (undecidable); with it every provider field is filled and it is refused
        Condition unknown = Condition.fromJson(new JSONObject().put("x", "EQUAL"), null);
        assertNull(unknown.evaluate(CTX));
        try {
            Condition.fromJson(new JSONObject().put("", "EQUAL"), null);
            fail();
        } catch (JSONException expected) {
        }
        List<Condition> none = Collections.emptyList();
        List<Condition> undecided = Arrays.asList(unknown);
        RuleEvaluator rules = new RuleEvaluator(CTX);
        // The TestNode has no allocations, so only its required and excluding rules count in
        // enter.
        rules.enter(new TestNode(new RequiredRules(undecided), new ExclusionRules(none), new ArrayList<AllocationNode>()));
        assertFalse(rules.isSampled()); // an undecidable required rule excludes
        rules = new RuleEvaluator(CTX);
        rules.enter(new TestNode(new RequiredRules(none), new ExclusionRules(undecided), new ArrayList<AllocationNode>()));
        assertTrue(rules.isSampled()); // an undecidable excluding rule does not
        // the dashboard is sent a bundle's matching header rules and its body rules that do not match
        Condition yes = rule(ValueType.SCALAR, new ExpressionProvider("age"), Operator.GREATER, 1);
        Condition no = rule(ValueType.SCALAR, new ExpressionProvider("age"), Operator.LESS, 1);
        // One matching header rule, age above 1, and one failing body rule, age below 1, so each
        // serializer returns a one-element array.
        ItemBundle bundle = new ItemBundle(new RequiredRules(Arrays.asList(yes)), new ExclusionRules(Arrays.asList(no)),
                "b", 1L, new ArrayList<LeafNode>());
        assertEquals(1, bundle.serializeHeaderRules(CTX).length());
        assertEquals(1, bundle.serializeBodyRules(CTX).length());
    }

    /**
     * A node that allocates the half-open bucket range from start up to but not including end,
     * with no groups beneath it.
     */
    static AllocationNode range(int start, int end) {
        return new AllocationNode(new AllocationNode.Allocation(Arrays.asList(new ValueRange(start, end))),
                new ArrayList<GroupNode>());
    }

    @Test
    public void allocationRangeIsHalfOpenAndNested() {
        // The bucket is set by hand on the gate, so each value can be tested against the range
        // directly.
        ProcessorGate walker = new ProcessorGate("key", "user", new DefaultVisitor());
        ExperimentRangeFilter filter = new ExperimentRangeFilter();
        filter.gate = walker;
        AllocationNode range = range(5, 10);
        // Only 5 and 9 fall in [5, 10): the start is included and the end is excluded.
        for (int value : new int[] {4, 5, 9, 10}) {
            walker.setBucket(value);
            filter.enter(range);
            assertEquals(value == 5 || value == 9, filter.current());
            // Each enter is matched by an exit, so each pass of the loop starts with no range in
            // force.
            filter.exit(range);
        }
        AllocationNode outer = range(0, 5);
        walker.setBucket(7);
        // With no exits, both ranges stay in force at once, and the bucket must lie in every one
        // of them.
        filter.enter(outer);
        filter.enter(range);
        assertFalse(filter.current()); // 7 is in the inner range, but not in the outer one
    }

    @Test
    public void processorChainEndsInTheCompletion() throws Exception {
        // An empty processor list gives null, not an empty chain.
        assertNull(ProcessorList.of(new ArrayList<Processor>()));
        final List<String> calls = new ArrayList<String>();
        Processor step = new Processor() {
            public void prepare(BaseConfig config, Callback next) { calls.add("prepare"); next.run(); }
            public void process(BaseConfig config, Callback next) { calls.add("process"); next.run(); }
        };
        // This processor never calls next, so a chain stops at it and never reaches done.
        Processor stall = new Processor() {
            public void prepare(BaseConfig config, Callback next) { calls.add("stall"); }
            public void process(BaseConfig config, Callback next) { calls.add("stall"); }
        };
        Callback done = new Callback() {
            public void run() { calls.add("done"); }
        };
        Experiment config = config(0, 1000);
        // Two steps run process twice and then done, a prepare task runs prepare once and then
        // done, and the stalled chain records its first step and nothing after it, which makes up
        // the expected list.
        SyncStateManager.createProcessTask(config, ProcessorList.of(Arrays.asList(step, step)), done).run();
        SyncStateManager.createPrepareTask(config, ProcessorList.of(Arrays.asList(step)), done).run();
        SyncStateManager.createProcessTask(config, ProcessorList.of(Arrays.asList(stall, step)), done).run();
        assertEquals(Arrays.asList("process", "process", "done", "prepare", "done", "stall"), calls);
    }
}
