/*
 * Stand-in for the imaging server's renderer: the display state of one remote view (volume,
 * slice, window/level, pan, zoom) and the JPEG frames drawn from it, either whole (image/jpeg)
 * or as JPEG tiles sharing one header (image/x-tile).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

final class RemoteViewRenderer
{
	/** Edge of the square tiles of an image/x-tile frame; edge tiles reach past the image. */
	static final int TILE = 128;

	/** Voxel source of a view. */
	interface Volume
	{
		int width();

		int height();

		int depth();

		/** Value at a voxel (a CT-like number). */
		int sample(int x, int y, int z);
	}

	/**
	 * The volume a view shows until data is loaded into it: an elliptic body whose value rises
	 * from left to right, with a ball whose radius changes from slice to slice.
	 */
	static final Volume PHANTOM = new Volume()
	{
		public int width()
		{
			return 256;
		}

		public int height()
		{
			return 256;
		}

		public int depth()
		{
			return 64;
		}

		public int sample(int x, int y, int z)
		{
			double ex = (x - 128) / 110.0, ey = (y - 128) / 90.0;
			if (ex * ex + ey * ey > 1)
			{
				return 0;
			}
			double radius = 60 * Math.sin(Math.PI * (z + 0.5) / 64);
			double dx = x - 128, dy = y - 128;
			return dx * dx + dy * dy < radius * radius ? 1200 : 200 + x * 2;
		}
	};

	/** Display state of one view, changed by the commands. */
	static final class ViewState
	{
		final String name;
		boolean connected;
		int width;
		int height;
		/** RemoteImageFormat value: 0 tiles, anything else whole JPEG frames. */
		int format;
		boolean interactive;
		Volume volume = PHANTOM;
		int slice;
		double window;
		double level;
		double panX;
		double panY;
		double zoom;
		/** The last mouse point, and slice movement of a drag not yet a whole slice. */
		double lastX;
		double lastY;
		double sliceMotion;

		ViewState(String name)
		{
			this.name = name;
			reset();
		}

		void reset()
		{
			slice = volume.depth() / 2;
			window = 1000;
			level = 500;
			panX = panY = 0;
			zoom = 1;
		}

		void scroll(int slices)
		{
			slice = Math.max(0, Math.min(volume.depth() - 1, slice + slices));
		}
	}

	private RemoteViewRenderer()
	{
	}

	/** The view's pixels: the volume fitted to the view, then zoomed and panned, windowed to grey. */
	static BufferedImage draw(ViewState view)
	{
		BufferedImage image = new BufferedImage(view.width, view.height, BufferedImage.TYPE_INT_RGB);
		Volume volume = view.volume;
		double scale = Math.min(view.width / (double) volume.width(), view.height / (double) volume.height()) * view.zoom;
		double low = view.level - view.window / 2;
		for (int py = 0; py < view.height; py++)
		{
			int vy = (int) Math.floor((py - view.height / 2.0 - view.panY) / scale + volume.height() / 2.0);
			for (int px = 0; px < view.width; px++)
			{
				int vx = (int) Math.floor((px - view.width / 2.0 - view.panX) / scale + volume.width() / 2.0);
				int grey = 0;
				if (vx >= 0 && vy >= 0 && vx < volume.width() && vy < volume.height())
				{
					grey = (int) Math.max(0, Math.min(255, (volume.sample(vx, vy, view.slice) - low) * 255 / view.window));
				}
				image.setRGB(px, py, grey << 16 | grey << 8 | grey);
			}
		}
		return image;
	}

	/** A frame of the view: {content type, bytes}. */
	static Object[] frame(ViewState view) throws IOException
	{
		BufferedImage image = draw(view);
		float quality = view.interactive ? 0.5f : 0.85f;
		if (view.format != 0)
		{
			return new Object[] {"image/jpeg", jpeg(image, quality)};
		}
		// Tiles of one size and quality get byte-identical JPEG headers (up to and including the
		// SOS segment), which are sent once.
		List<int[]> places = new ArrayList<int[]>();
		List<byte[]> data = new ArrayList<byte[]>();
		byte[] header = null;
		for (int y = 0; y < view.height; y += TILE)
		{
			for (int x = 0; x < view.width; x += TILE)
			{
				BufferedImage tile = new BufferedImage(TILE, TILE, BufferedImage.TYPE_INT_RGB);
				tile.getGraphics().drawImage(image, -x, -y, null);
				byte[] bytes = jpeg(tile, quality);
				int split = headerLength(bytes);
				byte[] tileHeader = Arrays.copyOf(bytes, split);
				if (header == null)
				{
					header = tileHeader;
				}
				else if (!Arrays.equals(header, tileHeader))
				{
					throw new IOException("Tile headers differ");
				}
				places.add(new int[] {x, y});
				data.add(Arrays.copyOfRange(bytes, split, bytes.length));
			}
		}
		int size = 24 + header.length;
		for (byte[] d : data)
		{
			size += 20 + d.length;
		}
		ByteBuffer out = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		out.putInt(view.width).putInt(view.height).putInt(view.width).putInt(view.height);
		out.putInt(data.size()).putInt(header.length).put(header);
		for (int i = 0; i < data.size(); i++)
		{
			out.putInt(places.get(i)[0]).putInt(places.get(i)[1]).putInt(TILE).putInt(TILE);
			out.putInt(data.get(i).length).put(data.get(i));
		}
		return new Object[] {"image/x-tile", out.array()};
	}

	static byte[] jpeg(BufferedImage image, float quality) throws IOException
	{
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(quality);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageOutputStream stream = ImageIO.createImageOutputStream(bytes);
		writer.setOutput(stream);
		writer.write(null, new IIOImage(image, null, null), param);
		writer.dispose();
		stream.close();
		return bytes.toByteArray();
	}

	/** Length of the JPEG's header: everything up to the end of the SOS segment. */
	private static int headerLength(byte[] jpeg) throws IOException
	{
		int pos = 2;
		while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xff) == 0xff)
		{
			int marker = jpeg[pos + 1] & 0xff;
			int length = (jpeg[pos + 2] & 0xff) << 8 | (jpeg[pos + 3] & 0xff);
			pos += 2 + length;
			if (marker == 0xda)
			{
				return pos;
			}
		}
		throw new IOException("No SOS segment");
	}
}
