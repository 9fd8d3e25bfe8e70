package calrinor.client;

import org.apache.http.client.CookieStore;

import calrinor.util.Profiler;
import calrinor.util.UiDispatcher;
import calrinor.util.UiDispatcherUtil;

/**
 * The client side of the remote-view framework: the app state shared with the server, the web
 * client that keeps it in step and carries commands and image frames, the collaboration markup
 * and a profiler. Each getter returns the same object on every call.
 */
public class Framework
{
	private final AppState state = new AppState();
	private final WebClient webClient;
	private final CollaborationManager collaborationManager;
	private final Profiler profiler = new Profiler();

	/**
	 * Uses the main Looper dispatcher and a cookie store of its own.
	 */
	public Framework()
	{
		this(null, null);
	}

	/**
	 * @param uiDispatcher runs events on the UI thread; installed for all of the framework's events.
	 */
	public Framework(UiDispatcher uiDispatcher)
	{
		this(uiDispatcher, null);
	}

	/**
	 * @param uiDispatcher runs events on the UI thread; installed for all of the framework's events.
	 * @param cookieStore the cookies of the user's connection, sent with every request (a store of
	 *            its own when null).
	 */
	public Framework(UiDispatcher uiDispatcher, CookieStore cookieStore)
	{
		if (uiDispatcher != null)
		{
			UiDispatcherUtil.setDispatcher(uiDispatcher);
		}
		webClient = new WebClient(state.getStateManager(), cookieStore);
		collaborationManager = new CollaborationManager(this);
	}

	public WebClient getWebClient()
	{
		return webClient;
	}

	public AppState getState()
	{
		return state;
	}

	public CollaborationManager getCollaborationManager()
	{
		return collaborationManager;
	}

	public Profiler getProfiler()
	{
		return profiler;
	}

	/**
	 * True once the server's app state has arrived.
	 */
	public boolean isStateInitialized()
	{
		return state.getStateManager().isInitialized();
	}
}
