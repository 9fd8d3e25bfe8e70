package com.jalnetia.resmd.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ResMDConstants;
import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.SearchCriteriaDefaults;
import com.jalnetia.resmd.model.Server;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ResmdDialogUtil {
	
	// region Utility Methods
	
	public static void promptForUnboundedSearch(Activity activity, final ResmdCallBack<Map<String,Boolean>> searchCallback) {

		// With no connected server this method does nothing: no dialog is shown and no callback
		// runs.
		Server connectedServer = ResMDApplication.getCurrentServerConnection().getServer();
		if(connectedServer != null){
			SearchCriteriaDefaults searchCriteriaDefaults = connectedServer.getSearchCriteriaDefaults();
			if(searchCriteriaDefaults != null){

				// Check if the user is allowed to perform and unbounded search, if not bring up dialog.
				if(!searchCriteriaDefaults.isAllowUnboundedSearch()){
					// The hosting activity decides which dialog each id builds, so these ids must
					// match its mapping.
					activity.showDialog(ResMDConstants.DIALOG_ID_UNBOUNDED_NOT_PERMITTED);
				}
				else{
					// Check if the user wants to be warned of an unbounded search, if so display the resulting dialog 
					if(searchCriteriaDefaults.isWarnOnUnboundedSearch()){
						activity.showDialog(ResMDConstants.DIALOG_ID_UNBOUNDED_WARNING);
					}
					else{
						// Just perform the search here, we don't need the dialog.
						Map<String, Boolean> paramMap = new HashMap<String, Boolean>();
						// This builds the same two false flags as the two search paths in
						// createUnboundedWarningDialog. Keep all three in step if the parameters
						// change.
						paramMap.put("isRecentStudiesQuery", false);
						paramMap.put("checkUnbounded", false);
						
						// With a null callback the search is skipped without any feedback.
						if(searchCallback != null){
							searchCallback.execute(paramMap);
						}
					}
				}
			} else {

				// If the search criteria is null pop up the warning dialog
				activity.showDialog(ResMDConstants.DIALOG_ID_UNBOUNDED_WARNING);
			}
		}
	}

	/** This method will create the dialog that we should pop up when a user is trying to perform an unbounded search
	 * 
	 * @param context
	 * @param searchCallback
	 * @return
	 */	
	public static Dialog createUnboundedWarningDialog(Context context, final ResmdCallBack<Map<String,Boolean>> searchCallback) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.search_unbounded_title);
		builder.setMessage(R.string.search_unbounded_warning);
		builder.setPositiveButton(R.string.search, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Map<String, Boolean> paramMap = new HashMap<String, Boolean>();
				paramMap.put("isRecentStudiesQuery", false);
				paramMap.put("checkUnbounded", false);
				
				if(searchCallback != null){
					searchCallback.execute(paramMap);
				}
			}
		});

		builder.setNegativeButton(R.string.cancel_button_label, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		Dialog dlg = builder.create();

		// This is to override the default dlg behavior and allow the search key to trigger the search
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener(){

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled = true;
				// Returning true consumes back and search so the default dialog key handling does
				// not run. All other keys are passed on.
				if(keyCode == KeyEvent.KEYCODE_BACK){

					dialog.cancel();

				} else if(keyCode == KeyEvent.KEYCODE_SEARCH){

					// On this path dismiss is used rather than cancel, so any cancel listener does
					// not fire before the search starts.
					dialog.dismiss();

					Map<String, Boolean> paramMap = new HashMap<String, Boolean>();
					paramMap.put("isRecentStudiesQuery", false);
					paramMap.put("checkUnbounded", false);

					if(searchCallback != null){
						searchCallback.execute(paramMap);
					}

				} else {

					handled = false;
				}

				return handled;
			}});

		return dlg;
	}

	/** This method is responsible for creating the dialog that will pop up the user when the user is not allowed to perform and unbounded search
	 * 
	 * @param context
	 * @return
	 */
	public static Dialog createUnboundedNotPermittedDialog(Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.search_unbounded_title);
		builder.setMessage(R.string.search_unbounded_not_permitted);

		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		Dialog dlg = builder.create();
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener(){

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled = true;
				if(keyCode == KeyEvent.KEYCODE_BACK){

					dialog.cancel();

				} else if(keyCode == KeyEvent.KEYCODE_SEARCH){

					// The search key is consumed with no action, so it can neither start a search
					// nor reach the default handler from this dialog.
					handled = true;
				} else {

					handled = false;
				}

				return handled;
			}});

		return dlg;
	}
	
	public static Dialog createAccessDeniedDialog(Context context, final ResmdCallBack<Object> stopActivityCallback) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.access_denied);
		builder.setMessage(R.string.contact_administrator);

		builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if(stopActivityCallback != null){
					stopActivityCallback.execute(null);
				}
			}
		});

		Dialog dlg = builder.create();
		// Touching outside cannot close this dialog. The user has to leave through OK or a key
		// press, and both run the stop callback.
		dlg.setCanceledOnTouchOutside(false);
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener(){

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Every key press, back included, runs the stop callback once, on its key-up. Keys
				// are consumed only when a callback exists; otherwise they get the default handling.
				boolean handled = false;
				if(stopActivityCallback != null){
					if(event.getAction() == KeyEvent.ACTION_UP){
						stopActivityCallback.execute(null);
					}
					handled = true;
				}

				return handled;
			}
		});

		return dlg;
	}
	
	public static Dialog createLoadFailedDialog(Context context){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(R.string.viewing_task_failed_dialog_title);
		dialogBuilder.setMessage(R.string.viewing_task_failed_dialog_message);

		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = dialogBuilder.create();
		return dialog;
	}
	
	public static DatePickerDialog getDatePickerDialog(Context context, Calendar calendarToSet, DatePickerDialog.OnDateSetListener onDateSetListener){
		int year = calendarToSet.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is the form DatePickerDialog takes, so it is passed
        // without adjustment.
        int month = calendarToSet.get(Calendar.MONTH);
        int day = calendarToSet.get(Calendar.DAY_OF_MONTH);
        
        DatePickerDialog dialog = new DatePickerDialog(context, onDateSetListener, year, month, day);
        
        return dialog;
	}
}
