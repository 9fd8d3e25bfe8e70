package calrinor.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of handlers raised together. {@link #invoke(Object, Object)} calls every handler
 * synchronously on the caller's thread, in the order they were added. Handlers are matched by
 * instance; adding one twice registers it twice. A handler may add or remove handlers while the
 * event is being raised: the running dispatch goes on over the handlers present when it started.
 *
 * @param <H> the handler type.
 * @param <A> the type of the event arguments.
 */
public class MultiCastEventHandler<H extends EventHandler<A>, A> implements EventHandler<A>
{
	private final CopyOnWriteArrayList<H> handlers = new CopyOnWriteArrayList<H>();

	public void add(H handler)
	{
		if (handler != null)
		{
			handlers.add(handler);
		}
	}

	/**
	 * Removes one registration of the handler instance, if any.
	 */
	public void remove(H handler)
	{
		for (H h : handlers)
		{
			if (h == handler)
			{
				handlers.remove(h);
				return;
			}
		}
	}

	public int size()
	{
		return handlers.size();
	}

	@Override
	public void invoke(Object source, A args)
	{
		for (H handler : handlers)
		{
			handler.invoke(source, args);
		}
	}
}
