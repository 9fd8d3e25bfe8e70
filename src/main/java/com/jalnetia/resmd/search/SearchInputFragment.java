/*
 * Holds the search criteria in plain fields, copying them into the views in onCreateView and back
 * out in readFields, so every read of the criteria first takes what the views show.
 * calculateSearchParameters turns them into a SearchParameters, adding accession number, study
 * description, date range and repositories only when the app configuration has the matching
 * feature, and keeping only modalities the current server supports. The repository choice is
 * written to the server's preferences, while the modality choice lives only in this instance.
 * Callbacks that may run after the views are gone check the view fields for null first.
 */
package com.jalnetia.resmd.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import com.jalnetia.resmd.AppConfiguration;
import com.jalnetia.resmd.AppConfiguration.Feature;
import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ResMDConstants;
import com.jalnetia.resmd.ResmdCallBack;
import com.jalnetia.resmd.SearchParameters;
import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.Modalities;
import com.jalnetia.resmd.model.Repository;
import com.jalnetia.resmd.model.RepositoryList;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.ServerPreferences;
import com.jalnetia.resmd.model.ServerPreferencesFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The search criteria: patient name and ID, accession number and study description (each where
 * the configuration allows it), the study date range with its two date pickers, the repositories
 * (the server's stored list, whose enabled flags are the user's choice) and the modalities of the
 * server's configuration. Its search button calls back the search with
 * {isRecentStudiesQuery: false, checkUnbounded: true}.
 * 
 * On a phone the host shows it as a dialog, on a tablet inline. The criteria are kept in fields,
 * so they outlive the dialog's views. The date buttons ask the host activity for its date picker
 * dialogs (5 and 6), which are built from getStartDate/getEndDate and the date-set listeners.
 */
public class SearchInputFragment extends DialogFragment {

	/**
	 * Managed-dialog ids of the host activity; showDialog routes them to the host's own dialog
	 * creation, so they must match the ids it handles.
	 */
	private static final int DIALOG_ID_START_DATE = ResMDConstants.DIALOG_ID_START_DATE_PICKER;
	private static final int DIALOG_ID_END_DATE = ResMDConstants.DIALOG_ID_END_DATE_PICKER;

	/**
	 * Set in onAttach and used for configuration, preferences, strings and dialogs, so onAttach
	 * must run before onCreateView or calculateSearchParameters.
	 */
	private Activity activity;
	private ResmdCallBack<Map<String, Boolean>> searchCallback;

	/**
	 * The criteria that outlive the views; they start empty, so a first search sends empty text
	 * fields.
	 */
	private String patientName = "";
	private String patientID = "";
	private String accessionNumber = "";
	private String studyDescription = "";
	/**
	 * Both dates start as the current date and time at construction, so an untouched range runs
	 * from today to today.
	 */
	private boolean dateRangeSelected = false;
	private final Calendar startDate = Calendar.getInstance();
	private final Calendar endDate = Calendar.getInstance();
	/**
	 * Insertion-ordered and free of duplicates; showModalityChoice refills it in the order of the
	 * server's list.
	 */
	private final Set<String> selectedModalities = new LinkedHashSet<String>();
	/**
	 * Kept so that a view created later picks up the state set through setSearchButtonEnabled.
	 */
	private boolean searchButtonEnabled = true;

	/**
	 * Null while no view exists; readFields takes patientNameField as the check for all of them.
	 */
	private EditText patientNameField;
	private EditText patientIDField;
	private EditText accessionNumberField;
	private EditText studyDescriptionField;
	private CheckBox dateRangeCheckBox;
	private Button startDateButton;
	private Button endDateButton;
	private Button repositoriesButton;
	private Button modalitiesButton;
	private Button searchButton;

	public static SearchInputFragment newInstance() {
		return new SearchInputFragment();
	}

