package com.jalnetia.resmd.util;

import android.util.DisplayMetrics;
import android.view.Display;

import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.ResmdVolume;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.Study;

import java.util.ArrayList;

public class ResmdUtil {

	
	// This method obtains the display metrics and calculates the diagonal of the screen in inches. If the
	//	diagonal is at least 6.5 inches it is considered a tablet, otherwise we are on a phone screen.
	static public boolean isTablet(Display display){
		boolean retValue = false;
		
		// Get the display metrics from the current window/display that we are dealing with.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		
		// Calculate the screen height and width
		double screenWidth = (double) displayMetrics.widthPixels / displayMetrics.densityDpi;
		double screenHeight = (double) displayMetrics.heightPixels / displayMetrics.densityDpi;
		
		double diagonal = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);
		
		// If the diagonal is larger than 6.5 inches, then we consider it to be a tablet size
		if(diagonal >= 6.5){
			retValue = true;
		}
		
		return retValue;
	}

	/**
	 * This is a utility method that will check if a specified string is null or empty and returns true if the string is 
	 * null or empty and false otherwise.
	 * @param sourceStr
	 * @return
	 */
	public static boolean isStringNullOrEmpty(String sourceStr){
		// Whitespace-only strings are not treated as empty.
		return (sourceStr == null ||
				sourceStr.length() <= 0);
	}
	public static ArrayList<Study> cloneStudyList(ArrayList<Study> studyList){
		// Elements are cloned one by one and the order is kept. A null list or a null element
		// throws.
		ArrayList<Study> retVal = new ArrayList<Study>(studyList.size());
		
		for(Study study : studyList){
			retVal.add((Study)study.clone());
		}
		
		return retVal;
	}
	public static ArrayList<Series> cloneSeriesList(ArrayList<Series> seriesList){
		ArrayList<Series> retVal = new ArrayList<Series>(seriesList.size());
		
		for(Series series : seriesList){
			// Both branches call the same clone; the Report cast only checks the result's type.
			if(series instanceof Report){
				retVal.add((Report)series.clone());
			} else {
				retVal.add((Series)series.clone());
			}
		}
		
		
		return retVal;
	}
	public static ArrayList<ResmdVolume> cloneResmdVolumeList(ArrayList<ResmdVolume> resmdVolumeList){
		ArrayList<ResmdVolume> retVal = new ArrayList<ResmdVolume>(resmdVolumeList.size());
		
		for(ResmdVolume resmdVolume : resmdVolumeList){
			retVal.add((ResmdVolume)resmdVolume.clone());
		}
		
		return retVal;
	}
	
	/** This method parses a given set of storeServerRequestIdentifiers and returns a list of studyInstanceUIDs
	 * 
	 * @param identifierList
	 * @return
	 */
	public static ArrayList<String> getIdentifierForStudiesFromRequestIdentifiers(ArrayList<String> identifierList){
		ArrayList<String> studyIdentifierKeys = new ArrayList<String>();
		
		// Parse each string from the identifier, store it in a string array
		for(String identifier : identifierList){
			// Each identifier is an &-separated list of key=value pairs. For example,
			// "A=1&IdentifierForStudy=2.5" yields "2.5".
			String[] identifierArray = identifier.split("&");
			
			String currentStudyKey = "";
			// Iterate over the pairs of key values and retrieve the value for IdentifierForStudy. Store
			//	this value in the list of studyIdentifierKeys to return.
			for(String identifierPair : identifierArray){
				String key = identifierPair.split("=")[0];
				// A pair without a value after "=" throws here. Text after a second "=" is
				// dropped.
				String value = identifierPair.split("=")[1];
				
				if(key.equalsIgnoreCase("IdentifierForStudy")){
					// Keys match ignoring case, and the last match wins.
					currentStudyKey = value;
				}
			}
			
			// An identifier with no matching key adds "", so the output keeps the input's length
			// and order.
			studyIdentifierKeys.add(currentStudyKey);
		}
		
		return studyIdentifierKeys;
	}
}
