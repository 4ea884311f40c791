package com.apptimize;

public class IntegerNumberConverter implements Converter<Number, Integer> {
    @Override
    public Number toSource(Integer value) {
        return value;
    }

    @Override
    public Integer toTarget(Number value) {
        return value.intValue();
    }

    @Override
    public Class<Number> sourceType() {
        return Number.class;
    }

    @Override
    public Class<Integer> targetType() {
        return Integer.class;
    }
}
