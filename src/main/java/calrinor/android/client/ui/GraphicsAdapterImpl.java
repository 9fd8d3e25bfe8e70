/*
 * Strokes markup lines onto a view's canvas, clipped to the view's bounds; the canvas is saved
 * before the clip and restored after, so the clip never outlasts one line.
 */
package calrinor.android.client.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import calrinor.CalriNorColor;
import calrinor.client.CalriNorPoint;
import calrinor.client.collaboration.GraphicsAdapter;

/**
 * Draws markup on a view's canvas in view pixels; line widths in points are converted with the
 * display density.
 */
public class GraphicsAdapterImpl implements GraphicsAdapter
{
	private final View view;
	private final Canvas canvas;
	private final float dpi;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicsAdapterImpl(View view, Canvas canvas, float dpi)
	{
		this.view = view;
		this.canvas = canvas;
		this.dpi = dpi;
		// Stroke style is set once here; drawLine changes only colour and width.
		paint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void drawLine(CalriNorPoint from, CalriNorPoint to, CalriNorColor color, float width)
	{
		paint.setColor(color.toArgb());
		// Points to pixels: 2 pt at 144 dpi gives 2 * 144 / 72 = 4 px.
		paint.setStrokeWidth(width * dpi / 72f);
		canvas.save();
		canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
		canvas.drawLine((float) from.getX(), (float) from.getY(), (float) to.getX(), (float) to.getY(), paint);
		canvas.restore();
	}
}
