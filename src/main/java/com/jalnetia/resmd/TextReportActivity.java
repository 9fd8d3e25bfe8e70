package com.jalnetia.resmd;

import android.os.Bundle;
import android.widget.TextView;

import com.jalnetia.resmd.base.R;

/**
 * Shows a text report: the report text (extra "TextReportContent") under the patient's name
 * (extra "TextReportTitle").
 */
public class TextReportActivity extends ExpiringSessionActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_report);

		setTitle(getIntent().getStringExtra("TextReportTitle"));

		TextView content = (TextView) findViewById(R.id.text_report_content);
		content.setText(getIntent().getStringExtra("TextReportContent"));
	}
}