	/**
	 * The host calls this itself before the fragment is added, so the criteria and dates can be
	 * read before the fragment is shown.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	public void setSearchCallback(ResmdCallBack<Map<String, Boolean>> searchCallback) {
		this.searchCallback = searchCallback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_input, container, false);
		AppConfiguration config = AppConfiguration.getInstance(activity);

		patientNameField = (EditText) view.findViewById(R.id.search_patient_name);
		patientIDField = (EditText) view.findViewById(R.id.search_patient_id);
		accessionNumberField = (EditText) view.findViewById(R.id.search_accession_number);
		studyDescriptionField = (EditText) view.findViewById(R.id.search_study_description);
		dateRangeCheckBox = (CheckBox) view.findViewById(R.id.search_date_range);
		startDateButton = (Button) view.findViewById(R.id.search_start_date);
		endDateButton = (Button) view.findViewById(R.id.search_end_date);
		repositoriesButton = (Button) view.findViewById(R.id.search_repositories);
		modalitiesButton = (Button) view.findViewById(R.id.search_modalities);
		searchButton = (Button) view.findViewById(R.id.search_button);

		// Restores the criteria kept from an earlier view, so reopening the dialog shows what was
		// last entered.
		patientNameField.setText(patientName);
		patientIDField.setText(patientID);
		accessionNumberField.setText(accessionNumber);
		studyDescriptionField.setText(studyDescription);
		dateRangeCheckBox.setChecked(dateRangeSelected);
		updateDateButtons();

		// Hidden rows are still read by readFields, but calculateSearchParameters drops their
		// values unless the feature is on.
		showIf(view.findViewById(R.id.search_accession_number_row), config.hasFeature(Feature.ACCESSION_NUMBER_SEARCHABLE));
		showIf(view.findViewById(R.id.search_study_description_row), config.hasFeature(Feature.STUDY_DESCRIPTION_SEARCHABLE));
		showIf(view.findViewById(R.id.search_date_range_row), config.hasFeature(Feature.SEARCH_DATE_RANGE));
		// The repositories button needs both the feature and a stored repository list for the
		// current server; the modalities button needs at least one supported modality.
		showIf(repositoriesButton, config.hasFeature(Feature.SEARCH_REPOSITORY_SELECTION) && getRepositoryList() != null);
		showIf(modalitiesButton, !getSupportedModalities().isEmpty());
		// The labels are set even on buttons hidden above.
		updateRepositoriesButton();
		updateModalitiesButton();

		startDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host activity builds this picker from getStartDate and
				// getStartDateSetListener.
				activity.showDialog(DIALOG_ID_START_DATE);
			}
		});
		endDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showDialog(DIALOG_ID_END_DATE);
			}
		});
		repositoriesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRepositoryChoice();
			}
		});
		modalitiesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showModalityChoice();
			}
		});
		searchButton.setEnabled(searchButtonEnabled);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the views into the criteria first, so whatever the callback reads matches
				// the latest typing; with no callback set the click does nothing more.
				readFields();
				if (searchCallback != null) {
					Map<String, Boolean> paramMap = new HashMap<String, Boolean>();
					paramMap.put("isRecentStudiesQuery", false);
					paramMap.put("checkUnbounded", true);
					searchCallback.execute(paramMap);
				}
			}
		});
		return view;
	}

	@Override
	public void onDestroyView() {
		// Saves what the views show before they go, then clears the references so readFields and
		// the date and choice callbacks stop touching a destroyed layout.
		readFields();
		patientNameField = null;
		dateRangeCheckBox = null;
		startDateButton = null;
		repositoriesButton = null;
		modalitiesButton = null;
		searchButton = null;
		super.onDestroyView();
	}

	private static void showIf(View view, boolean visible) {
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Copies what the views show into the criteria, while the views exist.
	 */
	private void readFields() {
		// Once onDestroyView has cleared patientNameField this does nothing and the saved criteria
		// stand.
		if (patientNameField != null) {
			patientName = patientNameField.getText().toString();
			patientID = patientIDField.getText().toString();
			accessionNumber = accessionNumberField.getText().toString();
			studyDescription = studyDescriptionField.getText().toString();
			dateRangeSelected = dateRangeCheckBox.isChecked();
		}
	}

