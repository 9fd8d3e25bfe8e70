package com.jalnetia.resmd.query;

import android.os.AsyncTask;
import android.os.Handler;

import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.model.EnhancedStudy;
import com.jalnetia.resmd.model.Exam;
import com.jalnetia.resmd.model.Instance;
import com.jalnetia.resmd.model.KeyObject;
import com.jalnetia.resmd.model.ReferencedInstance;
import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.SeriesDateTimeComparator;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.model.TextReport;
import com.jalnetia.resmd.net.MultiHttpCallable;
import com.jalnetia.resmd.net.TaskStatusHandler;
import com.jalnetia.util.Log;
import com.jalnetia.util.concurrent.ExecutionException;
import com.jalnetia.util.concurrent.Future;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <h1>SeriesListLoadingTask</h1>
 * An AsyncTask that supports loading a list of series belonging to an ExamStudy, and handles the connection logic for
 * loading series and instance data into model objects and series list.
 * 
 * 
 */
public class SeriesListLoadingTask extends AsyncTask<Object, String, String> {

	public static final String TAG = "SeriesListLoadingTask";

	private String KODescription;
	private ServerConnection connection;
	private boolean loadTextReports;
	private boolean loadEncapsulatedPdfReports;
	private boolean loadStructuredReports;

	/**
	 * Insertion order is kept so regular series are listed in server order; a repeated UID
	 * replaces the value but keeps its first position.
	 */
	final Map<String, Series> foundSeriesMap = new LinkedHashMap<String, Series>();
	final List<Instance> foundReportList = new ArrayList<Instance>();
	final List<TextReport> foundTextReportList = new ArrayList<TextReport>();
	final List<Report> foundStructuredReportList = new ArrayList<Report>();
	final HashSet<String> koReferencedSeriesList = new HashSet<String>();
	final HashSet<String> koReferencedInstances = new HashSet<String>();
	final Map<String, String> numReferencesForEachKOSeries = new HashMap<String, String>();

	private Study study = null;
	private EnhancedStudy enhancedStudy = null;
	private List<Series> seriesList;
	private ResmdCallBack<Object> onInterruptedDuringLoadingCallback;
	private ResmdCallBack<Object> onPostExecuteCallback;
	private ResmdCallBack<SeriesListLoadingTask> onProcessingResultCompleteCallback;

	public Future<Boolean> queryTaskFuture = null;
	/**
	 * Created when the task is constructed, so the task must be built on a thread that has a
	 * Looper.
	 */
	private Handler handler = new Handler();

	public ServerConnection getConnection() {
		return connection;
	}

	public void setConnection(ServerConnection connection) {
		this.connection = connection;
	}

	public void setLoadTextReports(boolean loadTextReports) {
		this.loadTextReports = loadTextReports;
	}

	public void setLoadEncapsulatedPdfReports(boolean loadEncapsulatedPdfReports) {
		this.loadEncapsulatedPdfReports = loadEncapsulatedPdfReports;
	}

	public void setLoadStructuredReports(boolean loadStructuredReports) {
		this.loadStructuredReports = loadStructuredReports;
	}

	public void setOnInterruptedDuringLoadingCallback(ResmdCallBack<Object> onInterruptedDuringLoadingCallback) {
		this.onInterruptedDuringLoadingCallback = onInterruptedDuringLoadingCallback;
	}

	public void setOnPostExecuteCallback(ResmdCallBack<Object> onPostExecuteCallback) {
		this.onPostExecuteCallback = onPostExecuteCallback;
	}

	public void setOnProcessingResultCompleteCallback(ResmdCallBack<SeriesListLoadingTask> onProcessingResultCompleteCallback) {
		this.onProcessingResultCompleteCallback = onProcessingResultCompleteCallback;
	}

	public List<Series> getSeriesList() {
		return seriesList;
	}

	public HashSet<String> getKOReferencedInstances() {
		return koReferencedInstances;
	}

