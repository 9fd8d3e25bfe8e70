package calrinor.ui;

import java.util.EnumSet;

/**
 * Keyboard modifiers as bit flags; None (0) stands for "no modifier".
 */
public enum Modifiers
{
	None(0),
	Shift(1),
	Control(2),
	Alt(4);

	private final int flag;

	Modifiers(int flag)
	{
		this.flag = flag;
	}

	public int toInt()
	{
		return flag;
	}

	/**
	 * The modifiers whose flags are set; {None} when none is.
	 */
	public static EnumSet<Modifiers> enumSetFromInt(int value)
	{
		EnumSet<Modifiers> set = EnumSet.noneOf(Modifiers.class);
		for (Modifiers modifier : values())
		{
			if (modifier.flag != 0 && (value & modifier.flag) != 0)
			{
				set.add(modifier);
			}
		}
		return set.isEmpty() ? EnumSet.of(None) : set;
	}

	/**
	 * The flags of the set's modifiers ORed together.
	 */
	public static int intFromEnumSet(EnumSet<Modifiers> set)
	{
		int value = 0;
		for (Modifiers modifier : set)
		{
			value |= modifier.flag;
		}
		return value;
	}
}
