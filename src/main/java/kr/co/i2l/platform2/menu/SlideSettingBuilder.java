/*
 * Builds the settings panel of a navigation drawer and keeps its rows current. The constructor
 * resolves the design colors, then adds rows for the banner, login, My menu, push, news count,
 * notice, FAQ, storage, group exit and version, tinting each one with the text color. Each row
 * setter looks up its row by id and inflates the layout only when the row is absent, so calling a
 * setter again refreshes the row in place. A local broadcast receiver, registered at the end of
 * construction, re-runs the login and push setters when other screens signal a change; the owner
 * releases it with unRegisterReciver. Row clicks start activities whose intents come from
 * BuilderDao.
 */
package kr.co.i2l.platform2.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import common.lib.CommonConstant;
import common.lib.utility.ImageUtil;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;
import common.lib.widget.HttpImageView;

import kr.co.i2l.platform2.ActGroup;
import kr.co.i2l.platform2.ConfigOption;
import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.activity.ActNewPage;
import kr.co.i2l.platform2.api.APIConnector;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.common.ProjectUtil;
import kr.co.i2l.platform2.dao.PushHistoryDao;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;
import kr.co.i2l.platform2.domain.app.App;
import kr.co.i2l.platform2.domain.common.Url;

public class SlideSettingBuilder {
    /**
     * Design settings of the current app, read once in the constructor; they supply the colors and
     * the banner.
     */
    private App.Design design;
    private String appId;
    private FragmentActivity act;
    /**
     * Container that holds every row; each setter finds its own row inside it by id.
     */
    private ViewGroup layoutSettingItem;
    /**
     * Separate container that holds only the version row, below the item rows.
     */
    private ViewGroup layoutSettingVersion;
    private DrawerLayout layoutDrawer;

    /**
     * Applied to every row's text and used as the icon tint. Resolved together with bgColor.
     */
    private int textColor;
    private int bgColor;
    /**
     * Shared-preference store for the login flag, the push notification flag, the push tokens and
     * the device id.
     */
    private SharedPrefAppInfo appInfoDB;

    /**
     * Throws if act, layoutSetting or layoutDrawer is null. The design is looked up before that
     * check, so a failing app-info lookup also ends construction with an exception.
     */
    public SlideSettingBuilder(FragmentActivity act, ViewGroup layoutSetting, DrawerLayout layoutDrawer, String appId) throws Exception {
        this.act = act;
        this.layoutDrawer = layoutDrawer;
        this.appId = appId;
        design = BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign();


        // If either color cannot be resolved, both colors fall back to fixed values. A configured
        // background is therefore never paired with the default text color, because a failure on
        // the text color also resets bgColor.
        try {
            bgColor = ProjectUtil.getNaviBgColorInt(act, design.getConfigBgColor());
            textColor = ProjectUtil.getNaviTxtColorInt(act, design.getConfigTextColor());
        } catch (Exception e) {
            bgColor = Color.parseColor("#F05B3D");
            textColor = Color.parseColor("#FFFFFF");
        }

        // The check runs after the colors are resolved. It logs a stack trace and then throws an
        // Exception with no message.
        if (this.act == null || layoutSetting == null || this.layoutDrawer == null) {
            Util.showStackTrace("SlideSettingBuilder parameter is invalidation", true);
            throw new Exception();
        }
        else {
            layoutSetting.setBackgroundColor(bgColor);
            layoutSettingItem = layoutSetting.findViewById(R.id.layoutSettingItem);
            layoutSettingVersion = layoutSetting.findViewById(R.id.layoutSettingVersion);
            // Must be assigned before the row setters run, since setLoginView and
            // setNotificationPushView read the login and push state from it.
            appInfoDB = SharedPrefAppInfo.getInstance(act.getApplicationContext());
            // Rows are appended to layoutSettingItem in call order, so this sequence fixes their
            // order in the drawer. setLoginView also inflates the My row through setMyView, which
            // places it directly after the login row.
            setSettingHeaderView();
            setLoginView();
            setNotificationPushView(true);
            setNewsView(true);

            setNoticeView();
            setFAQView();
            setStorageView();

            setExitGroup();
            setVersion();

            // Registered last, so a broadcast can only arrive once the rows it refreshes already
            // exist.
            registerMainReceiver();
        }
    }

