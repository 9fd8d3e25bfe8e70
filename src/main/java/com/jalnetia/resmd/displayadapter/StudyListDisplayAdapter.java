/*
 * Fills the navigation drawer's study list and turns a tap on a study row into the drawer's series
 * page. Rows come from one EnhancedStudyList that mixes section headers and studies, and getView
 * picks a header label or a study row held through a view holder. A tap on a study whose series
 * list is null starts a SeriesListLoadingTask behind a progress dialog. The task's
 * processing-result callback stores the series and KO-referenced instances in fields and dismisses
 * the dialog, and its post-execute callback reads those fields to open the series page. Cancelling
 * from the dialog and an interrupted load both go through cancelQueryCallback.
 */
package com.jalnetia.resmd.displayadapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnetia.resmd.AppConfiguration;
import com.jalnetia.resmd.DicomUtilities;
import com.jalnetia.resmd.DrawerPagerAdapter;
import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ResMDFramework;
import com.jalnetia.resmd.ResMDLayoutView;
import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.EnhancedStudy;
import com.jalnetia.resmd.model.EnhancedStudyHeader;
import com.jalnetia.resmd.model.EnhancedStudyList;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.query.ResmdProgressDialog;
import com.jalnetia.resmd.query.SeriesListLoadingTask;
import com.jalnetia.resmd.util.LayoutUtil;
import com.jalnetia.resmd.util.ResmdDrawerUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import calrinor.util.StringUtil;

/**
 * The adapter registers itself as the click listener of every study row it binds, so onClick
 * always receives rows built by createStudyView.
 */
public class StudyListDisplayAdapter extends ResmdBaseListDisplayAdapter {

    /** A debugging tag. */
    private static final String TAG = StudyListDisplayAdapter.class.getSimpleName();

    /**
     * Holds headers and studies in display order, so positions and counts include the header rows.
     */
    private EnhancedStudyList studyList;
    /**
     * Written by the processing-result callback and read by the post-execute callback; null until
     * the first load finishes.
     */
    private List<Series> queriedSeriesList;
    /**
     * Cleared each time a loading task is built, then filled from the finished task and attached
     * to the study handed to the series page.
     */
    private HashSet<String> koReferencedInstances;
    /**
     * Created once with cancelQueryCallback as its cancel action; shown while series load and
     * dismissed on completion or cancel.
     */
    private ResmdProgressDialog progressDialog;
    private final AppConfiguration appConfig;

    /** Whether or not group by exam is enabled. */
    private boolean isGroupByExamEnabled = false;

