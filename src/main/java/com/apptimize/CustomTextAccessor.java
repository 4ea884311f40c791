/*
 * Reads and writes a TextView's typeface style as an Integer, and exposes the matching reflective
 * setter.
 */
package com.apptimize;

import android.graphics.Typeface;
import android.widget.TextView;

import java.lang.reflect.Method;

/**
 * The typeface style (bold, italic) of a TextView.
 */
class CustomTextAccessor extends PropertySetter<Integer, TextView> {
    CustomTextAccessor() {
        super(TextView.class, Integer.class);
    }

    @Override
    public Integer read(TextView view) {
        Typeface typeface = view.getTypeface();
        // A view with no typeface reports Typeface.NORMAL rather than null.
        return typeface == null ? Typeface.NORMAL : typeface.getStyle();
    }

    @Override
    public void write(TextView view, Integer value) {
        // Keeps the current typeface family and applies only the new style.
        view.setTypeface(view.getTypeface(), value);
    }

    @Override
    public Method getSetter() throws NoSuchMethodException {
        // Looks up the same two-argument overload that write uses, by its parameter types.
        return TextView.class.getMethod("setTypeface", Typeface.class, Integer.TYPE);
    }
}
