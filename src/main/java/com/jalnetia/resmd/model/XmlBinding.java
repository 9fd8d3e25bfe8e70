package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.JDomDriver;

import java.io.InputStream;

/**
 * The XStream set-up shared by the model types read from server answers and preferences: the
 * annotations of the given types, only those types allowed, unknown elements ignored.
 */
final class XmlBinding {

	private XmlBinding() {
	}

	static XStream create(Class<?>... types) {
		XStream xstream = new XStream(new JDomDriver());
		xstream.processAnnotations(types);
		xstream.allowTypes(types);
		xstream.ignoreUnknownElements();
		return xstream;
	}

	static <T> T read(Class<T> rootType, InputStream input, Class<?>... types) {
		return rootType.cast(create(types).fromXML(input));
	}
}
