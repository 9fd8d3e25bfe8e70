/*
 * Stand-in for one remote-view session of the imaging server: its app state tree and version,
 * its views' display state, and the frames rendered but not yet fetched by the client.
 * Everything here is guarded by the session's monitor.
 */
package standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class RemoteViewSession
{
	final String id = UUID.randomUUID().toString();
	final RemoteViewNode state = new RemoteViewNode("AppState");
	/** Version of the state tree the client is sent; bumped after commands changed the tree. */
	long version = 1;
	boolean stateChanged;
	boolean closed;
	final Map<String, RemoteViewRenderer.ViewState> views = new HashMap<String, RemoteViewRenderer.ViewState>();
	final Map<String, UUID> viewGuids = new HashMap<String, UUID>();
	/** Views to render once the current command batch is done. */
	final Set<String> dirty = new LinkedHashSet<String>();
	/** Newest undelivered frame per view name: {content type, bytes}. */
	final Map<String, Object[]> frames = new LinkedHashMap<String, Object[]>();
	/** The view whose volume /Metadata describes. */
	String metadataView;

	/** The view of that name, made when missing. */
	RemoteViewRenderer.ViewState view(String name)
	{
		RemoteViewRenderer.ViewState view = views.get(name);
		if (view == null)
		{
			view = new RemoteViewRenderer.ViewState(name);
			views.put(name, view);
		}
		return view;
	}

	/**
	 * The connected view an input path addresses: the view of that name, or else a connected view
	 * under the same top node (a pane path such as /MipMprView/Ortho1Pane); null when none.
	 */
	RemoteViewRenderer.ViewState target(String path)
	{
		RemoteViewRenderer.ViewState view = path == null ? null : views.get(path);
		if (view != null && view.connected)
		{
			return view;
		}
		String top = path == null ? "" : path.replaceAll("^(/[^/]*).*$", "$1/");
		for (RemoteViewRenderer.ViewState candidate : views.values())
		{
			if (candidate.connected && candidate.name.startsWith(top))
			{
				return candidate;
			}
		}
		return null;
	}

	/** The lasting GUID of a view name in this session. */
	UUID guid(String viewName)
	{
		UUID guid = viewGuids.get(viewName);
		if (guid == null)
		{
			guid = UUID.randomUUID();
			viewGuids.put(viewName, guid);
		}
		return guid;
	}

	void setValue(String path, Object value)
	{
		state.find(path, true).text = String.valueOf(value);
		stateChanged = true;
	}

	/** Renders the views the batch touched and bumps the version if the tree changed. */
	void finishBatch() throws IOException
	{
		for (String name : dirty)
		{
			RemoteViewRenderer.ViewState view = views.get(name);
			if (view != null && view.connected && view.width > 0 && view.height > 0)
			{
				frames.remove(name);
				frames.put(name, RemoteViewRenderer.frame(view));
			}
		}
		dirty.clear();
		if (stateChanged)
		{
			version++;
			stateChanged = false;
		}
		notifyAll();
	}
}
