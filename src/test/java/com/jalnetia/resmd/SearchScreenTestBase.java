package com.jalnetia.resmd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.displayadapter.QueryDisplayAdapter;
import com.jalnetia.resmd.model.Exam;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.search.SearchInputFragment;
import com.jalnetia.resmd.search.SearchResultsFragment;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * The search screen's controls, for the search screen tests.
 */
abstract class SearchScreenTestBase extends StandInTestBase {

	/** Waits until no progress dialog is showing (a query or a series load has ended). */
	protected static void waitForQueries() throws Exception {
		waitFor(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog instanceof ProgressDialog && dialog.isShowing()) {
					return false;
				}
			}
			return true;
		});
	}

	protected static SearchInputFragment input(SearchActivity activity) {
		return (SearchInputFragment) activity.getSupportFragmentManager().findFragmentByTag("SearchInputFragment");
	}

	protected static SearchResultsFragment results(SearchActivity activity) {
		return (SearchResultsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.searchResults);
	}

	protected static QueryDisplayAdapter adapter(SearchActivity activity) {
		return (QueryDisplayAdapter) results(activity).getExpandableListAdapter();
	}

	/** The results as study UIDs; an exam as its studies' UIDs joined by '+'. */
	protected static List<String> resultUids(SearchActivity activity) {
		List<String> uids = new ArrayList<String>();
		QueryDisplayAdapter adapter = adapter(activity);
		for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
			Study study = (Study) adapter.getGroup(i);
			if (study instanceof Exam) {
				List<String> members = new ArrayList<String>();
				for (Study member : ((Exam) study).getStudiesInExam()) {
					members.add(member.getStudyInstanceUID());
				}
				java.util.Collections.sort(members);
				uids.add(android.text.TextUtils.join("+", members));
			} else {
				uids.add(study.getStudyInstanceUID());
			}
		}
		return uids;
	}

	/** Fills the search input and presses its search button; dates are yyyy, mm (1-12), dd. */
	protected static void search(SearchActivity activity, int field, String text, int[] from, int[] to) throws Exception {
		View view = input(activity).getView();
		if (field != 0) {
			((EditText) view.findViewById(field)).setText(text);
		}
		if (from != null) {
			pickDate(activity, view.findViewById(R.id.search_start_date), from);
			pickDate(activity, view.findViewById(R.id.search_end_date), to);
		}
		view.findViewById(R.id.search_button).performClick();
		waitForQueries();
	}

	/** Through the date button, the screen's date picker dialog and its OK button. */
	private static void pickDate(SearchActivity activity, View dateButton, int[] date) {
		dateButton.performClick();
		android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		DatePicker picker = dialog.getDatePicker();
		picker.updateDate(date[0], date[1] - 1, date[2]);
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
