package calrinor.event;

/**
 * The arguments of an event that carries no data. One shared instance serves every such event.
 */
public final class EmptyArgs implements EventArgs
{
	private static final EmptyArgs INSTANCE = new EmptyArgs();

	private EmptyArgs()
	{
	}

	/**
	 * Gets the shared instance.
	 */
	public static EmptyArgs getInstance()
	{
		return INSTANCE;
	}
}
