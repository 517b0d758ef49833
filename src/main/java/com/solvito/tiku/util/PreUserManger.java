/*
 * Process-wide singleton that maps subject IDs, as strings, to the user's current mock exam and
 * live lesson. Every accessor synchronizes on the one instance. Setting null stores a null entry,
 * which a later get returns as null, just like a key that was never set.
 */
package com.solvito.tiku.util;

import com.solvito.tiku.info.MoKaoInfo;
import com.solvito.tiku.live.LivePlayInfo;

import java.util.HashMap;
import java.util.Map;

/** The user's per-subject mock exam and live lesson, kept for the process. */
public class PreUserManger {
	private static final PreUserManger preUserManger = new PreUserManger();
	private final Map<String, MoKaoInfo> moKaoInfos = new HashMap<String, MoKaoInfo>();
	private final Map<String, LivePlayInfo> livePlayInfos = new HashMap<String, LivePlayInfo>();

	public static PreUserManger getPreUserManger() {
		return preUserManger;
	}

	public synchronized MoKaoInfo getMoKaoInfo(String subjectID) {
		return moKaoInfos.get(subjectID);
	}

	public synchronized void setMoKaoInfo(String subjectID, MoKaoInfo info) {
		moKaoInfos.put(subjectID, info);
	}

	public synchronized LivePlayInfo getLivePlayInfo(String subjectID) {
		return livePlayInfos.get(subjectID);
	}

	public synchronized void setLivePlayInfo(String subjectID, LivePlayInfo info) {
		livePlayInfos.put(subjectID, info);
	}
}
