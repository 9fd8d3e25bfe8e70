package calrinor.util;

/**
 * String helpers.
 */
public final class StringUtil
{
	private StringUtil()
	{
	}

	/**
	 * True for null or the empty string.
	 */
	public static boolean isNullOrEmpty(String value)
	{
		return value == null || value.length() == 0;
	}

	/**
	 * Null-safe equality: two nulls are equal, a null and a string are not.
	 */
	public static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
