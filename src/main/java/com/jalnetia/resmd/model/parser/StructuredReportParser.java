package com.jalnetia.resmd.model.parser;

import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.TextReport;
import com.jalnetia.resmd.model.URLReport;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class StructuredReportParser
{

	/**
	 * Parses the structured reports and returns a list of Report objects.
	 * 
	 * @param is
	 *            The stream of structured report XML to parse.
	 * @return A List of Report objects. May be an empty list.
	 * @throws ParserException
	 *             if the XML cannot be read or parsed.
	 */
	public List<Report> parse(final InputStream is) throws ParserException
	{
		final SAXBuilder builder = new SAXBuilder();
		// Every external DTD or entity resolves to an empty source. Parsing never fetches
		// anything, and documents that declare a DTD still parse.
		builder.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(final String publicId,
					final String systemId)
			{
				// External DTDs and entities are not loaded.
				return new InputSource(new StringReader(""));
			}
		});
		Document document;

		try
		{
			document = builder.build(is);
		}
		catch (final JDOMException e)
		{
			throw new ParserException(e);
		}
		catch (final IOException e)
		{
			throw new ParserException(e);
		}

		final Element root = document.getRootElement();
		// A root other than StructuredReports gives an empty list, not an exception.
		final ArrayList<Report> structuredReportList = new ArrayList<Report>(5);

		if (root.getName().equals("StructuredReports"))
		{
			// Found the structured report.
			parseStructuredReports(root, structuredReportList);
		}

		return structuredReportList;
	}

	/**
	 * Parses the StructuredReports elements.
	 * 
	 * @param structuredReports
	 *            A StructuredReports element to parse for StructuredReport
	 *            elements.
	 * @param structuredReportList
	 *            The list to which parsed StructuredReport elements will be
	 *            added as Report objects.
	 */
	private void parseStructuredReports(final Element structuredReports,
			final List<Report> structuredReportList)
	{
		assert structuredReports.getName().equals("StructuredReports");

		for (final Element report : (List<Element>) structuredReports
				.getChildren("StructuredReport"))
		{

			parseStructuredReport(report, structuredReportList);
		}
	}

	/**
	 * Parses the StructuredReport elements.
	 * 
	 * @param structuredReport
	 *            A StructuredReport element to parse for a ContentSequence
	 *            element.
	 * @param structuredReportList
	 *            The list to which parsed StructuredReport ContentSequence
	 *            elements will be added as Report objects.
	 */
	private void parseStructuredReport(final Element structuredReport,
			final List<Report> structuredReportList)
	{

		Report report = null;

		// When both are present, ContentSequence wins over ReportURL. An element with neither adds
		// no report.
		if (structuredReport.getChild("ContentSequence") != null)
		{
			final StringBuilder content = new StringBuilder();
			parseContentSequence(
					structuredReport.getChild("ContentSequence"), content);
			// CRLF line ends become plain LF, so "a\r\nb" becomes "a\nb".
			report = new TextReport(content.toString().replace("\r\n", "\n"));
		}

		else if (structuredReport.getChild("ReportURL") != null)
		{
			final String urlString = structuredReport
					.getChildText("ReportURL");

			try
			{
				final URL url = new URL(urlString);
				report = new URLReport(url);
			}
			catch (final MalformedURLException e)
			{
				// Invalid URL, so it cannot be parsed or displayed.
			}
		}

		if (report != null)
		{
			// Set the report attributes.
			report.setSeriesInstanceUID(structuredReport
					.getChildText("SeriesInstanceUID"));
			report.setStudyInstanceUID(structuredReport
					.getChildText("StudyInstanceUID"));
			// A missing or non-numeric Priority throws NumberFormatException out of parse. It is
			// not wrapped in ParserException, and the reports parsed so far are not returned.
			report.setPriority(Integer.parseInt(structuredReport
					.getChildText("Priority")));

			structuredReportList.add(report);
		}
	}

	/**
	 * Parses the ContentSequence elements.
	 * 
	 * @param contentSequence
	 *            A ContentSequence element to parse for ContentSequenceEntry
	 *            elements.
	 * @param content
	 *            The buffer to which the parse text results are appended.
	 */
	private void parseContentSequence(final Element contentSequence,
			final StringBuilder content)
	{
		assert contentSequence.getName().equals("ContentSequence");

		// Depth-first walk: each entry's heading and value are appended before its nested
		// sequences, so the text follows document order.
		for (final Element entry : (List<Element>) contentSequence
				.getChildren("ContentSequenceEntry"))
		{

			content.append(parseCodeMeaning(entry));

			content.append(parseValue(entry));

			for (final Element childContentSequence : (List<Element>) entry
					.getChildren("ContentSequence"))
			{
				parseContentSequence(childContentSequence, content);
			}
		}
	}

	/**
	 * Parses the CodeMeaning element from a ContentSequenceEntry.
	 * 
	 * @return The CodeMeaning strings as a formatted section.
	 */
	private String parseCodeMeaning(final Element contentSequenceEntry)
	{
		final String valueType = contentSequenceEntry.getChildText("ValueType");
		final String codeMeaning = contentSequenceEntry
				.getChildText("CodeMeaning");

		// A heading appears only for CONTAINER or TEXT entries with a non-empty CodeMeaning. For
		// example, "Findings" becomes "\n\nFindings\n".
		return (("CONTAINER".equals(valueType) || "TEXT".equals(valueType))
				&& codeMeaning != null && codeMeaning.length() > 0) ? String
				.format("\n\n%s\n", codeMeaning) : "";
	}

	/**
	 * Loads the first occurrence of the child element with the specified name.
	 * 
	 * @param element
	 *            The element to search under for the child element.
	 * @param path
	 *            A relative path where / is the path separator.
	 */
	private static Element getChild(Element element, final String path)
	{
		// "Image/SopInstanceUid" walks two levels and takes the first match at each. It returns
		// null as soon as a step is missing.
		final String[] children = path.split("/");

		for (final String child : children)
		{
			element = element.getChild(child);

			if (element == null)
			{
				break;
			}
		}

		return element;
	}

	/**
	 * Loads the text value of the first occurrence of the child element with
	 * the specified name.
	 * 
	 * @param element
	 *            The element to search under for the child element.
	 * @param path
	 *            A relative path where / is the path separator.
	 */
	private static String getChildText(final Element element, final String path)
	{
		final Element child = getChild(element, path);
		return (child == null) ? null : child.getText();
	}

	/**
	 * Parses the Value element from a ContentSequenceEntry.
	 * 
	 * @return The value strings as a formatted section.
	 */
	private String parseValue(final Element contentSequenceEntry)
	{
		final Element value = contentSequenceEntry.getChild("Value");

		if (value != null)
		{
			final String valueType = contentSequenceEntry
					.getChildText("ValueType");

			if ("TEXT".equals(valueType))
			{
				// This is JDOM's single-level Element.getChildText, not the static path helper
				// of this class.
				final String childText = value.getChildText("Text");
				if (childText != null)
					return childText;
			}
			else if ("IMAGE".equals(valueType))
			{
				final String sopInstanceUid = getChildText(value,
						"Image/SopInstanceUid");
				if (sopInstanceUid != null)
					return String.format("Image: %s", sopInstanceUid);
			}
			else if ("NUM".equals(valueType))
			{
				final String numValue = getChildText(value,
						"NumericMeasurement/Value");
				final String numUnits = getChildText(value,
						"NumericMeasurement/Units");

				// NUM gives text like "12.5 mm" only when both value and units exist. Otherwise it
				// falls through to an empty string.
				if (numValue != null && numUnits != null)
					return String.format("%s %s", numValue, numUnits);
			}
		}

		return "";
	}
}
