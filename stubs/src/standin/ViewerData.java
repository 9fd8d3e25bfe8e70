/*
 * Stand-in for the imaging server's data loading into a remote-view session. LoadData fetches the
 * study its Uri names from the stand-in's data set and lists it under /StudyManager/PatientList
 * (Patient, StudyList, Study, SeriesList, Series, VolumeList, Volume, as the client's ResmdStudy,
 * ResmdSeries and ResmdVolume read them); SelectData shows a loaded volume, or a slice range of it,
 * in a view and records it as the view's SelectedVolume. Both report their result under
 * /Tasks/GUID-<TaskGuid>. /Metadata and /MetadataFontSize describe the volume selected last, and
 * each view's SopInstanceUid names the image it shows; frames are drawn from the selected slices.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class ViewerData
{
	/** The most slices one SelectData may show; the client offers a subset of a larger volume. */
	static final int SUBSET_MAX = 64;

	private ViewerData()
	{
	}

	/** Adds the data commands to the remote-view side, reading the server's data set. */
	static void register(StandInServer server)
	{
		RemoteViewService.COMMANDS.put("LoadData", (session, p) -> loadData(DataSet.of(server), session, p));
		RemoteViewService.COMMANDS.put("SelectData", (session, p) -> selectData(DataSet.of(server), session, p));
	}

	/** The slices of a volume shown by a view, as CT-like numbers of the data set's pictures. */
	static final class Slices implements RemoteViewRenderer.Volume
	{
		final DataSet.Volume volume;
		final int start;
		final int end;
		private final Map<Integer, BufferedImage> pictures = new HashMap<Integer, BufferedImage>();

		Slices(DataSet.Volume volume, int start, int end)
		{
			this.volume = volume;
			this.start = start;
			this.end = end;
		}

		public int width()
		{
			return volume.width;
		}

		public int height()
		{
			return volume.height;
		}

		public int depth()
		{
			return end - start + 1;
		}

		public synchronized int sample(int x, int y, int z)
		{
			BufferedImage picture = pictures.get(z);
			if (picture == null)
			{
				if (pictures.size() > 8)
				{
					pictures.clear();
				}
				picture = DataSet.render(volume, start + z, volume.width, volume.height);
				pictures.put(z, picture);
			}
			return (picture.getRGB(x, y) & 0xff) * 4;
		}

		/** The SOP instance UID of a shown slice: instances count through the series' volumes. */
		String sopInstanceUid(int slice)
		{
			int number = start + slice + 1;
			for (DataSet.Volume before : volume.series.volumes.subList(0, volume.ordinal))
			{
				number += before.depth;
			}
			return volume.series.sopInstanceUid(number);
		}
	}

	static void loadData(DataSet data, RemoteViewSession session, Map<String, String> p) throws IOException
	{
		String uri = p.get("Uri") == null ? "" : p.get("Uri");
		DataSet.Study study = data.studyForUri(uri);
		if (study == null)
		{
			result(session, p.get("TaskGuid"), "Failed", "No study for " + uri);
			return;
		}
		RemoteViewNode patients = session.state.find("/StudyManager/PatientList", true);
		RemoteViewNode patient = null;
		for (RemoteViewNode candidate : patients.children)
		{
			RemoteViewNode id = candidate.child("PatientID");
			if (id != null && id.text.equals(study.get("PatientID")))
			{
				patient = candidate;
			}
		}
		if (patient == null)
		{
			patient = new RemoteViewNode("Patient").with("PatientID", study.get("PatientID")).with("PatientsName", study.get("PatientName"));
			patient.children.add(new RemoteViewNode("StudyList"));
			patients.children.add(patient);
		}
		RemoteViewNode studies = patient.child("StudyList");
		RemoteViewNode studyNode = new RemoteViewNode("Study").with("StudyInstanceUid", study.uid()).with("RepositoryName", study.get("RepositoryName"));
		RemoteViewNode seriesList = new RemoteViewNode("SeriesList");
		studyNode.children.add(seriesList);
		for (DataSet.Series series : study.series)
		{
			RemoteViewNode volumes = new RemoteViewNode("VolumeList");
			for (DataSet.Volume volume : series.volumes)
			{
				volumes.children.add(new RemoteViewNode("Volume").with("Name", volume.name).with("Ordinal", volume.ordinal)
						.with("Width", volume.width).with("Height", volume.height).with("Depth", volume.depth)
						.with("IsMultiframe", volume.isMultiframe()).with("IsSubset", false).with("SubsetStart", 0)
						.with("SubsetEnd", volume.depth - 1).with("SourceVolume", volume.name)
						.with("Thumbnail", DataSet.hexThumbnail(volume, 48)));
			}
			seriesList.children.add(new RemoteViewNode("Series").with("SeriesInstanceUid", series.uid()));
			seriesList.children.get(seriesList.children.size() - 1).children.add(volumes);
		}
		for (int i = 0; i < studies.children.size(); i++)
		{
			RemoteViewNode uid = studies.children.get(i).child("StudyInstanceUid");
			if (uid != null && uid.text.equals(study.uid()))
			{
				studies.children.remove(i);
			}
		}
		studies.children.add(studyNode);
		session.setValue("/SubsetSelector/Max", SUBSET_MAX);
		result(session, p.get("TaskGuid"), "Complete", "");
	}

	static void selectData(DataSet data, RemoteViewSession session, Map<String, String> p)
	{
		String viewName = null;
		for (Map.Entry<String, UUID> entry : session.viewGuids.entrySet())
		{
			if (entry.getValue().toString().equalsIgnoreCase(p.get("ViewGuid")))
			{
				viewName = entry.getKey();
			}
		}
		String studyUid = DataSet.parseQuery(p.get("Identifier")).get("StudyInstanceUID");
		DataSet.Volume volume = loadedVolume(data, session, studyUid, p.get("VolumeName"));
		RemoteViewNode entry = viewName == null ? null : session.state.find("/ViewList/GUID-" + session.guid(viewName), false);
		if (entry == null || volume == null)
		{
			result(session, p.get("TaskGuid"), "Failed", "No loaded volume " + p.get("VolumeName") + " or no view " + p.get("ViewGuid"));
			return;
		}
		int start = Math.max(0, Math.min(volume.depth - 1, parse(p.get("StartSlice"), 0)));
		int end = Math.max(start, Math.min(volume.depth - 1, parse(p.get("EndSlice"), volume.depth - 1)));
		RemoteViewRenderer.ViewState view = session.view(viewName);
		view.volume = new Slices(volume, start, end);
		view.reset();
		session.dirty.add(viewName);
		session.setValue("/ViewList/GUID-" + session.guid(viewName) + "/SelectedVolume", volume.name);
		session.metadataView = viewName;
		describe(session, volume);
		if (session.state.find("/MetadataFontSize", false) == null)
		{
			session.setValue("/MetadataFontSize", 12);
		}
		result(session, p.get("TaskGuid"), "Complete", "");
	}

	/**
	 * After each command batch: every view showing data names its image, and the slice and
	 * window/level entries of /Metadata follow the view they describe.
	 */
	static void afterBatch(RemoteViewSession session)
	{
		for (RemoteViewRenderer.ViewState view : session.views.values())
		{
			if (view.volume instanceof Slices)
			{
				Slices slices = (Slices) view.volume;
				RemoteViewNode entry = session.state.find("/ViewList/GUID-" + session.guid(view.name), false);
				if (entry != null)
				{
					change(session, entry, "SopInstanceUid", slices.sopInstanceUid(view.slice));
				}
				if (view.name.equals(session.metadataView))
				{
					change(session, item(session, "#SLICENUMBER"), "Value", (slices.start + view.slice + 1) + "/" + slices.volume.depth);
					change(session, item(session, "#WINDOWLEVEL"), "Value", "W " + Math.round(view.window) + " L " + Math.round(view.level));
				}
			}
		}
	}

	/** Sets the Value of each metadata entry for the volume, keeping where the client shows it. */
	private static void describe(RemoteViewSession session, DataSet.Volume volume)
	{
		DataSet.Series series = volume.series;
		DataSet.Study study = series.study;
		String[][] entries = {
				{ "PatientsName", study.get("PatientName") }, { "PatientID", study.get("PatientID") },
				{ "PatientsBirthDate%PatientsAge%PatientsSex", study.get("PatientBirthDate") + " " + study.get("PatientSex") },
				{ "AccessionNumber", study.get("AccessionNumber") }, { "InstitutionName", series.get("InstitutionName") },
				{ "StudyDate", study.get("StudyDate") }, { "StudyTime", study.get("StudyTime") },
				{ "SeriesNumber", series.get("SeriesNumber") }, { "SeriesDescription", series.get("SeriesDescription") },
				{ "SeriesDate", series.get("SeriesDate") }, { "Modality", series.get("Modality") },
				{ "Rows%Columns", volume.height + " x " + volume.width }, { "#SLICENUMBER", "" }, { "#WINDOWLEVEL", "" } };
		for (String[] keyAndValue : entries)
		{
			change(session, item(session, keyAndValue[0]), "Value", keyAndValue[1]);
		}
	}

	/** The /Metadata entry of the key, made (not shown) when missing. */
	private static RemoteViewNode item(RemoteViewSession session, String key)
	{
		RemoteViewNode metadata = session.state.find("/Metadata", true);
		for (RemoteViewNode item : metadata.children)
		{
			if (item.child("Key") != null && item.child("Key").text.equals(key))
			{
				return item;
			}
		}
		RemoteViewNode item = new RemoteViewNode("Item").with("Key", key).with("Value", "").with("Show", 0).with("Location", 0);
		metadata.children.add(item);
		session.stateChanged = true;
		return item;
	}

	private static void change(RemoteViewSession session, RemoteViewNode node, String child, String text)
	{
		RemoteViewNode target = node.find(child, true);
		if (!target.text.equals(text))
		{
			target.text = text;
			session.stateChanged = true;
		}
	}

	/** The volume of that name in the study the request names, once that study is loaded. */
	private static DataSet.Volume loadedVolume(DataSet data, RemoteViewSession session, String studyUid, String name)
	{
		RemoteViewNode patients = session.state.find("/StudyManager/PatientList", false);
		for (RemoteViewNode patient : patients == null ? new ArrayList<RemoteViewNode>() : patients.children)
		{
			for (RemoteViewNode study : patient.child("StudyList").children)
			{
				DataSet.Study loaded = data.study(study.child("StudyInstanceUid").text);
				for (DataSet.Series series : loaded != null && loaded.uid().equals(studyUid) ? loaded.series : new ArrayList<DataSet.Series>())
				{
					for (DataSet.Volume volume : series.volumes)
					{
						if (volume.name.equals(name))
						{
							return volume;
						}
					}
				}
			}
		}
		return null;
	}

	private static void result(RemoteViewSession session, String taskGuid, String result, String extendedResult)
	{
		session.setValue("/Tasks/GUID-" + taskGuid + "/Result", result);
		session.setValue("/Tasks/GUID-" + taskGuid + "/ExtendedResult", extendedResult);
	}

	private static int parse(String text, int otherwise)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (RuntimeException e)
		{
			return otherwise;
		}
	}
}
