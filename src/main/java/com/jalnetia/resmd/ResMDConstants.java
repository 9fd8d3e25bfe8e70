/*
 * Holds shared constants: app-state tree paths, command names, layout and pane names, dialog ids,
 * activity result codes and preference keys. Several paths are built by concatenation, so a pane
 * path changes along with its parent path.
 */
package com.jalnetia.resmd;

public class ResMDConstants {
	
	public static final String ACQUISITION_PANE = "AcquisitionPane";
	/**
	 * Resolves to "/MipMprView/AcquisitionPane"; the swipe listener uses it as its default pane
	 * and as one stop in its three-pane ring.
	 */
	public static final String ACQUISITION_PANE_PATH = "/MipMprView/" + ACQUISITION_PANE;
	/**
	 * The activity result codes use each value from 1 to 7 exactly once, so a new code needs a
	 * value outside that range to stay distinct.
	 */
	public static final int ACTIVITY_RESULT_CODE_LOGIN = 7;
	public static final int ACTIVITY_RESULT_HELP_ACTIVITY = 6;
	public static final int ACTIVITY_RESULT_IMAGE_VIEWING = 2;
	public static final int ACTIVITY_RESULT_MODALITY_CONFIGURATION = 1;
	public static final int ACTIVITY_RESULT_REPOSITORY_LIST_CONFIGURATION = 3;
	public static final int ACTIVITY_RESULT_TEXT_REPORT = 5;
	public static final int ACTIVITY_RESULT_WEBVIEW_REPORT = 4;
	/**
	 * A full path to the annotation type node, whose value is compared with the two text
	 * annotation types that follow.
	 */
	public static final String ANNOTATION_TYPE_PATH = "/Annotation/Type";	
	public static final String ANNOTATION_TYPE_TEXT_2D = "Text";
	public static final String ANNOTATION_TYPE_TEXT_3D = "Text3D";
	public static final String APPLICATION_NAME = "ResMDMobile";
	public static final String APPLICATION_PATH = "/Application";
	public static final String APPLICATION_TITLE_PATH = "/ApplicationTitle";
	public static final String APP_STATUS_LOADING = "Loading";
	public static final String APP_STATUS_PATH = "/AppStatus";
	public static final String APP_STATUS_READY = "Ready";
	public static final String APP_STATUS_STUDY_LIST_LOADING = "StudyListLoading";
	public static final String BENCHTEST_MODE_ENABLED_PATH = "/BenchTestMode/Enabled";
	public static final String BESPIN_INTERACTIVE_QUALITY_PATH = "/Quality";
	public static final String CHANGE_LAYOUT_COMMAND = "ChangeLayout";
	/**
	 * CalriNor-prefixed paths sit under a separate subtree from the root-level paths of similar
	 * names, such as the quality paths.
	 */
	public static final String CLIENT_COMMAND_FILTERING_PATH = "/CalriNor/ClientCommandFiltering";
	public static final String COLLABORATION_HOST_SHARING_IMAGES_PATH = "/Collaboration/HostSharingImages";
	public static final String COLLABORATION_SHAREURL_PATH = "/Collaboration/ShareURL";
	public static final String COLLABORATION_STARTED_PATH = "/Collaboration/Started";
	public static final String COMMAND_END_COLLABORATION = "EndCollaboration";
	public static final String COMMAND_START_COLLABORATION = "StartCollaboration";
	public static final String COMPASSROSE_PATH = "/CompassRose";
	public static final String CURRENT_LAYOUT_NAME_PATH = "/Layout/CurrentLayoutName";
	public static final String CURRENT_VIEW_PATH = "/CurrentView";	
	public static final int DEFAULT_RECENT_STUDIES = 1;
	/**
	 * The dialog ids use each value from 0 to 16 exactly once, so a new dialog needs 17 or higher
	 * to stay unique.
	 */
	public static final int DIALOG_ID_ACCESS_DENIED = 16;
	public static final int DIALOG_ID_COLLABORATION_LIST = 12;
	public static final int DIALOG_ID_DEBUG_APPSTATE = 13;
	public static final int DIALOG_ID_END_DATE_PICKER = 6;
	public static final int DIALOG_ID_JPEG_QUALITY = 14;
	public static final int DIALOG_ID_NO_VOLUMES_TO_SELECT = 15;
	public static final int DIALOG_ID_SERVER_NOT_COMPATIBLE = 7;
	public static final int DIALOG_ID_SERVER_SSL_DISABLED = 8;
	public static final int DIALOG_ID_SESSION_FAILED = 3;
	public static final int DIALOG_ID_SESSION_INACTIVE = 9;
	public static final int DIALOG_ID_SESSION_STALLED = 4;
	public static final int DIALOG_ID_SESSION_TERMINATED = 2;
	public static final int DIALOG_ID_START_DATE_PICKER = 5;
	public static final int DIALOG_ID_TASK_ALERT_MESSAGE = 11;
	public static final int DIALOG_ID_TASK_FAILED = 10;
	public static final int DIALOG_ID_UNBOUNDED_NOT_PERMITTED = 1;
	public static final int DIALOG_ID_UNBOUNDED_WARNING = 0;
	public static final String FULL_QUALITY_PATH = "/FullQuality";
	public static final String HIGHEST_JPEG_QUALITY_PATH = "/HighestJpegQuality";
	public static final String INTENT_ACTION_KEEP_ACTIVE = "com.jalnetia.intent.KEEP_ACTIVE";
	public static final String INTERACTION_MODE_ANNOTATE = "Annotate";
	public static final String INTERACTION_MODE_PATH = "/InteractionMode";
	public static final String INTERACTIVE_QUALITY_PATH = "/InteractiveQuality";	
	public static final String LAYOUT = "/Layout";
	/**
	 * Resolves to "/Layout/Changed"; the next line resolves to "/Layout/ImageCellList".
	 */
	public static final String LAYOUT_CHANGED = LAYOUT + "/Changed";
	public static final String LAYOUT_IMAGE_CELL_LIST_PATH = LAYOUT + "/ImageCellList";
	/**
	 * Layout names are plain names, not paths; they may contain spaces, as in "3d 1x1".
	 */
	public static final String LAYOUT_NAME_2D = "1x1";
	public static final String LAYOUT_NAME_3D = "3d 1x1";
	public static final String LAYOUT_NAME_MIPMPR = "MipMpr";
	public static final String LAYOUT_NAME_MPR_THICK = "MipMpr Thick Slab 1x1";
	public static final String LOWEST_JPEG_QUALITY_PATH = "/LowestJpegQuality";
	public static final String MAX_JPEG_QUALITY_PATH = "/MaxJpegQuality";
	public static final int MAX_MIPMPR_THICKNESS = 50;
	public static final int MAX_SEARCH_RESULTS = 500;
	public static final String METADATA_DISPLAY_PATH = "/MetadataDisplay";
	public static final String METADATA_FONT_SIZE_PATH = "/MetadataFontSize";
	public static final String METADATA_PATH = "/Metadata";
	public static final String MIN_JPEG_QUALITY_PATH = "/MinJpegQuality";	
	public static final String MIPMPR_CINE_PATH = "/MipMprView/Cine";
	/**
	 * Resolves to "/MipMprView/Cine/ControlVisible".
	 */
	public static final String MIPMPR_CINE_VISIBLE_PATH = MIPMPR_CINE_PATH + "/ControlVisible";
	public static final String MIPMPR_EXTENTS_ENABLED_PATH = "/MipMprView/Extents/Enabled";
	public static final String MIPMPR_EXTENTS_PATH = "/MipMprView/Extents";
	public static final String MIPMPR_ORTHO_PANES_VISIBLE_PATH = "/MipMprView/OrthoPanes/Visible";
	/**
	 * The swipe listener uses this as a prefix test on view names. The other MipMpr paths here
	 * spell out "/MipMprView" literally instead of deriving from this constant, so renaming it
	 * does not change them.
	 */
	public static final String MIPMPR_PATH = "/MipMprView";	
	public static final String MIPMPR_SLAB_AT_THICKNESS_PATH = "/MipMprView/Slab/SlabAtThickness";
	public static final String MIPMPR_SLAB_ENABLED_PATH = "/MipMprView/Slab/Enabled";
	public static final String MIPMPR_SLAB_PATH = "/MipMprView/Slab";
	public static final String MIPMPR_SLAB_THICKNESS_PATH = "/MipMprView/Slab/Thickness";
	public static final String MIPMPR_SLAB_VISIBLE_PATH = "/MipMprView/Slab/ThicknessControlVisible";
	/**
	 * The bare view name without a leading slash; the matching path is MIPMPR_PATH.
	 */
	public static final String MIPMPR_VIEW = "MipMprView";
	public static final String ORTHO_PANE_1 = "Ortho1Pane";
	/**
	 * Resolves to "/MipMprView/Ortho1Pane"; the next ortho path resolves to
	 * "/MipMprView/Ortho2Pane".
	 */
	public static final String ORTHO_PANE_1_PATH = "/MipMprView/" + ORTHO_PANE_1;
	public static final String ORTHO_PANE_2 = "Ortho2Pane";
	public static final String ORTHO_PANE_2_PATH = "/MipMprView/" + ORTHO_PANE_2;
	public static final String PARAM_REQUESTED_LAYOUT_NAME = "RequestedLayoutName";
	public static final String PATIENT_LIST_CHANGED = "/StudyManager/PatientListChanged";
	public static final String PATIENT_LIST_LOAD_COMPLETED = "/StudyManager/PatientListChangedAndDataLoadComplete";
	public static final String PATIENT_LIST_PATH = "/StudyManager/PatientList";
	public static final String PREF_KEY_CATEGORY_WORKFLOW = "category_workflow";
	/**
	 * Package-private, unlike most other preference keys, so only code in this package can read
	 * it.
	 */
	static final String PREF_KEY_PROMPT_FOR_SERVER = "prompt_for_server";
	static final String PREF_KEY_RECENT_STUDY_DAYS = "recent_study_days";
	/**
	 * Preference keys are flat identifiers, not slash-separated paths.
	 */
	public static final String PREF_KEY_SHAKE_TO_RESET = "preference_shake_to_reset";
	public static final String PREF_KEY_SHOW_DEMO_SERVERS = "show_demo_mode_servers";
	static final String PREF_KEY_SHOW_RECENT_STUDIES = "show_recent_studies";
	public static final String PREF_KEY_SHOW_THUMBNAILS = "show_thumbnails";
	static final String PREF_KEY_VOLUME_SLICE_SCROLLING = "preference_volume_slice_scroll";
	/**
	 * Two quality paths under the CalriNor subtree, separate from the root-level FullQuality and
	 * InteractiveQuality paths.
	 */
	public static final String CALRINOR_FULL_QUALITY_PATH = "/CalriNor/FullQuality";	
	public static final String CALRINOR_INTERACTIVE_QUALITY_PATH = "/CalriNor/InteractiveQuality";
	/**
	 * The smallest tablet size
	 */
	public static final double RESMD_SMALLEST_TABLET_SIZE = 6.5;
	public static final String SINGLE_2D_PATH = "/Single2DView";
	public static final String SINGLE_2D_VIEW = "Single2DView";
	public static final String SINGLE_3D_PATH = "/Single3DView";
	public static final String SINGLE_3D_VIEW = "Single3DView";
	public static final String SLICE_PANE = "SlicePane";
	/**
	 * Resolves to "/Single2DView/SlicePane".
	 */
	public static final String SLICE_PANE_PATH = SINGLE_2D_PATH + "/" + SLICE_PANE;
	public static final String STUDY_MANAGER_PATH = "/StudyManager";
	public static final String SUBSET_SELECTOR_MAX_PATH = "/SubsetSelector/Max";
	public static final String SUBSET_SELECTOR_PATH = "/SubsetSelector";
	public static final String TASKS_PATH = "/Tasks";
	public static final String THICK_SLAB_PANE = "ThickSlabPane";
	/**
	 * Resolves to "/MipMprView/ThickSlabPane"; it is not part of the swipe listener's pane ring.
	 */
	public static final String THICK_SLAB_PANE_PATH = MIPMPR_PATH + "/" + THICK_SLAB_PANE;
	public static final String THREE_D_PANE = "ThreeDPane";
	/**
	 * Resolves to "/Single3DView/ThreeDPane".
	 */
	public static final String THREE_D_PANE_PATH = SINGLE_3D_PATH + "/" + THREE_D_PANE;
	/**
	 * User-info keys are relative names; the two view-size keys are two-level paths under
	 * "viewsize".
	 */
	public static final String USER_INFO_EMAIL = "email";
	public static final String USER_INFO_INTERACT = "interact";
	public static final String USER_INFO_JOIN_TIME = "jointime";
	public static final String USER_INFO_NAME = "name";
	public static final String USER_INFO_REMOVE = "remove";
	public static final String USER_INFO_VIEWSIZE_HEIGHT = "viewsize/height";
	public static final String USER_INFO_VIEWSIZE_WIDTH = "viewsize/width";
	public static final String VIEW_LIST_PATH = "/ViewList";
	/**
	 * A bare key name without a leading slash, unlike the state paths above.
	 */
	public static final String VIEW_NAME = "ViewName";	

}
