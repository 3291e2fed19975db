/*
 * Activity with two drawers around one fragment container: a left menu built by SlideMenuBuilder
 * and a right settings panel built by SlideSettingBuilder. Home and submenu clicks replace the
 * fragment tagged MAIN_FRAGMENT and then send local broadcasts. A receiver for the
 * add-child-fragment broadcast hooks a back-stack listener onto that fragment's child manager.
 * onMainStackChanged then shows a back button or the menu button, depending on whether that inner
 * back stack has entries. onDestroy releases the receiver and both builders.
 */
package kr.co.i2l.platform2.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;

import common.lib.utility.Util;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.domain.app.Menu;
import kr.co.i2l.platform2.domain.app.MainPage;
import kr.co.i2l.platform2.inherite.ActNaviCommon;

public class ActSideMenuType extends ActNaviCommon {

    /**
     * 자식 프래그먼트 추가 알림을 받는 리시버
     */
    private BroadcastReceiver reciver;

    /**
     * 서랍 수동 열기, 닥기 모듈 필요 변수
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * activity layout
     */
    private DrawerLayout layoutDrawer;

    /**
     * layoutDrawer 내에 있으 앱바
     */
    private AppBarLayout appbar;

    /**
     * layoutDrawer 내에 있으 앱바 내에 있는 tooblebar
     */
    private Toolbar toolbar;

    /**
     * 왼쪽 메뉴
     */
    private RelativeLayout drawerMenu;

    /**
     * 왼쪽 메뉴에 보일 항목들
     */
    private SlideMenuBuilder slideMenuBuilder;

    /**
     * 오른쪽 메뉴
     */
    private RelativeLayout drawerSetting;

    /**
     * 오른쪽 메뉴에 보일 항목들
     */
    private RelativeLayout layoutSettingMain;
    /**
     * Stays null if its constructor throws in onCreate; onDestroy checks for that.
     */
    private SlideSettingBuilder slideSettingBuilder;

    /**
     * activity 생성
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view, the view lookups and the support action bar are all set before
        // super.onCreate, so they already exist while the parent's onCreate runs.
        setContentView(R.layout.activity_side_menu);
        layoutDrawer = (DrawerLayout) findViewById(R.id.layoutDrawer);
        appbar = (AppBarLayout) findViewById(R.id.appbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerMenu = (RelativeLayout) findViewById(R.id.drawerMenu);
        drawerSetting = (RelativeLayout) findViewById(R.id.drawerSetting);
        layoutSettingMain = (RelativeLayout) findViewById(R.id.layoutSettingMain);

        // If the layout has no toolbar, no support action bar or custom bar view is installed.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayShowTitleEnabled(false);
            ab.setElevation(0);
            LayoutInflater inflator = LayoutInflater.from(getApplicationContext());
            // Inflated with no parent and stretched to fill the bar, which shows this view in
            // place of the hidden title and home elements.
            View v = inflator.inflate(R.layout.custom_action_bar, null);
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            ab.setCustomView(v, lp);
        }

        super.onCreate(savedInstanceState);

        //슬라이드 메뉴 사용을 위한 설정처리
        setDefaultActionBarDrawerToggle();
        // The menu drawer is built after the toggle exists, so its drawer events pass through the
        // lock rules set up there.
        setSlideMenuView();

        // A failure here is only printed, so the settings drawer content may be missing while the
        // activity keeps running.
        try {
            slideSettingBuilder = new SlideSettingBuilder(this, layoutSettingMain, layoutDrawer, getAppId());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The receiver is registered before initMainFrag, because a local broadcast only reaches
        // receivers that are registered when it is sent.
        registerMainReceiver();
        initMainFrag();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }


    /**
     * activity onActivityResult
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Util.logTest("onActivityResult = " + requestCode + ", " + resultCode);
    }

    /**
     * activity destory
     */
    @Override
    protected void onDestroy() {
        // Frees this activity's receiver and each builder's receivers, then drops the builders;
        // the null checks cover a builder that was never created.
        super.onDestroy();
        unRegisterReciver();
        if (slideMenuBuilder != null) {
            slideMenuBuilder.unRegisterReciver();
            slideMenuBuilder = null;
        }

        if (slideSettingBuilder != null) {
            slideSettingBuilder.unRegisterReciver();
            slideSettingBuilder = null;
        }
    }


    /**
     * 백 키 처리
     */
    @Override
    public void onBackPressed() {
        // An open drawer takes the back press: the drawer is closed and the activity's normal back
        // handling is skipped.
        if (closeAllDrawer())
            return;

        super.onBackPressed();
    }

    /**
     * 앱 기본 화면 자식 프래그먼트 변경 시 백스택 여부에 따른
     * 왼쪽 네비게이션 바 변화 처리를 위한 백스택 리스너
     */
    private FragmentManager.OnBackStackChangedListener childFragmentBackStackListener = new FragmentManager.OnBackStackChangedListener() {
        // The receiver attaches this to MAIN_FRAGMENT's child fragment manager, so the action bar
        // buttons follow that fragment's inner back stack.
        @Override
        public void onBackStackChanged() {
            Util.logTest("mainFragment onBackStackChanged");
            onMainStackChanged();
        }
    };



