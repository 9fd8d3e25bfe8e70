package calrinor.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.jdom.Element;

import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;

/**
 * Holds the local copy of the server's app state tree and raises change events by path.
 * <p>
 * A value-changed handler fires for a change of the node at exactly its path; a child-changed
 * handler fires for a change of its own node or of any node below it. Event paths name each node
 * by its element name when no sibling shares the name, and as "#i" (its position) otherwise, e.g.
 * "/Metadata/#3/Key". Handlers may be added and removed while events are being raised.
 * <p>
 * Local writes ({@link XmlStateLock#setValue}) raise their events synchronously on the writing
 * thread and are passed to the local change listener, which sends them to the server. Server
 * trees ({@link #replaceState}) are compared with the local tree; the whole new tree is in place
 * before its events are raised.
 */
public class XmlStateManager
{
	private final ReentrantLock lock = new ReentrantLock();
	private final Map<String, MultiCastEventHandler<EventHandler<ValueChangedEventArgs>, ValueChangedEventArgs>> valueHandlers =
			new HashMap<String, MultiCastEventHandler<EventHandler<ValueChangedEventArgs>, ValueChangedEventArgs>>();
	private final Map<String, MultiCastEventHandler<EventHandler<ValueChangedEventArgs>, ValueChangedEventArgs>> childHandlers =
			new HashMap<String, MultiCastEventHandler<EventHandler<ValueChangedEventArgs>, ValueChangedEventArgs>>();
	private Element root = new Element("AppState");
	private volatile boolean initialized;
	private volatile EventHandler<ValueChangedEventArgs> localChangeListener;

	public void addValueChangedHandler(String path, EventHandler<ValueChangedEventArgs> handler)
	{
		handlers(valueHandlers, path, true).add(handler);
	}

	public void removeValueChangedHandler(String path, EventHandler<ValueChangedEventArgs> handler)
	{
		MultiCastEventHandler<EventHandler<ValueChangedEventArgs>, ValueChangedEventArgs> list = handlers(valueHandlers, path, false);
		if (list != null)
		{
			list.remove(handler);
		}
	}

	public void addChildChangedHandler(String path, EventHandler<ValueChangedEventArgs> handler)
	{
		handlers(childHandlers, path, true).add(handler);
	}

	public void removeChildChangedHandler(String path, EventHandler<ValueChangedEventArgs> handler)
	{
		MultiCastEventHandler<EventHandler<ValueChangedEventArgs>, ValueChangedEventArgs> list = handlers(childHandlers, path, false);
		if (list != null)
		{
			list.remove(handler);
		}
	}

	/**
	 * A copy of the tree at the path, or null when it is absent.
	 */
	public Element getTree(String path)
	{
		return getTree(path, false);
	}

	/**
	 * A copy of the tree at the path; see {@link XmlStateLock#getTree(String, boolean)}.
	 */
	public Element getTree(String path, boolean create)
	{
		XmlStateLock held = acquireLock();
		try
		{
			return held.getTree(path, create);
		}
		finally
		{
			held.release();
		}
	}

	/**
	 * Takes the lock (re-entrant per thread). The caller must release the returned lock.
	 */
	public XmlStateLock acquireLock()
	{
		lock.lock();
		return new XmlStateLock(this);
	}

	/**
	 * True once a server tree has been applied.
	 */
	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Receives every local change, to send it to the server.
	 */
	public void setLocalChangeListener(EventHandler<ValueChangedEventArgs> listener)
	{
		localChangeListener = listener;
	}

	/**
	 * Makes the server's tree the local one and raises an event for each node inserted, changed
	 * or deleted (a whole inserted or deleted subtree raises one per node), parents first.
	 */
	public void replaceState(Element newRoot)
	{
		List<ValueChangedEventArgs> changes = new ArrayList<ValueChangedEventArgs>();
		lock.lock();
		try
		{
			compare(root, newRoot, "", changes);
			root = newRoot;
			initialized = true;
		}
		finally
		{
			lock.unlock();
		}
		raise(changes);
	}

	void unlock()
	{
		lock.unlock();
	}

	Element copyTree(String path, boolean create)
	{
		Element node = XmlUtility.resolve(root, path, create);
		return node == null ? null : (Element) node.clone();
	}

	String readValue(String path)
	{
		Element node = XmlUtility.resolve(root, path, false);
		return node == null ? null : node.getText();
	}

