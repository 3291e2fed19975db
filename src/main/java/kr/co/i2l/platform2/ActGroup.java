/*
 * Hosts a group app: a web page fragment under a navigation bar whose colors come from the app's
 * design settings. onCreate reads the app id, colors the bar (fetching and caching app info when
 * none is held), registers a local broadcast receiver and loads the page. The receiver reacts to
 * two actions. One switches to another app: it changes the domain, stores the new app id and
 * fetches that app's info, which leads to the main menu. The other changes the bar title. Back
 * must be pressed twice within two seconds to leave.
 */
package kr.co.i2l.platform2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import common.lib.http.HttpRequest;
import common.lib.utility.ImageUtil;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import kr.co.i2l.platform2.api.APIConnector;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.common.ProjectUtil;
import kr.co.i2l.platform2.contents.FragPage;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;
import kr.co.i2l.platform2.domain.app.App;
import kr.co.i2l.platform2.domain.app.AppInfo;
import kr.co.i2l.platform2.inherite.ActLancherCommon;

public class ActGroup extends ActLancherCommon {

    private BroadcastReceiver receiver;
    /**
     * Set by the first back press and cleared 2000 ms later; a second press while it is true
     * finishes the activity.
     */
    private boolean exit = false;
    private RelativeLayout layoutNavi;
    private ImageView btnBack;
    private TextView txtTitle;
    private FrameLayout fragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news_page);

        layoutNavi = (RelativeLayout)findViewById(R.id.layoutNavi);
        btnBack = (ImageView)findViewById(R.id.btnBack);
        txtTitle = (TextView)findViewById(R.id.txtTitle);
        fragmentContainer = (FrameLayout)findViewById(R.id.fragmentContainer);

        // INVISIBLE rather than GONE keeps the button's space, so the title does not shift; the
        // button is still tinted below.
        btnBack.setVisibility(View.INVISIBLE);

        appId = getResources().getString(R.string.app_id);

        // Must run after the views are looked up, because it tints btnBack and colors layoutNavi
        // and txtTitle.
        setDefaultDesign();

        // On versions before Lollipop, CookieSyncManager has to be created before any code uses
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            CookieSyncManager.createInstance(this);

        // 호출할 브로드케스터 등록
        registerMainReceiver();

        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here keeps the receiver from touching this activity's views after it is
        // destroyed.
        unRegisterReciver();
    }

    @Override
    public void onBackPressed() {
        if (exit) {
            finish();
            super.onBackPressed();
        } else {
            exit = true;
            Toast.makeText(ActGroup.this, R.string.exit, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 2000);
        }
    }

    @Override
    public void actionAfterAppInfo() {
        // 그룹 메인메뉴 화면으로 이동
        startActMainMenu();
    }

    private void setDefaultDesign() {
        App.Design design = null;

        // With no cached info for appId, the info is fetched and parsed from JSON, then stored,
        // and the design is read back from the store; any failure leaves design null.
        if(BuilderDao.getInstance().getAppInfo(appId) == null) {
            HttpRequest.ResponseParser responseParser = APIConnector.getInstance(getApplicationContext()).requestAppInfo(appId, true);
            Util.logTest("\nget appInfo cache \n" + responseParser.toString() + "\n\n");

            try {
                Gson gson = new Gson();
                AppInfo appInfo = gson.fromJson(responseParser.getJsonBody(), AppInfo.class);
                BuilderDao.getInstance().setAppInfo(appId, appInfo);

                // 서버에서 전송받은 디자인 설정값
                design = BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign();

            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            // dao에 저장되어 있는 디자인 설정값
            design = BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign();
        }

        // design stays null if the request or parsing above failed; the default colors are used then.
        int naviBgColorInt = ProjectUtil.getNaviBgColorInt(getApplicationContext(), design != null ? design.getTitleBgColor() : null);
        int naviTxtColorInt = ProjectUtil.getNaviTxtColorInt(getApplicationContext(), design != null ? design.getTitleColor() : null);

        // The text color is also used to tint the back arrow, so the arrow always matches the
        // title.
        ImageUtil.setTint(btnBack.getDrawable(), naviTxtColorInt);
        SystemUtil.setBackground(layoutNavi, new ColorDrawable(naviBgColorInt));
        txtTitle.setTextColor(naviTxtColorInt);
    }

    private void initialize() {

        FragPage fragPage = FragPage.newInstance(
                String.format("http://%s", ConfigOption.getInstance(ActGroup.this).ApiDomain + "/app"),
                0
        );

        // replace drops any fragment already in the container instead of stacking a second page on
        // it.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragPage).commit();
    }

    private void registerMainReceiver() {
        // Guards against registering twice, which would deliver each broadcast to two receivers.
        if (receiver != null)
            return;

        IntentFilter filter = new IntentFilter();
        filter.addAction("i2l.app.BROADCAST_OPEN_APP");
        filter.addAction("i2l.app.NAVI_TITLE_CHANGE");

        // 브로드 캐스트를 받으면 반응한다.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Util.logTest("registerMainReceiver onReceive = " + intent.getAction());
                String action = Util.IsEmpty(intent.getAction());
                if (action.equals("i2l.app.BROADCAST_OPEN_APP")) {
                    String appId = Util.IsEmpty(intent.getStringExtra("appId"));
                    // A broadcast with no usable appId extra is ignored, so the domain and the
                    // stored id stay unchanged.
                    if (appId.equals("")) {
                        return;
                    }

                    // The domain is switched before the new app id is saved and its info fetched,
                    // so the request targets the new domain. The field is read back from the
                    // stored preference so that it matches what was saved.
                    domainChange(intent.getStringExtra("domain"));
                    SharedPrefAppInfo.getInstance(getApplicationContext()).setAppId(intent.getStringExtra("appId"));
                    ActGroup.this.appId = SharedPrefAppInfo.getInstance(getApplicationContext()).getAppId();

                    getAppInfoTask = new GetAppInfoTask();
                    getAppInfoTask.execute();
                }
                else if (action.equals("i2l.app.NAVI_TITLE_CHANGE")) {
                    Util.logTest("BROADCAST_NAVI_TITLE_CHANGE = " + intent.getStringExtra("TITLE"));
                    // Lets the loaded page or other components retitle the bar without reaching
                    // into this activity.
                    txtTitle.setText(intent.getStringExtra("TITLE"));
                }
            }
        };

        // A LocalBroadcastManager receiver only gets intents sent inside this app process.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    public void unRegisterReciver() {
        // 사용되던 브로드케스트 리시버를 해지한다.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            // Clearing the field lets registerMainReceiver register again later and makes repeated
            // calls harmless.
            receiver = null;
        }
    }
}
