package com.jalnetia.resmd.dataloader;

import com.jalnetia.resmd.ResMDFramework;
import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.model.ResmdSeries;
import com.jalnetia.resmd.model.ResmdStudy;
import com.jalnetia.resmd.model.ResmdVolume;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.task.ResmdTaskManager;
import com.jalnetia.resmd.task.StudyLoadedTaskCompleteHandler;
import com.jalnetia.resmd.task.VolumeSelectedTaskCompleteHandler;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.jdom.Element;

import calrinor.util.StringUtil;
import calrinor.xml.XmlStateLock;

/**
 * This class sends and handles commands to load/select data
 */
public class DataLoader {
	
	private static final String TAG = "DataLoader";
	private ResmdVolume volumeToLoad;
	private int numberOfVolumes = 0;
	/**
	 * When true and a subset selector callback is set, the ResmdVolume overload of queueSelectData
	 * hands off to that callback instead of sending; that overload's send path resets it to true,
	 * so setting it false skips the selector for one send only.
	 */
	public boolean showSubsetSelector = true; 
	/**
	 * Set just before the post-load select and cleared after that select completes, so the
	 * first-load volumeSelectedCallback fires at most once per LoadData.
	 */
	private boolean first_time_loaded = false;
	private ResMDFramework  framework;	
	private ResmdTaskManager resmdTaskManager;
	private ResmdCallBack <Map<String, Object>> noVolumesCallback;
	private ResmdCallBack <Map<String, Object>> volumeSelectedCallback;
	private ResmdCallBack <Map<String, Object>> subsetSelectorCallback;

	/**
	 * With this constructor all callbacks stay null, so queueSelectData(ResmdVolume, ...) always
	 * sends SelectData directly and no notifications are made.
	 */
	public DataLoader(ResMDFramework framework,
			ResmdTaskManager resmdTaskmanager) {
		
		this.framework = framework;
		this.resmdTaskManager = resmdTaskmanager;
		this.noVolumesCallback = null;
		this.volumeSelectedCallback = null;
	}

	public DataLoader(ResMDFramework  framework,
			ResmdTaskManager resmdTaskmanager, ResmdCallBack <Map<String, Object>> noVolumesCallback , ResmdCallBack <Map<String, Object>> volumeSelectedCallback, ResmdCallBack <Map<String, Object>> subsetSelectorCallback) {

		this.framework = framework;
		this.resmdTaskManager = resmdTaskmanager;
		this.noVolumesCallback = noVolumesCallback;
		this.volumeSelectedCallback = volumeSelectedCallback;
		this.subsetSelectorCallback = subsetSelectorCallback;
	}

	/**
	 * From a series object, builds the parameters for the LoadData command and sends it
	 * through the framework, together with the session cookie.
	 * 
	 * @param identifierForStudy
	 * @param series
	 * @param viewGuid
	 */
	public void queueLoadData(String identifierForStudy, Series series, UUID viewGuid){
		
			String studyUID = series.getStudyInstanceUID();
			String seriesUID=series.getSeriesInstanceUID();
			String repository = series.getRepositoryName();
				
			queueLoadData (identifierForStudy, studyUID, seriesUID, repository, viewGuid);
	}
	
	 /**
  	 * Sends the LoadData command to load a series.
	 * A SelectData command is sent from within the LoadData OnStudyLoaded callback
	 * once a volume of the series is found in the app state.
	 * 
	 * @param identifierKeyForStudy identifier of the study sent with the LoadData command
	 * @param studyUID StudyInstanceUID of the study
	 * @param seriesUID SeriesInstanceUID of the series
	 * @param repository The repository name
	 * @param viewGuid View Guid that this study needs to be loaded in
	 */
	public void queueLoadData (String identifierKeyForStudy, String studyUID, String seriesUID, String repository, UUID viewGuid) {
			
		String uriString = framework.getUriString(studyUID, seriesUID, repository);
		/**
		 * Initialize the TaskCompleteHandler for the loadData command
		 */
		StudyLoadedTaskCompleteHandler studyLoadTaskCompleteHandler = new StudyLoadedTaskCompleteHandler();
		
		// Add custom callback to the StudyLoad OnComplete
		studyLoadTaskCompleteHandler.setOnStudyLoadComplete(new ResmdCallBack<Map<String, Object>> () {
			
			@Override
			public void execute(Map<String, Object> param) {

				// If viewGuid is empty, do not continue with loading image
				UUID viewGuid = (UUID)param.get("ViewGuid");
				if (!StringUtil.isNullOrEmpty(viewGuid.toString())) {
					String seriesInstanceUid = param.get("SeriesInstanceUID").toString();  
					// Blocks for up to about one second polling the app state, and as a side
					// effect sets volumeToLoad and numberOfVolumes; it must run before
					// queueSelectData below reads volumeToLoad.
					String volumeName = getVolumeNameFromAppState(seriesInstanceUid);

					if (volumeName.length() > 0) {
						// Must be set before queueSelectData so the volume-complete callback sees
						// it.
						first_time_loaded = true;
						// Passes the volume object rather than its name, so the subset selector
						// path and the volume's subset range apply.
						queueSelectData(volumeToLoad, viewGuid, studyUID, repository);
					}	else {
						if(noVolumesCallback != null) {
							noVolumesCallback.execute(null);
						}
					}
				}	

			}
		});
		
		// Register the task with the TaskManager
		LoadCallbackParameters loadCallBackParamsObj=new LoadCallbackParameters (viewGuid, studyUID, seriesUID, repository);
		// The returned task GUID goes into the command parameters so the completion is routed to
		// this handler, so the task is registered before the command is built and sent.
		java.util.UUID taskGuid=resmdTaskManager.registerTask(studyLoadTaskCompleteHandler, loadCallBackParamsObj.getLoadCallbackParameters());
		
		LoadCommandParameters loadCmdParamsObj=new LoadCommandParameters(viewGuid, taskGuid, identifierKeyForStudy, studyUID, repository, uriString);
		HashMap<String, Object> loadCommandParams =loadCmdParamsObj.getLoadCommandParams();
		
		// The cookie is added only if a matching JSESSIONID exists; otherwise LoadData goes
		// without SessionCookie.
		addSessionCookieParameter(loadCommandParams);
		framework.sendCommand("LoadData", loadCommandParams);

	}

