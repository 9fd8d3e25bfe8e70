/*
 * Supplies the drawer's ViewPager with list pages for studies and series, plus a volumes page only
 * while a volume adapter is active; each page is backed by a display adapter set from outside.
 * Positions become pages through ResmdDrawerUtil.getPageDescriptor, which drives titles,
 * instantiateItem and page-change handling alike. Setting a volume adapter raises the page count
 * to three, and selecting any other page then drops that adapter so the count returns to two. As a
 * page-change listener it also shows the sort radio group only on the studies page. It keeps the
 * last list view built for each page so the forceReset methods can reattach adapters.
 */
package com.jalnetia.resmd;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.displayadapter.SeriesListDisplayAdapter;
import com.jalnetia.resmd.displayadapter.StudyListDisplayAdapter;
import com.jalnetia.resmd.displayadapter.VolumeListDisplayAdapter;
import com.jalnetia.resmd.util.ResmdDrawerUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to manage the items displayed on the drawer
 */
public class DrawerPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener{
    /**
     * Static, so every instance shares it. Each constructor rewrites the entries, and the studies
     * title follows the GROUP_BY_EXAM setting read at the latest construction.
     */
    private static final Map<ResmdDrawerUtil.DrawerPage, String> pageTitles = new HashMap<ResmdDrawerUtil.DrawerPage, String>();
    private final Context context;
    /**
     * Decides whether getCount reports the third, volumes page; set by setVolumeListDisplayAdapter
     * and cleared in onPageSelected.
     */
    private boolean volumesPageEnabled = false;
    
    private final ResMDCallbackHandler callbackHandler;
    
    /**
     * Last ListView that instantiateItem built for each page. Each stays null until that page is
     * first instantiated, and the forceReset methods dereference these.
     */
    private ListView currentSeriesListView = null;
    private ListView currentVolumeListView = null;
    private ListView currentStudyListView= null;
    /**
     * Creates a new DrawerPagerAdapter
     */
    public DrawerPagerAdapter(final Context context, ResMDCallbackHandler callbackHandler)
    {
        this.context = context;
        this.callbackHandler = callbackHandler;
        
        // Add the page titles to the map (Get from the resources)
        studyListDisplayAdapter = null;
        // Adapters start unset, so pages instantiated now are empty lists until a setter supplies
        // one.
        seriesListDisplayAdapter = null;
        volumeListDisplayAdapter = null;
        // Loads the configuration here if nothing has loaded it yet. With grouping by exam, the
        // first page uses the exams string as its title instead of studies.
        final boolean groupByExamEnabled = AppConfiguration.getInstance(context).hasFeature(AppConfiguration.Feature.GROUP_BY_EXAM);
        if(groupByExamEnabled) {
            pageTitles.put(ResmdDrawerUtil.DrawerPage.StudiesPage, context.getResources().getString(R.string.exams));
        } else {
            pageTitles.put(ResmdDrawerUtil.DrawerPage.StudiesPage, context.getResources().getString(R.string.studies));
        }
        pageTitles.put(ResmdDrawerUtil.DrawerPage.SeriesPage, context.getResources().getString(R.string.series));
        pageTitles.put(ResmdDrawerUtil.DrawerPage.VolumesPage, context.getResources().getString(R.string.volumes));
    }
    
    private StudyListDisplayAdapter studyListDisplayAdapter;
    public ResMDCallbackHandler getCallbackHandler(){
    	return callbackHandler;
    }
    /**
     * Set the list display adapter displayed on the studies page; null is ignored
     */
    public void setStudyListDisplayAdapter(final StudyListDisplayAdapter studyListDisplayAdapter)
    {
        if(studyListDisplayAdapter != null)
        {
            this.studyListDisplayAdapter = studyListDisplayAdapter;
            // notifyDataSetChanged makes the ViewPager re-check the count. getItemPosition is not
            // overridden, so a page already built keeps its ListView; that list gets the new
            // adapter only through forceResetStudyListView or when the page is rebuilt.
            this.notifyDataSetChanged();
        }
    }
    
    /**
     * Get the list display adapter pushed to the studies page
     */
    public StudyListDisplayAdapter getStudyListDisplayAdapter()
    {
        return this.studyListDisplayAdapter;
    }
   
    private SeriesListDisplayAdapter seriesListDisplayAdapter;
    /**
     * Set the list display adapter displayed on the series page; null is ignored
     */
    public void setSeriesListDisplayAdapter(final SeriesListDisplayAdapter seriesListDisplayAdapter)
    {
        if(seriesListDisplayAdapter != null)
        {
            this.seriesListDisplayAdapter = seriesListDisplayAdapter;
            this.notifyDataSetChanged();
        }
    }
    
    /**
     * Get the list display adapter pushed to the series page
     */
    public SeriesListDisplayAdapter getSeriesListDisplayAdapter()
    {
        return this.seriesListDisplayAdapter;
    }
    
