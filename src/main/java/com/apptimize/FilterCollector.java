package com.apptimize;

/**
 * The bundle (ItemBundle) that the walked node is part of, or null.
 */
class FilterCollector extends ScopedValueStack<ItemBundle, ItemBundle> {
    FilterCollector() {
        super(ItemBundle.class, null);
    }

    @Override
    protected ItemBundle transform(ItemBundle bundle) {
        return bundle;
    }
}
