package calrinor.client;

/**
 * A point in view, image or normalized image space.
 */
public class CalriNorPoint
{
	private final double x;
	private final double y;

	public CalriNorPoint(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}
}
