package calrinor.event;

/**
 * Marks a class as the arguments of an event.
 */
public interface EventArgs
{
}
