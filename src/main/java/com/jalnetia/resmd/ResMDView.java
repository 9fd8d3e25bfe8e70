package com.jalnetia.resmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;

import com.jalnetia.util.Log;
import com.jalnetia.view.gestures.GestureFramework;
import com.jalnetia.view.gestures.GestureRecognizer;
import com.jalnetia.view.gestures.ShakeGesture;
import com.jalnetia.view.gestures.SingleFingerGestureRecognizer;
import com.jalnetia.view.gestures.SingleFingerHorizontalSwipeRecognizer;
import com.jalnetia.view.gestures.SingleTapGestureListener;
import com.jalnetia.view.gestures.SingleTapGestureRecognizer;
import com.jalnetia.view.gestures.TwoFingerMoveGestureRecognizer;
import com.jalnetia.view.gestures.TwoFingerPinchGestureRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jdom.Element;

import calrinor.android.client.ui.View;
import calrinor.event.EventHandler;
import calrinor.ui.KeyCode;
import calrinor.ui.KeyboardEventType;
import calrinor.ui.Modifiers;
import calrinor.ui.MouseButtons;
import calrinor.ui.MouseEventType;
import calrinor.ui.CalriNorKeyboardEventArgs;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.util.StringUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateLock;
import calrinor.xml.XmlUtility;

/**
 * The primary view. In its constructor we process gestures and forward them to
 * CalriNor.
 * <p>
 * This view has various "Modes"
 * <ol>
 * <li>2D</li>
 * <li>3D</li>
 * <li>MPR</li>
 * <li>Split Screen</li>
 * </ol>
 * </p>
 */
public class ResMDView extends View {
	private static final String TAG = "ResMDView";
	public enum Mode { Mode2D, Mode3D, ModeMIPMPR, Mode1X2, Mode2X1 }
	public enum InteractionMode { Normal, BenchTestMode }
	
	private final FineScrollListener fineScroller;
	private final ResMDChangeMPRListener mprListener;
	private final SharedPreferences preferences;
	private final Display display;
	private ShakeGesture shake;

	/**
	 * EnumSet.copyOf needs at least one element, so None stands in for "no buttons" or "no
	 * modifiers".
	 */
	public static final EnumSet<MouseButtons> noButtons = EnumSet.copyOf(Arrays.asList(MouseButtons.None));
	public static final EnumSet<Modifiers> noModifiers = EnumSet.copyOf(Arrays.asList(Modifiers.None));

	/**
	 * This accumulates trackball motion, scaled by 120 per unit, until it is large enough to send.
	 */
	private float detentCache = 0;
	/**
	 * These fields hold the last press and position. They let a matching mouse-up be synthesized
	 * on pause or when annotation blocks input.
	 */
	private boolean isMouseDown = false;
	private MouseButtons lastChangeButtons;
	private double lastMouseX;
	private double lastMouseY;
	private Mode mode;
	private String viewPath;
	private boolean interactionDisabled;
	private boolean collaborationHostAllowsInteraction;
	private InteractionMode interactionMode;
	private boolean isPaused = false;
	private GestureFramework gestureFramework;
	/**
	 * This is false while the server's interaction mode is a text annotation. It is recomputed by
	 * the state handler below.
	 */
	private boolean appModeInteractionAllowed;

	private final EventHandler<ValueChangedEventArgs> updateAppModeInteractionAllowedHandler = new EventHandler<ValueChangedEventArgs>() {
		@Override
		public void invoke(Object source, ValueChangedEventArgs args) {
			updateAppModeInterationAllowed();
		}
	};

	/**
	 * Constructs a new {@link ResMDView}.
	 *
	 * @param context
	 * @param resmdFramework
	 * @param display
	 * @param interactionMode
	 */
	public ResMDView(Context context, ResMDFramework resmdFramework,
			Display display, InteractionMode interactionMode) {
		super(context, resmdFramework);
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.display = display;
		this.interactionMode = interactionMode;
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		mprListener = new ResMDChangeMPRListener(this, "/MipMprView/AcquisitionPane");
		gestureFramework = new GestureFramework();

		// Scroll/window-level, pan, pinch-zoom and MPR swipe exist only in Normal mode. The tap
		// recognizer for fine scroll is always added. Changing the interaction mode later does not
		// change this set.
		if (interactionMode == InteractionMode.Normal) {
			SingleFingerGestureRecognizer scrollWL = new SingleFingerGestureRecognizer(new ResMDScrollWLListener(this), metrics);
			gestureFramework.addGestureRecognizer(scrollWL);

			TwoFingerMoveGestureRecognizer pan = new TwoFingerMoveGestureRecognizer(new ResMDTranslateListener(this), metrics);
			gestureFramework.addGestureRecognizer(pan);

			GestureRecognizer zoom = new TwoFingerPinchGestureRecognizer(new ResMDZoomListener(this), metrics);
			gestureFramework.addGestureRecognizer(zoom);

			SingleFingerHorizontalSwipeRecognizer mpr = new SingleFingerHorizontalSwipeRecognizer(mprListener, metrics);
			gestureFramework.addGestureRecognizer(mpr);
		}
		fineScroller = new FineScrollListener(this);
		SingleTapGestureRecognizer fineScroll = new SingleTapGestureRecognizer(fineScroller,metrics);
		gestureFramework.addGestureRecognizer(fineScroll);

		// Shake is created here but only connected in onResume.
		shake = new ShakeGesture(context, new ResetShakeListener(this));
	}

