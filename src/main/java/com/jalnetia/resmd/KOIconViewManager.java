package com.jalnetia.resmd;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.jalnetia.resmd.layout.LayoutView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import calrinor.client.Framework;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;

/**
 * This class manages KOIconView objects within a layout view. KOIconView objects 
 * are used to indicate that a key object is loaded into the associated ResMDView;
 */
public class KOIconViewManager {
	
	/**
	 * Per-view state kept under the ResMDView's view name. The referenced-instance set outlives a
	 * detach, so a set stored for a view is handed to the listener that is rebuilt for it on the
	 * next layout change.
	 */
	private class ViewData {
		public KOListener listener = null;
		public KOIconView iconView = null;
		public HashSet<String> koReferencedInstances = new HashSet<String>(); 		// empty set (by default)
	};
	
	/**
	 * Stays null except while a set is waiting for a cell that has no child yet. A newer set
	 * replaces an older one that is still waiting.
	 */
	private HashSet<String> cachedKOReferencedInstances;		// Referenced instances from a key object. Used to set key object 
																// referenced instances before all ResMDViews in layout have loaded.
	
	private LayoutView layoutView;
	private Map<String, ViewData> viewDataMap;
	private Framework framework;
	
	private final EventHandler<EmptyArgs> layoutChangedHandler = new EventHandler<EmptyArgs>() {
        @Override
        public void invoke(Object sender, EmptyArgs e) {
            // The layout has changed, so reconnect viewer(s) to their data
            setupFromLayoutView();
        }
    };	

	
	/**
	 * Constructor.
	 * @param framework a ResMD framework object.
	 * @param layoutView the layout view used for image viewing.
	 */
	public KOIconViewManager(Framework framework, LayoutView layoutView) {
		
		assert framework != null;
		assert layoutView != null;
		
		this.framework = framework;
		this.layoutView = layoutView;
		// Entries are added but never removed, so a view name seen once keeps its entry even after
		// it leaves the layout.
		this.viewDataMap = new HashMap<String, ViewData>(2);		// Map viewName -> ViewData for managable views in view cell
		this.cachedKOReferencedInstances = null;					// Start with no cached KO referenced instances

		// On layout change, setup KOIconView and KOListener for each ResMDView in layout
		layoutView.addLayoutChangedHandler(layoutChangedHandler);		
	}
	
	

	/**
	 * Create and add a KOIconView and a KOListener for each ResMDView in layout.
	 */
	public void setupFromLayoutView() {
	
        for (int i = 0; i < layoutView.getChildCount(); i++) {
        	
        	// Add a KOIconView and KOListener for each valid ResMDView in the layout
            View view = layoutView.getChildAt(i);
            
            // Valid layout cell?
            if (!(view instanceof ViewGroup)) {
            	continue;
            }
            
            // Each ViewGroup child must hold a ResMDView tagged "ResMDView". A view of another
            // class fails the cast. If assertions are off and no tagged view exists, getViewName
            // throws NullPointerException.
            ResMDView resMDView = (ResMDView) view.findViewWithTag("ResMDView");
            assert resMDView != null;
            
           
            // Is a ViewData already associated with this view?
            ViewData viewData = viewDataMap.get(resMDView.getViewName());
            
            // Reuse keeps the referenced-instance set stored for this view name. The old listener
            // and icon are detached first, so a rebuilt layout never holds two icons or two
            // listeners for one view.
            if (viewData == null) {
            	// Create an entry for this view name
            	viewData = new ViewData();
            	viewDataMap.put(resMDView.getViewName(), viewData);
            } else {
            	// An associated view data object already exists, so clean it up
            	detachViewData(viewData);
            }

            
            // Only the first ViewGroup child in child order takes the cached set, because the
            // cache is cleared right after.
            if (cachedKOReferencedInstances != null) {
            	// An initial key object has been loaded, so set the referenced instances for this 
            	// view so that the corresponding KOIconView visibility will be ready when it is created below
           		viewData.koReferencedInstances = cachedKOReferencedInstances;
           		
           		// Reset cache
           		cachedKOReferencedInstances = null;
            }
            
            // A view data object is now ready, so create and set up a new KOIconView for this view
            KOIconView iconView = new KOIconView(view.getContext());
            viewData.iconView = iconView;
			// Starts hidden; checkKOIconVisibility below decides whether it shows.
			iconView.setVisibility(View.GONE);
            DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
            																		   RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            iconView.setLayoutParams(layoutParams);

            // Offset KOIconView
            float xOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, metrics);
            // The offsets are applied as padding, left and bottom, and rounded to whole pixels. At
            // a density of 2.0, 5dp gives 10px and 40dp gives 80px.
            float yOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, metrics);
            iconView.setPadding(Math.round(xOffset), 0, 0, Math.round(yOffset));

