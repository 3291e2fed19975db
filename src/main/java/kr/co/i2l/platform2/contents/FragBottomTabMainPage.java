/*
 * Hosts one bottom tab of the main screen: a web page chosen by the tab type, with a custom
 * toolbar and, for the MY_MENU tab only, a settings drawer. onCreateView reads the tab type and
 * app id, picks the URL, layout, navigation mode and tab index, builds the action bar, and hands
 * the root view to a PageViewControllerMain. onActivityCreated then hooks the child back stack and
 * a local broadcast receiver. Back stack changes show the back button and expand or collapse the
 * app bar. Broadcasts can retitle the tab or reset it to its start page after a login change. A
 * reset that arrives while the tab's state is saved is kept and replayed in onResume.
 */
package kr.co.i2l.platform2.contents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;

import common.lib.utility.ImageUtil;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;
import common.lib.widget.HttpImageView;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.api.APIConnector;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.common.ProjectUtil;
import kr.co.i2l.platform2.controller.BackPressImpl;
import kr.co.i2l.platform2.controller.LastStackTitleImpl;
import kr.co.i2l.platform2.controller.PageViewControllerMain;
import kr.co.i2l.platform2.domain.app.App;
import kr.co.i2l.platform2.inherite.FragPageCommon;
import kr.co.i2l.platform2.listener.OnBackPressListener;
import kr.co.i2l.platform2.listener.OnTitleListener;
import kr.co.i2l.platform2.menu.AdapterBottomTabPager;
import kr.co.i2l.platform2.menu.SlideSettingBuilder;

public class FragBottomTabMainPage extends FragPageCommon implements OnBackPressListener, OnTitleListener {
    protected ViewGroup actionBar;
    protected TextView actionBarTitle;
    protected HttpImageView actionBarBgImg;
    protected HttpImageView actionBarIconImg;
    protected ImageView actionBarBack;
    protected ImageView actionBarMenu;
    protected ImageView actionBarSearch;
    protected ImageView actionBarSetting;


    /**
     * Taken from the arguments or the saved state on every onCreateView; it decides the URL, the
     * layout and whether the drawer exists.
     */
    private AdapterBottomTabPager.BottomTabType tabType;
    private DrawerLayout layoutDrawer;
    private ActionBarDrawerToggle drawerToggle;
    private RelativeLayout drawerSetting;
    private RelativeLayout layoutSettingMain;
    private String appId;
    private BroadcastReceiver reciver;

    private PageViewControllerMain pageViewController;
    private SlideSettingBuilder slideSettingBuilder;
    private boolean withNavi;
    private String url;
    /**
     * Holds only the latest login broadcast that came while the child fragment manager's state was
     * saved; onResume clears it and runs it once.
     */
    private Intent pendingLoginIntent;
    /**
     * 0 for HOME, 1 for SEARCH, 2 for MY_MENU. It is matched against the "index" and "ITEM_IDX"
     * extras of incoming broadcasts.
     */
    private int tabIndex;
    private Toolbar toolbar;
    private View viewContainer;
    private AppBarLayout appbar;

