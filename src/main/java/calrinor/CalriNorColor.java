package calrinor;

/**
 * An ARGB colour used for markup.
 */
public final class CalriNorColor
{
	private final int argb;

	public CalriNorColor(int alpha, int red, int green, int blue)
	{
		this.argb = (alpha & 0xff) << 24 | (red & 0xff) << 16 | (green & 0xff) << 8 | (blue & 0xff);
	}

	/**
	 * The colour as one ARGB int, as android.graphics.Color uses.
	 */
	public int toArgb()
	{
		return argb;
	}
}
