/*
 * Web page fragment that restores its URL and tab index, inflates a WebView layout and hands the
 * view to a PageViewControllerMain, which takes over the page from there. Back presses go first to
 * that controller and fall through to BackPressImpl, and the title is read from it. The controller
 * exists only after onCreateView, so onBackPressed and getTitle depend on the view having been
 * created.
 */
package kr.co.i2l.platform2.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import common.lib.utility.Util;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.controller.BackPressImpl;
import kr.co.i2l.platform2.controller.PageViewControllerMain;
import kr.co.i2l.platform2.inherite.FragPageCommon;
import kr.co.i2l.platform2.listener.OnBackPressListener;
import kr.co.i2l.platform2.listener.OnTitleListener;

public class FragPage extends FragPageCommon implements OnBackPressListener, OnTitleListener {

    private String url;
    /**
     * Tab position passed to the controller. It is -1 when the one-argument factory is used or the
     * key is missing.
     */
    private int tabIndex;
    private PageViewControllerMain pageViewController;

    public static FragPage newInstance(String url) {
        return newInstance(url, -1);
    }

    public static FragPage newInstance(String url, int tabIndex) {
        FragPage fragPage = new FragPage();

        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        bundle.putInt("ITEM_IDX", tabIndex);

        fragPage.setArguments(bundle);
        return fragPage;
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

        // Arguments are read here rather than in onCreate. Saved state is preferred, and both
        // sources use the keys written by the factory and by onSaveInstanceState.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("URL");
            tabIndex = savedInstanceState.getInt("ITEM_IDX", -1);
        }
        else {
            Bundle bundle = getArguments();
            url = bundle.getString("URL");
            tabIndex = bundle.getInt("ITEM_IDX", -1);
        }

        View view = inflater.inflate(R.layout.custom_webview, container, false);
        // webView is the field inherited from FragPageCommon; it is filled before the controller
        // is built.
        webView = view.findViewById(R.id.webView);

        // The controller gets this fragment and the tab index along with the inflated view and the
        // URL.
        pageViewController = new PageViewControllerMain(getActivity(), this, view, url, tabIndex);

        return view;
    }

    /** Fragment는 setUserVisibleHint 가 OnCreateView 보다 먼저 실행됨 */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        if (!isResumed()) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Util.log("onActivityCreated");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("URL", url);
        outState.putInt("ITEM_IDX", tabIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        Util.logTest("onBackPressed");

        // When the controller returns true, the press is handled and nothing else runs. Otherwise
        // BackPressImpl decides, and its result tells the caller whether the press was consumed.
        if (pageViewController.onBackPressed() == true) {
            return true;
        }

        BackPressImpl backPressImpl = new BackPressImpl(this);
        return backPressImpl.onBackPressed();
    }

    @Override
    public String getTitle() {
        return pageViewController.getPageTitle();
    }

}
