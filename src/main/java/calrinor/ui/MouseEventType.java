package calrinor.ui;

/**
 * Kinds of mouse event sent to the server (by name) as an InputEvent's EventType.
 */
public enum MouseEventType
{
	MouseEnter,
	MouseDown,
	MouseMove,
	MouseUp,
	MouseLeave,
	MouseWheel,
	MouseDoubleClick
}
