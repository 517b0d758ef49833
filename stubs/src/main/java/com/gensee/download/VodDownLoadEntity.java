/*
 * Stand-in for the Gensee SDK (no registry serves it): one recording in the download list.
 */
package com.gensee.download;

import java.io.File;

public class VodDownLoadEntity {
	final String downLoadId;
	File source;
	int nStatus;
	int nPercent;
	long nLength;

	VodDownLoadEntity(String downLoadId, File source) {
		this.downLoadId = downLoadId;
		this.source = source;
	}

	VodDownLoadEntity(VodDownLoadEntity other) {
		this(other.downLoadId, other.source);
		nStatus = other.nStatus;
		nPercent = other.nPercent;
		nLength = other.nLength;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public String getNickName() {
		return downLoadId;
	}

	public String getVodSubject() {
		return source.getName();
	}

	public int getnPercent() {
		return nPercent;
	}

	/** Bytes downloaded so far. */
	public long getnLength() {
		return nLength;
	}

	public int getnStatus() {
		return nStatus;
	}
}
