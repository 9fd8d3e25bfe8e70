/*
 * Feeds synthetic touch sequences into ResMDView instances and records the commands their
 * framework sends. setUp puts a command filter on the framework's web client that turns each
 * gesture command into one line of text in sent, then connects the framework. take waits for a
 * given count of those lines and drains them, so every test reads its commands in batches. view
 * gives a 400x300 connected view that has had its first frame. The layout test instead builds a
 * LayoutView on the same framework and edits its state by hand.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.jalnetia.resmd.layout.LayoutView;
import com.jalnetia.view.gestures.Touch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import calrinor.util.DefaultCommandFilter;

/**
 * Touch gestures on a ResMDView connected to the stand-in become the commands its framework
 * queues; a layout change rebuilds a LayoutView.
 */
@RunWith(RobolectricTestRunner.class)
public class ResMDViewGesturesTest extends StandInTestBase {
	private static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;
	/**
	 * Pointer actions passed through Touch.second, used for the second finger's down and up.
	 */
	private static final int DOWN2 = Touch.second(MotionEvent.ACTION_POINTER_DOWN), UP2 = Touch.second(MotionEvent.ACTION_POINTER_UP);
	/**
	 * Synchronized, since take reads and clears it while the filter may add to it.
	 */
	private final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
	private ResMDFramework framework;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		framework = new ResMDFramework();
		framework.getWebClient().setCommandFilter(new DefaultCommandFilter() {
			@Override
			public void filterCommands(List<Element> commands) {
				// Only records: commands for which describe gives null are skipped, and the list
				// itself is left as it is.
				for (Element command : commands) {
					String gesture = describe(command);
					if (gesture != null) sent.add(gesture);
				}
			}
		});
		connect(framework);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void disconnect() {
		framework.getWebClient().disconnect();
	}

	@Test
	public void oneFingerDragsScrollAndTapDragsWindowLevel() throws Exception {
		// Touch sends each event to the view's onTouchEvent, with the clock starting at 1000 ms.
		Touch touch = new Touch(view("/Single2DView/SlicePane", ResMDView.Mode.Mode2D)::onTouchEvent, 1000);
		// A drag from (100,100) to (100,160) in 2 steps gives moves at y 130 and 160; in the
		// expected text, c is the Changed value and b the Buttons value.
		touch.drag(100, 100, 100, 160, 2);
		assertEquals("MouseEnter 100,100; MouseDown 100,100 c1; MouseMove 100,130 b1; MouseMove 100,160 b1; MouseUp 0,0 c1; MouseLeave 0,0", take(6));

		// Moves the clock on a second before the next gesture.
		touch.time += 1000;
		// A tap, then 100 ms later a press and drag, which reports button 2 instead of 1.
		touch.tap(100, 100).send(100, DOWN, 100, 100).send(20, MOVE, 100, 130).send(20, MOVE, 100, 160).send(20, UP, 100, 160);
		// Lets any delayed tap handling on the main looper run before the commands are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// The tap only starts the window-levelling; it is no fine-scroll tap.
		assertEquals("MouseEnter 100,100; MouseDown 100,100 c2; MouseMove 100,130 b2; MouseMove 100,160 b2; MouseUp 0,0 c2; MouseLeave 0,0", take(6));
	}

	@Test
	public void twoFingersPanAndPinchZooms() throws Exception {
		Touch touch = new Touch(view("/Single2DView/SlicePane", ResMDView.Mode.Mode2D)::onTouchEvent, 1000);
		// Both fingers move together, so their midpoint goes from (150,100) to (150,140) to
		// (150,160), and lifting the second finger sends a last pan with false.
		touch.send(0, DOWN, 100, 100).send(20, DOWN2, 100, 100, 200, 100).send(20, MOVE, 100, 140, 200, 140)
				.send(20, MOVE, 100, 160, 200, 160).send(20, UP2, 100, 160, 200, 160).send(20, UP, 100, 160);
		assertEquals("TranslateImage 150,100>150,140 true; TranslateImage 150,140>150,160 true; TranslateImage 150,160>150,160 false", take(3));

		touch.send(1000, DOWN, 100, 150).send(20, DOWN2, 100, 150, 200, 150).send(20, MOVE, 90, 150, 210, 150)
				.send(20, MOVE, 80, 150, 220, 150).send(20, UP2, 80, 150, 220, 150).send(20, UP, 80, 150);
		// Spread 100 -> 120 -> 140: the image grows with the fingers, then a zero zoom ends it.
		assertEquals("ZoomImage 150,150 0.200 true; ZoomImage 150,150 0.167 true; ZoomImage 150,150 0.000 false", take(3));
	}

