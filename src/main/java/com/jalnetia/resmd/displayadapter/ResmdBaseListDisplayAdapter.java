/*
 * Gives list adapters shared helpers: three icon bitmaps loaded once at construction, the screen
 * orientation as a string, and lookups of which volume each layout view shows. isLoadedVolume
 * calls getSelectedVolume for the top-left view and, in Split layout, for the bottom-right view,
 * then encodes the match as a small integer. getSelectedVolume reads the framework's shared state
 * tree while holding its lock. The adapter methods themselves return empty values, so a list
 * backed directly by this class shows no rows until a subclass overrides them.
 */
package com.jalnetia.resmd.displayadapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ResMDFramework;
import com.jalnetia.resmd.ResMDLayoutView;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.ResmdVolume;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.resmd.util.LayoutUtil;

import java.util.ArrayList;
import java.util.UUID;

import org.jdom.Element;

import calrinor.util.StringUtil;
import calrinor.xml.XmlStateLock;

public class ResmdBaseListDisplayAdapter extends BaseAdapter implements OnClickListener{
	private final static String TAG = "ResmdGenericListDisplayAdapter";
	
	protected final LayoutInflater inflater;
	protected final Context context;
	
	protected ResMDFramework framework = null;
	protected ResMDLayoutView layoutView = null;

	protected final Bitmap koIconBitmap;
	protected final Bitmap koThumbnailBitmap;
	protected final Bitmap volumeIconBitmap;
	

	public ResmdBaseListDisplayAdapter(final Context context, final ResMDFramework framework,
			final ResMDLayoutView layoutView) {
		super();

		this.context = context; 
		this.inflater = LayoutInflater.from(this.context);
		this.framework = framework;
		this.layoutView = layoutView;

		// Each cast requires the resource to be a bitmap drawable; any other drawable type throws
		// ClassCastException here and the adapter cannot be built.
		BitmapDrawable koIconDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ko_icon);
		koIconBitmap = koIconDrawable.getBitmap();

		BitmapDrawable koThumbnailDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ko_thumbnail);
		koThumbnailBitmap = koThumbnailDrawable.getBitmap();
		
		BitmapDrawable volumeIconDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_arrow_right);
		volumeIconBitmap = volumeIconDrawable.getBitmap();
	}
	
	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
	
	@Override
	public void onClick(View v) {
		
	}

	/**
	 * Anything other than landscape, including an undefined orientation, is reported as
	 * "portrait".
	 */
	protected String getOrientation()
	{
		String orientation;
		switch (context.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			orientation = "landscape";
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			orientation = "portrait";
			break;
		default:
			orientation = "portrait";
			break;
		}
		return orientation;
	}
	
	/**
	 * Returns -1 if neither view shows the volume, 0 if only the top-left view does, 1 if only the
	 * bottom-right view does, and 2 if both do. For example, in Split mode with both views showing
	 * "A", the top-left check sets 0 and the bottom-right check turns it into 2.
	 */
	protected int isLoadedVolume(String volumeName)
	{
		int ret = -1;

		// check if volume is currently loaded in top left view
		UUID viewGuid_top_left = layoutView.getTopLeftViewId();
		String selectedVolume_top_left = getSelectedVolume(viewGuid_top_left);

		if (!StringUtil.isNullOrEmpty(selectedVolume_top_left)) {
			// volumeName must be non-null whenever a view has a selection, or this call throws.
			if (volumeName.equals(selectedVolume_top_left))
				ret = 0;
		}
		
		// check if volume is currently loaded in bottom right view
		if (LayoutUtil.getLayoutMode(framework).equals("Split")) {
			UUID viewGuid_bottom_right = layoutView.getBottomRightViewId();
			String selectedVolume_bottom_right = getSelectedVolume(viewGuid_bottom_right);
			if (!StringUtil.isNullOrEmpty(selectedVolume_bottom_right)) {
				if (volumeName.equals(selectedVolume_bottom_right)) {
					if (ret == 0)
						ret = 2;
					else
						ret = 1;
				}
			}
		}

		return ret;
	}

	/**
	 * Returns "" when the GUID is null or the view element is missing; JDOM's getChildText returns
	 * null when there is no SelectedVolume child, so callers must handle both null and empty.
	 */
	protected String getSelectedVolume(UUID viewGuid) {

		String selectedVolume = "";

		if (viewGuid != null) {

			// Releasing the lock in finally keeps it from staying held if the server or state
			// lookup throws.
			XmlStateLock lock = framework.getState().acquireLock();

			try {
				String viewGuidStr = viewGuid.toString();
				// Uppercase GUID if necessary; servers using the legacy
				// format expect uppercase GUIDs
				Server server = ResMDApplication.getCurrentServerConnection().getServer();
				if (VersionCompatibility.doesServerUseLegacyGuidFormat(server))
					viewGuidStr = viewGuidStr.toUpperCase();
				Element view = framework.getState().getStateManager().getTree("/ViewList/GUID-" + viewGuidStr, false);
				if (view != null)
					selectedVolume = view.getChildText("SelectedVolume");
				else
					Log.e(TAG, "Unable to get the selected volume for view: " + viewGuidStr);
			}
			finally {
				lock.release();
			}

		}
		return selectedVolume;
	}
	
	/**
	 * Matches names case-insensitively and stops at the first hit; series with no volumes are
	 * skipped, and an empty series list gives false.
	 */
	protected boolean checkVolumeExistsInSeriesList(String volumeName, final ArrayList<Series> seriesList)
	{
		boolean found = false;
		for (final Series loopSeries : seriesList) {
			if (loopSeries.getResmdVolumeArrayList().size() == 0) {
				continue;
			}				
			for (final ResmdVolume loopVolume : loopSeries.getResmdVolumeArrayList()) {
				if (loopVolume.getName().equalsIgnoreCase(volumeName)) {
					found = true;
					break;
				}
			}
			if (found)
				break;
		}
		return found;
	}

}