    /**
     * Shared by the dialog's cancel button and an interrupted load. It cancels the load, so the
     * drawer stays where it is, and closes the progress dialog.
     */
    private ResmdCallBack<Object> cancelQueryCallback = new ResmdCallBack<Object>() {
        @Override
        public void execute(Object param) {
            // A cancel can come when no load is pending, or after an earlier cancel already
            // cleared the task.
            if (queryTask != null) {
                queryTask.cancel(true);
                // Dropping the reference makes a second cancel for the same load skip this block.
                queryTask = null;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };
    /**
     * Replaced by each tap that needs a series load.
     */
    private SeriesListLoadingTask queryTask;

    /**
     * Instantiates a new StudyListDisplayAdapter.
     * @param resmdStudyList The EnhancedStudyList to display.
     * @param layoutView The ResMDLayoutView.
     * @param resmdFw The ResMDFramework.
     */
    public StudyListDisplayAdapter(Context aContext, EnhancedStudyList resmdStudyList, ResMDFramework resmdFw, ResMDLayoutView layoutView){
        super(aContext, resmdFw, layoutView);
        studyList = resmdStudyList;
        appConfig = AppConfiguration.getInstance(aContext.getApplicationContext());
        queriedSeriesList = null;
        koReferencedInstances = null;
        progressDialog = new ResmdProgressDialog(aContext);
        progressDialog.setCancelCallback(cancelQueryCallback);
        queryTask = null;

        // The group-by-exam flag is read only here, so a change to that feature shows up only in a
        // newly built adapter.
        AppConfiguration appConfiguration = AppConfiguration.getInstance(aContext);
        this.isGroupByExamEnabled = appConfiguration.hasFeature(AppConfiguration.Feature.GROUP_BY_EXAM);
    }

    @Override
    public int getCount() {
        // Header rows count here too, since they sit in the same list as the studies.
        return studyList.getStudyList().size();
    }

    @Override
    public Object getItem(int position) {
        return studyList.getStudyList().get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        EnhancedStudy study = studyList.getStudyList().get(position);

        View childView;
        // The row kind is chosen by the entry's runtime type, not by its position.
        if (study instanceof EnhancedStudyHeader){
            childView = getHeaderView(study, convertView, position, parent);
        } else {
            childView = getStudyView(study, convertView, position, parent);
        }

        return childView;
    }

    private View getHeaderView(EnhancedStudy enhancedStudy, View convertView, int position, ViewGroup parent) {

        View headerView = convertView;
        // A recycled view may be a study row because the list mixes both kinds; only a TextView
        // can take the header text, so any other view is replaced with a freshly inflated header.
        if (headerView == null || !(headerView instanceof TextView)) {
            headerView = inflater.inflate(R.layout.sectional_list_header, null);
        }

        // getView only sends headers here; any other entry gets an empty label.
        if (enhancedStudy instanceof EnhancedStudyHeader) {
            switch(((EnhancedStudyHeader) enhancedStudy).headerType()){

                case LoadedStudies:
                    // With group by exam on, the same header says "exams" instead of "studies".
                    if (isGroupByExamEnabled){
                        ((TextView)headerView).setText(R.string.loaded_exams);
                    } else {
                        ((TextView)headerView).setText(R.string.loaded_studies);
                    }
                    break;

                case SearchResults:
                    ((TextView)headerView).setText(R.string.search_results);
                    break;

                case RelatedStudies:
                    if (isGroupByExamEnabled){
                        ((TextView)headerView).setText(R.string.related_exams);
                    } else {
                        ((TextView)headerView).setText(R.string.related_studies);
                    }
                    break;

                case IncompleteSearchResults:
                    ((TextView)headerView).setText(R.string.incomplete_search_results);
                    break;

                case NoSearchResults:
                    ((TextView)headerView).setText(R.string.search_results_empty);
                    break;

                // Header types not listed above fall back to the search-results label.
                default:
                    ((TextView)headerView).setText(R.string.search_results);
                    break;
            }
        } else {
            // the received enhanced study is not a header
            ((TextView)headerView).setText("");
        }

        return headerView;
    }

    private View getStudyView(EnhancedStudy enhancedStudy, View convertView, int position, ViewGroup parent) {

        View studyView = convertView;
        // Header rows are never given a tag, so a recycled header arrives here with a null tag and
        // is replaced by a new study row that has a holder.
        if (studyView == null) {
            studyView = createStudyView();
        } else {
            Object tag = studyView.getTag();
            if (tag == null){
                // We need fresh views to get all the necessary tags
                studyView = createStudyView();
            }
        }

        // onClick later reads the study from this row's holder tag.
        studyView.setOnClickListener(this);

        ResmdStudyViewHolder holder = (ResmdStudyViewHolder)studyView.getTag();

        //Set the study data
        if (holder.patientName != null){
            holder.patientName.setText(DicomUtilities.formatNameString(enhancedStudy.getStudy().getPatientName()));
        }
        if (holder.patientId != null){
            holder.patientId.setText(enhancedStudy.getStudy().getPatientID());
        }
        if (holder.patientBirthdate != null){
            String patientBirthdate = enhancedStudy.getStudy().getPatientBirthDate();
            // An empty birthdate clears both label and value, so a recycled row never keeps the
            // previous patient's birthdate.
            if (!StringUtil.isNullOrEmpty(patientBirthdate)){
                holder.patientBirthdateLabel.setText(context.getResources().getString(R.string.date_of_birth_label));
                holder.patientBirthdate.setText(DicomUtilities.formatDateString(context.getApplicationContext(), patientBirthdate));
            } else {
                // Clear the text so that we don't have some weird views
                holder.patientBirthdateLabel.setText("");
                holder.patientBirthdate.setText("");
            }
        }
        if (holder.patientSex != null){
            String patientSex = enhancedStudy.getStudy().getPatientSex();
            if (!StringUtil.isNullOrEmpty(patientSex)){
                holder.patientSexLabel.setText(context.getResources().getString(R.string.gender_label));
                holder.patientSex.setText(patientSex);
            } else {
                // Clear the text so that we don't have some weird views
                holder.patientSexLabel.setText("");
                holder.patientSex.setText("");
            }
        }
        if (holder.studyDate != null){
            // The date is formatted first, and the formatted result is what is tested for
            // emptiness.
            String studyDate = DicomUtilities.formatDateString(context.getApplicationContext(), enhancedStudy.getStudy().getStudyDate());
            if (!StringUtil.isNullOrEmpty(studyDate)){
                holder.studyDate.setText(studyDate);
            } else {
                // Clear the text so that we don't have some weird views
                holder.studyDate.setText("");
            }
        }
        if (holder.studyTime != null){
            String studyTime = DicomUtilities.formatTimeString(context.getApplicationContext(), enhancedStudy.getStudy().getStudyTime());
            if (!StringUtil.isNullOrEmpty(studyTime)){
                holder.studyTime.setText(studyTime);
            } else {
                // Clear the text so that we don't have some weird views
                holder.studyTime.setText("");
            }
        }
        if (holder.studyDescription != null){
            // A missing description becomes "" so the text never reads "null"; if the modalities
            // format to "CT" and the description is "Head", the row shows "(CT)Head", and with no
            // description it shows "(CT)".
            String description = StringUtil.isNullOrEmpty(enhancedStudy.getStudy().getStudyDescription()) ? "" : enhancedStudy.getStudy().getStudyDescription();
            String modalities = DicomUtilities.formatModalityString(context.getApplicationContext(), enhancedStudy.getStudy().getModalitiesInStudy());
            holder.studyDescription.setText(String.format("(%s)%s", modalities, description));
        }

        if (holder.studyArchive != null){
            // The "study archive" text view displays either the accession number
            // or the repository name, depending on the configuration.
            if (appConfig != null) {
                if (appConfig.hasFeature(AppConfiguration.Feature.REPLACE_ARCHIVE_WITH_ACCESSION)) {
                    holder.studyArchive.setText(enhancedStudy.getStudy().getAccessionNumber());
                } else {
                    holder.studyArchive.setText(enhancedStudy.getStudy().getRepositoryName());
                }
            } else {
                holder.studyArchive.setText(enhancedStudy.getStudy().getRepositoryName());
            }
        }

        // Binding the study to the holder is what lets onClick find which study a tapped row
        // stands for; rebinding a recycled row replaces it.
        holder.enhancedStudy = enhancedStudy;

        // A row is highlighted only when its study is loaded and a volume shown in the image
        // viewer belongs to one of its series.
        if(enhancedStudy.isLoaded() && imageViewerContainsStudy(enhancedStudy)){
            studyView.setBackgroundColor(context.getResources().getColor(R.color.volume_selected_color));
        } else {
            studyView.setBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));
        }

        studyView.refreshDrawableState();

        return studyView;

    }

