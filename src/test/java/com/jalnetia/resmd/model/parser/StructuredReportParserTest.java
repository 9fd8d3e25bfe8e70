/*
 * Feeds hand-built XML to StructuredReportParser and checks two report forms and one failure. A
 * report with a nested ContentSequence becomes one TextReport whose text flattens every entry. A
 * report with a ReportURL becomes a URLReport. A truncated document raises ParserException.
 */
package com.jalnetia.resmd.model.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.TextReport;
import com.jalnetia.resmd.model.URLReport;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

public class StructuredReportParserTest {

	/**
	 * The parser reads a byte stream, so the text is encoded as UTF-8 first.
	 */
	private static ByteArrayInputStream xml(String text) throws Exception {
		return new ByteArrayInputStream(text.getBytes("UTF-8"));
	}

	/**
	 * The value is raw XML placed inside Value, so each entry type can carry its own child
	 * elements.
	 */
	private static String entry(String type, String meaning, String value) {
		return "<ContentSequenceEntry><ValueType>" + type + "</ValueType><CodeMeaning>" + meaning
				+ "</CodeMeaning><Value>" + value + "</Value></ContentSequenceEntry>";
	}

	@Test
	public void readsTextUrlNumAndImageEntries() throws Exception {
		String document = "<StructuredReports>"
				+ "<StructuredReport><SeriesInstanceUID>9.1</SeriesInstanceUID><StudyInstanceUID>9</StudyInstanceUID>"
				+ "<Priority>2</Priority><ContentSequence>"
				+ "<ContentSequenceEntry><ValueType>CONTAINER</ValueType><CodeMeaning>Findings</CodeMeaning><ContentSequence>"
				+ entry("TEXT", "Impression", "<Text>Normal\r\nstudy</Text>")
				+ entry("NUM", "Size", "<NumericMeasurement><Value>12.5</Value><Units>mm</Units></NumericMeasurement>")
				+ entry("IMAGE", "", "<Image><SopInstanceUid>9.1.7</SopInstanceUid></Image>")
				+ "</ContentSequence></ContentSequenceEntry></ContentSequence></StructuredReport>"
				+ "<StructuredReport><SeriesInstanceUID>9.2</SeriesInstanceUID><StudyInstanceUID>9</StudyInstanceUID>"
				+ "<Priority>1</Priority><ReportURL>http://127.0.0.1/report/9.2</ReportURL></StructuredReport>"
				+ "</StructuredReports>";

		// Reports come back in document order, not by Priority: the priority-2 report is first.
		List<Report> reports = new StructuredReportParser().parse(xml(document));

		assertEquals(2, reports.size());
		TextReport text = (TextReport) reports.get(0);
		// Expected flattening: the container's meaning comes after blank lines and the TEXT
		// meaning sits on its own line. The CRLF in the text becomes one newline, and NUM gives
		// value, space and units. IMAGE gives "Image: " and the SOP instance UID, with nothing
		// between the last three pieces.
		assertEquals("\n\nFindings\n\n\nImpression\nNormal\nstudy12.5 mmImage: 9.1.7", text.getReportContent());
		assertEquals("9.1", text.getSeriesInstanceUID());
		assertEquals("9", text.getStudyInstanceUID());
		URLReport url = (URLReport) reports.get(1);
		assertEquals("http://127.0.0.1/report/9.2", url.getReportURL().toExternalForm());
		assertEquals("9.2", url.getSeriesInstanceUID());
	}

	@Test
	public void badDocumentGivesParserException() throws Exception {
		try {
			// Two unclosed elements: the parser must turn the XML error into its own
			// ParserException.
			new StructuredReportParser().parse(xml("<StructuredReports><StructuredReport>"));
			fail("no exception");
		} catch (ParserException e) {
			// expected
		}
	}
}
