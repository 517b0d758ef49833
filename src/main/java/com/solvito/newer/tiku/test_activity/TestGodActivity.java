package com.solvito.newer.tiku.test_activity;

import android.app.Activity;
import android.os.Bundle;

import com.solvito.newer.tiku.ExamApplication;

/** Where the user blesses before an exam; the Test God reminder opens it. */
public class TestGodActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The reminder counts its frequency from this bless.
		ExamApplication.setLastBlessTime(ExamApplication.getSubjectID(), System.currentTimeMillis() + "");
	}
}
