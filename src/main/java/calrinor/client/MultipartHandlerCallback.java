package calrinor.client;

import java.util.Map;

/**
 * Receives the image frames the server sends for one view name.
 */
public interface MultipartHandlerCallback
{
	/**
	 * Called once per frame.
	 * @param mimeType "image/jpeg" or "image/x-tile".
	 * @param bytes the frame.
	 * @param params the part headers the frame came with.
	 */
	void invoke(String mimeType, byte[] bytes, Map<String, String> params);
}
