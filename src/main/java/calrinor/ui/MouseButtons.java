package calrinor.ui;

import java.util.EnumSet;

/**
 * Mouse buttons as bit flags; None (0) stands for "no button".
 */
public enum MouseButtons
{
	None(0),
	Left(1),
	Right(2);

	private final int flag;

	MouseButtons(int flag)
	{
		this.flag = flag;
	}

	/**
	 * The button's flag.
	 */
	public int toInt()
	{
		return flag;
	}

	/**
	 * The button with exactly this flag, or the lowest button whose flag is set; None for 0.
	 */
	public static MouseButtons fromInt(int value)
	{
		for (MouseButtons button : values())
		{
			if (button.flag != 0 && (value & button.flag) != 0)
			{
				return button;
			}
		}
		return None;
	}

	/**
	 * The buttons whose flags are set; {None} when none is.
	 */
	public static EnumSet<MouseButtons> enumSetFromInt(int value)
	{
		EnumSet<MouseButtons> set = EnumSet.noneOf(MouseButtons.class);
		for (MouseButtons button : values())
		{
			if (button.flag != 0 && (value & button.flag) != 0)
			{
				set.add(button);
			}
		}
		return set.isEmpty() ? EnumSet.of(None) : set;
	}

	/**
	 * The flags of the set's buttons ORed together.
	 */
	public static int intFromEnumSet(EnumSet<MouseButtons> set)
	{
		int value = 0;
		for (MouseButtons button : set)
		{
			value |= button.flag;
		}
		return value;
	}
}
