/*
 * Merges runs of TranslateImage commands after the base filter has run. The first translate for a
 * path is kept. Each later translate on the same path copies its FinalX and FinalY into the kept
 * command and is replaced in the list by NullCommand. A translate on a different path becomes the
 * new kept command.
 */
package com.jalnetia.resmd;

import java.util.List;

import org.jdom.Element;

import calrinor.util.DefaultCommandFilter;
import calrinor.xml.XmlUtility;

/**
 * Implementation of DefaultCommandFilter that avoids being swamped by TranslateImage 
 * commands from Android
 * 
 *
 */
public class ResMDCommandFilter  extends DefaultCommandFilter {

	@Override
	public void filterCommands(List<Element> commands) {
		super.filterCommands(commands);
				
		Element currentTranslateCommand = null;

		for (int i = 0; i < commands.size(); i++) {
			Element command = commands.get(i);
			
			// Slots that are already NullCommand, whether set by the base filter or by this loop,
			// are skipped.
			if (command == NullCommand)
				continue;
			
			String commandType = XmlUtility.getText(command, "/Type");
			
			if ("TranslateImage".equals(commandType)) {								
				if (currentTranslateCommand == null) {
					currentTranslateCommand = command;
				}
				else {
					String eventPath = XmlUtility.getText(command, "/Path");
					
					// Commands of other types in between do not reset the kept command; for
					// example, translate on A, zoom, translate on A merges both translates into
					// the first.
					if (!eventPath.equals(XmlUtility.getText(currentTranslateCommand, "/Path"))) {
						currentTranslateCommand = command;
					}
					else {
						XmlUtility.setText(currentTranslateCommand, "/FinalX", XmlUtility.getText(command, "/FinalX"));
						XmlUtility.setText(currentTranslateCommand, "/FinalY", XmlUtility.getText(command, "/FinalY"));
						commands.set(i, NullCommand);
					}
				}
			}
		}
	}

}
