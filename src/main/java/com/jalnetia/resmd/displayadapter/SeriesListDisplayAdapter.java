/*
 * Builds the rows of the drawer's series page from one study's list of reports and series, and
 * turns taps on those rows into selection callbacks. The constructor inserts a Reports and a
 * Series section header into the list. For each position, getView then picks a header, report or
 * series binding. Report and series rows share one inflated layout, and its view holder remembers
 * the bound item. onClick reads that holder back to open a report, load a series, select its
 * single volume or open a volume sub-list on the drawer pager; finished selections close the
 * drawer by broadcasting the series list for the chosen layout cell, then running the completion
 * callback.
 */
package com.jalnetia.resmd.displayadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnetia.resmd.DicomUtilities;
import com.jalnetia.resmd.DrawerPagerAdapter;
import com.jalnetia.resmd.ResMDCallbackHandler;
import com.jalnetia.resmd.ResMDFramework;
import com.jalnetia.resmd.ResMDLayoutView;
import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.Instance;
import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.ReportHeader;
import com.jalnetia.resmd.model.ResmdVolume;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.SeriesHeader;
import com.jalnetia.resmd.util.LayoutUtil;
import com.jalnetia.resmd.util.ResmdDrawerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import calrinor.util.StringUtil;

/**
 * The adapter for building the list of series items for the SeriesPage of the drawer view
 *
 */
public class SeriesListDisplayAdapter extends ResmdBaseListDisplayAdapter {
	@SuppressWarnings("unused")
	private static final String TAG = SeriesListDisplayAdapter.class.getSimpleName();
	
	/**
	 * Caches one row's child views so binding avoids repeated findViewById lookups.
	 * createSeriesChildView sets it as the row view's tag, and any recycled row view without this
	 * tag is rebuilt rather than reused.
	 */
	public static class ResmdSeriesViewHolder {
		public TextView seriesDateTime; 
		public TextView institutionName; 
		public TextView seriesDescription; 
		public TextView seriesModality; 
		public TextView numberOfInstances; 
		public ImageView icon; 
		public ImageView KOReferenceIcon;
		public ImageView VolumeIcon;
		public RelativeLayout splitViewImageButtons;
		public ImageButton left_top;
		public ImageButton right_bottom;
		
		public Series resmdSeries; // this is used to store the data assoc with this vh
		public String identifierKeyForStudy;
		/**
		 * position and parent record where the row view was first created; they are not updated
		 * when the view is recycled for another position.
		 */
		public int position;
		public ViewGroup parent;
	}

	private final Bitmap pdfIconBitmap;
	private final Bitmap reportIconBitmap;
	/**
	 * The caller's list itself, not a copy: section headers are inserted into it, and the same
	 * list is broadcast on selection.
	 */
	private ArrayList<Series> seriesList;
	private String identifierForStudy;
	/**
	 * Only forwarded in the selection broadcast; never read when binding rows.
	 */
	private Set<String> koReferencedInstances;
	/**
	 * Supplies the callbacks cached below and answers isSeriesLoaded during clicks.
	 */
	private ResMDCallbackHandler resmdCallbackHandler;
	private ResmdCallBack<Series> onReportSelected;
	private ResmdCallBack<Series> onSeriesSelected;
	private ResmdCallBack<Map<String, Object>> onVolumeSelected;
	protected ResmdCallBack<Object> onVolumeSelectionComplete;
	private ResmdCallBack<Map<String, Object>> splitViewLoadOrSelectCallback;
	
	/**
	 * seriesList must be assigned before addSectionHeaders, which reads element 0 and mutates the
	 * list, so the list must be non-empty. Both drawables must be BitmapDrawables or the casts
	 * throw; the callback references are fetched once here and kept for the adapter's life.
	 */
	public SeriesListDisplayAdapter(Context context, String identifierForStudy, ArrayList<Series> resmdSeriesList, Set<String> koReferencedInstances, ResMDFramework framework, ResMDLayoutView layoutView, ResMDCallbackHandler resmdCallbackHandler) {
		super(context, framework, layoutView);
		this.seriesList = resmdSeriesList;
		this.identifierForStudy = identifierForStudy;
		this.koReferencedInstances = koReferencedInstances;
		this.addSectionHeaders();
		
		BitmapDrawable pdfDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.pdf_icon);
		pdfIconBitmap = pdfDrawable.getBitmap();
		
