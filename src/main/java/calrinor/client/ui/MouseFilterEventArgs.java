package calrinor.client.ui;

import calrinor.event.EventArgs;
import calrinor.ui.CalriNorMouseEventArgs;

/**
 * Passed to mouse-event-firing handlers before a mouse event is queued. A handler may replace the
 * event or cancel it; a cancelled event is neither sent nor reported as queued.
 */
public class MouseFilterEventArgs implements EventArgs
{
	private CalriNorMouseEventArgs event;
	private boolean cancelled;

	public MouseFilterEventArgs(CalriNorMouseEventArgs event, boolean cancelled)
	{
		this.event = event;
		this.cancelled = cancelled;
	}

	public CalriNorMouseEventArgs getEvent()
	{
		return event;
	}

	public void setEvent(CalriNorMouseEventArgs event)
	{
		this.event = event;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}
}
