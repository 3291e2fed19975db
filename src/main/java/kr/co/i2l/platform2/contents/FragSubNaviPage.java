/*
 * Web page fragment for sub-navigation screens. The URL is restored in onCreateView, a
 * PageViewControllerSub takes the WebView layout, and back presses go first to that controller and
 * then to BackPressImpl. While it shows the NFC attendance management URL, it asks the host
 * activity to enable NFC on resume and disable it on pause, but only if the activity implements
 * OnNFCListener. It also reports itself as the last fragment and exposes its URL.
 */
package kr.co.i2l.platform2.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import common.lib.utility.Util;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.api.APIConnector;
import kr.co.i2l.platform2.controller.BackPressImpl;
import kr.co.i2l.platform2.controller.PageViewControllerSub;
import kr.co.i2l.platform2.inherite.FragPageCommon;
import kr.co.i2l.platform2.listener.OnBackPressListener;
import kr.co.i2l.platform2.listener.OnLastFragmentListener;
import kr.co.i2l.platform2.listener.OnNFCListener;
import kr.co.i2l.platform2.listener.OnTitleListener;

public class FragSubNaviPage extends FragPageCommon implements OnBackPressListener, OnTitleListener, OnLastFragmentListener {

    private String url;
    private PageViewControllerSub pageViewController;

    public static FragSubNaviPage newInstance(String url) {
        FragSubNaviPage fragPage = new FragSubNaviPage();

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

        // Saved state is preferred over the arguments; both store the URL under the same key.
        if (savedInstanceState != null) {
            url = savedInstanceState.getString("URL");
        }
        else {
            Bundle bundle = getArguments();
            url = bundle.getString("URL");
        }

        View view = inflater.inflate(R.layout.custom_webview, container, false);
        webView = view.findViewById(R.id.webView);

        // The controller gets this fragment, the inflated view and the URL. webView, inherited
        // from FragPageCommon, is set just before.
        pageViewController = new PageViewControllerSub(getActivity(), this, view, url);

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

        //근태 관리 Fragment일 경우 Initial Tag Read
        if (url.equals(APIConnector.getInstance(getContext()).getNfcAttendanceManageUrl()) &&
                getActivity() instanceof OnNFCListener) {
            ((OnNFCListener) getActivity()).onNFCEnable();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //근태 관리 Fragment일 경우 NFC 비활성화
        if (url.equals(APIConnector.getInstance(getContext()).getNfcAttendanceManageUrl()) &&
                getActivity() instanceof OnNFCListener) {
            ((OnNFCListener) getActivity()).onNFCDisable();
        }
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
        // A true result means the controller handled the press; otherwise BackPressImpl's result
        // is returned.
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

    /**
     * Returns the URL restored in onCreateView, so it is null before the view has been created.
     */
    public String getUrl() {
        return url;
    }

    @Override
    public Fragment getLastFragment() {
        return this;
    }
}
