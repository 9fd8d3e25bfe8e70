package com.jalnetia.resmd;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.dataloader.DataLoader;
import com.jalnetia.resmd.displayadapter.SeriesListDisplayAdapter;
import com.jalnetia.resmd.displayadapter.VolumeListDisplayAdapter;
import com.jalnetia.resmd.model.Instance;
import com.jalnetia.resmd.model.ResmdVolume;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.TextReport;
import com.jalnetia.resmd.model.URLReport;
import com.jalnetia.resmd.net.HttpAsyncTask;
import com.jalnetia.resmd.net.HttpCallable;

import java.util.Map;
import java.util.UUID;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;

/**
 * Creates the selection callbacks that queue series and volumes onto viewers and open reports. The
 * context must be an Activity, because report handling casts it.
 */
public class ResMDCallbackHandler {

	private final Context context;
	private final DataLoader dataLoader;
	private final ResMDLayoutView layoutView;

	private final SeriesSelectedCallback seriesSelectedCallback;
	private final VolumeSelectedCallback volumeSelectedCallback;
	private final VolumeSelectionCompleteCallback volumeSelectionCompleteCallback;
	private final ReportSelectedCallback reportSelectedCallback;
	private final SplitViewLoadOrSelectCallback splitViewLoadOrSelectCallback;
	
	/**
	 * Rewritten on every volume selection. A LayoutChangeHandler keeps the params current when it
	 * is created, so a newer selection made before the layout change fires does not change them.
	 */
	private Map<String, Object> currentVolumeSelectionParams;
	private LayoutChangeHandler layoutChangedHandler;
	private LayoutChangeHandlerForSeriesLoad layoutChangedHandlerForSeriesLoad;
	
	/**
	 * Holds only the most recent report download. Starting another one replaces the reference
	 * without stopping the earlier task.
	 */
	private HttpAsyncTask<Uri> pdfDownloadTask;

	
	public ResMDCallbackHandler(Context inContext, DataLoader inDataLoader, ResMDLayoutView inLayoutView) {
		context = inContext;
		dataLoader = inDataLoader;
		layoutView = inLayoutView;

		seriesSelectedCallback = new SeriesSelectedCallback();
		volumeSelectedCallback = new VolumeSelectedCallback();
		volumeSelectionCompleteCallback = new VolumeSelectionCompleteCallback();
		reportSelectedCallback = new ReportSelectedCallback();
		splitViewLoadOrSelectCallback = new SplitViewLoadOrSelectCallback();		
	}
			
	
	public ResmdCallBack<Series> getSeriesSelectedCallback() {
		return seriesSelectedCallback;
	}

	public ResmdCallBack<Map<String, Object>> getVolumeSelectedCallback() {
		return volumeSelectedCallback;
	}
	
	public ResmdCallBack<Object> getVolumeSelectionCompleteCallback() {
		return volumeSelectionCompleteCallback;
	}

	public ResmdCallBack<Series> getReportSelectedCallback() {
		return reportSelectedCallback;
	}

	public ResmdCallBack<Map<String, Object>> getSplitViewLoadOrSelectCallback() {
		return splitViewLoadOrSelectCallback;
	}

	/**
	 * Only the volumes of a series whose study the session has loaded can be selected directly; any
	 * other series is loaded first.
	 */
	public boolean isSeriesLoaded(Series series) {
		return dataLoader.isSeriesLoaded(series.getSeriesInstanceUID());
	}
		
	
	private class SeriesSelectedCallback implements ResmdCallBack<Series> {
		public void execute(Series series) {
			UUID viewGuid;
			
			// Check if we are displaying more than one view, and if so load series into top left viewer
			if((null == layoutView) || (layoutView.getMode() == ResMDView.Mode.Mode2D))
			{
				// Only 1 view, load the series straight away
				viewGuid = layoutView.getTopLeftViewId();
				// In 2D mode the top-left viewer is the only one, so the series loads without a
				// layout change.
				dataLoader.queueLoadData(series.getIdentifierKey(), series, viewGuid);
			}
			else
			{
				// We are in a multi-view mode, need to change to 2D mode and then load series onto viewer in top left
				
				// We have to use a listener to determine when the layout has finished changing in order to associate the series with the top left viewer
				// and not another viewer.
				layoutChangedHandlerForSeriesLoad = new LayoutChangeHandlerForSeriesLoad();
				// The handler is registered before setViewMode so that the layout-changed event
				// raised by the mode switch is not missed.
				layoutChangedHandlerForSeriesLoad.setSeries(series);
	            layoutView.addLayoutChangedHandler(layoutChangedHandlerForSeriesLoad);
				
				layoutView.setViewMode(ResMDView.Mode.Mode2D, true);
			}					
			
		}		
	}
	
