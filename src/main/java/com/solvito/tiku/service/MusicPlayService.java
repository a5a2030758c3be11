/*
 * Plays one audio source at a time through a MediaPlayer. It takes play, pause, stop and seek
 * requests as broadcasts sent from inside the app, and reports back by broadcast: playState 1 when
 * the source is prepared, playState 4 on completion or on a load failure, the buffered percentage,
 * and the current position about once a second. A worker thread sends the position broadcasts
 * while needUpdate is set and the player is playing, then waits on its own monitor; play, seekTo,
 * onPrepared and onDestroy wake it by notifying that same thread object. A play request marked
 * fromanaly plays a segment: playback seeks to startMills, and the duration comes from the request
 * instead of the player.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.IBinder;

public class MusicPlayService extends Service {
	private MediaPlayer player;

	/**
	 * Guards the progress loop; it is cleared by PLAY_STOP_SERVICE and onDestroy and never set
	 * back to true after onCreate.
	 */
	private boolean needUpdate;

	/**
	 * Outer loop guard of the worker thread; onDestroy clears it and then wakes the thread so
	 * run() can return.
	 */
	private boolean isLooper;
	/**
	 * True only after pause() stopped a playing player; play(false) then resumes with start()
	 * instead of reloading currentPath.
	 */
	private boolean isPause;

	/**
	 * The thread object is also the monitor it waits on, because the synchronized(this) inside
	 * run() refers to the Thread subclass itself.
	 */
	private Thread workThread;

	private InnerReceiver receiver;

	private int currentPrecent = 0;// 预加载百分比

	private String currentPath = "";// 播放文件的路径

	private int totalDuration = 0;// 播放文件的总的持续时间

	private boolean isFromAnaly=false;
	private int startMills = 0;//分段播放起始毫秒数
	
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// 发送播放结束的广播
				Intent intent = new Intent("com.solvito.KSBzhengquan.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);
			}
		});

		player.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
					break;
				default:
					break;
				}

				// Returning false makes MediaPlayer go on to call the completion listener, so
				// errors also produce a playState 4 broadcast.
				return false;
			}
		});
		player.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				if (isFromAnaly) {//分段播放
					// For a segment, totalDuration keeps the value taken from the request and
					// playback jumps to the segment start.
					player.seekTo(startMills);
				}else{
					totalDuration = player.getDuration();// 读取播放文的总的持续时间
				}
				
				player.start();

				// Wakes the worker thread, which is waiting because the player was not playing
				// while it prepared.
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Intent intent = new Intent("com.solvito.KSBzhengquan.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);
				// Only whole-file playback reports the player's duration; a segment's caller
				// already supplied it.
				if (!isFromAnaly) {
					intent.putExtra("playduration", totalDuration);
				}				
				sendBroadcast(intent);
			}
		});

		player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				currentPrecent = percent;// 百分比取值范围为[0,100]
				// 发出广播
				Intent intent = new Intent(
						"com.solvito.KSBzhengquan.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				MusicPlayService.this.sendBroadcast(intent);
			}
		});

		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			@Override
			public void run() {
				while (isLooper) {
					// Sends one position broadcast, then sleeps 1000 ms, until playback stops or
					// updates are switched off.
					while (needUpdate && player.isPlaying()) {
						Intent intent = new Intent(
								"com.solvito.KSBzhengquan.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress",
								player.getCurrentPosition());
						MusicPlayService.this.sendBroadcast(intent);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					synchronized (this) {
						try {
							// Checking isLooper before waiting lets the thread exit instead of
							// blocking again once onDestroy has cleared it.
							if (isLooper) wait();// 自己线程等待
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();

		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.KSBzhengquan.tiku.action.PAUSE");
		filter.addAction("com.solvito.KSBzhengquan.tiku.action.STOP");
		filter.addAction("com.solvito.KSBzhengquan.tiku.action.PLAY");
		filter.addAction("com.solvito.KSBzhengquan.tiku.action.SEEKTO");
		filter.addAction("com.solvito.KSBzhengquan.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.KSBzhengquan.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.KSBzhengquan.tiku.action.ACTIVITY_STOP");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/** 播放 */
	public void play(boolean newMedia) {
		if (isPause && !newMedia) { // 已暂停
			player.start();
		} else { // 新媒体或未暂停
			try {
				// Resets before the empty-path check, so an empty path leaves the player idle and
				// nothing is played.
				player.reset();
				if (currentPath.equals("")) {
					return;
				}
				currentPrecent = 0;// 初始化，清预加载的百分比
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				if (currentPath.contains("http:")) {
					player.prepareAsync(); // 异步准备网络文件
				} else {
					player.prepare(); // 本地文件在前台同步准备
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A source that fails to load is reported like a player error, as playState 4.
				Intent intent = new Intent("com.solvito.KSBzhengquan.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);
			}
		}

		// Both branches end here: the paused flag is cleared and the worker thread is woken so
		// progress broadcasts resume.
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}

	}

	public void stop() {
		// Clearing isPause means a later PLAY with newmedia false reloads currentPath instead of
		// calling start().
		player.stop();
		isPause = false;
	}

	public void seekTo(int time) {
		// Only positions already buffered are accepted, for example a duration of 200000 ms at 50
		// percent gives 100000, so a seek to 120000 is ignored; for a segment of 60000 ms starting
		// at 30000 the limits become 90000 and 45000.
		int bufferedEnd=totalDuration*currentPrecent/100;
		int mediaEnd=totalDuration;
		if (isFromAnaly) {
			bufferedEnd=(totalDuration+startMills)*currentPrecent/100;
			mediaEnd=totalDuration+startMills;
		}
		if (!currentPath.contains("http")) {
			// A path without "http" counts as fully available, so the whole length can be seeked.
			bufferedEnd=mediaEnd;
		}
		if (time >= 0 && time < mediaEnd && time < bufferedEnd) {
			player.seekTo(time);
			// Seeking while paused also resumes playback and wakes the progress thread.
			if (isPause) {
				player.start();
				isPause = false;

				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Both flags are cleared before the notify, so the woken thread leaves both loops instead
		// of waiting again; the player is released only afterwards.
		isLooper = false;
		needUpdate = false;
		isPause = false;

		synchronized (workThread) {
			try {
				workThread.notify();// 应用退出时要及时的唤醒后台服务，然后自己被销毁
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		player.release();

		unregisterReceiver(receiver);
	}

	private class InnerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.KSBzhengquan.tiku.action.PLAY".equals(action)) {
				// A missing extra counts as new media, which resets the player and reads a new
				// path.
				boolean newMedia = intent.getBooleanExtra("newmedia", true);
				if (newMedia) {
					player.reset();
				}
				if (newMedia) {
					currentPath = intent.getStringExtra("newmediapath");
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if (isFromAnaly) {
						currentPath = intent.getStringExtra("newmediapath");
						// For a segment, the duration and start come from the request; for a whole
						// file, onPrepared overwrites totalDuration with the player's value.
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				play(newMedia);
			} else if ("com.solvito.KSBzhengquan.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.KSBzhengquan.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.KSBzhengquan.tiku.action.SEEKTO".equals(action)) {
				int progress = intent.getIntExtra("currentProgress", 0);
				seekTo(progress);
			} else if ("com.solvito.KSBzhengquan.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				// Stops the progress broadcasts before stopSelf leads to onDestroy.
				needUpdate = false;
				// 停止自己
				MusicPlayService.this.stopSelf();
			}
		}
	}
}