	public SearchParameters calculateSearchParameters() {
		// Picks up text typed since the last read while a view is shown.
		readFields();
		AppConfiguration config = AppConfiguration.getInstance(activity);
		SearchParameters parameters = new SearchParameters();
		parameters.setPatientName(patientName);
		parameters.setPatientID(patientID);
		if (config.hasFeature(Feature.ACCESSION_NUMBER_SEARCHABLE)) {
			parameters.setAccessionNumber(accessionNumber);
		}
		if (config.hasFeature(Feature.STUDY_DESCRIPTION_SEARCHABLE)) {
			parameters.setStudyDescription(studyDescription);
		}
		if (config.hasFeature(Feature.SEARCH_DATE_RANGE)) {
			parameters.setUserDefinedDateRange(dateRangeSelected);
			// The dates are passed whether or not the range is selected; the flag set just above
			// tells the two cases apart.
			parameters.setStartDate(startDate);
			parameters.setEndDate(endDate);
		}
		if (config.hasFeature(Feature.SEARCH_REPOSITORY_SELECTION)) {
			List<String> repositories = getRestrictingRepositories();
			// Null means no restriction, so the repositories stay unset.
			if (repositories != null) {
				parameters.setRepositories(repositories);
			}
		}
		// Example: selected {CT, MR} while the server supports [CT, US] gives [CT], in the order
		// of the selection set.
		List<String> modalities = new ArrayList<String>(selectedModalities);
		modalities.retainAll(getSupportedModalities());
		parameters.setModalities(modalities);
		return parameters;
	}

	public void setSearchButtonEnabled(boolean enabled) {
		// Stored for views created later and applied at once when a view exists.
		searchButtonEnabled = enabled;
		if (searchButton != null) {
			searchButton.setEnabled(enabled);
		}
	}

	public Calendar getStartDate() {
		// Returns the field itself, so the host's picker and the date set listener work on the
		// same Calendar this fragment searches with.
		return startDate;
	}

	public Calendar getEndDate() {
		return endDate;
	}

	public DatePickerDialog.OnDateSetListener getStartDateSetListener() {
		return new DateSetListener(startDate);
	}

	public DatePickerDialog.OnDateSetListener getEndDateSetListener() {
		return new DateSetListener(endDate);
	}

	/**
	 * Picking a date selects the date range.
	 */
	private class DateSetListener implements DatePickerDialog.OnDateSetListener {
		private final Calendar date;

		DateSetListener(Calendar date) {
			this.date = date;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// DatePicker months are zero-based like Calendar's, so they pass straight through; the
			// time of day is left as it was.
			date.set(year, monthOfYear, dayOfMonth);
			// Picking either date turns the range on, even when the user had unchecked it.
			dateRangeSelected = true;
			if (dateRangeCheckBox != null) {
				dateRangeCheckBox.setChecked(true);
			}
			updateDateButtons();
		}
	}

	private void updateDateButtons() {
		// startDateButton stands for both buttons, which onCreateView finds together; the format
		// follows the user's date setting.
		if (startDateButton != null) {
			java.text.DateFormat format = DateFormat.getDateFormat(activity);
			startDateButton.setText(format.format(startDate.getTime()));
			endDateButton.setText(format.format(endDate.getTime()));
		}
	}

	private Server getServer() {
		ServerConnection connection = ResMDApplication.getCurrentServerConnection();
		// Null when no server is connected; there is then no repository list and no supported
		// modality, so both choice buttons are hidden.
		return (connection != null) ? connection.getServer() : null;
	}

	private RepositoryList getRepositoryList() {
		Server server = getServer();
		return (server != null) ? ServerPreferencesFactory.get(activity, server).getRepositoryList() : null;
	}

	private List<String> getSupportedModalities() {
		Server server = getServer();
		Modalities modalities = (server != null) ? server.getSupportedModalities() : null;
		return (modalities != null) ? modalities.getModalities() : new ArrayList<String>();
	}

