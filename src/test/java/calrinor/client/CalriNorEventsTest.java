/*
 * Checks that XmlStateManager sends value-changed and child-changed events only for matching
 * paths, that ResMDCommandFilter merges TranslateImage commands, that WebClient.createCommand
 * writes an image format as the text "4", and where a ServiceRequest's completed handler runs.
 * Each test builds its own objects, and the helpers tree and translate build the XML inputs. The
 * last test relies on Robolectric's main Looper, which it runs by hand.
 */
package calrinor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.jalnetia.resmd.ResMDCommandFilter;

import calrinor.RemoteImageFormat;
import calrinor.util.DefaultCommandFilter;
import calrinor.xml.XmlStateLock;
import calrinor.xml.XmlStateManager;

/**
 * State events, the command filter and service request completion.
 */
@RunWith(RobolectricTestRunner.class)
public class CalriNorEventsTest
{
	@Test
	public void stateHandlersFireForTheirOwnPathOnly()
	{
		XmlStateManager state = new XmlStateManager();
		final List<String> calls = new ArrayList<String>();
		// Paths count Entry children from zero, so #1 is the second Entry built by tree; the
		// /Metadata/#0/Show and /Layout handlers show that other paths stay silent.
		state.addValueChangedHandler("/Metadata/#1/Show", (source, args) -> calls.add("value " + args.getPath()));
		state.addValueChangedHandler("/Metadata/#0/Show", (source, args) -> calls.add("other " + args.getPath()));
		state.addChildChangedHandler("/Metadata", (source, args) -> calls.add("child " + args.getPath() + " " + args.getXmlChangeType()));
		state.addChildChangedHandler("/Layout", (source, args) -> calls.add("layout " + args.getPath()));
		// Whatever the first tree raised is cleared, so only the later changes are compared.
		state.replaceState(tree("A", "0", "B", "0"));
		calls.clear();

		// A local write raises its events before setValue returns.
		XmlStateLock lock = state.acquireLock();
		try
		{
			lock.setValue("/Metadata/#1/Show", 1);
		}
		finally
		{
			lock.release();
		}
		// The exact path's value handler comes first, then the child handler of the ancestor
		// /Metadata, with the full descendant path and the type Update.
		assertEquals(Arrays.asList("value /Metadata/#1/Show", "child /Metadata/#1/Show Update"), calls);

		// A server tree raises events only for what differs from the local copy.
		calls.clear();
		// Entry 0's Key goes from A to C, while entry 1's Show already holds 1 from the write
		// above, so the Key update is the only event.
		state.replaceState(tree("C", "0", "B", "1"));
		assertEquals(Arrays.asList("child /Metadata/#0/Key Update"), calls);
	}

	@Test
	public void resMDCommandFilterMergesTranslationsOfOnePathOnly()
	{
		List<Element> commands = new ArrayList<Element>(Arrays.asList(translate("/A", 0, 1), translate("/A", 1, 2),
				translate("/B", 0, 5), translate("/A", 2, 3)));
		new ResMDCommandFilter().filterCommands(commands);

		// The /A translations 0 to 1 and 1 to 2 become one command with FinalX 2.0 in the first
		// slot, and NullCommand takes the second; the /B command ends the merging, so the later /A
		// keeps 3.0.
		assertEquals("2.0", commands.get(0).getChildText("FinalX"));
		assertSame(DefaultCommandFilter.NullCommand, commands.get(1));
		assertEquals("5.0", commands.get(2).getChildText("FinalX"));
		assertEquals("3.0", commands.get(3).getChildText("FinalX"));
	}

	@Test
	public void imageFormatIsSentAsItsValueNotItsOrdinal()
	{
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("Format", RemoteImageFormat.Base64Jpeg);
		assertEquals("4", WebClient.createCommand("UpdatePreferredImageFormat", parameters).getChildText("Format"));
	}

	@Test
	public void completedHandlerRunsOnTheUiThreadOnSuccessAndOnFailure() throws Exception
	{
		// getXml and setXml are stubbed out because the test drives only the request's status.
		final ServiceRequest request = new ServiceRequest("http://127.0.0.1/x", ServiceRequestMethod.Get)
		{
			public Element getXml()
			{
				return null;
			}

			public void setXml(Element value)
			{
			}
		};
		final List<ServiceRequestStatus> seen = new ArrayList<ServiceRequestStatus>();
		request.setCompletedHandler((source, args) -> {
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			seen.add(args.getRequest().getStatus());
		});
		// Success is set on the test thread, which runs the main Looper, so its handler has run by
		// the assertion below.
		request.setStatus(ServiceRequestStatus.Success);
		Thread worker = new Thread(() -> request.setStatus(ServiceRequestStatus.Failure));
		worker.start();
		worker.join();
		// Only Success has been seen, so the completion set on the worker thread waits on the main
		// Looper instead of running on the worker.
		assertEquals(1, seen.size());
		// Running the queued work delivers Failure after Success.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(ServiceRequestStatus.Success, ServiceRequestStatus.Failure), seen);
	}

	/**
	 * Builds AppState, whose Metadata holds two Entry elements, each with a Key and a Show.
	 */
	private static Element tree(String key0, String show0, String key1, String show1)
	{
		Element metadata = new Element("Metadata");
		metadata.addContent(new Element("Entry").addContent(new Element("Key").setText(key0)).addContent(new Element("Show").setText(show0)));
		metadata.addContent(new Element("Entry").addContent(new Element("Key").setText(key1)).addContent(new Element("Show").setText(show1)));
		return new Element("AppState").addContent(metadata);
	}

	/**
	 * Builds a command that moves X from one value to another and keeps Y at 0; the doubles come
	 * back as text such as "2.0".
	 */
	private static Element translate(String path, double from, double to)
	{
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("Path", path);
		parameters.put("InitialX", from);
		parameters.put("InitialY", 0.0);
		parameters.put("FinalX", to);
		parameters.put("FinalY", 0.0);
		parameters.put("UseInteractiveQuality", true);
		return WebClient.createCommand("TranslateImage", parameters);
	}
}