    /**
     * Builds a study row and stores its holder as the tag that getStudyView tests for.
     */
    private View createStudyView() {
        // inflate a new view and setup the view holder for future use
        View v = inflater.inflate(R.layout.drawer_study_list_row, null);

        ResmdStudyViewHolder holder = new ResmdStudyViewHolder();
        holder.patientName = (TextView) v.findViewById(R.id.patient_name);
        holder.patientId = (TextView) v.findViewById(R.id.patient_id);
        holder.patientBirthdateLabel = (TextView) v.findViewById(R.id.label_patient_birthdate);
        holder.patientBirthdate = (TextView) v.findViewById(R.id.patient_birthdate);
        holder.patientSexLabel = (TextView) v.findViewById(R.id.label_patient_sex);
        holder.patientSex = (TextView) v.findViewById(R.id.patient_sex);
        holder.studyDate = (TextView) v.findViewById(R.id.study_date);
        holder.studyTime = (TextView) v.findViewById(R.id.study_time);
        holder.studyDescription = (TextView) v.findViewById(R.id.study_description);
        holder.studyArchive = (TextView) v.findViewById(R.id.study_archive);
        holder.icon = (ImageView) v.findViewById(R.id.rowicon);

        v.setTag(holder);
        // The drawing cache starts with the unselected colour, matching rows that are not
        // highlighted.
        v.setDrawingCacheBackgroundColor(context.getResources().getColor(R.color.volume_unselected_color));

        return v;
    }

