/*
 * Drives one tab's WebView page inside a fragment. The constructor attaches this class's own
 * WebView and Chrome clients and loads the start URL, passing it through
 * ProjectUtil.makeCustomerPageUrl when it does not contain the configured ApiDomain. Each later
 * navigation goes to the inherited CommonWebClient first, and only when that client does not
 * handle it does action decide whether to broadcast a login change, load a rewritten URL, or let
 * the WebView load it. Titles are stored and broadcast with the tab index. Pages that open a new
 * window get a throwaway WebView, which hands the URL either to SystemUtil.actionUrl or to a new
 * FragPage on the owning fragment's child back stack.
 */
package kr.co.i2l.platform2.controller;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.lib.utility.CommonDialog;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import kr.co.i2l.platform2.ConfigOption;
import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.common.ProjectUtil;
import kr.co.i2l.platform2.contents.FragPage;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;
import kr.co.i2l.platform2.inherite.WebViewCommon;

public class PageViewControllerMain extends WebViewCommon {
    /**
     * Fragment whose child FragmentManager receives the FragPage instances opened from new
     * windows; it is supplied by the caller and only read here.
     */
    private Fragment ownerFrag;
    /**
     * Last title reported by onReceivedTitle; null until the first title arrives, and never
     * cleared between pages.
     */
    private String pageTitle;
    /**
     * Tab this page belongs to, sent as ITEM_IDX and index in broadcasts; a negative value turns
     * off title broadcasts.
     */
    private int tabIndex;

    public PageViewControllerMain(FragmentActivity activity, Fragment ownerFrag, View view, String pageUrl, int tabIndex){
        super(activity, (ViewGroup) view);
        this.ownerFrag = ownerFrag;
        this.tabIndex = tabIndex;

        // If the WebViewCommon constructor left webView null, no clients are attached and nothing
        // is loaded, so getPageTitle keeps returning null.
        if(webView == null)
            return;

        if(progressBar != null){
            progressBar.setMax(100);
        }

        webView.setWebChromeClient(new PageChromeClient());
        webView.setWebViewClient(new PageViewControllerMain.PageWebViewClient());

        // setBottomControl always gets the original pageUrl, not the rewritten one, with true only
        // when the URL lacks ApiDomain.
        if(!Util.IsEmpty(pageUrl).contains(ConfigOption.getInstance(activity).ApiDomain)){
            String customerUrl = ProjectUtil.makeCustomerPageUrl(pageUrl);
            webView.loadUrl(customerUrl);
            setBottomControl(pageUrl, true);
        }else{
            webView.loadUrl(pageUrl);
            setBottomControl(pageUrl, false);
        }
    }

    public String getPageTitle(){
        return pageTitle;
    }

