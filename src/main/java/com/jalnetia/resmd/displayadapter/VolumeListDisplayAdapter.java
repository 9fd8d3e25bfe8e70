/*
 * Shows the volumes of one series as rows in a drawer list and turns taps on them into callbacks
 * and a local broadcast. The constructor takes the volume list from the series. getView binds each
 * volume into a recycled row through ResmdVolumeViewHolder, which keeps the volume and study key
 * for the click handler. onClick works out from the tapped view whether a split-cell button or the
 * row was hit and passes a map to the matching callback. It then closes the drawer by broadcasting
 * "SwitchStudy" and calling the completion callback. The three callbacks are set after
 * construction; a null selection or completion callback skips its step.
 */
package com.jalnetia.resmd.displayadapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnetia.resmd.ResMDFramework;
import com.jalnetia.resmd.ResMDLayoutView;
import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.ResmdVolume;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.util.LayoutUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VolumeListDisplayAdapter extends ResmdBaseListDisplayAdapter
{

	/**
	 * The Class ResmdVolumeViewHolder.
	 */
	public static class ResmdVolumeViewHolder
	{
		
		/** The volume dimension. */
		public TextView volumeDimension;
		
		/** The volume depth. */
		public TextView volumeDepth;
		
		/** The volume name. */
		public TextView volumeName;

		/**
		 * The volume bound to this row by the last getView call; onClick reads it back through the
		 * row's tag.
		 */
		public ResmdVolume resmdVolume;

		public String identifierKeyForStudy;
		
		public ImageView icon;
		
		/**
		 * Holds the two split-cell buttons, which are shown only in "Split" layout mode.
		 */
		public RelativeLayout splitViewImageButtons;
		public ImageButton left_top;
		public ImageButton right_bottom;
	}

	/** The Constant TAG. */
	private static final String TAG = "VolumeListDisplayAdapter";

	/** The volume list. */
	private ArrayList<ResmdVolume> volumeList;

	/**
	 * Instantiates a new volume list display adapter for the volumes of the given series.
	 */
	public VolumeListDisplayAdapter(Context context,String identifierKeyForStudy, Series selectedSeries,ResMDFramework resmdFramework, ResMDLayoutView layoutView)
	{
		super(context,resmdFramework,layoutView);

		selectedResmdSeries = selectedSeries;
		// getCount, getItem and getView all read this list, so row positions follow its order.
		volumeList = selectedSeries.getResmdVolumeArrayList();
		this.identifierForStudy = identifierKeyForStudy;
	}

	/**
	 * Receives the tapped volume with its study UID and repository in "Single" layout mode; when
	 * it is null, a row tap leaves the drawer open.
	 */
	private ResmdCallBack<Map<String, Object>> onVolumeSelected;
	
	public void setVolumeSelectedCallback(ResmdCallBack<Map<String, Object>> onVolumeSelected)
	{
		this.onVolumeSelected = onVolumeSelected;
	}
	
	/**
	 * Called with null after the SwitchStudy broadcast; when it is unset, closeDrawer does
	 * nothing, not even the broadcast.
	 */
	protected ResmdCallBack<Object> onVolumeSelectionComplete;
	
	public void setOnVolumeSelectionCompleteCallback(ResmdCallBack<Object> onVolumeSelectionDone)
	{
		onVolumeSelectionComplete = onVolumeSelectionDone;
	}
	
	/**
	 * Receives split-cell button taps; onClick calls it without a null check, so it must be set
	 * before any split button can be tapped.
	 */
	private ResmdCallBack<Map<String, Object>> splitViewLoadOrSelectCallback;
	
	public void setSplitViewLoadOrSelectCallback(ResmdCallBack<Map<String, Object>> splitViewLoadorSelectCallback)
	{
		this.splitViewLoadOrSelectCallback = splitViewLoadorSelectCallback;
	}

	private View CreateResmdVolumeView()
    {
        // Inflating with a null parent means the row takes no layout params from the list and is
        // not attached here.
        View childView = inflater.inflate(R.layout.drawer_volume_list_row, null);
        
        final ResmdVolumeViewHolder holder = new ResmdVolumeViewHolder();
        holder.volumeName = (TextView)childView.findViewById(R.id.volume_name);
        holder.volumeName.setEllipsize(TextUtils.TruncateAt.END);
        
        holder.volumeDepth = (TextView)childView.findViewById(R.id.volume_depth);

        holder.icon = (ImageView)childView.findViewById(R.id.rowicon);
        
        holder.splitViewImageButtons = (RelativeLayout)childView.findViewById(R.id.volume_split_view_image_btns);
        holder.left_top = (ImageButton)childView.findViewById(R.id.volume_split_left_top_image_btn);
        holder.right_bottom = (ImageButton)childView.findViewById(R.id.volume_split_right_bottom_image_btn);
        
        // The holder tag lets getResmdVolumeView reuse the found children and lets onClick tell a
        // row tap from a button tap.
        childView.setTag(holder);
        childView.setOnClickListener(this);

        return childView;
    }
	
	private View getResmdVolumeView(ResmdVolume resmdVolume, View view)
    {
		View resmdVolumeView = view;
        if (resmdVolumeView == null)
        {
            resmdVolumeView = CreateResmdVolumeView();
        }

        // New and recycled rows both carry a holder from CreateResmdVolumeView, so the cast holds
        // for views this adapter made.
        ResmdVolumeViewHolder holder = (ResmdVolumeViewHolder)resmdVolumeView.getTag();
        holder.volumeName.setText(resmdVolume.getName());
        // Depth is shown in parentheses, e.g. a depth of 120 gives "(120)".
        holder.volumeDepth.setText(String.format("(%d)", resmdVolume.getDepth()));
        holder.icon.setImageBitmap(resmdVolume.getThumbnailBitmap());
        holder.resmdVolume = resmdVolume;
        holder.identifierKeyForStudy = identifierForStudy;
        
        // -1 means the volume is in no layout cell; 0, 1 and 2 pick which split buttons get
        // highlighted below.
        int viewWithVolume = isLoadedVolume(resmdVolume.getName());
        
        // Rows are recycled, so visibility and backgrounds are reset on every bind before the
        // mode-specific state is applied.
        holder.splitViewImageButtons.setVisibility(View.GONE);
        if(LayoutUtil.getLayoutMode(framework).equals("Split"))
        {
        	holder.splitViewImageButtons.setVisibility(View.VISIBLE);
        	
        	holder.left_top.setOnClickListener(this);
        	holder.right_bottom.setOnClickListener(this);
        	
        	// Landscape shows side-by-side icons and any other orientation shows stacked
        	// top/bottom icons; the button ids stay the same either way.
        	if(getOrientation().equalsIgnoreCase("landscape"))
        	{
        		holder.left_top.setImageResource(R.drawable.side_by_side_left);
            	holder.right_bottom.setImageResource(R.drawable.side_by_side_right);
        	}
        	else
        	{
        		holder.left_top.setImageResource(R.drawable.stacked_top);
            	holder.right_bottom.setImageResource(R.drawable.stacked_bottom);
        	}
        }
        
        ((LinearLayout) resmdVolumeView.findViewById(R.id.volume_detail)).setBackgroundColor(context.getResources().getColor(
				R.color.volume_unselected_color));

		holder.left_top.setBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));
        holder.right_bottom.setBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));

		holder.left_top.setBackgroundDrawable(null);
		holder.right_bottom.setBackgroundDrawable(null);

        // A loaded volume gets a bordered row; in Single mode the buttons are hidden, so only the
        // border shows.
        if( viewWithVolume != -1 )
        {
          ((LinearLayout) resmdVolumeView.findViewById(R.id.volume_detail)).setBackgroundDrawable(context.getResources().getDrawable(
				  R.drawable.selected_volume_border));
			switch( viewWithVolume )
			{
				// 0 marks the left/top button pressed and tints the right/bottom one, 1 is the
				// mirror case, and 2 marks both pressed.
				case 0:
					holder.left_top.setBackgroundDrawable(context.getResources().getDrawable(
						  R.drawable.radial_gradient_layout_button_pressed));
					holder.right_bottom.setBackgroundColor(context.getResources().getColor(
						  R.color.volume_selected_color));
					break;

				case 1:
					holder.left_top.setBackgroundColor(context.getResources().getColor(R.color.volume_selected_color));
					holder.right_bottom.setBackgroundDrawable(context.getResources().getDrawable(
						  R.drawable.radial_gradient_layout_button_pressed));
					break;

				case 2:
					holder.left_top.setBackgroundDrawable(context.getResources().getDrawable(
						  R.drawable.radial_gradient_layout_button_pressed));
					holder.right_bottom.setBackgroundDrawable(context.getResources().getDrawable(
						  R.drawable.radial_gradient_layout_button_pressed));
			}
        }
        
        return resmdVolumeView;
    }

	@Override
	public int getCount()
	{
		return volumeList.size(); 
	}

	@Override
	public Object getItem(int position)
	{
		return volumeList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ResmdVolume resmdVolume = volumeList.get(position);
        return getResmdVolumeView(resmdVolume, convertView);
	}
	
	private final String identifierForStudy;

	private final Series selectedResmdSeries;

	@Override
	public void onClick(View v)
	{

		// Cleared only for a row tap outside Single mode or with no volume callback; a tap on a
		// view with no holder tag still closes the drawer, with cell -1.
		boolean forceCloseDrawer = true;
		// The cell index sent in the broadcast: 0 for left/top or a Single-mode row, 1 for
		// right/bottom, -1 otherwise.
		int cell = -1;

		if(v.getId() == R.id.volume_split_left_top_image_btn)
		{
			cell = 0;
			// call split view logic input
			Map<String, Object> input = new HashMap<String, Object>();
			input.put("view", v);
			input.put("layoutCell", cell);
			input.put("identifierForStudy", identifierForStudy);
			input.put("studyInstanceUID", selectedResmdSeries.getStudyInstanceUID());
			input.put("repositoryName", selectedResmdSeries.getRepositoryName());
			
			// Keys here start lowercase ("studyInstanceUID", "repositoryName"), unlike the row-tap
			// map, so receivers must read the exact spelling.
			splitViewLoadOrSelectCallback.execute(input);
		}
		else if(v.getId() == R.id.volume_split_right_bottom_image_btn)
		{
			cell = 1;
			// call split view logic input
			Map<String, Object> input = new HashMap<String, Object>();
			input.put("view", v);
			input.put("layoutCell", cell);
			input.put("identifierForStudy", identifierForStudy);
			input.put("studyInstanceUID", selectedResmdSeries.getStudyInstanceUID());
			input.put("repositoryName", selectedResmdSeries.getRepositoryName());
			
			splitViewLoadOrSelectCallback.execute(input);
		}
		else
		{

			Object tag = v.getTag();

			// Only row views carry a holder tag, and the split buttons are matched by id above
			// before reaching here.
			if (tag instanceof ResmdVolumeViewHolder)
			{

				if (onVolumeSelected != null && LayoutUtil.getLayoutMode(framework).equals("Single"))
				{
					cell = 0;

					ResmdVolume resmdVolume = ((ResmdVolumeViewHolder) tag).resmdVolume;

					Map<String, Object> input = new HashMap<String, Object>();

					input.put("resmdvolume", resmdVolume);
					input.put("StudyInstanceUID", selectedResmdSeries.getStudyInstanceUID());
					input.put("RepositoryName", selectedResmdSeries.getRepositoryName());

					onVolumeSelected.execute(input);
				}
				else
				{
					// Outside single mode a row click leaves the drawer open
					forceCloseDrawer  = false;
				}
			}
		}
		
		if(forceCloseDrawer)
		{
			closeDrawer(cell);
		}
		
	}
	
	private void closeDrawer(int layoutCell)
	{
		
		// The broadcast goes out only when a completion callback is set, and it always goes out
		// before that callback runs.
		if(onVolumeSelectionComplete != null)
		{
			broadcastSwitchStudy(layoutCell);
			onVolumeSelectionComplete.execute(null);
		}
		
	}
	
	private void broadcastSwitchStudy(int layoutCell)
	{
		Intent switchStudyIntent = new Intent("SwitchStudy");
		switchStudyIntent.putExtra("UniqueHashForStudy", identifierForStudy);
		switchStudyIntent.putExtra("LayoutCell", layoutCell);

		// sendBroadcastSync runs every matching local receiver before it returns, so listeners
		// have handled the study switch before onVolumeSelectionComplete runs.
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(switchStudyIntent);
	}
}