	 /**
 	 * Selects the volume with the given name on a particular view,
 	 * using the default slice range.
 	 * SelectData command is sent through the framework
 	 * 
 	 * @param volumeName The name of the volume to be selected and loaded
	 * @param viewGuid View Guid that this study needs to be loaded in
	 * @param studyUID StudyInstanceUID of the study
	 * @param repositoryName The repository name
	 */
	public void queueSelectData(String volumeName, UUID viewGuid, String studyUID, String repositoryName) {

		Map<String, Object> volumeSelectCallbackParameters = new HashMap<String, Object>();
		VolumeSelectedTaskCompleteHandler volumeSelectedTaskCompleteHandler  = new VolumeSelectedTaskCompleteHandler(); 
		
		volumeSelectedTaskCompleteHandler.setOnVolumeCompleteCallback(new ResmdCallBack<Object> () {
			
			@Override
			public void execute(Object param) {
				
				// Only notify if there is more than 1 volume
				if(volumeSelectedCallback != null && numberOfVolumes > 1 ) {
					volumeSelectedCallback.execute(null);
				}
			}
		});
		
		UUID taskGuid = resmdTaskManager.registerTask(volumeSelectedTaskCompleteHandler, volumeSelectCallbackParameters);
	    SelectCommandParameters selectCmdParamsObject =new SelectCommandParameters(viewGuid, taskGuid, volumeName, studyUID, repositoryName);
	    Element params=selectCmdParamsObject.getSelectCommandParams();
		
	    // Send Command to C12
		framework.sendCommand("SelectData",  params);
	}

	 /**
 	 * Selects the contents of a volume that have been chosen for subset selection.
 	 * If the subset selector is to be shown, the subset selector callback is called instead.
 	 * SelectData command is sent through the framework
	 * 
 	 * @param resmdVolume The volume object that will be loaded
	 * @param viewGuid View Guid that this study needs to be loaded in
	 * @param studyUID StudyInstanceUID of the study
	 * @param repositoryName The repository name
	 */
	public void queueSelectData (ResmdVolume resmdVolume, UUID viewGuid, String studyUID, String repositoryName ) {

		if(showSubsetSelector && subsetSelectorCallback != null) {
			
			//set params to use once the subset Range has been selected
			Map<String, Object> subsetParamsMap = new HashMap<String, Object>(); 
			subsetParamsMap.put("volume", resmdVolume);
	
			subsetParamsMap.put("viewGuid", viewGuid);
			subsetParamsMap.put("studyUID", studyUID);
			subsetParamsMap.put("repository", repositoryName);      
	        subsetSelectorCallback.execute(subsetParamsMap);
	        
		} else {
			
			// Reset so the next call shows the subset selector again.
			showSubsetSelector = true;
	    	Map<String, Object> volumeSelectCallbackParameters = new HashMap<String, Object>();
			VolumeSelectedTaskCompleteHandler volumeSelectedTaskCompleteHandler = new VolumeSelectedTaskCompleteHandler(); 
	
			volumeSelectedTaskCompleteHandler.setOnVolumeCompleteCallback(new ResmdCallBack<Object> () {
				
				@Override
				public void execute(Object param) {
						
					// Only notify on first load if there is more than 1 volume
					 if ( first_time_loaded && volumeSelectedCallback != null && numberOfVolumes > 1) { 
						volumeSelectedCallback.execute(null);
					 
					}
					// set first_time_loaded flag to false
					first_time_loaded=false;
				}
				
			});
			
			UUID  taskGuid = resmdTaskManager.registerTask(volumeSelectedTaskCompleteHandler, volumeSelectCallbackParameters);
		    SelectCommandParameters selectCmdParamsObject =new SelectCommandParameters(viewGuid, taskGuid, resmdVolume, studyUID, repositoryName);
				
		    // Send Command to C12
			Element params = selectCmdParamsObject.getSelectCommandParams();
	        framework.sendCommand("SelectData", params);
		}
		
	}
	
