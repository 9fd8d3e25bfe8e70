/*
 * Describes one server connection. ORMLite persists the annotated fields; the other settings are
 * held only in memory, such as versions, protocol, demo credentials, and the configuration and
 * licensing objects. getBaseURIString joins the scheme, host and port into a base address. Several
 * getters fall back to defaults when the matching configuration has not been set.
 */
package com.jalnetia.resmd.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class Server {

    /**
     * Column name for the default-server flag, shared by the field annotation and any query on
     * that column.
     */
    public static final String COLUMN_DEFAULT_SERVER = "defaultServer";

	/**
	 * The application name
	 */
	private String appName = "imageviewer";
	
    /**
     * Assigned by the database on insert, so it stays 0 until the row is created.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String displayName;

    @DatabaseField
    private String hostName;

    @DatabaseField
    private int port;
    
    @DatabaseField
    private boolean useSSL;
    
    @DatabaseField(columnName = COLUMN_DEFAULT_SERVER)
    private boolean defaultServer;
    
    @DatabaseField
    private Date creationDate;
    
    /**
     * The legacy software version of the server, if set.
     */
    private String legacySoftwareVersion;
    
    /**
     * The protocol level of the server.
     */
    private String protocol;
    
    /**
     * The release version string of the server.
     */
    private String releaseVersion;
    
    /**
     * Filled lazily by getBaseURIString and not stored in the database.
     */
    private String baseURIString;
    
    /**
     * Demo credentials.
     */
    private String demoUsername;
    private String demoPassword;
    
    /**
     * True if this is a demo server
     */
    private boolean demoServer;
    
    /**
     * Main configuration information from the server requested by parsing the StudyBrowserConfiguration xml
     */
    private StudyBrowserConfiguration studyBrowserConfiguration;
    
    /**
     * Licensed features configuration of the server
     */
    private LicensedFeaturesConfiguration licensedFeaturesConfiguration;
    
    public Server() {
    	
    }
    
    /**
     * Stamps the current time as the creation date; the id is left for the database to assign.
     */
    public Server(String displayName, String hostName, int port, boolean useSSL, boolean defaultServer) {
    	creationDate = new Date();
    	this.displayName = displayName;
    	this.hostName = hostName;
    	this.port = port;
    	this.useSSL = useSSL;
    	this.defaultServer = defaultServer;
    }
    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
    
    /**
     * Computed on the first call and then reused, so later changes to the host, port or SSL flag
     * do not alter it. For example, useSSL true with host h and port 8443 gives the https scheme
     * followed by h:8443.
     */
    public String getBaseURIString() {
    	if (this.baseURIString == null) {
    		this.baseURIString = 
    			String.format("%s://%s:%d", this.useSSL ? "https" : "http", 
    					this.hostName, this.port);
    	}
    	return this.baseURIString;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public boolean isDefaultServer() {
		return defaultServer;
    }
    
    public void setDefaultServer(boolean defaultServer) {
    	this.defaultServer = defaultServer;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
    
    /**
     * Shows the display name wherever the server is rendered as text; gives null when no name is
     * set.
     */
    @Override
    public String toString() {
    	return this.displayName;
    }
    
    /**
     * Returns the application name
     */
    public String getAppName() {
    	return this.appName;
    }
    
    /**
     * Sets the application name
     */
    public void setAppName(String appName) {
    	this.appName = appName;
    }
    
    public void setLegacySoftwareVersion(String softwareVersion) {
    	legacySoftwareVersion = softwareVersion;
    }
    
    /**
     * Returns the legacy software version if it has been set previously.
     */
    public String getLegacySoftwareVersion() {
    	return legacySoftwareVersion;
    }
    
    public String getProtocol() {
    	return protocol;
    }
    
    public void setProtocol(String protocol) {
    	this.protocol = protocol;
    }
    
	public void setReleaseVersion(String releaseVersion) {
		this.releaseVersion = releaseVersion;
	}
	
	public String getReleaseVersion() {
		return this.releaseVersion;
	}
	
	/**
	 * Returns a new default object when no configuration is set, so callers get an object even
	 * before any configuration has been set.
	 */
	public SearchCriteriaDefaults getSearchCriteriaDefaults() {
		return (this.studyBrowserConfiguration != null) ? this.studyBrowserConfiguration.getSearchCriteriaDefaults() 
				: new SearchCriteriaDefaults();
	}
	
	/**
	 * Null when no configuration is set, unlike getSearchCriteriaDefaults.
	 */
	public Modalities getSupportedModalities() {
		return (this.studyBrowserConfiguration != null) ? 
				this.studyBrowserConfiguration.getSupportedModalities() : null;
	}
	
	/**
	 * The logout timer is multiplied by 60 000, so it is read as minutes: 15 gives 900 000 ms.
	 * Without a configuration or its timers the result is 600 000 ms, which is ten minutes. The
	 * long literals keep the product in long arithmetic.
	 */
	public long getSessionTimeoutMilliseconds() {
		return (this.studyBrowserConfiguration != null && 
				this.studyBrowserConfiguration.getInactivityTimers() != null) ? 
						this.studyBrowserConfiguration.getInactivityTimers().getLogoutTimer() * 60L * 1000L : 600000L;
	}
	
	public void setStudyBrowserConfiguration(StudyBrowserConfiguration studyBrowserConfiguration) {
		this.studyBrowserConfiguration = studyBrowserConfiguration;
	}
	
	public LicensedFeaturesConfiguration getLicensedFeaturesConfiguration() {
		return this.licensedFeaturesConfiguration;
	}
	
	public void setLicensedFeaturesConfiguration(LicensedFeaturesConfiguration licensedFeaturesConfiguration) {
		this.licensedFeaturesConfiguration = licensedFeaturesConfiguration;
	}
	
	/**
	 * False when no licensed-features configuration has been set.
	 */
	public boolean getCollaborationAllowed() {
		return (this.licensedFeaturesConfiguration != null) ? 
				this.licensedFeaturesConfiguration.isCollaborationAllowed() : false;
	}
	
	public String getDemoUsername() {
		return this.demoUsername;
	}
	
	public void setDemoUsername(String demoUsername) {
		this.demoUsername = demoUsername;
	}
	
	public String getDemoPassword() {
		return this.demoPassword;
	}
	
	public void setDemoPassword(String demoPassword) {
		this.demoPassword = demoPassword;
	}
	
	public boolean isDemoServer() {
		return this.demoServer;
	}
	
	public void setDemoServer(boolean demoServer) {
		this.demoServer = demoServer;
	}
}