    /**
     * 화면 초기 생성
     */
    private void initMainFrag() {
        try {
            FragmentManager fm = getSupportFragmentManager();

            // Reads the current app's main page and asks BuilderDao for its home fragment; any
            // exception along the way is printed and the screen is left unchanged.
            MainPage mainPage = BuilderDao.getInstance().getAppInfo(getAppId()).getMainpage();
            Fragment fragment = BuilderDao.getInstance().getHomeWebFragment(getApplicationContext(), mainPage, false);
            if (fragment != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                // Empties the activity back stack before the replace, so the home fragment becomes
                // the only screen under MAIN_FRAGMENT.
                fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                transaction.replace(R.id.fragmentContainer, fragment, "MAIN_FRAGMENT");
                // commitAllowingStateLoss does not throw after state is saved, but the change can
                // then be lost if the activity is restored.
                transaction.commitAllowingStateLoss();
                // Makes the receiver run the pending replace, hook the new fragment's child back
                // stack and refresh the action bar buttons.
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(new Intent("i2l.app.BROADCAST_ADD_CHILDFRAGMENT"));

                // Sends a menu reset for this appId to any local receiver registered for that
                // action.
                Intent intent = new Intent("i2l.app.BROADCAST_MENU_RESET");
                intent.putExtra("appId", getAppId());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 왼쪽 슬라이드 메뉴 생성 및 관련 리스너 지정
     */
    private void setSlideMenuView() {
        // A previous builder's receivers are released before a new builder is made, so repeated
        // calls leave no duplicate registrations.
        if (slideMenuBuilder != null) {
            slideMenuBuilder.unRegisterReciver();
            slideMenuBuilder = null;
        }
        slideMenuBuilder = new SlideMenuBuilder(this, drawerMenu, new SlideMenuBuilder.SlideMenuListener() {
            @Override
            public void onSubMenuClick(Menu.Item item, int parentsIndex) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // A submenu item click clears the back stack first, so the chosen screen starts
                // fresh with no way back to earlier screens.
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                Fragment fragment = BuilderDao.getInstance().getMenuItemFragment(getApplicationContext(), item, false);

                // If BuilderDao returns no fragment the current screen stays, but the drawers
                // still close and both position broadcasts still go out.
                if (fragment != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.fragmentContainer, fragment, "MAIN_FRAGMENT");
                    transaction.commitAllowingStateLoss();
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .sendBroadcast(new Intent("i2l.app.BROADCAST_ADD_CHILDFRAGMENT"));
                }
                closeAllDrawer();

                // 선택된 메뉴 위치를 브로드캐스트로 알린다.
                Intent intent = new Intent("i2l.app.MENU_POSITION_CHANGED");
                // The parent menu's index goes out under MENU_POSITION, and the item's idx follows
                // in a second broadcast; both carry appId.
                intent.putExtra("MENU_POSITION", parentsIndex);
                intent.putExtra("appId", getAppId());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                // 선택된 서브 메뉴 항목을 브로드캐스트로 알린다.
                Intent itemIntent = new Intent("i2l.app.BROADCAST_SUB_MENU_POSITION_CHANGED");
                itemIntent.putExtra("ITEM_IDX", item.getIdx());
                itemIntent.putExtra("appId", getAppId());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(itemIntent);
            }

            // These two clicks only broadcast a position and change neither the fragment nor the
            // drawers.
            @Override
            public void onSubMenuClick(int position) {
                // 선택된 메뉴 위치를 브로드캐스트로 알린다.
                Intent intent = new Intent("i2l.app.MENU_POSITION_CHANGED");
                intent.putExtra("MENU_POSITION", position);
                intent.putExtra("appId", getAppId());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }

            @Override
            public void onMenuClick(int position) {
                // 선택된 메뉴 위치를 브로드캐스트로 알린다.
                Intent intent = new Intent("i2l.app.MENU_POSITION_CHANGED");
                intent.putExtra("MENU_POSITION", position);
                intent.putExtra("appId", getAppId());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        });
    }

    /**
     * 서랍 토글 설정 (한쪽 서랍이 열리면 반대쪽 서랍을 잠근다)
     */
    private void setDefaultActionBarDrawerToggle() {
        // While one drawer is open, the other is locked closed, so it cannot be swiped open;
        // closing the first drawer unlocks the other again.
        drawerToggle = new ActionBarDrawerToggle(ActSideMenuType.this, layoutDrawer, 0, 0) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (drawerView == drawerMenu)
                    layoutDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerSetting);
                else if (drawerView == drawerSetting)
                    layoutDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerMenu);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (drawerView == drawerMenu)
                    layoutDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, drawerSetting);
                else if (drawerView == drawerSetting)
                    layoutDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, drawerMenu);
            }
        };
        // drawerToggle is set here, before onPostCreate calls syncState on it; if this ran later,
        // that call would throw NullPointerException.
        layoutDrawer.addDrawerListener(drawerToggle);
    }

    /**
     * 열린 서랍을 닫는다.(백버튼)
     * @return true - 열린 서랍 있음 / false - 열린 서랍 없음
     */
    private boolean closeAllDrawer() {
        // 오른쪽 화면 서랍 닫기
        // 왼쪽 화면 서랍 닫기

        if (layoutDrawer.isDrawerOpen(drawerSetting) || layoutDrawer.isDrawerOpen(drawerMenu))
        {
            // The settings drawer is checked first: if both drawers are open, only settings closes
            // on this call and the menu drawer waits for the next back press.
            if (layoutDrawer.isDrawerOpen(drawerSetting))
                layoutDrawer.closeDrawer(drawerSetting);
            else
                layoutDrawer.closeDrawer(drawerMenu);

            return true;
        }

        return false;
    }

    /**
     * 상단 액션바 초기화
     */
    @Override
    public void initializeActionBar() {
        // Search is hidden but keeps its space, back is removed, and the menu button opens or
        // closes the left drawer.
        actionBarSearch.setVisibility(View.INVISIBLE);
        actionBarSearch.setOnClickListener(null);

        actionBarBack.setVisibility(View.GONE);

        actionBarMenu.setVisibility(View.VISIBLE);
        actionBarMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (layoutDrawer.isDrawerOpen(drawerMenu))
                    layoutDrawer.closeDrawer(drawerMenu);
                else
                    layoutDrawer.openDrawer(drawerMenu);
            }
        });

        // Runs after the defaults so the current back-stack state decides which of menu or back is
        // finally shown.
        onMainStackChanged();
    }

    /**
     * A child back-stack count of 1 shows back and hides menu, while 0 does the reverse; if there
     * is no MAIN_FRAGMENT, the buttons stay as they are.
     */
    public void onMainStackChanged()
    {
        FragmentManager fmanager = getSupportFragmentManager();
        if (fmanager.findFragmentByTag("MAIN_FRAGMENT") != null) {
            if (fmanager.findFragmentByTag("MAIN_FRAGMENT").getChildFragmentManager().getBackStackEntryCount() > 0) {
                actionBarMenu.setVisibility(View.GONE);
                actionBarBack.setVisibility(View.VISIBLE);
            }
            else {
                actionBarMenu.setVisibility(View.VISIBLE);
                actionBarBack.setVisibility(View.GONE);
            }
        }
    }


    /**
     * 왼쪽 네비게이션 바의 설정 버튼 클릭 처리
     */
    @Override
    public void onSettingClick() {
        if (layoutDrawer.isDrawerOpen(drawerSetting))
            layoutDrawer.closeDrawer(drawerSetting);
        else
            layoutDrawer.openDrawer(drawerSetting);
    }


    /**
     * 왼쪽 네비게이션 바의 홈 버튼 클릭 처리
     */
    @Override
    public void onClickHome(boolean force) {
        // Unless forced, a home tap does nothing while MAIN_FRAGMENT has child back-stack entries;
        // otherwise the home fragment is rebuilt and the drawers close.
        FragmentManager fm = getSupportFragmentManager();
        // 메인에서의 홈버튼은 리로드처리하지 않는다.
        if (!force && fm.findFragmentByTag("MAIN_FRAGMENT") != null &&
                fm.findFragmentByTag("MAIN_FRAGMENT").getChildFragmentManager().getBackStackEntryCount() > 0)
            return;

        initMainFrag();
        closeAllDrawer();
    }

    /**
     * 자식 프래그먼트 추가 알림을 받는 리시버 등록
     */
    private void registerMainReceiver() {
        // Registers only once; a call while reciver is already set does nothing.
        if (reciver != null)
            return;

        IntentFilter filter = new IntentFilter();
        filter.addAction("i2l.app.BROADCAST_ADD_CHILDFRAGMENT");

        reciver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = Util.IsEmpty(intent.getAction());
                if (action.equals("i2l.app.BROADCAST_ADD_CHILDFRAGMENT")) {
                    Util.logTest("Call BROADCAST_ADD_CHILDFRAGMENT");
                    FragmentManager fm = getSupportFragmentManager();
                    // The replace was committed asynchronously, so running pending transactions
                    // makes findFragmentByTag return the new fragment and not the one it replaced.
                    fm.executePendingTransactions();

                    if (fm.findFragmentByTag("MAIN_FRAGMENT") != null) {
                        onMainStackChanged();
                        // Each replacement brings a new fragment with its own child manager, so
                        // the listener is added again on every broadcast.
                        fm.findFragmentByTag("MAIN_FRAGMENT").getChildFragmentManager()
                                .addOnBackStackChangedListener(childFragmentBackStackListener);
                    }
                }
            }
        };

        // Registered with the local manager, so only in-process broadcasts arrive;
        // unRegisterReciver in onDestroy removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(reciver, filter);
    }

    /**
     * Clearing the field lets a later registerMainReceiver call register again.
     */
    private void unRegisterReciver(){
        if (reciver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver( reciver );
            reciver = null;
        }
    }


}
