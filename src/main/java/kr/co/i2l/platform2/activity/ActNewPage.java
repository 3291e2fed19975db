/*
 * Hosts one web page fragment under a themed navigation bar and routes NFC intents either to an
 * open write dialog or to attendance pages. onCreate restores or reads the URL and app id, then
 * initAction picks the page from the launch intent, and onNewIntent sends later intents through
 * the same routing. onPostCreate colours the bar from cached or fetched app design and registers a
 * local receiver that retitles the bar or closes the activity on login changes; onDestroy
 * unregisters it. The page is always kept under the tag "MAIN_FRAGMENT", which recreation, back
 * handling and NFC routing all look up.
 */
package kr.co.i2l.platform2.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import common.lib.CommonConstant;
import common.lib.http.HttpRequest;
import common.lib.utility.ImageUtil;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.api.APIConnector;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.common.ProjectUtil;
import kr.co.i2l.platform2.contents.FragNfcWriteDialog;
import kr.co.i2l.platform2.contents.FragSubNaviPage;
import kr.co.i2l.platform2.controller.LastStackFragImpl;
import kr.co.i2l.platform2.controller.LastStackTitleImpl;
import kr.co.i2l.platform2.controller.NFCController;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;
import kr.co.i2l.platform2.domain.app.App;
import kr.co.i2l.platform2.domain.app.AppInfo;
import kr.co.i2l.platform2.listener.OnNFCListener;

/**
 * The OnNFCListener callbacks at the end hand foreground dispatch switching to nfcController and
 * open the NFC write dialog.
 */
public class ActNewPage extends FragmentActivity implements OnNFCListener {

    private RelativeLayout layoutNavi;
    private ImageView btnBack;
    private TextView txtTitle;
    private FrameLayout fragmentContainer;
    /**
     * Both values are saved in onSaveInstanceState and read back in onCreate, so a recreated
     * activity keeps its page and design.
     */
    protected String url, appId;
    /**
     * Set true in onResume and false in onPause; title broadcasts that arrive while it is false
     * are dropped.
     */
    private boolean isInFront;
    /**
     * Non-null exactly while the receiver is registered, which lets registerMainReceiver skip a
     * second registration and unRegisterReciver run safely more than once.
     */
    private BroadcastReceiver reciver;

    private NFCController nfcController;
    /**
     * While this dialog is showing, incoming NFC intents go to it instead of changing the page.
     */
    private FragNfcWriteDialog nfcWriteDialog;

    /**
     * The page this activity created or restored; it stays null until one exists.
     */
    private FragSubNaviPage fragPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.log("onCreate");

        setContentView(R.layout.news_page);

        layoutNavi = (RelativeLayout) findViewById(R.id.layoutNavi);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        fragmentContainer = (FrameLayout) findViewById(R.id.fragmentContainer);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // A saved bundle takes priority; a fresh launch reads the URL from the intent extra and
        // the app id from shared preferences.
        if (savedInstanceState != null) {
            this.url = savedInstanceState.getString("URL");
            this.appId = savedInstanceState.getString("appId");
        } else {
            this.url = getIntent().getStringExtra("URL");
            this.appId = SharedPrefAppInfo.getInstance(getApplicationContext()).getAppId();
        }

        // Below Lollipop onResume and onPause call CookieSyncManager.getInstance(), which needs
        // createInstance to have run first under the same version check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }

