package calrinor.util;

/**
 * Runs actions on the UI thread.
 */
public interface UiDispatcher
{
	/**
	 * Runs the action on the UI thread: at once when called on it, otherwise as soon as the UI
	 * thread takes the action from its queue.
	 */
	void dispatch(Runnable action);
}
