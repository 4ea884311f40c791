/*
 * Converts Android int colors to and from RGB components for ColorJsonConverter. Colors built by
 * fromRgb are always fully opaque, while toRgbArray returns red, green, blue and then alpha.
 */
package com.apptimize;

import android.graphics.Color;

public class IntColorConverter extends ColorJsonConverter<Integer> {
    @Override
    protected Integer fromRgb(int r, int g, int b) {
        return Color.rgb(r, g, b);
    }

    @Override
    protected int[] toRgbArray(Integer color) {
        return new int[]{Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)};
    }

    @Override
    public Class<Integer> valueType() {
        return Integer.class;
    }
}
