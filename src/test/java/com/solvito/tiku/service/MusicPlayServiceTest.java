/*
 * Tests drive MusicPlayService through broadcasts on Robolectric's ShadowMediaPlayer, reading the
 * service's player and progress thread by reflection. Setup registers two 60 s sources: a local
 * path that prepares at once and a URL that takes 500 ms of looper time to prepare, so URL tests
 * advance the clock by 500 ms before they expect playback. Each send idles the main looper so the
 * service's receivers have run. Results are checked on the player and on the last broadcast of
 * each action; playState 1 follows a start and 4 follows completion or an error.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String ACTION = "com.solvito.KSBzhengquan.tiku.action.";
	private static final String LOCAL = "/sdcard/lesson.mp3";
	private static final String URL = "http://localhost/lesson.mp3";

	private ServiceController<MusicPlayService> controller;
	private MusicPlayService service;
	private MediaPlayer player;
	private Thread workThread;
	private boolean destroyed;

	@Before
	public void setUp() throws Exception {
		// MediaInfo takes the duration in ms and then the preparation delay in ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(60000, 500));
		controller = Robolectric.buildService(MusicPlayService.class).create();
		service = controller.get();
		// The service's own player, so the tests see exactly the state the service puts it in.
		player = ReflectionHelpers.getField(service, "player");
		workThread = ReflectionHelpers.getField(service, "workThread");
		// play() wakes the progress thread only once it waits
		Host.idleUntil(() -> workThread.getState() == Thread.State.WAITING);
	}

	@After
	public void tearDown() {
		if (!destroyed) {
			controller.destroy();
		}
	}

	private void send(Intent intent) {
		service.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(String path) {
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", path));
	}

	private void seek(int millis) {
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", millis));
	}

	private Intent last(String action) {
		return Host.lastBroadcast(ACTION + action);
	}

	@Test
	public void playsLocalFileAndReportsProgress() throws Exception {
		play(LOCAL);
		assertTrue(player.isPlaying());
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertEquals(60000, last("PLAY_STATE").getIntExtra("playduration", 0));
		// Progress is sent from the work thread, so the test polls for it.
		Host.idleUntil(() -> last("PLAY_UPDATE_PROGRESS") != null);
		assertTrue(last("PLAY_UPDATE_PROGRESS").hasExtra("currentProgress"));
	}

	@Test
	public void playsUrlOncePrepared() {
		play(URL);
		// The URL is still preparing; nothing plays until 500 ms of looper time pass.
		assertFalse(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.isPlaying());
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
	}

	@Test
	public void playsSegmentFromItsStart() {
		// With "fromanaly", the test expects playback to start at playstartmills, 10000 ms here,
		// and PLAY_STATE to come without a duration.
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", URL).putExtra("fromanaly", true)
				.putExtra("playduration", 20000).putExtra("playstartmills", 10000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player.isPlaying());
		assertEquals(10000, player.getCurrentPosition());
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertFalse(last("PLAY_STATE").hasExtra("playduration"));
	}

	@Test
	public void pauseThenPlayResumesInPlace() {
		play(LOCAL);
		seek(30000);
		send(new Intent(ACTION + "PAUSE"));
		assertFalse(player.isPlaying());
		// "newmedia" false resumes the current source instead of loading a new one, so the 30000
		// ms position is kept.
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
		assertTrue(player.isPlaying());
		assertEquals(30000, player.getCurrentPosition());
	}

	@Test
	public void stopStopsThePlayer() {
		play(LOCAL);
		send(new Intent(ACTION + "STOP"));
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
	}

	@Test
	public void seekOfUrlStaysWithinBufferedPart() {
		play(URL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Calls the buffering listener that the service set on the player, read from MediaPlayer's
		// private field.
		ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener")
				.onBufferingUpdate(player, 50);
		shadowOf(Looper.getMainLooper()).idle();
		// 50 percent of the 60000 ms source is 30000 ms buffered.
		assertEquals(50, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
		seek(35000);
		// 35000 ms lies past the 30000 ms buffered, so the position must stay where it was.
		assertEquals(0, player.getCurrentPosition());
		seek(29000);
		// 29000 ms lies inside the buffered part, so this seek is taken.
		assertEquals(29000, player.getCurrentPosition());
	}

	@Test
	public void seekOfLocalFileTakesWholeLengthAndResumes() {
		play(LOCAL);
		send(new Intent(ACTION + "PAUSE"));
		seek(60000);
		seek(-1);
		// After seeks to 60000 and -1, the player must still be paused.
		assertFalse(player.isPlaying());
		seek(59000);
		assertEquals(59000, player.getCurrentPosition());
		// 59000 ms lies inside the 60000 ms length, so the seek is taken and playback resumes.
		assertTrue(player.isPlaying());
	}

	@Test
	public void completionAndErrorReportEnd() {
		play(LOCAL);
		// 61 s of looper time runs past the 60 s end, so completion fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
		play(LOCAL);
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		// An error must be reported the same way as a completion, as playState 4.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
	}

	@Test
	public void emptyPathLeavesPlayerIdle() {
		play("");
		// With an empty path the player must stay IDLE and no PLAY_STATE may be sent.
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
		assertEquals(null, last("PLAY_STATE"));
	}

	@Test
	public void stopServiceDuringPlaybackEndsProgressThreadAndReleasesPlayer() throws Exception {
		play(LOCAL);
		// the progress thread sleeps between two updates
		Host.idleUntil(() -> workThread.getState() == Thread.State.TIMED_WAITING);
		send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
		// The service must have called stopSelf itself.
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		destroyed = true;
		// Waits up to 5 s for the progress thread to end after destroy.
		workThread.join(5000);
		assertFalse(workThread.isAlive());
		// END is the state MediaPlayer enters after release().
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}
}
