/*
 * Connects a Framework before each test and disconnects its WebClient afterwards. One test checks
 * that a View receives frames in the requested encoding, maps points between view, image and
 * normalized coordinates by the current frame size, and draws the frame centred. The other checks
 * that a layout change asked for right after a local state write still arrives.
 */
package calrinor.client;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.jdom.Element;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.jalnetia.resmd.StandInTestBase;

import calrinor.RemoteImageFormat;
import calrinor.android.client.ui.View;

/**
 * A Framework connected to the stand-in: frames reach a view.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteViewSessionTest extends StandInTestBase
{
	private Framework framework;

	@Before
	public void setUp() throws Exception
	{
		framework = new Framework();
		connect(framework);
	}

	@After
	public void disconnect()
	{
		framework.getWebClient().disconnect();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void viewDrawsEachFrameAndMapsPointsByIt() throws Exception
	{
		final View view = new View(RuntimeEnvironment.getApplication(), framework);
		// The view is 400 by 300, and the frame sizes below are chosen against that size.
		view.layout(0, 0, 400, 300);
		final int[] draws = {0};
		view.addViewUpdatedHandler((source, args) -> draws[0]++);
		view.setViewName("/Single2DView/SlicePane");

		// ConnectView + ResizeView: a tile frame of the view's own size, so image = view pixels.
		waitFor(() -> "image/x-tile".equals(view.getEncodingType()));
		// The frame matches the view's pixels, so (100, 150) normalizes to 100/400 = 0.25 and
		// 150/300 = 0.5.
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
		// A 200 by 150 frame in a 400 by 300 view is scaled by 2, so view (300, 150) is image
		// (150, 75), and 150/200 normalizes to 0.75.
		CalriNorPoint image = view.viewToImage(new CalriNorPoint(300, 150));
		assertEquals(150, image.getX(), 1e-3);
		assertEquals(75, image.getY(), 1e-3);
		assertEquals(0.75, view.normalizeImagePoint(image).getX(), 1e-6);

		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(picture));
		// The one draw raised the updated handler once.
		assertEquals(1, draws[0]);

		// A square frame is scaled by 1.5 and centred, where the points map: x 50 to 350.
		resize.put("Height", 200);
		framework.getWebClient().queueCommand("ResizeView", resize);
		// Redraws until column 45 is transparent, which shows that the square frame is now in use:
		// 200 by 200 scales by min(2, 1.5), giving 300 pixels wide, centred at x 50.
		waitFor(() -> {
			picture.eraseColor(Color.TRANSPARENT);
			view.draw(new Canvas(picture));
			return Color.alpha(picture.getPixel(45, 150)) == 0;
		});
		assertEquals(50, view.imageToView(new CalriNorPoint(0, 0)).getX(), 1e-3);
		assertEquals(255, Color.alpha(picture.getPixel(55, 150)));
		// Column 55 falls inside the image and column 355 past its right edge at 350.
		assertEquals(0, Color.alpha(picture.getPixel(355, 150)));
	}

	@Test
	public void aLayoutChangeRightAfterALocalWriteArrives() throws Exception
	{
		// Six rounds each write InteractionMode and then queue ChangeLayout, switching between 1x2
		// and 1x1, and wait until CurrentLayoutName reports the requested layout before the next
		// round.
		for (int round = 0; round < 6; round++)
		{
			String layout = round % 2 == 0 ? "1x2" : "1x1";
			framework.getState().setValue("/Single2DView/InteractionMode", round % 2 == 0 ? "Zoom" : "Navigate");
			framework.getWebClient().queueCommand("ChangeLayout",
					new Element("Parameters").addContent(new Element("RequestedLayoutName").setText(layout)));
			waitFor(() -> layout.equals(framework.getState().getValue("/Layout/CurrentLayoutName")));
		}
	}
}
