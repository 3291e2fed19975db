/*
 * Drives the main screen and the sub-page screen under Robolectric, and plays the web page's side
 * by calling the WebView's WebViewClient, WebChromeClient, DownloadListener and I2LInterface
 * object directly. It then checks what the app does in answer: child fragments pushed or popped,
 * dialogs shown, activities started, results returned. Each test makes its own AppRun, launches a
 * screen from it and keeps it in the run field, so that stopServer stops it after the test even
 * when an assertion fails. Between an action and its check, the tests call run.settle() or
 * run.follow(). Started intents are read from run.outside only after follow().
 */
package kr.co.i2l.platform2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import kr.co.i2l.platform2.activity.ActNewPage;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;
import kr.co.i2l.platform2.inherite.FragPageCommon;
import kr.co.i2l.platform2.widget.UploadSelectDialog;

/**
 * J6 web pages, J7 a page's file input and J8 the sub-page screen, from ActMain against the
 * stand-in server. The page's part is played through the WebView's clients and its I2LInterface.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * The app's own site: pages under it load in place in the WebView, and postLogin sends its
     * form to this host.
     */
    private static final String HOME = "http://demo.appserver.example";
    /**
     * A site outside HOME. Loading it in place shows the web controller bar; opening it as a new
     * window starts an outside activity instead of a child page.
     */
    private static final String OUT = "https://www.example.org/";

    /**
     * Set by each test before it launches a screen. It stays null only if a test fails before
     * that, which stopServer checks.
     */
    private AppRun run;

    @After
    public void stopServer() {
        if (run != null)
            run.stop();
    }

    /**
     * The page fragment tagged MAIN_FRAGMENT. subPageKeepsItsChildPageWhenRecreated also calls it
     * on ActNewPage, so that screen's page is found by the same tag.
     */
    private static Fragment mainPage(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("MAIN_FRAGMENT");
    }

    /** An installed app whose activity answers the action on the scheme. */
    private static void installed(String pkg, String action, String scheme) throws Exception {
        // Registers an activity named pkg + ".Main" with Robolectric's package manager. Its filter
        // has the action, the DEFAULT category and the scheme; implicit startActivity intents only
        // match filters that carry DEFAULT.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void linksLoadInPlaceOrOpenTheirApps() throws Exception {
        // as on a device: starting what no app answers throws
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only the dial, mail and store apps exist at first, so no app answers the scanner scheme
        // until it is installed further down.
        installed("com.example.dialer", Intent.ACTION_DIAL, "tel");
        installed("com.example.mail", Intent.ACTION_SENDTO, "mailto");
        installed("com.example.store", Intent.ACTION_VIEW, "market");
        run = new AppRun();
        Activity screen = run.launch();
        WebView web = LaunchTest.mainWebView(screen);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An intent: URL naming a scheme and a package that are both unanswered at this point.
        String scan = "intent://scan/#Intent;scheme=scanner;package=com.example.scanner;end";

        // false means the WebView loads this HOME page itself.
        assertFalse(client.shouldOverrideUrlLoading(web, HOME + "/page/greeting"));
        // true means the app handled each link by starting an outside activity. For scan, the
        // expected set below shows that, with no scanner app, a market details page for the
        // package in the URL was opened instead.
        for (String link : new String[]{"tel:0212345678", "mailto:help@example.org", "market://details?id=com.example.app", scan})
            assertTrue(client.shouldOverrideUrlLoading(web, link));
        installed("com.example.scanner", Intent.ACTION_VIEW, "scanner");
        assertTrue(client.shouldOverrideUrlLoading(web, scan));
        run.follow();

        List<String> opened = new ArrayList<>();
        for (Intent intent : run.outside)
            opened.add(intent.getAction() + " " + intent.getDataString());
        // Five starts: four from the loop (scan giving the store page) and one from the second
        // scan.
        assertEquals(5, opened.size());
        // Compared as sets, so the order in which the links were started does not matter.
        assertEquals(new HashSet<>(Arrays.asList(Intent.ACTION_DIAL + " tel:0212345678", Intent.ACTION_SENDTO + " mailto:help@example.org",
                Intent.ACTION_VIEW + " market://details?id=com.example.app", Intent.ACTION_VIEW + " market://details?id=com.example.scanner",
                Intent.ACTION_VIEW + " scanner://scan/")), new HashSet<>(opened));
    }

    /** Plays window.open: the chrome client makes the window, whose client then gets its first URL. */
    private static void openWindow(WebView web, String url) {
        // onCreateWindow is expected to put the new WebView into this transport, which travels in
        // msg.obj; getWebView() then reads the window back.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // true tells the WebView that the app made the window. The flags say the window is not a
        // dialog and was opened by a user gesture.
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg));
        WebView window = transport.getWebView();
        // The new window's own client receives its first URL; true means the URL was not loaded in
        // place by the WebView.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, url));
    }

    @Test
    public void newWindowsAreChildPagesThatBackOrPopNavigationClose() {
        run = new AppRun();
        Activity screen = run.launch();
        FragmentManager children = mainPage(screen).getChildFragmentManager();
        WebView web = LaunchTest.mainWebView(screen);

        openWindow(web, HOME + "/board/free/view/1");
        run.settle();
        // A HOME URL in a new window becomes one back-stack entry in the main page's child
        // fragments, and the back button appears.
        assertEquals(1, children.getBackStackEntryCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.actionBarBack).getVisibility());
        // Back pops the child page rather than leaving the screen.
        screen.onBackPressed();
        run.settle();
        assertEquals(0, children.getBackStackEntryCount());

        openWindow(web, HOME + "/board/free/write");
        run.settle();
        // The only child fragment is the window's page, and its WebView has loaded the window's
        // URL.
        WebView childWeb = children.getFragments().get(0).getView().findViewById(R.id.webView);
        assertEquals(HOME + "/board/free/write", shadowOf(childWeb).getLastLoadedUrl());
        ((FragPageCommon.PageViewInterface) shadowOf(childWeb).getJavascriptInterface("I2LInterface")).NativePopNavigatipon(true);
        run.settle();
        assertEquals(0, children.getBackStackEntryCount());
        assertEquals("javascript:window.location.reload( true )", shadowOf(web).getLastLoadedUrl());

        // An outside URL in a new window pushes no child page. It starts an outside activity with
        // that URL instead.
        openWindow(web, OUT);
        run.follow();
        assertEquals(0, children.getBackStackEntryCount());
        assertEquals(OUT, run.outside.get(0).getDataString());
    }

    @Test
    public void downloadNoAppCanViewLeavesThePageOpen() {
        // as on a device: starting what no app answers throws
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        run = new AppRun();
        Activity screen = run.launch();
        WebView web = LaunchTest.mainWebView(screen);

        // A text/plain download while Robolectric checks activities, so no app can view it. The
        // app must show a dialog and keep the screen open rather than finishing.
        shadowOf(web).getDownloadListener().onDownloadStart(HOME + "/media/guide.txt", "", "attachment", "text/plain", 0);
        run.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void outsidePageShowsBarWhoseButtonsWork() {
        run = new AppRun();
        Activity screen = run.launch();
        WebView web = LaunchTest.mainWebView(screen);
        WebViewClient client = shadowOf(web).getWebViewClient();
        View bar = mainPage(screen).getView().findViewById(R.id.layoutWebController);
        String next = OUT + "next";

        // The bar stays hidden while the page is on HOME.
        assertEquals(View.GONE, bar.getVisibility());
        // An outside URL still loads in place (false), but the bar appears.
        assertFalse(client.shouldOverrideUrlLoading(web, OUT));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // the WebView's part: it starts the outside page (the bar clears the history before it), then another
        client.onPageStarted(web, OUT, null);
        // Robolectric keeps no history of its own, so the two entries are pushed by hand to give
        // the bar's buttons something to move through.
        shadowOf(web).pushEntryToHistory(OUT);
        shadowOf(web).pushEntryToHistory(next);
        client.onPageStarted(web, next, null);

        // Each check after a click reads getUrl(), so these steps show forward landing on next,
        // previous on OUT, and forward on next again.
        bar.findViewById(R.id.btnForward).performClick();
        assertEquals(next, web.getUrl());
        bar.findViewById(R.id.btnPrevious).performClick();
        assertEquals(OUT, web.getUrl());
        client.onPageStarted(web, OUT, null);
        bar.findViewById(R.id.btnForward).performClick();
        assertEquals(next, web.getUrl());
        // Home loads OUT, the outside page the bar opened with, not HOME.
        bar.findViewById(R.id.btnHome).performClick();
        assertEquals(OUT, shadowOf(web).getLastLoadedUrl());

        // Returning to a HOME page hides the bar again.
        assertFalse(client.shouldOverrideUrlLoading(web, HOME + "/page/greeting"));
        assertEquals(View.GONE, bar.getVisibility());
    }

    private void answer(String message, int button) {
        // The cast requires an androidx AlertDialog, and the check requires that exactly this
        // message is shown. After the button press and a settle, the dialog must be closed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        run.settle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void jsAlertAndConfirmAnswerThePage() {
        run = new AppRun();
        Activity screen = run.launch();
        WebView web = LaunchTest.mainWebView(screen);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // the page's results: a confirmed one reaches the receiver, Robolectric marks a cancelled one
        List<JsResult> confirmed = new ArrayList<>();
        // Each result's receiver adds it to confirmed only when the app confirms it. The list
        // therefore holds the confirmed results in the order they were answered.
        JsResult alert = new JsResult(confirmed::add), no = new JsResult(confirmed::add), yes = new JsResult(confirmed::add);

        // true means the app shows its own dialog instead of the WebView's.
        assertTrue(chrome.onJsAlert(web, HOME, "Saved", alert));
        answer("Saved", DialogInterface.BUTTON_POSITIVE);
        assertTrue(chrome.onJsConfirm(web, HOME, "Delete?", no));
        answer("Delete?", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(chrome.onJsConfirm(web, HOME, "Delete?", yes));
        answer("Delete?", DialogInterface.BUTTON_POSITIVE);

        // The alert and the confirm answered positive reach the list; the one answered negative is
        // cancelled instead.
        assertEquals(Arrays.asList(alert, yes), confirmed);
        assertTrue(shadowOf(no).wasCancelled());
    }

    @Test
    public void pullingThePageDownReloadsIt() throws Exception {
        run = new AppRun();
        Activity screen = run.launch();
        WebView web = LaunchTest.mainWebView(screen);
        SwipeRefreshLayout swipe = mainPage(screen).getView().findViewById(R.id.swipe_refresh_widget);

        // A drag from y=20 down to y=600 in steps of 40 over 620 ms, which the isRefreshing check
        // shows is far enough to start a refresh.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 40)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 620, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // Robolectric draws no frames, so the spinner's animation end is reported as a drawn frame would
        Field spinner = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
        spinner.setAccessible(true);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // Calls the hidden View.onAnimationEnd on the spinner view by reflection, so the layout
        // goes on as it would after a real animation.
        end.invoke(spinner.get(swipe));
        run.settle();

        // The refresh clears the cache and reloads exactly once, and the spinner then stops.
        assertTrue(shadowOf(web).wasClearCacheCalled());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void fileInputHandsThePickedUriOrNoneToThePage() {
        run = new AppRun();
        FragmentActivity screen = (FragmentActivity) run.launch();
        WebView web = LaunchTest.mainWebView(screen);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // The selector dialog is found in the fragment manager by its class name.
        String tag = UploadSelectDialog.class.getName();
        Uri picked = Uri.parse("content://com.example.files/document/7");

        // Null file chooser params. Whatever the app hands back as a Uri array is added to
        // answers.
        assertTrue(chrome.onShowFileChooser(web, answers::add, null));
        run.settle();
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(R.id.filePick).performClick();
        run.follow();
        assertEquals(Intent.ACTION_GET_CONTENT, run.outside.get(0).getAction());
        // Returns the picked Uri to the screen as Android would deliver the picker's result.
        shadowOf(screen).receiveResult(run.outside.get(0), Activity.RESULT_OK, new Intent().setData(picked));
        run.settle();
        // The page receives an array holding only the picked Uri, and the selector is dismissed.
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(tag));

        // the picker comes back empty, then the selector is closed
        chrome.onShowFileChooser(web, answers::add, null);
        run.settle();
        DialogFragment selector = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        // The image button starts the second outside intent, read back below as index 1.
        selector.getDialog().findViewById(R.id.imagePick).performClick();
        run.follow();
        shadowOf(screen).receiveResult(run.outside.get(1), Activity.RESULT_CANCELED, null);
        run.settle();
        // A cancelled picker answers nothing and leaves the selector open.
        assertEquals(1, answers.size());
        // Cancelling the selector gives the answer: a second answer that is null.
        selector.getDialog().cancel();
        run.settle();
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    /** Plays the login page's form post with the WebView's cookies; returns where the server sends the page. */
    private static String postLogin() throws Exception {
        // Posted outside the WebView, but carrying the WebView's cookie for HOME, so the login
        // applies to the WebView's session.
        HttpURLConnection post = (HttpURLConnection) new URL(HOME + "/login.do").openConnection();
        // Redirects are not followed, so that the 302's Location can be returned to the caller.
        post.setInstanceFollowRedirects(false);
        post.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(HOME));
        post.setDoOutput(true);
        post.getOutputStream().write("id=kim&password=secret".getBytes(StandardCharsets.UTF_8));
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    @Test
    public void subPageShowsItsTitleAndClosesWith601OnLogin() throws Exception {
        run = new AppRun();
        Activity menu = run.launch();
        // The drawer's login item opens a screen, which follow() returns and which must be
        // ActNewPage.
        menu.findViewById(R.id.layoutDrawerLogin).performClick();
        Activity page = run.follow();

        assertTrue(page instanceof ActNewPage);
        WebView web = LaunchTest.mainWebView(page);
        assertEquals(HOME + "/login.do", shadowOf(web).getLastLoadedUrl());
        // A page title reported by the chrome client becomes the screen's title text.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Login");
        run.settle();
        assertEquals("Login", ((TextView) page.findViewById(R.id.txtTitle)).getText().toString());

        // The URL the login redirects to is taken by the sub-page's client (true). This finishes
        // the page with result code 601.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, postLogin()));
        run.settle();
        assertTrue(page.isFinishing());
        assertEquals(601, shadowOf(page).getResultCode());
        // Android hands the result to the screen that asked for it
        shadowOf(menu).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        run.settle();
        // Given the 601 result, the main screen stores the login, and its drawer button then reads
        // logout.
        assertTrue(SharedPrefAppInfo.getInstance(menu).getLoginSync());
        assertEquals(menu.getString(R.string.logout), ((TextView) menu.findViewById(R.id.txtLogin)).getText().toString());
    }

    @Test
    public void subPageKeepsItsChildPageWhenRecreated() {
        run = new AppRun();
        run.launch();
        // Built directly from an intent carrying only the URL extra.
        ActivityController<ActNewPage> sub = Robolectric.buildActivity(ActNewPage.class,
                new Intent().putExtra("URL", HOME + "/page/greeting")).setup();
        run.settle();
        openWindow(LaunchTest.mainWebView(sub.get()), HOME + "/board/free/view/1");
        run.settle();
        assertEquals(1, mainPage(sub.get()).getChildFragmentManager().getBackStackEntryCount());

        // a rotation: the screen is made again from its saved state
        sub.recreate();
        run.settle();
        // The child page survives recreation, and back pops it without finishing the screen.
        assertEquals(1, mainPage(sub.get()).getChildFragmentManager().getBackStackEntryCount());
        sub.get().onBackPressed();
        run.settle();
        assertEquals(0, mainPage(sub.get()).getChildFragmentManager().getBackStackEntryCount());
        assertFalse(sub.get().isFinishing());
    }

    @Test
    public void singleUriFileInputGetsNoneWhenThePickerReturnsNoUri() {
        run = new AppRun();
        FragmentActivity screen = (FragmentActivity) run.launch();
        List<Uri> answers = new ArrayList<>();
        // An IMAGE selector shown by the test itself, whose callback takes a single Uri instead of
        // an array.
        UploadSelectDialog<?> selector = UploadSelectDialog.getInstance(UploadSelectDialog.UPLOAD_TYPE.IMAGE);
        selector.setValueCallback(answers::add);
        selector.show(screen.getSupportFragmentManager(), UploadSelectDialog.class.getName());
        run.settle();

        selector.getDialog().findViewById(R.id.imagePick).performClick();
        run.follow();
        // RESULT_OK with an intent that carries no data.
        shadowOf(screen).receiveResult(run.outside.get(0), Activity.RESULT_OK, new Intent());
        run.settle();

        // The callback receives exactly one null, and the selector is gone afterwards.
        assertEquals(Arrays.asList((Uri) null), answers);
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(UploadSelectDialog.class.getName()));
    }
}