	/**
	 * Gets the active cookies from the pw framework and passes the JSESSIONID
	 * cookie matching the session host to the loadData command, if one is found
	 * @param commandParams
	 */
	public void addSessionCookieParameter(HashMap<String,Object>commandParams)
	{    
	    Cookie foundCookie = null;
	    
	    CookieStore cookies = framework.getCookieStore();
	   
	    URI sessionURI = framework.getSessionURI();
	    if (cookies != null)
	    {
	        // If several cookies match, the last one in the store wins.
	        for (Cookie cookie : cookies.getCookies())
	        {
	        	
	            // Substring match on the host, so a parent-domain cookie such as ".example.com"
	            // matches host "app.example.com".
	            if (cookie.getName().equals("JSESSIONID") && sessionURI.getHost().contains(cookie.getDomain()))
	            {
	                foundCookie = cookie;
	            }
	        }
	    }


	    if (foundCookie != null)
	    {
	    	
	        // Sent as a header-style pair, e.g. "JSESSIONID=abc123".
	        commandParams.put("SessionCookie", "JSESSIONID=" + foundCookie.getValue());
	    	
	    }

	}
	

	/**
	 * Queries the app state for the study tree containing the given series and returns
	 * the name of its first volume. The app state is polled until a volume is found
	 * or the wait limit is reached.
	 * 
	 * @param seriesInstanceUID the seriesInstanceUID of the selected series in the selected study
	 * @return the name of the volume that will be selected, or an empty string if none was found
	 */
	public String getVolumeNameFromAppState(String seriesInstanceUID) {

		String volumeName = "";
		long waitTimeCounter = 0;
		volumeName = accessAppStateForVolumeName(seriesInstanceUID, volumeName);
		
		//Wait for volume name to be accessed from the app state
		while (volumeName.equals("") && waitTimeCounter < 200) {
			
			try {
				Thread.sleep(5);
				waitTimeCounter++;
	 		} catch (InterruptedException e) {
				// An interrupt is printed and the poll retried without counting toward the limit;
				// the thread's interrupt status is not restored.
				e.printStackTrace();
			}
			
			volumeName = accessAppStateForVolumeName(seriesInstanceUID, volumeName);
		}

		return volumeName;
	

	}

	/**
	 * Whether the app state lists the series with a volume, as it does once the session has loaded
	 * its study. Like the load, this records the series' first volume and its volume count.
	 */
	public boolean isSeriesLoaded(String seriesInstanceUID) {
		return accessAppStateForVolumeName(seriesInstanceUID, "").length() > 0;
	}

	private String accessAppStateForVolumeName(String seriesInstanceUID,
			String volumeName) {
		
		Element patientListTree = null;
		// The lock is held only while the tree is fetched and is released in finally even if
		// getTree throws; the search below runs unlocked.
		XmlStateLock lock = framework.getState().acquireLock();
		try 
		{
			patientListTree = lock.getTree("/StudyManager/PatientList", false);
		}
		finally 
		{
			lock.release();
		}
		
		// With no PatientList tree the passed-in volumeName is returned unchanged.
		if (patientListTree != null)  {
		
			if(patientListTree.getChildren("Patient").size() >= 1) {			
				
				for(Object patientObj : patientListTree.getChildren("Patient")) {
	
					Element studyList = ((Element)patientObj).getChild("StudyList");
					
					if(studyList.getChildren("Study").size() >= 1) {
						
						for(Object studyObj : studyList.getChildren("Study")) {
							
							Element selectedStudyEle = (Element)studyObj;
							ResmdStudy selectedStudy = new ResmdStudy(selectedStudyEle);
							
							ArrayList<ResmdSeries> seriesArrayList = selectedStudy.getResmdSeriesArrayList();
							
							for(int i = 0; i < seriesArrayList.size(); i++) {
								
								ResmdSeries resmdSeries = seriesArrayList.get(i);
								
								// Case-insensitive match; the first matching series with at least
								// one volume wins across all patients and studies, and a match
								// with no volumes keeps the search going.
								if (resmdSeries.getSeriesInstanceUid().equalsIgnoreCase(seriesInstanceUID)) {
									ArrayList<ResmdVolume> volumeArrayList = resmdSeries.getResmdVolumeArrayList();
									
									if (volumeArrayList != null && volumeArrayList.size() > 0) {
										// Besides returning the name, this records the volume and
										// the volume count in fields that the load and select
										// callbacks read.
										volumeName = volumeArrayList.get(0).getName();
										//remember the first volume to load
										volumeToLoad = volumeArrayList.get(0);
										
										//get number of volumes
										numberOfVolumes = volumeArrayList.size();
										
										return volumeName;
										
									} 
								
								}
							}
							
						}
					}
				}
			}
		}
		
		return volumeName;
	}
}
