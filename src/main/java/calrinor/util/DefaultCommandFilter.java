package calrinor.util;

import java.util.List;

import org.jdom.Element;

/**
 * Filters the outgoing command queue just before it is sent. Each command is an element with a
 * Type child holding the command name and one child per parameter. A filter drops a command by
 * replacing it with {@link #NullCommand}; the sender skips those.
 */
public class DefaultCommandFilter
{
	/**
	 * Marks a dropped command. Compared by identity.
	 */
	public static final Element NullCommand = new Element("NullCommand");

	/**
	 * Drops a mouse move that is directly followed by another move of the same view with the same
	 * buttons held: the server only needs the latest position of a drag.
	 */
	public void filterCommands(List<Element> commands)
	{
		Element previous = null;
		int previousIndex = -1;
		for (int i = 0; i < commands.size(); i++)
		{
			Element command = commands.get(i);
			if (command == NullCommand)
			{
				continue;
			}
			if (previous != null && isMouseMove(previous) && isMouseMove(command)
					&& StringUtil.equal(previous.getChildText("Path"), command.getChildText("Path"))
					&& StringUtil.equal(previous.getChildText("Buttons"), command.getChildText("Buttons")))
			{
				commands.set(previousIndex, NullCommand);
			}
			previous = command;
			previousIndex = i;
		}
	}

	private static boolean isMouseMove(Element command)
	{
		return "InputEvent".equals(command.getChildText("Type")) && "MouseMove".equals(command.getChildText("EventType"));
	}
}