	@Test
	public void swipeChangesTheMprPaneAndFineScrollSendsWheelSteps() throws Exception {
		ResMDView view = view("/MipMprView/ThickSlabPane", ResMDView.Mode.ModeMIPMPR);
		Touch touch = new Touch(view::onTouchEvent, 1000);
		// A horizontal swipe of 200 px in 4 steps on the thick-slab pane yields one double click
		// naming the Ortho1Pane path.
		touch.drag(20, 150, 220, 150, 4);
		assertEquals("MouseDoubleClick 0,0 c1 /MipMprView/Ortho1Pane", take(1));

		touch.time += 1000;
		touch.tap(200, 50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		view.onFineScrollUp();
		view.onFineScrollDown();
		// Three wheel commands follow the tap and the two fine-scroll calls: two with delta 1.0
		// and one with -1.0.
		assertEquals("MouseWheel 0,0 d1.0; MouseWheel 0,0 d1.0; MouseWheel 0,0 d-1.0", take(3));
	}

	@Test
	public void changeLayoutRebuildsTheCellsWithAViewEach() throws Exception {
		LayoutView layout = new LayoutView(activity, null);
		final int[] changed = {0};
		final List<PointF> taps = new ArrayList<PointF>();
		// Counts layout-changed events, so each rebuild can be waited for by its number.
		layout.addLayoutChangedHandler((source, args) -> changed[0]++);
		layout.attachSingleTapGestureRecognizer(taps::add);
		layout.setFramework(framework);
		layout.setViewMode(ResMDView.Mode.Mode1X2, true);
		waitFor(() -> changed[0] == 1);
		assertEquals(2, layout.getChildCount());
		assertEquals("/Single2DView/SlicePane", ((ResMDView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0)).getViewName());

		// Rebuilt again with the same cached views: a tap is still reported once, in view pixels.
		layout.setViewMode(ResMDView.Mode.Mode1X2, true);
		waitFor(() -> changed[0] == 2);
		ResMDView second = (ResMDView) ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
		assertEquals("/Single2DView/SlicePane2", second.getViewName());
		new Touch(second::onTouchEvent, 1000).tap(10, 20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(1, taps.size());
		// y is 20, as in the tap, so the point is reported in view pixels.
		assertEquals(20, taps.get(0).y, 0);

		// A state that lists one view in both cells: the view is shown in the first.
		framework.getWebClient().disconnect();
		Element root = framework.getState().getStateManager().getTree("/");
		Element layoutState = root.getChild("Layout");
		List<?> imageCells = layoutState.getChild("ImageCellList").getChildren();
		((Element) imageCells.get(1)).getChild("ViewGuid").setText(((Element) imageCells.get(0)).getChildText("ViewGuid"));
		// Appending "0" makes Changed differ from its previous text. replaceState then raises the
		// layout event before returning, as the count of 3 is asserted without waiting.
		layoutState.getChild("Changed").setText(layoutState.getChildText("Changed") + "0");
		framework.getState().getStateManager().replaceState(root);
		assertEquals(3, changed[0]);
		assertEquals("/Single2DView/SlicePane", ((ResMDView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0)).getViewName());
		// The second cell is left empty, since its view is already in the first.
		assertEquals(0, ((ViewGroup) layout.getChildAt(1)).getChildCount());
	}

	/** A connected view of 400x300 whose first frame has come, so image pixels are view pixels. */
	private ResMDView view(String name, ResMDView.Mode mode) throws Exception {
		final ResMDView view = new ResMDView(activity, framework, activity.getWindowManager().getDefaultDisplay(), ResMDView.InteractionMode.Normal);
		// Laid out at 400x300 directly, without being attached to the activity's window.
		view.layout(0, 0, 400, 300);
		view.setViewName(name);
		view.setViewMode(mode);
		view.setCollaborationHostAllowsInteraction(true);
		// An encoding type is set once the first frame has come, which the gesture coordinates
		// depend on.
		waitFor(() -> view.getEncodingType() != null);
		return view;
	}

	/** The gesture commands, once n of them have been sent. */
	private String take(int n) throws Exception {
		waitFor(() -> sent.size() >= n);
		// The pause lets any extra commands arrive so they show up in this batch instead of the
		// next.
		Thread.sleep(100);
		String gestures = String.join("; ", sent);
		sent.clear();
		return gestures;
	}

	private static String describe(Element command) {
		// TranslateImage and ZoomImage are formatted with rounded points; InputEvents without an
		// X, and all other types, give null.
		String type = command.getChildText("Type");
		if ("TranslateImage".equals(type)) {
			return type + " " + rounded(command, "InitialX") + "," + rounded(command, "InitialY") + ">" + rounded(command, "FinalX") + "," + rounded(command, "FinalY") + " " + command.getChildText("UseInteractiveQuality");
		} else if ("ZoomImage".equals(type)) {
			return type + " " + rounded(command, "X") + "," + rounded(command, "Y") + String.format(" %.3f ", Double.parseDouble(command.getChildText("Zoom"))) + command.getChildText("UseInteractiveQuality");
		} else if (!"InputEvent".equals(type) || command.getChild("X") == null) {
			return null;
		}
		String event = command.getChildText("EventType");
		// E.g. a MouseMove with X 100, Y 130, Changed absent and Buttons 1 gives "MouseMove
		// 100,130 b1".
		return event + " " + command.getChildText("X") + "," + command.getChildText("Y") + (command.getChild("Changed") != null ? " c" + command.getChildText("Changed") : "")
				+ ("MouseMove".equals(event) ? " b" + command.getChildText("Buttons") : "") + (command.getChild("Delta") != null ? " d" + command.getChildText("Delta") : "")
				+ ("MouseDoubleClick".equals(event) ? " " + command.getChildText("Path") : "");
	}

	private static int rounded(Element command, String key) {
		// Rounds to the nearest whole number, e.g. "149.6" becomes 150.
		return (int) Math.round(Double.parseDouble(command.getChildText(key)));
	}
}
