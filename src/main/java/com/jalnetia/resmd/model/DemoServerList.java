package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.InputStream;
import java.util.List;

/**
 * The demo server list published at the configured demo URL:
 * 
 * <pre>
 * &lt;DemoServerList&gt;
 *   &lt;DemoServer&gt;&lt;Name&gt;..&lt;/Name&gt;&lt;Address&gt;host:port&lt;/Address&gt;&lt;SecureConnection&gt;false&lt;/SecureConnection&gt;
 *     &lt;DemoUsername&gt;..&lt;/DemoUsername&gt;&lt;DemoPassword&gt;..&lt;/DemoPassword&gt;&lt;/DemoServer&gt;
 * &lt;/DemoServerList&gt;
 * </pre>
 */
@XStreamAlias("DemoServerList")
public class DemoServerList {

	/**
	 * Null when the list is empty.
	 */
	@XStreamImplicit(itemFieldName = "DemoServer")
	public List<DemoServer> servers;

	/**
	 * Reads the list; a malformed one throws com.thoughtworks.xstream.XStreamException.
	 */
	public static DemoServerList fromXML(InputStream input) {
		return XmlBinding.read(DemoServerList.class, input, DemoServerList.class, DemoServer.class);
	}
}
