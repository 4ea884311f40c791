/*
 * Converts between pixels and density-independent pixels, dividing by the display density to
 * serialize and multiplying by it to deserialize.
 */
package com.apptimize;

import android.content.res.Resources;

/**
 * Dimensions in pixels (the view's unit) as density-independent pixels (the editor's unit).
 */
class ResourceConverters {
    static Converter<Float, Float> floatDimension(final Resources resources) {
        return new Converter<Float, Float>() {
            @Override
            public Float serialize(Float pixels) {
                // Density is read on each call. At density 2.0, 10 px serializes to 5 dp and
                // deserializes back to 10 px; null passes through.
                return pixels == null ? null : pixels / resources.getDisplayMetrics().density;
            }

            @Override
            public Float deserialize(Float dips) {
                return dips == null ? null : dips * resources.getDisplayMetrics().density;
            }

            @Override
            public Class<Float> serializedType() {
                return Float.class;
            }

            @Override
            public Class<Float> valueType() {
                return Float.class;
            }
        };
    }

    static Converter<Integer, Integer> integerDimension(final Resources resources) {
        return new Converter<Integer, Integer>() {
            @Override
            public Integer serialize(Integer pixels) {
                // Math.round on the float quotient makes the int form lossy: 15 px at density 2.0
                // becomes 8 dp, which deserializes to 16 px.
                return pixels == null ? null : Math.round(pixels / resources.getDisplayMetrics().density);
            }

            @Override
            public Integer deserialize(Integer dips) {
                // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5, which rounds up to 5
                // px.
                return dips == null ? null : Math.round(dips * resources.getDisplayMetrics().density);
            }

            @Override
            public Class<Integer> serializedType() {
                return Integer.class;
            }

            @Override
            public Class<Integer> valueType() {
                return Integer.class;
            }
        };
    }
}
