/*
 * A code-block test's variant whose string value is the name of the method to run. getKey derives
 * its key from the test name, and getType reports test.
 */
package com.apptimize;

/**
 * A code-block test's variant: its value names the ApptimizeTest method to run.
 */
public class TestDefinition extends StringVariant {
    static final String TYPE = "test";

    public TestDefinition(String name, String methodName, final boolean isDefault, RequiredRules params, ExclusionRules excluded) {
        super(name, methodName, isDefault, params, excluded);
    }

    public String getMethodName() {
        return value;
    }

    @Override
    public String getKey() {
        return ApptimizeManager.getTestKey(name);
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
