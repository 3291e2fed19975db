/*
 * Shared base for the main screens: restores or loads the app info for appId, runs startup
 * screens, routes push clicks and cleans up on exit. On create, appId and its AppInfo come from
 * saved state when present. Otherwise appId comes from the intent or the stored preference, and
 * missing info is requested and parsed into BuilderDao. A StartupScheduler fills the startup
 * container under set conditions, and the container is removed when it finishes or at once
 * otherwise. onCreate and onNewIntent both pass their intent to checkIntentAction, which opens a
 * push URL in ActNewPage, and onDestroy stops the scheduler and thread pool and clears cached
 * files.
 */
package kr.co.i2l.platform2.inherite;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import common.lib.CommonConstant;
import common.lib.db.UrlDBManager;
import common.lib.http.HttpRequest;
import common.lib.utility.CommonDialog;
import common.lib.utility.FileManager;
import common.lib.utility.ThreadPool;
import common.lib.utility.Util;

import java.io.File;

import kr.co.i2l.platform2.ConfigOption;
import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.activity.ActNewPage;
import kr.co.i2l.platform2.api.APIConnector;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.controller.NFCController;
import kr.co.i2l.platform2.controller.StartupScheduler;
import kr.co.i2l.platform2.dao.PushHistoryDao;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;
import kr.co.i2l.platform2.domain.app.AppInfo;

public abstract class ActMainCommon extends AppCompatActivity {


    //종료여부 한번
    private boolean exit;
    /**
     * Created in onCreate and switched in onResume and onPause, so it exists for every resume.
     */
    private NFCController nfcController;
    private StartupScheduler scheduler;
    /**
     * Read by subclasses and saved with its AppInfo in onSaveInstanceState, then restored in
     * onCreate.
     */
    protected String appId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.log("onCreate");

