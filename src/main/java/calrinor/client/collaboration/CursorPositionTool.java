/*
 * Draws remote cursors from mouse events: setView subscribes the handler to the view's queued
 * mouse events, and track turns each event into a Cursor element with X and Y children in
 * normalized image coordinates. track hands a task to the toolset's markup queue, and that task
 * stores the element in the collaboration manager under the view name, session id, MARKUP_TYPE and
 * instanceId, then repaints. A MouseLeave queues a removal of that view's markup instead. draw
 * reads X and Y back, maps them to view pixels and strokes a cross. Events are ignored until both
 * setToolset and setView have been given non-null values.
 */
package calrinor.client.collaboration;

import java.util.UUID;

import org.jdom.Element;

import calrinor.CalriNorColor;
import calrinor.client.CalriNorPoint;
import calrinor.client.ViewProxy;
import calrinor.event.EventHandler;
import calrinor.ui.CalriNorMouseEventArgs;
import calrinor.ui.MouseEventType;
import calrinor.util.UUIDUtil;

/**
 * Marks where the pointer is on the active view: each queued mouse event of that view stores the
 * position (normalized image coordinates) as CursorPosition markup, which is drawn as a cross.
 * MouseLeave clears it.
 */
public class CursorPositionTool
{
	public static final String MARKUP_TYPE = "CursorPosition";

	/**
	 * Random per tool instance and sent with every stored Cursor element, so the markup is keyed
	 * to this tool.
	 */
	private final UUID instanceId = UUID.randomUUID();
	private AcetateToolset toolset;
	private ViewProxy view;
	/**
	 * Starts false, so this client's own cross is skipped in draw until enabled.
	 */
	private boolean showLocalCursor;

	/**
	 * Kept in a field so setView passes the same handler object to remove as it passed to add.
	 */
	private final EventHandler<CalriNorMouseEventArgs> onMouseEventQueued = new EventHandler<CalriNorMouseEventArgs>()
	{
		@Override
		public void invoke(Object source, CalriNorMouseEventArgs args)
		{
			track(args);
		}
	};

	/**
	 * Whether this client's own cursor is drawn.
	 */
	public void setShowLocalCursor(boolean show)
	{
		showLocalCursor = show;
	}

	void setToolset(AcetateToolset toolset)
	{
		this.toolset = toolset;
	}

	void setView(ViewProxy newView)
	{
		// Unsubscribing from the old view first stops its events from reaching track after the
		// switch.
		if (view != null)
		{
			view.removeMouseEventQueuedHandler(onMouseEventQueued);
		}
		view = newView;
		if (view != null)
		{
			view.addMouseEventQueuedHandler(onMouseEventQueued);
		}
	}

	private void track(CalriNorMouseEventArgs args)
	{
		// The local copy lets the queued tasks use the view current at event time, even if setView
		// runs before they do.
		final ViewProxy target = view;
		final String viewName = target == null ? null : target.getViewName();
		if (viewName == null || toolset == null)
		{
			return;
		}
		if (args.getEventType() == MouseEventType.MouseLeave)
		{
			toolset.queueMarkup(new Runnable()
			{
				@Override
				public void run()
				{
					target.getFramework().getCollaborationManager().removeAcetateMarkup(viewName);
					target.repaint();
				}
			});
			return;
		}
		// Normalizing here keeps stored positions independent of each client's view size; draw
		// maps them back with normalizedCoordinatesToView.
		CalriNorPoint point = target.normalizeImagePoint(new CalriNorPoint(args.getX(), args.getY()));
		final Element markup = new Element("Cursor");
		markup.addContent(new Element("X").setText(String.valueOf(point.getX())));
		markup.addContent(new Element("Y").setText(String.valueOf(point.getY())));
		toolset.queueMarkup(new Runnable()
		{
			@Override
			public void run()
			{
				// A client with no session id yet stores its markup under EmptyUUID.
				UUID sessionId = target.getFramework().getWebClient().getSessionId();
				target.getFramework().getCollaborationManager().setAcetateMarkup(viewName,
						sessionId == null ? UUIDUtil.EmptyUUID : sessionId, MARKUP_TYPE, instanceId, markup);
				target.repaint();
			}
		});
	}

	void draw(CollaborationLayer layer, UUID sessionId, Element markup, CalriNorColor color)
	{
		GraphicsAdapter graphics = layer.getGraphics();
		// A null graphics or a hidden local cursor stops drawing before the markup text is parsed.
		if (graphics == null || (!showLocalCursor && sessionId.equals(layer.getLocalSessionId())))
		{
			return;
		}
		CalriNorPoint center = layer.normalizedCoordinatesToView(Double.parseDouble(markup.getChildText("X")),
				Double.parseDouble(markup.getChildText("Y")));
		// Half-length of each stroke in view pixels: a centre of (100, 50) gives a horizontal line
		// from (88, 50) to (112, 50) and a vertical one from (100, 38) to (100, 62).
		double arm = 12;
		graphics.drawLine(new CalriNorPoint(center.getX() - arm, center.getY()), new CalriNorPoint(center.getX() + arm, center.getY()), color, 1.5f);
		graphics.drawLine(new CalriNorPoint(center.getX(), center.getY() - arm), new CalriNorPoint(center.getX(), center.getY() + arm), color, 1.5f);
	}
}
