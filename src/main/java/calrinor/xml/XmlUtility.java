package calrinor.xml;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import calrinor.util.UUIDUtil;

/**
 * XML helpers. Paths are relative to the given element, with or without a leading slash; each
 * segment names the first child of that name, or is "#i" for the i-th child (0-based, counting
 * children of every name).
 */
public final class XmlUtility
{
	/**
	 * Prefix of element names that carry a UUID, such as the /ViewList children.
	 */
	public static final String GUID_PREFIX = "GUID-";

	private XmlUtility()
	{
	}

	/**
	 * Indented multi-line text of the element; the empty string for null.
	 */
	public static String format(Element element)
	{
		return element == null ? "" : new XMLOutputter(Format.getPrettyFormat()).outputString(element);
	}

	/**
	 * Text of the node at the path below the element, or null when it is absent.
	 */
	public static String getText(Element element, String path)
	{
		Element node = resolve(element, path, false);
		return node == null ? null : node.getText();
	}

	/**
	 * Sets the text of the node at the path below the element, creating missing named nodes.
	 */
	public static void setText(Element element, String path, String value)
	{
		Element node = resolve(element, path, true);
		if (node == null)
		{
			throw new IllegalArgumentException("No node at " + path);
		}
		node.setText(value);
	}

	/**
	 * Text of the node at the path converted by the type's static valueOf(String) (String is
	 * returned as is); null when the node is absent.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getTextAs(Class<T> type, Element element, String path)
	{
		String text = getText(element, path);
		if (text == null || type == String.class)
		{
			return (T) text;
		}
		try
		{
			Method valueOf = type.getMethod("valueOf", String.class);
			return (T) valueOf.invoke(null, text.trim());
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Cannot read " + path + " as " + type.getSimpleName() + ": " + text, e);
		}
	}

	/**
	 * The parent's children of the given name in document order; empty for a null parent.
	 */
	public static List<Element> getOrderedChildren(Element parent, String childName)
	{
		List<Element> result = new ArrayList<Element>();
		if (parent != null)
		{
			for (Object child : parent.getChildren(childName))
			{
				result.add((Element) child);
			}
		}
		return result;
	}

	/**
	 * The UUID an element name carries, as "GUID-&lt;uuid&gt;" or a bare UUID; the empty UUID when
	 * the name holds none.
	 */
	public static UUID getSessionId(String elementName)
	{
		if (elementName == null)
		{
			return UUIDUtil.EmptyUUID;
		}
		String text = elementName.startsWith(GUID_PREFIX) ? elementName.substring(GUID_PREFIX.length()) : elementName;
		try
		{
			return UUID.fromString(text);
		}
		catch (IllegalArgumentException e)
		{
			return UUIDUtil.EmptyUUID;
		}
	}

	/**
	 * Finds the node at the path below base. With create, missing named nodes are added; a
	 * missing "#i" node cannot be made and gives null.
	 */
	static Element resolve(Element base, String path, boolean create)
	{
		Element node = base;
		if (path == null)
		{
			return node;
		}
		for (String segment : path.split("/"))
		{
			if (node == null)
			{
				return null;
			}
			if (segment.length() == 0)
			{
				continue;
			}
			if (segment.charAt(0) == '#')
			{
				List<?> children = node.getChildren();
				int index = Integer.parseInt(segment.substring(1));
				node = index < children.size() ? (Element) children.get(index) : null;
			}
			else
			{
				Element child = node.getChild(segment);
				if (child == null && create)
				{
					child = new Element(segment);
					node.addContent(child);
				}
				node = child;
			}
		}
		return node;
	}

	/**
	 * Path segment of the parent's child at the index: its name when no sibling shares it,
	 * otherwise "#index".
	 */
	static String segment(Element parent, int index)
	{
		Element child = (Element) parent.getChildren().get(index);
		return parent.getChildren(child.getName()).size() == 1 ? child.getName() : "#" + index;
	}
}
