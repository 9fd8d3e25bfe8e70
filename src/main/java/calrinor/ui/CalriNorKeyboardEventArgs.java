/*
 * Holds one key event, with its character code, virtual key code and modifier set, stored exactly
 * as passed in.
 */
package calrinor.ui;

import java.util.EnumSet;

import calrinor.event.EventArgs;

/**
 * A keyboard event of a view.
 */
public class CalriNorKeyboardEventArgs implements EventArgs
{
	private final int characterCode;
	private final KeyCode keyCode;
	/**
	 * The constructor stores this reference and getModifiers returns that same reference.
	 */
	private final EnumSet<Modifiers> modifiers;

	public CalriNorKeyboardEventArgs(int characterCode, KeyCode keyCode, EnumSet<Modifiers> modifiers)
	{
		this.characterCode = characterCode;
		this.keyCode = keyCode;
		this.modifiers = modifiers;
	}

	public int getCharacterCode()
	{
		return characterCode;
	}

	public KeyCode getKeyCode()
	{
		return keyCode;
	}

	public EnumSet<Modifiers> getModifiers()
	{
		return modifiers;
	}
}
