/*
 * Keeps the pages for visual changes and the bound view hierarchies they apply to. Pages arrive
 * from the dashboard through handleMessage and setPages or from setStyles; PageSource merges them
 * and PageApplier turns them into one ViewState, from which each ComponentNode resolves its own
 * part. The activity's content has one node, which is replaced when the content view changes. Each
 * fragment view gets a node through createNode and updateView, tracked by fragment in
 * FragmentRecycler and by root view in viewNodes. In the code here, removing a node from nodes
 * always goes with releasing it.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The component tree of the visual changes: the pages to apply (from the dashboard or the styles), the
 * state they give, and one node per bound hierarchy (the current activity's content and its fragments).
 */
public class ComponentTree {
    static final String TAG = ComponentTree.class.getSimpleName();
    static int guard;

    final PageSource pageSource = new PageSource();
    final PageValidator validator = new PageValidator();
    final PageApplier applier = new PageApplier();
    final ActivityDispatcher dispatcher;
    final ExecutorService executor = AsyncExecutors.executor;
    final FragmentRecycler recycler = new FragmentRecycler();
    /**
     * Weak keys, so an entry never keeps its fragment from being collected.
     */
    final Map<Object, Boolean> visibleFragments = Collections.synchronizedMap(new WeakHashMap<Object, Boolean>());
    /**
     * False until the first visibility report; volatile so the value written by setFragmentVisible
     * is seen by other threads.
     */
    volatile boolean ready;
    final Factory factory;
    final FragmentBinder fragmentBinder = new FragmentBinder(this);

    /**
     * Copy-on-write, so refresh can iterate while nodes are added or removed without a
     * ConcurrentModificationException.
     */
    private final List<ComponentNode> nodes = new CopyOnWriteArrayList<>();
    /**
     * Keyed weakly by root view so a dropped view does not pin its node; updateView uses it to
     * find the node a root had before.
     */
    private final Map<View, ComponentNode> viewNodes = new WeakHashMap<>();
    private ComponentNode activityNode;

    public ComponentTree(ActivityDispatcher dispatcher, BindingRegistry registry, Sink sink) {
        this.dispatcher = dispatcher;
        this.factory = new Factory(registry, dispatcher, sink);
    }

    // Sets the pages to apply and applies them in the background; the nodes then take them on the UI thread.
    public void setPages(List<?> pages) {
        pageSource.setPages(pages);
        executor.submit(new ApplyConfigTask(this, true));
    }

    // A dashboard command: its "pages" array replaces the pages.
    static void handleMessage(ComponentTree tree, JSONObject message) {
        // optJSONArray gives null for a missing or non-array value, and such a message is only
        // logged.
        JSONArray pages = message.optJSONArray("pages");
        if (pages == null) {
            Logger.debug(TAG, String.valueOf(message));
            return;
        }
        List<Object> list = new ArrayList<>();
        // Elements are kept as they are, whether or not they are JSON objects.
        for (int i = 0; i < pages.length(); i++) {
            list.add(pages.opt(i));
        }
        tree.setPages(list);
    }

    // Binds the tree to the activity's content view (UI thread).
    public void bindActivity(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        // When the content view is the same, the existing node is reattached so its item is
        // updated rather than rebuilt.
        if (activityNode != null && activityNode.getRoot() == content) {
            activityNode.attach(applier);
            return;
        }
        // When the content view is new, the old node is dropped from nodes and released before the
        // new node is made.
        if (activityNode != null) {
            nodes.remove(activityNode);
            activityNode.release();
        }
        // The activity node has no id and no index, so its component holds only kind and class.
        activityNode = new ComponentNode(this, activity,
                content, ComponentFactory.create("activity", activity.getClass(), null, null), null);
        nodes.add(activityNode);
        activityNode.attach(applier);
    }

    // A fragment's view was created or shown: bind it on the UI thread.
    public void onFragmentView(Object fragment, View root, Integer pageAdapterPosition) {
        dispatcher.enqueue(new FragmentViewUpdateTask(this, fragment, root, pageAdapterPosition));
    }

    // Fragment visibility is known from now on; hidden fragments are then not bound.
    public void setFragmentVisible(Object fragment, boolean visible) {
        visibleFragments.put(fragment, visible);
        // Set on any report, whether the fragment is visible or hidden.
        ready = true;
    }

    // The shown page changed: collect and update every bound hierarchy.
    public void onPageChanged() {
        dispatcher.enqueue(new PageRefreshTask(this));
    }

    public void setStyles(Integer styleVersion, List<?> styles) {
        new StylesRunnable(this, styleVersion, styles).run();
    }

    // A hooked setter ran on a view (called by the hook engine): the view's item puts its value back.
    public void onSetterInvoked(Object view, java.lang.reflect.Method method) {
        if (!(view instanceof View)) {
            return;
        }
        // Either lookup can miss: a method without a hooked binding, or a view with no item, is
        // ignored.
        ViewProperty binding = factory.getBindingRegistry().getHookedBinding(method);
        ViewItem item = factory.itemFor((View) view);
        if (binding != null && item != null) {
            item.onBindingInvoked(binding, method);
        }
    }

