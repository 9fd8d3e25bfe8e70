package calrinor.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jdom.Element;

import calrinor.CalriNorColor;
import calrinor.xml.XmlUtility;

/**
 * Keeps the acetate markup of each view. A view's collaboration info is an element whose Sessions
 * child holds one "GUID-&lt;session&gt;" child per session, each holding one child per markup
 * type, each holding "GUID-&lt;instance&gt;" instances whose first child is the markup.
 */
public class CollaborationManager
{
	private final Framework framework;
	private final Map<String, Element> viewMarkup = new HashMap<String, Element>();

	public CollaborationManager(Framework framework)
	{
		this.framework = framework;
	}

	/**
	 * The app-state path of the view's update flag: a value change there repaints the view.
	 * @param relative true for the path below the view's own node, false for the absolute path.
	 */
	public static String getViewUpdateBroadcastPath(String viewName, boolean relative)
	{
		return relative ? "Collaboration/Updated" : viewName + "/Collaboration/Updated";
	}

	/**
	 * The id an instance element's name carries; the empty UUID when it has none.
	 */
	public static UUID getInstanceIdFromElement(Element instance)
	{
		return XmlUtility.getSessionId(instance.getName());
	}

	/**
	 * True once the client has a session, so markup can be attributed to it.
	 */
	public boolean isInitialized()
	{
		return framework.getWebClient().getSessionId() != null;
	}

	/**
	 * A copy of the view's markup, or null when it has none.
	 */
	public synchronized Element getViewCollaborationInfo(String viewName)
	{
		Element info = viewMarkup.get(viewName);
		return info == null ? null : (Element) info.clone();
	}

	/**
	 * Stores (or replaces) one markup instance of a session on the view.
	 */
	public synchronized void setAcetateMarkup(String viewName, UUID sessionId, String markupType, UUID instanceId, Element markup)
	{
		Element info = viewMarkup.get(viewName);
		if (info == null)
		{
			info = new Element("View").addContent(new Element("Sessions"));
			viewMarkup.put(viewName, info);
		}
		XmlUtility.setText(info, "Sessions/" + XmlUtility.GUID_PREFIX + sessionId + "/" + markupType + "/" + XmlUtility.GUID_PREFIX + instanceId, "");
		Element instance = info.getChild("Sessions").getChild(XmlUtility.GUID_PREFIX + sessionId).getChild(markupType)
				.getChild(XmlUtility.GUID_PREFIX + instanceId);
		instance.removeContent();
		instance.addContent((Element) markup.clone());
	}

	/**
	 * Clears the local markup of the view.
	 */
	public synchronized void removeAcetateMarkup(String viewName)
	{
		viewMarkup.remove(viewName);
	}

	/**
	 * Markup of every session is shown.
	 */
	public boolean getMarkupVisible(UUID sessionId)
	{
		return true;
	}

	/**
	 * Yellow for the local session; another session gets a hue of its own from its id.
	 */
	public CalriNorColor getSessionDefaultColor(UUID sessionId)
	{
		if (sessionId == null || sessionId.equals(framework.getWebClient().getSessionId()))
		{
			return new CalriNorColor(255, 255, 220, 0);
		}
		int hash = sessionId.hashCode();
		return new CalriNorColor(255, 64 + (hash & 0xbf), 64 + (hash >> 8 & 0xbf), 64 + (hash >> 16 & 0xbf));
	}
}
