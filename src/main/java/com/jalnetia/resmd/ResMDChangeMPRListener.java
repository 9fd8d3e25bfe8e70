/*
 * Cycles a MipMpr view through its three panes on horizontal single-finger swipes by queuing a
 * synthetic double-click on the chosen pane path. The constructor normalizes the starting path and
 * at once queues a click for it. Each swipe then moves currentPanePath around a fixed ring and
 * queues another click. Swiping right goes Acquisition, Ortho1, Ortho2 and back to Acquisition,
 * and swiping left goes the other way.
 */
package com.jalnetia.resmd;

import com.jalnetia.util.Log;
import com.jalnetia.view.gestures.SingleFingerHorizontalSwipeListener;

import java.util.ArrayList;
import java.util.EnumSet;

import calrinor.ui.MouseButtons;
import calrinor.ui.MouseEventType;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.util.StringUtil;

/**
 * A listener for taking a horizontal swipe gesture and switching to the next pane
 */
public class ResMDChangeMPRListener implements SingleFingerHorizontalSwipeListener{

	
	private static final String TAG = "ResMDChangeMPRListener";
	private final ResMDView view;
	private String currentPanePath;
	/**
	 * Static, so every instance shares it and each constructor call reassigns it; the constructor
	 * always sets it to just the left button.
	 */
	private static EnumSet<MouseButtons> changeButtons;
	
	
	public ResMDChangeMPRListener(ResMDView view, String startingPanePath) {
		this.view = view;
		setCurrentPanePath(startingPanePath);
		ArrayList<MouseButtons> changeButtonsArr = new ArrayList<MouseButtons>();
		changeButtonsArr.add(MouseButtons.Left);
		// This must be assigned before the next line, because switchToCurrentPanePath reads
		// changeButtons to build the click.
		changeButtons = EnumSet.copyOf(changeButtonsArr);
		switchToCurrentPanePath();
	}
	
	public void setCurrentPanePath(String newPanePath) {
		currentPanePath = newPanePath;
		// Only the three MipMpr pane paths are accepted; any other path, such as the slice pane
		// path, is replaced with the acquisition pane path.
		if (!StringUtil.equal(currentPanePath, ResMDConstants.ACQUISITION_PANE_PATH) &&
			!StringUtil.equal(currentPanePath, ResMDConstants.ORTHO_PANE_1_PATH   ) &&
			!StringUtil.equal(currentPanePath, ResMDConstants.ORTHO_PANE_2_PATH)) {
			currentPanePath = ResMDConstants.ACQUISITION_PANE_PATH;
		}
	}
	
	protected void switchToCurrentPanePath() {
		// All three coordinates are zero, so the event selects the pane only by its path; the
		// button set is turned into an int mask and back into a single button value.
		CalriNorMouseEventArgs args = new CalriNorMouseEventArgs(currentPanePath, 
				  MouseEventType.MouseDoubleClick,
				 0.0,
				 0.0,
				 0.0,
				 MouseButtons.fromInt(MouseButtons.intFromEnumSet(changeButtons)),
				 ResMDView.noButtons,
				 ResMDView.noModifiers);
		
		view.queueMouseCommand(args);
	}
	
	protected void changeToNextPane(boolean right) {
		// The check uses the view's name, not currentPanePath, so swipes on 2D or 3D views leave
		// the pane unchanged and queue nothing.
		if (!view.getViewName().startsWith(ResMDConstants.MIPMPR_PATH)) {
			// Only applies to MipMpr views
			return;
		}
		
		if (ResMDConstants.ORTHO_PANE_1_PATH.equals(currentPanePath)) {
			currentPanePath = right ? ResMDConstants.ORTHO_PANE_2_PATH : ResMDConstants.ACQUISITION_PANE_PATH;
		} else if (ResMDConstants.ORTHO_PANE_2_PATH.equals(currentPanePath)) {
			currentPanePath = right ? ResMDConstants.ACQUISITION_PANE_PATH : ResMDConstants.ORTHO_PANE_1_PATH;
		} else if (ResMDConstants.ACQUISITION_PANE_PATH.equals(currentPanePath)) {
			currentPanePath = right ? ResMDConstants.ORTHO_PANE_1_PATH : ResMDConstants.ORTHO_PANE_2_PATH;
		} else {
			// The path is reset to the acquisition pane, and the click below then selects that
			// pane.
			Log.e(TAG, "Unrecoginized view pane path - recovering");
			currentPanePath = ResMDConstants.ACQUISITION_PANE_PATH;
		}
		
		switchToCurrentPanePath();
				
	}
	@Override
	public void singleFingerSwipeRight() {
		changeToNextPane(true);
	}

	@Override
	public void singleFingerSwipeLeft() {
		changeToNextPane(false);
	}
	

}
