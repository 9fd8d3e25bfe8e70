/*
 * Shows a spinning progress dialog for queries. It swallows menu and search key presses, sets its
 * message from the query kind and from whether exam grouping is on, and runs an optional callback
 * when cancelled.
 */
package com.jalnetia.resmd.query;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.jalnetia.resmd.AppConfiguration;
import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.base.R;

public class ResmdProgressDialog extends ProgressDialog
{

	public static enum QueryMessage
	{
		Studies,
		RecentStudies,
		Series
	}
	
	public ResmdProgressDialog(Context context)
	{
		super(context);
		
		setProgressStyle(STYLE_SPINNER);
		
		// Menu and search keys return true, so they are consumed with no effect. Any other key
		// returns false and gets the dialog's default handling.
		setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				boolean handled = false;
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_MENU: // 82
					case KeyEvent.KEYCODE_SEARCH:
						// Do nothing - ignore events.
						handled = true;
						break;
					default:
						break;
				}
				return handled;
			}
	
		});
	}
	
	public void setProgressString(QueryMessage messageType)
	{
		Context c = getContext();
		AppConfiguration ac = AppConfiguration.getInstance(c);
		String progressStr = null;
		// For RecentStudies and Studies, the GROUP_BY_EXAM feature swaps study wording for exam
		// wording. For example, Studies with the feature on shows search_query_for_exams, and with
		// it off shows search_query_for_studies.
		switch (messageType)
		{
			case Series:
				progressStr = c.getResources().getString(R.string.search_query_for_series);
				break;
			case RecentStudies:
				if(ac.hasFeature(AppConfiguration.Feature.GROUP_BY_EXAM))
				{
					progressStr = c.getResources().getString(R.string.search_query_for_recent_exams);
				}
				else
				{
					progressStr = c.getResources().getString(R.string.search_query_for_recent_studies);
				}
				break;
			case Studies:
				if(ac.hasFeature(AppConfiguration.Feature.GROUP_BY_EXAM))
				{
					progressStr = c.getResources().getString(R.string.search_query_for_exams);
				}
				else
				{
					progressStr = c.getResources().getString(R.string.search_query_for_studies);
				}
				break;
			default:
				progressStr = c.getResources().getString(R.string.search_query_for_studies);
				break;
		}

		setMessage(progressStr);
	}
	
	public void setCancelCallback(final ResmdCallBack<Object> cancelQueryCallback)
	{
		// A null callback is allowed, and cancelling then does nothing more. Each call replaces
		// any cancel listener set before.
		setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (cancelQueryCallback != null)
				{
					cancelQueryCallback.execute(null);
				}
			}
		});
	}
}
