/*
 * Extends the client Framework with helpers for building XML command payloads, reading app state
 * and exposing parts of the web client. Commands go onto the web client's queue. State reads
 * acquire an XmlStateLock, take a subtree, release the lock, and then format the subtree outside
 * it. getUriString builds an image fetch URI from the session URI's scheme, host and port plus
 * encoded study, repository and series query parameters.
 */
package com.jalnetia.resmd;

import com.jalnetia.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.jdom.Element;

import calrinor.client.Framework;
import calrinor.event.EventHandler;
import calrinor.util.UiDispatcher;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateLock;
import calrinor.xml.XmlUtility;

/**
 * Adds convenience methods on top of the normal Framework
 */
public class ResMDFramework extends Framework {

	public ResMDFramework() {
		super();
	}

	public ResMDFramework(UiDispatcher uiDispatcher, CookieStore cookieStore) {
		super(uiDispatcher, cookieStore);
	}

	public ResMDFramework(UiDispatcher uiDispatcher) {
		super(uiDispatcher);
	}

	private static final String TAG = "ResMDFramework";
	
	/**
	 * Load a pane with the contents of a volume.
	 * @param volumeName - The volume to load
	 * @param startSlice - The first slice to load (0 based)
	 * @param endSlice - The last slice to load
	 */
	public void queueLoadVolumeCommand(String volumeName, int startSlice, int endSlice) {
		
		// The outer element is also named Parameters. It holds flat child values and a nested
		// Parameters list of Name/Value pairs that carry the same volume name and slice bounds;
		// for example, volume "V" with slices 0 to 9 yields StartSlice 0, EndSlice 9, and pairs
		// startSlice=0 and endSlice=9.
		Element paramCollection = new Element("Parameters");
		paramCollection.addContent(new Element("Identifier").addContent(""));
		paramCollection.addContent(new Element("Position").addContent("0"));
		paramCollection.addContent(new Element("VolumeName").addContent(volumeName));
		// Concatenating with "" turns the int into its decimal text.
		paramCollection.addContent(new Element("StartSlice").addContent("" + startSlice));
		paramCollection.addContent(new Element("EndSlice").addContent("" + endSlice));
		
		Element parameters = new Element("Parameters");		
		paramCollection.addContent(parameters);
		
		addLoadParameter(parameters, "volumeName", volumeName);
		addLoadParameter(parameters, "startSlice", "" + startSlice);
		addLoadParameter(parameters, "endSlice", "" + endSlice);
		
		
		Log.d(TAG, "queueLoadVolumeCommand: " + XmlUtility.format(paramCollection));
		// The outer element is queued under the command name LoadDataset.
		getWebClient().queueCommand("LoadDataset", paramCollection);
		
	}
	
	/**
	 * Appends a Parameter element with the given Name and Value children
	 */
	private void addLoadParameter(Element parameters, String name, String value) {
		
		Element parameter = new Element("Parameter");
		parameter.addContent(new Element("Name").addContent(name));
		parameter.addContent(new Element("Value").addContent(value));		
		parameters.addContent(parameter);				
	}

	/**
	 * Logs appstate at path to the logcat
	 * @param tag
	 * @param path
	 */
	public void logAppState(String tag, String path) {
		Log.d(tag, "Logging appstate path " + path);		
		// TODO: Make this a debug flag?
		XmlStateLock lock = getState().acquireLock();		
		Element root = lock.getTree(path, false);
		// The lock is released right after the subtree is taken, so formatting and logging happen
		// without holding it.
		lock.release();
		String appState = XmlUtility.format(root);
		StringReader strReader = new StringReader(appState);
		BufferedReader reader = new BufferedReader(strReader);
		String line = null;		
		try {
			// The formatted XML is logged one line at a time, so each line becomes a separate log
			// entry.
			while (true) {				
				line = reader.readLine();
				if (line == null) {
					break;
				} else {
					Log.d(tag, line);
				}
			}
		} catch (IOException e) {
		}
	}
	
	/**
	 * Gets appstate at path as text
	 * @param path
	 * @return
	 */
	public String getAppStateAsText(String path) {
		XmlStateLock lock = getState().acquireLock();
		Element root = lock.getTree(path, false);
		lock.release();
		// As in logAppState, the tree is taken under the lock and formatted after the lock is
		// released.
		return XmlUtility.format(root);
	}
	
	/**
	 * Sends a command to the server
	 */
	public void sendCommand(String commandName, Map<String, Object> parameters) {		
		getWebClient().queueCommand(commandName, parameters);
	}
	
	public void sendCommand(String commandName, Element params) {		
		getWebClient().queueCommand(commandName, params);
	}
	
	/**
	 * Gets the URI string needed to fetch an image from the server
	 * @param studyInstanceUid
	 * @param seriesInstanceUid
	 * @param repository
	 * @return
	 */
    public String getUriString(String studyInstanceUid, String seriesInstanceUid, String repository) {            
            String uriString = "";
            try {
                    String scheme;
                    String authority;
                    String path;
                    String query;
                    String fragment;

                    List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>(2);
                            
                    parameters.add(new BasicNameValuePair("StudyInstanceUID", studyInstanceUid));
                    // The query keeps insertion order, so the pairs appear as StudyInstanceUID,
                    // then DicomRepository, then SeriesInstanceUID.
                    parameters.add(new BasicNameValuePair("DicomRepository", repository));
                    parameters.add(new BasicNameValuePair("SeriesInstanceUID", seriesInstanceUid));

                    URI sessionURI = getWebClient().getSessionURI();
                    scheme = sessionURI.getScheme();
                    // Only the host is used as the authority. The port is passed on its own, and
                    // java.net.URI returns -1 for it when the session URI has no explicit port.
                    authority = sessionURI.getHost();
                    int portNumber = sessionURI.getPort();
                    path = "/calrinor/dicom/data";
                    // Encodes the pairs as form-style key=value text joined by &, for example
                    // StudyInstanceUID=1.2&DicomRepository=R&SeriesInstanceUID=3.4.
                    query = URLEncodedUtils.format(parameters, "UTF-8"); 
                    fragment = null;
                    
                    URI uri = URIUtils.createURI(scheme, authority, portNumber, path, query, fragment);
                    uriString = uri.toString();
                    
            } catch (URISyntaxException e) {
                    Log.e("ResMDFramework", "Bad URL", e);
            }
            // If the URI cannot be built, the error is logged and an empty string is returned, so
            // callers receive "" and not an exception.
            return uriString;

    }
	

	
	public CookieStore getCookieStore() {
		return getWebClient().getCookieStore();
	}
	
	public URI getSessionURI() {
		return getWebClient().getSessionURI();
	}
	
	/**
	 * The handler is registered on the state manager for changes below path; remove it with the
	 * same path and handler object.
	 */
	public void addChildChangedHandler(String path, EventHandler<ValueChangedEventArgs> handler) {
		getState().getStateManager().addChildChangedHandler(path, handler);
	}
	
	public void removeChildChangedHandler(String path, EventHandler<ValueChangedEventArgs> handler) {
		getState().getStateManager().removeChildChangedHandler(path, handler);
	}
	
	/**
	 * Returns a lock that is already held; the caller must release it, as getAppStateAsText does.
	 */
	public XmlStateLock aquireLockForAppState() {
		return getState().acquireLock();
	}



}
