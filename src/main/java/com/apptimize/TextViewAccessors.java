/*
 * Two PropertySetters for TextView colours: PRIMARY reads and writes the text colour, SECONDARY
 * the hint colour, and each can also return its setter Method by reflection.
 */
package com.apptimize;

import android.widget.TextView;

/**
 * The colour properties of a TextView: PRIMARY is the text colour, SECONDARY the hint colour.
 */
class TextViewAccessors {
    static final PropertySetter<Integer, TextView> PRIMARY = new PropertySetter<Integer, TextView>(TextView.class, Integer.class) {
        @Override
        public Integer read(TextView view) {
            // Returns the colour in use for the view's current drawable state, which can differ
            // from a colour state list's default.
            return view.getCurrentTextColor();
        }

        @Override
        public void write(TextView view, Integer value) {
            // Setting a single int replaces any colour state list the view had with one fixed
            // colour.
            view.setTextColor(value);
        }

        @Override
        public java.lang.reflect.Method getSetter() throws NoSuchMethodException {
            // Asks for the int overload through Integer.TYPE, since setTextColor also has a
            // ColorStateList overload.
            return TextView.class.getMethod("setTextColor", Integer.TYPE);
        }
    };

    static final PropertySetter<Integer, TextView> SECONDARY = new PropertySetter<Integer, TextView>(TextView.class, Integer.class) {
        @Override
        public Integer read(TextView view) {
            return view.getCurrentHintTextColor();
        }

        @Override
        public void write(TextView view, Integer value) {
            view.setHintTextColor(value);
        }

        @Override
        public java.lang.reflect.Method getSetter() throws NoSuchMethodException {
            // Looks up the int overload of setHintTextColor, which likewise has a ColorStateList
            // overload.
            return TextView.class.getMethod("setHintTextColor", Integer.TYPE);
        }
    };
}
