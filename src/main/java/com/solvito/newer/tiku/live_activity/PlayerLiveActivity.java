package com.solvito.newer.tiku.live_activity;

import android.app.Activity;
import android.os.Bundle;

import com.solvito.tiku.live.LivePlayInfo;

/** The live lesson screen, titled with the lesson handed under "liveinfo". */
public class PlayerLiveActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LivePlayInfo info = (LivePlayInfo) getIntent().getSerializableExtra("liveinfo");
		if (info != null) {
			setTitle(info.getShortSlogan());
		}
	}
}
