/*
 * Builds an Experiment in code through its private constructor and hands it over with
 * addExperiment. It then waits until the snapshot's state holds that exact config before checking
 * variable lookup, code-block tests, listener callbacks and test info. Code-block tests call
 * ApptimizeTest methods chosen by name. await alternates short sleeps with runs of the main
 * looper, because results and listener calls arrive there. field is shared with the other test
 * classes for reading private fields.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.os.Looper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Variables, code-block tests, listeners and test info, on a config built in code (blank keys parse none). */
@RunWith(RobolectricTestRunner.class)
public class ExperimentsTest {
    static final RequiredRules ALL = RequiredRules.DEFAULT;
    static final ExclusionRules NONE = ExclusionRules.DEFAULT;

    /** The root config as Experiment.fromJson builds it: one test (group 7, variant 70) allocated to [start, end). */
    static Experiment config(int start, int end, LeafNode... leaves) throws Exception {
        // Group ids 7, 70 and 700 with test name exp and variant varA; 7 and 70 are what history
        // and test info report below.
        GroupNode group = new GroupNode(7, 70, 700, "exp", "varA", 1, null, Arrays.asList(leaves));
        AllocationNode range = new AllocationNode(new AllocationNode.Allocation(Arrays.asList(new ValueRange(start, end))),
                Arrays.asList(group));
        // Takes the first declared constructor, so the argument list below must match it; adding
        // or reordering Experiment constructors can break this.
        Constructor<?> c = Experiment.class.getDeclaredConstructors()[0];
        c.setAccessible(true);
        return (Experiment) c.newInstance(4, "k", 1, new ArrayList<String>(), Arrays.asList("x"), ALL, NONE,
                Arrays.asList(new TestNode(ALL, NONE, Arrays.asList(range))), new ArrayList<ItemBundle>(),
                new ArrayList<VariableNode>(), new ArrayList<TriggerNode>());
    }

    static MapVariant color(boolean isDefault) {
        // The value is a one-entry map, so a successful read returns that map rather than the
        // default.
        return new MapVariant("color", "string", Collections.<String, Object>singletonMap("a", "b"), isDefault, ALL, NONE);
    }

