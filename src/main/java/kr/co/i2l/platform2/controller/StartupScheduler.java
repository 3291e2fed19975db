/*
 * Shows a sequence of startup screens one at a time in a container view, first downloading their
 * images into a cache through a bound download service. The constructor only binds the service.
 * When it connects, setDownloadInfo builds a DownloadState for each IMAGE or POPUP entry, which
 * starts downloads for uncached URLs. executeStartupImageSchedule then walks startupList through
 * listCount. A finished fragment, a skipped entry or a failed download advances listCount and
 * re-enters the walk, while an entry still downloading pauses it until its DownloadState callbacks
 * resume it. When the list runs out, scheduleDone unbinds, trims the cache and calls the caller's
 * callback.
 */
package kr.co.i2l.platform2.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import common.lib.http.DownloadExecutorService;
import common.lib.http.DownloadInterface;
import common.lib.utility.CommonDialog;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import java.util.HashMap;
import java.util.List;

import kr.co.i2l.platform2.common.ProjectUtil;
import kr.co.i2l.platform2.contents.FragStartupGif;
import kr.co.i2l.platform2.contents.FragStartupImage;
import kr.co.i2l.platform2.dao.StartupImageDao;
import kr.co.i2l.platform2.domain.app.App;
import kr.co.i2l.platform2.domain.common.Url;

public class StartupScheduler {
	public static final String STARTUP = "STARTUP";
	
	/**
	 * Used by the caller to learn the whole sequence has ended, and by each fragment to report
	 * that its own screen has finished.
	 */
	public interface CallbackStartup {
		public void onSchedulerDone();
	}
	
	/**
	 * READY after construction, DOING once an entry is examined, CANCEL after cancelScheduler,
	 * DONE after scheduleDone.
	 */
	public enum STARTUP_STATUS {
		READY,
		DOING,
		CANCEL,
		DONE
	}
	
	/**
	 * Index into startupList of the entry being examined or shown; it is only ever incremented.
	 */
	private int listCount;
	private ServiceConnection mConnection;
	private DownloadExecutorService downloaderService;
	
	private FragmentActivity act;
	private CallbackStartup callBack;
	private List<App.Startup> startupList;
	private STARTUP_STATUS scheduleStatus;
	/**
	 * Keyed by the URL chosen for each entry; a download error removes its key, and a missing key
	 * makes the walk skip that entry.
	 */
	private HashMap<String, DownloadState> scheduleMap;
	private int containerViewId;
	
