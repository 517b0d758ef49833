package com.solvito.tiku.json;

/** A recorded lesson's row: its download status and the local file once it is downloaded. */
public class LiveVod {
	public String vodId = "";
	public String status = "";
	public String localPath = "";
}
