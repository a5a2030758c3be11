/*
 * Runs a background service around the com.gensee VodDownLoader. At creation it resumes unfinished
 * downloads, and it then takes add, delete, begin, stop and refresh requests as broadcasts sent
 * from inside the app. The prepare, start, stop, finish and error callbacks write the new status
 * into the matching LiveVod row through DatabaseUtil. After each request or callback, notifyData
 * broadcasts a snapshot of the downloader's whole list. onCreate builds the database helper, the
 * downloader and the receiver, so it has to run before any broadcast or callback can arrive.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener{
	
	private LiveReceiver receiver;
	private IntentFilter filter;
	private VodDownLoader mVodDownLoader;
	/**
	 * Passed as the duration argument of every Toast shown in download.
	 */
	private static final int DURTIME = 2000;
	private String currentVodId;
	/**
	 * Static, so the counter keeps going across service instances in the same process; each list
	 * broadcast carries the current value and then increments it.
	 */
	private static int index=0;
	private static final String TAG = "DownloadService";
	private DatabaseUtil baseUtil;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		baseUtil = new DatabaseUtil(this);
		ChatResource.initChatResource(this);
		// The service passes itself as both the context and the listener, so the onDL callbacks
		// below receive the downloader's events.
		mVodDownLoader = VodDownLoader.instance(this, this, null);				
		mVodDownLoader.setAutoDownloadNext(true);

		// Resume every download that was still pending or running
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		for(int iPos = 0;iPos<downloadList.size();iPos++){
			// Restarts an entry only when its status is START, BEGIN, WAIT or DENY; entries in any
			// other state are left as they are.
			if ((downloadList.get(iPos).getnStatus() ==VodDownLoadStatus.START.getStatus())||
					(downloadList.get(iPos).getnStatus() ==VodDownLoadStatus.BEGIN.getStatus())||
					(downloadList.get(iPos).getnStatus() ==VodDownLoadStatus.WAIT.getStatus())||
					(downloadList.get(iPos).getnStatus() ==VodDownLoadStatus.DENY.getStatus())) {		
				mVodDownLoader.download(downloadList.get(iPos).getDownLoadId());
			}		
		}
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		// Each action string must match the ones tested in LiveReceiver.onReceive exactly, or the
		// broadcast is ignored.
		filter.addAction("com.solvito.KSBzhengquan.tiku.live.vod.add");
		filter.addAction("com.solvito.KSBzhengquan.tiku.live.vod.delete");
		filter.addAction("com.solvito.KSBzhengquan.tiku.live.vod.begin");
		filter.addAction("com.solvito.KSBzhengquan.tiku.live.vod.stop");
		filter.addAction("com.solvito.KSBzhengquan.tiku.live.vod.notifylist.service");
		// From API 33 the receiver is registered as not exported, so only broadcasts from this app
		// reach it; older versions have no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	/**
	 * Sends requests on by action; the delete, begin, stop and refresh branches then broadcast the
	 * list, while add relies on the downloader callbacks to do so.
	 */
	protected class LiveReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: "+action);
			if("com.solvito.KSBzhengquan.tiku.live.vod.add".equals(action)){
				String vodId = intent.getStringExtra("vodId");
				// Goes through download() rather than calling the downloader directly, so the user
				// sees a Toast for rejected requests.
				download(vodId);
			}else if("com.solvito.KSBzhengquan.tiku.live.vod.delete".equals(action)){ 
				// Takes the whole list of ids from the "vodlist" string-array extra.
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
				notifyData(1);
			}else if("com.solvito.KSBzhengquan.tiku.live.vod.begin".equals(action)){
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
			}else if("com.solvito.KSBzhengquan.tiku.live.vod.stop".equals(action)){
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			}else if("com.solvito.KSBzhengquan.tiku.live.vod.notifylist.service".equals(action)){
				notifyData(4);
			}
		}
    }
	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// Assumes a LiveVod row already exists for downLoadId, since the result is used without a
		// null check; FINISH is stored as a decimal string together with the local path.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status=""+VodDownLoadStatus.FINISH.getStatus();
		vodBean.localPath=localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- "+vodBean.status+", localPath= "+localPath);
	}
	@Override
	public void onDLPosition(String downLoadId, int nPos) {		
		// Writes nothing to the database; it only rebroadcasts the list so receivers see the new
		// percentage.
		notifyData(6);
	}
	@Override
	public void onDLPrepare(String downLoadId) {			
		GenseeLog.i(TAG, "onDLPrepare downLoadId = "+ downLoadId);
		currentVodId = downLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// Stores the literal status string "100" rather than a VodDownLoadStatus value.
		vodBean.status="100";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);
	}
	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = "+ downLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status=""+VodDownLoadStatus.START.getStatus();
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}
	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// Leaves a row whose status is the empty string untouched, and sends no broadcast in that
		// case.
		if(!"".equals(vodBean.status)){
			vodBean.status=""+VodDownLoadStatus.STOP.getStatus();
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}			
	}
	@Override
	public void onDLError(String downLoadId, int nErrCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// Only FAILED is recorded; nErrCode is not stored.
		vodBean.status=""+ VodDownLoadStatus.FAILED.getStatus();
		baseUtil.UpdateVodId(vodBean, downLoadId);	
		notifyData(10);
	}
	@Override
	public void onDestroy() {
		// Unregisters the receiver before releasing the downloader, so no late broadcast can reach
		// a released instance.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}
    /**
     * Maps the downloader's return code to a Toast, for example 4 shows the target-missing
     * message; any code not listed shows nothing.
     */
    private void download(String vodId) {
		mVodDownLoader.setAutoDownloadNext(true);		
		synchronized (this) {
			int ret = mVodDownLoader.download(vodId);
			switch (ret) {
			case 1:
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			case 4:
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			case 5:
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			case 6:
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			case 3:
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			default:
				break;
			}
		}	
	} 
    /**
     * Rebuilds the full list each time; tag only matters for 5, which adds logging, so every call
     * sends the same kind of snapshot, even an empty list.
     */
    private void notifyData(int tag) {
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		if (tag==5) {
			Log.v("LiveLoad", "downloadList : "+downloadList.size());
			for(int i=0;i<downloadList.size();i++){
				Log.v("LiveLoadDownload", "downloadList : "+downloadList.get(i).getNickName());
			}
		}
		for (int i = 0; i < downloadList.size(); i++) {
			VodDownEntity entity = new VodDownEntity();
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();	
			downlist.add(entity);
		}
		Intent intent = new Intent("com.solvito.KSBzhengquan.tiku.live.vod.notifyWTKlist");
		// The cast relies on the list being an ArrayList, which is Serializable.
		intent.putExtra("vodentity", (Serializable) downlist); 
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}
	
}
