package com.jalnetia.resmd;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import calrinor.client.Framework;
import calrinor.event.EventHandler;
import calrinor.xml.ValueChangedEventArgs;

/**
 * Watches which image a view shows (SopInstanceUid under the view's /ViewList entry) and tells its
 * handlers to show the key-object icon while that image is one the key object references.
 */
public class KOListener {

	/**
	 * Told whether the key-object icon is to be shown.
	 */
	public interface ToggleKeyIconVisibilityHandler {
		void setKeyIconVisible(boolean visible);
	}

	private static final String SOP_INSTANCE_UID = "/SopInstanceUid";

	private final Framework framework;
	private final String instancePath;
	private HashSet<String> koReferencedInstances;
	private final List<ToggleKeyIconVisibilityHandler> handlers = new ArrayList<ToggleKeyIconVisibilityHandler>();

	private final EventHandler<ValueChangedEventArgs> instanceChangedHandler = new EventHandler<ValueChangedEventArgs>() {
		@Override
		public void invoke(Object sender, ValueChangedEventArgs args) {
			checkKOIconVisibility();
		}
	};

	/**
	 * @param viewPath the view's /ViewList entry; null when the view has none, and then the icon
	 *            stays hidden
	 */
	public KOListener(Framework framework, String viewPath, HashSet<String> koReferencedInstances) {
		this.framework = framework;
		this.instancePath = (viewPath != null) ? viewPath + SOP_INSTANCE_UID : null;
		this.koReferencedInstances = koReferencedInstances;
		if (instancePath != null) {
			framework.getState().getStateManager().addValueChangedHandler(instancePath, instanceChangedHandler);
		}
	}

	public void addToggleKeyIconVisibilityHandler(ToggleKeyIconVisibilityHandler handler) {
		handlers.add(handler);
	}

	/**
	 * Tells the handlers whether the image shown now is a referenced one.
	 */
	public void checkKOIconVisibility() {
		String shown = (instancePath != null) ? framework.getState().getValue(instancePath) : null;
		boolean visible = shown != null && koReferencedInstances != null && koReferencedInstances.contains(shown);
		for (ToggleKeyIconVisibilityHandler handler : handlers) {
			handler.setKeyIconVisible(visible);
		}
	}

	public void setKOReferencedInstances(HashSet<String> koReferencedInstances) {
		this.koReferencedInstances = koReferencedInstances;
		checkKOIconVisibility();
	}

	public void onDestroy() {
		if (instancePath != null) {
			framework.getState().getStateManager().removeValueChangedHandler(instancePath, instanceChangedHandler);
		}
		handlers.clear();
	}
}
