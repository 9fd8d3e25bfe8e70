/*
 * Keeps the ResMDView instances of one framework, keyed by view id. createViews reads /ViewList
 * children named GUID- followed by a UUID and, for requested ids, creates a view or updates an
 * existing one with its name and mode. getViewById returns the view for an id, creating a hidden
 * placeholder when none exists yet. Every view gets one shared AcetateToolset, and the view maps
 * are accessed under viewMap's lock. After onDestroy the framework is null and createViews does
 * nothing.
 */
package com.jalnetia.resmd.layout;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.jalnetia.resmd.ResMDFramework;
import com.jalnetia.resmd.ResMDView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.jdom.Element;

import calrinor.client.collaboration.AcetateToolset;
import calrinor.client.collaboration.CursorPositionTool;

public class ViewListManager {

	private final String TAG = ViewListManager.class.getSimpleName();

	private final Context context;
	private static final String VIEWLIST_PATH = "/ViewList";
	private HashMap<UUID, ResMDView> viewMap = new HashMap<UUID, ResMDView>();
	/**
	 * ViewName last applied to each view by createViews; placeholders from getViewById have no
	 * entry.
	 */
	private HashMap<ResMDView, String> originalViewPathMap = new HashMap<ResMDView, String>();

	private AcetateToolset toolset;
	private ResMDFramework framework;

	public ViewListManager(Context newContext, ResMDFramework resmdFramework) {
		context = newContext;
		framework = resmdFramework;
	}

	/**
	 * Acts only while a framework is set, so repeated calls do nothing; it destroys all views and
	 * zeroes the toolset's pending-markup delay.
	 */
	public void onDestroy() {
		if (framework != null) {
			clear();

			if (toolset != null) {
				toolset.setPendingMarkupDelayMillis(0L);
			}

			framework = null;
		}
	}

	/**
	 * Ids not in views are skipped, and views whose ids are no longer listed stay in the map.
	 */
	public void createViews(HashSet<UUID> views) {
		if (framework != null) {
			Element viewListElement = framework.getState().getStateManager().getTree(VIEWLIST_PATH);

			for (Object obj : viewListElement.getChildren()) {
				Element viewListChild = (Element) obj;
				String nodeName = viewListChild.getName();

				if (nodeName.startsWith("GUID-")) {
					// Strips the five-character GUID- prefix; a malformed rest makes
					// UUID.fromString throw.
					UUID viewId = UUID.fromString(nodeName.substring(5));

					if (views.contains(viewId)) {
						String path = viewListChild.getChildText("ViewName");
						String viewType = viewListChild.getChildText("Type");

						// Stays null for any type other than 2d, 3d or one starting with MipMpr.
						ResMDView.Mode mode = null;
						if ("2d".equals(viewType))
							mode = ResMDView.Mode.Mode2D;
						else if ("3d".equals(viewType))
							mode = ResMDView.Mode.Mode3D;
						else if (viewType.startsWith("MipMpr"))
							mode = ResMDView.Mode.ModeMIPMPR;

						synchronized (viewMap) {
							if (!viewMap.containsKey(viewId)) {
								// The context must be an Activity for this cast; a new view is
								// resumed right away.
								ResMDView resmdView = new ResMDView(context, framework, ((Activity) context).getWindowManager()
										.getDefaultDisplay(), ResMDView.InteractionMode.Normal);
								resmdView.setViewName(path);
								resmdView.setViewMode(mode);
								resmdView.onResume();
								resmdView.setAcetateToolset(getAcetateToolset());
								
								viewMap.put(viewId, resmdView);
								originalViewPathMap.put(resmdView, path);
							} 
							else {
								ResMDView v = viewMap.get(viewId);
								v.setViewMode(mode);
								
								// A placeholder from getViewById has no name yet, so the first
								// createViews for it sets the name and makes the hidden view
								// visible.
								if (v.getViewName() == null || !v.getViewName().equals(path)) {
									v.setViewName(path);
									v.setVisibility(View.VISIBLE);
								}
								
								v.onResume();
								originalViewPathMap.put(v, path);
								
							}
						}
					}
				}
			}
		}
	}

	public void clear() {
		synchronized(viewMap) {
			for (ResMDView view : viewMap.values()) {
				view.onDestroy();
			}
			viewMap.clear();
			originalViewPathMap.clear();
		}
	}

	/**
	 * Null id gives null; an unknown id gets a nameless hidden placeholder that a later
	 * createViews names and shows.
	 */
	public View getViewById(UUID viewId) {
		View view = null;
		if (viewId != null) {
			
			synchronized(viewMap) {
				if (!viewMap.containsKey(viewId)) {
					ResMDView resmdView = new ResMDView(context, framework, ((Activity) context).getWindowManager().getDefaultDisplay(),
							ResMDView.InteractionMode.Normal);
					resmdView.setAcetateToolset(getAcetateToolset());
					resmdView.setVisibility(View.GONE); //hide the view until loaded 
					viewMap.put(viewId, resmdView);
				}
	
				view = viewMap.get(viewId);
			}
		}

		return view;
	}

	/**
	 * Null for an unknown id or a placeholder not yet named by createViews.
	 */
	public String getViewNameById(UUID viewId) {
		synchronized(viewMap) {
			return originalViewPathMap.get(viewMap.get(viewId));
		}
	}
	
	/**
	 * Builds the toolset on first use with a cursor-position tool that shows the local cursor;
	 * later views reuse it.
	 */
	private AcetateToolset getAcetateToolset() {
		if (toolset == null) {
			toolset = new AcetateToolset();

			CursorPositionTool cursorPositionTool = new CursorPositionTool();
			cursorPositionTool.setShowLocalCursor(true);

			toolset.registerTool(cursorPositionTool);
			toolset.activateTool(cursorPositionTool);
		}

		return toolset;
	}

	/**
	 * The action runs on each view while viewMap's lock is held, in HashMap order.
	 */
	public void forAllViews(PerformViewAction action) {
		synchronized(viewMap) {
			for (ResMDView resmdView : viewMap.values()) {
				action.invoke(resmdView);
			}
		}
	}
}
