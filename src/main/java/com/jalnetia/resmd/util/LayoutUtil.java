package com.jalnetia.resmd.util;

import com.jalnetia.resmd.layout.LayoutTypes;

import calrinor.client.Framework;
import calrinor.xml.XmlStateLock;

/**
 * This is a utility class for almost all things related to layout.
 *
 */
public class LayoutUtil {

	// region Variable Definitions
	public static final String LAYOUT_MODE_SINGLE = "Single";
	public static final String LAYOUT_MODE_SPLIT = "Split";

	// region Layout Utility Methods
	/** This will return one of the layout type strings, LAYOUT_MODE_SINGLE, or LAYOUT_MODE_SPLIT depending on
	 * what the current layout for the specified framework is.
	 * @param framework
	 * @return
	 */
	public static String getLayoutMode(Framework framework){
		String currentLayout = getCurrentLayoutName(framework);

		// Split is the fallback. Any name not in the single-pane list below counts as split,
		// including names this class does not know.
		String currentLayoutMode = LAYOUT_MODE_SPLIT;
		if(currentLayout.equalsIgnoreCase(LayoutTypes.OneByOne)
				|| currentLayout.equalsIgnoreCase(LayoutTypes.MIPMPR)
				|| currentLayout.equalsIgnoreCase(LayoutTypes.MIPMPR_THICK_SLAB_ONE_BY_ONE)
				|| currentLayout.equalsIgnoreCase(LayoutTypes.THREE_D_ONE_BY_ONE)){
			currentLayoutMode = LAYOUT_MODE_SINGLE;
		}

		return currentLayoutMode;
	}

	public static String getCurrentLayoutName(Framework framework){
		String currentLayoutName = LayoutTypes.OneByOne;

		// The lock is released in finally, so a failed read never leaves the state tree locked. If
		// the read throws, the exception propagates instead of returning the default.
		XmlStateLock stateTreeLock = framework.getState().acquireLock();
		try{
			// We have to get the value of the current layout name.
			currentLayoutName = stateTreeLock.<String> getValue("/Layout/CurrentLayoutName");

		}finally{
			stateTreeLock.release();
		}

		return currentLayoutName;
	}

	public static boolean isSingleLayout(Framework framework) {
		// This reads the state tree on every call and takes the lock each time.
		String layoutMode = LayoutUtil.getLayoutMode(framework);

		return LayoutUtil.LAYOUT_MODE_SINGLE.equals(layoutMode);
	}
	public static boolean isSplitLayout(Framework framework){
		String layoutMode = LayoutUtil.getLayoutMode(framework);

		return LayoutUtil.LAYOUT_MODE_SPLIT.equals(layoutMode);
	}
}
