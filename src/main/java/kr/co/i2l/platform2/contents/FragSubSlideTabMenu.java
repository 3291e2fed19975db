/*
 * Shows a menu's sub-items as swipeable tabs, styled with the app's design colors. The Menu and
 * app id come from the arguments on first creation, or from saved state later. The pager adapter
 * is built lazily, only once the fragment is both resumed and visible to the user. onResume and
 * setUserVisibleHint share the same null check on the adapter field, so whichever runs last
 * creates it exactly once. onCreateView reattaches an adapter that already exists, and
 * refreshPreviousWebView relies on that adapter being present.
 */
package kr.co.i2l.platform2.contents;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import common.lib.utility.Util;
import common.lib.widget.SlidingTabLayout;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.common.ProjectUtil;
import kr.co.i2l.platform2.domain.app.App;
import kr.co.i2l.platform2.domain.app.Menu;
import kr.co.i2l.platform2.inherite.FragPageCommon;

public class FragSubSlideTabMenu extends Fragment {
    /**
     * Key shared by the arguments bundle from newInstance and the bundle written in
     * onSaveInstanceState, so both restore paths read the same entry.
     */
    public static final String MENU_INFO = "MENU_INFO";

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    /**
     * Stays null until the fragment is first resumed while visible, then is kept and reused for
     * later views.
     */
    private AdapterSubSlideTabMenu adapterSubSlideTabMenu;
    private Menu menu;
    private String appId;


    /**
     * Factory that packs the menu and app id into the arguments, which onCreateView needs on a
     * fresh start.
     */
    public static FragSubSlideTabMenu newInstance(Menu menu, String appId){

        FragSubSlideTabMenu fragment = new FragSubSlideTabMenu();
        Bundle bundle = new Bundle();
        bundle.putParcelable(MENU_INFO, menu);
        bundle.putString("appId", appId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Saved state wins over the arguments, and both hold the same two keys.
        if (savedInstanceState != null) {
            menu = savedInstanceState.getParcelable(MENU_INFO);
            appId = savedInstanceState.getString("appId");
        } else {
            // Requires the arguments set by newInstance; a fragment made another way has none to
            // read here.
            menu = getArguments().getParcelable(MENU_INFO);
            appId = getArguments().getString("appId");
        }

        View view = inflater.inflate(R.layout.frag_sub_tab_menu, container, false);

        viewPager = (ViewPager)view.findViewById(R.id.viewPager);
        tabLayout = view.findViewById(R.id.slidingTabs);

        // The app is looked up by the id restored above, so the id must be read before this line.
        App.Design design = BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign();

        int titleBgColor;
        int titleColor;
        // If either color conversion throws, both colors fall back together to the fixed pair, so
        // a bad text color also resets the background.
        try {
            titleBgColor = ProjectUtil.getNaviBgColorInt(getActivity(), design.getTitleBgColor());
            titleColor = ProjectUtil.getNaviTxtColorInt(getActivity(), design.getTitleColor());

        } catch (Exception e) {
            titleColor = Color.parseColor("#FFFFFF");
            titleBgColor = Color.parseColor("#F05B3D");
        }
        // The background color is reused for the dividers, and the text color for the selected
        // indicator.
        tabLayout.setSlideTabBackgroundColor(titleBgColor);
        tabLayout.setDividerColors(titleBgColor);
        tabLayout.setTextColor(titleColor);
        tabLayout.setSelectedIndicatorColors(titleColor);

        // A view made again for this kept fragment gets the adapter that already holds its pages,
        // as onResume and setUserVisibleHint build one only while none exists.
        if (adapterSubSlideTabMenu != null) {
            viewPager.setAdapter(adapterSubSlideTabMenu);
            tabLayout.setViewPager(viewPager);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Ignore visibility changes before the fragment is resumed
        if (isResumed() == false ){
            return;
        }

        // Covers the hint turning true after the fragment is already resumed, for example when
        // this page is swiped into view.
        if (isVisibleToUser && adapterSubSlideTabMenu == null) {
            adapterSubSlideTabMenu = new AdapterSubSlideTabMenu(getContext(), getChildFragmentManager(), menu);
            viewPager.setAdapter(adapterSubSlideTabMenu);
            tabLayout.setViewPager(viewPager);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Covers the hint already being true when the fragment resumes; together with
        // setUserVisibleHint this makes sure the adapter is built once, in whichever order the two
        // calls arrive.
        if (getUserVisibleHint() && adapterSubSlideTabMenu == null) {
            adapterSubSlideTabMenu = new AdapterSubSlideTabMenu(getContext(), getChildFragmentManager(), menu);
            viewPager.setAdapter(adapterSubSlideTabMenu);
            tabLayout.setViewPager(viewPager);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Util.log("onPause");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written back under the same keys so that onCreateView can read them on restore.
        outState.putParcelable(MENU_INFO, menu);
        outState.putString("appId", appId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Util.log("onDestroy(" + this.getId() + ")");
    }


    /**
     * Refreshes the web view of the selected tab if it is a FragPageCommon.
     */
    public void refreshPreviousWebView(){
        // Needs the adapter to exist, which means the fragment must already have been resumed
        // while visible; any page that is not a FragPageCommon is left untouched.
        Fragment frag = adapterSubSlideTabMenu.getFragment(viewPager.getCurrentItem());
        if(frag instanceof FragPageCommon){
            ((FragPageCommon)frag).refreshWebView();
        }
    }
}
