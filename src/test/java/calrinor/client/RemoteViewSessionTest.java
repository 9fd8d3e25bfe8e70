package calrinor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import calrinor.RemoteImageFormat;
import calrinor.android.client.ui.View;
import calrinor.xml.XmlStateManager;
import calrinor.xml.XmlUtility;
import standin.StandInServer;

/**
 * A Framework connected to the stand-in: frames reach a view, layout changes reach the state.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteViewSessionTest
{
	private StandInServer server;
	private Framework framework;

	@Before
	public void connect() throws Exception
	{
		server = StandInServer.start(0);
		framework = new Framework();
		framework.getWebClient().connect(URI.create("http://127.0.0.1:" + server.getPort()), "ResMD", "doctor", "doctor123");
		waitFor(() -> framework.getWebClient().isConnected() && framework.isStateInitialized());
	}

	@After
	public void disconnect()
	{
		framework.getWebClient().disconnect();
		server.stop();
	}

	@Test
	public void viewDrawsEachFrameAndMapsPointsByIt() throws Exception
	{
		final View view = new View(RuntimeEnvironment.getApplication(), framework);
		view.layout(0, 0, 400, 300);
		final int[] draws = {0};
		view.addViewUpdatedHandler((source, args) -> draws[0]++);
		view.setViewName("/Single2DView/SlicePane");

		// ConnectView + ResizeView: a tile frame of the view's own size, so image = view pixels.
		waitFor(() -> "image/x-tile".equals(view.getEncodingType()));
		assertEquals(0.25, view.normalizeImagePoint(new CalriNorPoint(100, 150)).getX(), 1e-9);
		assertEquals(0.5, view.normalizeImagePoint(new CalriNorPoint(100, 150)).getY(), 1e-9);

		// A whole JPEG frame of half the size is shown scaled by 2.
		view.setPreferredRemoteImageFormat(RemoteImageFormat.Jpeg);
		Map<String, Object> resize = new HashMap<String, Object>();
		resize.put("Path", "/Single2DView/SlicePane");
		resize.put("Width", 200);
		resize.put("Height", 150);
		framework.getWebClient().queueCommand("ResizeView", resize);
		waitFor(() -> "image/jpeg".equals(view.getEncodingType()));
		CalriNorPoint image = view.viewToImage(new CalriNorPoint(300, 150));
		assertEquals(150, image.getX(), 1e-3);
		assertEquals(75, image.getY(), 1e-3);
		assertEquals(0.75, view.normalizeImagePoint(image).getX(), 1e-6);

		view.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
		assertEquals(1, draws[0]);
	}

	@Test
	public void changeLayoutRaisesLayoutChangedWithTheNewCellsAndViews() throws Exception
	{
		final XmlStateManager state = framework.getState().getStateManager();
		final List<Element> seen = new ArrayList<Element>();
		state.addValueChangedHandler("/Layout/Changed", (source, args) -> {
			seen.add(state.getTree("/Layout/ImageCellList"));
			seen.add(state.getTree("/ViewList"));
		});
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("RequestedLayoutName", "1x2");
		framework.getWebClient().queueCommand("ChangeLayout", parameters);

		waitFor(() -> !seen.isEmpty());
		List<Element> cells = XmlUtility.getOrderedChildren(seen.get(0), "ImageCell");
		assertEquals(2, cells.size());
		assertEquals(0.5, XmlUtility.getTextAs(Double.class, cells.get(1), "/x0"), 1e-9);
		assertEquals(2, seen.get(1).getChildren().size());
		for (Element cell : cells)
		{
			assertNotNull(seen.get(1).getChild("GUID-" + cell.getChildText("ViewGuid")));
		}
		assertEquals("1x2", framework.getState().getValue("/Layout/CurrentLayoutName"));
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
