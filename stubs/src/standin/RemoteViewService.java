/*
 * Stand-in for the imaging server's remote-view side: sessions, the app state tree, the queued
 * commands and the rendered frames of each view. Follows the wire protocol described at the top of
 * the client's calrinor.client.WebClient:
 *   POST   /calrinor/session                 AppName=... (basic auth or session cookie) -> <Session><Id>
 *   POST   /calrinor/session/<id>/commands   <Commands><Command><Type>..</Type>params..</Command>..</Commands>
 *   GET    /calrinor/session/<id>/updates?version=n   parts: state tree (text/xml) and frames
 *   DELETE /calrinor/session/<id>
 * Each command name maps to a handler in COMMANDS; add a handler there for a new command.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class RemoteViewService
{
	/** Handles one command of a session; runs under the session's monitor. */
	interface Command
	{
		void run(RemoteViewSession session, Map<String, String> params) throws Exception;
	}

	/** Command name -> handler. */
	static final Map<String, Command> COMMANDS = new HashMap<String, Command>();

	static
	{
		COMMANDS.put("ConnectView", RemoteViewService::connectView);
		COMMANDS.put("DisconnectView", RemoteViewService::disconnectView);
		COMMANDS.put("ResizeView", RemoteViewService::resizeView);
		COMMANDS.put("RefreshView", RemoteViewService::resizeView);
		COMMANDS.put("UpdatePreferredImageFormat", RemoteViewService::updatePreferredImageFormat);
		COMMANDS.put("InputEvent", RemoteViewService::inputEvent);
		COMMANDS.put("TranslateImage", RemoteViewService::translateImage);
		COMMANDS.put("ZoomImage", RemoteViewService::zoomImage);
		COMMANDS.put("ChangeLayout", RemoteViewService::changeLayout);
		COMMANDS.put("SetValue", RemoteViewService::setValue);
	}

	/** How long an updates request is held when there is nothing new. */
	static final long POLL_MILLIS = 10000;
	private static final Pattern SESSION_PATH = Pattern.compile("/calrinor/session(?:/([0-9a-f-]+)(/commands|/updates)?)?/?");
	private static final Map<String, RemoteViewSession> sessions = new ConcurrentHashMap<String, RemoteViewSession>();

	static void register(StandInServer server, HttpServer http)
	{
		http.createContext("/calrinor/session", exchange -> {
			try
			{
				handle(server, exchange);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				StandInServer.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		ViewerData.register(server);
	}

	private static void handle(StandInServer server, HttpExchange exchange) throws Exception
	{
		Matcher path = SESSION_PATH.matcher(exchange.getRequestURI().getPath());
		if (!path.matches())
		{
			StandInServer.send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		if (server.authenticate(exchange) == null)
		{
			return;
		}
		String method = exchange.getRequestMethod();
		if (path.group(1) == null)
		{
			if (!method.equals("POST"))
			{
				StandInServer.send(exchange, 405, "text/plain", new byte[0]);
				return;
			}
			RemoteViewSession session = new RemoteViewSession();
			synchronized (session)
			{
				initialState(session);
			}
			sessions.put(session.id, session);
			StandInServer.send(exchange, 200, "text/xml", ("<Session><Id>" + session.id + "</Id></Session>").getBytes(StandardCharsets.UTF_8));
			return;
		}
		RemoteViewSession session = sessions.get(path.group(1));
		String action = path.group(2) == null ? "" : path.group(2);
		if (session == null)
		{
			StandInServer.send(exchange, 404, "text/plain", "No such session".getBytes(StandardCharsets.UTF_8));
		}
		else if (action.isEmpty() && method.equals("DELETE"))
		{
			sessions.remove(session.id);
			synchronized (session)
			{
				session.closed = true;
				session.notifyAll();
			}
			StandInServer.send(exchange, 204, "text/plain", new byte[0]);
		}
		else if (action.equals("/commands") && method.equals("POST"))
		{
			commands(session, read(exchange.getRequestBody()));
			StandInServer.send(exchange, 204, "text/plain", new byte[0]);
		}
		else if (action.equals("/updates") && method.equals("GET"))
		{
			String version = DataSet.parseQuery(exchange.getRequestURI().getRawQuery()).get("version");
			StandInServer.send(exchange, 200, "application/x-calrinor-parts", updates(session, version == null ? 0 : Long.parseLong(version)));
		}
		else
		{
			StandInServer.send(exchange, 405, "text/plain", new byte[0]);
		}
	}

	/** Runs a command batch in order; a failing command is reported and skipped. */
	private static void commands(RemoteViewSession session, byte[] body) throws Exception
	{
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		synchronized (session)
		{
			for (Element command : children(root))
			{
				Map<String, String> params = new LinkedHashMap<String, String>();
				for (Element param : children(command))
				{
					params.put(param.getTagName(), param.getTextContent());
				}
				Command handler = COMMANDS.get(params.get("Type"));
				try
				{
					if (handler != null)
					{
						handler.run(session, params);
					}
				}
				catch (Exception e)
				{
					System.err.println("Command " + params + " failed: " + e);
				}
			}
			ViewerData.afterBatch(session);
			session.finishBatch();
		}
	}

	/** The state tree when newer than the client's version, then the pending frames. */
	private static byte[] updates(RemoteViewSession session, long version) throws InterruptedException, IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		synchronized (session)
		{
			long deadline = System.currentTimeMillis() + POLL_MILLIS;
			while (!session.closed && session.version <= version && session.frames.isEmpty() && System.currentTimeMillis() < deadline)
			{
				session.wait(Math.max(1, deadline - System.currentTimeMillis()));
			}
			if (session.version > version)
			{
				StringBuilder xml = new StringBuilder();
				session.state.toXml(xml);
				part(out, "Content-Type: text/xml\r\nState-Version: " + session.version, xml.toString().getBytes(StandardCharsets.UTF_8));
			}
			for (Map.Entry<String, Object[]> frame : session.frames.entrySet())
			{
				part(out, "Content-Type: " + frame.getValue()[0] + "\r\nView-Name: " + frame.getKey(), (byte[]) frame.getValue()[1]);
			}
			session.frames.clear();
		}
		return out.toByteArray();
	}

	private static void part(ByteArrayOutputStream out, String headers, byte[] body) throws IOException
	{
		out.write((headers + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(body);
	}

	/** A new session's tree: the interaction mode of each view kind, and the 1x1 layout. */
	private static void initialState(RemoteViewSession session)
	{
		for (String mode : new String[] {"/Single2DView", "/Single3DView", "/MipMprView"})
		{
			session.setValue(mode + "/InteractionMode", "Navigate");
			session.setValue(mode + "/Annotation/Type", "");
		}
		session.setValue("/Layout/Changed", 0);
		applyLayout(session, "1x1");
	}

	// ---- command handlers ----

	static void connectView(RemoteViewSession session, Map<String, String> p)
	{
		session.view(p.get("Path")).connected = true;
		session.dirty.add(p.get("Path"));
	}

	static void disconnectView(RemoteViewSession session, Map<String, String> p)
	{
		session.view(p.get("Path")).connected = false;
		session.frames.remove(p.get("Path"));
	}

	/** ResizeView and RefreshView: the view's size; a new frame follows. */
	static void resizeView(RemoteViewSession session, Map<String, String> p)
	{
		RemoteViewRenderer.ViewState view = session.view(p.get("Path"));
		view.width = Math.max(0, Math.min(4096, Integer.parseInt(p.get("Width"))));
		view.height = Math.max(0, Math.min(4096, Integer.parseInt(p.get("Height"))));
		view.interactive = false;
		session.dirty.add(view.name);
	}

	static void updatePreferredImageFormat(RemoteViewSession session, Map<String, String> p)
	{
		session.view(p.get("Path")).format = Integer.parseInt(p.get("Format"));
	}

	/**
	 * Mouse: a drag with the right button changes window (x) and level (y), with the left button
	 * the slice (4 pixels a slice); the wheel scrolls a slice per 120 of delta (at least one).
	 * Keyboard: character 260 resets the view.
	 */
	static void inputEvent(RemoteViewSession session, Map<String, String> p)
	{
		RemoteViewRenderer.ViewState view = session.target(p.get("Path"));
		if (view == null)
		{
			return;
		}
		String type = p.get("EventType");
		double x = p.containsKey("X") ? Double.parseDouble(p.get("X")) : view.lastX;
		double y = p.containsKey("Y") ? Double.parseDouble(p.get("Y")) : view.lastY;
		int buttons = p.containsKey("Buttons") ? Integer.parseInt(p.get("Buttons")) : 0;
		if ("MouseDown".equals(type))
		{
			view.sliceMotion = 0;
		}
		else if ("MouseMove".equals(type) && (buttons & 3) != 0)
		{
			if ((buttons & 2) != 0)
			{
				view.window = Math.max(1, view.window + (x - view.lastX) * 4);
				view.level += (y - view.lastY) * 4;
			}
			else
			{
				view.sliceMotion += (y - view.lastY) / 4;
				int slices = (int) view.sliceMotion;
				view.sliceMotion -= slices;
				view.scroll(slices);
			}
			view.interactive = true;
		}
		else if ("MouseUp".equals(type) || "MouseLeave".equals(type))
		{
			view.interactive = false;
		}
		else if ("MouseWheel".equals(type))
		{
			double delta = Double.parseDouble(p.get("Delta"));
			view.scroll((int) Math.signum(delta) * Math.max(1, (int) Math.abs(delta / 120)));
		}
		else if ("KeyDown".equals(type) && "260".equals(p.get("CharacterCode")))
		{
			view.reset();
		}
		view.lastX = x;
		view.lastY = y;
		session.dirty.add(view.name);
	}

	/** Moves the image by Final - Initial (image pixels). */
	static void translateImage(RemoteViewSession session, Map<String, String> p)
	{
		RemoteViewRenderer.ViewState view = session.target(p.get("Path"));
		if (view != null)
		{
			view.panX += Double.parseDouble(p.get("FinalX")) - Double.parseDouble(p.get("InitialX"));
			view.panY += Double.parseDouble(p.get("FinalY")) - Double.parseDouble(p.get("InitialY"));
			view.interactive = Boolean.parseBoolean(p.get("UseInteractiveQuality"));
			session.dirty.add(view.name);
		}
	}

	/** Scales the image by 1 + Zoom about (X, Y), which stays in place. */
	static void zoomImage(RemoteViewSession session, Map<String, String> p)
	{
		RemoteViewRenderer.ViewState view = session.target(p.get("Path"));
		if (view != null)
		{
			double factor = Math.max(0.1, Math.min(20, view.zoom * (1 + Double.parseDouble(p.get("Zoom"))))) / view.zoom;
			double cx = Double.parseDouble(p.get("X")) - view.width / 2.0;
			double cy = Double.parseDouble(p.get("Y")) - view.height / 2.0;
			view.panX = cx - factor * (cx - view.panX);
			view.panY = cy - factor * (cy - view.panY);
			view.zoom *= factor;
			view.interactive = Boolean.parseBoolean(p.get("UseInteractiveQuality"));
			session.dirty.add(view.name);
		}
	}

	static void changeLayout(RemoteViewSession session, Map<String, String> p)
	{
		applyLayout(session, p.get("RequestedLayoutName"));
	}

	/** A state write of the client; always makes a new state version. */
	static void setValue(RemoteViewSession session, Map<String, String> p)
	{
		RemoteViewNode node = session.state.find(p.get("Path"), true);
		if (node != null)
		{
			node.text = p.get("Value");
		}
		session.stateChanged = true;
	}

	/**
	 * Rebuilds /Layout/ImageCellList, /Layout/CurrentLayoutName and /ViewList for the layout and
	 * signals /Layout/Changed. "RxC" is a grid of R rows and C columns of 2d views ("1x2": two side
	 * by side); "3d ..." and "MipMpr ..." are one 3d or MipMpr view. Unknown names change nothing.
	 * ViewList entries of views that stay keep what else they hold (e.g. SelectedVolume).
	 */
	static void applyLayout(RemoteViewSession session, String layoutName)
	{
		String lower = layoutName == null ? "" : layoutName.toLowerCase(Locale.ROOT);
		int rows = 1, columns = 1;
		String root = "/Single2DView/SlicePane", type = "2d";
		Matcher grid = Pattern.compile("(\\d)x(\\d)").matcher(lower);
		if (lower.startsWith("3d"))
		{
			root = "/Single3DView/ThreeDPane";
			type = "3d";
		}
		else if (lower.startsWith("mipmpr"))
		{
			root = "/MipMprView/ThickSlabPane";
			type = "MipMpr";
		}
		else if (grid.matches() && grid.group(1).charAt(0) > '0' && grid.group(2).charAt(0) > '0')
		{
			rows = grid.group(1).charAt(0) - '0';
			columns = grid.group(2).charAt(0) - '0';
		}
		else
		{
			return;
		}
		RemoteViewNode oldViews = session.state.child("ViewList");
		RemoteViewNode cells = new RemoteViewNode("ImageCellList");
		RemoteViewNode views = new RemoteViewNode("ViewList");
		for (int i = 0; i < rows * columns; i++)
		{
			String viewName = i == 0 ? root : root + (i + 1);
			String guid = session.guid(viewName).toString();
			int row = i / columns, column = i % columns;
			// y runs upward from the bottom, so the first row is at the top.
			cells.children.add(new RemoteViewNode("ImageCell").with("ViewGuid", guid)
					.with("x0", column / (double) columns).with("x1", (column + 1) / (double) columns)
					.with("y0", 1 - (row + 1) / (double) rows).with("y1", 1 - row / (double) rows));
			RemoteViewNode entry = oldViews == null ? null : oldViews.child("GUID-" + guid);
			views.children.add(entry != null ? entry : new RemoteViewNode("GUID-" + guid).with("ViewName", viewName).with("Type", type));
		}
		RemoteViewNode layout = session.state.find("/Layout", true);
		layout.put(new RemoteViewNode("CurrentLayoutName", layoutName));
		layout.put(cells);
		session.state.put(views);
		RemoteViewNode changed = layout.find("Changed", true);
		changed.text = String.valueOf(Long.parseLong(changed.text.isEmpty() ? "0" : changed.text) + 1);
		session.stateChanged = true;
	}

	// ---- helpers ----

	static List<Element> children(Element parent)
	{
		List<Element> children = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element)
			{
				children.add((Element) node);
			}
		}
		return children;
	}

	static byte[] read(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