    private VolumeListDisplayAdapter volumeListDisplayAdapter;
    /**
     * Set the list display adapter displayed on the volumes page and enable that page; null is ignored
     */
    public void setVolumeListDisplayAdapter(final VolumeListDisplayAdapter volumeListDisplayAdapter)
    {
        if(volumeListDisplayAdapter != null)
        {
            this.volumeListDisplayAdapter = volumeListDisplayAdapter;
            // Enabling the page raises getCount from 2 to 3 in the notifyDataSetChanged below.
            this.volumesPageEnabled = true;
            this.notifyDataSetChanged();
        }
    }
    
    /**
     * Get the list display adapter pushed to the volume page
     */
    public VolumeListDisplayAdapter getVolumeListDisplayAdapter()
    {
        return this.volumeListDisplayAdapter;
    }
    
    @Override
    public String getPageTitle(int position) {
        // Goes from position to page descriptor to title; a position with no title in the map
        // gives null.
        return pageTitles.get(ResmdDrawerUtil.getPageDescriptor(position));
    }

    @Override
    public int getCount() {
        return volumesPageEnabled ? 3 : 2;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each branch builds a new ListView, attaches the page's adapter if one is set, adds the
        // list to the container at index position and records it for the forceReset methods.
        if (ResmdDrawerUtil.getPageDescriptor(position) == ResmdDrawerUtil.DrawerPage.StudiesPage) {
            ListView list = new ListView(context);
            if(studyListDisplayAdapter != null)
            {
                list.setAdapter(studyListDisplayAdapter);
            }
            container.addView(list, position);
            currentStudyListView = list;
            return list;
        } else if (ResmdDrawerUtil.getPageDescriptor(position) == ResmdDrawerUtil.DrawerPage.SeriesPage) {
            ListView list = new ListView(context);
            if(seriesListDisplayAdapter != null)
            {
                list.setAdapter(seriesListDisplayAdapter);
            }
            container.addView(list, position);
            currentSeriesListView = list;
            return list;
        } else if (ResmdDrawerUtil.getPageDescriptor(position) == ResmdDrawerUtil.DrawerPage.VolumesPage) {
            ListView list = new ListView(context);
            if(volumeListDisplayAdapter != null)
            {
                list.setAdapter(volumeListDisplayAdapter);
            }
            container.addView(list, position);
            currentVolumeListView = list;
            return list;
        } else {
            ListView list = new ListView(context);
            container.addView(list, position);
            return list;
        }
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        // Removes the page's view; an object of any other type is left in the container.
        if (view instanceof ListView) {
            container.removeView((ListView)view);
        } else if (view instanceof ExpandableListView) {
            container.removeView((ExpandableListView) view);
        } else if (view instanceof ScrollView) {
            container.removeView((ScrollView) view);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so the key and the view are the same
        // object.
        return view.equals(object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        
    }
    @Override
    public void startUpdate(ViewGroup container) {
        
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Don't do anything
        
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Don't do anything
        
    }

    @Override
    public void onPageSelected(int position) {
        // Moving off the volumes page discards the volume adapter and removes that page. Example:
        // with 3 pages and the volumes page open, selecting series clears the flag, and getCount
        // drops to 2.
        if(volumesPageEnabled &&  ResmdDrawerUtil.getPageDescriptor(position) != ResmdDrawerUtil.DrawerPage.VolumesPage)
        {
            volumeListDisplayAdapter = null;
            volumesPageEnabled = false;
            this.notifyDataSetChanged();
        }
        // Assumes the context is an Activity whose layout contains the sort radio group.
        Activity resmdActivity = (Activity)context;
        final RadioGroup sortButtonsGroup = (RadioGroup) resmdActivity.findViewById(R.id.drawer_search_sort_radio_group);
        // Sorting applies only to the studies list, so the group is hidden on the other pages.
        if(ResmdDrawerUtil.getPageDescriptor(position) == ResmdDrawerUtil.DrawerPage.StudiesPage)
        {
            sortButtonsGroup.setVisibility(View.VISIBLE);
        }else{
            sortButtonsGroup.setVisibility(View.GONE);
        }
    }
    
    /**
     * Reattaches the current series adapter to the last series list built; the series page must
     * have been instantiated first.
     */
    public void forceResetSeriesListView()
    {
        currentSeriesListView.setAdapter(this.seriesListDisplayAdapter);
        currentSeriesListView.refreshDrawableState();
    }
    
    /**
     * Same as the series reset, for the volumes page, which must have been instantiated first.
     */
    public void forceResetVolumeListView()
    {
        currentVolumeListView.setAdapter(this.volumeListDisplayAdapter);
        currentVolumeListView.refreshDrawableState();
    }
    
    /**
     * Same as the series reset, for the studies page, which must have been instantiated first.
     */
    public void forceResetStudyListView()
    {
        currentStudyListView.setAdapter(this.studyListDisplayAdapter);
        currentStudyListView.refreshDrawableState();
    }
}