	/**
	 * The names of the enabled repositories, or null when they are all enabled (or none are known),
	 * so the search is not restricted.
	 */
	private List<String> getRestrictingRepositories() {
		RepositoryList repositoryList = getRepositoryList();
		if (repositoryList == null) {
			return null;
		}
		List<String> enabled = new ArrayList<String>();
		for (Repository repository : repositoryList.getRepositories()) {
			if (repository.isEnabled()) {
				enabled.add(repository.getName());
			}
		}
		// Example: with three repositories of which two are enabled, the two names come back; all
		// three enabled gives null; none enabled gives an empty list.
		return (enabled.size() < repositoryList.getRepositories().size()) ? enabled : null;
	}

	private void updateRepositoriesButton() {
		List<String> restricting = getRestrictingRepositories();
		// With a restriction the label lists the enabled names, such as "label: A, B".
		repositoriesButton.setText((restricting == null) ? activity.getString(R.string.search_repositories_all)
				: activity.getString(R.string.search_repositories_label) + ": " + TextUtils.join(", ", restricting));
	}

	private void updateModalitiesButton() {
		modalitiesButton.setText(selectedModalities.isEmpty() ? activity.getString(R.string.search_modalities_all)
				: activity.getString(R.string.search_modalities_label) + ": " + TextUtils.join(", ", selectedModalities));
	}

	/**
	 * The user's repository choice is stored as the enabled flags of the server's repository list.
	 */
	private void showRepositoryChoice() {
		final Server server = getServer();
		final RepositoryList repositoryList = getRepositoryList();
		if (repositoryList == null) {
			return;
		}
		final List<Repository> repositories = repositoryList.getRepositories();
		final String[] names = new String[repositories.size()];
		final boolean[] checked = new boolean[repositories.size()];
		// Both arrays follow the list's order, so dialog item i is repository i.
		for (int i = 0; i < names.length; i++) {
			names[i] = repositories.get(i).getName();
			checked[i] = repositories.get(i).isEnabled();
		}
		showChoice(R.string.search_repositories_label, names, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<Repository> chosen = new ArrayList<Repository>();
				for (int i = 0; i < names.length; i++) {
					// Rebuilds the whole list from the dialog's boxes and stores it, replacing the
					// server's saved list.
					chosen.add(new Repository(names[i], checked[i]));
				}
				ServerPreferences preferences = ServerPreferencesFactory.get(activity, server);
				preferences.setRepositoryList(new RepositoryList(chosen));
				// The choice dialog can outlive the fragment's views, so the label is refreshed
				// only while they exist.
				if (repositoriesButton != null) {
					updateRepositoriesButton();
				}
			}
		});
	}

	private void showModalityChoice() {
		final List<String> modalities = getSupportedModalities();
		final String[] codes = modalities.toArray(new String[modalities.size()]);
		final boolean[] checked = new boolean[codes.length];
		for (int i = 0; i < codes.length; i++) {
			checked[i] = selectedModalities.contains(codes[i]);
		}
		showChoice(R.string.search_modalities_label, codes, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK replaces the whole selection; Cancel keeps it, because only this call's local
				// checked array was changed.
				selectedModalities.clear();
				for (int i = 0; i < codes.length; i++) {
					if (checked[i]) {
						selectedModalities.add(codes[i]);
					}
				}
				if (modalitiesButton != null) {
					updateModalitiesButton();
				}
			}
		});
	}

	/**
	 * A multiple-choice dialog: the boxes keep checked up to date, and OK runs onChosen.
	 */
	private void showChoice(int titleId, String[] items, final boolean[] checked, DialogInterface.OnClickListener onChosen) {
		new AlertDialog.Builder(activity)
				.setTitle(titleId)
				.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Writes into the caller's array, which the positive button's listener
						// reads; on Cancel these changes go with the array.
						checked[which] = isChecked;
					}
				})
				.setPositiveButton(R.string.ok, onChosen)
				.setNegativeButton(R.string.cancel_button_label, null)
				.show();
	}
}
