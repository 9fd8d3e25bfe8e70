package com.jalnetia.resmd.model;

import android.content.Context;

import com.jalnetia.resmd.model.parser.ParserException;
import com.jalnetia.resmd.model.parser.StructuredReportParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Builds the requests to the imaging server and decodes its answers. Every answer is read
 * completely before a decode method returns, because HttpCallable closes the entity afterwards.
 * <p>
 * The server's paths, under {@link Server#getBaseURIString()}:
 * <ul>
 * <li>/calrinor/version: &lt;Version&gt; with Protocol, ReleaseVersion and LegacySoftwareVersion
 * (a legacy server leaves Protocol empty)</li>
 * <li>/calrinor/imageviewer/studybrowserconfiguration, /calrinor/imageviewer/licensedfeatures: the
 * documents {@link StudyBrowserConfiguration} and {@link LicensedFeaturesConfiguration} read</li>
 * <li>/calrinor/dicom/repositories: a {@link RepositoryList}</li>
 * <li>/calrinor/dicom/studies?&lt;DICOM keys&gt;: &lt;Studies truncated="false"&gt; of &lt;Study&gt;
 * elements whose children are named after the Study attributes</li>
 * <li>/calrinor/dicom/{series, keyobjects, pdfinstances, textreports, structuredreports,
 * document}?StudyInstanceUID=..&amp;RepositoryName=..: the series list (Series elements with
 * Volumes/Volume as ResmdVolume reads them), KeyObjects, Instances, TextReports, the
 * StructuredReports document of StructuredReportParser, and a document's bytes</li>
 * <li>/calrinor/dicom/thumbnail?StudyInstanceUID=..&amp;SeriesInstanceUID=..&amp;size=..: a PNG</li>
 * </ul>
 */
public class WorklistDataSource {

	public enum HttpRequestType {
		GET
	}

	private static final String VERSION_PATH = "/calrinor/version";
	private static final String CONFIGURATION_PATH = "/calrinor/imageviewer/studybrowserconfiguration";
	private static final String LICENSED_FEATURES_PATH = "/calrinor/imageviewer/licensedfeatures";
	public static final String SERIES_PATH = "/calrinor/dicom/series";
	public static final String KEY_OBJECTS_PATH = "/calrinor/dicom/keyobjects";
	public static final String PDF_INSTANCES_PATH = "/calrinor/dicom/pdfinstances";
	public static final String TEXT_REPORTS_PATH = "/calrinor/dicom/textreports";
	public static final String STRUCTURED_REPORTS_PATH = "/calrinor/dicom/structuredreports";
	private static final String DICOM_PATH = "/calrinor/dicom/";

	private final Context context;

	public WorklistDataSource(Context context) {
		this.context = context;
	}

	public static HttpUriRequest getRequest(HttpRequestType type, String url) {
		return new HttpGet(url);
	}

