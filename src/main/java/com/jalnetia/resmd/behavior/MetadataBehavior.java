/*
 * Decides which image metadata entries are visible and in which screen corner, and writes that
 * choice back into the shared XML state. A key-to-placement table, picked at construction as
 * veterinary or medical, gives each key a limited-mode corner, a full-mode corner and a
 * confidential flag; handleMetadataChild combines that table with the selected menu index, the
 * tablet check and the viewer's confidentiality setting. Two change handlers registered in
 * initialize and removed in onDestroy react to state edits: one scales the font size by screen
 * density, the other rewrites Show/Location for one entry or for all of them. The metadataInUse
 * flag is shared between the handler and the rewrite methods, so edits made while a rewrite is
 * running are not handled again.
 */
package com.jalnetia.resmd.behavior;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.WindowManager;

import com.jalnetia.resmd.actionprovider.MetadataDisplayActionProvider;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.util.ResmdUtil;
import com.jalnetia.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

import calrinor.client.Framework;
import calrinor.event.EventHandler;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlChangeType;
import calrinor.xml.XmlStateLock;
import calrinor.xml.XmlStateManager;

/**
 * Controls which metadata items are shown in the image viewer and where they are placed.
 */
public class MetadataBehavior implements MetadataDisplayActionProvider.MetadataDisplaySource {

    private static final String TAG = "MetadataBehavior"; 
    
    /**
     * This interface specifies the methods that must be implemented by an Activity
     * that uses the MetadataBehavior. The member method's implementation should be
     * focused on setting non-metadata related information (ie labels&values), 
     * and NOT on the setup/changing/altering of
     * metadata logic. If any metadata specific logic is required, please use
     * either the DisplayDetails class, or the XMLState-level implementation.
     */
    public interface ImageViewerActivity {
        
        /**
         * A wrapper method to encapsulate all logic to trigger a screen refresh of layout changes. Implement this to have it triggered when appropriate. 
         */
        public void refreshLayout();
        
        /**
         * A getter method that returns whether the confidential metadata should be hidden.
         * @return true if confidential metadata should be hidden and false otherwise. 
         */
        public boolean shouldHideConfidentialMetadata();

        /**
         * Returns whether this viewer is being used in bench test mode.
         * 
         * @return {@code true} if the viewer is being used in bench test mode and {@code false} otherwise.
         */
        public boolean isBenchTestMode();
    }
    
    /**
     * Set to true while setupMetadata or checkMetadataChange write Show/Location values, and reset
     * in their finally blocks; while it is true the display handler ignores /Metadata changes.
     */
    private boolean metadataInUse;
    