    private class PageWebViewClient extends CommonWebClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL; the base client gets the
            // first chance and action runs only when it declines.
            if(super.shouldOverrideUrlLoading(view, url))
                return true;
            else
                return action(view, url);

        }

        @SuppressLint("NewApi")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based callback takes the URL as a string so both overloads share the
            // same action logic.
            String url = request.getUrl().toString();

            if(super.shouldOverrideUrlLoading(view, request))
                return true;
            else
                return action(view, url);

        }

        /**
         * Handles a navigation the base client let through, returning true when it has dealt with
         * the URL itself and false to let the WebView load it unchanged.
         */
        private boolean action(WebView view, String strData){
            Util.logTest("!!! ACTION " + PageViewControllerMain.class.getName() + " action = " + strData + ", isStarted = " + isStarted);

            // Any URL containing the login or logout success redirect is never loaded; listeners
            // are told to refresh their login UI for this tab instead.
            if(strData.contains(ConfigOption.getInstance(activity).LoginSuccessRedirectUrl) || strData.contains(ConfigOption.getInstance(activity).LogoutSuccessRedirectUrl)){
                Intent intent = new Intent("i2l.app.BROADCAST_VALID_LOGIN_UI");
                // LOGIN_STATUS carries the negation of the stored login sync flag, so a stored
                // true is sent as false.
                intent.putExtra("LOGIN_STATUS", !(SharedPrefAppInfo.getInstance(activity).getLoginSync()));
                intent.putExtra("ITEM_IDX", tabIndex);

                LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
                return true;
            }

            // For a URL without ApiDomain the bottom control is set to true, and if
            // CUSTOMER_PAGE_DOMAIN is non-empty the rewritten URL is loaded in its place and the
            // original navigation is consumed; with an empty CUSTOMER_PAGE_DOMAIN the method falls
            // through and the WebView loads the original URL.
            if(!Util.IsEmpty(strData).contains(ConfigOption.getInstance(activity).ApiDomain)){
                setBottomControl(strData, true);

                if(!Util.IsEmpty(ConfigOption.CUSTOMER_PAGE_DOMAIN).equals("")) {
                    strData = ProjectUtil.makeCustomerPageUrl(strData);
                    webView.loadUrl(strData);
                    return true;
                }
            }else{
                setBottomControl(strData, false);
            }
            return false;

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    private class PageChromeClient extends CommonChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            pageTitle = title;
            Util.logTest("onReceivedTitle = " + tabIndex + ", " + pageTitle);

            // Only tabs with a non-negative index report their title to the navigation bar.
            if(tabIndex >= 0){
                Intent intent = new Intent("i2l.app.NAVI_TITLE_CHANGE");
                intent.putExtra("TITLE", title);
                intent.putExtra("index", tabIndex);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        }

        /**
         * Returning true tells the WebView a window was supplied; the transport in resultMsg must
         * be filled and the message sent before the new window receives its content.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView newWebView;

            // Dialog windows reuse the shared popupWebView and make its container visible; the
            // focused link's href is requested into a fresh message from the view's handler.
            if(isDialog) {
                Handler innerHandler = view.getHandler();
                Message innerMessage = innerHandler.obtainMessage();
                view.requestFocusNodeHref(innerMessage);
                popupViewGroup.setVisibility(View.VISIBLE);
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(popupWebView);
                resultMsg.sendToTarget();
            }else{
                // Non-dialog windows get a WebView that is never shown: its client intercepts the
                // first navigation, passes the URL on and destroys the view.
                newWebView = new WebView(activity);
                newWebView.setWebViewClient(new WebViewClient() {
                    private void blankAction(WebView view, String strData) {
                        Util.logTest(getClass().getName() + " blankAction action = " + strData);

                        // Downloads started in this view are handed to an ACTION_VIEW intent; when
                        // no app can take it, an alert shows the exception message instead of
                        // crashing.
                        view.setDownloadListener(new DownloadListener() {
                            @Override

                            public void onDownloadStart(String url, String userAgent,
                                                        String contentDisposition, String mimetype,
                                                        long contentLength) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                try {
                                    activity.startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                    CommonDialog.showAlert(activity, "실행할수없습니다", e.getMessage());
                                }
                            }
                        });

                        // Goes to SystemUtil.actionUrl when the URL lacks ApiDomain and either
                        // CUSTOMER_PAGE_DOMAIN is empty or the URL does not contain it; otherwise,
                        // for example for any URL holding ApiDomain, it opens as a new FragPage.
                        if(!Util.IsEmpty(strData).contains(ConfigOption.getInstance(activity).ApiDomain)
                                && (Util.IsEmpty(ConfigOption.CUSTOMER_PAGE_DOMAIN).equals("") || !Util.IsEmpty(strData).contains(ConfigOption.CUSTOMER_PAGE_DOMAIN))){
                            SystemUtil.actionUrl(view.getContext(), strData);
                            view.destroy();
                        }else{
                            // The new page is given the same tabIndex as this one.
                            FragPage frag = FragPage.newInstance(strData, tabIndex);
                            if(frag != null) {
                                // 프래그먼트 매니저로 부터 프래그먼트 트랜젝션을 받아옴
                                FragmentManager fm = ownerFrag.getChildFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();

                                // Tag and back-stack name both use the entry count before commit
                                // plus one; with two entries already on the stack, both become the
                                // FragPage class name followed by 3.
                                ft.add(R.id.webViewContainer, frag, frag.getClass().getName() + (fm.getBackStackEntryCount() + 1));
                                ft.addToBackStack(frag.getClass().getName() + (fm.getBackStackEntryCount() + 1));
                                // 트랜젝션 저장
                                ft.commitAllowingStateLoss();
                                // The commit is only scheduled, so listeners told about the stack
                                // change may still see the old entry count.
                                LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("i2l.app.BROADCAST_CHANGE_FRAGMENT_STACK"));
                            }

                            // The carrier WebView served only as a target for the window request,
                            // so it is cleared and destroyed once the URL is passed on.
                            view.clearHistory();
                            view.removeAllViews();
                            view.destroy();
                        }
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // Both overloads consume every navigation, so this WebView never loads a
                        // page itself.
                        blankAction(view, request.getUrl().toString());
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        blankAction(view, url);
                        return true;
                    }
                });

                // Hands the carrier WebView back through the transport so the page's window
                // request is completed.
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
            }

            return true;
        }
    }
}