	/**
	 * The body as text, in the charset the answer names (UTF-8 when it names none).
	 */
	public static String decodeStringFromResponse(HttpResponse response) throws IOException {
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	public HttpUriRequest loadDemoServerList(String url) {
		return new HttpGet(url);
	}

	public DemoServerList decodeDemoServerListFromResponse(HttpResponse response) throws IOException {
		return DemoServerList.fromXML(response.getEntity().getContent());
	}

	public HttpUriRequest loadServerVersion(Server server) {
		return new HttpGet(server.getBaseURIString() + VERSION_PATH);
	}

	/**
	 * Fills the server's protocol, release and legacy versions; an empty value is taken as none.
	 */
	public void decodeServerVersionFromResponse(HttpResponse response, Server server) throws IOException, ParserException {
		Element version = readXml(response);
		server.setProtocol(text(version, "Protocol"));
		server.setReleaseVersion(text(version, "ReleaseVersion"));
		server.setLegacySoftwareVersion(text(version, "LegacySoftwareVersion"));
	}

	public HttpUriRequest loadStudyBrowserConfiguration(Server server) {
		return new HttpGet(server.getBaseURIString() + CONFIGURATION_PATH);
	}

	public StudyBrowserConfiguration decodeStudyBrowserConfigurationFromResponse(HttpResponse response) throws IOException {
		return StudyBrowserConfiguration.fromXML(response.getEntity().getContent());
	}

	public HttpUriRequest loadLicensedFeatures(Server server) {
		return new HttpGet(server.getBaseURIString() + LICENSED_FEATURES_PATH);
	}

	public LicensedFeaturesConfiguration decodeLicensedFeaturesFromResponse(HttpResponse response) throws IOException {
		return LicensedFeaturesConfiguration.fromXML(response.getEntity().getContent());
	}

	public HttpUriRequest loadRepositoryList(Server server) {
		return new HttpGet(server.getBaseURIString() + DICOM_PATH + "repositories");
	}

	public RepositoryList decodeRepositoryListFromResponse(HttpResponse response) throws IOException {
		return RepositoryList.fromXML(response.getEntity().getContent());
	}

	/**
	 * The study query: each key of the map is sent as a query parameter (empty values left out);
	 * the server ignores keys it does not query by.
	 */
	public HttpUriRequest loadStudyList(Server server, Map<String, String> queryParameters) throws URISyntaxException {
		URIBuilder uri = new URIBuilder(server.getBaseURIString() + DICOM_PATH + "studies");
		for (Map.Entry<String, String> parameter : queryParameters.entrySet()) {
			if (parameter.getValue() != null && parameter.getValue().length() > 0) {
				uri.addParameter(parameter.getKey(), parameter.getValue());
			}
		}
		return new HttpGet(uri.build());
	}

	public List<Study> decodeStudyListFromResponse(HttpResponse response) throws IOException, ParserException {
		List<Study> studies = new ArrayList<Study>();
		for (Element element : children(readXml(response), "Study")) {
			Study study = new Study();
			fillStudy(element, study);
			studies.add(study);
		}
		return studies;
	}

	/**
	 * A request about one study: path is one of the *_PATH constants, or DICOM_PATH + "document" or
	 * "thumbnail" with more parameters (name, value, ...).
	 */
	public HttpUriRequest loadStudyItems(Server server, String path, Study study, String... parameters) throws URISyntaxException {
		URIBuilder uri = new URIBuilder(server.getBaseURIString() + path)
				.addParameter("StudyInstanceUID", study.getStudyInstanceUID())
				.addParameter("RepositoryName", study.getRepositoryName());
		for (int i = 0; i + 1 < parameters.length; i += 2) {
			uri.addParameter(parameters[i], parameters[i + 1]);
		}
		return new HttpGet(uri.build());
	}

	public HttpUriRequest loadDocument(Server server, Instance instance) throws URISyntaxException {
		return loadStudyItems(server, DICOM_PATH + "document", instance, "SeriesInstanceUID", instance.getSeriesInstanceUID(),
				"SOPInstanceUID", instance.getSopInstanceUID());
	}

	public HttpUriRequest loadThumbnail(Server server, Series series, int size) throws URISyntaxException {
		return loadStudyItems(server, DICOM_PATH + "thumbnail", series, "SeriesInstanceUID", series.getSeriesInstanceUID(),
				"size", Integer.toString(size));
	}

	/**
	 * Every series of the study (SR and KO series included), each carrying the study's patient and
	 * study attributes and its volumes.
	 */
	public List<Series> decodeSeriesListFromResponse(HttpResponse response, Study study) throws IOException, ParserException {
		List<Series> seriesList = new ArrayList<Series>();
		for (Element element : children(readXml(response), "Series")) {
			Series series = new Series();
			fillSeries(element, series, study);
			series.setSeriesNumber(text(element, "SeriesNumber"));
			series.setInstitutionName(text(element, "InstitutionName"));
			series.setNumberOfSeriesRelatedInstances(text(element, "NumberOfSeriesRelatedInstances"));
			Element volumes = element.getChild("Volumes");
			if (volumes != null) {
				for (Element volume : children(volumes, "Volume")) {
					series.getResmdVolumeArrayList().add(new ResmdVolume(volume));
				}
			}
			seriesList.add(series);
		}
		return seriesList;
	}

	public List<KeyObject> decodeKeyObjectListFromResponse(HttpResponse response) throws IOException, ParserException {
		List<KeyObject> keyObjects = new ArrayList<KeyObject>();
		for (Element element : children(readXml(response), "KeyObject")) {
			List<ReferencedInstance> references = new ArrayList<ReferencedInstance>();
			Element list = element.getChild("ReferencedInstances");
			if (list != null) {
				for (Element reference : children(list, "ReferencedInstance")) {
					references.add(new ReferencedInstance(text(reference, "SeriesInstanceUID"), text(reference, "SOPInstanceUID")));
				}
			}
			keyObjects.add(new KeyObject(text(element, "SeriesInstanceUID"), references));
		}
		return keyObjects;
	}

	public List<Instance> decodeEncapsulatedPdfInstancesFromResponse(HttpResponse response, Study study) throws IOException, ParserException {
		List<Instance> instances = new ArrayList<Instance>();
		for (Element element : children(readXml(response), "Instance")) {
			Instance instance = new Instance();
			fillSeries(element, instance, study);
			instance.setSopInstanceUID(text(element, "SOPInstanceUID"));
			instance.setEncapsulatedPdf(true);
			instances.add(instance);
		}
		return instances;
	}

	/**
	 * The text reports of the study, with "\n" line ends.
	 */
	public List<TextReport> decodeTextReportsFromResponse(HttpResponse response, Study study) throws IOException, ParserException {
		List<TextReport> reports = new ArrayList<TextReport>();
		for (Element element : children(readXml(response), "TextReport")) {
			String content = element.getChildText("ReportContent");
			TextReport report = new TextReport(content == null ? "" : content.replace("\r\n", "\n"));
			fillSeries(element, report, study);
			reports.add(report);
		}
		return reports;
	}

	/**
	 * The structured reports, each with the patient and study attributes of the study.
	 */
	public List<Report> decodeStructuredReportsFromResponse(HttpResponse response, Study study) throws IOException, ParserException {
		List<Report> reports = new StructuredReportParser().parse(response.getEntity().getContent());
		for (Report report : reports) {
			report.setPropertiesFromStudy(study);
			report.setModality("SR");
		}
		return reports;
	}

	/**
	 * Writes the body into the private file of this data source's context with the given name.
	 * A failed download leaves no file behind.
	 */
	public File saveFileFromResponse(HttpResponse response, String fileName) throws IOException {
		File file = new File(context.getFilesDir(), fileName);
		InputStream in = response.getEntity().getContent();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0;) {
				out.write(buffer, 0, count);
			}
			out.close();
		} catch (IOException e) {
			out.close();
			file.delete();
			throw e;
		} finally {
			in.close();
		}
		return file;
	}

	private static void fillStudy(Element element, Study study) {
		study.setPatientName(text(element, "PatientName"));
		study.setPatientID(text(element, "PatientID"));
		study.setPatientBirthDate(text(element, "PatientBirthDate"));
		study.setPatientSex(text(element, "PatientSex"));
		study.setStudyInstanceUID(text(element, "StudyInstanceUID"));
		study.setStudyDate(text(element, "StudyDate"));
		study.setStudyTime(text(element, "StudyTime"));
		study.setStudyDescription(text(element, "StudyDescription"));
		study.setModalitiesInStudy(text(element, "ModalitiesInStudy"));
		study.setAccessionNumber(text(element, "AccessionNumber"));
		study.setRepositoryName(text(element, "RepositoryName"));
		study.setNumberOfStudyRelatedSeries(text(element, "NumberOfStudyRelatedSeries"));
		study.setNumberOfStudyRelatedInstances(text(element, "NumberOfStudyRelatedInstances"));
	}

	private static void fillSeries(Element element, Series series, Study study) {
		series.setPropertiesFromStudy(study);
		series.setSeriesInstanceUID(text(element, "SeriesInstanceUID"));
		series.setModality(text(element, "Modality"));
		series.setSeriesDate(text(element, "SeriesDate"));
		series.setSeriesTime(text(element, "SeriesTime"));
		series.setSeriesDescription(text(element, "SeriesDescription"));
	}

	/**
	 * The trimmed text of the child, or null when it is missing or empty.
	 */
	private static String text(Element element, String name) {
		String text = element.getChildTextTrim(name);
		return (text == null || text.length() == 0) ? null : text;
	}

	@SuppressWarnings("unchecked")
	private static List<Element> children(Element element, String name) {
		return element.getChildren(name);
	}

	private static Element readXml(HttpResponse response) throws IOException, ParserException {
		try {
			return new SAXBuilder().build(response.getEntity().getContent()).getRootElement();
		} catch (JDOMException e) {
			throw new ParserException(e);
		}
	}
}