	// Class for determining when a layout change has finished (done when setting 2D mode via setViewMode). After layout change is complete,
	// we can then associate the series with the top left viewer
	private class LayoutChangeHandlerForSeriesLoad implements EventHandler<EmptyArgs> {
		private Series series; 

        public void invoke(Object sender, EmptyArgs e) {
            // The layout has changed, so load the series into the top left viewer
        	UUID viewGuid = layoutView.getTopLeftViewId();        		
			// Runs after the layout is rebuilt, so the top-left id refers to the new 2D viewer
			// rather than one from the old multi-view layout. The handler then unregisters itself
			// and fires only once.
			dataLoader.queueLoadData(series.getIdentifierKey(), series, viewGuid);                
			
			// Need to remove this handler here so that we don't do this again next time the layout changes
            layoutView.removeLayoutChangedHandler(this);                
        }
        
        public void setSeries(Series inSeries)
        {
        	series = inSeries;
        }
        
        public Series getSeries()
        {
        	return series;
        }
        

    };
	
	private class VolumeSelectedCallback implements ResmdCallBack<Map<String, Object>> {
		public void execute(Map<String, Object> volumeSelectionParams) {
			UUID viewGuid;
			
			// Save the params for later reference (possible layout change)
			currentVolumeSelectionParams = volumeSelectionParams;
			
			// Check if we are displaying more than one view, and if so, we need to change layout to One 2DView
			if((null == layoutView) || (layoutView.getMode() == ResMDView.Mode.Mode2D))
			{
				// Only 1 view, load the volume straight away
				viewGuid = layoutView.getTopLeftViewId();
				// The params map must hold a ResmdVolume under "resmdvolume" and strings under
				// "StudyInstanceUID" and "RepositoryName". Other types fail the casts.
				dataLoader.queueSelectData((ResmdVolume)volumeSelectionParams.get("resmdvolume"), viewGuid, (String)volumeSelectionParams.get("StudyInstanceUID"), (String)volumeSelectionParams.get("RepositoryName"));
			}
			else
			{
				// We are in a multi-view mode, need to change to 2D mode and then load volume onto viewer in top left
				
				// We have to use a listener to determine when the layout has finished changing in order to associate the volume with the top left viewer
				// and not another viewer.
				layoutChangedHandler = new LayoutChangeHandler();
				// The handler captures the volume here and its study and repository when it is
				// created.
				layoutChangedHandler.setResmdVolume((ResmdVolume)currentVolumeSelectionParams.get("resmdvolume"));
	            layoutView.addLayoutChangedHandler(layoutChangedHandler);
				
				layoutView.setViewMode(ResMDView.Mode.Mode2D, true);
			}					
		}		
	}

	// Class for determining when a layout change has finished (done in VolumeSelectedCallback when setting 2D mode via setViewMode). After layout change is complete,
	// we can then associate the volume with the top left viewer	
	private class LayoutChangeHandler implements EventHandler<EmptyArgs> {
		private ResmdVolume resmdVolume; 
		private final Map<String, Object> volumeSelectionParams = currentVolumeSelectionParams;

        public void invoke(Object sender, EmptyArgs e) {
            // The layout has changed, so select the volume in the top left viewer
        	UUID viewGuid = layoutView.getTopLeftViewId();        		
			dataLoader.queueSelectData(resmdVolume, viewGuid, (String)volumeSelectionParams.get("StudyInstanceUID"), (String)volumeSelectionParams.get("RepositoryName"));                
			
			// Need to remove this handler here so that we don't do this again next time the layout changes
            layoutView.removeLayoutChangedHandler(this);                
        }
        
        public void setResmdVolume(ResmdVolume inVolume)
        {
        	resmdVolume = inVolume;
        }
        
        public ResmdVolume getResmdVolume()
        {
        	return resmdVolume;
        }
    };

	private class VolumeSelectionCompleteCallback implements ResmdCallBack<Object> {
		