    /**
     * A Study ViewHolder class.
     * Holds view data about a Study
     */
    public static class ResmdStudyViewHolder {
        public TextView patientName;
        public TextView patientId;
        public TextView patientBirthdateLabel;
        public TextView patientBirthdate;
        public TextView patientSexLabel;
        public TextView patientSex;
        public TextView studyDate;
        public TextView studyTime;
        public TextView studyDescription;
        public TextView studyArchive;
        public ImageView icon;
        public EnhancedStudy enhancedStudy;
    }

    @Override
    public void onClick(View v) {
        // Views without a study holder, such as headers, are ignored.
        Object tag = v.getTag();
        if (tag instanceof ResmdStudyViewHolder){
            final ResmdStudyViewHolder holder = (ResmdStudyViewHolder) tag;
            EnhancedStudy selectedEnhancedStudy = holder.enhancedStudy;

            // Check if series list is null. This would indicate that we haven't loaded the series for the selected study before
            if (selectedEnhancedStudy.getSeriesList() == null){
                // We need to load the series for this study before we can display the list

                // Show the progress dialog while the series are loading
                progressDialog.setProgressString(ResmdProgressDialog.QueryMessage.Series);
                progressDialog.show();

                // Load series
                queryTask = createSeriesListLoadingTask();
                // The post-execute callback casts its parameter to EnhancedStudy and uses it as
                // the selected study.
                queryTask.execute(selectedEnhancedStudy);

            } else {

                // The series for this study have been loaded, just display them
                setupSeriesListDisplayAdapter(selectedEnhancedStudy);
            }
        }
    }

    /**
     * Needs the context to be an Activity holding drawer_viewpager with a DrawerPagerAdapter; it
     * builds a new series adapter for the study, installs it, resets the series view and pages to
     * the series page.
     */
    private void setupSeriesListDisplayAdapter(EnhancedStudy enhancedStudy) {
        Activity resmdActivity = (Activity)context;
        ViewPager drawerViewPager = (ViewPager) resmdActivity.findViewById(R.id.drawer_viewpager);
        DrawerPagerAdapter drawerPagerAdapter = (DrawerPagerAdapter) drawerViewPager.getAdapter();
        SeriesListDisplayAdapter seriesListDisplayAdapter = new SeriesListDisplayAdapter(context, enhancedStudy.getIdentifierKey(), enhancedStudy.getSeriesList(), enhancedStudy.getKOReferencedInstances(), framework, layoutView, drawerPagerAdapter.getCallbackHandler());
        drawerPagerAdapter.setSeriesListDisplayAdapter(seriesListDisplayAdapter);
        drawerPagerAdapter.forceResetSeriesListView();
        drawerViewPager.setCurrentItem(ResmdDrawerUtil.DrawerPage.SeriesPage.getPageNumber());
    }

    private SeriesListLoadingTask createSeriesListLoadingTask() {
        // The connection is read when each task is built, so every load uses the server connection
        // current at tap time.
        final ServerConnection connection = ResMDApplication.getCurrentServerConnection();
        // Load series list for the selected study
        SeriesListLoadingTask loadingTask = new SeriesListLoadingTask();
        // Clearing this keeps a previous study's KO-referenced instances from being attached to
        // the next study.
        this.koReferencedInstances = null;

        // Configure which kinds of reports are loaded.
        final boolean loadTextReports = appConfig.hasFeature(AppConfiguration.Feature.CENTRICITY_TEXT_REPORTS);
        final boolean loadEncapsulatedPdfReports = appConfig.hasFeature(AppConfiguration.Feature.ENCAPSULATED_PDF_REPORTS);
        final boolean loadStructuredReports = appConfig.hasFeature(AppConfiguration.Feature.STRUCTURED_REPORTS);

        loadingTask.setLoadEncapsulatedPdfReports(loadEncapsulatedPdfReports);
        loadingTask.setLoadStructuredReports(loadStructuredReports);
        loadingTask.setLoadTextReports(loadTextReports);
        loadingTask.setConnection(connection);

        // An interrupted load takes the same path as the cancel button: the task is cancelled, the
        // dialog closes and the drawer stays on the study list.
        loadingTask.setOnInterruptedDuringLoadingCallback(new ResmdCallBack<Object>() {
            @Override
            public void execute(Object param) {
                cancelQueryCallback.execute(null);
            }
        });

        loadingTask.setOnPostExecuteCallback(new ResmdCallBack<Object>() {
            @Override
            public void execute(Object param) {
                onSeriesListLoadedPostExecute((EnhancedStudy)param);
            }
        });
        // Stores the task's results in fields for the post-execute callback and closes the dialog.
        loadingTask.setOnProcessingResultCompleteCallback(new ResmdCallBack<SeriesListLoadingTask>() {
            @Override
            public void execute(SeriesListLoadingTask seriesListLoadingTask) {
                koReferencedInstances = seriesListLoadingTask.getKOReferencedInstances();
                List<Series> seriesList = seriesListLoadingTask.getSeriesList();
                onSeriesListProcessingResultComplete(seriesList);
            }
        });

        return loadingTask;
    }

