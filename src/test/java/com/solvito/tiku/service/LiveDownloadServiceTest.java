/*
 * Tests drive LiveDownloadService only by broadcasting actions to it, with the stub downloader's
 * VOD folder set to a temporary folder where each written file is one recording. Each send idles
 * the main looper so the service's receivers have run before the next assertion. Copies run on the
 * downloader's worker thread, so tests wait on them by polling the status the service writes to
 * its database. Results are read from that database, fetched by reflection, and from the last list
 * broadcast. tearDown destroys the service unless a test already did and set the flag.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The downloader changes entries only while holding its class: holding it keeps entries waiting. */
@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	/**
	 * Prefix shared by every action the tests send; the suffix, such as "add" or "stop", picks the
	 * operation.
	 */
	private static final String ACTION = "com.solvito.KSBzhengquan.tiku.live.vod.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File vodDir;
	private ServiceController<LiveDownloadService> controller;
	private DatabaseUtil db;
	/**
	 * Set by the test that destroys the service itself, so tearDown does not destroy it a second
	 * time.
	 */
	private boolean destroyed;

	@Before
	public void setUp() throws Exception {
		vodDir = tmp.newFolder("vod");
		// The stub's download() reads this property on every call, so clearing it later in a test
		// makes the next add fail with code 6.
		System.setProperty(VodDownLoader.VOD_DIR, vodDir.getPath());
		controller = Robolectric.buildService(LiveDownloadService.class).create();
		// The service's own DatabaseUtil is taken by reflection, so the tests read the rows the
		// service writes.
		db = ReflectionHelpers.getField(controller.get(), "baseUtil");
	}

	@After
	public void tearDown() {
		if (!destroyed) {
			controller.destroy();
		}
	}

	/**
	 * Writes size bytes, all 7, into the VOD folder; the file name becomes the vod id that the
	 * stub downloader looks up.
	 */
	private File vod(String vodId, int size) throws Exception {
		File file = new File(vodDir, vodId);
		byte[] bytes = new byte[size];
		Arrays.fill(bytes, (byte) 7);
		Files.write(file.toPath(), bytes);
		return file;
	}

	private void send(String action, String vodId) {
		controller.get().sendBroadcast(new Intent(ACTION + action).putExtra("vodId", vodId));
		// sendBroadcast only queues delivery; idling the main looper runs the service's receivers
		// now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String status(String vodId) {
		return db.queryByVodId(vodId).status;
	}

	private static String status(VodDownLoadStatus status) {
		// Rows keep status as text, so the enum's int is turned into a string; with the stub's
		// values FINISH compares as "4".
		return "" + status.getStatus();
	}

	/**
	 * Polls for up to 10 s until the row reads FINISH.
	 */
	private void awaitFinish(String vodId) throws Exception {
		Host.idleUntil(() -> status(VodDownLoadStatus.FINISH).equals(status(vodId)));
	}

	private Intent lastList() {
		return Host.lastBroadcast(ACTION + "notifyWTKlist");
	}

	@SuppressWarnings("unchecked")
	private VodDownEntity listed(String vodId) {
		// Needs at least one list broadcast before the call; with none, lastList() is null.
		for (VodDownEntity e : (List<VodDownEntity>) lastList().getSerializableExtra("vodentity")) {
			if (e.getDownloadId.equals(vodId)) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void addDownloadsIntoSaveFolder() throws Exception {
		File source = vod("add.mp4", 10000);
		send("add", "add.mp4");
		awaitFinish("add.mp4");
		File saved = new File(db.queryByVodId("add.mp4").localPath);
		// Equal lengths show that the whole file was copied; 10000 bytes take three reads of the
		// stub's 4096-byte buffer.
		assertEquals(source.length(), saved.length());
		assertEquals(controller.get().getExternalFilesDir("vod"), saved.getParentFile());
	}

	@Test
	public void addShowsToastForEachRefusal() throws Exception {
		send("add", "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		send("add", "missing.mp4");
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
		vod("queued.mp4", 100);
		// While the lock is held, the worker cannot take queued.mp4, so the second add still finds
		// it queued and gets code 1.
		synchronized (VodDownLoader.class) {
			send("add", "queued.mp4");
			send("add", "queued.mp4");
		}
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		// The save folder is emptied only after the copy ends, so the worker is no longer writing
		// into it.
		awaitFinish("queued.mp4");
		File saveDir = controller.get().getExternalFilesDir("vod");
		for (File f : saveDir.listFiles()) {
			f.delete();
		}
		saveDir.delete();
		// A plain file in place of the save folder makes both isDirectory and mkdirs fail, so
		// download() returns 3.
		assertTrue(saveDir.createNewFile());
		send("add", "queued.mp4");
		assertEquals("SD卡异常", ShadowToast.getTextOfLatestToast());
		saveDir.delete();
		// Without the property, download() returns 6 before it looks at the source or the save
		// folder.
		System.clearProperty(VodDownLoader.VOD_DIR);
		send("add", "queued.mp4");
		assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteRemovesEntriesAndFiles() throws Exception {
		vod("delete.mp4", 100);
		send("add", "delete.mp4");
		awaitFinish("delete.mp4");
		File saved = new File(db.queryByVodId("delete.mp4").localPath);
		ArrayList<String> ids = new ArrayList<String>(Arrays.asList("delete.mp4"));
		// Delete reads a list of ids under "vodlist" instead of the single "vodId" that the other
		// actions use.
		controller.get().sendBroadcast(new Intent(ACTION + "delete").putStringArrayListExtra("vodlist", ids));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(saved.exists());
		// Passes only if a list broadcast sent after the delete leaves the entry out; the stub
		// removes it from its static list.
		assertNull(listed("delete.mp4"));
	}

	@Test
	public void stopUpdatesOnlyRowsWithStatus() throws Exception {
		vod("nostatus.mp4", 100);
		vod("prepared.mp4", 100);
		// Both entries stay WAIT while the lock is held, the state the stub's stop() accepts.
		synchronized (VodDownLoader.class) {
			send("add", "nostatus.mp4");
			send("add", "prepared.mp4");
			send("stop", "nostatus.mp4");
			// After add and stop, the row of nostatus.mp4 must still have an empty status.
			assertEquals("", status("nostatus.mp4"));
			LiveVod prepared = db.queryByVodId("prepared.mp4");
			// The stub enum's comment gives 100 as the app's "preparing" value; with it set, the
			// stop must write STOP to the row.
			prepared.status = "100";
			db.UpdateVodId(prepared, "prepared.mp4");
			send("stop", "prepared.mp4");
		}
		assertEquals(status(VodDownLoadStatus.STOP), status("prepared.mp4"));
		assertEquals(VodDownLoadStatus.STOP.getStatus(), listed("prepared.mp4").getnStatus);
		// The downloader marks both entries STOP, whatever their rows hold.
		assertEquals(VodDownLoadStatus.STOP.getStatus(), listed("nostatus.mp4").getnStatus);
	}

	@Test
	public void beginRestartsStoppedEntry() throws Exception {
		vod("begin.mp4", 100);
		synchronized (VodDownLoader.class) {
			send("add", "begin.mp4");
			send("stop", "begin.mp4");
		}
		// Sent after the lock is released, so the worker can copy the restarted entry.
		send("begin", "begin.mp4");
		awaitFinish("begin.mp4");
	}

	@Test
	public void notifyListBroadcastsEveryEntry() throws Exception {
		vod("list.mp4", 5000);
		send("add", "list.mp4");
		awaitFinish("list.mp4");
		send("notifylist.service", null);
		// Each list request is expected to raise "index" by one; -1 means the extra is missing.
		int first = lastList().getIntExtra("index", -1);
		VodDownEntity entity = listed("list.mp4");
		assertEquals(VodDownLoadStatus.FINISH.getStatus(), entity.getnStatus);
		assertEquals("list.mp4", entity.getVodSubject);
		assertEquals(100, entity.getnPercent);
		// The stub sets nPercent to 100 at the end of the copy, and nLength to the bytes copied:
		// 4096 + 904 = 5000.
		assertEquals(5000, entity.getnLength);
		send("notifylist.service", null);
		assertEquals(first + 1, lastList().getIntExtra("index", -1));
	}

	@Test
	public void failedCopyMarksRowFailed() throws Exception {
		vod("fail.mp4", 100);
		// a folder where the saved file goes makes the copy fail
		assertTrue(new File(controller.get().getExternalFilesDir("vod"), "fail.mp4").mkdirs());
		send("add", "fail.mp4");
		// Opening a folder for writing throws an IOException, which the stub's copy() turns into
		// FAILED.
		Host.idleUntil(() -> status(VodDownLoadStatus.FAILED).equals(status("fail.mp4")));
	}

	@Test
	public void destroyReleasesAndNextServiceResumesWaitingEntries() throws Exception {
		vod("resume.mp4", 100);
		vod("stopped.mp4", 100);
		synchronized (VodDownLoader.class) {
			send("add", "resume.mp4");
			send("add", "stopped.mp4");
			send("stop", "stopped.mp4");
			// Destroyed while the lock is held, so resume.mp4 is still WAIT; the stub's list is
			// static and outlives this downloader.
			controller.destroy();
			destroyed = true;
		}
		// Every receiver the service registered must be gone after destroy.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
		controller = Robolectric.buildService(LiveDownloadService.class).create();
		destroyed = false;
		// Read again, because the new service has its own DatabaseUtil.
		db = ReflectionHelpers.getField(controller.get(), "baseUtil");
		awaitFinish("resume.mp4");
		// The stopped entry must stay STOP and not be queued again by the new service.
		assertEquals(VodDownLoadStatus.STOP.getStatus(), listed("stopped.mp4").getnStatus);
	}
}
