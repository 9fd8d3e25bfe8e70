/*
 * Reads the app's feature flags and settings from a bundled raw XML resource with XStream and
 * serves them from one lazily created, synchronized singleton. getInstance parses the resource on
 * its first call, or on the first call after nullInstance clears the cache. A failed parse leaves
 * the cache empty, so the next call tries again. XStream sets the private fields from the XML, and
 * the aliases map the configuration, feature and features element names to this class, Feature and
 * EnumSet. The nested converter turns the features element into the EnumSet that hasFeature
 * queries; it can read but never write.
 */
package com.jalnetia.resmd;

import android.content.Context;
import android.content.res.Resources;

import com.jalnetia.resmd.base.R;
import com.jalnetia.util.Log;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.AbstractCollectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.JDomDriver;
import com.thoughtworks.xstream.mapper.Mapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

public class AppConfiguration {
    
    /**
     * Cached result of loadConfiguration, guarded by the class lock through the two synchronized
     * static methods.
     */
    private static AppConfiguration instance;
    private static final String TAG = "AppConfiguration";
    
    /**
     * Constant names that a configuration can switch on; any constant not listed in the features
     * element makes hasFeature return false.
     */
    public enum Feature {
        STUDY_DESCRIPTION_SEARCHABLE, 
        ACCESSION_NUMBER_SEARCHABLE, 
        SHOW_SPLASH_SCREEN, 
        SHOW_DISCLAIMER, 
        GROUP_BY_EXAM,
        ENCAPSULATED_PDF_REPORTS, 
        CENTRICITY_TEXT_REPORTS, 
        STRUCTURED_REPORTS, 
        REMOTE_USER_GUIDE,
        REPLACE_ARCHIVE_WITH_ACCESSION,
        ACCESSION_IN_METADATA, 
        AUTO_FILL_CREDENTIALS,
        DISABLE_COMPATIBILITY_CHECK,
        TEST_MODE_AVAILABLE,
        SEARCH_REPOSITORY_SELECTION,
        SEARCH_DATE_RANGE,
        CINEMATIC_PLAYBACK,
        INTENDED_USE_INFO,
        ABOUT_INFO,
        APP_STATE_DEBUGGING,
        RESTRICTED_URL_LAUNCH_MODE,
        DEMO_MODE,
        USE_VETERINARY_METADATA,
        HELP_SHOWS_ABOUT_BY_DEFAULT;
    };
    
    /**
     * Enabled features, filled by FeaturesConverter when the XML is parsed.
     */
    private EnumSet<Feature> features;
    private String username;
    private String password;
    private String legacyDevelopmentVersion;
    private String pluginName;
    private String userGuideUrlTemplate;
    private String defaultSharePassword;
    private String shareUrlName;
    private String urlPathName;

    private String demoModeURL;

    /**
     * A primitive field, so it reads false when the XML does not set it.
     */
    private boolean showingThumbnailsByDefault;
    private static class FeaturesConverter extends AbstractCollectionConverter { 
        
        public FeaturesConverter(final Mapper mapper) {
            super(mapper);
        }
        
        @Override
        @SuppressWarnings("rawtypes")
        public boolean canConvert(Class type) {
            // Uses equals rather than isAssignableFrom, so only the EnumSet type itself, which the
            // features alias names, is claimed; concrete EnumSet subclasses do not match.
            return type.equals(EnumSet.class);
        }
        
        public void marshal(final Object source, final HierarchicalStreamWriter writer, final MarshallingContext context) {
            // Only reading is supported; serializing a configuration through this converter
            // throws.
            throw new UnsupportedOperationException();
        }
        
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
            // Starts empty, so a features element with no children gives an empty set and every
            // hasFeature call returns false.
            EnumSet<Feature> features = EnumSet.noneOf(Feature.class);
            while (reader.hasMoreChildren()) {
                // moveDown and moveUp must pair so the reader is back at the features level before
                // the next hasMoreChildren check.
                reader.moveDown();
                // readItem decodes the child through the mapper, so a feature child resolves to a
                // Feature constant; a child of any other type makes this cast throw.
                final Feature feature = (Feature)readItem(reader, context, null);
                // Repeated features collapse into one entry, and EnumSet rejects a null element.
                features.add(feature);
                reader.moveUp();
            }
            return features;
        }
        
    }

    private static AppConfiguration loadConfiguration(final Context context) throws AppConfigurationException {
        final Resources resources = context.getResources();
        final XStream configurationReader = new XStream(new JDomDriver());
        final InputStream input = resources.openRawResource(R.raw.configuration);
        // The converter and aliases must be in place before fromXML runs, or neither the root
        // element nor the features element would resolve to the right types.
        configurationReader.registerConverter(new FeaturesConverter(configurationReader.getMapper()));
        configurationReader.aliasType("configuration", AppConfiguration.class);
        configurationReader.aliasType("feature", Feature.class);
        configurationReader.aliasType("features", EnumSet.class);
        // XStream's security framework refuses unlisted classes; enums and sets are allowed already.
        configurationReader.allowTypes(new Class[] { AppConfiguration.class });
        try {
            return (AppConfiguration)configurationReader.fromXML(input);
        } catch (final XStreamException exception) {
            // Only XStream's exceptions are wrapped. getInstance declares no throws clause, so
            // AppConfigurationException is unchecked and reaches the caller of getInstance.
            throw new AppConfigurationException(exception);
        } finally {
            // Runs after both success and failure; a close failure is only logged, so it cannot
            // replace the parsed result or the parse exception.
            try {
                input.close();
            } catch (final IOException exception) {
                // Unable to close the configuration file. This isn't significant 
                Log.d(TAG, "Failed to close configuration file.", exception);
            }
        }
    }
    
    /**
     * Drops the cached configuration so the next getInstance re-reads the resource.
     */
    public static synchronized void nullInstance() {
    	instance = null;
    }

    /**
     * The context is used only when nothing is cached; later calls return the same object whatever
     * context they pass.
     */
    public static synchronized AppConfiguration getInstance(Context context) {
    	
        if (instance == null) {
            instance = loadConfiguration(context);
        }
        return instance;
    }
    
    private AppConfiguration() {
        // Make sure that a configuration instance cannot be instantiated outside of this class
    }
    
    public boolean hasFeature(final Feature feature) {
        return features.contains(feature);
    }

    public String getUsername() {
        return username;
    }
    
    public String getPassword() {
        return password;
    }
    
    public String getLegacyDevelopmentVersion() {
        return legacyDevelopmentVersion;
    }

    public String getPluginName() {
        return pluginName;
    }
    
    public String getUserGuideUrlTemplate() {
        return userGuideUrlTemplate;
    }
    
    public String getDefaultSharePassword() {
        return defaultSharePassword;
    }
    
    public String getShareUrlName() {
        return shareUrlName;
    }
    
    public String getUrlPathName() {
        return urlPathName;
    }
    
    public String getDemoModeURL(){
        return demoModeURL;
    }
    
    public boolean isShowingThumbnailsByDefault() {
        return showingThumbnailsByDefault;
    }
}