	/**
	 * Attaches a SingleTapGestureRecognizer.
	 * @param listener
	 */
	public void attachSingleTapGestureRecognizer(SingleTapGestureListener listener) {
	    DisplayMetrics metrics = new DisplayMetrics();
	    display.getMetrics(metrics);
	    gestureFramework.addGestureRecognizer(new SingleTapGestureRecognizer(listener, metrics));
	}

	/**
	 * This tells this view that is has been resumed.
	 */
	public void onResume() {
		if (interactionMode == InteractionMode.Normal) {
			// Shake-to-reset is connected only in Normal mode and only when the preference is set;
			// it defaults to off.
			if (preferences.getBoolean("preference_shake_to_reset", false)) shake.connect();
		}
		isPaused = false;
	}

	/**
	 * This tells this view that is has been paused.
	 */
	public void onPause() {
		shake.disconnect();
		// The mouse-up must be queued before isPaused is set, because queueMouseCommand drops
		// everything while paused. Otherwise the server would keep the button held.
		if(isMouseDown) {
			Log.d(TAG, "Sending mouse-up on pause.");
			queueMouseCommand(createMouseUp());
		}
		isPaused = true;
	}

	/**
	 * Creates a mouse up based on the current state.
	 *
	 * @return
	 *     The {@link CalriNorMouseEventArgs}
	 */
	private CalriNorMouseEventArgs createMouseUp() {
		// This uses the last recorded position and the button of the most recent MouseDown.
		return new CalriNorMouseEventArgs(getViewName(), MouseEventType.MouseUp, lastMouseX, lastMouseY, 0, lastChangeButtons, noButtons, noModifiers);
	}

	/**
	 * Gets the Mode.
	 *
	 * @return
	 *     The mode
	 */
	public Mode getMode() {
		return mode;
	}

	/**
	 * Retrieves if this view is 2D or not
	 * @return
	 */
	public boolean is2D() {
		return mode == Mode.Mode2D;
	}

	/**
	 * Retrieves if this view is 3D or not
	 * @return
	 */
	public boolean is3D() {
		return mode == Mode.Mode3D;
	}

	/**
	 * Retrieves if this view is in MPR Mode or not
	 * @return
	 */
	public boolean isMIPMPR() {
		return mode == Mode.ModeMIPMPR;
	}

	/**
	 * Sets the view mode
	 * @param mode
	 */
	public void setViewMode(Mode mode) {
		// The view is refreshed only when the mode actually changes. A named view's state handlers
		// follow the mode path, as in setViewName.
		if(this.mode!=mode) {
			removeAppStateListeners();
			this.mode = mode;
			String rootViewPath = getViewModePath();
			if (null != rootViewPath && !StringUtil.isNullOrEmpty(getViewName())) {
				framework.getState().getStateManager().addValueChangedHandler(rootViewPath + "/InteractionMode", updateAppModeInteractionAllowedHandler);
				framework.getState().getStateManager().addValueChangedHandler(rootViewPath + "/Annotation/Type", updateAppModeInteractionAllowedHandler);
			}
			updateAppModeInterationAllowed();
			refresh();
		}
	}

	/**
	 * Retrieves the current mode path
	 * <p>
	 * Will be one of
	 * <ol>
	 *   <li>/Single2DView</li>
	 *   <li>/Single3DView</li>
	 *   <li>/MipMprView</li>
	 * </ol>
	 * </p>
	 * @return
	 */
	public String getViewModePath() {
		// Mode1X2, Mode2X1 and an unset mode all yield null. Callers then skip every state path.
		if (null != mode) {
			switch (mode) {
			case Mode2D: return "/Single2DView";
			case Mode3D: return "/Single3DView";
			case ModeMIPMPR: return "/MipMprView";
			}
		}
		return null;
	}

