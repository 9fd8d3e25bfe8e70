/*
 * Stand-in for the imaging server's HTTP data side: versions and configuration, repositories,
 * study, series, key-object and report queries, thumbnails and documents, computed from stubs/data.
 * Paths and answers follow the app's ServerConnection and WorklistDataSource: every answer but
 * the version and the demo server list needs a login (basic authentication or the session cookie).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

final class DataService implements HttpHandler
{
	private static final String XML = "text/xml; charset=utf-8";

	private final StandInServer server;

	private DataService(StandInServer server)
	{
		this.server = server;
	}

	static void register(StandInServer server, HttpServer http)
	{
		DataService service = new DataService(server);
		http.createContext("/calrinor/version", service);
		http.createContext("/calrinor/imageviewer/studybrowserconfiguration", service);
		http.createContext("/calrinor/imageviewer/licensedfeatures", service);
		http.createContext("/calrinor/dicom/", service);
		http.createContext("/calrinor/demo/servers", service);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = DataSet.parseQuery(exchange.getRequestURI().getRawQuery());
			DataSet data = DataSet.of(server);
			if (!"GET".equals(exchange.getRequestMethod()))
			{
				StandInServer.send(exchange, 405, "text/plain", new byte[0]);
			}
			else if (path.equals("/calrinor/version"))
			{
				xml(exchange, version(data));
			}
			else if (path.equals("/calrinor/demo/servers"))
			{
				xml(exchange, demoServers(exchange, data));
			}
			else if (server.authenticate(exchange) != null)
			{
				answer(exchange, path, query, data);
			}
		}
		catch (RuntimeException e)
		{
			StandInServer.send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void answer(HttpExchange exchange, String path, Map<String, String> query, DataSet data) throws IOException
	{
		DataSet.Study study = data.study(query.get("StudyInstanceUID"));
		String name = path.substring(path.lastIndexOf('/') + 1);
		StringBuilder out = new StringBuilder();
		if (name.equals("studybrowserconfiguration"))
		{
			configuration(out, data);
		}
		else if (name.equals("licensedfeatures"))
		{
			out.append("<LicensedFeatures>");
			element(out, "CollaborationAllowed", data.settings.getProperty("collaborationAllowed", "false"));
			out.append("</LicensedFeatures>");
		}
		else if (name.equals("repositories"))
		{
			out.append("<RepositoryList>");
			for (String repository : data.repositories())
			{
				element(out, "Repository", repository);
			}
			out.append("</RepositoryList>");
		}
		else if (name.equals("studies"))
		{
			DataSet.QueryResult result = data.query(query);
			out.append("<Studies truncated=\"").append(result.truncated).append("\">");
			for (DataSet.Study match : result.studies)
			{
				study(out, match);
				out.append("</Study>");
			}
			out.append("</Studies>");
		}
		else if (study == null)
		{
			StandInServer.send(exchange, 404, "text/plain", "No such study".getBytes(StandardCharsets.UTF_8));
			return;
		}
		else if (name.equals("series"))
		{
			seriesList(out, study);
		}
		else if (name.equals("keyobjects"))
		{
			keyObjects(out, study);
		}
		else if (name.equals("pdfinstances") || name.equals("textreports") || name.equals("structuredreports"))
		{
			reports(exchange, out, study, name);
		}
		else
		{
			file(exchange, name, query, study);
			return;
		}
		xml(exchange, out);
	}

	/** Documents, report pages and thumbnails. */
	private void file(HttpExchange exchange, String name, Map<String, String> query, DataSet.Study study) throws IOException
	{
		if (name.equals("thumbnail"))
		{
			DataSet.Series series = study.findSeries(query.get("SeriesInstanceUID"));
			if (series != null && !series.volumes.isEmpty())
			{
				int size = query.containsKey("size") ? Integer.parseInt(query.get("size")) : 64;
				DataSet.Volume volume = series.volumes.get(0);
				StandInServer.send(exchange, 200, "image/png", DataSet.png(DataSet.render(volume, volume.depth / 2, size, size)));
				return;
			}
		}
		for (DataSet.Report report : study.reports)
		{
			if (report.sopInstanceUid.equals(query.get("SOPInstanceUID")))
			{
				if (name.equals("document") && report.kind.equals("PDF"))
				{
					StandInServer.send(exchange, 200, "application/pdf", Files.readAllBytes(report.file.toPath()));
					return;
				}
				if (name.equals("reportpage") && !report.kind.equals("PDF"))
				{
					StringBuilder page = new StringBuilder("<html><body><pre>");
					escape(page, report.text());
					StandInServer.send(exchange, 200, "text/html; charset=utf-8",
							page.append("</pre></body></html>").toString().getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
		}
		StandInServer.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	private StringBuilder version(DataSet data)
	{
		StringBuilder out = new StringBuilder("<Version>");
		// The client tells the server's offers by its protocol level: the light test from 2.1, the
		// hosted regulatory pages from 2.2. So regulatory queries are offered only with the light test.
		String protocol = !server.supportsLightTest ? "2.0" : !server.supportsRegulatoryQueries ? "2.1" : data.settings.getProperty("protocol");
		element(out, "Protocol", protocol);
		element(out, "ReleaseVersion", data.settings.getProperty("releaseVersion"));
		element(out, "LegacySoftwareVersion", data.settings.getProperty("legacySoftwareVersion"));
		return out.append("</Version>");
	}

	/** The search defaults, the modalities of the image series in the data and the inactivity timers. */
	private void configuration(StringBuilder out, DataSet data)
	{
		out.append("<StudyBrowserConfiguration><SearchCriteriaDefaults>");
		element(out, "AllowUnboundedSearch", data.settings.getProperty("allowUnboundedSearch", "true"));
		element(out, "WarnOnUnboundedSearch", data.settings.getProperty("warnOnUnboundedSearch", "true"));
		out.append("</SearchCriteriaDefaults><SupportedModalities>");
		java.util.Set<String> modalities = new java.util.TreeSet<String>();
		for (DataSet.Study study : data.studies.values())
		{
			for (DataSet.Series series : study.series)
			{
				modalities.add(series.get("Modality"));
			}
		}
		for (String modality : modalities)
		{
			element(out, "Modality", modality);
		}
		out.append("</SupportedModalities><InactivityTimers>");
		element(out, "LogoutTimer", data.settings.getProperty("logoutTimerMinutes", "10"));
		out.append("</InactivityTimers></StudyBrowserConfiguration>");
	}

	/** Each demo server points back at this stand-in, with the credentials of the user it names. */
	private StringBuilder demoServers(HttpExchange exchange, DataSet data)
	{
		StringBuilder out = new StringBuilder("<DemoServerList>");
		for (String key : data.settings.stringPropertyNames())
		{
			if (key.startsWith("demo."))
			{
				String user = data.settings.getProperty(key);
				out.append("<DemoServer>");
				element(out, "Name", key.substring(5));
				element(out, "Address", "127.0.0.1:" + server.getPort());
				element(out, "SecureConnection", "false");
				element(out, "DemoUsername", user);
				element(out, "DemoPassword", server.users.get(user));
				out.append("</DemoServer>");
			}
		}
		return out.append("</DemoServerList>");
	}

	/** Opens a Study element with the study attributes; the caller closes it. */
	private static void study(StringBuilder out, DataSet.Study study)
	{
		out.append("<Study>");
		for (Map.Entry<String, String> attribute : study.attributes.entrySet())
		{
			element(out, attribute.getKey(), attribute.getValue());
		}
		StringBuilder modalities = new StringBuilder();
		for (String modality : study.modalities())
		{
			modalities.append(modalities.length() > 0 ? "\\" : "").append(modality);
		}
		element(out, "ModalitiesInStudy", modalities.toString());
		element(out, "NumberOfStudyRelatedSeries", String.valueOf(study.allSeries().size()));
		element(out, "NumberOfStudyRelatedInstances", String.valueOf(study.instanceCount()));
	}

	private static void seriesList(StringBuilder out, DataSet.Study study) throws IOException
	{
		out.append("<SeriesList>");
		for (DataSet.Series series : study.allSeries())
		{
			out.append("<Series>");
			for (Map.Entry<String, String> attribute : series.attributes.entrySet())
			{
				element(out, attribute.getKey(), attribute.getValue());
			}
			element(out, "NumberOfSeriesRelatedInstances", String.valueOf(series.instanceCount()));
			out.append("<Volumes>");
			for (DataSet.Volume volume : series.volumes)
			{
				out.append("<Volume>");
				element(out, "Name", volume.name);
				element(out, "Ordinal", String.valueOf(volume.ordinal));
				element(out, "Width", String.valueOf(volume.width));
				element(out, "Height", String.valueOf(volume.height));
				element(out, "Depth", String.valueOf(volume.depth));
				element(out, "IsMultiframe", String.valueOf(volume.isMultiframe()));
				element(out, "IsSubset", "false");
				element(out, "SubsetStart", "0");
				element(out, "SubsetEnd", String.valueOf(volume.depth - 1));
				element(out, "SourceVolume", volume.name);
				element(out, "Thumbnail", DataSet.hexThumbnail(volume, 48));
				out.append("</Volume>");
			}
			out.append("</Volumes></Series>");
		}
		out.append("</SeriesList>");
	}

	private static void keyObjects(StringBuilder out, DataSet.Study study)
	{
		out.append("<KeyObjects>");
		for (DataSet.KeyObject keyObject : study.keyObjects)
		{
			out.append("<KeyObject>");
			element(out, "SeriesInstanceUID", keyObject.series.uid());
			element(out, "SOPInstanceUID", keyObject.sopInstanceUid);
			out.append("<ReferencedInstances>");
			for (String[] reference : keyObject.references)
			{
				out.append("<ReferencedInstance>");
				element(out, "SeriesInstanceUID", reference[0]);
				element(out, "SOPInstanceUID", reference[1]);
				out.append("</ReferencedInstance>");
			}
			out.append("</ReferencedInstances></KeyObject>");
		}
		out.append("</KeyObjects>");
	}

	/** PDF instances, text reports, or structured reports (content, or the URL of a report page). */
	private static void reports(HttpExchange exchange, StringBuilder out, DataSet.Study study, String name) throws IOException
	{
		String root = name.equals("pdfinstances") ? "Instances" : name.equals("textreports") ? "TextReports" : "StructuredReports";
		out.append('<').append(root).append('>');
		int priority = 0;
		for (DataSet.Report report : study.reports)
		{
			boolean structured = report.kind.equals("SR") || report.kind.equals("URL");
			if (name.equals("pdfinstances") && report.kind.equals("PDF"))
			{
				out.append("<Instance>");
				reportAttributes(out, report);
				out.append("</Instance>");
			}
			else if (name.equals("textreports") && report.kind.equals("TEXT"))
			{
				out.append("<TextReport>");
				reportAttributes(out, report);
				element(out, "ReportContent", report.text());
				out.append("</TextReport>");
			}
			else if (name.equals("structuredreports") && structured)
			{
				out.append("<StructuredReport>");
				element(out, "SeriesInstanceUID", report.seriesUid);
				element(out, "StudyInstanceUID", study.uid());
				element(out, "Priority", String.valueOf(++priority));
				if (report.kind.equals("SR"))
				{
					out.append(report.text().trim());
				}
				else
				{
					String host = exchange.getRequestHeaders().getFirst("Host");
					element(out, "ReportURL", "http://" + host + "/calrinor/dicom/reportpage?StudyInstanceUID=" + study.uid()
							+ "&SOPInstanceUID=" + report.sopInstanceUid);
				}
				out.append("</StructuredReport>");
			}
		}
		out.append("</").append(root).append('>');
	}

	private static void reportAttributes(StringBuilder out, DataSet.Report report)
	{
		element(out, "SeriesInstanceUID", report.seriesUid);
		element(out, "SOPInstanceUID", report.sopInstanceUid);
		element(out, "SeriesDate", report.seriesDate);
		element(out, "SeriesTime", report.seriesTime);
		element(out, "Modality", report.series == null ? "OT" : report.series.get("Modality"));
	}

	private static void element(StringBuilder out, String name, String value)
	{
		out.append('<').append(name).append('>');
		escape(out, value == null ? "" : value);
		out.append("</").append(name).append('>');
	}

	private static void escape(StringBuilder out, String text)
	{
		for (char c : text.toCharArray())
		{
			out.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : String.valueOf(c));
		}
	}

	private static void xml(HttpExchange exchange, StringBuilder body) throws IOException
	{
		StandInServer.send(exchange, 200, XML, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
	}
}
