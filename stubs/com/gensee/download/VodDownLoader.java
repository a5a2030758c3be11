package com.gensee.download;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for the Gensee SDK's VOD downloader. The VOD server is played by the folder that the
 * system property {@value #VOD_DIR} names: each file in it is one recording, its file name the vod
 * id. One worker thread copies the queued recordings, in order, into the save folder.
 */
public class VodDownLoader {
	public static final String VOD_DIR = "gensee.vod.dir";
	/** Every change of an entry, and every callback, happens while holding this class. */
	private static final Object LOCK = VodDownLoader.class;
	/** Kept for the whole process, as the SDK keeps its list on disk. */
	private static final List<VodDownLoadEntity> LIST = new ArrayList<VodDownLoadEntity>();

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int nPos);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int nErrCode);
	}

	private final OnDownloadListener listener;
	private final File saveDir;
	/** Ids waiting or running in this downloader, the running one first. */
	private final Deque<String> queue = new ArrayDeque<String>();
	private boolean autoNext;
	private boolean paused;
	private boolean released;

	private VodDownLoader(OnDownloadListener listener, File saveDir) {
		this.listener = listener;
		this.saveDir = saveDir;
		new Thread(new Runnable() {
			@Override
			public void run() {
				work();
			}
		}, "VodDownLoader").start();
	}

	public static VodDownLoader instance(Context context, OnDownloadListener listener, String savePath) {
		return new VodDownLoader(listener, savePath == null ? context.getExternalFilesDir("vod") : new File(savePath));
	}

	public void setAutoDownloadNext(boolean autoNext) {
		synchronized (LOCK) {
			this.autoNext = autoNext;
		}
	}

	public List<VodDownLoadEntity> getDownloadList() {
		synchronized (LOCK) {
			List<VodDownLoadEntity> copy = new ArrayList<VodDownLoadEntity>();
			for (VodDownLoadEntity e : LIST) {
				copy.add(e.copy());
			}
			return copy;
		}
	}

	/** @return 0 queued, 1 already queued, 3 no save folder, 4 no such recording, 5 no id, 6 no VOD folder */
	public int download(String vodId) {
		if (vodId == null || vodId.isEmpty()) {
			return 5;
		}
		synchronized (LOCK) {
			if (queue.contains(vodId)) {
				return 1;
			}
			String vodDir = System.getProperty(VOD_DIR);
			if (vodDir == null || vodDir.isEmpty()) {
				return 6;
			}
			File source = new File(vodDir, vodId);
			if (!source.isFile()) {
				return 4;
			}
			if (saveDir == null || !(saveDir.isDirectory() || saveDir.mkdirs())) {
				return 3;
			}
			VodDownLoadEntity e = find(vodId);
			if (e == null) {
				e = new VodDownLoadEntity();
				e.downLoadId = vodId;
				e.vodSubject = source.getName();
				LIST.add(e);
			}
			e.source = source;
			e.nStatus = VodDownLoadStatus.WAIT.getStatus();
			e.nPercent = 0;
			queue.add(vodId);
			paused = false;
			LOCK.notifyAll();
			return 0;
		}
	}

	public void stop(String vodId) {
		synchronized (LOCK) {
			VodDownLoadEntity e = find(vodId);
			if (e == null || (e.nStatus != VodDownLoadStatus.WAIT.getStatus()
					&& e.nStatus != VodDownLoadStatus.START.getStatus())) {
				return;
			}
			e.nStatus = VodDownLoadStatus.STOP.getStatus();
			queue.remove(vodId);
			listener.onDLStop(vodId);
		}
	}

	public void delete(List<String> vodIds) {
		synchronized (LOCK) {
			for (String vodId : vodIds) {
				VodDownLoadEntity e = find(vodId);
				if (e != null) {
					e.nStatus = VodDownLoadStatus.STOP.getStatus();
					queue.remove(vodId);
					LIST.remove(e);
					if (e.saved != null) {
						e.saved.delete();
					}
				}
			}
		}
	}

	/** Ends the worker; the entries keep their status for the next instance. */
	public void release() {
		synchronized (LOCK) {
			released = true;
			LOCK.notifyAll();
		}
	}

	private static VodDownLoadEntity find(String vodId) {
		for (VodDownLoadEntity e : LIST) {
			if (e.downLoadId.equals(vodId)) {
				return e;
			}
		}
		return null;
	}

	private void work() {
		while (true) {
			VodDownLoadEntity e;
			synchronized (LOCK) {
				while (!released && (paused || queue.isEmpty())) {
					try {
						LOCK.wait();
					} catch (InterruptedException ex) {
						return;
					}
				}
				if (released) {
					return;
				}
				e = find(queue.peek());
				listener.onDLPrepare(e.downLoadId);
				e.nStatus = VodDownLoadStatus.START.getStatus();
				e.saved = new File(saveDir, e.downLoadId);
				listener.onDLStart(e.downLoadId);
			}
			copy(e);
		}
	}

	private void copy(VodDownLoadEntity e) {
		try (InputStream in = new FileInputStream(e.source); OutputStream out = new FileOutputStream(e.saved)) {
			long total = e.source.length();
			long done = 0;
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				done += n;
				synchronized (LOCK) {
					if (!running(e)) {
						return;
					}
					e.nLength = done;
					e.nPercent = (int) (done * 100 / Math.max(total, done));
					listener.onDLPosition(e.downLoadId, e.nPercent);
				}
			}
		} catch (IOException ex) {
			synchronized (LOCK) {
				if (running(e)) {
					end(e, VodDownLoadStatus.FAILED);
					listener.onDLError(e.downLoadId, 3);
				}
			}
			return;
		}
		synchronized (LOCK) {
			if (running(e)) {
				e.nPercent = 100;
				end(e, VodDownLoadStatus.FINISH);
				listener.onDLFinish(e.downLoadId, e.saved.getPath());
			}
		}
	}

	/** False once the entry was stopped or deleted, or this downloader released. */
	private boolean running(VodDownLoadEntity e) {
		return !released && e.nStatus == VodDownLoadStatus.START.getStatus();
	}

	private void end(VodDownLoadEntity e, VodDownLoadStatus status) {
		e.nStatus = status.getStatus();
		queue.remove(e.downLoadId);
		paused = !autoNext;
	}
}
