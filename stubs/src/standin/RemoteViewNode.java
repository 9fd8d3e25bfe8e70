/*
 * Stand-in for the imaging server's app state tree: one node of the per-session XML state that
 * the remote-view side keeps and sends to the client whole.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

final class RemoteViewNode
{
	final String name;
	String text;
	final List<RemoteViewNode> children = new ArrayList<RemoteViewNode>();

	RemoteViewNode(String name, String text)
	{
		this.name = name;
		this.text = text == null ? "" : text;
	}

	RemoteViewNode(String name)
	{
		this(name, "");
	}

	/** The first child of that name, or null. */
	RemoteViewNode child(String childName)
	{
		for (RemoteViewNode child : children)
		{
			if (child.name.equals(childName))
			{
				return child;
			}
		}
		return null;
	}

	/** Adds a child and returns this node, for building. */
	RemoteViewNode with(String childName, Object childText)
	{
		children.add(new RemoteViewNode(childName, String.valueOf(childText)));
		return this;
	}

	/** Puts the node in place of the first child of its name, or appends it. */
	RemoteViewNode put(RemoteViewNode node)
	{
		for (int i = 0; i < children.size(); i++)
		{
			if (children.get(i).name.equals(node.name))
			{
				children.set(i, node);
				return node;
			}
		}
		children.add(node);
		return node;
	}

	/**
	 * The node at the path: each segment names the first child of that name, or is "#i" for the
	 * i-th child. With create, missing named nodes are added.
	 */
	RemoteViewNode find(String path, boolean create)
	{
		RemoteViewNode node = this;
		for (String segment : path.split("/"))
		{
			if (segment.isEmpty())
			{
				continue;
			}
			RemoteViewNode next;
			if (segment.startsWith("#"))
			{
				int index = Integer.parseInt(segment.substring(1));
				next = index < node.children.size() ? node.children.get(index) : null;
			}
			else
			{
				next = node.child(segment);
				if (next == null && create)
				{
					next = node.put(new RemoteViewNode(segment));
				}
			}
			if (next == null)
			{
				return null;
			}
			node = next;
		}
		return node;
	}

	void toXml(StringBuilder out)
	{
		out.append('<').append(name).append('>');
		out.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		for (RemoteViewNode child : children)
		{
			child.toXml(out);
		}
		out.append("</").append(name).append('>');
	}
}
