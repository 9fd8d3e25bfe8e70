package calrinor.util;

import android.os.Handler;
import android.os.Looper;

import calrinor.event.EventHandler;

/**
 * Raises events on the UI thread through the framework's dispatcher. A handler invoked from the UI
 * thread runs before invoke returns; from another thread it is posted to the UI thread. The
 * default dispatcher uses the main Looper; a Framework given a dispatcher installs it here.
 */
public final class UiDispatcherUtil
{
	/**
	 * Posts to the main Looper, or runs at once when already on it. A Handler is made per post, so
	 * a replaced main Looper (as between test runs) is always the one used.
	 */
	private static final UiDispatcher MAIN_LOOPER_DISPATCHER = new UiDispatcher()
	{
		@Override
		public void dispatch(Runnable action)
		{
			Looper main = Looper.getMainLooper();
			if (Looper.myLooper() == main)
			{
				action.run();
			}
			else
			{
				new Handler(main).post(action);
			}
		}
	};

	private static volatile UiDispatcher dispatcher = MAIN_LOOPER_DISPATCHER;

	private UiDispatcherUtil()
	{
	}

	/**
	 * Installs the dispatcher used from now on; null restores the main Looper dispatcher.
	 */
	public static void setDispatcher(UiDispatcher value)
	{
		dispatcher = value != null ? value : MAIN_LOOPER_DISPATCHER;
	}

	/**
	 * Runs the action on the UI thread.
	 */
	public static void dispatch(Runnable action)
	{
		dispatcher.dispatch(action);
	}

	/**
	 * Raises the event (a single handler or a {@link calrinor.event.MultiCastEventHandler}) on the
	 * UI thread.
	 */
	public static <A> void invoke(final EventHandler<A> handler, final Object source, final A args)
	{
		if (handler == null)
		{
			return;
		}
		dispatcher.dispatch(new Runnable()
		{
			@Override
			public void run()
			{
				handler.invoke(source, args);
			}
		});
	}
}
