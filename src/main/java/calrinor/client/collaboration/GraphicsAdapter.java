package calrinor.client.collaboration;

import calrinor.CalriNorColor;
import calrinor.client.CalriNorPoint;

/**
 * Draws markup onto a view, in view pixels.
 */
public interface GraphicsAdapter
{
	/**
	 * Draws a line.
	 * @param width the line width in points (1/72 inch).
	 */
	void drawLine(CalriNorPoint from, CalriNorPoint to, CalriNorColor color, float width);
}
