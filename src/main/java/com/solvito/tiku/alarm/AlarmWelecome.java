package com.solvito.tiku.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Locale;

/** The screen a study alarm opens, showing the alarm's time. */
public class AlarmWelecome extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView time = new TextView(this);
		time.setText(String.format(Locale.ROOT, "%02d:%02d",
				getIntent().getIntExtra("Hour", 0), getIntent().getIntExtra("Minute", 0)));
		setContentView(time);
	}
}
