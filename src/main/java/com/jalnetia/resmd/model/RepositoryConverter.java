/*
 * Converts a Repository to and from an XStream element: the element text holds the name and the
 * enabled attribute holds the flag. canConvert accepts only the exact Repository class, not
 * subclasses.
 */
package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class RepositoryConverter implements Converter {
	
	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String enabledAttibute = reader.getAttribute("enabled");
		String name = reader.getValue();
		
		boolean enabled;
		
		// A missing or empty attribute counts as enabled. Any other value is true only when it
		// reads true, ignoring case, so for example yes gives false.
		if (enabledAttibute != null && enabledAttibute.length() != 0) {
			enabled = Boolean.valueOf(enabledAttibute);
		} else {
			enabled = true;
		}
		
		return new Repository(name, enabled);
	}
	
	@Override
	public boolean canConvert(Class clazz) {
		return clazz.equals(Repository.class);
	}

	@Override
	public void marshal(Object object, HierarchicalStreamWriter writer, MarshallingContext context) {
		Repository repository = (Repository) object;
		
		writer.addAttribute("enabled", Boolean.toString(repository.isEnabled()));
		writer.setValue(repository.getName());
	}

}
