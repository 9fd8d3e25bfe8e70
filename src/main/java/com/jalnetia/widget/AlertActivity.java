package com.jalnetia.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalnetia.shared.R;

/**
 * A dialog-styled screen that shows one alert: the title, the message and a single button that
 * closes it. Started with the extras "alert_title", "alert_message" and "alert_button_text".
 */
public class AlertActivity extends Activity {

	public static final String EXTRA_TITLE = "alert_title";
	public static final String EXTRA_MESSAGE = "alert_message";
	public static final String EXTRA_BUTTON_TEXT = "alert_button_text";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_activity);

		String title = getIntent().getStringExtra(EXTRA_TITLE);
		if (title != null) {
			setTitle(title);
		}
		((TextView) findViewById(R.id.AlertMessageTxt)).setText(getIntent().getStringExtra(EXTRA_MESSAGE));

		Button button = (Button) findViewById(R.id.AlertAcceptanceBtn);
		String buttonText = getIntent().getStringExtra(EXTRA_BUTTON_TEXT);
		// Without a text the layout's own label stays.
		if (buttonText != null) {
			button.setText(buttonText);
		}
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