	/**
	 * Load the series list for a study using Tasks.
	 * First loades series, then key objects, then instances of reports.
	 */
	@Override
	protected String doInBackground(final Object... params) {

		// params[0] must be a Study or an EnhancedStudy; any other type fails the cast below.
		if(params[0] instanceof EnhancedStudy) {
			this.enhancedStudy = (EnhancedStudy)params[0];
			this.study = this.enhancedStudy.getStudy();
		} else {
			this.enhancedStudy = null;
			this.study = (Study)params[0];
		}
		
		try {

			// These key object sets are filled by the query callbacks, so they are emptied before
			// the first load.
			numReferencesForEachKOSeries.clear();
			koReferencedSeriesList.clear();
			koReferencedInstances.clear();

			if (this.study instanceof Exam) {
				Exam currentExam = (Exam)this.study;
				boolean firstStudyInExam = true; 
				for (Study currentStudy : currentExam.getStudiesInExam()) {
					// In an exam, text reports are requested only for the first study, so they are
					// not added once per study; every study still gets its series, key objects and
					// PDF instances loaded.
					loadSeriesForStudy(currentStudy, loadTextReports && firstStudyInExam, loadEncapsulatedPdfReports, loadStructuredReports);
					firstStudyInExam = false;
				}
			} else {
				loadSeriesForStudy(this.study, loadTextReports, loadEncapsulatedPdfReports, loadStructuredReports);
			}

			processResults();

		} catch (InterruptedException e) {
			Log.d(TAG, "Interrupted during series loading.");
			// Posts to the looper of the thread that constructed this task, because doInBackground
			// runs on a worker thread.
			handler.post(new Runnable() {
				public void run() {
					onInterruptedDuringLoadingCallback.execute(null);
				}
			});

		} catch (ExecutionException ex) {
			Log.e(TAG, "Unhandled Execution Exception", ex);
			// The batch failed, so no series list was built: reported as an interruption.
			handler.post(new Runnable() {
				public void run() {
					onInterruptedDuringLoadingCallback.execute(null);
				}
			});
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// The callback receives the EnhancedStudy when one was passed in, otherwise the plain
		// Study.
		if(this.enhancedStudy != null) {
			this.onPostExecuteCallback.execute(this.enhancedStudy);
		} else {
			this.onPostExecuteCallback.execute(this.study);
		}
		super.onPostExecute(result);
	}

	/**
	 * Load the list of series in a study, then report and ko instances of that series and associate them together.
	 * 
	 * @param studyToLoad
	 * @param loadTextReports
	 * @param loadEncapsulatedPdfReports
	 * @throws java.lang.InterruptedException
	 * @throws com.jalnetia.util.concurrent.ExecutionException
	 */
	private void loadSeriesForStudy(final Study studyToLoad, boolean loadTextReports, final boolean loadEncapsulatedPdfReports, final boolean loadStructuredReports) throws InterruptedException, ExecutionException {

		MultiHttpCallable task = new MultiHttpCallable(handler);

		task.add(connection.loadSeriesList(studyToLoad), false, new TaskStatusHandler<List<Series>>() {
			@Override
			protected void onSuccess(List<Series> value) {
				if (value != null) {
					for (Series series : value) {
						String seriesInstanceUID = series.getSeriesInstanceUID();
						// A series needs a non-empty UID to be a map key, and is kept only if it
						// is visible on the client.
						if (seriesInstanceUID != null && !seriesInstanceUID.equals("") && series.isVisibleOnClient()) {
							foundSeriesMap.put(series.getSeriesInstanceUID(), series);
						}
					}
				}

				if (value != null && !value.isEmpty()) {
					value.get(0).getStudyInstanceUID();
				}
			}

			@Override
			public void onFailure(Throwable ex) {
				Log.w(TAG, "loadSeriesList failure: " + ex.getMessage());
			}

		});

		task.add(connection.loadKeyObjectList(studyToLoad), false, new TaskStatusHandler<List<KeyObject>>() {

			@Override
			public void onSuccess(List<KeyObject> resultKOList) {

				if (resultKOList != null) {
					//for each key object keep track of the related series and instances
					for (KeyObject keyObject : resultKOList ) {
						//skip null key objects
						if (keyObject != null) {
							// Keyed by the key object's own series UID; the count stays a string
							// and is compared with "0" in processResults.
							numReferencesForEachKOSeries.put(keyObject.getSeriesInstanceUID(), keyObject.getNumberReferencedInstances());
							for (ReferencedInstance referencedInstance : keyObject.getReferencedInstanceList()) {
								koReferencedSeriesList.add(referencedInstance.getSeriesInstanceUID());
								koReferencedInstances.add(referencedInstance.getSOPInstanceUID());
							}
						}
					}
				}
			}

			@Override
			public void onFailure(Throwable ex) {
				Log.w(TAG, "loadKeyObjectList failure: " + ex.getMessage());
			}

		});

		task.add(connection.loadEncapsulatedPdfInstances(studyToLoad), false, new TaskStatusHandler<List<Instance>>() {
			@Override
			public void onSuccess(List<Instance> resultInstanceList) {

				if (resultInstanceList != null) {
					// add pdf reports
					foundReportList.addAll(resultInstanceList);
				}

			}

			@Override
			public void onFailure(Throwable ex) {
				Log.w(TAG, "loadEncapsulatedPdfInstances failure: " + ex.getMessage());
			}
		});

		if (loadTextReports) {
			task.add(connection.loadTextReports(studyToLoad), false, new TaskStatusHandler<List<TextReport>>() {
				@Override
				public void onSuccess(List<TextReport> textReportList) {

					if (textReportList != null) {
						for (TextReport textReport : textReportList) {
							textReport.setPropertiesFromStudy(studyToLoad);
							// Text reports have no images, so all their instance and series counts
							// are set to "0".
							textReport.setNumberOfSeriesRelatedInstances("0");
							textReport.setNumberOfStudyRelatedInstances("0");
							textReport.setNumberOfStudyRelatedSeries("0");
						}
						// add text report to found list
						foundTextReportList.addAll(textReportList);
					}

				}

				@Override
				public void onFailure(Throwable ex) {
					Log.w(TAG, "loadTextReports failure: " + ex.getMessage());
				}
			});
		}

		if (loadStructuredReports) {
			task.add(connection.loadStructuredReports(studyToLoad), false, new TaskStatusHandler<List<Report>>() {
				@Override
				public void onSuccess(List<Report> value) {
					if (value != null && value.size() > 0) {
						foundStructuredReportList.addAll(value);
					}					
				}

				@Override
				public void onFailure(Throwable ex) {
					Log.w(TAG, "loadStructuredReports failure: " + ex.getMessage());
				}
			});			
		}		

		queryTaskFuture = connection.getExecutor().submit(task);
		// Blocks this background thread until every request queued above has finished, so the
		// shared collections are complete before processResults reads them.
		queryTaskFuture.get();
	}

	/**
	 * Filters the reports, series, and KO series to create an organized list of series
	 * first excludes SR series and KO series that reference no instances. 
	 * adds reports and kos to series list.
	 * sets number of series related instances on the report
	 * and sets the hasKOInstance flag on series.
	 */
	private void processResults() {
		SeriesDateTimeComparator seriesDateTimeComparator = new SeriesDateTimeComparator();
		// Reports are sorted by series date and time before listing. The final order is structured
		// reports, then text reports, then PDF reports, then the remaining series.
		Collections.sort(foundReportList, seriesDateTimeComparator);
		Collections.sort(foundTextReportList, seriesDateTimeComparator);
		Collections.sort(foundStructuredReportList, seriesDateTimeComparator);

		seriesList = new ArrayList<Series>(foundSeriesMap.size());

		Iterator<Map.Entry<String, Series>> iter = foundSeriesMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Series> entry = iter.next();
			//remove all SR series
			if (entry.getValue().getModality().equals("SR")) {
				iter.remove();
			}
			//remove key object series that have 0 referenced instances
			if (numReferencesForEachKOSeries.containsKey(entry.getKey())) {
				if ((numReferencesForEachKOSeries.get(entry.getKey()).equals("0"))) {
					iter.remove();
				}
			}
		}

		//Add structured reports to the series list
		for (Report currentReport : foundStructuredReportList) {
			seriesList.add(currentReport);
			foundSeriesMap.remove(currentReport.getSeriesInstanceUID());
			//set number of series related instances to 0
			currentReport.setNumberOfSeriesRelatedInstances("0");
		}

		//add text reports to series list
		for (TextReport currentTextReport : foundTextReportList) {
			seriesList.add(currentTextReport);
			currentTextReport.setNumberOfSeriesRelatedInstances("0");
			foundSeriesMap.remove(currentTextReport.getSeriesInstanceUID());
		}

		//add pdf reports to series list
		for (Instance currentPdfInstance : foundReportList) {
			if (loadEncapsulatedPdfReports) {
				seriesList.add(currentPdfInstance);
				currentPdfInstance.setEncapsulatedPdf(true);
				currentPdfInstance.setNumberOfSeriesRelatedInstances("0");
			}
			// The PDF's series is removed even when PDFs are not listed, so it never shows up as a
			// regular series.
			foundSeriesMap.remove(currentPdfInstance.getSeriesInstanceUID());
		}

		//add regular series and ko series to the series list
		//for each ko series, set its number of referenced instances as its number of instances
		List<Series> foundSeriesList = new ArrayList<Series>(foundSeriesMap.values());
		seriesList.addAll(foundSeriesList);

		// This covers reports too. A key object series shows its referenced instance count as its
		// instance count, and any series referenced by a key object is flagged.
		for (Series currentSeries : seriesList) {
			if (numReferencesForEachKOSeries.containsKey(currentSeries.getSeriesInstanceUID())) {
				currentSeries.setNumberOfSeriesRelatedInstances(numReferencesForEachKOSeries.get(currentSeries.getSeriesInstanceUID()));
			}
			if (koReferencedSeriesList.contains(currentSeries.getSeriesInstanceUID())) {
				currentSeries.setHasKOInstance(true);
			}
		}

		// Runs on the background thread, before onPostExecute.
		onProcessingResultCompleteCallback.execute(this);

	}

	/* (non Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		// Cancels the running query batch, interrupting it, only if it has started and is not yet
		// done.
		if (this.queryTaskFuture != null && !this.queryTaskFuture.isDone()) {
			this.queryTaskFuture.cancel(true);
		}
	}
}
