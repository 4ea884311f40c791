/*
 * Builds one ViewItem per view and caches it in a weak map. A view seen again keeps its item and
 * only gets a new parent, a new index and refreshed children. Adapter views get a
 * ViewChildCollector kept in step by data-set observers; other views get a ViewBinding. Every item
 * receives this factory, through which it reaches the registry, the dispatcher and the sink.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Creates the bound item of each view (one per view, reused when the hierarchy is collected again) and
 * hands the items the registry, the UI dispatcher and the event sink.
 */
class Factory {
    static int flag;
    static int guard;

    private final BindingRegistry registry;
    private final ActivityDispatcher dispatcher;
    private final Sink sink;
    /**
     * Weak keys, so cached items don't keep views alive once nothing else references them.
     */
    private final Map<View, ViewItem> items = new WeakHashMap<>();

    Factory(BindingRegistry registry, ActivityDispatcher dispatcher, Sink sink) {
        this.registry = registry;
        this.dispatcher = dispatcher;
        this.sink = sink;
    }

    BindingRegistry getBindingRegistry() {
        return registry;
    }

    ActivityDispatcher getActivityDispatcher() {
        return dispatcher;
    }

    Sink getSink() {
        return sink;
    }

    // A ViewStub is a placeholder with nothing to change.
    boolean isBindable(View view) {
        return view != null && !(view instanceof ViewStub);
    }

    ViewItem createItem(View view, Binding parent, int index) {
        ViewItem item = items.get(view);
        if (item != null) {
            item.setParent(parent, index);
            item.refreshChildren();
            return item;
        }
        if (view instanceof ViewGroup && ViewUtils.isAdapterView((ViewGroup) view)) {
            ViewChildCollector collector = new ViewChildCollector((ViewGroup) view, parent, index, this);
            AdapterView<?> adapterView = (AdapterView<?>) view;
            // Observers are registered only if an adapter is set when the item is first created.
            // An adapter set later gets none from here.
            if (adapterView.getAdapter() != null) {
                adapterView.getAdapter().registerDataSetObserver(new AdapterViewRefresher(adapterView, collector));
                adapterView.getAdapter().registerDataSetObserver(new AdapterViewSyncer(adapterView, collector));
            }
            item = collector;
        } else {
            item = new ViewBinding(view, parent, index, this);
        }
        // The item is cached before initialize, so itemFor already finds it while it initializes.
        items.put(view, item);
        item.initialize();
        return item;
    }

    ViewItem itemFor(View view) {
        return items.get(view);
    }

    void forget(View view) {
        items.remove(view);
    }
}