		BitmapDrawable reportDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.report_icon);
		reportIconBitmap = reportDrawable.getBitmap();
		
		this.resmdCallbackHandler = resmdCallbackHandler;
		this.onReportSelected = resmdCallbackHandler.getReportSelectedCallback();
		this.onSeriesSelected = resmdCallbackHandler.getSeriesSelectedCallback();
		this.onVolumeSelected = resmdCallbackHandler.getVolumeSelectedCallback();
		this.onVolumeSelectionComplete = resmdCallbackHandler.getVolumeSelectionCompleteCallback();
		this.splitViewLoadOrSelectCallback = resmdCallbackHandler.getSplitViewLoadOrSelectCallback();
	}
	
	
	public ArrayList<Series> getSeriesList() {
		return this.seriesList;
	}
	
	/**
	 * Expects reports first, then series. The pass is skipped when element 0 is already a header,
	 * so a second adapter over the same list adds no duplicates. Example [R1, R2, S1]: i=0 inserts
	 * a ReportHeader at 0, giving [RH, R1, R2, S1]. i=1 and i=2 are reports past index 0 and are
	 * skipped. i=3 is S1, so a SeriesHeader goes in at 3, giving [RH, R1, R2, SH, S1]. [S1]
	 * becomes [SH, S1]; a list of only reports gets only a ReportHeader.
	 */
	private void addSectionHeaders() {
		// behavior: need a section header for the reports, and a header for the series; if there is no report, just series
		if (! (seriesList.get(0) instanceof ReportHeader) && ! (seriesList.get(0) instanceof SeriesHeader)) {
			for (int i = 0; i < seriesList.size(); i++) {
				Series currentItem = seriesList.get(i);
				
				if (currentItem instanceof Report && (i==0)) {
					// this is a report and there is no headerSeries
					ReportHeader header = new ReportHeader();
					header.setLabel("Reports");
					// Headers copy the first item's study UID and repository name, which lets
					// onClick read them from seriesList.get(0).
					header.setStudyInstanceUID(currentItem.getStudyInstanceUID());
					header.setRepositoryName(currentItem.getRepositoryName());
					header.setPatientName(currentItem.getPatientName());
					// Inserting at i shifts the report to i+1, which the next iteration visits;
					// the i==0 test keeps it from adding a second header.
					seriesList.add(i, header);
				} else if (! (currentItem instanceof Report)){
					// this is a series, we have reached the end of the list of reports if there were any
					SeriesHeader header = new SeriesHeader();
					header.setLabel("Series");
					header.setStudyInstanceUID(currentItem.getStudyInstanceUID());
					header.setRepositoryName(currentItem.getRepositoryName());
					header.setPatientName(currentItem.getPatientName());
					seriesList.add(i, header);
					// Returning right after the insert keeps the loop from meeting the shifted
					// series again and adding more headers.
					return;
				}
			}
		}
	}
	
	@Override
	public int getCount() {
		return seriesList.size();
	}

	@Override
	public Object getItem(int position) {
		return seriesList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Series series = seriesList.get(position);
		
		
		View childView;
		// Headers are tested first, so a header item never reaches the report or series bindings.
		if ( (series instanceof ReportHeader) || (series instanceof SeriesHeader) ) {
			childView = getHeaderView(series, convertView, position, parent);
		} else if (series instanceof Report) {
			childView = getReportView(series, convertView, position, parent);
		} else {
			childView = getSeriesView(series, convertView, position, parent);
			ResmdSeriesViewHolder tag = (ResmdSeriesViewHolder) childView.getTag();
		}
		
		return childView;
	}


	// create a view for a report row, reusing the passed view if it carries a view holder
	private View getReportView(Series report, View convertView, int position, ViewGroup parent) {
		// Report rows reuse the series row layout; any recycled view without a holder tag is
		// replaced by a freshly inflated row.
		View reportView = convertView;
		
		
		if (reportView == null) {
			reportView = createSeriesChildView(report, position, parent);
		} else if (reportView.getTag() == null) {
			reportView = createSeriesChildView(report, position, parent);
		}
		
		reportView.setOnClickListener(this);
		
		ResmdSeriesViewHolder holder = (ResmdSeriesViewHolder) reportView.getTag();
		
		
		// The series-row fields are repurposed for patient data: date/time shows the name,
		// institution the patient ID, description the accession number, modality the birth date
		// and instance count the sex.
		if (holder.seriesDateTime != null) {
			holder.seriesDateTime.setText(DicomUtilities.formatNameString(report.getPatientName()));
		} 
		
		if (holder.institutionName != null) {
			String patientIDString = String.format("%s %s", context.getResources().getString(R.string.patient_id_label), report.getPatientID());
			holder.institutionName.setText(patientIDString);
		}
		
		if (holder.seriesDescription != null) {
			holder.seriesDescription.setText(String.format("%s %s", context.getResources().getString(R.string.accession_label), (report.getAccessionNumber() == null) ? "" : report.getAccessionNumber()));
		}
		
		if (holder.seriesModality != null) {
			String dateOfBirthString = String.format("%s %s", context.getResources().getString(R.string.date_of_birth_label), DicomUtilities.formatDateString(context.getApplicationContext(), report.getPatientBirthDate()));
			holder.seriesModality.setText(dateOfBirthString);
		}
		
		
		if (holder.numberOfInstances != null) {
			String gender = "O";		//Gender Literal for Other
			if (!StringUtil.isNullOrEmpty(report.getPatientSex())) {
				gender = report.getPatientSex();
			}
			holder.numberOfInstances.setText(String.format("%s %s", context.getResources().getString(R.string.gender_label), gender));
		}
		
		// A recycled series row may have left these parts visible or highlighted, so each is reset
		// here. These three views are used without the null checks given to the text fields.
		holder.KOReferenceIcon.setVisibility(View.GONE);
		
		if (holder.icon != null) {
			holder.icon.setImageBitmap(reportIconBitmap);
			holder.icon.setVisibility(View.VISIBLE);
		}
		
		// onClick reads the bound item back from the holder, so it must be set on every bind.
		holder.resmdSeries = report;
		holder.identifierKeyForStudy = identifierForStudy;

		holder.splitViewImageButtons.setVisibility(View.GONE);
		holder.VolumeIcon.setVisibility(View.GONE);
		reportView.setBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));
		
		return reportView;
	}

	// create a view for the child
	private View getSeriesView(Series series, View convertView, int position, ViewGroup parent) {
		View seriesView = convertView;
		if (seriesView == null) {
			seriesView = createSeriesChildView(series, position, parent);
		} else if (seriesView.getTag() == null) { // reused view without a holder, create a fresh one
			seriesView = createSeriesChildView(series, position, parent);
		}
		
		ResmdSeriesViewHolder holder = (ResmdSeriesViewHolder) seriesView.getTag();
		seriesView.setOnClickListener(this);
		
		// When both formatted parts are empty the label is blank; otherwise they are joined with
		// one space, even if one part is empty.
		if (holder.seriesDateTime != null) {
			String seriesDate = DicomUtilities.formatDateString(context.getApplicationContext(), series.getSeriesDate());
			String seriesTime = DicomUtilities.formatTimeString(context.getApplicationContext(), series.getSeriesTime());
			
			if (StringUtil.isNullOrEmpty(seriesDate) && StringUtil.isNullOrEmpty(seriesTime)) {
				holder.seriesDateTime.setText("");
			} else {
				holder.seriesDateTime.setText(String.format("%1$s %2$s", seriesDate, seriesTime));
			}
		} 
		
		if (holder.institutionName != null) {
			if (StringUtil.isNullOrEmpty(series.getInstitutionName())) {
				holder.institutionName.setText("");
			} else {
				holder.institutionName.setText(series.getInstitutionName());
			}
		}
		
		if (holder.seriesDescription != null) {
			String numberString = series.getFormattedSeriesNumber(); 
			// Number "3" and description "CT Chest" give "3: CT Chest"; a null number leaves just
			// the description.
			numberString = (numberString != null) ? (numberString += ": ") : "";
			String description = series.getSeriesDescription();
			
			// An empty description falls back to a resource string, chosen by an exact,
			// case-sensitive "KO" modality test.
			if (StringUtil.isNullOrEmpty(description)) {
				if ("KO".equals(series.getModality())) {
					description = context.getResources().getString(R.string.key_images);
				} else {
					description = context.getResources().getString(R.string.series_no_description);
				}
			}
			
			holder.seriesDescription.setText(numberString + description);
		}
		
		if (holder.seriesModality != null) {
			if (series.getModality() == null) {
				holder.seriesModality.setText("");
			} else {
				holder.seriesModality.setText(series.getModality());
			}
		}
		
		if (holder.numberOfInstances != null) {
			String countString = "";
			// A null count or "0" shows nothing; "12" shows "(12)".
			if (series.getNumberOfSeriesRelatedInstances() != null && ! series.getNumberOfSeriesRelatedInstances().equals("0")) {
				countString = String.format("(%1$s)", series.getNumberOfSeriesRelatedInstances());
			}
			holder.numberOfInstances.setText(countString);
		}
		
		if (holder.KOReferenceIcon != null) {
			// if series HasKOInstance show the icon, otherwise don't show it
			if (series.HasKOInstance()) {
				holder.KOReferenceIcon.setImageBitmap(this.koIconBitmap);
				holder.KOReferenceIcon.setVisibility(View.VISIBLE);
			} else {
				holder.KOReferenceIcon.setVisibility(View.GONE);
			}
		}
		
		// Icon precedence: an Instance gets the PDF icon, then a KO modality in any letter case
		// gets the KO thumbnail, then the first volume's thumbnail. With none of these the icon is
		// INVISIBLE, which keeps its space in the row.
		if (holder.icon != null) {
			if (series instanceof Instance) {
				holder.icon.setImageBitmap(pdfIconBitmap);
				holder.icon.setVisibility(View.VISIBLE);
			} else if ("KO".equalsIgnoreCase(series.getModality())) {
				holder.icon.setImageBitmap(this.koThumbnailBitmap);
				holder.icon.setVisibility(View.VISIBLE);
			} else if (series.getResmdVolumeArrayList().size() > 0) {
				holder.icon.setImageBitmap(series.getResmdVolumeArrayList().get(0).getThumbnailBitmap());
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				holder.icon.setVisibility(View.INVISIBLE);
			}
		}
		
		// Both helpers reset the row's background, split buttons and volume icon before deciding,
		// clearing state left by the previous item in a recycled view.
		showHideSplitViewButtons(series, seriesView);
		showHideVolumeIcon(series, seriesView);
		
		holder.resmdSeries = series;
		holder.identifierKeyForStudy = identifierForStudy;
		
		return seriesView;
	}
	
	// create a view for the header, if the passed view is a textview, reuse it.
	private View getHeaderView(Series series, View convertView, int position, ViewGroup parent) {
		View headerView = convertView;
		
		// Any TextView is reused as a header, and the casts below require the inflated header
		// layout's root to be a TextView.
		if (headerView == null || ! (headerView instanceof TextView) ) {
			headerView = inflater.inflate(R.layout.sectional_list_header, null);
		}
		
		if (series instanceof ReportHeader) { 
			((TextView) headerView).setText(R.string.reports);
		} else if (series instanceof SeriesHeader) {
			((TextView) headerView).setText(R.string.series);
		} else {
			((TextView) headerView).setText("");
		}
		return headerView;
	}

	private View createSeriesChildView(Series series, int position, ViewGroup parent) {
		// Inflating with a null root means inflate does not apply the row XML root's layout
		// parameters.
		View childView = inflater.inflate(R.layout.drawer_series_list_row, null);
		ResmdSeriesViewHolder holder = new ResmdSeriesViewHolder();
		holder.seriesDateTime = (TextView) childView.findViewById(R.id.series_date_time);
		holder.institutionName = (TextView) childView.findViewById(R.id.institution_name);
		holder.seriesDescription = (TextView) childView.findViewById(R.id.series_description);
		holder.numberOfInstances = (TextView) childView.findViewById(R.id.series_instance_count);
		holder.seriesModality = (TextView) childView.findViewById(R.id.series_modality);
		holder.icon = (ImageView) childView.findViewById(R.id.rowicon);
		holder.KOReferenceIcon =  (ImageView) childView.findViewById(R.id.koicon);
		holder.VolumeIcon = (ImageView) childView.findViewById(R.id.volumeicon);
		holder.splitViewImageButtons = (RelativeLayout) childView.findViewById(R.id.series_split_view_image_btns);
		holder.left_top = (ImageButton) childView.findViewById(R.id.series_split_left_top_image_btn);
		holder.right_bottom = (ImageButton) childView.findViewById(R.id.series_split_right_bottom_image_btn);
		holder.position = position;
		holder.parent = parent;
	    childView.setTag(holder);
		return childView;
	}

	/**
	 * One listener serves whole rows and the two split buttons of every row, told apart by view
	 * id. selectedLayoutCell stays -1 unless a branch picks a cell. closeDrawer stays true unless
	 * a branch keeps the drawer open for a further choice.
	 */
	@Override
	public void onClick(View v) {
		boolean closeDrawer = true;
		int selectedLayoutCell = -1; // setting the current layout cell
		
		// Left/top targets cell 0 and right/bottom cell 1. This map's keys start in lower case,
		// unlike the single-volume map below.
		if (v.getId() == R.id.series_split_left_top_image_btn) {
			selectedLayoutCell = 0;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("view", v);
			params.put("layoutCell", selectedLayoutCell);
			params.put("identifierForStudy", identifierForStudy);
			// seriesList.get(0) is a header holding values copied from the first item, so the
			// split buttons send the study's UID and repository rather than the tapped row's.
			params.put("studyInstanceUID", seriesList.get(0).getStudyInstanceUID());
			params.put("repositoryName", seriesList.get(0).getRepositoryName());
		
			// call the callback to complete the volume selection
			this.splitViewLoadOrSelectCallback.execute(params);
		} else if (v.getId() == R.id.series_split_right_bottom_image_btn) {
			selectedLayoutCell = 1;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("view", v);
			params.put("layoutCell", selectedLayoutCell);
			params.put("identifierForStudy", identifierForStudy);
			params.put("studyInstanceUID", seriesList.get(0).getStudyInstanceUID());
			params.put("repositoryName", seriesList.get(0).getRepositoryName());
		
			// call the callback to complete the volume selection
			this.splitViewLoadOrSelectCallback.execute(params);
		} else {
			// the row's view holder carries the selected series
			Object tag = v.getTag();
			if (tag instanceof ResmdSeriesViewHolder) {
				ResmdSeriesViewHolder holder = (ResmdSeriesViewHolder) tag;
				Series selectedResmdSeries = holder.resmdSeries;
				
				// A Report or an Instance goes to the report callback, and the drawer then closes
				// with cell -1.
				if ( selectedResmdSeries instanceof Report || selectedResmdSeries instanceof Instance) {
					// report series or encapsulated PDF instance selected: the report callback opens it
					this.onReportSelected.execute(selectedResmdSeries);
				} else if (selectedResmdSeries.getResmdVolumeArrayList().size() == 0 || !resmdCallbackHandler.isSeriesLoaded(selectedResmdSeries)) {
					// series with no volumes, or of a study not loaded yet, selected: it is loaded
					// check layout state 
					String layoutMode = LayoutUtil.getLayoutMode(framework);
					// In split mode nothing is loaded here and the drawer stays open, leaving the
					// cell choice to the split buttons. showHideSplitViewButtons shows those only
					// for series with at most one volume.
					if (layoutMode.equals("Split")) {
						// split view mode, don't close drawer, stay on this page
						closeDrawer = false;
					} else {
						selectedLayoutCell = 0;
						this.onSeriesSelected.execute(selectedResmdSeries);
					}
				} else if (selectedResmdSeries.getResmdVolumeArrayList().size() < 2) {
					String layoutMode = LayoutUtil.getLayoutMode(framework);
					if (layoutMode.equals("Split")) {
						// split view mode, don't close drawer, stay on this page
						closeDrawer = false;
					} else {
						// do not show a sub list if there is just one volume, just close the drawer.
						selectedLayoutCell = 0;
						ResmdVolume selectedVolume = selectedResmdSeries.getResmdVolumeArrayList().get(0);
						
						// call the callback to complete the volume selection
						Map<String, Object> volumeSelectionParams = new HashMap<String, Object>();
						// Receivers read these capitalised keys by exact name.
						volumeSelectionParams.put("resmdvolume", selectedVolume); // just one volume in the series
						volumeSelectionParams.put("StudyInstanceUID", selectedResmdSeries.getStudyInstanceUID());
						volumeSelectionParams.put("RepositoryName", selectedResmdSeries.getRepositoryName());
						this.onVolumeSelected.execute(volumeSelectionParams);
					}
				} else {					
					// show the volumes of the series in a sub list which uses the same callbacks as this class
					VolumeListDisplayAdapter volumeListDisplayAdapter = new VolumeListDisplayAdapter(context, identifierForStudy, selectedResmdSeries, framework, layoutView);
					volumeListDisplayAdapter.setVolumeSelectedCallback(onVolumeSelected);
					volumeListDisplayAdapter.setOnVolumeSelectionCompleteCallback(onVolumeSelectionComplete);
					volumeListDisplayAdapter.setSplitViewLoadOrSelectCallback(this.splitViewLoadOrSelectCallback);
					
					// get the viewpager from the activity and replace the current adapter on the viewpager with a reset
					Activity resmdActivity = (Activity) context;
					ViewPager drawerViewPager = (ViewPager) resmdActivity.findViewById(R.id.drawer_viewpager);
					DrawerPagerAdapter drawerPagerAdapter = (DrawerPagerAdapter) drawerViewPager.getAdapter();
					// The new adapter is handed to the pager adapter before the page switch below.
					drawerPagerAdapter.setVolumeListDisplayAdapter(volumeListDisplayAdapter);
					drawerPagerAdapter.forceResetVolumeListView();
					
					drawerViewPager.setCurrentItem(ResmdDrawerUtil.DrawerPage.VolumesPage.getPageNumber());
					
					// The drawer stays open on the Volumes page so the user can pick a volume.
					closeDrawer = false;
				}
			}
		}
		
		// Only finished selections reach here with closeDrawer still true; report selections pass
		// cell -1.
		if (closeDrawer) {
			this.closeDrawer(selectedLayoutCell);
		}
	}
	
	/**
	 * Without a completion callback neither the broadcast nor the callback happens.
	 */
	private void closeDrawer(int selectedLayoutCell) {
		// call the callback to complete the volume selection
		if (this.onVolumeSelectionComplete != null) {
			this.broadcastSwitchSelectedSeriesList(selectedLayoutCell); // send the layoutCell id we were invoked on so the series list is switched for that cell
			// sendBroadcastSync has already run the receivers, so they see the new series list
			// before the completion callback fires.
			this.onVolumeSelectionComplete.execute(null);
		}
	}
	
	/**
	 * The whole list, header items included, travels as one extra. The putParcelableArrayListExtra
	 * signature requires Series to be Parcelable.
	 */
	private void broadcastSwitchSelectedSeriesList(int selectedLayoutCell) {
		Intent switchSeries = new Intent("SwitchSeriesList");
		switchSeries.putExtra("UniqueHashForStudy", this.identifierForStudy);
		switchSeries.putParcelableArrayListExtra("SeriesList", this.seriesList);
		
		// The KO list extra is added only when non-empty, so receivers must treat its absence as
		// having no references.
		if (koReferencedInstances != null && ! koReferencedInstances.isEmpty()) {
			// convert the koReferencedInstances collection to a list
			ArrayList<String> refList = new ArrayList<String>(this.koReferencedInstances);
			switchSeries.putStringArrayListExtra("KOReferenceInstanceList", refList);
		}
		switchSeries.putExtra("LayoutCell", selectedLayoutCell);
		
		// Receivers registered with the local manager for the "SwitchSeriesList" action get the
		// intent on this thread before the call returns.
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(switchSeries);
	}

	
	/**
	 * The icon is reset to GONE on each bind and shown only for more than one volume, the same
	 * count at which onClick opens the volume sub-list.
	 */
	private void showHideVolumeIcon(Series series, View seriesView) {
		ResmdSeriesViewHolder holder = (ResmdSeriesViewHolder) seriesView.getTag();
		holder.VolumeIcon.setImageBitmap(this.volumeIconBitmap);
		holder.VolumeIcon.setVisibility(View.GONE);
		
		// show the volume icon for volume sets
		if (series.getResmdVolumeArrayList().size() > 1) {
			holder.VolumeIcon.setVisibility(View.VISIBLE);
		}
	}
	
	private void showHideSplitViewButtons(Series series, View seriesView) {
		ResmdSeriesViewHolder holder = (ResmdSeriesViewHolder) seriesView.getTag();
		
		// The background and split buttons are reset first because the row view may have shown
		// another series.
		seriesView.setBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));
		holder.splitViewImageButtons.setVisibility(View.GONE);
		
		// highlight the row if any of its volumes is loaded
		for (int i = 0; i < series.getResmdVolumeArrayList().size(); i++) {
			ResmdVolume volume = series.getResmdVolumeArrayList().get(i);
			// A result of -1 means the volume is in no cell; any other value gives the row the
			// selected border, and the first match ends the search.
			int viewWithVolume = isLoadedVolume(volume.getName());
		
			if (viewWithVolume != -1) {
				seriesView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selected_volume_border));
				break;
			}
		}
		
		// Split buttons are offered only for series with zero or one volume; larger series are
		// chosen through the volume sub-list.
		if (series.getResmdVolumeArrayList().size() <= 1) {
			int viewWithVolume = -1;
			if (series.getResmdVolumeArrayList().size() > 0) {
				ResmdVolume resmdVolume = series.getResmdVolumeArrayList().get(0);
				viewWithVolume = isLoadedVolume(resmdVolume.getName());
			}
		
			String layoutMode = LayoutUtil.getLayoutMode(framework);
		
			if (layoutMode.equals("Split")) {
				holder.splitViewImageButtons.setVisibility(View.VISIBLE);
				
				// Landscape uses side-by-side icons, and any other orientation uses stacked top
				// and bottom icons.
				if (getOrientation().equalsIgnoreCase("landscape")) {
					holder.left_top.setImageResource(R.drawable.side_by_side_left);
					holder.right_bottom.setImageResource(R.drawable.side_by_side_right);
				} else {
					holder.left_top.setImageResource(R.drawable.stacked_top);
					holder.right_bottom.setImageResource(R.drawable.stacked_bottom);
				}
				
				holder.left_top.setOnClickListener(this);
				holder.right_bottom.setOnClickListener(this);
				
				holder.left_top.setBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));
				holder.right_bottom.setBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));
				// Clearing the drawable after setting the color leaves both buttons with no
				// background before the highlight below.
				holder.left_top.setBackgroundDrawable(null);
				holder.right_bottom.setBackgroundDrawable(null);
				
				if (viewWithVolume != -1) {
					// The cell value picks the pressed look: 0 marks left/top, 1 marks
					// right/bottom, 2 marks both. For 0 or 1 the other button gets the selected
					// color, and any other value leaves both plain.
					switch (viewWithVolume) {
					case 0:
						holder.left_top.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.radial_gradient_layout_button_pressed));
						holder.right_bottom.setBackgroundColor(context.getResources().getColor(R.color.volume_selected_color));
						break;
					case 1:
						holder.left_top.setBackgroundColor(context.getResources().getColor(R.color.volume_selected_color));
						holder.right_bottom.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.radial_gradient_layout_button_pressed));
						break;
					case 2:
						holder.left_top.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.radial_gradient_layout_button_pressed));
						holder.right_bottom.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.radial_gradient_layout_button_pressed));
						break;
					}
				}
			}
		}
	}
}
