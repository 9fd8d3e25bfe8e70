package calrinor.xml;

import calrinor.event.EventArgs;

/**
 * Describes a change of one node of the state tree.
 */
public class ValueChangedEventArgs implements EventArgs
{
	private final String path;
	private final String newValue;
	private final XmlChangeType changeType;

	/**
	 * @param path the changed node's path, e.g. "/Metadata/#3/Key".
	 * @param newValue the node's text after the change; null for a deletion.
	 * @param changeType the kind of change.
	 */
	public ValueChangedEventArgs(String path, String newValue, XmlChangeType changeType)
	{
		this.path = path;
		this.newValue = newValue;
		this.changeType = changeType;
	}

	public String getPath()
	{
		return path;
	}

	public String getNewValue()
	{
		return newValue;
	}

	public XmlChangeType getXmlChangeType()
	{
		return changeType;
	}
}
