package calrinor.event;

/**
 * Handles one kind of event. The source is the object that raised the event.
 *
 * @param <T> the type of the event arguments.
 */
public interface EventHandler<T>
{
	/**
	 * Called when the event is raised.
	 * @param source the object that raised the event.
	 * @param args the event arguments.
	 */
	void invoke(Object source, T args);
}
