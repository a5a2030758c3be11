package com.gensee.download;

/** Stand-in for the Gensee SDK's download states. The app writes 100 for "preparing", so none is 100. */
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
