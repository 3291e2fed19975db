/*
 * Web page fragment for slide tabs that restores its URL, inflates a WebView layout and passes the
 * view and URL to a PageViewControllerSlide. Back presses go to that controller first and fall
 * through to BackPressImpl, and the title comes from the controller. Unlike the main page, it
 * keeps no tab index and does not hand itself to the controller. The controller is created in
 * onCreateView, so back handling and getTitle need the view to exist.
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
import kr.co.i2l.platform2.controller.PageViewControllerSlide;
import kr.co.i2l.platform2.inherite.FragPageCommon;
import kr.co.i2l.platform2.listener.OnBackPressListener;
import kr.co.i2l.platform2.listener.OnTitleListener;

public class FragSlideTabPage extends FragPageCommon implements OnBackPressListener, OnTitleListener {

    private String url;
    private PageViewControllerSlide slidePageViewController;

    public static FragSlideTabPage newInstance(String url) {
        FragSlideTabPage fragPage = new FragSlideTabPage();

        Bundle bundle = new Bundle();
        bundle.putString("URL", url);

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

        // Saved state takes priority over the factory arguments, and both use the URL key.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("URL");
        }
        else {
            Bundle bundle = getArguments();
            url = bundle.getString("URL");
        }

        View view = inflater.inflate(R.layout.custom_webview, container, false);
        // webView is inherited from FragPageCommon and is set before the controller is created
        // from the same view.
        webView = view.findViewById(R.id.webView);

        slidePageViewController = new PageViewControllerSlide(getActivity(), view, url);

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
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        Util.logTest("onBackPressed");

        // A true result means the controller handled the press. Otherwise BackPressImpl's result
        // decides whether the press is consumed.
        if (slidePageViewController.onBackPressed() == true) {
            return true;
        }

        BackPressImpl backPressImpl = new BackPressImpl(this);
        return backPressImpl.onBackPressed();
    }

    @Override
    public String getTitle() {
        return slidePageViewController.getPageTitle();
    }

}
