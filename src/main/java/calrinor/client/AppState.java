package calrinor.client;

import calrinor.xml.XmlStateLock;
import calrinor.xml.XmlStateManager;

/**
 * The app state shared with the server, as returned by {@link Framework#getState()}.
 */
public class AppState
{
	private final XmlStateManager stateManager = new XmlStateManager();

	public XmlStateManager getStateManager()
	{
		return stateManager;
	}

	/**
	 * Takes the state lock. The caller must release the returned lock.
	 */
	public XmlStateLock acquireLock()
	{
		return stateManager.acquireLock();
	}

	/**
	 * The text at the path, or null when absent. Takes the lock for the read.
	 */
	public String getValue(String path)
	{
		XmlStateLock lock = acquireLock();
		try
		{
			return lock.getValue(path);
		}
		finally
		{
			lock.release();
		}
	}

	/**
	 * Writes the text at the path (and sends it to the server). Takes the lock for the write.
	 */
	public void setValue(String path, String value)
	{
		XmlStateLock lock = acquireLock();
		try
		{
			lock.setValue(path, value);
		}
		finally
		{
			lock.release();
		}
	}
}
