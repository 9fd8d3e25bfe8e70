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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_activity);

		String title = getIntent().getStringExtra("alert_title");
		if (title != null) {
			setTitle(title);
		}
		((TextView) findViewById(R.id.AlertMessageTxt)).setText(getIntent().getStringExtra("alert_message"));

		Button button = (Button) findViewById(R.id.AlertAcceptanceBtn);
		String buttonText = getIntent().getStringExtra("alert_button_text");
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
