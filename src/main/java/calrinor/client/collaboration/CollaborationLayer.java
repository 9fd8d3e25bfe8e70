package calrinor.client.collaboration;

import java.util.List;
import java.util.UUID;

import org.jdom.Element;

import calrinor.CalriNorColor;
import calrinor.client.CollaborationManager;
import calrinor.client.CalriNorPoint;
import calrinor.client.ViewProxy;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.util.UUIDUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlUtility;

/**
 * This class adds support for Collaboration. Draws markup over a view. To implement collaboration on a
 * {@link calrinor.client.ViewProxy}, create a CollaborationLayer object passing the ViewProxy, then call
 * {@link #drawMarkup(GraphicsAdapter)} where the markup should be drawn on the view.
 */
public class CollaborationLayer
{
	private GraphicsAdapter graphics;
	private AcetateToolset toolset;
	private String viewUpdateFlagPath;
	private final ViewProxy view;
	/**
	 * Held in a field so that the exact instance registered with the state manager can later be
	 * passed to removeValueChangedHandler.
	 */
	private EventHandler<ValueChangedEventArgs> onViewUpdated;

	/**
	 * Initializes a new instance of the CollaborationLayer class for the specified view.
	 *
	 * @param view the view proxy.
	 */
	public CollaborationLayer(final ViewProxy view)
	{
		this.view = view;

		// This must be assigned before subscribeForCollaborationUpdates runs below, because that
		// method registers this handler.
		onViewUpdated = new EventHandler<ValueChangedEventArgs>()
		{
			public void invoke(Object source, ValueChangedEventArgs args)
			{
				view.repaint();
			}
		};

		//Register for view name change events and make sure we update
		//our update flag registration appropriately
		view.addViewNameChangedHandler(new EventHandler<EmptyArgs>()
		{
			// Unsubscribing must come first: it uses the stored path for the old name before
			// subscribing overwrites it with the path for the new name.
			public void invoke(Object source, EmptyArgs args)
			{
				//Unsubscribe from the old path
				unsubscribeFromCollaborationUpdates();
				//Create a new subscription path based on the view name
				subscribeForCollaborationUpdates();
			}
		});

		//If the view name is already set, create a new subscription path
		//based on that name
		subscribeForCollaborationUpdates();
	}

	/**
	 * Sets up an update flag change subscription based on the view's name
	 */
	private void subscribeForCollaborationUpdates()
	{
		String viewName = view.getViewName();
		if (viewName != null)
		{
			// The path is stored rather than recomputed, so unsubscribing removes the path
			// actually registered even after the view name has changed.
			this.viewUpdateFlagPath = CollaborationManager.getViewUpdateBroadcastPath(viewName, false);
			view.getFramework().getState().getStateManager().addValueChangedHandler(viewUpdateFlagPath,
					onViewUpdated);
		}
	}

	/**
	 * Dismantles any active update flag change subscription.
	 */
	private void unsubscribeFromCollaborationUpdates()
	{
		if (viewUpdateFlagPath != null)
		{
			view.getFramework().getState().getStateManager().removeValueChangedHandler(viewUpdateFlagPath,
					onViewUpdated);
			// Clearing the path makes a second unsubscribe a no-op. The path also stays null when
			// the new view name is null.
			viewUpdateFlagPath = null;
		}
	}

	/**
	 * Gets the local session id.
	 * @return the local session id.
	 */
	public UUID getLocalSessionId()
	{
		return view.getFramework().getWebClient().getSessionId();
	}

	/**
	 * Gets the acetate toolset
	 * @return the acetate toolset.
	 */
	public AcetateToolset getToolset()
	{
		return toolset;
	}

	/**
	 * Sets the acetate toolset
	 * @param toolset the acetate toolset.
	 */
	public void setToolset(final AcetateToolset toolset)
	{
		this.toolset = toolset;
	}

	/**
	 * Gets the graphics context.
	 * @return the graphics context.
	 */
	public GraphicsAdapter getGraphics()
	{
		return graphics;
	}

	/**
	 * Sets the graphics context.
	 * @param graphics the graphics context.
	 */
	public void setGraphics(final GraphicsAdapter graphics)
	{
		this.graphics = graphics;
	}

	/**
	 * Converts a normalized point to a local coordinate where (<code>0,0</code>) represents the upper-left coordinate
	 * and (<code>1,1</code>) represents the lower-right coordinate of the view image.
	 * @param x the normalized x coordinate.
	 * @param y the normalized y coordinate.
	 * @return a local coordinate.
	 */
	public CalriNorPoint normalizedCoordinatesToView(double x, double y)
	{
		// Input is in normalized space, where (0,0) is the top-left and (1,1) the bottom-right of
		// the image. For example, (0.5, 0.5) becomes the image centre, which is then mapped to
		// view coordinates.
		CalriNorPoint denormalized = view.denormalizeImagePoint(new CalriNorPoint(x, y));
		return view.imageToView(denormalized);
	}

	/**
	 * Clears the local markup.
	 */
	public void clear()
	{
		view.getFramework().getCollaborationManager().removeAcetateMarkup(view.getViewName());
	}

	/**
	 * Draws the markup onto the local view image.
	 * @param graphicsAdapter the current graphics context.
	 */
	@SuppressWarnings("unchecked")
	public void drawMarkup(GraphicsAdapter graphicsAdapter)
	{
		// Without a connection or a toolset, nothing is drawn.
		if (!view.isViewConnected() || toolset == null) return;

		final String viewName = view.getViewName();
		Element collaborationInfo = view.getFramework().getCollaborationManager().getViewCollaborationInfo(viewName);
		if (collaborationInfo != null)
		{
			// The caller's adapter is exposed through getGraphics only while rendering, because
			// toolset.draw receives this layer. The previous adapter is put back afterwards.
			GraphicsAdapter origGraphics = graphics;
			graphics = graphicsAdapter;

			// Expected layout: Sessions holds one child per session, each child holds one child
			// per markup type, and each type holds markup instances.
			Element sessions = collaborationInfo.getChild("Sessions");
			if (sessions != null)
			{
				for (Element session : (List<Element>) sessions.getChildren())
				{
					renderSessionMarkup(session);
				}
			}
			graphics = origGraphics;
		}
	}

	/**
	 * Render a collaborator's markup
	 * @param session the XML collaboration data of one session
	 */
	@SuppressWarnings("unchecked")
	private void renderSessionMarkup(Element session)
	{
		// The session id is taken from the element's name.
		UUID sessionId = XmlUtility.getSessionId(session.getName());
		CollaborationManager collaborationManager = view.getFramework().getCollaborationManager();
		// Markup from sessions marked not visible is skipped entirely.
		if(collaborationManager.getMarkupVisible(sessionId))
		{
			CalriNorColor defaultColor = collaborationManager.getSessionDefaultColor(sessionId);

			for (Element typeElement : (List<Element>) session.getChildren())
			{
				String markupType = typeElement.getName();
				for (Element instance : (List<Element>) typeElement.getChildren())
				{
					UUID instanceId = CollaborationManager.getInstanceIdFromElement(instance);
					// Instances whose id is the empty UUID are not drawn.
					if (!UUIDUtil.EmptyUUID.equals(instanceId))
					{
						// The first child of an instance is the markup element handed to the
						// toolset; an instance without children has none.
						Element markup = instance.getChildren().isEmpty() ? null : (Element) instance.getChildren().get(0);
						if (markup != null) toolset.draw(this, sessionId, markupType, instanceId, markup, defaultColor);
					}
				}
			}
		}
	}
}
