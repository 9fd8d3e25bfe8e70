package calrinor.ui;

/**
 * Virtual key codes sent to the server (by name) as an InputEvent's KeyCode. None is sent when
 * the character code alone identifies the key.
 */
public enum KeyCode
{
	None
}
