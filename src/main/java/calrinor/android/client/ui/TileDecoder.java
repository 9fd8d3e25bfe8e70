package calrinor.android.client.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes one tile of an image/x-tile frame: the frame's shared JPEG header followed by the
 * tile's own data, which together form a complete JPEG.
 */
public final class TileDecoder
{
	private TileDecoder()
	{
	}

	/**
	 * @throws IllegalArgumentException when the bytes are not a decodable JPEG.
	 */
	public static Bitmap decode(byte[] jpeg)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (bitmap == null)
		{
			throw new IllegalArgumentException("Tile could not be decoded");
		}
		return bitmap;
	}
}