    /**
     * In charge of handling the post execute of the loading task, creates an enhanced
     * study object and passes it to the series list display adapter to display the selected
     * studies series.
     * @param selectedEnhancedStudy The EnhancedStudy representation of the selected row.
     */
    private void onSeriesListLoadedPostExecute(EnhancedStudy selectedEnhancedStudy) {
        // A null or empty result leaves the drawer on the study list; the dialog was already
        // dismissed by the processing-result callback.
        if (this.queriedSeriesList != null && this.queriedSeriesList.size() != 0){

            // The series are set on a new EnhancedStudy built from the selected one, not on the
            // row's own object.
            EnhancedStudy enhancedStudy = new EnhancedStudy(selectedEnhancedStudy);
            // Copying the list keeps the series adapter's list apart from the list the task
            // returned.
            enhancedStudy.setSeriesList(new ArrayList<Series>(this.queriedSeriesList));
            enhancedStudy.setKOReferencedInstances(this.koReferencedInstances);
            setupSeriesListDisplayAdapter(enhancedStudy);
        }
    }

    /**
     * In charge of cleaning up any resources that were used during the series query.
     * @param seriesList the queried series list
     */
    private void onSeriesListProcessingResultComplete(List<Series> seriesList) {
        // The series are kept in a field because the post-execute callback, not this one, opens
        // the series page.
        queriedSeriesList = seriesList;
        progressDialog.dismiss();
    }

    /**
     * Checks the top-left view's selected volume first and, only in "Split" layout mode, the
     * bottom-right view's as well; for example, if the top-left volume is in another study and the
     * bottom-right volume is in this one, the result is true in "Split" mode and false in any
     * other mode.
     */
    private boolean imageViewerContainsStudy(EnhancedStudy enhancedStudy) {
        boolean studyIsSelected = false;

        UUID viewGuid_top_left = layoutView.getTopLeftViewId();
        String selectedVolume_top_left = getSelectedVolume(viewGuid_top_left);

        // An empty selection in the top-left view skips its check rather than counting as a match.
        if (!StringUtil.isNullOrEmpty(selectedVolume_top_left)) {
            // The volume is selected, check if it exists in the selected study's series name
            studyIsSelected = checkVolumeExistsInSeriesList(selectedVolume_top_left, enhancedStudy.getSeriesList());
            if (studyIsSelected) {
                return true;
            }
        }

        // The layout mode decides whether the bottom-right view exists to be checked.
        String layoutMode = LayoutUtil.getLayoutMode(framework);

        if (layoutMode.equals("Split"))
        {
            UUID viewGuid_bottom_right = layoutView.getBottomRightViewId();
            String selectedVolume_bottom_right = getSelectedVolume(viewGuid_bottom_right);
            if (!StringUtil.isNullOrEmpty(selectedVolume_bottom_right)) {
                // The volume is selected, check if it exists in the selected study's series name
                studyIsSelected = checkVolumeExistsInSeriesList(selectedVolume_bottom_right, enhancedStudy.getSeriesList());
            }
        }

        // Holds the bottom-right result, or false when neither view's volume matched.
        return studyIsSelected;
    }
}
