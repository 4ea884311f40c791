/*
 * A ScopedValueStack of ItemBundle values that starts from null and stores each bundle unchanged.
 */
package com.apptimize;

/**
 * The bundle (ItemBundle) that the walked node is part of, or null.
 */
class ItemBundleStack extends ScopedValueStack<ItemBundle, ItemBundle> {
    ItemBundleStack() {
        super(ItemBundle.class, null);
    }

    @Override
    protected ItemBundle transform(ItemBundle bundle) {
        return bundle;
    }
}
