/*
 * Stand-in for the imaging server's help pages: product information (the About page), the
 * intended-use text and the user guide, served when the stand-in supports regulatory queries, and the
 * ambient light test pages, served when it supports the light test. Computed from stubs/data and the
 * request. Product information, not patient data: no login needed, as the WebViews show these pages.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

final class HelpPages
{
	static void register(final StandInServer server, HttpServer http)
	{
		http.createContext("/calrinor/", exchange -> {
			// /calrinor/<urlPathName>/<page>/<platform>
			String[] parts = exchange.getRequestURI().getPath().split("/");
			String page = parts.length == 5 ? parts[3] : "";
			boolean regulatory = server.supportsRegulatoryQueries && parts.length == 5 && parts[4].equals("android");
			Properties settings = DataSet.of(server).settings;
			String release = settings.getProperty("releaseVersion", "");
			if (regulatory && page.equals("productinfo"))
			{
				html(exchange, "<html><body><h1>Imaging server</h1><p>Release " + release + ", protocol "
						+ settings.getProperty("protocol", "") + "</p><p>Application path " + parts[2]
						+ "</p></body></html>");
			}
			else if (regulatory && page.equals("ifu"))
			{
				StandInServer.send(exchange, 200, "text/plain; charset=UTF-8", ("Instructions for use, release "
						+ release + ". This app shows images and reports of the imaging server for review. "
						+ "It is not intended for primary diagnosis.").getBytes(StandardCharsets.UTF_8));
			}
			else if (regulatory && page.equals("userguide"))
			{
				String version = query(exchange).get("version");
				StandInServer.send(exchange, 200, "application/pdf",
						pdf("User Guide, release " + (version != null ? version : release)));
			}
			else if (server.supportsLightTest && page.equals("lighttest") && parts[4].equals("all"))
			{
				lightTest(exchange, query(exchange));
			}
			else
			{
				StandInServer.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	/**
	 * A page of the ambient light test at the size asked: "dark" shows patches a few grey levels
	 * above black, "light" a few below white, each marked with its step, so the user sees how many are
	 * told apart under the room's light; "instructions" says so.
	 */
	private static void lightTest(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		String type = query.get("type");
		int width;
		int height;
		try
		{
			width = Integer.parseInt(query.get("width"));
			height = Integer.parseInt(query.get("height"));
		}
		catch (NumberFormatException e)
		{
			StandInServer.send(exchange, 400, "text/plain", "width and height needed".getBytes(StandardCharsets.UTF_8));
			return;
		}
		StringBuilder body = new StringBuilder();
		if ("instructions".equals(type))
		{
			body.append("<p>Swipe to the next pages. Count the numbered patches you can tell from the background."
					+ " If you cannot see all of them, lower the room light or raise the screen brightness.</p>");
		}
		else if ("dark".equals(type) || "light".equals(type))
		{
			boolean dark = "dark".equals(type);
			int size = Math.max(1, Math.min(width, height) / 4);
			body.append("<div style=\"background:").append(dark ? "#000" : "#fff")
					.append(";width:").append(width).append("px;height:").append(height).append("px\">");
			for (int step = 1; step <= 8; step++)
			{
				int grey = dark ? step * 2 : 255 - step * 2;
				String colour = String.format("#%02x%02x%02x", grey, grey, grey);
				body.append("<div style=\"float:left;margin:4px;width:").append(size).append("px;height:").append(size)
						.append("px;background:").append(colour).append(";color:").append(dark ? "#444" : "#bbb")
						.append("\">").append(step).append("</div>");
			}
			body.append("</div>");
		}
		else
		{
			StandInServer.send(exchange, 400, "text/plain", "unknown type".getBytes(StandardCharsets.UTF_8));
			return;
		}
		html(exchange, "<html><body style=\"margin:0\">" + body + "</body></html>");
	}

	private static void html(HttpExchange exchange, String page) throws IOException
	{
		StandInServer.send(exchange, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(HttpExchange exchange)
	{
		return DataSet.parseQuery(exchange.getRequestURI().getRawQuery());
	}

	/** A one-page PDF showing the line of text. */
	static byte[] pdf(String text)
	{
		String escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
		String content = "BT /F1 18 Tf 72 720 Td (" + escaped + ") Tj ET";
		String[] objects = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
			"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
			"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++)
		{
			xref.append(String.format("%010d 00000 n \n", out.length()));
			out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = out.length();
		out.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return out.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
