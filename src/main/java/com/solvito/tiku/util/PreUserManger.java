package com.solvito.tiku.util;

import com.solvito.tiku.info.MoKaoInfo;

import java.util.HashMap;
import java.util.Map;

/** The user's per-subject mock exam, kept for the process. */
public class PreUserManger {
	private static final PreUserManger preUserManger = new PreUserManger();
	private final Map<String, MoKaoInfo> moKaoInfos = new HashMap<String, MoKaoInfo>();

	public static PreUserManger getPreUserManger() {
		return preUserManger;
	}

	public synchronized MoKaoInfo getMoKaoInfo(String subjectID) {
		return moKaoInfos.get(subjectID);
	}

	public synchronized void setMoKaoInfo(String subjectID, MoKaoInfo info) {
		moKaoInfos.put(subjectID, info);
	}
}
