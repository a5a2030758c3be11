package com.solvito.tiku.json;

/** A recorded lesson as the local vod table keeps it. */
public class LiveVod {
	public String status;
	public String localPath;
}