            ((ViewGroup) view).addView(iconView);
            
            // Attach new KOListener to the current Framework and this ResMDView, then set up the visibility toggle handler
            KOListener listener = new KOListener(framework, resMDView.getViewPath(), viewData.koReferencedInstances);
            viewData.listener = listener;
            // The icon is registered before the initial check so that the first visibility result
            // reaches it.
            listener.addToggleKeyIconVisibilityHandler(iconView);
            
            // Set initial visibility
            listener.checkKOIconVisibility();

            // Request a new layout pass so the added icon view is laid out
            view.requestLayout();
        }				
	}
    

	/**
	 * Set the referenced instance set of a key object loaded by the receiver.
	 * @param koReferencedInstances the referenced instance set of a key object loaded by the receiver.
	 * @param layoutCell the layout cell index associated with a ResMDView.
	 */
	public void setKOReferencedInstances(HashSet<String> koReferencedInstances, int layoutCell) {
		
                
	    // A ResMDView associated with layoutCell must already exist in the layout. Otherwise,
	    // cache koReferencedInstances and apply to the undefined ViewData later (in setupFromLayoutView)
	    View view = layoutView.getChildAt(layoutCell);
	    
	    // getChildAt returns null for an index past the last child. Such a cell has no ResMDView
	    // yet, so the set is cached for the next setupFromLayoutView.
	    if (view != null) {
	    	assert view instanceof ViewGroup;

	    	// ResMDView exists in layout, so it can accept referenced instances
	    	ResMDView resMDView = (ResMDView) view.findViewWithTag("ResMDView");
	    	assert resMDView != null;
	    	ViewData viewData = viewDataMap.get(resMDView.getViewName());
	    	
	    	// An entry made here has no listener or icon yet. setupFromLayoutView later reuses it
	    	// and passes this set to the new listener.
	    	if (viewData == null) {
	    		viewData = new ViewData();
	    		viewDataMap.put(resMDView.getViewName(), viewData);
	    	} 

	    	// Set the KO referenced instances in the corresponding model object. The KOListener 
	    	// will use this info to set visibility of the KOIconView for this ResMDView.
	    	viewData.koReferencedInstances = koReferencedInstances;
	    	
	    	// Update KOListener if it exists.
	    	if (viewData.listener != null) {
	    	    // A listener exists only after setupFromLayoutView has run for this view.
	    	    viewData.listener.setKOReferencedInstances(koReferencedInstances);	        
	    	}
	    } else {
	        // Cache this
	         cachedKOReferencedInstances = koReferencedInstances;
	    }
	}
	
	/**
	 * Function to be called when the receiver is no longer needed. Note that the receiver cannot be reused 
	 * once this function is called.
	 */
	public void onDestroy() {
		
		// The handler is removed before cleanup so that a later layout change cannot rebuild icons
		// and listeners on a destroyed manager.
		layoutView.removeLayoutChangedHandler(layoutChangedHandler);
		cleanup();
	}
	
	/**
	 * Unbind and remove the listener and icon view held by the given view data.
	 */
	protected void detachViewData(ViewData viewData) {
		
		// Remove KOListener
		if (viewData.listener != null) {
			viewData.listener.onDestroy();
		}
		viewData.listener = null;
		
		// Remove KOIconView
		if (viewData.iconView != null) {
			// The icon is removed only while it still has a ViewGroup parent. Either way the
			// reference is dropped below.
			ViewParent parent = viewData.iconView.getParent();
			
			if (parent instanceof ViewGroup) {
				((ViewGroup)parent).removeView(viewData.iconView);
			}
		}
		viewData.iconView = null;
	}
	
	/**
	 * Cleanup the receiver.
	 */
	protected void cleanup() {

		// Unbind and remove the listeners and icon views associated with the layout view.
		for (ViewData viewData : viewDataMap.values()) {
						
			// Only listeners and icons are released. Map entries and their referenced-instance
			// sets remain.
			detachViewData(viewData);
		}
	}

}