	public StartupScheduler(FragmentActivity act, int containerViewId, List<App.Startup> lists, CallbackStartup callBack) {
		// Nothing runs until this callback fires, so the schedule starts only after the service is
		// bound.
		mConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Util.log("DownloadExecutorBinder disconnected");
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Util.logTest("DownloadExecutorBinder connected");
				
				// Bound to the download service: cast the IBinder and get the service instance
				DownloadExecutorService.DownloadExecutorBinder binder = (DownloadExecutorService.DownloadExecutorBinder) service;
				// Must be set before setDownloadInfo, because the DownloadState constructor uses
				// downloaderService to start downloads.
				downloaderService = binder.getService();
				
				// A null or empty list, or one already walked past, finishes at once without
				// showing anything.
				if(startupList != null && startupList.size() > 0 && startupList.size() > listCount) {
					setDownloadInfo();
					executeStartupImageSchedule();
				} else {
					scheduleDone();
				}
			}
		};
		
		this.act = act;
		this.containerViewId = containerViewId;
		this.startupList = lists;
		this.callBack = callBack;
		
		this.listCount = 0;
		scheduleStatus = STARTUP_STATUS.READY;
		scheduleMap = new HashMap<String, DownloadState>();
		
		// Bind to the download service
		Intent intent = new Intent(this.act, DownloadExecutorService.class);
		// Binding is asynchronous; BIND_AUTO_CREATE creates the service if it is not running, and
		// onServiceConnected runs later.
		this.act.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	public STARTUP_STATUS getState(){
		return scheduleStatus;
	}
	
	/**
	 * CANCEL makes the next executeStartupImageSchedule return early and stops completion
	 * callbacks from showing screens; the caller's callback is not invoked. Nulling mConnection
	 * stops scheduleDone from unbinding a second time.
	 */
	public void cancelScheduler() {
		this.scheduleStatus = STARTUP_STATUS.CANCEL;
		if(mConnection != null) {
			if(downloaderService != null) {
				downloaderService = null;
			}
			this.act.unbindService(mConnection);
			this.mConnection = null;
		}
	}
	
	/**
	 * For each IMAGE or POPUP entry, picks one URL from the resource by screen width and records
	 * whether its cache file exists. If the DAO throws, the entry gets no map key and the walk
	 * later skips it.
	 */
	private void setDownloadInfo() {
		for(App.Startup item : startupList) {
			switch (item.getType()) {
			case POPUP:
			case IMAGE: {
				Url url = ProjectUtil.getSimilarSizeWithView(item.getResource().getUrls(), SystemUtil.getScreenSize(act).x);
				if(url != null) {
					try {
						boolean cache = StartupImageDao.getInstance(act).getStartupCacheFileFromUrl(url.getUrl()).exists();
						DownloadState downloadState = new DownloadState(url.getUrl(), null, item.getType(), item.getResource().getFormat(), cache);
						scheduleMap.put(url.getUrl(), downloadState);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} break;
			}
		}
	}
	
	private void executeStartupImageSchedule() {
		CommonDialog.showDimTransparentDialog(act, false);
		// Checked before the status is set to DOING, so a cancel is not overwritten.
		if(scheduleStatus == STARTUP_STATUS.CANCEL) {
			return;
		}
		
		if(startupList != null && startupList.size() > 0 && startupList.size() > listCount) {
			scheduleStatus = STARTUP_STATUS.DOING;
			
			// Only IMAGE entries are shown; POPUP and any other type fall to default and are
			// skipped. Each skip recurses once, so a run of skipped entries deepens the stack by
			// one frame per entry.
			switch (this.startupList.get(listCount).getType()) {
			case IMAGE: {
				//멀티해상도에맞게 Url을 매핑한다.
				Url url = ProjectUtil.getSimilarSizeWithView(this.startupList.get(listCount).getResource().getUrls(), SystemUtil.getScreenSize(act).x);
				// Skips an entry that has no URL, no DownloadState (setup failed or the download
				// errored) or is disabled.
				if(url == null || scheduleMap.get(url.getUrl()) == null || !this.startupList.get(listCount).isEnable()) {
					// 잠재적 에러 방지용
					++listCount;
					executeStartupImageSchedule();
					return;
				}
				
				// 이미지 캐쉬 파일이 만들어진 경우 다운로드 중이라 기다림
				if(scheduleMap.get(url.getUrl()).needToWatting()) {
					return;
				}
				
				// Checked again because the download may have finished or failed since
				// setDownloadInfo; with no cache file the entry is skipped.
				boolean cache = false;
				try {
					cache = StartupImageDao.getInstance(act).getStartupCacheFileFromUrl(url.getUrl()).exists();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(!cache) {
					++listCount;
					executeStartupImageSchedule();
					return;
				}
				
				//이미지자원이 Gif일경우
				if("GIF".equals(this.startupList.get(listCount).getResource().getFormat())) {
					showStartupGif();
					return;
				}
				
				showStartupImage();
			} break;
			default: {
				++listCount;
				executeStartupImageSchedule();
			} break;
			}
		} else {
			scheduleDone();
		}
	}
	
	/**
	 * Unbinds only if still bound, removes startup cache files through removeStartupCacheFileLru,
	 * then reports completion to the caller.
	 */
	private void scheduleDone() {
		scheduleStatus = STARTUP_STATUS.DONE;
		if(mConnection != null) {
			if(downloaderService != null) {
				downloaderService = null;
			}
			this.act.unbindService(mConnection);
			this.mConnection = null;
		}
		StartupImageDao.getInstance(act).removeStartupCacheFileLru();
		
		callBack.onSchedulerDone();
	}
	
	/**
	 * The fragment's callback advances listCount and re-enters the walk, so the end of each screen
	 * drives the next step. replace swaps out the previous screen, and commitAllowingStateLoss
	 * commits even after the activity has saved its state.
	 */
	private void showStartupImage() {
		CommonDialog.showDimTransparentDialog(act, false);
		FragStartupImage frag = FragStartupImage.getInstance(startupList.get(listCount), new CallbackStartup() {
			@Override
			public void onSchedulerDone() {
				++listCount;
				executeStartupImageSchedule();
			}
		});
		
		FragmentManager fm = act.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(containerViewId, frag);
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * Same flow as showStartupImage, but with the GIF fragment.
	 */
	private void showStartupGif() {
		CommonDialog.showDimTransparentDialog(act, false);
		FragStartupGif frag = FragStartupGif.getInstance(startupList.get(listCount), new CallbackStartup() {
			@Override
			public void onSchedulerDone() {
				++listCount;
				executeStartupImageSchedule();
			}
		});
		
		FragmentManager fm = act.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(containerViewId, frag);
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * Download tracking for one chosen URL. Its constructor starts downloads through
	 * downloaderService, so it must only be created after the service connects. setDownloadInfo
	 * always passes null for subUrl.
	 */
	private class DownloadState {
		private String mainUrl;
		private String subUrl;
		private App.STARTUP_TYPE type;
		private boolean hasCache;
		/**
		 * Set only when the walk paused on this entry. Only then do the callbacks resume the walk;
		 * a download that finishes earlier does nothing, and the walk later finds the cache file.
		 */
		private boolean runNextStep;
		private String format;
		
		public DownloadState(String mainUrl, String subUrl, App.STARTUP_TYPE type, String format, boolean hasCache) {
			this.runNextStep = false;
			this.mainUrl = mainUrl;
			this.subUrl = subUrl;
			this.type = type;
			this.hasCache = hasCache;
			this.format = format;
			
			if(!this.hasCache) {
				try {
					// The target path comes from a cache file that StartupImageDao makes for the
					// URL; a failure is printed and the state is still stored.
					downloaderService.excuteDownload(mainUrl, StartupImageDao.getInstance(act).makeStartupCacheFileFromUrl(mainUrl).getAbsolutePath(), downloadMainInterface);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(!Util.IsEmpty(subUrl).equals("")) {
					try {
						downloaderService.excuteDownload(subUrl, StartupImageDao.getInstance(act).makeStartupCacheFileFromUrl(subUrl).getAbsolutePath(), downloadSubInterface);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Returning true sets runNextStep and shows the dim dialog with (true, true) while the
		 * walk waits on this entry.
		 */
		public boolean needToWatting() {
			if(!this.hasCache && downloaderService.isDownloading(mainUrl) || (!Util.IsEmpty(subUrl).equals("")  && downloaderService.isDownloading(subUrl))) {
				runNextStep = true;
				CommonDialog.showDimTransparentDialog(act, true, true);
				return true;
			}
			return false;
		}
		
		DownloadInterface downloadMainInterface = new DownloadInterface() {
			@Override public void onDownloadWatting(String url) {}
			@Override public void onDownloadStop(String url) {}
			@Override public void onDownloadStart(String key, String tempKey) {}
			
			@Override
			public void onDownloadPercent(String url, int percent) {}
			
			@Override
			public void onDownloadError(String url, String errorMsg) {
				// Cancels the companion download, removes the map key so a later walk skips this
				// URL, and advances only if the walk is waiting here.
				if(!Util.IsEmpty(subUrl).equals("") && downloaderService.isDownloading(subUrl)) {
					downloaderService.cancelPreDownload(subUrl);
				}
				scheduleMap.remove(mainUrl);
				if(runNextStep) {
					++listCount;
					executeStartupImageSchedule();
				}
			}
			
			@Override
			public void onDownloadComplete(String url, String action) {
				// After cancelScheduler the service is gone and nothing more is shown.
				if(runNextStep && scheduleStatus != STARTUP_STATUS.CANCEL) {
					// The dim dialog is called with false only if the other download is not still
					// running.
					if(!downloaderService.isDownloading(subUrl)) {
						CommonDialog.showDimTransparentDialog(act, false);
					}
					
					//이미지자원이 Gif일경우
					if("GIF".equals(format)) {
						showStartupGif();
					} else {
						showStartupImage();
					}
				}
			}
		};
		
		DownloadInterface downloadSubInterface = new DownloadInterface() {
			@Override public void onDownloadWatting(String url) {}
			@Override public void onDownloadStop(String url) {}
			@Override public void onDownloadStart(String key, String tempKey) {}
			
			@Override
			public void onDownloadPercent(String url, int percent) {}
			
			@Override
			public void onDownloadError(String url, String errorMsg) {
				if(!Util.IsEmpty(mainUrl).equals("") && downloaderService.isDownloading(mainUrl)) {
					downloaderService.cancelPreDownload(mainUrl);
				}
				scheduleMap.remove(mainUrl);
				if(runNextStep) {
					++listCount;
					executeStartupImageSchedule();
				}
			}
			
			@Override
			public void onDownloadComplete(String url, String action) {
				if(runNextStep && scheduleStatus != STARTUP_STATUS.CANCEL) {
					if(!downloaderService.isDownloading(mainUrl)) {
						CommonDialog.showDimTransparentDialog(act, false);
					}
					
					// On sub-download completion, only IMAGE entries are shown.
					switch (type) {
					case IMAGE: {
						showStartupImage();
					} break;
					}
				}
			}
		};
	}
}