        // The controller is built before initAction because an NFC launch intent reads tag data
        // through it. On recreation the launch intent was already handled: the fragment manager
        // has restored the page with its own navigation.
        nfcController = new NFCController(this);
        if (savedInstanceState == null)
            initAction(getIntent());
        else
            fragPage = (FragSubNaviPage) getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT");
    }

    /**
     * Later intents, such as tag dispatches to the running activity, use the launch routing; the
     * plain branch reloads the stored url, because url is not reread from the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initAction(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate, so appId and the navigation views are ready before the design is
        // applied.
        super.onPostCreate(savedInstanceState);

        //App.Design 값을 cache에서 가져오기
        setDefaultDesign();
        //receiver 등록
        registerMainReceiver();
    }

    @Override //메인엑티비티 상태 보존
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("URL", url);
        outState.putString("appId", appId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.isInFront = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isInFront = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //unreceiver 해제
        unRegisterReciver();
    }

    /**
     * The page's onBackPressed returns true when it handled back inside itself, and the bar title
     * is then refreshed from its remaining stack.
     */
    @Override
    public void onBackPressed() {

        // fragPage is only set once a page is created; with no page, as when the activity was
        // opened only by a tag intent, the back press closes the activity.
        if (fragPage == null || fragPage.onBackPressed() != true) {
            super.onBackPressed();
        } else {
            String title = new LastStackTitleImpl(fragPage).getTitle();
            txtTitle.setText(title);
        }
    }

    private void initAction(Intent intent) {

        Util.logTest("initAction = " + intent.getAction());

        //안드로이드 nfc 혹은 dispatcher label intent 3가지 과정으로 호출
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) ||
                NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {

            // With the write dialog open, the tag intent is its read or write response, and the
            // page is left unchanged.
            if (nfcWriteDialog != null // -> 다시한번 리드(응답) 받아오는 곳
                    && nfcWriteDialog.getDialog() != null
                    && nfcWriteDialog.getDialog().isShowing()) {
                nfcWriteDialog.onNfcDetected(intent);
                return;
            }

            Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Only the first NDEF message is read. Its text is parsed as a URI and the userIdx
            // query parameter is used; a tag text ending in "?userIdx=7" yields "7".
            if (rawMessages != null && rawMessages.length > 0) {
                Uri msg = Uri.parse(nfcController.readNfcTagData((NdefMessage) rawMessages[0]));
                Fragment fragMain = getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT");
                // This local fragPage is the deepest page in the main fragment's stack and shadows
                // the field. If that page is the attendance management URL, the user id is
                // delivered to it in place. Otherwise a calendar page for that user replaces the
                // main fragment and becomes the field's page.
                FragSubNaviPage fragPage = ((FragSubNaviPage) new LastStackFragImpl(fragMain).getLastFragment());

                if (fragPage != null && fragPage.getUrl().equals(APIConnector.getInstance(this).getNfcAttendanceManageUrl())) {
                    fragPage.callbackNFCRead(msg.getQueryParameter("userIdx"));
                } else {
                    String url = APIConnector.getInstance(this).getNfcAttendanceCalendarUrl() + msg.getQueryParameter("userIdx");
                    this.fragPage = FragSubNaviPage.newInstance(url);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragmentContainer, this.fragPage, "MAIN_FRAGMENT")
                            .commit();
                }

            }

        } else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {

            if (nfcWriteDialog != null // -> 다시한번 리드(응답) 받아오는 곳
                    && nfcWriteDialog.getDialog() != null
                    && nfcWriteDialog.getDialog().isShowing()) {
                nfcWriteDialog.onNfcDetected(intent);

            } else {
                Toast.makeText(getApplicationContext(), "NFC 정보가 없습니다. 회원정보를 입력 후 사용해주세요.", Toast.LENGTH_SHORT).show();
                Fragment f = getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT");
                if (f == null) {
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        } else {
            // When Util.IsEmpty judges url empty there is nothing to load, so the stack trace is
            // logged and the activity ends.
            if (Util.IsEmpty(url).equals("")) {
                Util.showStackTrace("url is null", true);
                finish();
                return;
            }

            // replace rather than add, so a repeated intent swaps the page instead of stacking a
            // second one under the same tag.
            this.fragPage = FragSubNaviPage.newInstance(url);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, fragPage, "MAIN_FRAGMENT")
                    .commit();
        }
    }

    /**
     * Design comes from the BuilderDao cache keyed by appId. On a miss the app info is requested,
     * parsed with Gson and cached before its design is read. A failed parse leaves design null.
     */
    private void setDefaultDesign() {
        App.Design design = null;

        if (BuilderDao.getInstance().getAppInfo(appId) == null) {
            HttpRequest.ResponseParser rp = APIConnector.getInstance(getApplicationContext()).requestAppInfo(appId, true);
            Util.logTest("\nget appInfo cache \n" + rp.toString() + "\n\n");
            try {
                //콘텐츠 정보를 세팅
                AppInfo appInfo = new Gson().fromJson(rp.getJsonBody(), AppInfo.class);
                BuilderDao.getInstance().setAppInfo(appId, appInfo);
                design = BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            design = BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign();
        }

        int NaviBgColor;
        int NaviTxtColor;
        // A null design or a failing colour lookup throws here, and the catch falls back to the
        // fixed colours #F05B3D for the background and #FFFFFF for the text.
        try {
            NaviBgColor = ProjectUtil.getNaviBgColorInt(getApplicationContext(), design.getTitleBgColor());
            NaviTxtColor = ProjectUtil.getNaviTxtColorInt(getApplicationContext(), design.getTitleColor());
        } catch (Exception e) {
            NaviBgColor = Color.parseColor("#F05B3D");
            NaviTxtColor = Color.parseColor("#FFFFFF");
        }

        // The back icon and the title share the text colour, so both stay readable on the chosen
        // background.
        ImageUtil.setTint(btnBack.getDrawable(), NaviTxtColor);
        Drawable backgroundColor = new ColorDrawable(NaviBgColor);
        SystemUtil.setBackground(layoutNavi, backgroundColor);
        txtTitle.setTextColor(NaviTxtColor);
    }

    /* register, unregister Receiver */
    private void registerMainReceiver() {
        if (reciver != null)
            return; //중복 리시버 제거

        // Registration goes through LocalBroadcastManager, so only broadcasts sent inside this app
        // through it reach the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("i2l.app.SUB_NAVI_TITLE_CHANGE");
        filter.addAction("i2l.app.BROADCAST_LOGIN_LOGOUT_SUBPAGE");

        reciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Util.IsEmpty(intent.getAction()).equals("i2l.app.SUB_NAVI_TITLE_CHANGE")) {
                    // Only the visible activity follows title changes, so a page open behind
                    // another one does not take the title.
                    if (isInFront == false)
                        return;
                    //back stack에 따른 sub navi title 이름변경
                    FragmentManager fm = getSupportFragmentManager();
                    Util.logTest("Call BROADCAST_SUB_NAVI_TITLE_CHANGE = " + intent.getStringExtra("TITLE") + ", backstackCount = " + fm.getBackStackEntryCount());
                    txtTitle.setText(intent.getStringExtra("TITLE"));

                } else if (Util.IsEmpty(intent.getAction()).equals("i2l.app.BROADCAST_LOGIN_LOGOUT_SUBPAGE")) {
                    // RES_LOGIN_LOGOUT_CHANGE tells the caller that login state changed; the
                    // activity then closes without animation.
                    ActNewPage.this.setResult(CommonConstant.RES_LOGIN_LOGOUT_CHANGE);
                    // No exit animation is played, and the result code set above is returned to
                    // the caller.
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(reciver, filter);
    }

    /**
     * The reference is cleared so a later registerMainReceiver can register again.
     */
    private void unRegisterReciver() {
        if (reciver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(reciver);
            reciver = null;
        }
    }

    /**
     * Forwards to the controller's foreground dispatch, which routes tag intents to this activity
     * while it is in front.
     */
    @Override
    public void onNFCEnable() {
        Util.logTest("onNFCEnable");
        nfcController.enableForegroundDispatch();
    }

    /**
     * Forwards to the controller, which switches that foreground dispatch off again.
     */
    @Override
    public void onNFCDisable() {
        Util.logTest("onNFCDisable");
        nfcController.disableForegroundDispatch();
    }

    /**
     * Any write dialog already showing under the class-name tag is dismissed with state loss
     * allowed, so one can be closed even after state is saved. A new one for msg is then shown
     * under the same tag.
     */
    @Override
    public void onDialogWrite(String msg) {
        Util.logTest("onDialogWrite");
        nfcWriteDialog = (FragNfcWriteDialog) getSupportFragmentManager().findFragmentByTag(FragNfcWriteDialog.class.getName());
        if (nfcWriteDialog != null && nfcWriteDialog.getDialog() != null && nfcWriteDialog.getDialog().isShowing()) {
            nfcWriteDialog.dismissAllowingStateLoss();
        }
        nfcWriteDialog = FragNfcWriteDialog.newInstanceWrite(msg, new FragNfcWriteDialog.CallbackResult() {
            @Override
            public void nfcWriteDone() {
                // Clearing the field after writing makes later tag intents reach the pages instead
                // of the dialog.
                nfcWriteDialog.dismiss();
                nfcWriteDialog = null;
            }

            @Override
            public void nfcRead(String s) {

            }
        });
        nfcWriteDialog.show(getSupportFragmentManager(), FragNfcWriteDialog.class.getName());
    }

}
