package com.solvito.newer.tiku.test_activity;

import android.app.Activity;

/** Where the user blesses before an exam; the Test God reminder opens it. */
public class TestGodActivity extends Activity {
}