		/**
		 * The argument is ignored. The broadcast stays inside this app's process.
		 */
		public void execute(Object emptyObject) {	
				// Selection is finished, so broadcast a request to perform the drawer action
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("PerformDrawerAction"));
		}
		
	}
	
	/**
	 * For the given study, mark the study in the SeriesList as having been loaded by the report viewer
	 * @param identifierKeyForStudy The Series identifier key for the Study to be modified.
	 */
	private void markLoadedStudyForReport(String identifierKeyForStudy)
	{		
		// Send a broadcast asking to mark the study
		Intent markLoadedStudy = new Intent("MarkLoadedStudy");
		// The study identifier travels under this extra key.
		markLoadedStudy.putExtra("UniqueHashForStudy", identifierKeyForStudy);

		LocalBroadcastManager.getInstance(context).sendBroadcast(markLoadedStudy);
		
	}		
	
	private class ReportSelectedCallback implements ResmdCallBack<Series> {
		public void execute(Series resmdSeries) {
			// A context that is not an Activity fails this cast.
			Activity resmdActivity = (Activity)context;
			// An encapsulated PDF instance is a downloadable report
			if(resmdSeries.isEncapsulatedPdf() && resmdSeries instanceof Instance)
			{
			    // -------------------------------------------------------------------------------------------------------------------------------------------
			    // This is an encapsulated PDF and we will download it and then call out to the system to display the report
                // -------------------------------------------------------------------------------------------------------------------------------------------
			    
			    // Notify the user that the report downloading process has started
			    Toast.makeText(resmdActivity.getApplication(), 
			            R.string.report_downloading, Toast.LENGTH_LONG).show();				

			    // A current server connection must exist before a report can be cached.
			    final ServerConnection connection = ResMDApplication.getCurrentServerConnection();

			    final HttpCallable<Uri> callable = connection.cacheReport(resmdActivity.getApplication(), (Instance) resmdSeries);

			    HttpAsyncTask<Uri> task = new HttpAsyncTask<Uri>(connection.getExecutor(), callable) {
			        @Override
			        protected void onSuccess(Uri value) {

			            // A null result opens nothing and shows no message.
			            if (value != null) {
			                Intent intent = new Intent(Intent.ACTION_VIEW);
			                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			                /*
                             * Because the name of a file for a report is based on the SOPInstanceUID, and the original extension
    			             * of the file is not remembered, we must hard code the extension as ".pdf" for an intent to work here.
    			             * This works because reports handled here are encapsulated PDF documents.
			                 */
			                String name = ((Instance)resmdSeries).getSopInstanceUID() +  ".pdf";
			                
			                // The file is opened through the content provider by name. For a SOP
			                // Instance UID "1.2.3", the path segment is "1.2.3.pdf".
			                Uri uri = Uri.withAppendedPath(SecureFileContentProvider.CONTENT_URI, name);
			                intent.setData(uri);
			                
			                try {
			                    // launch the intent
			                    resmdActivity.startActivity(intent);
			                    
			                    // Notify list view to mark study (have a report now)
			                    markLoadedStudyForReport(resmdSeries.getIdentifierKey());
			                }
			                catch (ActivityNotFoundException anfe)
			                {
			                    Toast.makeText(resmdActivity.getApplication(),
			                            R.string.report_launch_failed, Toast.LENGTH_LONG).show();					

			                    // A cached report that no installed app can open is deleted.
			                    ResMDApplication.getCurrentServerConnection().deleteCachedReport(value);
			                }
			            }
			        }
			    };
			    
			    // Keep a reference to the asynchronous task at class scope
			    pdfDownloadTask = task;
			    // The study is marked in onSuccess only after the viewer launches.
			    task.execute();			            
			}
			else if(resmdSeries instanceof URLReport)
			{
				// -------------------------------------------------------------------------------------------------------------------------------------------
				// This is a URL Report type: display in Webview
				// -------------------------------------------------------------------------------------------------------------------------------------------
				URLReport urlReport = (URLReport)resmdSeries;
				Intent webViewIntent = new Intent(context, WebViewReportActivity.class);
				webViewIntent.putExtra("WebViewReportTitle", DicomUtilities.formatNameString(urlReport.getPatientName()));
				webViewIntent.putExtra("WebViewReportUrl", urlReport.getReportURL().toExternalForm());

				// The study is marked only if the launch does not throw.
				try {
					// launch the intent, which is a request to dispatch the stored report.
					resmdActivity.startActivityForResult(webViewIntent, ResMDConstants.ACTIVITY_RESULT_WEBVIEW_REPORT);

					// Notify list view to mark study (have a report now)
					markLoadedStudyForReport(resmdSeries.getIdentifierKey());								
				}
				catch (ActivityNotFoundException anfe)
				{
					// shown only if no Activity can handle the intent
					Toast.makeText(resmdActivity.getApplication(),
							R.string.report_launch_failed, Toast.LENGTH_LONG).show();					
				}										
			}

			else if(resmdSeries instanceof TextReport)
			{
				// -------------------------------------------------------------------------------------------------------------------------------------------
				// This is a text Report type
				// -------------------------------------------------------------------------------------------------------------------------------------------
				TextReport textReport = (TextReport)resmdSeries;
				Intent textReportIntent = new Intent(context, TextReportActivity.class);
				textReportIntent.putExtra("TextReportTitle", DicomUtilities.formatNameString(textReport.getPatientName()));
				textReportIntent.putExtra("TextReportContent", textReport.getReportContent());

				try {
					// launch the intent, which is a request to dispatch the stored report.
					((Activity)context).startActivityForResult(textReportIntent, ResMDConstants.ACTIVITY_RESULT_TEXT_REPORT);

					// Notify list view to mark study (have a report now)
					markLoadedStudyForReport(resmdSeries.getIdentifierKey());								
				}
				catch (ActivityNotFoundException anfe)
				{
					// shown only if no Activity can handle the intent
					Toast.makeText(resmdActivity.getApplication(),
							R.string.report_launch_failed, Toast.LENGTH_LONG).show();					
				}												
			}
		}		
	}

	private class SplitViewLoadOrSelectCallback implements ResmdCallBack<Map<String, Object>> {
		public void execute(Map<String, Object> volumeSelectionParams) {
			
			// The map must hold the button View under "view", an Integer under "layoutCell" and
			// strings under the remaining three keys. A null layoutCell throws when it is unboxed.
			loadVolumeIntoSplitLayout((View)volumeSelectionParams.get("view"), (Integer)volumeSelectionParams.get("layoutCell"), (String)volumeSelectionParams.get("identifierForStudy"), (String)volumeSelectionParams.get("studyInstanceUID"), (String)volumeSelectionParams.get("repositoryName"));  
		}		
	}
	
	private void loadVolumeIntoSplitLayout(View button, Integer layoutCell, String identifierForStudy, String studyInstanceUID, String repositoryName)
	{
	    // The button's tag selects the path. Any other tag does nothing, and a null tag throws
	    // NullPointerException.
	    String btnType = (String)button.getTag();
	    ResmdVolume selectedVolume;
		if(btnType.equals("series_button"))
		{
			// Climbs from the button through one RelativeLayout and three LinearLayouts to the
			// row. The row's parent carries the view holder as its tag. Any change to the list
			// item nesting breaks these casts.
			LinearLayout selectedRow = (LinearLayout)((LinearLayout)((LinearLayout)((RelativeLayout)(button).getParent()).getParent()).getParent()).getParent();
			LinearLayout resmdSeriesView = (LinearLayout) selectedRow.getParent();
			SeriesListDisplayAdapter.ResmdSeriesViewHolder holder = (SeriesListDisplayAdapter.ResmdSeriesViewHolder) resmdSeriesView.getTag();
			Series selectedResmdSeries = holder.resmdSeries;
			
			UUID viewGuid;
			
			// Cell 0 maps to the top-left viewer and every other cell to the bottom-right one.
			if(layoutCell == 0)
			{
				 viewGuid = layoutView.getTopLeftViewId();
			}
			else
			{
				viewGuid = layoutView.getBottomRightViewId();
			}
			
			// Select the first volume if the series has one and its study is loaded, otherwise load the series
			
			if (selectedResmdSeries.getResmdVolumeArrayList().size() > 0 && isSeriesLoaded(selectedResmdSeries))
			{
				selectedVolume = selectedResmdSeries.getResmdVolumeArrayList().get(0); // Simply take first volume					
				dataLoader.queueSelectData(selectedVolume, viewGuid, selectedResmdSeries.getStudyInstanceUID(), selectedResmdSeries.getRepositoryName());
			}
			else
			{
				// The series is queued under the study identifier from the params, not the series'
				// own key.
				dataLoader.queueLoadData(identifierForStudy, selectedResmdSeries, viewGuid);						
			}
			
		}
		else if(btnType.equals("volume_button"))
		{
		    // The volume row nests one level shallower than the series row: three parents, not
		    // four.
		    LinearLayout selectedRow = (LinearLayout)((LinearLayout)((RelativeLayout)(button).getParent()).getParent()).getParent();
		    LinearLayout resmdVolumeView = (LinearLayout) selectedRow.getParent();
			VolumeListDisplayAdapter.ResmdVolumeViewHolder holder = (VolumeListDisplayAdapter.ResmdVolumeViewHolder) resmdVolumeView.getTag();
			selectedVolume = holder.resmdVolume;						
			
			// Only select a volume that is present
			if(selectedVolume != null)
			{
				// Unlike the series path, the cell index maps directly to a viewer id.
				UUID viewGuid = layoutView.getViewIdByIndex(layoutCell);
			    dataLoader.queueSelectData(selectedVolume, viewGuid, studyInstanceUID, repositoryName);
			}
		}
			
	}
	
}