        if (savedInstanceState != null) {
            appId = savedInstanceState.getString("appId");
            try {
                // Puts the parcel written by onSaveInstanceState back into BuilderDao so lookups
                // by appId work after restoration without a new request.
                BuilderDao.getInstance().setAppInfo(appId, (AppInfo) savedInstanceState.getParcelable("appInfo"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            //AppId 받기
            if (getIntent() != null && !Util.IsEmpty(getIntent().getStringExtra("appId")).equals("")) {
                appId = getIntent().getStringExtra("appId");
            } else {
                // Falls back to the appId that the launcher's startActMainMenu saved.
                appId = SharedPrefAppInfo.getInstance(getApplicationContext()).getAppId();
            }
            // Requested only when BuilderDao has no info for appId, so info already fetched by the
            // launcher is reused.
            if (BuilderDao.getInstance().getAppInfo(appId) == null) {
                //앱 infoJson cache 로 활성화면서 불러오기
                HttpRequest.ResponseParser response = APIConnector.getInstance(getApplicationContext()).requestAppInfo(appId, true);
                Util.logTest("\nget appInfo cache \n" + response.toString() + "\n\n");

                // Parsing comes before the success check, so an unparseable error body throws into
                // the catch and is only printed.
                try {
                    Gson gson = new Gson();
                    AppInfo appInfo = gson.fromJson(response.getJsonBody(), AppInfo.class);
                    // A failed response's body is no app info, so nothing is stored for it.
                    if (response.isSucess())
                        BuilderDao.getInstance().setAppInfo(appId, appInfo);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            // Must run before the CookieSyncManager.getInstance calls in onResume and onPause on
            // pre-Lollipop devices.
            CookieSyncManager.createInstance(this);

        }

        nfcController = new NFCController(this);

        // Startup screens run only on a fresh start of a non-group app with its app info, not opened
        // from a push. In every other case the container is removed at once.
        if (savedInstanceState == null && !ConfigOption.getInstance(getApplicationContext()).isGROUP_APP() && getIntent().getAction() != "ACTION_PUSH_CLICK"
                && BuilderDao.getInstance().getAppInfo(appId) != null) {
            // Passes the app's startup list and the container id; the done callback removes the
            // container through runOnUiThread so the view change runs on the UI thread.
            scheduler = new StartupScheduler(ActMainCommon.this, R.id.startupContainer, BuilderDao.getInstance().getAppInfo(appId).getApp().getStartups(), new StartupScheduler.CallbackStartup() {

                @Override
                public void onSchedulerDone() {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ViewManager parent = (ViewManager) findViewById(R.id.startupContainer).getParent();
                            parent.removeView(findViewById(R.id.startupContainer));
                        }
                    });

                }
            });
        } else {
            // The null check lets layouts without a startup container use this base.
            if (findViewById(R.id.startupContainer) != null) {
                ViewManager parent = (ViewManager) findViewById(R.id.startupContainer).getParent();
                parent.removeView(findViewById(R.id.startupContainer));
            }
        }
        // Handles a push click on first launch; later intents reach the same check through
        // onNewIntent.
        checkIntentAction(getIntent());


    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Util.log("onNewIntent");
        checkIntentAction(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Util.log("onPostCreate");

    }


    private void checkIntentAction(Intent intent) {
        Util.logTest("checkIntentAction = " + intent.getAction() + ", " + intent.getStringExtra("URL"));
        //푸쉬액션 진입
        if (intent.getAction() == "ACTION_PUSH_CLICK") {
            // An empty URL is only logged; otherwise ActNewPage opens it with
            // FLAG_ACTIVITY_NO_HISTORY, so it leaves no back stack entry once the user moves away.
            String path = intent.getStringExtra("URL");
            if (Util.IsEmpty(path).equals("")) {
                Util.logTest("!!!! Error !!!! Push url is empty");
            } else {

                Intent intentWeb = new Intent(getApplicationContext(), ActNewPage.class);
                intentWeb.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intentWeb.putExtra("URL", path);
                intentWeb.putExtra("appId", appId);
                startActivity(intentWeb);

            }
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Util.logTest("onActivityResult = " + requestCode + ", " + resultCode);
        // RES_LOGIN_LOGOUT_CHANGE rebroadcasts the login state; ActNaviCommon reacts to it by calling
        // onClickHome(true).
        if (resultCode == CommonConstant.RES_LOGIN_LOGOUT_CHANGE) {

            //로그인 ui 설정
            Intent intent = new Intent("i2l.app.BROADCAST_VALID_LOGIN_UI");
            // LOGIN_STATUS carries the inverse of the stored login sync flag.
            intent.putExtra("LOGIN_STATUS", !SharedPrefAppInfo.getInstance(ActMainCommon.this).getLoginSync());
            LocalBroadcastManager.getInstance(ActMainCommon.this).sendBroadcast(intent);
        }

    }


    @Override
    protected void onResume() {

        super.onResume();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }
        // Paired with disableForegroundDispatch in onPause so NFC dispatch is only switched on
        // while resumed.
        nfcController.enableForegroundDispatch();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }
        nfcController.disableForegroundDispatch();


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("appId", appId);
        // AppInfo is written as a Parcelable; onCreate casts it back when savedInstanceState is
        // non-null.
        outState.putParcelable("appInfo", BuilderDao.getInstance().getAppInfo(appId));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Util.log("onDestroy");

        // Cancelled and dropped so the scheduler is not kept past the activity.
        if (scheduler != null) {
            scheduler.cancelScheduler();
            scheduler = null;
        }

        CommonDialog.dismissTransparentDialog();


        PushHistoryDao.CheckValidation();
        ThreadPool.shoutDownAllThread();

        try {
            // Deletes the external CACHE directory; a failure is only printed so the cache
            // shutdown below still starts.
            File tempDir = FileManager.getInstance(ActMainCommon.this).getExternalFile("CACHE", null, null);
            FileManager.getInstance(ActMainCommon.this).deleteDirectory(tempDir);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Ends URL cache management on a separate thread, not the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UrlDBManager.endCacheContentsManagement(getApplicationContext());
            }
        }).start();

    }




    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms exit: a press at 0 s sets exit and shows the toast, a second
        // at 1.5 s finishes, but one at 2.5 s finds exit reset and toasts again.
        if (exit) {
            finish();
            super.onBackPressed();

        } else {
            exit = true;
            Toast.makeText(this, R.string.exit, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 2000);
        }
    }


}
