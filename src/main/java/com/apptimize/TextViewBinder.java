/*
 * Registers TextView properties in a BindingRegistry, each pairing a name from STRINGS with a
 * PropertyType and either a converter plus setter or an accessor. Dimension-like values chain
 * their converter with one built from the given Resources, and two properties are registered only
 * on newer API levels. The static block fills all 28 STRINGS slots, and registerTextViewProperties
 * uses each slot exactly once.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.widget.TextView;

public class TextViewBinder {

    private static final String[] STRINGS;
    static final String TAG;

    static {
        // Decodes the string table; each character is XOR-masked by its position.
        String[] decoded = new String[28];
        for (int slot = 0; slot < decoded.length; slot++) {
            char[] chars = "".toCharArray();
            int position = 0;
            if (chars.length > 0) do {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 102;
                        break;
                    case 1:
                        mask = 9;
                        break;
                    case 2:
                        mask = 59;
                        break;
                    case 3:
                        mask = 113;
                        break;
                    default:
                        mask = 19;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
                position++;
            } while (position < chars.length);
            // Interned so each entry is the canonical String instance.
            decoded[slot] = new String(chars).intern();
        }
        STRINGS = decoded;
        TAG = TextViewBinder.class.getSimpleName();
    }

    public static void registerTextViewProperties(BindingRegistry bindingRegistry, Resources resources) {
        // Read once on entry; when non-zero, DebugFlags.flag is flipped at the end of the call.
        int verboseLoggingEnabled = FlowGuard.state;
        // alsoHook adds a further name and parameter list to this binding, here CharSequence,
        // BufferType, boolean and int.
        bindingRegistry.putBinding(ViewProperty.create(TextViewBinder.STRINGS[25], PropertyType.TEXT, new TextConverter(),
                        PropertySetter.of(TextView.class, CharSequence.class, TextViewBinder.STRINGS[26])))
                .alsoHook(bindingRegistry, TextViewBinder.STRINGS[13], CharSequence.class, TextView.BufferType.class,
                        Boolean.TYPE, Integer.TYPE);
        // The color setter is given three method names rather than one.
        bindingRegistry.putBinding(ViewProperty.create(TextViewBinder.STRINGS[22], PropertyType.COLOR,
                        new ColorStateListConverter(), PropertySetter.of(TextView.class, ColorStateList.class,
                                TextViewBinder.STRINGS[18], TextViewBinder.STRINGS[1],
                                TextViewBinder.STRINGS[12])))
                .alsoHook(bindingRegistry, TextViewBinder.STRINGS[4], Integer.TYPE);
        // The float value is chained with a dimension converter from resources and set through
        // FloatPropertySetter with boxed Float.
        bindingRegistry.putBinding(ViewProperty.create(TextViewBinder.STRINGS[6], PropertyType.DIMENSION,
                        ChainedConverter.chain(new FloatConverter(), ResourceConverters.floatDimension(resources)),
                        new FloatPropertySetter(TextView.class, Float.class, TextViewBinder.STRINGS[17])))
                .alsoHook(bindingRegistry, TextViewBinder.STRINGS[27], Float.TYPE);
        // Accessor bindings supply an accessor in place of a converter and setter.
        bindingRegistry.putBinding(ViewProperty.createWithAccessor(TextViewBinder.STRINGS[21], PropertyType.custom(new CustomValueType()), new CustomTextAccessor()));
        bindingRegistry.putBinding(ViewProperty.create(TextViewBinder.STRINGS[24], PropertyType.TEXT, new CharSequenceConverter(), PropertySetter.of(TextView.class, CharSequence.class, TextViewBinder.STRINGS[19])));
        bindingRegistry.putBinding(ViewProperty.createWithAccessor(TextViewBinder.STRINGS[9], PropertyType.custom(new PrimaryValueType()), TextViewAccessors.PRIMARY));
        bindingRegistry.putBinding(ViewProperty.createWithAccessor(TextViewBinder.STRINGS[7], PropertyType.custom(new SecondaryValueType()), TextViewAccessors.SECONDARY));
        // Both integer properties chain IntegerNumberConverter, which truncates a Number such as
        // 12.7 to 12, with an integer dimension converter from resources.
        bindingRegistry.putBinding(ViewProperty.create(TextViewBinder.STRINGS[20], PropertyType.INTEGER,
                        ChainedConverter.chain(new IntegerNumberConverter(), ResourceConverters.integerDimension(resources)),
                        new PropertySetter(TextView.class, Integer.TYPE, TextViewBinder.STRINGS[2])));
        bindingRegistry.putBinding(ViewProperty.create(TextViewBinder.STRINGS[15], PropertyType.INTEGER,
                        ChainedConverter.chain(new IntegerNumberConverter(), ResourceConverters.integerDimension(resources)),
                        new PropertySetter(TextView.class, Integer.TYPE, TextViewBinder.STRINGS[16])));
        // EnumConverter is built for TextUtils.TruncateAt, the same type the setter takes.
        bindingRegistry.putBinding(ViewProperty.create(TextViewBinder.STRINGS[11], PropertyType.custom(new EllipsizeValueType()),
                        new EnumConverter(TextUtils.TruncateAt.class),
                        PropertySetter.of(TextView.class, TextUtils.TruncateAt.class, TextViewBinder.STRINGS[8])));
        // Registered only on API 16 (JELLY_BEAN) and later; this integer skips the resource
        // dimension step used by the two above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bindingRegistry.putBinding(ViewProperty.create(TextViewBinder.STRINGS[10],
                    PropertyType.INTEGER, new IntegerNumberConverter(),
                    PropertySetter.of(TextView.class, Integer.TYPE, TextViewBinder.STRINGS[0])));
        }
        // Registered only on API 11 (HONEYCOMB) and later, with a Boolean converter from
        // IdentityConverters and a setter given three method names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            bindingRegistry.putBinding(ViewProperty.create(TextViewBinder.STRINGS[5],
                    PropertyType.BOOLEAN, IdentityConverters.forClass(Boolean.class),
                    PropertySetter.of(TextView.class, Boolean.TYPE, TextViewBinder.STRINGS[14], TextViewBinder.STRINGS[23], TextViewBinder.STRINGS[3])));
        }
        if (verboseLoggingEnabled != 0) {
            // XOR with true flips the boolean, so each call made while FlowGuard.state is non-zero
            // toggles it.
            DebugFlags.flag = (DebugFlags.flag ^ true);
        }
    }
}
