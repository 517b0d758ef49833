/*
 * Stand-in for the Gensee SDK (no registry serves it): a download's status.
 */
package com.gensee.download;

public enum VodDownLoadStatus {
	BEGIN(0), START(1), WAIT(2), DENY(3), FINISH(4), STOP(5), FAILED(6);

	private final int status;

	VodDownLoadStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