    /**
     * Runs only for an Insertion of /MetadataFontSize, once state is initialized: it reads the
     * stored size, multiplies it by the display density, rounds down and stores the result in
     * place of the original.
     */
    private final EventHandler<ValueChangedEventArgs> metadataFontSizeHandler = new EventHandler<ValueChangedEventArgs>() {
        // Keeps the last scaled size computed by this handler instance; nothing outside the
        // handler reads it.
        private int fontSize;
        @Override public void invoke(Object sender, ValueChangedEventArgs eventArgs) {

            if(framework.isStateInitialized()) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                
                Log.d(TAG, "Metadata font size changed: " + eventArgs.getXmlChangeType().toString() + " to value " + eventArgs.getNewValue());
                // Other change types are ignored, so only a newly inserted size is scaled; the
                // value written back at the end is already in device pixels.
                if (eventArgs.getXmlChangeType() == XmlChangeType.Insertion) {
                    XmlStateLock imageXmlStateLock = framework.getState().acquireLock();
                    try {
                        // If the value is missing, Float.parseFloat(null) throws
                        // NullPointerException and non-numeric text throws NumberFormatException;
                        // both are caught below and logged, and the stored value is left
                        // unchanged.
                        float currentFontSize = Float.parseFloat(imageXmlStateLock.getValue("/MetadataFontSize"));
                        // Example: a stored "12" on a display with density 2.0 gives floor(24.0) =
                        // 24; with density 1.5 and a size of 13 it gives floor(19.5) = 19.
                        this.fontSize = (int) FloatMath.floor(currentFontSize * metrics.density);
                        
                        Log.i(TAG, "Changing metadata font size from " + currentFontSize + " to: " + fontSize + " density=" + metrics.density);
                        
                        imageXmlStateLock.setValue("/MetadataFontSize", this.fontSize);
                    } catch(NullPointerException ex) {
                        Log.e(TAG, "Exception while changing metadata font size: ", ex);
                    } catch(NumberFormatException e) {
                        Log.e(TAG, "Exception while formatting metadata font size: ", e);
                    } finally {
                        // The lock is acquired before the try, so release runs on every path,
                        // including after a parse failure.
                        imageXmlStateLock.release();
                    }
                }
            }
        }
    };

    /**
     * Receives child changes under /Metadata and picks the amount of work from the path: the node
     * itself triggers a rebuild of every entry, and a deeper path triggers an update of only the
     * entry it belongs to.
     */
    private final EventHandler<ValueChangedEventArgs> metadataDisplayHandler = new EventHandler<ValueChangedEventArgs>() {

        @Override public void invoke(Object sender, ValueChangedEventArgs eventArgs) {
            // Make sure state is initialized...if it's not, the code below will not work as expected
            if(!framework.isStateInitialized()) 
            {
                return;
            }

            // Don't need to process metadata path changes if one of our metadata attribute changes is in progress
            if(!metadataInUse) {
                // The lock is held for the whole update and released in finally, even when a
                // malformed entry throws NullPointerException.
                XmlStateLock imgLock = framework.getState().acquireLock();
                try {
                    String changedPath = eventArgs.getPath();
                    // An exact "/Metadata" path means the child list as a whole changed, so every
                    // entry's Show/Location is recomputed and the single-entry branch is skipped.
                    if(changedPath != null && changedPath.equals("/Metadata")) {
                        setupMetadata(imgLock);
                        return;
                    }
                    // A path such as "/MetadataFontSize" also passes this prefix test, but
                    // checkMetadataChange ignores it because it does not match the entry pattern.
                    if (changedPath != null && changedPath.startsWith("/Metadata")) {
                        checkMetadataChange(imgLock, changedPath);
                    }
                } catch(NullPointerException e) {
                    Log.e(TAG, "Exception while setting metadata for display: ", e);
                } finally {
                    imgLock.release();
                }
            }
        }
    };
    
    /**
     * Mapped from selectedIndex in handleMetadataChild: 0 is NoMetadata, 1 is LimitedMetadata, 2
     * is FullMetadata.
     */
    enum MetadataMode { LimitedMetadata, FullMetadata, NoMetadata }
    /**
     * The ordinal is what gets stored in each entry's Location node (NotDisplayed 0, TopLeft 1,
     * TopRight 2, BottomRight 3, BottomLeft 4), so reordering these constants changes the values
     * written to state.
     */
    enum DisplayLocation { NotDisplayed, TopLeft, TopRight, BottomRight, BottomLeft }

    /**
     * Placement of one metadata key: one corner for limited mode, one for full mode, and whether
     * the key counts as confidential.
     */
    public class DisplayDetails {

        private DisplayLocation limitedDisplayLocation;
        private DisplayLocation fullDisplayLocation;
        private boolean isConfidential;

        public DisplayDetails(DisplayLocation limitedDisplayLocation, DisplayLocation fullDisplayLocation, boolean isConfidential) {
            this.limitedDisplayLocation = limitedDisplayLocation;
            this.fullDisplayLocation = fullDisplayLocation;
            this.isConfidential = isConfidential;
        }

        /**
         * The confidentiality check comes first, so a confidential key is hidden in every mode
         * when confidential data is not shown; NoMetadata falls through both branches and yields
         * NotDisplayed. Example: veterinary PatientsName (TopRight, TopRight, confidential) gives
         * TopRight in limited mode, but NotDisplayed once showConfidentialData is false.
         */
        public DisplayLocation getDisplayLocation(MetadataMode metadataMode, boolean showConfidentialData) {
            DisplayLocation displayLocation = DisplayLocation.NotDisplayed;

            if(!showConfidentialData && isConfidential) {
                return displayLocation;
            }
            else if(metadataMode.equals(MetadataMode.FullMetadata)) {
                displayLocation = fullDisplayLocation;
            }
            else if(metadataMode.equals(MetadataMode.LimitedMetadata)) {
                displayLocation = limitedDisplayLocation;
            }
            return displayLocation;
        }
    }

    /**
     * Result of handleMetadataChild: show is the string "1" or "0" written to an entry's Show
     * node, and location is written as its ordinal.
     */
    private class MetadataAttributes {
        public String show;
        public DisplayLocation location;
    }
    
    private Context context;
    private Framework framework;
    private String[] menuList;
    /**
     * Index into menuList and the mode switch in handleMetadataChild; it starts at 1, limited
     * metadata, which is also what resetToDefault restores.
     */
    private int selectedIndex = 1; 
    private ImageViewerActivity imageViewer;

    /**
     * Matches a path inside one numbered entry, for example "/Metadata/#3/Key", with group 1
     * "/Metadata/#3"; a bare "/Metadata/#3" has no trailing segment and does not match.
     */
    private Pattern metadataPathPattern = Pattern.compile("(/Metadata/#\\d+)/(\\S+)");
    private HashMap<String, DisplayLocation> fullMetadataDisplayMap = new HashMap<String, DisplayLocation>();
    
    /**
     * Replaced in the constructor by the veterinary or medical table; lookups use the exact Key
     * text of an entry.
     */
    private HashMap<String, DisplayDetails> metadataMap = new HashMap<String, DisplayDetails>();

    public MetadataBehavior(Context context, Framework framework, 
            ImageViewerActivity imageViewer, boolean useVeterinaryMetadata, boolean accessionInMetadata) {

       this.context = context;
       this.framework = framework;
       this.imageViewer = imageViewer;
       
       Resources resources = context.getResources();
       // Order matches selectedIndex: 0 none, 1 normal (limited), 2 full.
       this.menuList = new String[]{resources.getString(R.string.metadata_none),
               resources.getString(R.string.metadata_normal), resources.getString(R.string.metadata_full)};
       
       // The table is chosen once here; changing the flags later has no effect on an existing
       // instance.
       if(useVeterinaryMetadata) {
           metadataMap = generateVeterinaryMetadataHashMap(accessionInMetadata);
       }
       else {
           metadataMap = generateMedicalMetadataHashMap(accessionInMetadata);
       }
    }
    
    /**
     * Veterinary layout: in limited mode only AccessionNumber (when enabled), SeriesNumber,
     * PatientsName, StudyDate, InstanceNumber and the '#' entries appear, all at TopRight; full
     * mode spreads keys over TopLeft, TopRight, BottomRight and BottomLeft. InstitutionName,
     * PatientsName, PatientID and ResponsiblePerson are marked confidential.
     */
    protected HashMap<String, DisplayDetails> generateVeterinaryMetadataHashMap(boolean accessionInMetadata) {
        HashMap<String, DisplayDetails> veterinaryMetadataHashMap = new HashMap<String, MetadataBehavior.DisplayDetails>();

        veterinaryMetadataHashMap.put("Manufacturer", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopLeft, false));
        veterinaryMetadataHashMap.put("StationName", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopLeft, false));
        // Without this entry an AccessionNumber key has no table entry and so gets show "0" in
        // every mode.
        if(accessionInMetadata) {
            veterinaryMetadataHashMap.put("AccessionNumber", new DisplayDetails(DisplayLocation.TopRight,
                    DisplayLocation.TopLeft, false));
        }
        veterinaryMetadataHashMap.put("StudyID", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopLeft, false));
        veterinaryMetadataHashMap.put("SeriesDescription", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopLeft, false));
        veterinaryMetadataHashMap.put("SeriesNumber", new DisplayDetails(DisplayLocation.TopRight,
                DisplayLocation.TopLeft, false));
        veterinaryMetadataHashMap.put("AcquisitionNumber", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopLeft, false));
        veterinaryMetadataHashMap.put("AcquisitionTime", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopLeft, false));
        veterinaryMetadataHashMap.put("InstitutionName", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopRight, true));
        veterinaryMetadataHashMap.put("PatientsName", new DisplayDetails(DisplayLocation.TopRight,
                DisplayLocation.TopRight, true));
        veterinaryMetadataHashMap.put("PatientID", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopRight, true));
        veterinaryMetadataHashMap.put("ResponsiblePerson", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopRight, true));
        veterinaryMetadataHashMap.put("PatientSpeciesDescription", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopRight, false));
        veterinaryMetadataHashMap.put("PatientBreedDescription", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopRight, false));
        veterinaryMetadataHashMap.put("PatientsBirthDate", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopRight, false));
        veterinaryMetadataHashMap.put("PatientsSex", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopRight, false));
        veterinaryMetadataHashMap.put("PatientsSexNeutered", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopRight, false));
        veterinaryMetadataHashMap.put("StudyDate", new DisplayDetails(DisplayLocation.TopRight,
                DisplayLocation.TopRight, false));
        veterinaryMetadataHashMap.put("StudyTime", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopRight, false));
        veterinaryMetadataHashMap.put("ImageLaterality", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.BottomRight, false));
        veterinaryMetadataHashMap.put("BodyPartExamined", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.BottomRight, false));
        veterinaryMetadataHashMap.put("ViewPosition", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.BottomRight, false));
        veterinaryMetadataHashMap.put("#WINDOWLEVEL", new DisplayDetails(DisplayLocation.TopRight,
                DisplayLocation.BottomLeft, false));
        // These four keys have NotDisplayed as their full-mode location, so they appear only in
        // limited mode.
        veterinaryMetadataHashMap.put("#SLICENUMBER", new DisplayDetails(DisplayLocation.TopRight,
                DisplayLocation.NotDisplayed, false));
        veterinaryMetadataHashMap.put("#COMPRESSION_INFO", new DisplayDetails(DisplayLocation.TopRight,
                DisplayLocation.NotDisplayed, false));
        veterinaryMetadataHashMap.put("#UNSUPPORTED", new DisplayDetails(DisplayLocation.TopRight,
                DisplayLocation.NotDisplayed, false));
        veterinaryMetadataHashMap.put("InstanceNumber", new DisplayDetails(DisplayLocation.TopRight,
                DisplayLocation.NotDisplayed, false));

        return veterinaryMetadataHashMap;
    }

    /**
     * Medical layout: limited mode shows only AccessionNumber (when enabled), #SLICENUMBER,
     * SeriesNumber, InstanceNumber, #COMPRESSION_INFO, #UNSUPPORTED and #WINDOWLEVEL at TopRight;
     * full mode places patient and study keys at TopRight, series and image keys at TopLeft, and
     * device and acquisition keys at BottomRight. Only PatientsName is confidential here.
     */
    protected HashMap<String, DisplayDetails> generateMedicalMetadataHashMap(boolean accessionInMetadata) {
        HashMap<String, DisplayDetails> medicalMetadataHashMap = new HashMap<String, MetadataBehavior.DisplayDetails>();

        medicalMetadataHashMap.put("InstitutionName", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopRight, false));
        if(accessionInMetadata) {
            medicalMetadataHashMap.put("AccessionNumber", new DisplayDetails(DisplayLocation.TopRight,
                    DisplayLocation.TopRight, false));
        }
        medicalMetadataHashMap.put("PatientsName", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopRight, true));
        medicalMetadataHashMap.put("PatientID", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopRight, false));
        // Lookup compares the whole string, so this entry applies only to an entry whose Key text
        // is exactly this '%'-joined value, not to each part separately.
        medicalMetadataHashMap.put("PatientsBirthDate%PatientsAge%PatientsSex", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopRight, false));
        medicalMetadataHashMap.put("StudyDate", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopRight, false));
        medicalMetadataHashMap.put("StudyTime", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopRight, false));
        medicalMetadataHashMap.put("ImageType", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopLeft, false));
        medicalMetadataHashMap.put("#SLICENUMBER", new DisplayDetails(DisplayLocation.TopRight,
                DisplayLocation.TopLeft, false));
        medicalMetadataHashMap.put("SeriesNumber", new DisplayDetails(DisplayLocation.TopRight,
                DisplayLocation.TopLeft, false));
        medicalMetadataHashMap.put("InstanceNumber", new DisplayDetails(DisplayLocation.TopRight,
                DisplayLocation.TopLeft, false));
        medicalMetadataHashMap.put("SeriesDescription", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopLeft, false));
        medicalMetadataHashMap.put("SliceThickness", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopLeft, false));
        medicalMetadataHashMap.put("SeriesDate", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.TopLeft, false));
        medicalMetadataHashMap.put("#COMPRESSION_INFO", new DisplayDetails(DisplayLocation.TopRight,
                DisplayLocation.TopLeft, false));
        medicalMetadataHashMap.put("#UNSUPPORTED", new DisplayDetails(DisplayLocation.TopRight,
                DisplayLocation.TopLeft, false));
        medicalMetadataHashMap.put("Modality", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.BottomRight, false));
        medicalMetadataHashMap.put("Manufacturer", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.BottomRight, false));
        medicalMetadataHashMap.put("ManufacturersModelName", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.BottomRight, false));
        medicalMetadataHashMap.put("ContrastBolusAgent", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.BottomRight, false));
        medicalMetadataHashMap.put("KVP%Kvp%XRayTubeCurrent", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.BottomRight, false));
        medicalMetadataHashMap.put("MagneticFieldStrength", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.BottomRight, false));
        medicalMetadataHashMap.put("EchoNumbers%EchoTime%EchoTrainLength%FlipAngle", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.BottomRight, false));
        medicalMetadataHashMap.put("Rows%Columns", new DisplayDetails(DisplayLocation.NotDisplayed,
                DisplayLocation.BottomRight, false));
        medicalMetadataHashMap.put("#WINDOWLEVEL", new DisplayDetails(DisplayLocation.TopRight,
                DisplayLocation.BottomRight, false));

        return medicalMetadataHashMap;
    }

    /**
     * Replays both handlers against values already in the tree when state becomes initialized, as
     * Insertion events, so existing font size and metadata entries are processed even if they were
     * set before the handlers were registered.
     */
    public void handleStateIsInitialized(XmlStateLock lock) {
        Element tree = lock.getTree("/MetadataFontSize", false);
        if (tree != null) {
            // The current text of the node is passed as the new value; the handler rereads
            // /MetadataFontSize under its own lock anyway.
            getMetadataFontSizeHandler().invoke(this, new ValueChangedEventArgs("/MetadataFontSize", tree.getValue(), XmlChangeType.Insertion));
        }
        tree = lock.getTree("/Metadata", false);
        if (tree != null) {
             // Passing the "/Metadata" path takes the handler's full-rebuild branch; the empty
             // value is not read there.
             getMetadataDisplayHandler().invoke(this, new ValueChangedEventArgs("/Metadata", "", XmlChangeType.Insertion));
        }
    }
    
    /**
     * Must run after construction with a non-null framework; it throws IllegalStateException
     * otherwise.
     */
    public void initialize(boolean metadataImmutable) {
        if(framework == null) {
            throw new IllegalStateException("Framework should not be null here.");
        }
        
        // With immutable metadata no handlers are registered, so later state edits leave font size
        // and Show/Location untouched; handleStateIsInitialized can still apply them once.
        if(!metadataImmutable) {
            XmlStateManager manager = framework.getState().getStateManager();
            manager.addValueChangedHandler("/MetadataFontSize", getMetadataFontSizeHandler());
            manager.addChildChangedHandler("/Metadata", getMetadataDisplayHandler());
        }
    }
    
    private WindowManager getWindowManager() {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public int getSelectedMetadataDisplayIndex() {
        return this.selectedIndex;
    }
    
    /**
     * Changing the mode recomputes every entry immediately under a fresh lock.
     */
    public void setSelectedMetadataDisplayIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        refreshMetadataVisibility();
    }

    @Override
    public String[] getMetadataDisplayMenuList() {
        return menuList;
    }

    @Override
    public void onMetadataDisplaySelected(int itemIndex) {
        // Called by the action provider with the chosen menu position, which is used directly as
        // selectedIndex.
        setSelectedMetadataDisplayIndex(itemIndex);
    }

    /**
     * Recomputes Show/Location for every child of /Metadata and then asks the viewer to redraw; in
     * bench test mode it returns before touching state or layout.
     */
    private void setupMetadata(XmlStateLock imgLock) {
        if (imageViewer.isBenchTestMode())
        {
            return;
        }
        try {
            // Raised before the first write so that changes caused by these writes are skipped by
            // the display handler.
            metadataInUse = true;

            String metadataPath = "/Metadata";
            List<?> children = imgLock.getTree(metadataPath, true).getChildren();

            // Entries are addressed as "/Metadata/#i" using their position in the child list, so i
            // must advance once per child, in list order.
            int i = 0;
            for(Object o : children) {
                Element child = (Element)o;
                // A child without a Key element makes getChild return null and getText throw
                // NullPointerException; when this runs from the display handler, that exception is
                // caught and logged there.
                MetadataAttributes mdAttribs = handleMetadataChild(child.getChild("Key").getText());
                String keyPath = metadataPath + "/#" + i;
                imgLock.setValue(keyPath + "/Show", mdAttribs.show);
                // Stored as the enum ordinal, for example TopRight becomes "2".
                imgLock.setValue(keyPath + "/Location", String.valueOf(mdAttribs.location.ordinal()));
                i++;
            }
            // The redraw runs only after every entry has been written, so the layout sees a
            // complete set of values.
            imageViewer.refreshLayout();
        } finally {
            metadataInUse = false;
        }
    }

    /**
     * Updates the Show/Location of the single entry that contains changedPath, reading that
     * entry's Key again to recompute its placement.
     */
    private void checkMetadataChange(XmlStateLock imgLock, String changedPath) {
        try {
            metadataInUse = true;

            Matcher matcher = metadataPathPattern.matcher(changedPath);
            // Paths that do not match, such as "/Metadata/#2" with no trailing segment, leave
            // state unchanged.
            if(matcher.matches()) {
                String attributePath = matcher.group(1);
                // Writing Show and Location into the same entry is not handled again, because
                // metadataInUse is still true.
                MetadataAttributes mdAttribs = handleMetadataChild(imgLock.getTree(attributePath).getChild("Key").getText());
                imgLock.setValue(attributePath + "/Show", mdAttribs.show);
                imgLock.setValue(attributePath + "/Location", String.valueOf(mdAttribs.location.ordinal()));
            }
        } finally {
            metadataInUse = false;
        }

    }

    /**
     * Starts from hidden ("0", NotDisplayed) and can be switched on by the tablet rule or by the
     * table; any index other than 0, 1 or 2 keeps NoMetadata, so every key stays hidden.
     */
    private MetadataAttributes handleMetadataChild(String metadataKey) {
        MetadataAttributes mdAttribs = new MetadataAttributes();
        mdAttribs.show = "0";
        mdAttribs.location = DisplayLocation.NotDisplayed;
        
        MetadataMode metadataMode = MetadataMode.NoMetadata;
        switch (selectedIndex) {
            case 0:
                metadataMode = MetadataMode.NoMetadata;
                break;
            case 1:
                metadataMode = MetadataMode.LimitedMetadata;
                
                // Custom limited metadata mode:
                // on large screen devices (ie: tablets) the patient's name (unless confidential
                // metadata is hidden) and the study date are shown at the top right.
                if(ResmdUtil.isTablet(getWindowManager().getDefaultDisplay())) {
                    // This rule runs before the table lookup; a key with no table entry keeps this
                    // TopRight result. Example: medical PatientsName is NotDisplayed in limited
                    // mode, so it shows at TopRight on a tablet with confidential data allowed,
                    // and stays hidden on a phone.
                    if(("PatientsName".equals(metadataKey) && !imageViewer.shouldHideConfidentialMetadata()) ||
                            "StudyDate".equals(metadataKey)) {
                        mdAttribs.show = "1";
                        mdAttribs.location = DisplayLocation.TopRight;
                    }
                }
                break;
            case 2:
                metadataMode = MetadataMode.FullMetadata;
                break;
        }
        
        boolean showConfidentialData = !imageViewer.shouldHideConfidentialMetadata();
        
        // A table location other than NotDisplayed overrides the defaults and the tablet rule; a
        // NotDisplayed result leaves them unchanged.
        DisplayDetails displayDetails = metadataMap.get(metadataKey);
        if(displayDetails != null) {
            DisplayLocation displayLocation = displayDetails.getDisplayLocation(metadataMode, showConfidentialData);
            if(!displayLocation.equals(DisplayLocation.NotDisplayed)) {
                mdAttribs.show = "1";
                mdAttribs.location = displayLocation;
            }
        }
        
        return mdAttribs;
    }
    
    private boolean isShownInFullMetadataMode(String metadataKey) {
        return fullMetadataDisplayMap.containsKey(metadataKey) && 
                (fullMetadataDisplayMap.get(metadataKey) != DisplayLocation.TopRight || !imageViewer.shouldHideConfidentialMetadata());
    }
    
    private DisplayLocation getStandardLocationForMetadataKey(String metadataKey) {
        return fullMetadataDisplayMap.containsKey(metadataKey) ? fullMetadataDisplayMap.get(metadataKey) : DisplayLocation.NotDisplayed;
    }
    
    /**
     * Acquires its own lock around setupMetadata and releases it even if the rebuild throws.
     */
    public void refreshMetadataVisibility() {
        XmlStateLock imgLock = framework.getState().acquireLock();
        try {
            setupMetadata(imgLock);
        } finally {
            imgLock.release();
        }
    }
    
    /**
     * Remove any stray references and event handlers
     */
    public void onDestroy() {
        // Removes both handlers whether or not initialize registered them.
        XmlStateManager manager = framework.getState().getStateManager();
        manager.removeValueChangedHandler("/MetadataFontSize", getMetadataFontSizeHandler());
        manager.removeChildChangedHandler("/Metadata", getMetadataDisplayHandler());
    }

    public EventHandler<ValueChangedEventArgs> getMetadataFontSizeHandler() {
        return metadataFontSizeHandler;
    }

    public EventHandler<ValueChangedEventArgs> getMetadataDisplayHandler() {
        return metadataDisplayHandler;
    }

    /**
     * Returns to limited mode and rewrites every entry, like choosing "normal" from the menu.
     */
    public void resetToDefault() {
        setSelectedMetadataDisplayIndex(1);
    }

}