	/**
	 * Updates the app mode interaction allowance
	 * <p>
	 * Interaction is not allowed while annotating text.
	 * </p>
	 */
	protected void updateAppModeInterationAllowed() {
		String rootViewPath = getViewModePath();
		if (null != rootViewPath) {
			// This local variable shadows the field; it holds the server-side state string.
			String interactionMode = framework.getState().getValue(rootViewPath + "/InteractionMode");
			String annotationType = framework.getState().getValue(rootViewPath + "/Annotation/Type");
			if ("Annotate".equals(interactionMode)) {
				// Text annotation blocks touch input in non-3D modes, and Text3D blocks it in 3D.
				// Any press in progress is released.
				if (mode != Mode.Mode3D && "Text".equals(annotationType)) {
					appModeInteractionAllowed = false;
					if(isMouseDown) {
						queueMouseCommand(createMouseUp());
					}
					return;
				} else if (mode == Mode.Mode3D && "Text3D".equals(annotationType)) {
					appModeInteractionAllowed = false;
					if(isMouseDown) {
						queueMouseCommand(createMouseUp());
					}
					return;
				}
			}
		}
		// Interaction is allowed whenever there is no mode path or no text annotation is active.
		appModeInteractionAllowed = true;
	}

	/**
	 * Cleans up the state listeners
	 */
	protected void removeAppStateListeners() {
		// Handlers are looked up under the current mode path, so this must run while the mode
		// still matches the one used when they were added.
		String rootViewPath = getViewModePath();
		if (null != rootViewPath) {
			framework.getState().getStateManager().removeValueChangedHandler(rootViewPath + "/InteractionMode", updateAppModeInteractionAllowedHandler);
			framework.getState().getStateManager().removeValueChangedHandler(rootViewPath + "/Annotation/Type", updateAppModeInteractionAllowedHandler);
		}
	}

	/**
	 * Sets the view name
     *
	 * @param newName
	 *     The new name
	 */
	@Override
	public void setViewName(String newName) {
		// Old handlers are removed before new ones are added, so renaming never stacks duplicate
		// handlers.
		removeAppStateListeners();

		viewPath = null;
		if (!StringUtil.isNullOrEmpty(newName)) {
			// The state lock is held only while ViewList is scanned, and it is released in finally
			// even if the scan throws.
			XmlStateLock lock = framework.getState().acquireLock();
			try {
				Element viewList = lock.getTree("/ViewList", false);
				if (viewList != null) {
					List<?> children = viewList.getChildren();
					ListIterator<?> i = children.listIterator();
					while (i.hasNext()) {
						Element viewEntry = (Element) i.next();
						if (XmlUtility.getText(viewEntry, "ViewName").equals(newName)) {
							// The first child whose ViewName matches wins. If none matches, or the
							// scan throws, viewPath stays null.
							viewPath = "/ViewList/" + viewEntry.getName();
							break;
						}
					}
				}
			} catch (NullPointerException e) {
				Log.e(TAG, "Exception while finding the path for the view name: ", e);
			} finally {
				lock.release();
			}
			String rootViewPath = getViewModePath();
			if (null != rootViewPath) {
				framework.getState().getStateManager().addValueChangedHandler(rootViewPath + "/InteractionMode", updateAppModeInteractionAllowedHandler);
				framework.getState().getStateManager().addValueChangedHandler(rootViewPath + "/Annotation/Type", updateAppModeInteractionAllowedHandler);
			}
		}
		// This is recomputed even for a null or empty name, and before the superclass records the
		// new name.
		updateAppModeInterationAllowed();
		super.setViewName(newName);
	}

	/**
	 * Retrieves the view path
	 * @return
	 */
	public String getViewPath() {
		return viewPath;
	}

