package calrinor.ui;

import java.util.EnumSet;

/**
 * Keyboard modifiers, sent to the server as an int of flags. The app sends no modifier keys, so
 * None (flag 0) is the only one.
 */
public enum Modifiers
{
	None;

	/**
	 * {None}: no flag names a modifier.
	 */
	public static EnumSet<Modifiers> enumSetFromInt(int value)
	{
		return EnumSet.of(None);
	}

	/**
	 * 0, the flag of None.
	 */
	public static int intFromEnumSet(EnumSet<Modifiers> set)
	{
		return 0;
	}
}
