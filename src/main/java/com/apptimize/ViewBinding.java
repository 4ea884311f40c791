/*
 * Mirrors one weakly held Android View as a node in a tree of bindings, where each node's state is
 * derived from its parent's. update resolves the parent's ViewState against a component for this
 * view. applyState then stores that state, refreshes every child, dispatches each change's event,
 * keeps the new actions and posts a listener task to the view. originalValues holds property
 * values to put back: restoreOriginals writes each one that differs from the live value, and
 * collectUpdates triggers that when this node is absent from a given set. buildJson serializes the
 * view, its bindings and its children recursively, on the UI thread.
 */
package com.apptimize;

import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBinding implements ViewItem {
	static final String logTag = ViewBinding.class.getSimpleName();
	/**
	 * Lookup table filled by the static block below; entries are read by index for log text, JSON
	 * keys and action types.
	 */
	static final String[] strings;
	/**
	 * Weak, so the binding does not keep the view alive; most methods here return early or give an
	 * empty result once the reference is cleared.
	 */
	private final WeakReference<View> viewRef;
	private Binding parent;
	private Integer viewIndex;
	/**
	 * Once set by freeze, setParent no longer changes the parent or index, and collectUpdates
	 * skips this node unless called with status true.
	 */
	private boolean frozen = false;
	/**
	 * Per-property values to put back on the view: restoreOriginals writes them, and
	 * applyOverrides reports them in preference to the binding's own value.
	 */
	Map<ViewProperty<?, ?, ?>, Object> originalValues;
	private final Factory viewFactory;
	private final Sink dispatcher;
	final BindingRegistry bindingRegistry;
	private final ActivityDispatcher scheduler;
	private Integer stateKey = null;
	private List<ViewAction> actions = new ArrayList<>();
	private List<ViewItem> children;
	ViewState state;
	/**
	 * True while restoreOriginals writes values, so onBindingInvoked returns at once for any
	 * invocation reported during the restore.
	 */
	boolean updating = false;
	/**
	 * Properties whose onBindingInvoked handling is running; a nested report for the same property
	 * returns immediately instead of recursing.
	 */
	private Set<ViewProperty<?, ?, ?>> inProgress = new HashSet<>();

	// Strings are stored XOR-masked and decoded once when the class loads.
	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", ""
		};
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}
	}

	/**
	 * XORs each char with a key chosen by its position modulo 5, so positions 0, 5 and 10 share
	 * one key; the result is interned.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 12;
					break;
				case 1:
					mask = 70;
					break;
				case 2:
					mask = 43;
					break;
				case 3:
					mask = 7;
					break;
				default:
					mask = 16;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Registry, scheduler and sink all come from the factory, which later also creates the child
	 * items; state starts empty and there are no children until initialize runs.
	 */
	public ViewBinding(View view, Binding parent, Integer index, Factory viewFactory) {
		viewRef = new WeakReference<>(view);
		this.parent = parent;
		this.viewIndex = index;
		this.originalValues = new HashMap<>();
		this.viewFactory = viewFactory;
		this.bindingRegistry = viewFactory.getBindingRegistry();
		this.scheduler = viewFactory.getActivityDispatcher();
		this.dispatcher = viewFactory.getSink();
		children = new ArrayList<>();
		state = ViewState.empty();
	}

	@Override
	public void initialize() {
		// update runs before children are collected, so this first applyState reaches no children.
		update();
		children = collectChildren();
	}

	@Override
	public void setParent(Binding parent, Integer index) {
		// A frozen binding keeps its old parent and index but still recomputes its state.
		if (!frozen) {
			this.parent = parent;
			this.viewIndex = index;
		}
		update();
	}

	@Override
	public void freeze() {
		frozen = true;
	}

	private ViewState computeState() {
		View view = viewRef.get();
		if (view == null) {
			// A collected view resolves to the empty state, which applyState ignores if the
			// current state is empty too.
			return ViewState.empty();
		}
		// Resolution is relative to the parent's current state, so the parent must store its state
		// before its children update; applyState keeps that order.
		return parent.getState().resolve(createComponent(view), new StateContext(bindingRegistry, view, originalValues));
	}

	@Override
	public void update() {
		applyState(computeState());
	}

	private void applyState(ViewState state) {
		// Returns only when both old and new states are empty; a change from non-empty to empty is
		// still applied.
		if (this.state.isEmpty() && state.isEmpty()) {
			return;
		}
		DebugLog.logValueWithStack(strings[16] + viewIndex + strings[14] + this.state.getChanges().size(), viewRef.get());
		// Stored before the children update, because each child resolves against this node's
		// getState.
		this.state = state;
		for (ViewItem child : children) {
			child.update();
		}
		// Events go out after the whole subtree has updated, so a child's change events are
		// dispatched before this node's.
		for (Change change : this.state.getChanges()) {
			DebugLog.logValue(strings[15], change);
			dispatcher.dispatch(change.getEvent());
		}
		actions = this.state.getActions();
		attachListener();
		stateKey = state.getKey();
	}

	@Override
	public JSONObject toJson() throws JSONException {
		return buildJson();
	}

	/**
	 * Builds an item for each bindable direct child, passing its index in the ViewGroup, so
	 * skipped views leave gaps; for example, children 0 and 2 are kept when 1 is not bindable.
	 * Non-groups and cleared views yield an empty list.
	 */
	protected List<ViewItem> collectChildren() {
		List<ViewItem> children = new ArrayList<>();
		View view = viewRef.get();
		if (view == null) {
			return children;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0, l = group.getChildCount(); i < l; i++) {
				if (!viewFactory.isBindable(group.getChildAt(i))) {
					//skip the view binding for the ignored view.
				} else {
					children.add(viewFactory.createItem(group.getChildAt(i), this, i));
				}
			}
		}
		return children;
	}

	@Override
	public void refreshChildren() {
		// The old items are checked against the new tree: each old item, and its subtree, restores
		// its originals unless it is among the new descendants.
		List<ViewItem> oldChildren = this.children;
		this.children = collectChildren();
		Set<Binding> descendants = new HashSet<>();
		collectDescendants(descendants);
		for (ViewItem child : oldChildren) {
			child.collectUpdates(false, descendants);
		}
	}

	@Override
	public void collectDescendants(Set<Binding> descendants) {
		for (ViewItem child : children) {
			// Adds every item in the subtree, depth first, to the caller's set.
			descendants.add(child);
			child.collectDescendants(descendants);
		}
	}

	private JSONObject buildJson() throws JSONException {
		// Serialization reads live view geometry, so it is asserted to run on the UI thread.
		scheduler.assertOnUiThread();
		View view = viewRef.get();
		if (view == null) {
			return new JSONObject();
		}
		JSONObject wrapper = describeView(view);
		JSONArray bindings = bindingRegistry.describeBindings(view);
		applyOverrides(view, bindings);
		// An empty binding list is only logged; the view is still described.
		if (bindings.length() == 0) {
			Logger.info(logTag, strings[24] + view.getClass().getName());
		}
		JSONArray children = new JSONArray();
		for (ViewItem child : this.children) {
			// Each child serializes its own subtree, so one call on the root describes the whole
			// tree.
			children.put(child.toJson());
		}
		wrapper.put(strings[23], children);
		wrapper.put(strings[22], bindings);
		return wrapper;
	}

	private void applyOverrides(View view, JSONArray bindings) throws JSONException {
		for (int i = 0; i < bindings.length(); i++) {
			JSONObject binding = bindings.getJSONObject(i);
			ViewProperty key = bindingRegistry.findBinding(view, binding.getString(strings[18]));
			Object val;
			// A recorded original takes precedence over the binding's reported value.
			if (originalValues.containsKey(key)) {
				val = originalValues.get(key);
			} else {
				val = binding.get(strings[19]);
			}
			binding.put(strings[17], val);
		}
	}

	@Override
	public ViewState getState() {
		return state;
	}

	@Override
	public List<Component> getPath() {
		View view = viewRef.get();
		if (view == null) {
			return new ArrayList<>();
		}
		// The list returned by the parent is appended to and returned, giving a root-to-leaf path.
		List<Component> path = parent.getPath();
		path.add(createComponent(view));
		return path;
	}

	protected Component createComponent(View view) {
		// Identifies this view by its class and its index within the parent.
		return ComponentFactory.create(strings[25], view.getClass(), null, viewIndex);
	}

	private JSONObject describeView(View view) throws JSONException {
		Point locationOnScreen = ViewGeometry.getOffset(view);
		JSONObject wrapper = new JSONObject();
		// Left and top are shifted by ViewGeometry.getOffset(view) to give on-screen coordinates.
		wrapper.put(strings[6], view.getLeft() + locationOnScreen.x);
		wrapper.put(strings[3], view.getClass().getName());
		wrapper.put(strings[11], Component.serialize(getPath()));
		wrapper.put(strings[4], getEventTypes(view));
		wrapper.put(strings[8], viewChildren(view));
		wrapper.put(strings[7], view.getWidth());
		wrapper.put(strings[9], view.getTop() + locationOnScreen.y);
		wrapper.put(strings[10], view.getHeight());

		wrapper.put(strings[5], ViewGeometry.getAttributes(view));
		// Layout details are added only for groups on API 18 or later.
		if (view instanceof ViewGroup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			wrapper.put(strings[12], LayoutDescriber.describeLayout((ViewGroup) view));
		}
		return wrapper;
	}

	private JSONObject viewChildren(View view) {
		return new ChildJson(this, view);
	}

	protected JSONArray getEventTypes(View view) {
		JSONArray events = new JSONArray();
		// Clickability is the only event type reported.
		if (view.isClickable()) {
			events.put(strings[20]);
		}
		return events;
	}

	@Override
	public void collectUpdates(boolean status, Set<Binding> parentBindings) {
		// A frozen node ignores cascaded calls with status false, and its subtree is not walked
		// either.
		if (frozen && !status) {
			return;
		}
		// A node missing from the caller's set restores its original values.
		if (!parentBindings.contains(this)) {
			restoreOriginals();
		}
		for (ViewItem child : children) {
			// Children are always visited with status false, so frozen descendants are skipped.
			child.collectUpdates(false, parentBindings);
		}
	}

	private void restoreOriginals() {
		restoreOriginals(Collections.<ViewProperty>emptySet());
	}

	private void restoreOriginals(Collection<ViewProperty> skipped) {
		// setValue may throw a checked AbortException; it is rethrown unchanged.
		try {
			scheduler.assertOnUiThread();
			View view = viewRef.get();
			if (view == null) {
				return;
			}
			boolean previous = this.updating;
			// updating stays true across all writes and is reset in finally to its prior value, so
			// a nested restore keeps the outer flag.
			this.updating = true;
			try {
				if (!this.originalValues.isEmpty()) {
					for (Map.Entry<ViewProperty<?, ?, ?>, Object> original : this.originalValues.entrySet()) {
						ViewProperty binding = original.getKey();
						if (skipped.contains(binding)) {
							continue;
						}
						// If reading or comparing the live value fails, differs stays true, so the
						// original is written anyway and the failure is only logged.
						boolean differs = true;
						try {
							differs = !JsonUtils.equalJson(binding.getValue(view), original.getValue());
						} catch (AbortException ae) {
							Logger.warn(logTag, strings[1] + binding.getName(), ae);
						} catch (JSONException e) {
							Logger.warn(logTag, strings[0] + binding.getName(), e);
						}
						if (differs) {
							// Writes only on a difference: an original already on the view is not
							// set again.
							binding.setValue(view, original.getValue());
						}
					}
				}
			} finally {
				this.updating = previous;
			}
		} catch (Throwable thrown) {
			// Rethrows any failure, checked or not, without wrapping, even though the method
			// declares no checked exceptions.
			throw sneakyThrow(thrown);
		}
	}

	// Lets the scheduled tasks restore the original values, except those of the given bindings.
	static void restoreOriginalsExcept(ViewBinding binding, Collection skipped) {
		binding.restoreOriginals(skipped);
	}

	/**
	 * Must run on the main thread. Properties with no recorded original are skipped; otherwise an
	 * OverrideTask for this view and property is queued.
	 */
	private void scheduleOverride(ViewProperty binding) {
		if (!AppInfo.isMainThread()) {
			throw new IllegalStateException(strings[21]);
		}
		if (!originalValues.containsKey(binding)) {
			return;
		}
		View view = viewRef.get();
		if (view == null) {
			return;
		}
		scheduler.runOnMainThread(new OverrideTask(this, binding, view));
	}

	private void attachListener() {
		View view = viewRef.get();
		if (view == null) {
			return;
		}
		// Posted every time state is applied, tied to the view instance held now.
		scheduler.postToView(view, new ViewBindingTask(this, view));
	}

	@Override
	public void onBindingInvoked(ViewProperty binding, Method method) {
		// Skips reports made during a restore and reports nested inside one for the same property.
		if (updating || inProgress.contains(binding)) {
			return;
		}
		try {
			// Removed again in finally, so an exception does not block later reports for this
			// property.
			inProgress.add(binding);
			if (Flags.recursionChecks) {
				RecursionDetector.checkRecursion(binding, method);
			}
			// The override is queued before update recomputes and reapplies state.
			scheduleOverride(binding);
			this.update();
		} finally {
			inProgress.remove(binding);
		}
	}

	protected WeakReference<View> getViewRef() {
		return viewRef;
	}

	@Override
	public void performPrimaryActions() {
		// Dispatches the event of each action from the last applied state whose type equals
		// strings[13]; performSecondaryActions does the same for strings[2].
		for (ViewAction action : actions) {
			if (action.getType().equals(strings[13])) {
				dispatcher.dispatch(action.getEvent());
			}
		}
	}

	@Override
	public void performSecondaryActions() {
		for (ViewAction action : actions) {
			if (action.getType().equals(strings[2])) {
				dispatcher.dispatch(action.getEvent());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
