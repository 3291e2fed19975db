/*
 * Launch screen. It resets shared state, clears cookies once, checks permissions and the network,
 * then fetches app info. When the info arrives, it handles forced and optional updates. For group
 * apps it then shows startup screens through a StartupScheduler. After that it opens ActGroup, or
 * reloads info for the group already shared on the device. Stand-alone apps go directly to the
 * main menu.
 */
package kr.co.i2l.platform2;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import common.lib.CommonConstant;
import common.lib.receiver.NetworkReceiver;
import common.lib.utility.PermissionCheck;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.controller.StartupScheduler;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;
import kr.co.i2l.platform2.inherite.ActLancherCommon;

public class ActMain extends ActLancherCommon {

	private StartupScheduler scheduler;
	/**
	 * Set when the shared group differs from this app's; the next actionAfterAppInfo then goes
	 * straight to the main menu instead of repeating the group checks.
	 */
	private boolean isDirectGroup = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);



		appId = getResources().getString(R.string.app_id);

		try {
			Util.logTest("Release Mode");
		} catch (Exception e) {
			e.printStackTrace();
		}

		NetworkReceiver.checkNetwork(getApplicationContext());

		// 그룹앱일 경우 domain, appid 리셋 (공유되고 있는 domain, appid 때문에)
		if(ConfigOption.getInstance(getApplicationContext()).isGROUP_APP()) {
			SharedPrefAppInfo.getInstance(getApplicationContext()).removeAppDomain();
			ConfigOption.getInstance(getApplicationContext()).init();
			Util.logTest("reset domain = " + SharedPrefAppInfo.getInstance(getApplicationContext()).getAppDomain());
		}

		try {
			// 쿠키 초기화
			if (SharedPrefAppInfo.getInstance(getApplicationContext()).getCookieClear() == 0) {
				Util.log("쿠키삭제");

				CookieManager cm = CookieManager.getInstance();

				// 5.0 버전 미만에서 작업
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					CookieSyncManager cookieSyncMngr = CookieSyncManager.getInstance();
					cookieSyncMngr.startSync();
					cm.removeAllCookie();
					cm.removeSessionCookie();
					cookieSyncMngr.stopSync();
					cookieSyncMngr.sync();
				}
				// else면 5.0 버전 이상
				else {
					// Null callbacks run the removals without waiting for a result; flush writes
					// the cleared state to storage.
					cm.removeAllCookies(null);
					cm.removeSessionCookies(null);
					cm.flush();
				}

				SharedPrefAppInfo.getInstance(getApplicationContext()).setCookieClear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		initialize();

	}
	
	@Override
	protected void onResume() {
        super.onResume();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling stops startup screens that are still pending from running against a destroyed
		// activity.
		if(scheduler != null) {
			scheduler.cancelScheduler();
			scheduler = null;
		}
	}

	@Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

	@Override
	public void actionAfterAppInfo() {
		if(isDirectGroup) {
			// 그룹 메인메뉴 화면으로 이동
			startActMainMenu();
		} else {
			// 강제 업데이트 체크
			try {
				// Compares the server's version with the installed version code: server 126
				// against installed 125 means an update exists. Forced updates open the store and
				// finish; optional ones only show a toast.
				if(BuilderDao.getInstance().getAppInfo(appId).getAppVersion() > SystemUtil.getPackageVersionCode(ActMain.this)) {

					if(BuilderDao.getInstance().getAppInfo(appId).isForceUpdate()) {
						SystemUtil.openGoogleMarket(ActMain.this, SystemUtil.getPackageName(ActMain.this));
						Toast.makeText(ActMain.this, R.string.forced_update, Toast.LENGTH_LONG).show();
						overridePendingTransition(0, 0);
						finish();
						return;
					} else {
						Toast.makeText(ActMain.this, R.string.option_update, Toast.LENGTH_LONG).show();
					}

				}

			} catch (Exception e) {

			}

			Util.logTest("!!----- appId check ----!!" + appId + " = " + SharedPrefAppInfo.getInstance(getApplicationContext()).getAppId());

			//실제 그룹일 경우 기본 GroupApp 전략		
			if(ConfigOption.getInstance(getApplicationContext()).isGROUP_APP()) {
				// The first pass only creates the scheduler and returns. When the startup screens
				// are done, the callback removes their container and calls this method again; with
				// the scheduler now set, the routing below runs.
				if(scheduler == null) {
					scheduler = new StartupScheduler(ActMain.this, R.id.startupContainer, BuilderDao.getInstance().getAppInfo(appId).getApp().getStartups(), new StartupScheduler.CallbackStartup() {
						@Override
						public void onSchedulerDone() {
							// The view removal and the next routing step are posted to the UI
							// thread, since views may only be changed there.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ViewManager vm = (ViewManager)findViewById(R.id.startupContainer).getParent();
									vm.removeView(findViewById(R.id.startupContainer));
									actionAfterAppInfo();
								}
							});

						}
					});

					return;
				}

				// 이 단말에 공유된 그룹과 현재 접속하려는 앱그룹이 같을 경우 그룹 화면으로 이동한다.
				if(appId.equals(SharedPrefAppInfo.getInstance(getApplicationContext()).getAppId())) {
					Intent intent = new Intent(getApplicationContext(), ActGroup.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
					finish();
					
				} else {	

					// 공유된 그룹과 현재 접근하려는 그룹앱과 다를 경우 공유 해놓은 그룹으로 접근한다.
					isDirectGroup = true;
					// The fetch that follows loads the shared group's info; its actionAfterAppInfo
					// sees isDirectGroup and goes to the main menu.
					appId = SharedPrefAppInfo.getInstance(getApplicationContext()).getAppId();
					getAppInfoTask = new GetAppInfoTask();
					getAppInfoTask.execute();
					
				}				
				
			} else {
				// 그룹에 상관없는 단독앱일 경우 바로 앱 메인 메뉴로 접근한다.
				startActMainMenu();
				
			}

		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (requestCode == CommonConstant.MY_PERMISSION_ALL) {
			// Reads two results, so MY_PERMISSION_ALL must have asked for at least two permissions;
			// both must be granted. An interrupted request delivers no results and counts as denied.
			if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				initialize();
			} else {
				Toast.makeText(ActMain.this, R.string.permission_diney, Toast.LENGTH_LONG).show();
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
				startActivity(intent);
				finish();
			}
		}
	}

	private void initialize() {

		// 권한체크를 한다.
		if (PermissionCheck.checkAllPermission(ActMain.this)) {
			return;
		}

		try {
			// 네트워크가 연결되지 않은 경우
			if (!NetworkReceiver.NETWORK_MOBILE && !NetworkReceiver.NETWORK_WIFI) {
				Toast.makeText(getApplicationContext(), R.string.network_not_connect, Toast.LENGTH_LONG).show();
				finish();
			}
			// 네트워크가 연결되어 있을 경우
			else {
				getAppInfoTask = new GetAppInfoTask();
				getAppInfoTask.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

	}
	
}
