/*
 * Hosts a WebView inside a host layout and adds a pull-to-refresh gesture, an animated
 * back/forward/home bar, and a popup WebView for script-opened windows. The constructor looks up
 * the views, applies one shared settings routine, and builds the popup. CommonWebClient and
 * CommonChromeClient share the outer fields: the progress bar, the nav buttons and the
 * clearHistory flag. setBottomControl sets clearHistory, and the next onPageStarted clears the
 * WebView history. onPageStarted also enables or dims the nav buttons from the WebView's canGoBack
 * and canGoForward state. URLs that are not web pages are routed to other apps, with app-store
 * fallbacks when no app can handle them.
 */
package kr.co.i2l.platform2.inherite;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import common.lib.http.CookieHelper;
import common.lib.utility.CommonDialog;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;
import common.lib.widget.WebViewCustom;

import java.net.URISyntaxException;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.widget.UploadSelectDialog;

public abstract class WebViewCommon {

    protected FragmentActivity activity;
    public ViewGroup parentView;
    protected WebViewCustom webView;
    public ViewGroup popupViewGroup;
    public WebView popupWebView;
    protected ProgressBar progressBar;

    /**
     * One FastOutSlowIn interpolator is shared by the hide and show animations, so both curves
     * match.
     */
    private final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();
    /**
     * One-shot request read by CommonWebClient.onPageStarted, which wipes the WebView history and
     * then resets the flag. The first page loaded after the request becomes the start of the back
     * stack.
     */
    protected boolean clearHistory;

    /**
     * These stay null until setBottomControl runs, so onPageStarted checks them for null before
     * touching them.
     */
    protected ImageView btnPrevious;
    protected ImageView btnForward;

    private SwipeRefreshLayout swipeRefreshWidget;

