package com.apptimize;

import android.graphics.Color;

public class IntColorConverter extends ColorJsonConverter<Integer> {
    @Override
    protected Integer fromRgb(int r, int g, int b) {
        return Color.rgb(r, g, b);
    }

    @Override
    protected int[] toChannels(Integer color) {
        return new int[]{Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)};
    }

    @Override
    public Class<Integer> getValueType() {
        return Integer.class;
    }
}
