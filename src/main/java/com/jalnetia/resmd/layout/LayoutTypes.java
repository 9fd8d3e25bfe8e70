/*
 * Maps layout names to ResMDView display modes by comparing them, ignoring case, with the string
 * constants declared here.
 */
package com.jalnetia.resmd.layout;

import com.jalnetia.resmd.ResMDView;

public class LayoutTypes
{
	/**
	 * These fields are not final, so reassigning one changes which names getViewModeForLayoutName
	 * matches.
	 */
	public static String OneByOne = "1x1";
	public static String OneByTwo = "1x2";
	public static String TwoByOne = "2x1";
	public static String TwoByTwo = "2x2";
	public static String THREE_D_ONE_BY_ONE = "3d 1x1";
	public static String MIPMPR = "MipMpr";
	public static String MIPMPR_THICK_SLAB_ONE_BY_ONE = "MipMpr Thick Slab 1x1";

	/**
	 * For example, "2X2" gives Mode2D, as "1x1" does, and "mipmpr thick slab 1x1" gives
	 * ModeMIPMPR; an unknown name returns null and a null name throws NullPointerException.
	 */
	public static ResMDView.Mode getViewModeForLayoutName(String layoutName)
	{
		return (layoutName.equalsIgnoreCase(LayoutTypes.OneByOne) || layoutName.equalsIgnoreCase(LayoutTypes.TwoByTwo) ? ResMDView.Mode.Mode2D : (layoutName.equalsIgnoreCase(LayoutTypes.OneByTwo) ? ResMDView.Mode.Mode1X2 : (layoutName.equalsIgnoreCase(LayoutTypes.TwoByOne) ? ResMDView.Mode.Mode2X1 : (layoutName.equalsIgnoreCase(LayoutTypes.THREE_D_ONE_BY_ONE) ? ResMDView.Mode.Mode3D : (layoutName.equalsIgnoreCase(LayoutTypes.MIPMPR) || layoutName.equalsIgnoreCase(LayoutTypes.MIPMPR_THICK_SLAB_ONE_BY_ONE) ? ResMDView.Mode.ModeMIPMPR : null)))));
	}

}