    /**
     * Stays null while no receiver is registered; registerMainReceiver checks it to avoid
     * registering twice.
     */
    private BroadcastReceiver receiver;

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this app process reach the
     * receiver, and they are delivered on the main thread.
     */
    private void registerMainReceiver() {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("i2l.app.BROADCAST_VALID_LOGIN_UI");
            filter.addAction("i2l.app.VALID_PUSH_UI");
            filter.addAction("i2l.app.BROADCAST_OPEN_LOGIN");

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Util.logTest("registerMainReceiver onReceive = " + intent.getAction());
                    if (Util.IsEmpty(intent.getAction()).equals("i2l.app.BROADCAST_VALID_LOGIN_UI")) {
                        // A missing LOGIN_STATUS extra counts as logged out.
                        if (intent.getBooleanExtra("LOGIN_STATUS", false)) {
                            appInfoDB.setLoginSync(true);
                        } else {
                            appInfoDB.setLoginSync(false);
                        }

                        // The push refresh runs on a new thread so the main-thread receiver is not
                        // blocked. Nothing waits for it, so setLoginView redraws the row straight
                        // away without its result.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                APIConnector.getInstance(act).refreshPushToThirdPartyServer(appId, appInfoDB.getGCMRegId(), appInfoDB.getGCMEndpoinArn(), appInfoDB.getDeviceId());
                            }
                        }).start();
                        setLoginView();
                    } else if (Util.IsEmpty(intent.getAction()).equals("i2l.app.VALID_PUSH_UI")) {
                        // Any error text is shown as a toast before the push row is redrawn from
                        // the stored state.
                        if (intent.getStringExtra("ERROR_MSG") != null) {
                            Toast.makeText(act, intent.getStringExtra("ERROR_MSG"), Toast.LENGTH_SHORT).show();
                        }
                        setNotificationPushView(true);
                    } else if (Util.IsEmpty(intent.getAction()).equals("i2l.app.UPDATE_NEWS_COUNT")) {
                    } else if (Util.IsEmpty(intent.getAction()).equals("i2l.app.BROADCAST_OPEN_LOGIN")) {
                        // Passes false so openLogin builds the login URL rather than the logout
                        // URL.
                        openLogin(false);
                    }
                }
            };

            LocalBroadcastManager.getInstance(act)
                    .registerReceiver(receiver, filter);
        }
    }

    /**
     * Clearing the field lets registerMainReceiver register again later. A second call in a row
     * finds null and does nothing.
     */
    public void unRegisterReciver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(act).unregisterReceiver
                    (receiver);
            receiver = null;
        }
    }


    /**
     * Adds the banner only when the design has one. The image URL is chosen for the screen width
     * in pixels. Any exception is printed, and the drawer is then built without a banner.
     */
    private void setSettingHeaderView() {
        try {
            if (this.design.getConfigBanner() != null) {
                HttpImageView bannerView = new HttpImageView(act);
                Url imgUrl = ProjectUtil.getSimilarSizeWithView(design.getConfigBanner().getUrls(), SystemUtil.getScreenSize(act).x);

                bannerView.setAdjustViewBounds(true);
                // Loads the image through the disk cache with a time-to-live.
                bannerView.load(imgUrl.getUrl(), CommonConstant.CACHE_TYPE.TTL_DISK_CACHE);
                // The banner is added with no id check, so each call appends another banner. Only
                // the constructor calls this method.
                layoutSettingItem.addView(bannerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setLoginView() {
        // The flag is read once here. The click listener captures this value, so each refresh
        // replaces the listener to match the current state.
        final boolean isLogin = appInfoDB.getLoginSync();

        final View layoutLogin;
        // With attachToRoot true, inflate returns the parent, not the new row, so the row is
        // looked up again by id.
        if (layoutSettingItem.findViewById(R.id.layoutDrawerLogin) == null) {
            LayoutInflater.from(act).inflate(R.layout.drawer_item_login, layoutSettingItem, true);
            layoutLogin = layoutSettingItem.findViewById(R.id.layoutDrawerLogin);
        } else
            layoutLogin = layoutSettingItem.findViewById(R.id.layoutDrawerLogin);

        ImageView iconLogin = layoutLogin.findViewById(R.id.iconLogin);
        TextView txtLogin = layoutLogin.findViewById(R.id.txtLogin);

        if (isLogin) {
            iconLogin.setImageResource(R.drawable.setting_ic_logout);
        } else {
            iconLogin.setImageResource(R.drawable.setting_ic_login);
        }

        // The tint is applied to whichever drawable the branch above has just set.
        ImageUtil.setTint(iconLogin.getDrawable(), textColor);
        txtLogin.setTextColor(textColor);

        if (isLogin) {
            txtLogin.setText(R.string.logout);
            try {
                // The My row is shown only when the user is logged in, CUSTOMER_PAGE_DOMAIN is
                // empty and the navigation style is not B_TAB. For example, a logged-in user with
                // a non-empty domain gets no My row. If the design lookup throws, the row is
                // shown.
                if (Util.IsEmpty(ConfigOption.CUSTOMER_PAGE_DOMAIN).equals("") && BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign().getNaviStyle() != App.NAVIGATION_STYLE.B_TAB)
                    setMyView(true);
                else
                    setMyView(false);
            } catch (Exception e) {
                setMyView(true);
            }

        } else {
            // While logged out, the My row is always hidden.
            txtLogin.setText(R.string.login);
            setMyView(false);
        }

        layoutLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin(isLogin);
            }
        });
    }

    /**
     * Inflates the My row on its first call. The row is hidden when isShow is false or there is no
     * app info. Otherwise it is tinted and opens the My menu activity from BuilderDao.
     */
    public void setMyView(boolean isShow) {
        final View layoutMyItems;
        if (layoutSettingItem.findViewById(R.id.layoutMy) == null) {
            LayoutInflater.from(act).inflate(R.layout.drawer_item_my, layoutSettingItem, true);
            layoutMyItems = layoutSettingItem.findViewById(R.id.layoutMy);
        } else
            layoutMyItems = layoutSettingItem.findViewById(R.id.layoutMy);

        if (isShow == false || BuilderDao.getInstance().getAppInfo(appId) == null) {
            layoutMyItems.setVisibility(View.GONE);
        } else {
            layoutMyItems.setVisibility(View.VISIBLE);
            ImageView iconMyItem = layoutMyItems.findViewById(R.id.icon);
            TextView txtMyItem = layoutMyItems.findViewById(R.id.txtTitle);

            // Tints the icon's current drawable in place; the drawable set in the layout is kept.
            ImageUtil.setTint(iconMyItem.getDrawable(), textColor);
            txtMyItem.setTextColor(textColor);

            layoutMyItems.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = BuilderDao.getInstance().getMyMenuActivityIntent(act, appId);
                    act.startActivity(intent);
                }
            });
        }
    }

    /**
     * Passing true for isUpdate makes every call redraw the row and re-read the unread count.
     */
    public void setNewsView(boolean isShow) {
        setNewsView(isShow, true);
    }

    /**
     * When isUpdate is false, the row is redrawn only if it was hidden. A row that is already
     * visible keeps its listener and its old count.
     */
    public void setNewsView(boolean isShow, boolean isUpdate) {
        final View layoutPushHistory;
        if (layoutSettingItem.findViewById(R.id.layoutPushHistory) == null) {
            LayoutInflater.from(act).inflate(R.layout.drawer_item_news, layoutSettingItem, true);
            layoutPushHistory = layoutSettingItem.findViewById(R.id.layoutPushHistory);
        } else
            layoutPushHistory = layoutSettingItem.findViewById(R.id.layoutPushHistory);

        if (isShow == false || BuilderDao.getInstance().getAppInfo(appId) == null) {
            layoutPushHistory.setVisibility(View.GONE);
        } else {
            if (layoutPushHistory.getVisibility() == View.GONE || isUpdate == true) {
                layoutPushHistory.setVisibility(View.VISIBLE);
                ImageView iconPushHistory = layoutPushHistory.findViewById(R.id.iconNews);
                TextView txtPushHistory = layoutPushHistory.findViewById(R.id.txtPush);

                final TextView txNewsCount = layoutPushHistory.findViewById(R.id.txtPushCount);
                ImageUtil.setTint(iconPushHistory.getDrawable(), textColor);
                txtPushHistory.setTextColor(textColor);
                txNewsCount.setTextColor(textColor);

                layoutPushHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = BuilderDao.getInstance().getNewHistoryActivityIntent(act, appId);
                        act.startActivity(intent);
                    }
                });

                // A new PushHistoryDao is opened on every redraw and closed once the count has
                // been read.
                PushHistoryDao historyDb = new PushHistoryDao(act.getApplicationContext());
                long notReadCount = historyDb.getNotReadPushHistoryCount();
                // Counts of 100 or more are capped in the badge text. For example, 100 shows
                // "99+", 99 shows "99" and 0 shows "0".
                if (notReadCount >= 100) {
                    txNewsCount.setText("99+");
                } else {
                    String nCount = Long.toString(notReadCount);
                    txNewsCount.setText(nCount);
                }

                historyDb.close();
            }
        }
    }

    /**
     * The Notice row is visible only when app info exists and the app enables notices. A click
     * opens the default board of type NOTICE.
     */
    public void setNoticeView() {
        final View layoutNotice;
        if (layoutSettingItem.findViewById(R.id.layoutNotice) == null) {
            LayoutInflater.from(act).inflate(R.layout.drawer_item_notice, layoutSettingItem, true);
            layoutNotice = layoutSettingItem.findViewById(R.id.layoutNotice);
        } else
            layoutNotice = layoutSettingItem.findViewById(R.id.layoutNotice);

        // The null check on the first lookup keeps the second lookup from being dereferenced when
        // there is no app info.
        if (BuilderDao.getInstance().getAppInfo(appId) == null || (BuilderDao.getInstance().getAppInfo(appId).getApp()
                .isShowNotice()) == false) {
            layoutNotice.setVisibility(View.GONE);
        } else {
            layoutNotice.setVisibility(View.VISIBLE);
            ImageView iconNotice = layoutNotice.findViewById(R.id.icon);
            TextView txtNotice = layoutNotice.findViewById(R.id.txtTitle);

            ImageUtil.setTint(iconNotice.getDrawable(), textColor);
            txtNotice.setTextColor(textColor);

            layoutNotice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = BuilderDao.getInstance().getDefaultBoardActivityIntent(act, BuilderDao
                            .DEFAULT_BOARD_TYPE.NOTICE, appId);
                    act.startActivity(intent);
                }
            });
        }
    }

    /**
     * Follows the same pattern as setNoticeView, but is gated by the app's FAQ flag and opens the
     * board of type FAQ.
     */
    public void setFAQView() {
        final View layoutFAQ;
        if (layoutSettingItem.findViewById(R.id.layoutFAQ) == null) {
            LayoutInflater.from(act).inflate(R.layout.drawer_item_faq, layoutSettingItem, true);
            layoutFAQ = layoutSettingItem.findViewById(R.id.layoutFAQ);
        } else
            layoutFAQ = layoutSettingItem.findViewById(R.id.layoutFAQ);

        if (BuilderDao.getInstance().getAppInfo(appId) == null || (BuilderDao.getInstance().getAppInfo(appId).getApp()
                .isShowFaq()) == false) {
            layoutFAQ.setVisibility(View.GONE);
        } else {
            layoutFAQ.setVisibility(View.VISIBLE);
            ImageView icon = layoutFAQ.findViewById(R.id.icon);
            TextView txtFAQ = layoutFAQ.findViewById(R.id.txtTitle);

            ImageUtil.setTint(icon.getDrawable(), textColor);
            txtFAQ.setTextColor(textColor);

            layoutFAQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = BuilderDao.getInstance().getDefaultBoardActivityIntent(act, BuilderDao
                            .DEFAULT_BOARD_TYPE.FAQ, appId);
                    act.startActivity(intent);
                }
            });
        }
    }

    /**
     * When storage is switched off, the method returns before inflating, so the Storage row never
     * exists in that configuration.
     */
    public void setStorageView() {
        if (ConfigOption.getInstance(act).isSHOW_STORAGE() == false)
            return;

        final View layoutStorage;
        if (layoutSettingItem.findViewById(R.id.layoutStorage) == null) {
            LayoutInflater.from(act).inflate(R.layout.drawer_item_storage, layoutSettingItem, true);
            layoutStorage = layoutSettingItem.findViewById(R.id.layoutStorage);
        } else
            layoutStorage = layoutSettingItem.findViewById(R.id.layoutStorage);

        // Unlike Notice and FAQ, this row depends only on app info being present; there is no
        // per-app flag.
        if (BuilderDao.getInstance().getAppInfo(appId) == null) {
            layoutStorage.setVisibility(View.GONE);
        } else {
            layoutStorage.setVisibility(View.VISIBLE);
            ImageView iconStorage = layoutStorage.findViewById(R.id.icon);
            TextView txtStorage = layoutStorage.findViewById(R.id.txtTitle);

            ImageUtil.setTint(iconStorage.getDrawable(), textColor);
            txtStorage.setTextColor(textColor);

            layoutStorage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = BuilderDao.getInstance().getStorageActivityIntent(act, appId);
                    act.startActivity(intent);
                }
            });
        }
    }

    /**
     * Has no visibility condition: each call shows the row and opens the BUG_REPORT board on
     * click. The constructor does not call it.
     */
    public void setBugReport() {
        final View layoutBugReport;
        if (layoutSettingItem.findViewById(R.id.layoutBugReport) == null) {
            LayoutInflater.from(act).inflate(R.layout.drawer_item_bug_report, layoutSettingItem, true);
            layoutBugReport = layoutSettingItem.findViewById(R.id.layoutBugReport);
        } else
            layoutBugReport = layoutSettingItem.findViewById(R.id.layoutBugReport);

        layoutBugReport.setVisibility(View.VISIBLE);
        ImageView iconBugReport = layoutBugReport.findViewById(R.id.icon);
        TextView txtBugReport = layoutBugReport.findViewById(R.id.txtTitle);

        ImageUtil.setTint(iconBugReport.getDrawable(), textColor);
        txtBugReport.setTextColor(textColor);

        layoutBugReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = BuilderDao.getInstance().getDefaultBoardActivityIntent(act,
                        BuilderDao.DEFAULT_BOARD_TYPE.BUG_REPORT, appId);
                act.startActivity(intent);
            }
        });
    }


    public void setNotificationPushView(boolean isShow) {
        final View layoutPush;
        // Whether the row exists is judged by the checkbox id, while the row itself is then found
        // by its root id, layoutSetPush.
        if (layoutSettingItem.findViewById(R.id.checkBoxPush) == null) {
            LayoutInflater.from(act).inflate(R.layout.drawer_item_alert_push, layoutSettingItem, true);
            layoutPush = layoutSettingItem.findViewById(R.id.layoutSetPush);


        } else
            layoutPush = layoutSettingItem.findViewById(R.id.layoutSetPush);

        if (isShow == false || BuilderDao.getInstance().getAppInfo(appId) == null) {
            layoutPush.setVisibility(View.GONE);

            // Hiding the row also detaches the checkbox listener, so a later programmatic change
            // to the checkbox triggers no push calls.
            if (layoutSettingItem.findViewById(R.id.checkBoxPush) != null) {
                CheckBox checkboxPush = layoutPush.findViewById(R.id.checkBoxPush);
                if (checkboxPush != null) {
                    checkboxPush.setOnCheckedChangeListener(null);
                }
            }

        } else {
            // View.findViewById also matches the view it is called on, so layoutLink is the same
            // view as layoutPush, which already carries this id.
            LinearLayout layoutLink = layoutPush.findViewById(R.id.layoutSetPush);
            ImageView iconPushDetail = layoutPush.findViewById(R.id.iconSettingPush);
            TextView txtPushDetail = layoutPush.findViewById(R.id.txtSettingPush);
            final CheckBox chkPush = layoutPush.findViewById(R.id.checkBoxPush);

            // The listener is cleared before setChecked restores the stored state. Without this,
            // redrawing the row would fire a registration or a setAppPush call.
            chkPush.setOnCheckedChangeListener(null);

            // In PUSH_DEFAULT mode the checkbox switches push on and off directly. Otherwise the
            // checkbox is hidden and the whole row opens the push detail activity.
            if (ConfigOption.getInstance(act).isPUSH_DEFAULT()) {
                if (appInfoDB.getNotificationGCM(appId)) {
                    chkPush.setChecked(true);
                } else {
                    chkPush.setChecked(false);
                }

                chkPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Turning push on while no endpoint ARN is stored first fetches a Firebase
                        // token and registers it with the server. Every other change, including
                        // any switch-off, only stores the flag through setAppPush.
                        if (appInfoDB.getGCMEndpoinArn().equals("") && isChecked == true) {
                            // The success listener is tied to act, so the Tasks API drops it when
                            // the activity stops and a late token result is then ignored.
                            FirebaseInstanceId.getInstance().getInstanceId()
                                    .addOnSuccessListener(act, new OnSuccessListener<InstanceIdResult>() {
                                        @Override
                                        public void onSuccess(InstanceIdResult instanceIdResult) {

                                            String deviceToken = instanceIdResult.getToken();
                                            BuilderDao.getInstance().registePushThirdpartyServer(act, true, deviceToken);

                                        }
                                    });
                        } else {
                            BuilderDao.getInstance().setAppPush(act.getApplicationContext(), appId, isChecked);
                        }
                    }
                });
            } else {
                chkPush.setVisibility(View.GONE);
                layoutLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = BuilderDao.getInstance().getPushDetailActivityIntent(act, appId);
                        act.startActivity(intent);

                    }
                });
            }

            SystemUtil.setBackground(layoutLink, null);
            SystemUtil.setTextStyle(txtPushDetail, R.style.DrawerTxtItem);
            txtPushDetail.setTextColor(textColor);
            iconPushDetail.setImageResource(R.drawable.setting_ic_push);

            ImageUtil.setTint(iconPushDetail.getDrawable(), textColor);

            // The row is made visible only after its text, icon and listeners are set.
            layoutPush.setVisibility(View.VISIBLE);
        }


    }


    /**
     * Runs only for group apps. All of the setup happens inside the first-inflation branch, so
     * calling it again once the row exists changes nothing.
     */
    private void setExitGroup() {
        if (ConfigOption.getInstance(act).isGROUP_APP() == false)
            return;

        final View layoutGroupExit;
        if (layoutSettingItem.findViewById(R.id.layoutGroupExist) == null) {
            LayoutInflater.from(act).inflate(R.layout.drawer_item_group_exit, layoutSettingItem, true);
            layoutGroupExit = layoutSettingItem.findViewById(R.id.layoutGroupExist);
            layoutGroupExit.setVisibility(View.VISIBLE);
            ImageView iconGoMain = layoutGroupExit.findViewById(R.id.icon);
            TextView txtGoMain = layoutGroupExit.findViewById(R.id.txtTitle);

            ImageUtil.setTint(iconGoMain.getDrawable(), textColor);
            txtGoMain.setTextColor(textColor);
            try {
                // The label is the app's section name followed by a fixed suffix. If any lookup in
                // the chain throws, the group_exit_msg string is used instead.
                txtGoMain.setText(BuilderDao.getInstance().getAppInfo(appId).getApp().getSection().getName() + " 검색");
            } catch (Exception e) {
                txtGoMain.setText(act.getResources().getString(R.string.group_exit_msg));
            }

            layoutGroupExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The app is switched back to the group list before ActGroup starts. The
                    // current activity is then finished, with no transition animation.
                    ConfigOption.getInstance(act).returnToGroupList();

                    Intent intent = new Intent(act, ActGroup.class);

                    act.startActivity(intent);
                    act.overridePendingTransition(0, 0); //this disable animation when not needed
                    act.finish();

                }
            });
        }
    }

    /**
     * Inflates a new version row on every call, with no id check; only the constructor calls it.
     * The text reads "ver " followed by the package version name.
     */
    private void setVersion() {
        View layoutVersion = LayoutInflater.from(act).inflate(R.layout.drawer_item_service_name, layoutSettingVersion,
                true);
        final TextView txtName = (TextView) layoutVersion.findViewById(R.id.txtServiced);
        final TextView txtVersion = (TextView) layoutVersion.findViewById(R.id.txtVersion);

        txtName.setTextColor(textColor);
        txtVersion.setTextColor(textColor);

        String version = SystemUtil.getPackageVersionName(act.getApplicationContext());
        txtVersion.setText("ver " + version);
    }

    /**
     * The app's login type picks the URL. EXTERNAL uses the configured LogoutUrl as it stands, or
     * the app's external login URL. INAPP puts the API domain in front of LogoutUrl or LoginUrl.
     * Any other type opens nothing. For example, INAPP with domain D and LoginUrl L, while logged
     * out, loads D followed by L.
     */
    private void openLogin(boolean isLogin) {
        Util.logTest("loginType = " + BuilderDao.getInstance().getAppInfo(appId).getApp().getLoginType().name());
        Intent i = new Intent(act, ActNewPage.class);
        switch (BuilderDao.getInstance().getAppInfo(appId).getApp().getLoginType()) {
            case EXTERNAL:
                i.putExtra("URL", isLogin ? ConfigOption.getInstance(act).LogoutUrl : BuilderDao.getInstance()
                        .getAppInfo(appId).getApp().getExternalLoginUrl());
                i.putExtra("appId", this.appId);
                // Request code 1 sends the page's result to act's onActivityResult.
                act.startActivityForResult(i, 1);
                break;
            case INAPP:
                i.putExtra("URL", isLogin ? APIConnector.getInstance(act).getDomainUrl() + ConfigOption.getInstance
                        (act).LogoutUrl : APIConnector.getInstance(act).getDomainUrl() + ConfigOption.getInstance
                        (act).LoginUrl);
                i.putExtra("appId", this.appId);
                act.startActivityForResult(i, 1);
                break;
            default:
                break;
        }
    }
}
