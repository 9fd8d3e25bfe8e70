/*
 * Feeds an expandable list in which each group is a Study from the results list and each child is
 * a Series held in a shared study-to-series map. Expanding a group whose study is not yet in the
 * map starts a SeriesListLoadingTask configured from the app's feature flags. That task reports
 * back in three steps: processing stores the series list and KO set under the selected study,
 * post-execute refreshes the list and fires the stop-search and launch-viewer callbacks, and an
 * interruption collapses the group again. Clicking a child row hands that row's series and its
 * study's KO set to the open-series callback. The results, map, config, progress dialog, fragment
 * and callbacks are all injected through setters and must be in place before a group is expanded.
 */
package com.jalnetia.resmd.displayadapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetia.resmd.AppConfiguration;
import com.jalnetia.resmd.DicomUtilities;
import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.query.SeriesListLoadingTask;
import com.jalnetia.resmd.search.SearchResultsFragment;
import com.jalnetia.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import calrinor.util.StringUtil;

/**
 * Also acts as the click listener for every child row it creates, so row clicks come back to
 * onClick here.
 */
public class QueryDisplayAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
	public static final String TAG = "QueryDisplayAdapter";
	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * The four icons are pulled once from drawable resources in the constructor and shared by
	 * every row that shows them.
	 */
	private final Bitmap pdfIconBitmap;
	private final Bitmap reportIconBitmap;
	private final Bitmap koThumbnailBitmap;
	private final Bitmap koIconBitmap;
	/**
	 * Only its cancel listener is set here; cancelling the dialog cancels the series load in
	 * progress.
	 */
	private ProgressDialog progressDialog;
	private List<Study> results;
	private Map<Study,List<Series>> seriesMap;
	/**
	 * KO set from the most recently finished load; null from the start of a new load until that
	 * load's processing step completes.
	 */
	private HashSet<String> koReferencedInstances;
	/**
	 * KO set for each loaded study, filled alongside seriesMap; getChildView copies the entry for
	 * a row's study into that row's holder.
	 */
	private final Map<Study, HashSet<String>> studyKOReferencedInstances = new HashMap<Study, HashSet<String>>();
	/**
	 * Position of the last expanded group; -1 means none yet, and the interruption handler
	 * collapses nothing in that case.
	 */
	private int currentGroupPosition = -1;
	/**
	 * Study of the last expanded group; the loaded series list and KO set are stored under this
	 * key when the task finishes.
	 */
	private Study selectedStudy = null;
	private SearchResultsFragment resultsFragment = null;
	private ResmdCallBack<Object> cancelSearchInProgressCallback = null;
	private ResmdCallBack<String> indicateSearchInProgressCallback = null;
	private ResmdCallBack<Study> launchImageViewerUriCallback = null;
	private ResmdCallBack<DisplaySeriesInfo> openSeriesCallback = null;
	
	/**
	 * Latest task started; the dialog's cancel listener reads this field at cancel time, so it
	 * cancels whichever task was started last.
	 */
	private SeriesListLoadingTask seriesLoadingTask = null;
	
	
	private boolean showThumbnails;
	
	/**
	 * Null until setConfig is called; getGroupView copes with null, but expanding an unloaded
	 * group calls hasFeature on it.
	 */
	private AppConfiguration config;
	
	/**
	 * Each drawable is cast to BitmapDrawable, so these four resources must be bitmap drawables or
	 * construction throws ClassCastException.
	 */
	public QueryDisplayAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		BitmapDrawable pdfDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.pdf_icon);
		this.pdfIconBitmap = pdfDrawable.getBitmap();
		BitmapDrawable reportDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.report_icon);
		this.reportIconBitmap = reportDrawable.getBitmap();
		BitmapDrawable koThumbnailDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.ko_thumbnail);
		this.koThumbnailBitmap = koThumbnailDrawable.getBitmap();
		BitmapDrawable koIconDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.ko_icon);
		this.koIconBitmap = koIconDrawable.getBitmap();
		this.koReferencedInstances = null;
		this.showThumbnails = true;
		this.config = null;
	}
	
	/**
	 * Builds a fresh task per load: three feature flags decide which report kinds the task loads,
	 * and three callbacks route its progress back into this adapter.
	 */
	private SeriesListLoadingTask createSeriesListLoadingTask(AppConfiguration config, ServerConnection connection) {
		SeriesListLoadingTask loadingTask = new SeriesListLoadingTask();
		// Cleared before each new load, so getKOReferencedInstances sees null until this task
		// reports back, rather than the previous study's set.
		this.koReferencedInstances = null;
		
		boolean loadTextReports = config.hasFeature(AppConfiguration.Feature.CENTRICITY_TEXT_REPORTS);
		boolean loadEncapsulatedPdfReports = config.hasFeature(AppConfiguration.Feature.ENCAPSULATED_PDF_REPORTS);
		boolean loadStructuredReports = config.hasFeature(AppConfiguration.Feature.STRUCTURED_REPORTS);
		loadingTask.setLoadEncapsulatedPdfReports(loadEncapsulatedPdfReports);
		loadingTask.setLoadStructuredReports(loadStructuredReports);
		loadingTask.setLoadTextReports(loadTextReports);
		loadingTask.setConnection(connection);
		loadingTask.setOnInterruptedDuringLoadingCallback(new ResmdCallBack<Object>() {
			@Override
			public void execute(Object param) {
				onSeriesListLoadingInterrupted();
			}});
		loadingTask.setOnPostExecuteCallback(new ResmdCallBack<Object>() {
			@Override
			public void execute(Object param) {
				onSeriesListLoadedPostExecute();
			}});
		// The KO set is stored in the field before onSeriesListProcessingResultComplete runs,
		// because that method reads the field to record the set under the selected study.
		loadingTask.setOnProcessingResultCompleteCallback(new ResmdCallBack<SeriesListLoadingTask>() {
			@Override
			public void execute(SeriesListLoadingTask param) {
				koReferencedInstances = param.getKOReferencedInstances();
				List<Series> seriesList = param.getSeriesList();
				onSeriesListProcessingResultComplete(seriesList);
			}});
		return loadingTask;
	}
	
	/**
	 * notifyDataSetChanged makes the list ask getChildrenCount again, which now finds the study in
	 * the map and shows its rows. Both callbacks are called without null checks, so both must have
	 * been set.
	 */
	private void onSeriesListLoadedPostExecute() {
		this.notifyDataSetChanged();
		
		cancelSearchInProgressCallback.execute(null);
		launchImageViewerUriCallback.execute(selectedStudy);
	}
	
	/**
	 * Collapsing leaves no empty expanded group behind; since no map entry was stored, expanding
	 * it again starts a new load. Needs resultsFragment to be set.
	 */
	private void onSeriesListLoadingInterrupted() {
		if (this.currentGroupPosition != -1) {
			this.resultsFragment.getExpandableListView().collapseGroup(this.currentGroupPosition);
		}
	}
	
	/**
	 * Stores the list and KO set under whichever study is selected when processing finishes, so
	 * selectedStudy must not change while the task runs. Locks on the map object itself, so other
	 * code touching the same map should lock on it too. setSeriesMap must have been called first.
	 */
	private void onSeriesListProcessingResultComplete(List<Series> seriesList) {
		synchronized (this.seriesMap) {
			this.seriesMap.put(this.selectedStudy, seriesList);
			this.studyKOReferencedInstances.put(this.selectedStudy, this.koReferencedInstances);
		}
	}
	
	/**
	 * Group positions are indexes into this list; a null list gives zero groups.
	 */
	public void setResults(List<Study> results) {
		this.results = results;
	}
	
	/**
	 * The given map is kept by reference and filled by this adapter as loads finish, so the caller
	 * sees the loaded series too. A study present as a key counts as already loaded.
	 */
	public void setSeriesMap(Map<Study, List<Series>> seriesMap) {
		this.seriesMap = seriesMap;
	}
	
	public void setShowThumbnails(boolean showThumbnails) {
		this.showThumbnails = showThumbnails;
	}
	
	public void setConfig(AppConfiguration config) {
		this.config = config;
	}
	
	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}
	
	public void setResultsFragment(SearchResultsFragment resultsFragment) {
		this.resultsFragment = resultsFragment;
	}
	
	public void setCancelSearchInProgressCallback(ResmdCallBack<Object> cancelSearchInProgressCallback) {
		this.cancelSearchInProgressCallback = cancelSearchInProgressCallback;
	}
	
	public void setIndicateSearchInProgressCallback(ResmdCallBack<String> indicateSearchInProgressCallback) {
		this.indicateSearchInProgressCallback = indicateSearchInProgressCallback;
	}
	
	public void setLaunchImageViewerUriCallback(ResmdCallBack<Study> launchImageViewerUriCallback) {
		this.launchImageViewerUriCallback = launchImageViewerUriCallback;
	}
	
	public void setOpenSeriesCallback(ResmdCallBack<DisplaySeriesInfo> openSeriesCallback) {
		this.openSeriesCallback = openSeriesCallback;
	}
	
	/**
	 * Returns the set from the last finished load, not per study; each study's set is kept in
	 * studyKOReferencedInstances.
	 */
	public HashSet<String> getKOReferencedInstances() {
		return this.koReferencedInstances;
	}
	
	/**
	 * Returns null for a study whose series have not been loaded, since it has no map entry.
	 */
	@Override
    public Object getChild(int groupPosition, int childPosition) {
        Study study = results.get(groupPosition);
		return seriesMap.containsKey(study)
        		? seriesMap.get(study).get(childPosition)
                : null;
    }

	/**
	 * Narrows getChild's result to Series; the list only stores Series values, so the cast holds
	 * for loaded studies.
	 */
	Series getChildSeries(int groupPosition, int childPosition) {
        return (Series)getChild(groupPosition, childPosition);
    }
    
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Report is checked first because it is a Series subtype that needs its own layout of the
     * shared row. The KO set is reassigned on every call, so a recycled row never keeps another
     * study's set.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
    	Series series = getChildSeries(groupPosition, childPosition);
		View childView;
    	if (series instanceof Report) {
    		childView = getReportView((Report)series, convertView);
    	}
    	else {
    		childView = getSeriesView(series, convertView);
    	}
    	((ChildViewHolder)childView.getTag()).koReferencedInstances = studyKOReferencedInstances.get(results.get(groupPosition));
    	return childView;
    }
    
    /**
     * Inflated with no parent; the same series_list_row layout serves both series and report rows,
     * so any recycled child view can show either kind.
     */
    private View createChildView() {
    	View childView = null;
		childView = inflater.inflate(R.layout.series_list_row, null);
		ChildViewHolder holder = new ChildViewHolder();
		holder.seriesDateTime = (TextView)childView.findViewById(R.id.series_date_time);
		holder.institutionName = (TextView)childView.findViewById(R.id.institution_name);
		holder.seriesDescription = (TextView)childView.findViewById(R.id.series_description);
		holder.seriesInstanceCount = (TextView)childView.findViewById(R.id.series_instance_count);
		holder.seriesModalities = (TextView)childView.findViewById(R.id.series_modalities);
		holder.icon = (ImageView)childView.findViewById(R.id.rowicon);
		holder.KOReferenceIcon = (ImageView)childView.findViewById(R.id.koicon);
		
		// With thumbnails off the icon is hidden once here; getSeriesView hides it again on
		// rebind, and getReportView leaves it untouched.
		if (!showThumbnails) {
			holder.icon.setVisibility(View.GONE);
		}
		childView.setTag(holder);
		childView.setOnClickListener(this);
		return childView;
    }
    
    /**
     * Reuses convertView when given, otherwise builds a new row. Each view slot is null-checked so
     * a layout without that view still binds. Every branch sets a value, so a recycled row shows
     * nothing left over from its previous series.
     */
    private View getSeriesView(Series series, View convertView) {
    	View seriesView = convertView;
	    if (seriesView == null) {
	    	seriesView = createChildView();
	    }
			
	    ChildViewHolder holder = (ChildViewHolder)seriesView.getTag();
		if (holder.seriesDateTime != null) {

			String seriesDate = DicomUtilities.formatDateString(context.getApplicationContext(), series.getSeriesDate());
			String seriesTime = DicomUtilities.formatTimeString(context.getApplicationContext(), series.getSeriesTime());
			
			// Blank only when both parts are empty; if just one is empty the text is the other
			// part with a leading or trailing space.
			if (StringUtil.isNullOrEmpty(seriesDate) && StringUtil.isNullOrEmpty(seriesTime)) {
				holder.seriesDateTime.setText("");
			}
			else {
				holder.seriesDateTime.setText(String.format("%1$s %2$s", seriesDate, seriesTime));
			}
		}
		if (holder.institutionName != null) {
			if (StringUtil.isNullOrEmpty(series.getInstitutionName())) {
				holder.institutionName.setText("");
			}
			else {
				holder.institutionName.setText(series.getInstitutionName());
			}
		}
		if (holder.seriesDescription != null) {
			// A formatted number of "3" with description "Axial" gives "3: Axial"; a null number
			// gives just "Axial".
			String seriesNumber = series.getFormattedSeriesNumber();
			if (seriesNumber != null) {
				seriesNumber += ": ";
			}
			else {
				seriesNumber = "";
			}
			
			String description = series.getSeriesDescription();
			// An empty description is replaced by the key-images string for modality "KO" (exact
			// case here) and by the no-description string otherwise.
			if (StringUtil.isNullOrEmpty(description)) {
			    if ("KO".equals(series.getModality()))
			    {
                    description = context.getResources().getString(R.string.key_images);
			    }
			    else
			    {
    				description = context.getResources().getString(R.string.series_no_description);
                }
			}
			
			holder.seriesDescription.setText(seriesNumber + description);
		}
		if (holder.seriesModalities != null) {
			if (series.getModality() == null) {
				holder.seriesModalities.setText("");
			}
			else {
				holder.seriesModalities.setText(series.getModality());
			}
		}
		if (holder.seriesInstanceCount != null) {
			String numberOfInstances = "";
			// Null or "0" shows nothing; "12" shows "(12)".
			if (series.getNumberOfSeriesRelatedInstances() != null && !series.getNumberOfSeriesRelatedInstances().equals("0")) {
				numberOfInstances = String.format("(%1$s)", series.getNumberOfSeriesRelatedInstances());
			}
			holder.seriesInstanceCount.setText(numberOfInstances);
		}
		if (holder.KOReferenceIcon != null) {
			if (series.HasKOInstance()) {
				holder.KOReferenceIcon.setImageBitmap(this.koIconBitmap);
				holder.KOReferenceIcon.setVisibility(View.VISIBLE);
			}
			else {
				holder.KOReferenceIcon.setVisibility(View.GONE);
			}
		}
		// Precedence is: thumbnails off hides the icon, then PDF icon, then KO thumbnail
		// (case-insensitive match), then the series' own thumbnail. With none of these it is
		// INVISIBLE, so the row keeps its icon space and stays aligned with other rows.
		if (holder.icon != null) {
			if (!showThumbnails) {
				holder.icon.setVisibility(View.GONE);
			}
			else if (series.isEncapsulatedPdf()) {
				holder.icon.setImageBitmap(this.pdfIconBitmap);
				holder.icon.setVisibility(View.VISIBLE);
			}
			else if ("KO".equalsIgnoreCase(series.getModality())) {
				holder.icon.setImageBitmap(this.koThumbnailBitmap);
				holder.icon.setVisibility(View.VISIBLE);
			}
			else if (series.getThumbnailIcon() != null) {
				holder.icon.setImageBitmap(series.getThumbnailIcon());
				holder.icon.setVisibility(View.VISIBLE);
			}
			else {
				holder.icon.setVisibility(View.INVISIBLE);
			}
		}
		// Kept on the holder so onClick can tell which series the tapped row shows.
		holder.series = series;
		return seriesView;
    }
    
    /**
     * Reuses the series row's slots for patient data: the date-time slot shows the patient name,
     * institution shows the patient ID, description shows the accession number, modalities shows
     * the birth date and instance count shows the sex.
     */
    private View getReportView(Report report, View convertView) {
    	View reportView = convertView;
	    if (reportView == null) {
	    	reportView = createChildView();
	    }
			
	    ChildViewHolder holder = (ChildViewHolder)reportView.getTag();
		if (holder.seriesDateTime != null) {
			holder.seriesDateTime.setText(DicomUtilities.formatNameString(report.getPatientName()));
		}
		if (holder.institutionName != null) {
			String patientIDString = String.format("%s %s", 
					context.getResources().getString(R.string.patient_id_label),
					report.getPatientID());
			holder.institutionName.setText(patientIDString);
		}
		if (holder.seriesDescription != null) {
			holder.seriesDescription.setText(String.format("%s %s", 
					context.getResources().getString(R.string.accession_label),
					report.getAccessionNumber() == null ? "" : report.getAccessionNumber()));
		}
		if (holder.seriesModalities != null) {
			String dateOfBirthString = String.format("%s %s", 
					context.getResources().getString(R.string.date_of_birth_label),
					DicomUtilities.formatDateString(context.getApplicationContext(), report.getPatientBirthDate()));
			holder.seriesModalities.setText(dateOfBirthString);
		}
		if (holder.seriesInstanceCount != null) {
			// Falls back to "O" when the report has no sex value.
			String gender = "O";
			if (!StringUtil.isNullOrEmpty(report.getPatientSex())) {
				gender = report.getPatientSex();
			}
			holder.seriesInstanceCount.setText(String.format("%s %s", 
					context.getResources().getString(R.string.gender_label),
					gender));
		}
		if (holder.icon != null && this.showThumbnails) {
			holder.icon.setImageBitmap(this.reportIconBitmap);
			holder.icon.setVisibility(View.VISIBLE);
		}
		// Reports never show the KO marker, including on a recycled row that showed it for a
		// series.
		holder.KOReferenceIcon.setVisibility(View.GONE);
		holder.series = report;
		return reportView;
    }

    /**
     * Zero until the study's series are loaded, so an expanded group stays empty until
     * post-execute refreshes the list.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
    	Study study = results.get(groupPosition);
        return seriesMap.containsKey(study)
        		? seriesMap.get(study).size()
                : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return results.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return results == null ? 0 : results.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * Looks up the row views once per new view and keeps them in a GroupViewHolder tag. When birth
     * date or sex is missing, their label is cleared along with the value, so no bare label is
     * shown.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;
        GroupViewHolder holder;
        if (v == null) {
            v = inflater.inflate(R.layout.study_list_row, null);
            holder = new GroupViewHolder();
            
            holder.patientName = (TextView)v.findViewById(R.id.patient_name);
            holder.patientId = (TextView)v.findViewById(R.id.patient_id);
            holder.patientBirthdateLabel = (TextView)v.findViewById(R.id.label_patient_birthdate);
            holder.patientBirthdate = (TextView)v.findViewById(R.id.patient_birthdate);
            holder.patientSexLabel = (TextView)v.findViewById(R.id.label_patient_sex);
            holder.patientSex = (TextView)v.findViewById(R.id.patient_sex);
            holder.studyDate = (TextView)v.findViewById(R.id.study_date);
            holder.studyTime = (TextView)v.findViewById(R.id.study_time);
            holder.studyDescription = (TextView)v.findViewById(R.id.study_description);
            holder.studyArchive = (TextView)v.findViewById(R.id.study_archive);
            holder.icon = (ImageView)v.findViewById(R.id.rowicon);
            v.setTag(holder);
            
        } else {
            holder = (GroupViewHolder)v.getTag();
        }
        
        Study study = results.get(groupPosition);
        if (holder.patientName != null) {
        	holder.patientName.setText(DicomUtilities.formatNameString(study.getPatientName()));
        }
        if (holder.patientId != null) {
        	holder.patientId.setText(study.getPatientID());
        }
        if (holder.patientBirthdate != null) {
        	String patientBirthdate = study.getPatientBirthDate();
        	if (!StringUtil.isNullOrEmpty(patientBirthdate)) {
        		holder.patientBirthdateLabel.setText(context.getResources().getString(R.string.date_of_birth_label));
        		holder.patientBirthdate.setText(DicomUtilities.formatDateString(context.getApplicationContext(), patientBirthdate));
        	}
        	else {
        		holder.patientBirthdateLabel.setText("");
        		holder.patientBirthdate.setText("");
        	}
        }
        if (holder.patientSex != null) {
        	String patientSex = study.getPatientSex();
        	if (!StringUtil.isNullOrEmpty(patientSex)) {
        		holder.patientSexLabel.setText(context.getResources().getString(R.string.gender_label));
        		holder.patientSex.setText(patientSex);
        	}
        	else {
        		holder.patientSexLabel.setText("");
        		holder.patientSex.setText("");
        	}
        }
        if (holder.studyDate != null) {
        	String studyDate = DicomUtilities.formatDateString(context.getApplicationContext(), study.getStudyDate());
        	
        	if (!StringUtil.isNullOrEmpty(studyDate)) {
        		holder.studyDate.setText(studyDate);
        	}
        	else {
        		holder.studyDate.setText("");
        	}
        }
        if (holder.studyTime != null) {
        	String studyTime = DicomUtilities.formatTimeString(context.getApplicationContext(), study.getStudyTime());
        	
        	if (!StringUtil.isNullOrEmpty(studyTime)) {
        		holder.studyTime.setText(studyTime);
        	}
        	else {
        		holder.studyTime.setText("");
        	}
        }
        if (holder.studyDescription != null) {
        	String description = StringUtil.isNullOrEmpty(study.getStudyDescription())
        					? ""
        					: study.getStudyDescription();
        	String modalities = DicomUtilities.formatModalityString(context.getApplicationContext(), study.getModalitiesInStudy());
        	// Modalities come first in parentheses with no space: a modality string "CT" and
        	// description "HEAD" give "(CT)HEAD"; an empty description gives "(CT)".
        	holder.studyDescription.setText(String.format("(%s)%s", modalities, description));
        }
        if (holder.studyArchive != null) {
        	// Shows the accession number only when config is set and has the replace-archive
        	// feature; otherwise, including a null config, shows the repository name.
        	if (this.config != null && this.config.hasFeature(AppConfiguration.Feature.REPLACE_ARCHIVE_WITH_ACCESSION)) {
        		holder.studyArchive.setText(study.getAccessionNumber());
        	}
        	else {
        		holder.studyArchive.setText(study.getRepositoryName());
        	}
        }
        return v;    
    }
    
    /**
     * Caches a group row's views as its tag so rebinding skips findViewById.
     */
    static class GroupViewHolder {
    	TextView patientName;
    	TextView patientId;
    	TextView patientBirthdateLabel;
    	TextView patientBirthdate;
    	TextView patientSexLabel;
    	TextView patientSex;
    	TextView studyDate;
    	TextView studyTime;
    	TextView studyDescription;
    	TextView studyArchive;
    	ImageView icon;
    }
    
    /**
     * Besides cached views, carries the bound series and its study's KO set so onClick can build a
     * DisplaySeriesInfo without looking up positions.
     */
    static class ChildViewHolder {
    	TextView seriesDateTime;
        TextView institutionName;
        TextView seriesDescription;
        TextView seriesInstanceCount;
        TextView seriesModalities;
        ImageView icon;
        ImageView KOReferenceIcon;
        Series series;
        HashSet<String> koReferencedInstances;
    }

	/**
	 * Loaded series stay in the map after collapsing, so re-expanding the group shows them without
	 * a new load.
	 */
	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	/**
	 * Position and study are recorded before the loaded check, so the task's callbacks act on the
	 * study just expanded. Needs seriesMap, config and progressDialog to be set.
	 */
	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
		
		currentGroupPosition = groupPosition;
        
        selectedStudy = results.get(groupPosition);
        
        // Run the async task only if the study has not been expanded before.
        if (!seriesMap.containsKey(selectedStudy)) {
        	// The connection is read at expansion time, so each load uses whatever server
        	// connection is current then.
        	ServerConnection connection = ResMDApplication.getCurrentServerConnection();
        	
        	String messageStr = context.getResources().getString(R.string.search_query_for_series);
        	// The only callback here that may be left unset; the others are called without null
        	// checks.
        	if (indicateSearchInProgressCallback != null) {
        		indicateSearchInProgressCallback.execute(messageStr);
        	}
        	seriesLoadingTask = createSeriesListLoadingTask(config, connection);
        	
        	seriesLoadingTask.execute(selectedStudy);
        	// The cancel listener is replaced on each new load. It cancels the task with
        	// interruption allowed and then stops the search indicator through the cancel
        	// callback.
        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Log.d(TAG, "Cancelling series loading...");
					seriesLoadingTask.cancel(true);
					
					cancelSearchInProgressCallback.execute(null);
				}});
        }
	}

	/**
	 * False because every id is 0 and cannot identify a row.
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public void onClick(View v) {
		// Passes the KO set of the row's study by reference, not a copy: null until that study's
		// series are loaded.
		ChildViewHolder holder = (ChildViewHolder)v.getTag();
		// The holder's series and KO set are the ones bound by the last getChildView call for this
		// row.
		DisplaySeriesInfo info = new DisplaySeriesInfo(holder.series, holder.koReferencedInstances);
		// openSeriesCallback must be set before any row is clicked; it is called without a null
		// check.
		openSeriesCallback.execute(info);
		return;
	}
}