	void writeValue(String path, Object value)
	{
		String text = value == null ? "" : String.valueOf(value);
		Element node = XmlUtility.resolve(root, path, false);
		XmlChangeType type = XmlChangeType.Update;
		if (node == null)
		{
			node = XmlUtility.resolve(root, path, true);
			if (node == null)
			{
				throw new IllegalArgumentException("No node at " + path);
			}
			type = XmlChangeType.Insertion;
		}
		else if (text.equals(node.getText()))
		{
			return;
		}
		node.setText(text);
		ValueChangedEventArgs args = new ValueChangedEventArgs(pathOf(node), text, type);
		raise(Collections.singletonList(args));
		EventHandler<ValueChangedEventArgs> listener = localChangeListener;
		if (listener != null)
		{
			listener.invoke(this, args);
		}
	}

	private String pathOf(Element node)
	{
		StringBuilder path = new StringBuilder();
		while (node != root && node.getParentElement() != null)
		{
			Element parent = node.getParentElement();
			path.insert(0, "/" + XmlUtility.segment(parent, parent.getChildren().indexOf(node)));
			node = parent;
		}
		return path.length() == 0 ? "/" : path.toString();
	}

	private static void compare(Element oldNode, Element newNode, String path, List<ValueChangedEventArgs> changes)
	{
		List<?> oldChildren = oldNode.getChildren();
		List<?> newChildren = newNode.getChildren();
		for (int i = 0; i < Math.max(oldChildren.size(), newChildren.size()); i++)
		{
			Element oldChild = i < oldChildren.size() ? (Element) oldChildren.get(i) : null;
			Element newChild = i < newChildren.size() ? (Element) newChildren.get(i) : null;
			if (oldChild != null && newChild != null && oldChild.getName().equals(newChild.getName()))
			{
				String childPath = path + "/" + XmlUtility.segment(newNode, i);
				if (!oldChild.getText().equals(newChild.getText()))
				{
					changes.add(new ValueChangedEventArgs(childPath, newChild.getText(), XmlChangeType.Update));
				}
				compare(oldChild, newChild, childPath, changes);
			}
			else
			{
				if (oldChild != null)
				{
					subtree(oldChild, path + "/" + XmlUtility.segment(oldNode, i), XmlChangeType.Deletion, changes);
				}
				if (newChild != null)
				{
					subtree(newChild, path + "/" + XmlUtility.segment(newNode, i), XmlChangeType.Insertion, changes);
				}
			}
		}
	}

	private static void subtree(Element node, String path, XmlChangeType type, List<ValueChangedEventArgs> changes)
	{
		changes.add(new ValueChangedEventArgs(path, type == XmlChangeType.Deletion ? null : node.getText(), type));
		for (int i = 0; i < node.getChildren().size(); i++)
		{
			subtree((Element) node.getChildren().get(i), path + "/" + XmlUtility.segment(node, i), type, changes);
		}
	}

	private void raise(List<ValueChangedEventArgs> changes)
	{
		for (ValueChangedEventArgs change : changes)
		{
			String path = change.getPath();
			MultiCastEventHandler<EventHandler<ValueChangedEventArgs>, ValueChangedEventArgs> list = handlers(valueHandlers, path, false);
			if (list != null)
			{
				list.invoke(this, change);
			}
			// Child-changed handlers of the node itself, of each ancestor and of the root "/".
			String ancestor = path;
			while (true)
			{
				list = handlers(childHandlers, ancestor, false);
				if (list != null)
				{
					list.invoke(this, change);
				}
				if (ancestor.equals("/"))
				{
					break;
				}
				int slash = ancestor.lastIndexOf('/');
				ancestor = slash > 0 ? ancestor.substring(0, slash) : "/";
			}
		}
	}

	private static MultiCastEventHandler<EventHandler<ValueChangedEventArgs>, ValueChangedEventArgs> handlers(
			Map<String, MultiCastEventHandler<EventHandler<ValueChangedEventArgs>, ValueChangedEventArgs>> map, String path, boolean create)
	{
		synchronized (map)
		{
			MultiCastEventHandler<EventHandler<ValueChangedEventArgs>, ValueChangedEventArgs> list = map.get(path);
			if (list == null && create)
			{
				list = new MultiCastEventHandler<EventHandler<ValueChangedEventArgs>, ValueChangedEventArgs>();
				map.put(path, list);
			}
			return list;
		}
	}
}
