/*
 * Stand-in for the imaging server's database and image store: the patients, studies, series,
 * volumes, key objects and reports of stubs/data, the study query over them, and synthetic
 * pictures of the volumes. Read by DataService (HTTP) and by the remote-view side (LoadData).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class DataSet
{
	private static final Map<File, DataSet> LOADED = new HashMap<File, DataSet>();

	/** Study query keys and the study attribute each one matches. */
	private static final String[] TEXT_KEYS = { "PatientName", "PatientID", "AccessionNumber", "StudyDescription", "ReferringPhysician" };

	public final File dir;
	public final Properties settings = new Properties();
	public final Map<String, Study> studies = new LinkedHashMap<String, Study>();

	public static final class Study
	{
		/** DICOM attributes by name, as the data files hold them (RepositoryName included). */
		public final Map<String, String> attributes = new LinkedHashMap<String, String>();
		public final List<Series> series = new ArrayList<Series>();
		public final List<Report> reports = new ArrayList<Report>();
		public final List<KeyObject> keyObjects = new ArrayList<KeyObject>();

		public String get(String name)
		{
			String value = attributes.get(name);
			return value == null ? "" : value;
		}

		public String uid()
		{
			return get("StudyInstanceUID");
		}

		/** Image series first, then the key-object and report series the server also lists. */
		public List<Series> allSeries()
		{
			List<Series> all = new ArrayList<Series>(series);
			for (KeyObject ko : keyObjects)
			{
				all.add(ko.series);
			}
			for (Report report : reports)
			{
				if (report.series != null)
				{
					all.add(report.series);
				}
			}
			return all;
		}

		public Set<String> modalities()
		{
			Set<String> modalities = new LinkedHashSet<String>();
			for (Series s : allSeries())
			{
				modalities.add(s.get("Modality"));
			}
			return modalities;
		}

		public int instanceCount()
		{
			int count = 0;
			for (Series s : allSeries())
			{
				count += s.instanceCount();
			}
			return count;
		}

		public Series findSeries(String seriesUid)
		{
			for (Series s : allSeries())
			{
				if (s.uid().equals(seriesUid))
				{
					return s;
				}
			}
			return null;
		}
	}

	public static final class Series
	{
		public final Study study;
		public final Map<String, String> attributes = new LinkedHashMap<String, String>();
		public final List<Volume> volumes = new ArrayList<Volume>();

		Series(Study study)
		{
			this.study = study;
		}

		public String get(String name)
		{
			String value = attributes.get(name);
			return value == null ? "" : value;
		}

		public String uid()
		{
			return get("SeriesInstanceUID");
		}

		/** One instance per slice of its volumes; key-object and report series hold one. */
		public int instanceCount()
		{
			int count = 0;
			for (Volume volume : volumes)
			{
				count += volume.depth;
			}
			return volumes.isEmpty() ? 1 : count;
		}

		/** Image instances are numbered from 1 under the series UID: "series.n". */
		public String sopInstanceUid(int number)
		{
			return uid() + "." + number;
		}
	}

	public static final class Volume
	{
		public final Series series;
		public final String name;
		public final int ordinal;
		public final int width;
		public final int height;
		public final int depth;

		Volume(Series series, String name, int ordinal, int width, int height, int depth)
		{
			this.series = series;
			this.name = name;
			this.ordinal = ordinal;
			this.width = width;
			this.height = height;
			this.depth = depth;
		}

		/** Ultrasound volumes are cine loops, the other modalities stacks of single frames. */
		public boolean isMultiframe()
		{
			return "US".equals(series.get("Modality"));
		}
	}

	/** A text, structured (SR), URL or encapsulated PDF report; all but TEXT are series of the study. */
	public static final class Report
	{
		public final String seriesUid;
		public final String sopInstanceUid;
		public final String kind;
		public final String seriesDate;
		public final String seriesTime;
		public final File file;
		/** The series the archive lists for it (null for TEXT, which comes from the report system). */
		public final Series series;

		Report(Study study, String[] row, File file)
		{
			this.seriesUid = row[1];
			this.sopInstanceUid = row[2];
			this.kind = row[3];
			this.seriesDate = row[4];
			this.seriesTime = row[5];
			this.file = file;
			if ("TEXT".equals(kind))
			{
				series = null;
			}
			else
			{
				series = new Series(study);
				series.attributes.put("SeriesInstanceUID", seriesUid);
				series.attributes.put("SeriesNumber", String.valueOf(90 + study.reports.size()));
				series.attributes.put("Modality", "PDF".equals(kind) ? "DOC" : "SR");
				series.attributes.put("SeriesDate", seriesDate);
				series.attributes.put("SeriesTime", seriesTime);
				series.attributes.put("SeriesDescription", "PDF".equals(kind) ? "Report document" : "Structured report");
			}
		}

		public String text() throws IOException
		{
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
	}

	public static final class KeyObject
	{
		public final Series series;
		public final String sopInstanceUid;
		/** Pairs of series UID and SOP instance UID of the referenced images. */
		public final List<String[]> references = new ArrayList<String[]>();

		KeyObject(Study study, String[] row)
		{
			series = new Series(study);
			series.attributes.put("SeriesInstanceUID", row[1]);
			series.attributes.put("SeriesNumber", "80");
			series.attributes.put("Modality", "KO");
			series.attributes.put("SeriesDate", study.get("StudyDate"));
			series.attributes.put("SeriesDescription", "Key images");
			sopInstanceUid = row[2];
			// "seriesUID:3,7;seriesUID2:5" names instance numbers of image series.
			for (String group : row.length > 3 ? row[3].split(";") : new String[0])
			{
				String[] parts = group.split(":");
				if (parts.length == 2)
				{
					for (String number : parts[1].split(","))
					{
						references.add(new String[] { parts[0], parts[0] + "." + number.trim() });
					}
				}
			}
		}
	}

	public static synchronized DataSet of(StandInServer server) throws IOException
	{
		File dir = server.getDataDir().getAbsoluteFile();
		DataSet data = LOADED.get(dir);
		if (data == null)
		{
			data = new DataSet(dir);
			LOADED.put(dir, data);
		}
		return data;
	}

	private DataSet(File dir) throws IOException
	{
		this.dir = dir;
		InputStream in = new FileInputStream(new File(dir, "server.properties"));
		try
		{
			settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		finally
		{
			in.close();
		}
		List<String[]> rows = table("studies.tsv");
		for (String[] row : rows.subList(1, rows.size()))
		{
			Study study = new Study();
			for (int i = 0; i < row.length; i++)
			{
				study.attributes.put(rows.get(0)[i], row[i]);
			}
			studies.put(study.uid(), study);
		}
		rows = table("series.tsv");
		for (String[] row : rows.subList(1, rows.size()))
		{
			Study study = studies.get(row[0]);
			Series series = new Series(study);
			for (int i = 1; i < row.length - 1; i++)
			{
				series.attributes.put(rows.get(0)[i], row[i]);
			}
			// "Name:WxHxD;Name2:WxHxD"
			for (String volume : row[row.length - 1].split(";"))
			{
				String[] nameAndSize = volume.split(":");
				String[] size = nameAndSize[1].split("x");
				series.volumes.add(new Volume(series, nameAndSize[0], series.volumes.size(), Integer.parseInt(size[0]),
						Integer.parseInt(size[1]), Integer.parseInt(size[2])));
			}
			study.series.add(series);
		}
		rows = table("keyobjects.tsv");
		for (String[] row : rows.subList(1, rows.size()))
		{
			Study study = studies.get(row[0]);
			study.keyObjects.add(new KeyObject(study, row));
		}
		rows = table("reports.tsv");
		for (String[] row : rows.subList(1, rows.size()))
		{
			Study study = studies.get(row[0]);
			study.reports.add(new Report(study, row, new File(new File(dir, "reports"), row[6])));
		}
	}

	private List<String[]> table(String name) throws IOException
	{
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8))
		{
			if (line.length() > 0)
			{
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	public List<String> repositories()
	{
		Set<String> names = new LinkedHashSet<String>();
		for (Study study : studies.values())
		{
			names.add(study.get("RepositoryName"));
		}
		return new ArrayList<String>(names);
	}

	public Study study(String studyUid)
	{
		return studyUid == null ? null : studies.get(studyUid);
	}

	/** The study named by a data Uri such as ".../calrinor/dicom/data?StudyInstanceUID=1.2&...". */
	public Study studyForUri(String uri)
	{
		int query = uri.indexOf('?');
		return study(query < 0 ? null : parseQuery(uri.substring(query + 1)).get("StudyInstanceUID"));
	}

	public static Map<String, String> parseQuery(String query)
	{
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				String[] parts = pair.split("=", 2);
				try
				{
					parameters.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
				}
				catch (UnsupportedEncodingException e)
				{
					throw new IllegalStateException(e);
				}
			}
		}
		return parameters;
	}

	/** The result of a study query: the first maxResults matches, and whether more matched. */
	public static final class QueryResult
	{
		public final List<Study> studies = new ArrayList<Study>();
		public boolean truncated;
	}

	/**
	 * The study query. Text keys match case-insensitively with the * and ? wildcards; StudyDate is a
	 * date, "from-to", "from-" or "-to"; ModalitiesInStudy and RepositoryName take lists separated
	 * by backslashes; StudyInstanceUID and SeriesInstanceUID must match exactly. Empty values and
	 * other keys are ignored. MaxResults (or the server's maxResults setting) limits the answer.
	 */
	public QueryResult query(Map<String, String> keys)
	{
		int limit = Integer.parseInt(keys.containsKey("MaxResults") ? keys.get("MaxResults") : settings.getProperty("maxResults", "50"));
		QueryResult result = new QueryResult();
		for (Study study : studies.values())
		{
			if (matches(study, keys))
			{
				if (result.studies.size() == limit)
				{
					result.truncated = true;
					break;
				}
				result.studies.add(study);
			}
		}
		return result;
	}

	private static boolean matches(Study study, Map<String, String> keys)
	{
		for (String key : TEXT_KEYS)
		{
			String value = keys.get(key);
			if (!empty(value) && !wildcard(value).matcher(study.get(key)).matches())
			{
				return false;
			}
		}
		String uid = keys.get("StudyInstanceUID");
		if (!empty(uid) && !Arrays.asList(uid.split("\\\\")).contains(study.uid()))
		{
			return false;
		}
		String seriesUid = keys.get("SeriesInstanceUID");
		if (!empty(seriesUid) && study.findSeries(seriesUid) == null)
		{
			return false;
		}
		String repositories = keys.get("RepositoryName");
		if (!empty(repositories) && !Arrays.asList(repositories.split("\\\\")).contains(study.get("RepositoryName")))
		{
			return false;
		}
		String modalities = keys.get("ModalitiesInStudy");
		if (!empty(modalities))
		{
			Set<String> wanted = new LinkedHashSet<String>(Arrays.asList(modalities.toUpperCase(Locale.ROOT).split("\\\\")));
			wanted.retainAll(study.modalities());
			if (wanted.isEmpty())
			{
				return false;
			}
		}
		String date = keys.get("StudyDate");
		if (!empty(date))
		{
			String studyDate = study.get("StudyDate");
			int dash = date.indexOf('-');
			String from = dash < 0 ? date : date.substring(0, dash);
			String to = dash < 0 ? date : date.substring(dash + 1);
			if ((from.length() > 0 && studyDate.compareTo(from) < 0) || (to.length() > 0 && studyDate.compareTo(to) > 0))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean empty(String value)
	{
		return value == null || value.trim().length() == 0;
	}

	private static Pattern wildcard(String value)
	{
		StringBuilder regex = new StringBuilder();
		for (char c : value.trim().toCharArray())
		{
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
	}

	/**
	 * A synthetic slice of a volume: a body outline with a sphere whose cross-section follows the
	 * slice, brightness by modality and series, scaled to width x height.
	 */
	public static BufferedImage render(Volume volume, int slice, int width, int height)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		double z = volume.depth <= 1 ? 0 : (2.0 * slice / (volume.depth - 1)) - 1;
		int seed = Math.abs(volume.series.uid().hashCode() + volume.ordinal * 31);
		double sphere = Math.max(0, 0.25 - z * z * 0.25);
		double cx = ((seed % 7) - 3) * 0.05;
		int tissue = 90 + seed % 60;
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				double u = 2.0 * x / width - 1;
				double v = 2.0 * y / height - 1;
				int grey = 0;
				if (u * u / 0.64 + v * v / 0.49 <= 1)
				{
					grey = tissue + (int) (20 * Math.sin(u * 9 + z * 3));
					if ((u - cx) * (u - cx) + v * v <= sphere)
					{
						grey = 235;
					}
				}
				image.setRGB(x, y, grey << 16 | grey << 8 | grey);
			}
		}
		return image;
	}

	public static byte[] png(BufferedImage image) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The middle slice as a PNG, hex-coded after "0x" the way the client's ResmdVolume decodes it. */
	public static String hexThumbnail(Volume volume, int size) throws IOException
	{
		StringBuilder hex = new StringBuilder("0x");
		for (byte b : png(render(volume, volume.depth / 2, size, size)))
		{
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
