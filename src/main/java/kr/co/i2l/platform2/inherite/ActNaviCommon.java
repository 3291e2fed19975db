/*
 * Adds the shared action bar, fragment back handling and a login broadcast receiver on top of
 * ActMainCommon. After the parent's onCreate has set appId and app info, it binds the bar's views,
 * wires back and setting clicks, styles the bar from the app's design and registers the receiver.
 * onPostCreate then lets the subclass fill the bar through initializeActionBar. Back presses walk
 * the MAIN_FRAGMENT's child back stacks before falling back to the parent's double-press exit, and
 * title or logo taps call onClickHome(false).
 */
package kr.co.i2l.platform2.inherite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.lib.CommonConstant;
import common.lib.utility.ImageUtil;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;
import common.lib.widget.HttpImageView;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.common.ProjectUtil;
import kr.co.i2l.platform2.domain.app.App;
import kr.co.i2l.platform2.domain.common.Image;
import kr.co.i2l.platform2.domain.common.Url;
import kr.co.i2l.platform2.listener.OnBackPressListener;

public abstract class ActNaviCommon extends ActMainCommon {

    protected FrameLayout fragmentContainer;

    //Action Bar
    protected ViewGroup actionBar;
    protected TextView actionBarTitle;
    protected HttpImageView actionBarBgImg;
    protected HttpImageView actionBarIconImg;
    protected ImageView actionBarMenu;
    protected ImageView actionBarBack;
    protected ImageView actionBarSearch;
    protected ImageView actionBarSetting;
    /**
     * Non-null only while registered, which guards against registering or unregistering twice.
     */
    private BroadcastReceiver reciver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain actionBar, actionBarBack, actionBarSetting, actionBarTitle,
        // actionBarIconImg and actionBarBgImg, since they are used without null checks; the menu
        // and search icons are optional.
        actionBar = findViewById(R.id.actionBar);
        actionBarTitle = findViewById(R.id.actionBarTitle);
        actionBarBgImg = findViewById(R.id.actionBarBgImg);
        actionBarIconImg = findViewById(R.id.actionBarIconImg);
        actionBarMenu = findViewById(R.id.actionBarMenu);
        actionBarBack = findViewById(R.id.actionBarBack);
        actionBarSearch = findViewById(R.id.actionBarSearch);
        actionBarSetting = findViewById(R.id.actionBarSetting);

        fragmentContainer = findViewById(R.id.fragmentContainer);


        actionBarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        actionBarSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingClick();
            }
        });
        // Runs after super.onCreate so appId and its app info are already in BuilderDao.
        setNavigationDesign();


        registerMainReceiver();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);


        // Runs after every onCreate, subclasses' included, so their setup is done before the bar
        // is filled.
        initializeActionBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Util.logTest("onActivityResult = " + requestCode + ", " + resultCode);

    }


    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, which starts ActMainCommon's teardown.
        unRegisterReciver();
        super.onDestroy();

    }


    /**
     * Handles one back step in a nested fragment stack: the top entry's fragment is found by using
     * the entry's name as its tag, gets first chance through OnBackPressListener, and otherwise
     * recurses into its own children or pops itself. Example: MAIN_FRAGMENT's child A holding
     * child B pops B, and a second press pops A.
     */
    private void popChildFragment(FragmentManager fm) {

        if (fm.getBackStackEntryCount() > 0) {

            Fragment frag = fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());

            if (frag instanceof OnBackPressListener && ((OnBackPressListener) frag).onBackPressed()) {
                return;
            }

            if (frag.getChildFragmentManager().getBackStackEntryCount() > 0) {
                popChildFragment(frag.getChildFragmentManager());

            } else {

                frag.getFragmentManager().popBackStackImmediate();
            }


        }
    }

    @Override
    public void onBackPressed() {

        final FragmentManager fm = getSupportFragmentManager();
        // With child entries, one child level is popped; with none, the main fragment may consume
        // the press, and otherwise ActMainCommon's double-press exit runs.
        if (fm.findFragmentByTag("MAIN_FRAGMENT") != null) {
            Fragment mainFragment = fm.findFragmentByTag("MAIN_FRAGMENT");
            Util.logTest("onBackPressed(1)\n mainFragment child count = " + mainFragment.getChildFragmentManager().getBackStackEntryCount());


            if (mainFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                popChildFragment(mainFragment.getChildFragmentManager());
            } else {
                if (!(mainFragment instanceof OnBackPressListener && ((OnBackPressListener) mainFragment).onBackPressed())) {
                    super.onBackPressed();
                }
            }

        } else {
            super.onBackPressed();
        }
    }


    private void setNavigationDesign() {
        int naviColor;
        int txtColor;
        Image imgTitle = null;
        Image imgTitleBg = null;
        App.Design design;
        try {
            // Any break in the chain leaves design null.
            design = BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign();
        } catch (Exception e) {
            design = null;
        }
        try {
            imgTitle = BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign().getTitleLogo();
            imgTitleBg = BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign().getTitleBg();
        } catch (Exception e) {
            // 가져오지 못한 이미지는 null 로 둔다
        }


        try {
            // A null design throws here too, so both colors fall back to the fixed defaults in the
            // catch.
            naviColor = ProjectUtil.getNaviBgColorInt(getApplicationContext(), design.getTitleBgColor());
            txtColor = ProjectUtil.getNaviTxtColorInt(getApplicationContext(), design.getTitleColor());
        } catch (Exception e) {
            txtColor = Color.parseColor("#FFFFFF");
            naviColor = Color.parseColor("#F05B3D");
        }


        // Menu and search icons may be absent from the layout, so each tint is null-checked.
        if (actionBarMenu != null) {
            ImageUtil.setTint(actionBarMenu.getDrawable(), txtColor);
        }

        if (actionBarBack != null) {
            ImageUtil.setTint(actionBarBack.getDrawable(), txtColor);
        }
        if (actionBarSetting != null) {
            ImageUtil.setTint(actionBarSetting.getDrawable(), txtColor);
        }
        if (actionBarSearch != null) {
            ImageUtil.setTint(actionBarSearch.getDrawable(), txtColor);
        }
        actionBarTitle.setTextColor(txtColor);
        actionBarIconImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickHome(false);
            }
        });
        actionBarTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickHome(false);
            }
        });
        // With no title logo URLs, the app name is shown as text, read from the app info when it
        // is present.
        if (imgTitle == null || imgTitle.getUrls() == null) {
            actionBarIconImg.setVisibility(View.INVISIBLE);
            actionBarTitle.setVisibility(View.VISIBLE);
            if (BuilderDao.getInstance().getAppInfo(appId) != null)
                actionBarTitle.setText(BuilderDao.getInstance().getAppInfo(appId).getApp().getName());
        } else {
            // Picks one of the logo's URLs by screen width and loads it through the TTL disk
            // cache.
            Url urlStartup = ProjectUtil.getSimilarSizeWithView(imgTitle.getUrls(), SystemUtil.getScreenSize(getApplicationContext()).x);
            actionBarTitle.setVisibility(View.INVISIBLE);
            actionBarIconImg.setVisibility(View.VISIBLE);
            actionBarIconImg.load(urlStartup.getUrl(), CommonConstant.CACHE_TYPE.TTL_DISK_CACHE);
        }
        // Without background image URLs, the plain nav color fills the bar.
        if (imgTitleBg == null || imgTitleBg.getUrls() == null) {
            actionBarBgImg.setVisibility(View.INVISIBLE);
            SystemUtil.setBackground(actionBar, new ColorDrawable(naviColor));
        } else {
            Url urlStartup = ProjectUtil.getSimilarSizeWithView(imgTitleBg.getUrls(), SystemUtil.getScreenSize(getApplicationContext()).x);
            actionBarBgImg.setVisibility(View.VISIBLE);
            actionBarBgImg.load(urlStartup.getUrl(), CommonConstant.CACHE_TYPE.TTL_DISK_CACHE);

        }
        //꾸미기
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // The added flag and the cleared translucent status are both needed for
            // setStatusBarColor to apply; the status bar gets a darker shade of the nav color.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ImageUtil.adjustDarker(naviColor));

        }


    }

    public String getAppId() {
        return appId;
    }


    private void registerMainReceiver() {

        // The early return keeps a single receiver if this is called again.
        if (reciver != null) return;

        IntentFilter filter = new IntentFilter();

        filter.addAction("i2l.app.BROADCAST_VALID_LOGIN_UI");

        reciver = new BroadcastReceiver() {

            @Override

            public void onReceive(Context context, Intent intent) {

                // Registered with LocalBroadcastManager, so only in-process senders such as
                // ActMainCommon.onActivityResult reach it.
                if (Util.IsEmpty(intent.getAction()).equals("i2l.app.BROADCAST_VALID_LOGIN_UI")) {
                    onClickHome(true);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(reciver, filter);

    }


    private void unRegisterReciver() {

        if (reciver != null) {
            LocalBroadcastManager.getInstance(ActNaviCommon.this).unregisterReceiver(reciver);
            reciver = null;
        }

    }

    /**
     * Called from onPostCreate once onCreate has styled the bar.
     */
    public abstract void initializeActionBar();

    /**
     * reset is false for title or logo taps and true after a login UI broadcast.
     */
    public abstract void onClickHome(boolean reset);

    /**
     * Called when the setting icon is clicked.
     */
    public abstract void onSettingClick();


}