    /** Sets the SDK up; a config is handed in the way the SDK does (addExperiment) and evaluated. */
    static ApptimizeManager sdk(Properties props, final Experiment config) throws Exception {
        final ApptimizeManager sdk = Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions(), props);
        // A null config skips the wait, for tests that add experiments themselves.
        if (config != null) {
            sdk.getDataStore().addExperiment(config);
            // Compares the config by identity, so this exact object must have been evaluated, not
            // an earlier snapshot.
            await(() -> sdk.getDataStore().getSnapshot() != null
                    && sdk.getDataStore().getSnapshot().getState().getConfig() == config);
        }
        return sdk;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, idling the main looper each round; the final
        // assertTrue fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int invalidVariables(ApptimizeManager sdk) throws Exception {
        // Counts the INVALID_VARIABLE events that the environment's tracker has recorded.
        return ((Environment) field(sdk, "environment")).getEventTracker().count(EventType.INVALID_VARIABLE);
    }

    @Test
    public void variableGivesTheVariantOrTheDefault() throws Exception {
        ApptimizeManager sdk = sdk(new Properties(),
                config(0, 1000, color(false), new MapVariant("size", "int", null, true, ALL, NONE)));
        // variants are found under the name the app gives; the dictionary type is blank
        assertEquals("d", sdk.getVariableValue(new ApptimizeVar<Object>("missing", "", "d", "string")));
        // The name is found, but a mismatch in a type argument gives the default and adds one
        // INVALID_VARIABLE; the missing name above added none.
        assertEquals("d", sdk.getVariableValue(new ApptimizeVar<Object>("color", "string", "d", null)));
        assertEquals(1, invalidVariables(sdk));
        assertEquals("d", sdk.getVariableValue(new ApptimizeVar<Object>("color", "", "d", "int")));
        assertEquals(2, invalidVariables(sdk));
        // Failed reads do not count as participation; the first successful read of color below
        // does.
        assertFalse(sdk.getTestInfos().get("exp").userHasParticipated());
        assertEquals("d", sdk.getVariableValue(new ApptimizeVar<Object>("size", "", "d", null))); // default variant
        assertEquals(Collections.singletonMap("a", "b"),
                sdk.getVariableValue(new ApptimizeVar<Object>("color", "", "d", "string")));
        assertTrue(sdk.getTestInfos().get("exp").userHasParticipated());
        // the int read runs on the dispatcher before get() returns: its type check is already counted
        assertEquals(5, Apptimize.getIntVariable("color", 5));
        assertEquals(3, invalidVariables(sdk));
    }

    /**
     * Records each method that runs; fails throws, to show that a variant's exception is returned
     * rather than thrown.
     */
    static class Flow extends ApptimizeTest {
        final List<String> ran = new ArrayList<String>();
        public void baseline() { ran.add("baseline"); }
        public void variantA() { ran.add("variantA"); }
        public void checked() throws Exception { ran.add("checked"); }
        public void fails() { throw new IllegalStateException("variant"); }
    }

    @Test
    public void codeBlockTestRunsTheVariantMethod() throws Exception {
        ApptimizeManager sdk = sdk(new Properties(),
                config(0, 1000, new TestDefinition("flow", "variantA", false, ALL, NONE)));
        Flow flow = new Flow();
        // Returns null when the chosen method ran without throwing.
        assertNull(sdk.runTestByName("flow", flow));
        assertNull(sdk.runTestByName("other", flow)); // no definition: the baseline
        assertNull(sdk.runTestNamed(flow, "named", "variantA"));
        // flow runs variantA from its definition, other falls back to baseline, and named runs the
        // variant given directly.
        assertEquals(Arrays.asList("variantA", "baseline", "variantA"), flow.ran);
        assertTrue(sdk.getTestInfos().get("exp").userHasParticipated());
        final IllegalStateException thrown = new IllegalStateException();
        try {
            // Through the static entry point, a baseline's exception reaches the caller as the
            // same instance.
            Apptimize.runTest("other", new ApptimizeTest() {
                public void baseline() { throw thrown; }
            });
            fail();
        } catch (IllegalStateException e) {
            assertSame(thrown, e);
        }
    }

    @Test
    public void runTestFallsBackToBaseline() {
        Flow flow = new Flow();
        for (String method : new String[] {"missing", "checked"}) {
            // Neither a missing method nor checked runs as the variant; the baseline runs each
            // time.
            assertNull(ApptimizeManager.runTest(flow, new TestDefinition("flow", method, false, ALL, NONE), "flow", null));
        }
        // A null definition also runs the baseline, giving three baselines in all.
        assertNull(ApptimizeManager.runTest(flow, null, "flow", null));
        assertEquals(Collections.nCopies(3, "baseline"), flow.ran);
        // A throwing variant has its RuntimeException returned instead of thrown.
        RuntimeException e = ApptimizeManager.runTest(flow, new TestDefinition("flow", "fails", false, ALL, NONE), "flow", null);
        assertEquals("variant", e.getMessage());
    }

    @Test
    public void listenersAreToldOnTheMainThread() throws Exception {
        final ApptimizeManager sdk = sdk(new Properties(), null);
        final List<String> calls = new ArrayList<String>();
        // Each callback tags itself with main(), so the order and the thread of every call are
        // checked together.
        sdk.addExperimentRunListener((e, v, first) -> calls.add(e + "/" + v + "/" + first + main()));
        Apptimize.OnExperimentsProcessedListener removed = () -> calls.add("removed");
        // Registered first, so its call comes first; it is removed later to show that removal
        // stops further calls.
        sdk.addExperimentsProcessedListener(removed);
        sdk.addExperimentsProcessedListener(() -> calls.add("processed" + main()));
        sdk.getDataStore().addExperiment(config(0, 1000, color(false)));
        await(() -> calls.contains("processed/main"));
        ApptimizeVar<Object> var = new ApptimizeVar<Object>("color", "", "d", null);
        // Two reads of the same variable: the run listener fires for both, and its flag is true
        // only on the first.
        sdk.getVariableValue(var);
        sdk.getVariableValue(var);
        await(() -> calls.size() == 4);
        assertEquals(Arrays.asList("removed", "processed/main", "exp/varA/true/main", "exp/varA/false/main"), calls);
        sdk.removeExperimentsProcessedListener(removed);
        // After the removal, a second config brings exactly one more call, from the remaining
        // processed listener.
        sdk.getDataStore().addExperiment(config(0, 1000, color(false)));
        await(() -> calls.size() == 5);
        assertEquals("processed/main", calls.get(4));
    }

    static String main() {
        // Compares loopers by identity to tell whether the callback ran on the main thread.
        return Looper.myLooper() == Looper.getMainLooper() ? "/main" : "/other";
    }

    @Test
    public void testInfoAndHistoryComeFromTheSnapshot() throws Exception {
        ApptimizeManager sdk = sdk(new Properties(), config(0, 1000, color(false)));
        ApptimizeTestInfo info = sdk.getTestInfos().get("exp");
        // testId is the group's second id, 70, not its first.
        assertEquals("varA", info.getEnrolledVariantName());
        assertEquals(Long.valueOf(70), info.testId);
        // the four metadata keys are blank: each record keeps one entry, the last one put (the name)
        assertEquals(Collections.singletonMap(7L, Collections.singletonMap("", "exp")), sdk.getVariantHistory());
    }
}
