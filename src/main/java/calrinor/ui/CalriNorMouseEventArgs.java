package calrinor.ui;

import java.util.EnumSet;

import calrinor.event.EventArgs;

/**
 * A mouse event of a view, in image pixels. The view name may also be a pane path.
 */
public class CalriNorMouseEventArgs implements EventArgs
{
	private final String viewName;
	private MouseEventType eventType;
	private final double x;
	private final double y;
	private final double delta;
	private final MouseButtons changedButton;
	private final EnumSet<MouseButtons> buttons;
	private final EnumSet<Modifiers> modifiers;

	/**
	 * @param viewName the view (or pane path) the event is for.
	 * @param eventType the kind of event.
	 * @param x image x.
	 * @param y image y.
	 * @param delta wheel delta, for MouseWheel.
	 * @param changedButton the button pressed or released, for button events.
	 * @param buttons the buttons held.
	 * @param modifiers the keyboard modifiers held.
	 */
	public CalriNorMouseEventArgs(String viewName, MouseEventType eventType, double x, double y, double delta,
			MouseButtons changedButton, EnumSet<MouseButtons> buttons, EnumSet<Modifiers> modifiers)
	{
		this.viewName = viewName;
		this.eventType = eventType;
		this.x = x;
		this.y = y;
		this.delta = delta;
		this.changedButton = changedButton;
		this.buttons = buttons;
		this.modifiers = modifiers;
	}

	public String getViewName()
	{
		return viewName;
	}

	public MouseEventType getEventType()
	{
		return eventType;
	}

	public void setEventType(MouseEventType eventType)
	{
		this.eventType = eventType;
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}

	public double getDelta()
	{
		return delta;
	}

	public MouseButtons getChangedButton()
	{
		return changedButton;
	}

	public EnumSet<MouseButtons> getButtons()
	{
		return buttons;
	}

	public EnumSet<Modifiers> getModifiers()
	{
		return modifiers;
	}
}
