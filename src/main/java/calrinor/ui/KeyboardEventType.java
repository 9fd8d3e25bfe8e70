package calrinor.ui;

/**
 * Kinds of keyboard event sent to the server (by name) as an InputEvent's EventType.
 */
public enum KeyboardEventType
{
	KeyDown,
	KeyUp
}
