package calrinor.client.collaboration;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jdom.Element;

import calrinor.CalriNorColor;
import calrinor.client.ViewProxy;

/**
 * The markup tools shared by all views. The active tool follows the active (focused) view. Markup
 * a tool makes is held pending and stored after the pending-markup delay, so a burst of input
 * stores only its latest state. Used on the UI thread.
 */
public class AcetateToolset
{
	private final List<CursorPositionTool> tools = new ArrayList<CursorPositionTool>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CursorPositionTool activeTool;
	private ViewProxy activeView;
	private long pendingMarkupDelayMillis = 50L;
	private Runnable pendingMarkup;
	private final Runnable flush = new Runnable()
	{
		@Override
		public void run()
		{
			Runnable markup = pendingMarkup;
			pendingMarkup = null;
			if (markup != null)
			{
				markup.run();
			}
		}
	};

	public void registerTool(CursorPositionTool tool)
	{
		if (!tools.contains(tool))
		{
			tools.add(tool);
		}
	}

	/**
	 * Makes the tool (registering it if needed) the one that follows the active view's input.
	 */
	public void activateTool(CursorPositionTool tool)
	{
		registerTool(tool);
		if (activeTool != null)
		{
			activeTool.setView(null);
		}
		activeTool = tool;
		tool.setToolset(this);
		tool.setView(activeView);
	}

	public void setActiveView(ViewProxy view)
	{
		activeView = view;
		if (activeTool != null)
		{
			activeTool.setView(view);
		}
	}

	/**
	 * Sets the delay before pending markup is stored; 0 stores what is pending at once.
	 */
	public void setPendingMarkupDelayMillis(long delay)
	{
		pendingMarkupDelayMillis = delay;
		if (delay <= 0 && pendingMarkup != null)
		{
			handler.removeCallbacks(flush);
			flush.run();
		}
	}

	/**
	 * Holds the store action as the pending markup, replacing an earlier one not yet stored.
	 */
	void queueMarkup(Runnable store)
	{
		boolean scheduled = pendingMarkup != null;
		pendingMarkup = store;
		if (pendingMarkupDelayMillis <= 0)
		{
			flush.run();
		}
		else if (!scheduled)
		{
			handler.postDelayed(flush, pendingMarkupDelayMillis);
		}
	}

	/**
	 * Draws one markup instance with the tool that makes that markup type.
	 */
	public void draw(CollaborationLayer layer, UUID sessionId, String markupType, UUID instanceId, Element markup, CalriNorColor defaultColor)
	{
		if (CursorPositionTool.MARKUP_TYPE.equals(markupType) && !tools.isEmpty())
		{
			tools.get(0).draw(layer, sessionId, markup, defaultColor);
		}
	}
}