	/**
	 * Called when there is an event on the trackball.
	 */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if (!isInteractionDisabled()) {
			// For example, x=0.5 and y=0.5 give 120, which is not above 120, so it is kept. The
			// same motion again gives 240, which is sent. Delta is captured before the reset.
			detentCache += event.getX() * 120 + event.getY() * 120;
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("EventType", MouseEventType.MouseWheel);
			parameters.put("Path", getViewName());
			parameters.put("Delta", detentCache);
			if (Math.abs(detentCache) > 120) {
				framework.getWebClient().queueCommand("InputEvent", parameters);
				detentCache = 0;
			}
			Log.d(TAG,"MouseWheel: " + parameters.toString());
		}
		// Returning false leaves the trackball event unconsumed.
		return false;
	}

	/**
	 * Called when there is an event on the gesture events.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// gestureFramework is null after onDestroy, so touches are then ignored.
		return gestureFramework != null ? gestureFramework.onTouchEvent(event) : false;
	}

	/**
	 * Scales the point passed in.
	 *
	 * @param pt
	 * @return
	 *     The scaled {@link PointF}
	 */
	public PointF scalePointToImage(PointF pt) {
		return super.viewToImage(pt.x, pt.y);
	}

	/**
	 * On fine scroll down
	 */
	public void onFineScrollDown() {
		fineScroller.onFineScrollDown();
	}

	/**
	 * On fine scroll up.
	 */
	public void onFineScrollUp() {
		fineScroller.onFineScrollUp();
	}

	/**
	 * Resets the view and the current MPR pane.
	 */
	public void reset() {
		queueReset(getViewName());
		mprListener.setCurrentPanePath("/MipMprView/AcquisitionPane");
	}

	/**
	 * Queue's a mouse command to CalriNor. If the interaction is disabled then this will prove useless
	 *
	 * @param args
	 */
	public void queueMouseCommand(CalriNorMouseEventArgs args) {
		// While paused, events are dropped entirely, including mouse-ups, and no mouse state is
		// recorded.
		if(isPaused) { return; }

		ArrayList<MouseButtons> changeButtons = new ArrayList<MouseButtons>();
		changeButtons.add(args.getChangedButton());
		if(args.getViewName() == null) {
			throw new RuntimeException("The getViewName() should never be null here!");
		}
		if (isInteractionDisabled() || !appModeInteractionAllowed) {
			//only a mouse-up still goes to the server; other events are only notified
			if(args.getEventType() == MouseEventType.MouseUp) {
				// A mouse-up is always forwarded so the server never keeps a button held down.
				queueMouseEvent(args);
			} else {
				notifyMouseEventQueued(args);
			}
		} else {
			queueMouseEvent(args);
		}
		// Press state is tracked even when the event was only notified. A later pause or
		// annotation switch will therefore still send a mouse-up.
		switch(args.getEventType()) {
		case MouseDown:
			isMouseDown = true;
			lastChangeButtons = args.getChangedButton();
			break;
		case MouseUp:
			isMouseDown = false;
			break;
		case MouseEnter:
		case MouseLeave:
		case MouseMove:
		case MouseWheel:
		}
		// Every event, including end-of-gesture events at (0,0), becomes the last position.
		lastMouseX = args.getX();
		lastMouseY = args.getY();
		Log.d(TAG, "LastMouse: (" + lastMouseX + "," + lastMouseY + ")");
	}

	/**
	 * Queues up a keyboard command to CalriNor.
	 *
	 * @param path
	 * @param event
	 * @param charCode
	 * @param keyCode
	 * @param modifiers
	 */
	public void queueKeyboardCommand(String path, KeyboardEventType event, int charCode, KeyCode keyCode, EnumSet<Modifiers> modifiers) {
		if (!isPaused && !isInteractionDisabled()) {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("EventType", event);
			parameters.put("Path", path);
			parameters.put("CharacterCode", charCode);
			parameters.put("KeyCode", keyCode);
			parameters.put("Modifiers", Modifiers.intFromEnumSet(modifiers));
			Log.d(TAG, "queueKeyboardCommand: " + parameters);
			framework.getWebClient().queueCommand("InputEvent", parameters);
		}
	}

	/**
	 * Queues up a keyboard command to CalriNor
	 *
	 * @param path
	 * @param event
	 * @param args
	 */
	public void queueKeyboardCommand(String path, KeyboardEventType event, CalriNorKeyboardEventArgs args) {
		queueKeyboardCommand(path, event, args.getCharacterCode(), args.getKeyCode(), args.getModifiers());
	}

	/**
	 * Queues up a reset
	 * @param path
	 */
	public void queueReset(String path) {
		// Reset is a KeyDown/KeyUp pair with the same code. It then switches the state to
		// Navigate, which is not gated by pause or the disable flags.
		queueKeyboardCommand(path, KeyboardEventType.KeyDown, 260, KeyCode.None, noModifiers);
		queueKeyboardCommand(path, KeyboardEventType.KeyUp, 260, KeyCode.None, noModifiers);
		setInteractionMode("Navigate");
	}

	/**
	 * Queues up a fine scroll
	 *
	 * @param up
	 *   Will be true if scrolling upward, false otherwise.
	 */
	public void queueFineScroll(boolean up) {
		if (!isPaused && !isInteractionDisabled() && appModeInteractionAllowed) {
			// The wheel delta is ±1 at the last recorded mouse position. queueMouseCommand repeats
			// the gating.
			int delta = up ? 1 : -1;
			CalriNorMouseEventArgs args = new CalriNorMouseEventArgs(getViewName(), MouseEventType.MouseWheel, lastMouseX, lastMouseY, delta, MouseButtons.None, noButtons, noModifiers);
			queueMouseCommand(args);
		}
	}

	/**
	 * Queue's a translate image to the server.
	 *
	 * @param path
	 * @param initialPtX
	 * @param initialPtY
	 * @param lastPointX
	 * @param lastPointY
	 * @param useInteractiveQuality
	 */
	public void queueTranslateImage(String path, double initialPtX, double initialPtY, double lastPointX, double lastPointY, boolean useInteractiveQuality) {
		if (!isPaused && !isInteractionDisabled() && appModeInteractionAllowed) {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("Path", path);
			parameters.put("InitialX", initialPtX);
			parameters.put("InitialY", initialPtY);
			parameters.put("FinalX", lastPointX);
			parameters.put("FinalY", lastPointY);
			parameters.put("UseInteractiveQuality", useInteractiveQuality);
			Log.d(TAG, "queueTranslateImage: " + parameters);
			framework.getWebClient().queueCommand("TranslateImage", parameters);
		}
	}

	/**
	 * Queues up a zoom Image
	 * @param path
	 * @param x
	 * @param y
	 * @param zoomFactor
	 * @param useInteractiveQuality
	 */
	public void queueZoomImage(String path, double x, double y, double zoomFactor, boolean useInteractiveQuality) {
		if (!isPaused && !isInteractionDisabled() && appModeInteractionAllowed) {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("Path", path);
			parameters.put("X", x);
			parameters.put("Y", y);
			parameters.put("Zoom", zoomFactor);
			parameters.put("UseInteractiveQuality", useInteractiveQuality);
			Log.d(TAG, "queueZoomImage: " + parameters);
			framework.getWebClient().queueCommand("ZoomImage", parameters);
		}
	}

	/**
	 * Sets the interaction mode
	 *
	 * @param mode
	 */
	public void setInteractionMode(String mode) {
		String viewTypePath = getViewModePath();
		if (null != viewTypePath) {
			// This does nothing when the mode has no state path.
			framework.getState().setValue(viewTypePath + "/InteractionMode", mode);
		}
	}

	/**
	 * Retrieves if the interaction is disabled.
	 *
	 * @return
	 *     True if the interaction is disabled, false otherwise
	 */
	public boolean isInteractionDisabled() {
		// collaborationHostAllowsInteraction starts false, so interaction stays disabled until it
		// is set true.
		return interactionDisabled || !collaborationHostAllowsInteraction;
	}

	/**
	 * Sets if the interaction is disabled.
	 *
	 * @param interactionDisabled
	 */
	public void setInteractionDisabled(boolean interactionDisabled) {
		this.interactionDisabled = interactionDisabled;
	}

	/**
	 * Sets the interaction mode.
	 * @param mode
	 */
	public void setInteractionMode(InteractionMode mode) {
		// This only affects whether shake connects in onResume; the gesture recognizers were fixed
		// in the constructor.
		interactionMode = mode;
	}

	/**
	 * Gets if the collaboration host allows interaction.
	 *
	 * @return
	 *     True if the collaboration host allows interaction, false otherwise
	 */
	public boolean getCollaborationHostAllowsInteraction() {
		return collaborationHostAllowsInteraction;
	}

	/**
	 * Sets if the collaboration host allows interaction.
	 * @param canInteract
	 */
	public void setCollaborationHostAllowsInteraction(boolean canInteract) {
		collaborationHostAllowsInteraction = canInteract;
	}

	/**
	 * Releases the listeners and gesture handling of this view.
	 */
	public void onDestroy() {
		// Handlers are removed while the mode path is still known. Afterwards shake and
		// gestureFramework are null.
		removeAppStateListeners();

		shake.disconnect();
		shake = null;
		gestureFramework.onDestroy();
		gestureFramework = null;
	}

	/**
	 * Retrieves the current {@link ResMDChangeMPRListener}.
	 *
	 * @return
	 */
	public ResMDChangeMPRListener getMPRListener() {
		return mprListener;
	}
}