    /**
     * The keys "appId" and "ACTION_TYPE" match the ones onSaveInstanceState writes, so
     * onCreateView can read either bundle the same way.
     */
    public static FragBottomTabMainPage newInstance(String appId, AdapterBottomTabPager.BottomTabType actionType) throws Exception {
        FragBottomTabMainPage fragment = new FragBottomTabMainPage();
        Bundle args = new Bundle();
        args.putString("appId", appId);
        args.putInt("ACTION_TYPE", actionType.getValue());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.log("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Util.log("onCreateView(" + getId() + ")");

        // A saved state wins over the arguments when both exist.
        if (savedInstanceState != null) {
            this.tabType = AdapterBottomTabPager.BottomTabType.fromInteger(savedInstanceState.getInt("ACTION_TYPE"));
            this.appId = savedInstanceState.getString("appId");
        } else {
            this.tabType = AdapterBottomTabPager.BottomTabType.fromInteger(getArguments().getInt("ACTION_TYPE"));
            this.appId = getArguments().getString("appId");
        }
        View root = null;

        // HOME keeps the toolbar collapsed until a child page is pushed (withNavi false), while
        // SEARCH and MY_MENU keep it shown. NONE sets no URL, index or mode, so those fields keep
        // the values they already hold, which are null, 0 and false on a fresh instance.
        switch (tabType) {
            case HOME:
                this.withNavi = false;
                this.tabIndex = 0;
                url = APIConnector.getInstance(getContext()).getDomainUrl();
                root = inflater.inflate(R.layout.custom_main_webview, container, false);
                break;
            case SEARCH:
                this.withNavi = true;
                this.tabIndex = 1;
                url = APIConnector.getInstance(getContext()).getSearchUrl();
                root = inflater.inflate(R.layout.custom_main_webview, container, false);
                break;
            case MY_MENU:
                this.withNavi = true;
                this.tabIndex = 2;
                url = APIConnector.getInstance(getContext()).getMyMenuUrl();
                // Only this layout carries the drawer views, so layoutDrawer, drawerSetting and
                // layoutSettingMain stay null for the other tabs.
                root = inflater.inflate(R.layout.custom_main_webview_setting, container, false);
                layoutDrawer = root.findViewById(R.id.layoutDrawer);
                drawerSetting = root.findViewById(R.id.drawerSetting);
                layoutSettingMain = root.findViewById(R.id.layoutSettingMain);
                break;
            case NONE:
                root = inflater.inflate(R.layout.custom_main_webview, container, false);
                break;
        }

        viewContainer = root.findViewById(R.id.webViewContainer);
        webView = root.findViewById(R.id.webView);
        appbar = root.findViewById(R.id.appbar);
        toolbar = root.findViewById(R.id.toolbar);

        // Must run before setNavigationDesign, which tints and fills the action bar views that
        // initNavigation looks up.
        initNavigation();
        setNavigationDesign();

        pageViewController = new PageViewControllerMain(getActivity(), this, root, url, tabIndex);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Util.log("onActivityCreated");
        // Back stack changes in child fragments toggle the back button and toolbar through
        // onMainStackChanged. A view made again for this fragment runs this again, so the
        // listener is taken off first and is never added twice.
        getChildFragmentManager().removeOnBackStackChangedListener(childFragmentBackStackListener);
        getChildFragmentManager().addOnBackStackChangedListener(childFragmentBackStackListener);
        registerMainReceiver();

        // drawerToggle was created in onCreateView through initNavigation, which always runs
        // before this callback, so syncState can align the toggle with the drawer's current open
        // state.
        switch (tabType) {
            case MY_MENU:
                drawerToggle.syncState();
                break;

            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written so a rebuilt fragment finds the same keys that newInstance put in its arguments.
        outState.putInt("ACTION_TYPE", tabType.getValue());
        outState.putString("appId", appId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A login change that came while the tab was stopped resets it now.
        if (pendingLoginIntent != null) {
            Intent intent = pendingLoginIntent;
            pendingLoginIntent = null;
            // Goes through the same receiver code, so the state check runs again; if the state is
            // still saved, the intent is simply stored again.
            reciver.onReceive(getContext(), intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers are taken off here; a receiver left registered would keep calling into
        // this fragment after it is gone.
        unRegisterReciver();

        if (slideSettingBuilder != null) {
            slideSettingBuilder.unRegisterReciver();
            slideSettingBuilder = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isResumed()) {
            return;
        }
    }

    /**
     * Does nothing when the layout has no toolbar. Otherwise it installs the toolbar as the
     * activity's support action bar, fills it with a custom view and hides its built-in title and
     * home parts, so every visible item comes from that custom view.
     */
    private void initNavigation() {
        if (toolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setElevation(0);

            View actionBarView = View.inflate(getContext(), R.layout.custom_action_bar, null);
            actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));

            this.actionBar = actionBarView.findViewById(R.id.actionBar);
            this.actionBarTitle = actionBarView.findViewById(R.id.actionBarTitle);
            this.actionBarBgImg = actionBarView.findViewById(R.id.actionBarBgImg);
            this.actionBarIconImg = actionBarView.findViewById(R.id.actionBarIconImg);

            this.actionBarMenu = actionBarView.findViewById(R.id.actionBarMenu);
            // Menu, back and search start hidden; onMainStackChanged later shows the back button
            // while the child back stack is not empty.
            this.actionBarMenu.setVisibility(View.INVISIBLE);
            this.actionBarBack = actionBarView.findViewById(R.id.actionBarBack);
            this.actionBarBack.setVisibility(View.INVISIBLE);
            this.actionBarSearch = actionBarView.findViewById(R.id.actionBarSearch);
            this.actionBarSearch.setVisibility(View.INVISIBLE);
            this.actionBarSetting = actionBarView.findViewById(R.id.actionBarSetting);
            switch (tabType) {
                case MY_MENU:
                    this.actionBarSetting.setVisibility(View.VISIBLE);
                    this.actionBarSetting.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (layoutDrawer.isDrawerOpen(drawerSetting)) {
                                layoutDrawer.closeDrawer(drawerSetting);
                            } else {
                                layoutDrawer.openDrawer(drawerSetting);
                            }
                        }
                    });
                    // When the builder fails, the error is only printed and slideSettingBuilder
                    // stays null; onDestroy checks for null before using it.
                    try {
                        slideSettingBuilder = new SlideSettingBuilder(getActivity(), layoutSettingMain, layoutDrawer, appId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    setDefaultActionBarDrawerToggle();
                    break;

                default:
                    this.actionBarSetting.setVisibility(View.INVISIBLE);
                    break;
            }

            this.actionBarBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            // Sets the first scroll mode: HOME starts collapsed and unpinned, while SEARCH and
            // MY_MENU start expanded with the scrolling behavior attached.
            onOffNavigation(withNavi);
        }
    }

    /**
     * Colors come from the app's design settings. If reading or converting either color throws,
     * both fall back to the fixed pair below, so the bar is never left half styled.
     */
    private void setNavigationDesign() {
        App.Design design = BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign();

        int naviBgColorInt;
        int naviTxtColorInt;
        try {
            naviBgColorInt = ProjectUtil.getNaviBgColorInt(getContext(), design.getTitleBgColor());
            naviTxtColorInt = ProjectUtil.getNaviTxtColorInt(getContext(), design.getTitleColor());
        } catch (Exception e) {
            naviBgColorInt = Color.parseColor("#F05B3D");
            naviTxtColorInt = Color.parseColor("#FFFFFF");
        }

        // Each icon is tinted with the text color so the icons stay readable on the chosen
        // background.
        if (this.actionBarMenu != null) {
            Drawable iconMenu = this.actionBarMenu.getDrawable();
            ImageUtil.setTint(iconMenu, naviTxtColorInt);
        }

        if (this.actionBarBack != null) {
            Drawable iconBack = this.actionBarBack.getDrawable();
            ImageUtil.setTint(iconBack, naviTxtColorInt);
        }

        if (this.actionBarSetting != null) {
            Drawable iconSetting = this.actionBarSetting.getDrawable();
            ImageUtil.setTint(iconSetting, naviTxtColorInt);
        }

        if (this.actionBarSearch != null) {
            Drawable iconSearch = this.actionBarSearch.getDrawable();
            ImageUtil.setTint(iconSearch, naviTxtColorInt);
        }

        this.actionBarTitle.setVisibility(View.VISIBLE);
        this.actionBarTitle.setTextColor(naviTxtColorInt);
        this.actionBarTitle.setText(BuilderDao.getInstance().getAppInfo(appId).getApp().getName());

        Drawable backDrawable = new ColorDrawable(naviBgColorInt);
        SystemUtil.setBackground(this.actionBar, backDrawable);
        this.actionBarBgImg.setVisibility(View.INVISIBLE);

        // From API 21, the translucent flag is cleared and the window is allowed to draw the
        // system bar background; only then does setStatusBarColor show, here a darker shade of the
        // toolbar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ImageUtil.adjustDarker(naviBgColorInt));
        }
    }

    private void setDefaultActionBarDrawerToggle() {
        // The two 0s are the open and close description resource ids; the toggle is added as a
        // drawer listener so it follows the drawer's slide and open state.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), layoutDrawer, 0, 0);
        layoutDrawer.addDrawerListener(drawerToggle);
    }

    /**
     * True attaches ScrollingViewBehavior, so the web content sits below the app bar and scrolls
     * with it, and then expands the bar. False first schedules a collapse and then removes the
     * behavior. Because the collapse is delayed 500 ms, it runs after the layout change.
     */
    private void onOffNavigation(boolean withNavi) {
        if (withNavi) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) viewContainer.getLayoutParams();
            layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            viewContainer.requestLayout();
            expandToolbar(true);
        } else {
            collapseToolbar(true);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) viewContainer.getLayoutParams();
            layoutParams.setBehavior(null);
            viewContainer.requestLayout();
        }
    }

    /**
     * Held in a field so onActivityCreated can remove and add the same instance.
     */
    private FragmentManager.OnBackStackChangedListener childFragmentBackStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            onMainStackChanged();
        }
    };

    /**
     * A non-empty child back stack shows the back button. For HOME, which has withNavi false, it
     * also turns on the scrolling app bar; an empty stack collapses the bar again. For example,
     * with one pushed page on HOME, onOffNavigation(true) runs; after popping back to zero,
     * onOffNavigation(false) runs. Tabs with withNavi true only re-expand the bar, without
     * animation.
     */
    public void onMainStackChanged() {
        Util.logTest("onMainStackChanged");
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            this.actionBarBack.setVisibility(View.VISIBLE);
            if (!withNavi) {
                onOffNavigation(!withNavi);
            } else {
                expandToolbar(false);
            }
        } else {
            this.actionBarBack.setVisibility(View.INVISIBLE);
            if (!withNavi) {
                onOffNavigation(withNavi);
            } else {
                expandToolbar(false);
            }
        }

    }

    /**
     * The Handler is bound to the calling thread's looper. setExpanded runs 500 ms later and reads
     * appbar at that moment; the null check covers only the time of the call.
     */
    public void expandToolbar(boolean animation) {
        if (appbar == null) {
            return;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                appbar.setExpanded(true, animation);
            }
        }, 500);
    }

    public void collapseToolbar(boolean animation) {
        if (appbar == null) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                appbar.setExpanded(false, animation);
            }
        }, 500);
    }

    /**
     * Returns early if a receiver already exists, so repeated calls never register twice.
     * unRegisterReciver clears the field so a later call can register again.
     */
    private void registerMainReceiver() {
        if (reciver != null) {
            return;
        }

        IntentFilter iF = new IntentFilter();
        iF.addAction("i2l.app.NAVI_TITLE_CHANGE");
        iF.addAction("i2l.app.BROADCAST_VALID_LOGIN_UI");

        reciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A title change applies only when its "index" extra equals this tab's index. A
                // missing extra reads as -1, which matches no tab.
                if (Util.IsEmpty(intent.getAction()).equals("i2l.app.NAVI_TITLE_CHANGE")) {
                    if (intent.getIntExtra("index", -1) == tabIndex) {
                        actionBarTitle.setText(intent.getStringExtra("TITLE"));
                    }
                } else if (Util.IsEmpty(intent.getAction()).equals("i2l.app.BROADCAST_VALID_LOGIN_UI")) {
                    // Every tab except the one named by ITEM_IDX resets. For example, ITEM_IDX 2
                    // resets HOME and SEARCH but leaves MY_MENU as it is; a missing extra gives
                    // -1, so all tabs reset.
                    if (tabIndex != intent.getIntExtra("ITEM_IDX", -1)) {
                        // A stopped tab, its state saved, cannot pop its back stack now; it resets
                        // when it resumes.
                        if (getChildFragmentManager().isStateSaved()) {
                            // Popping the back stack after the state has been saved is not allowed
                            // by the fragment manager, so the reset waits for onResume.
                            pendingLoginIntent = intent;
                            return;
                        }
                        Util.logTest("BROADCAST_VALID_LOGIN_UI = " + intent.getBooleanExtra("LOGIN_STATUS", false) + ", " + intent.getIntExtra("ITEM_IDX", -1));
                        // 로그인 상태 변경 시 브라우저백 스택 삭제 후 초기화
                        getChildFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        // After the child stack is cleared, the tab reloads its start URL, takes
                        // its title from the page controller and announces the stack change to
                        // other listeners.
                        webView.loadUrl(url);
                        actionBarTitle.setText(getTitle());
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("i2l.app.BROADCAST_CHANGE_FRAGMENT_STACK"));
                        closeAllDrawer();
                    }
                }

            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(reciver, iF);
    }

    public void unRegisterReciver() {
        if (reciver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(reciver);
            reciver = null;
        }
    }

    /**
     * Returns true only when the settings drawer was open and has now been closed, so callers can
     * treat the back press as handled. Tabs without a drawer always get false.
     */
    private boolean closeAllDrawer() {
        if (layoutDrawer == null) {
            return false;
        }

        if (layoutDrawer.isDrawerOpen(drawerSetting)) {
            // Drawer가 열려있으면
            if (layoutDrawer.isDrawerOpen(drawerSetting)) {
                layoutDrawer.closeDrawer(drawerSetting);
            }
            return true;
        }
        return false;
    }

    /**
     * Handles a back press in this order: close the drawer, let the page controller go back, then
     * pop the child back stack. A successful pop sends the stack change broadcast. The title is
     * refreshed from the top stack entry even when nothing was popped. Returns whether anything
     * handled the press.
     */
    @Override
    public boolean onBackPressed() {
        if (closeAllDrawer()) {
            return true;
        }

        if (pageViewController.onBackPressed()) {
            return true;
        }

        BackPressImpl backPress = new BackPressImpl(this);
        boolean isRemoveStack = backPress.onBackPressed();
        if (isRemoveStack) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("i2l.app.BROADCAST_CHANGE_FRAGMENT_STACK"));
        }
        String title = new LastStackTitleImpl(this).getTitle();
        this.actionBarTitle.setText(title);
        return isRemoveStack;
    }

    /**
     * Reads the title from pageViewController, so it needs onCreateView to have run first.
     */
    @Override
    public String getTitle() {
        return pageViewController.getPageTitle();
    }
}
