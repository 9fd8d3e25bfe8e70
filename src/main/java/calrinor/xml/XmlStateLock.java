package calrinor.xml;

import org.jdom.Element;

/**
 * A hold on the state tree's lock, taken by {@link XmlStateManager#acquireLock()}. The lock is
 * re-entrant per thread; every acquired lock must be released once, by the thread that took it.
 * Trees handed out are detached copies, safe to read after release.
 */
public class XmlStateLock
{
	private final XmlStateManager manager;
	private boolean released;

	XmlStateLock(XmlStateManager manager)
	{
		this.manager = manager;
	}

	/**
	 * Releases the lock. Further calls do nothing.
	 */
	public void release()
	{
		if (!released)
		{
			released = true;
			manager.unlock();
		}
	}

	/**
	 * A copy of the tree at the path, or null when the path is absent.
	 */
	public Element getTree(String path)
	{
		return manager.copyTree(path, false);
	}

	/**
	 * A copy of the tree at the path. With create, missing named nodes are added first (locally
	 * only); without it an absent path gives null.
	 */
	public Element getTree(String path, boolean create)
	{
		return manager.copyTree(path, create);
	}

	/**
	 * The text at the path, or null when the path is absent.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue(String path)
	{
		return (T) manager.readValue(path);
	}

	/**
	 * Writes the value's text at the path, creating missing named nodes. A change raises its
	 * events on this thread before returning and is sent to the server.
	 */
	public void setValue(String path, Object value)
	{
		manager.writeValue(path, value);
	}
}
