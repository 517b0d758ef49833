/*
 * Serializable holder of a live lesson's short title and start time, so it can travel as an Intent
 * extra.
 */
package com.solvito.tiku.live;

import java.io.Serializable;

/** A live lesson. */
public class LivePlayInfo implements Serializable {
	private String shortSlogan;
	/** Start, in epoch seconds. */
	private long startTime;

	public String getShortSlogan() {
		return shortSlogan;
	}

	public void setShortSlogan(String shortSlogan) {
		this.shortSlogan = shortSlogan;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
}
