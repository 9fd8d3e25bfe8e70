package calrinor.client;

import java.util.Map;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.ui.CalriNorKeyboardEventArgs;
import calrinor.ui.CalriNorMouseEventArgs;

/**
 * Tracks a single remote view; this aids in geometric transforms between local and remote geometry,
 * and exposes local keyboard and mouse events.
 */
public interface ViewProxy
{
	/// <summary>
	/// This event is raised when the view's connection state changes.
	/// </summary>
	public void addIsViewConnectedChangedHandler(final EventHandler<EmptyArgs> handler);

	/// <summary>
	/// This event is raised when a keyboard event is queued.
	/// </summary>
	public void addKeyboardEventQueuedHandler(final EventHandler<CalriNorKeyboardEventArgs> handler);

	/// <summary>
	/// This event is raised when a mouse event is queued.
	/// </summary>
	public void addMouseEventQueuedHandler(final EventHandler<CalriNorMouseEventArgs> handler);

	/// <summary>
	/// This event is used when a new view name is set.
	/// </summary>
	public void addViewNameChangedHandler(final EventHandler<EmptyArgs> handler);

	/// <summary>
	/// This event is raised once the view has updated.
	/// </summary>
	public void addViewUpdatedHandler(final EventHandler<EmptyArgs> handler);

	/// <summary>
	/// Translates point from normalized image space to image space.
	/// </summary>
	public CalriNorPoint denormalizeImagePoint(final CalriNorPoint normalizedPoint);

	/**
	 *
	 * @return the Framework instance
	 */
	public Framework getFramework();

	/**
	 * Gets the height.
	 */
	public int getHeight();

	/**
	 * Returns null when no view is active. CollaborationLayer subscribes for updates only when the
	 * name is non-null.
	 */
	public String getViewName();

	/**
	 * Gets the width.
	 */
	public int getWidth();

	/**
	 * Translates point from image to view space.
	 */
	public CalriNorPoint imageToView(final CalriNorPoint imagePoint);

	/**
	 * CollaborationLayer draws no markup while this returns false.
	 */
	public boolean isViewConnected();

	/**
	 * Loads the image from a collection of bytes.
	 */
	public void loadBytes(final String mimeType, final byte[] bytes, final Map<String, String> headers) throws Exception;

	/**
	 * Translates point from image space to normalized image space.
	 */
	public CalriNorPoint normalizeImagePoint(final CalriNorPoint imagePoint);

	/**
	 * Each remove method takes the same handler instance that was passed to the matching add
	 * method.
	 */
	public void removeIsViewConnectedChangedHandler(final EventHandler<EmptyArgs> handler);

	public void removeKeyboardEventQueuedHandler(final EventHandler<CalriNorKeyboardEventArgs> handler);

	public void removeMouseEventQueuedHandler(final EventHandler<CalriNorMouseEventArgs> handler);

	public void removeViewNameChangedHandler(final EventHandler<EmptyArgs> handler);

	/**
	 * The remove methods are needed to end subscriptions made by objects that outlive their
	 * interest in this view.
	 */
	public void removeViewUpdatedHandler(final EventHandler<EmptyArgs> handler);

	/**
	 * Triggers a refresh for this ViewProxy.
	 */
	public void repaint();

	/**
	 * Sets the view name (or <code>null</code> if no view is active)
	 */
	public void setViewName(final String value);

	/**
	 * Translates point from view to image space.
	 */
	public CalriNorPoint viewToImage(final CalriNorPoint viewPoint);
}
