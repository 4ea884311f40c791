/*
 * Converts a ColorStateList to the Integer of its default colour and back, passing null through in
 * both directions.
 */
package com.apptimize;

import android.content.res.ColorStateList;

/**
 * A ColorStateList as its default ARGB colour; a colour read back becomes a single-colour list.
 */
class ColorStateListConverter implements Converter<Integer, ColorStateList> {
    @Override
    public Integer serialize(ColorStateList value) {
        // Only the default colour survives, so a round trip of a list that has a separate pressed
        // colour yields one colour for all states.
        return value == null ? null : value.getDefaultColor();
    }

    @Override
    public ColorStateList deserialize(Integer serialized) {
        return serialized == null ? null : ColorStateList.valueOf(serialized);
    }

    @Override
    public Class<Integer> serializedType() {
        return Integer.class;
    }

    @Override
    public Class<ColorStateList> valueType() {
        return ColorStateList.class;
    }
}