    protected WebViewCommon(FragmentActivity activity, ViewGroup parentView) {

        this.activity = activity;
        this.parentView = parentView;

        // All three lookups happen before custom_webview_control is inflated, so they search only
        // the layout the caller already built. Any of them may be null.
        swipeRefreshWidget = (SwipeRefreshLayout) parentView.findViewById(R.id.swipe_refresh_widget);
        webView = (WebViewCustom) parentView.findViewById(R.id.webView);
        progressBar = (ProgressBar) parentView.findViewById(R.id.progressBar);

        // The control bar is inflated before the webView null check, so the host layout gets the
        // bar even when it has no WebView.
        View.inflate(activity, R.layout.custom_webview_control, parentView);

        // With no WebView there is nothing to configure. The refresh gesture, the settings and the
        // popup are all skipped, and popupViewGroup stays null.
        if (webView == null) return;

        if (swipeRefreshWidget != null) {
            swipeRefreshWidget.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The cache is cleared first so the reload fetches fresh content instead of
                    // cached content.
                    webView.clearCache(true);
                    webView.loadUrl("about:blank");
                    webView.reload();
                    webView.loadUrl(webView.getUrl());

                    // Resetting the spinner is posted to the view's queue, so it runs after this
                    // refresh callback has returned.
                    swipeRefreshWidget.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshWidget.setRefreshing(false);
                        }
                    });
                }
            });

            swipeRefreshWidget.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // The gesture is enabled only when the page is scrolled to the top. Further
                    // down the page, a downward drag scrolls the page instead of starting a
                    // refresh.
                    if (webView.getScrollY() == 0)
                        swipeRefreshWidget.setEnabled(true);
                    else
                        swipeRefreshWidget.setEnabled(false);
                }
            });
        }

        // The main WebView gets the shared settings, but the constructor attaches no WebViewClient
        // or WebChromeClient to it.
        setWebViewSetting(webView);

        createPopupWebView();
    }

    /**
     * Used for both the main and the popup WebView, so any setting changed here affects both.
     * Multiple-window support and letting scripts open windows are what let pages open windows,
     * which the popup's WebChromeClient closes through onCloseWindow. Returns the same instance it
     * was given.
     */
    private WebView setWebViewSetting(WebView webView) {
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // Appends an app marker, the device API level and the app's version code to the default
        // agent. For example, API 30 and version code 12 give "...; deviceVersion=30; av=12".
        String customUserAgent = webView.getSettings().getUserAgentString() + "; IdeaToLife/2.0; deviceVersion=" + Build.VERSION.SDK_INT + "; av=" + SystemUtil.getPackageVersionCode(this.activity);
        webView.getSettings().setUserAgentString(customUserAgent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // On Lollipop and later, CookieManager is configured directly, and third-party cookies
            // are allowed per WebView.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } else
            CookieSyncManager.createInstance(this.activity);

        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not saved here. The URL is handed to whatever app handles
                // ACTION_VIEW, and an alert is shown if there is none.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                try {
                    activity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    CommonDialog.showAlert(activity, "실행할수없습니다", e.getMessage());
                }
            }
        });

        return webView;
    }

    protected void createPopupWebView() {
        // With attachToRoot set to true, inflate returns parentView itself, so the lookups below
        // search the whole parent layout. Each call adds a fresh popup container to parentView.
        View convertView = LayoutInflater.from(activity).inflate(R.layout.popup_webview, parentView, true);

        popupViewGroup = (ViewGroup) convertView.findViewById(R.id.popupWebViewContainer);
        popupWebView = (WebView) convertView.findViewById(R.id.popupWebView);

        setWebViewSetting(popupWebView);

        // The popup gets CommonWebClient, so its links use the same scheme routing and history
        // handling as the main page.
        popupWebView.setWebViewClient(new CommonWebClient());
        popupWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                // The container is removed before the WebView is destroyed. createPopupWebView
                // then builds a new container, so popupWebView never points at a destroyed
                // instance.
                parentView.removeView(popupViewGroup);
                window.destroy();

                // 반드시 다시 생성한다
                createPopupWebView();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Script alerts are shown as app dialogs that receive the JsResult. Returning true
                // tells the WebView the dialog is handled here.
                CommonDialog.showAlert(view.getContext(), view.getContext().getResources().getString(R.string.app_name), message, result);
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                CommonDialog.showConfirmAlert(view.getContext(), view.getContext().getResources().getString(R.string.app_name), message, result);
                return true;
            }
        });
    }

    /**
     * Returns true only when a visible popup was closed, so the caller can fall back to its own
     * back handling when this returns false. It also returns false when popupViewGroup is null,
     * which happens when the constructor found no WebView.
     */
    public boolean onBackPressed() {
        Util.logTest("onBackPressed = " + (popupViewGroup != null ? popupViewGroup.getVisibility() : null));
        if (popupViewGroup != null && popupViewGroup.getVisibility() == View.VISIBLE) {
            // 하위에 팝업이 있으면 백키 누르면 닫는다

            Util.logTest("popupView backpress");

            // Teardown order is: detach, clear, destroy, then recreate. This matches
            // onCloseWindow, so the back key leaves the same state as a script closing the window.
            parentView.removeView(popupViewGroup);

            popupWebView.clearHistory();
            popupWebView.removeAllViews();

            popupWebView.destroy();

            // 반드시 다시 생성해야 한다
            createPopupWebView();

            return true;
        }

        return false;
    }

    /**
     * Custom URL schemes used by external payment apps, plus the package names that
     * handleNotFoundPaymentScheme sends to the store.
     */
    public class PaymentScheme {
        /**
         * ISP/안심클릭 등 외부앱 결제 scheme
         */
        public static final String ISP = "ispmobile";
        public static final String BANKPAY = "kftc-bankpay";
        public static final String MOBIPAY = "cloudpay";

        public static final String HYUNDAI_APPCARD = "hdcardappcardansimclick";
        public static final String LOTTE_APPCARD = "lotteappcard";
        public static final String NH_APPCARD = "nhappcardansimclick";
        public static final String SAMSUNG_APPCARD = "mpocket.online.ansimclick";
        public static final String KB_APPCARD = "kb-acp";

        public static final String PACKAGE_ISP = "kvp.jjy.MispAndroid320"; // ISP 패키지명
        public static final String PACKAGE_BANKPAY = "com.kftc.bankpay.android"; // KFTC 패키지명

    }

    /**
     * Called when an intent URL's target app is missing. Only the ISP and BANKPAY schemes have a
     * store fallback, and the match ignores case. Any other scheme, including null, returns false
     * and lets the caller try the intent's package instead.
     */
    protected boolean handleNotFoundPaymentScheme(String scheme, View view) {
        //PG 관련 신용카드 관련 Start
        if (PaymentScheme.ISP.equalsIgnoreCase(scheme)) {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + PaymentScheme.PACKAGE_ISP)));
            return true;
        } else if (PaymentScheme.BANKPAY.equalsIgnoreCase(scheme)) {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + PaymentScheme.PACKAGE_BANKPAY)));
            return true;
        }
        //PG 관련 신용카드 관련 End
        return false;
    }

    /**
     * With bvisble false, the bar is set to GONE and scroll tracking is detached. With true, GONE
     * is the only state that means "not set up yet". The hide animation leaves the bar INVISIBLE,
     * so later calls after it has been shown once return early. The bar's listeners then keep the
     * url from the first call.
     */
    public void setBottomControl(String url, boolean bvisble) {
        if (bvisble == false) {
            // 컨트롤을 가린다
            webView.setOnWebViewScrollChangedListener(null);
            parentView.findViewById(R.id.layoutWebController).setVisibility(View.GONE);
            return;
        } else {
            // 이미 세팅이 되어있으면 처리하지 않는다
            Util.logTest("---setBottomControl---" + parentView.findViewById(R.id.layoutWebController).getVisibility());
            if (parentView.findViewById(R.id.layoutWebController).getVisibility() == View.VISIBLE ||
                    parentView.findViewById(R.id.layoutWebController).getVisibility() == View.INVISIBLE)
                return;
        }

        // Requesting a history clear makes the next page the start of the back stack, so the back
        // button starts disabled.
        clearHistory = true;

        final ViewGroup layoutWebController = (ViewGroup) parentView.findViewById(R.id.layoutWebController);
        layoutWebController.setVisibility(View.VISIBLE);

        btnPrevious = (ImageView) parentView.findViewById(R.id.btnPrevious);
        btnForward = (ImageView) parentView.findViewById(R.id.btnForward);
        ImageView btnHome = (ImageView) parentView.findViewById(R.id.btnHome);
        ImageView btnClose = (ImageView) parentView.findViewById(R.id.btnClose);

        btnPrevious.setOnClickListener(btnBackClickListener);
        btnForward.setOnClickListener(btnForwardClickListener);
        btnHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Util.logTest("btnHome click!");

                // The home button reloads the url captured here and clears history again, so going
                // home cannot be undone with back.
                webView.loadUrl(url);
                clearHistory = true;
            }
        });
        btnClose.setVisibility(View.GONE);

        // Scrolling down slides the bar out of view, and scrolling up brings it back.
        webView.setOnWebViewScrollChangedListener(new WebViewCustom.onWebViewScrollChangedListener() {
            @Override
            public void onScrollDown() {
                hideView(layoutWebController);
            }

            @Override
            public void onScrollUp() {
                showView(layoutWebController);
            }
        });

        // The bar was already set to VISIBLE above, so this call only repeats that state.
        layoutWebController.setVisibility(View.VISIBLE);
    }

    /**
     * These listeners are also attached and detached by onPageStarted. The canGoBack and
     * canGoForward checks cover clicks that arrive before that refresh.
     */
    protected View.OnClickListener btnBackClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            Util.logTest("btnBackClickListener");

            if (webView.canGoBack()) {
                webView.goBack();
            }
        }
    };

    protected View.OnClickListener btnForwardClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            Util.logTest("btnForwardClickListener");

            if (webView.canGoForward()) {
                webView.goForward();
            }
        }
    };

    /**
     * Slides the view down by its height plus its vertical padding. For example, a height of 120
     * with 8 of top and 8 of bottom padding slides it 136 pixels. It becomes INVISIBLE at the end
     * of the animation, and an INVISIBLE view is left as it is.
     */
    private void hideView(final ViewGroup view) {
        if (view.getVisibility() == View.INVISIBLE) return;

        int bottomMargin = view.getHeight() + view.getPaddingTop() + view.getPaddingBottom();

        ViewPropertyAnimator animator = view.animate().translationY(bottomMargin).setInterpolator(INTERPOLATOR).setDuration(200);
        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
            }

            // A cancelled hide, for example one cut off by a new animation, runs showView. That
            // does nothing while the view is still VISIBLE, which it is until a hide finishes.
            @Override
            public void onAnimationCancel(Animator animation) {
                showView(view);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animator.start();
    }

    /**
     * Slides the view back to its resting position. It is made VISIBLE as the animation starts, so
     * it is drawn while it slides in, and a view that is already VISIBLE is left as it is.
     */
    private void showView(final ViewGroup view) {
        if (view.getVisibility() == View.VISIBLE) return;

        ViewPropertyAnimator animator = view.animate().translationY(0).setInterpolator(INTERPOLATOR).setDuration(200);
        animator.setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled show runs hideView, which mirrors the hide path.
                hideView(view);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animator.start();
    }


    public class CommonChromeClient extends WebChromeClient {
        protected CommonChromeClient() {
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            CommonDialog.showAlert(view.getContext(), view.getContext().getResources().getString(R.string.app_name), message, result);
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            CommonDialog.showConfirmAlert(view.getContext(), view.getContext().getResources().getString(R.string.app_name), message, result);
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Every file chooser request goes to the upload dialog, which receives the callback so
            // it can deliver the chosen URIs. Returning true tells the WebView that the request is
            // being handled.
            UploadSelectDialog dialog = UploadSelectDialog.getInstance(UploadSelectDialog.UPLOAD_TYPE.ALL);
            dialog.setValueCallbackLollipop(filePathCallback);
            dialog.show(activity.getSupportFragmentManager(), UploadSelectDialog.class.getName());
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, final int newProgress) {
            // Progress runs from 0 to 100. For example, 35 makes a GONE bar visible and fills 35
            // percent of it, and 100 hides it again.
            if (progressBar == null) return;

            if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }

            progressBar.setProgress(newProgress);

            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    public class CommonWebClient extends WebViewClient {

        /**
         * True from onPageStarted until onPageFinished, and exposed to subclasses.
         */
        protected boolean isStarted = false;

        protected CommonWebClient() {
        }

        /**
         * Returns true when the WebView should not load the URL itself. http, https and javascript
         * URLs return false so the WebView loads them. tel, mailto and market URLs are handed to
         * other apps. Any other URL is parsed as an intent URI, and its data URI is opened with
         * ACTION_VIEW. Every path except the web path returns true, even after a failure, so
         * unknown schemes are never loaded as pages.
         */
        private boolean action(WebView view, String url) {
            if (url.startsWith("tel:")) {
                SystemUtil.actionDial(view.getContext(), url);

                return true;
            }

            if (url.startsWith("mailto:")) {
                view.getContext().startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));

                return true;
            }

            if (url.startsWith("market://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                view.getContext().startActivity(intent);

                return true;
            }

            if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) {
                return false;
            }

            // Declared outside the try block so the ActivityNotFoundException handler can see
            // whether parsing succeeded before the launch failed.
            Intent intent = null;
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                Uri uri = Uri.parse(intent.getDataString());
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));

                return true;
            } catch (URISyntaxException ex) {
                CommonDialog.showAlert(view.getContext(), "실행할수없습니다", ex.getMessage());
                return true;
            } catch (ActivityNotFoundException e) {
                // Fallback order is: the known payment-app store page first, then the store page
                // for the intent's own package, then an alert.
                if (intent != null) {
                    if (handleNotFoundPaymentScheme(intent.getScheme(), view)) return true;

                    // 마켓 이동
                    if (intent.getPackage() != null) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + intent.getPackage())));

                        return true;
                    }
                }

                CommonDialog.showAlert(view.getContext(), "실행할수없습니다", e.getMessage());

            } catch (Exception e) {
                CommonDialog.showAlert(view.getContext(), "실행할수없습니다", e.getMessage());
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Set before the history check so subclasses see the page as loading for the rest of
            // this callback.
            isStarted = true;

            Util.logTest("onPageStarted(" + view.getId() + ") url = " + url + " ,clearHistory = " + clearHistory);

            // The flag is reset before clearing, so only one page start consumes each request.
            if (clearHistory) {
                clearHistory = false;
                view.clearHistory();
            }

            // 뒤로가기/앞으로가기 상태 표시
            if (btnPrevious != null) {
                if (view.canGoBack()) {
                    btnPrevious.setEnabled(true);
                    // JELLY_BEAN and older use the int overload of setAlpha, on a 0 to 255 scale.
                    // Newer versions use the float view alpha, from 0 to 1.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        btnPrevious.setAlpha(255);
                    } else {
                        btnPrevious.setAlpha(1.0f);
                    }
                    btnPrevious.setOnClickListener(btnBackClickListener);
                } else {
                    btnPrevious.setEnabled(false);
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        btnPrevious.setAlpha(20);
                    } else {
                        btnPrevious.setAlpha(0.2f);
                    }
                    // Removing the listener as well as disabling the button means a click has no
                    // effect while there is no history to go back to.
                    btnPrevious.setOnClickListener(null);
                }
            }
            if (btnForward != null) {
                if (view.canGoForward()) {
                    btnForward.setEnabled(true);
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        btnForward.setAlpha(255);
                    } else {
                        btnForward.setAlpha(1.0f);
                    }
                    btnForward.setOnClickListener(btnForwardClickListener);
                } else {
                    btnForward.setEnabled(false);
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        btnForward.setAlpha(20);
                    } else {
                        btnForward.setAlpha(0.2f);
                    }
                    btnForward.setOnClickListener(null);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both overloads delegate to action, so older and newer WebView callbacks route URLs
            // the same way.
            return action(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return action(view, request.getUrl().toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            isStarted = false;

            Util.logTest("onPageFinished(" + view.getId() + ") url = " + url + " ,clearHistory = " + clearHistory);

            // Cookies are written to storage when each page finishes. Lollipop and later use
            // flush, and older versions use the sync manager that the settings routine created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                CookieManager.getInstance().flush();
            else
                CookieSyncManager.getInstance().sync();

            // The cookies for the finished URL are read only to be logged.
            String cookies = CookieHelper.getCookieString(url);
            Util.log("WebViewCommon onPageFinished cookie = " + cookies);
        }
    }
}
