package com.solvito.tiku.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;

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

	/** Closing the screen stops the sound or vibration that AlarmReceiver left running. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) {
			if (ExamApplication.mediaPlayer != null) {
				ExamApplication.mediaPlayer.stop();
				ExamApplication.mediaPlayer.release();
				ExamApplication.mediaPlayer = null;
			}
			ExamApplication.mVibrator.cancel();
		}
	}
}
