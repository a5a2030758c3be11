/*
 * Holds one recording's download state; copy() gives list readers a field-by-field snapshot.
 */
package com.gensee.download;

import java.io.File;

/** Stand-in for the Gensee SDK's download entry: one recording in the downloader's list. */
public class VodDownLoadEntity {
	String downLoadId;
	String vodSubject;
	int nStatus;
	int nPercent;
	long nLength;
	File source;
	File saved;

	VodDownLoadEntity copy() {
		VodDownLoadEntity c = new VodDownLoadEntity();
		c.downLoadId = downLoadId;
		c.vodSubject = vodSubject;
		c.nStatus = nStatus;
		c.nPercent = nPercent;
		c.nLength = nLength;
		c.source = source;
		c.saved = saved;
		return c;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public int getnStatus() {
		return nStatus;
	}

	public String getNickName() {
		return vodSubject;
	}

	public String getVodSubject() {
		return vodSubject;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}
}
