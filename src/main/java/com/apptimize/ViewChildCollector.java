/*
 * Binding node for adapter views that lists a group's bindable children and pairs each with an
 * index obtained by reflection. The constructor rejects views that ViewUtils does not classify as
 * adapter views. collectChildren reads the group through a weak reference, finds an index method
 * by one name or a fallback, caches it and creates an item per child through the Factory.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ViewChildCollector extends ViewBinding implements AdapterViewNode {
    private static final String tag = ViewChildCollector.class.getSimpleName();

    /**
     * Weak, so a group released elsewhere makes collectChildren return an empty list instead of
     * keeping it alive.
     */
    private final WeakReference<ViewGroup> groupRef;
    /**
     * Resolved from the runtime class of the group at the first lookup and reused on later calls.
     */
    private Method cachedMethod = null;
    private final Factory viewFactory;
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    public ViewChildCollector(ViewGroup view, Binding binding, Integer pathIndex, Factory viewFactory) {
        super(view, binding, pathIndex, viewFactory);
        if (!ViewUtils.isAdapterView(view)) {
            throw new IllegalArgumentException(strings[0]);
        }
        this.groupRef = new WeakReference<ViewGroup>(view);
        this.viewFactory = viewFactory;
    }

    @Override
    protected List<ViewItem> collectChildren() {
        int flag = Factory.flag;
        List<ViewItem> result = new ArrayList<>();
        final ViewGroup group = this.groupRef.get();
        if (group == null) {
            return result;
        }

        for (int i = 0, l = group.getChildCount(); i < l; i++) {
            View child = group.getChildAt(i);
            // With Factory.flag at zero, children the factory reports as not bindable are skipped.
            if (viewFactory.isBindable(child) || flag != 0) {
                try {
                    if (cachedMethod == null) {
                        // strings[5] is tried first, then strings[4]. If both are missing, the
                        // outer catch logs a warning, that child is skipped and cachedMethod stays
                        // null, so the next child retries the lookup.
                        try {
                            cachedMethod = group.getClass().getMethod(strings[5], View.class);
                        } catch (NoSuchMethodException e) {
                            cachedMethod = group.getClass().getMethod(strings[4], View.class);
                        }
                    }
                    // The method's return value, unboxed to int, becomes the path index handed to
                    // createItem for this child.
                    int pathIndex = (Integer) cachedMethod.invoke(group, child);
                    result.add(this.viewFactory.createItem(child, this, pathIndex));
                } catch (NoSuchMethodException e) {
                    // Each failure only logs and drops that child, and the loop goes on with the
                    // next one.
                    Logger.warn(tag, strings[1]);
                } catch (IllegalAccessException e) {
                    Logger.error(tag, strings[2], e);
                } catch (InvocationTargetException e) {
                    Logger.error(tag, strings[3], e);
                }
            }
            if (flag != 0) {
                break;
            }
        }

        return result;
    }

    // Strings are stored XOR-encoded and decoded once when the class is loaded.
    private static String decode(String encoded) {
        // Each char is XORed with one of five keys chosen by i % 5, and the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