    List<ComponentNode> getNodes() {
        return nodes;
    }

    ComponentNode createNode(Object fragment, View root, Integer pageAdapterPosition) {
        ComponentNode node = new ComponentNode(this, fragment, root, null, pageAdapterPosition);
        // Registers the node under the fragment, replacing any node stored for it before; the node
        // is not in nodes until updateView adds it.
        recycler.put(fragment, node);
        return node;
    }

    void refresh() {
        for (ComponentNode node : nodes) {
            node.refresh();
        }
    }

    // Binds the view to the node (or unbinds it when node is null), releasing the node it had.
    static void updateView(ComponentTree tree, ComponentNode node, View root) {
        // If the root had node A and now gets B, A is removed from nodes and released; if it gets
        // A again, A is kept and rebound.
        ComponentNode old = tree.viewNodes.remove(root);
        if (old != null && old != node) {
            tree.nodes.remove(old);
            old.release();
        }
        // A null node only unbinds: the root leaves viewNodes and its old node has already been
        // released.
        if (node == null) {
            return;
        }
        tree.viewNodes.put(root, node);
        // The contains check stops a duplicate entry when the same node is bound again.
        if (!tree.nodes.contains(node)) {
            tree.nodes.add(node);
        }
        tree.fragmentBinder.bind(node.owner, node.index, node);
    }

    static void removeFragment(ComponentTree tree, Object fragment, Integer pageAdapterPosition) {
        tree.visibleFragments.remove(fragment);
        // take removes the mapping, so a second call for the same fragment finds no node and
        // releases nothing.
        ComponentNode node = tree.recycler.take(fragment);
        if (node != null) {
            tree.nodes.remove(node);
            node.release();
        }
    }

    /** The pages to apply: the dashboard's pages followed by the styles. */
    static class PageSource {
        private List<?> pages = Collections.emptyList();
        private List<?> styles = Collections.emptyList();
        /**
         * Starts as null, so the first setStyles always stores its styles.
         */
        private Integer styleVersion;

        synchronized void setPages(List<?> pages) {
            // The pages are copied, so later changes to the caller's list do not reach the stored
            // pages.
            this.pages = new ArrayList<>(pages);
        }

        // Keeps the styles if their version is newer than the stored one.
        synchronized boolean setStyles(Integer version, List<?> styles) {
            // A null on either side skips the check: a stored 3 rejects 2 and 3 but accepts 4 or
            // null, and after a null version any later styles are accepted.
            if (styleVersion != null && version != null && version <= styleVersion) {
                return false;
            }
            this.styleVersion = version;
            this.styles = new ArrayList<>(styles);
            return true;
        }

        synchronized List<Object> getPages() {
            // Returns a fresh list on each call, with the dashboard pages first and the styles
            // after them.
            List<Object> all = new ArrayList<>(pages);
            all.addAll(styles);
            return all;
        }
    }

    /** Pages are JSON objects. */
    static class PageValidator {
        /**
         * An empty list is valid; a null list, or any element that is not a JSONObject such as a
         * String or JSONArray, fails.
         */
        boolean isValid(List<?> pages) {
            if (pages == null) {
                return false;
            }
            for (Object page : pages) {
                if (!(page instanceof JSONObject)) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Turns the pages into the root state, which the nodes resolve. */
    static class PageApplier {
        private volatile ViewState state = ViewState.empty();
        /**
         * Incremented before each build, so the first state gets version 1; it is guarded by
         * apply's lock.
         */
        private int version;

        synchronized void apply(List<?> pages) {
            try {
                // On a JSONException the previous state stays and the failed version number is
                // logged, but the counter has still advanced.
                state = ViewState.fromPages(pages, ++version);
            } catch (JSONException e) {
                Logger.error(TAG, String.valueOf(version), e);
            }
        }

        /**
         * Not synchronized, because the volatile field already gives readers the latest committed
         * state.
         */
        ViewState getState() {
            return state;
        }
    }

    /** The node of each fragment; a fragment's old node is released when it gets a new one. */
    class FragmentRecycler {
        /**
         * Weak keys, so the entry of a collected fragment drops out.
         */
        private final Map<Object, ComponentNode> nodes = new WeakHashMap<>();

        synchronized void put(Object fragment, ComponentNode node) {
            nodes.put(fragment, node);
        }

        synchronized ComponentNode take(Object fragment) {
            return nodes.remove(fragment);
        }

        void release(Object fragment) {
            // Takes the same steps as the node part of removeFragment, without touching
            // visibleFragments.
            ComponentNode node = take(fragment);
            if (node != null) {
                ComponentTree.this.nodes.remove(node);
                node.release();
            }
        }
    }
}
