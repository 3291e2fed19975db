/*
 * Checks the settings drawer on the launched app's menu screen: which rows it shows, what each row
 * opens, and how its login row and My section follow the login state. Login is played at the HTTP
 * level. page() sends requests through the app's own HttpRequest so the server's session reaches
 * the app, and reach() then tells the WebView's client which page it arrived on. Each test keeps
 * its AppRun in run so stopServer can stop it afterwards.
 */
package kr.co.i2l.platform2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.lib.http.HttpRequest;

import kr.co.i2l.platform2.activity.ActNewsHistory;
import kr.co.i2l.platform2.activity.ActStorage;
import kr.co.i2l.platform2.api.APIConnector;
import kr.co.i2l.platform2.inherite.FragPageCommon;
import kr.co.i2l.platform2.menu.SlideSettingBuilder;

/**
 * J9 settings drawer and J10 login state, from ActMain against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDrawerTest {

    /**
     * The host every expected URL is built on, as the test server's app definition uses it.
     */
    private static final String DOMAIN = "http://demo.appserver.example";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppRun run;

    @After
    public void stopServer() {
        if (run != null)
            run.stop();
    }

    /** Taps a drawer row and returns the screen it opened. */
    private Activity open(Activity screen, int row) {
        screen.findViewById(row).performClick();
        return run.follow();
    }

    private static String login(Activity screen) {
        return ((TextView) screen.findViewById(R.id.txtLogin)).getText().toString();
    }

    private static boolean myShown(Activity screen) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
        return screen.findViewById(R.id.layoutMy).getVisibility() == View.VISIBLE;
    }

    /** A request the page makes, with the cookies the WebView shares with the app. */
    private void page(String path, HttpRequest.Method method, Map<String, String> form) {
        HttpRequest.getInstance(run.current()).requestString(DOMAIN + path, method, form);
    }

    /** The login page's form, posted as the page posts it. */
    private void postLoginForm() {
        Map<String, String> form = new HashMap<>();
        // The form carries only an id field, posted to /login.do.
        form.put("id", "tester");
        page("/login.do", HttpRequest.Method.POST, form);
    }

    /** The WebView reaching url, as its client is told. */
    private void reach(WebView webView, String url) {
        // shouldOverrideUrlLoading is called directly, as the WebView would call it on navigation,
        // and settle() lets whatever the app starts from it finish.
        Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        run.settle();
    }

    @Test
    public void drawerRowsOpenWhatTheyName() throws Exception {
        run = new AppRun();
        Activity screen = run.launch();

        // containsAll only requires these texts to be present; other rows and their order are not
        // checked.
        assertTrue(AppRun.texts(screen.findViewById(R.id.layoutSettingMain)).containsAll(
                Arrays.asList("Log in", "Push notifications", "News", "Notice", "FAQ", "Storage", "ver 2.57.00")));
        // The app starts logged out, so the My section is hidden.
        assertFalse(myShown(screen));
        assertEquals(DOMAIN + "/login.do", open(screen, R.id.layoutDrawerLogin).getIntent().getStringExtra("URL"));
        assertEquals(DOMAIN + "/contents/notice", open(screen, R.id.layoutNotice).getIntent().getStringExtra("URL"));
        assertEquals(DOMAIN + "/contents/faq", open(screen, R.id.layoutFAQ).getIntent().getStringExtra("URL"));
        assertTrue(open(screen, R.id.layoutStorage) instanceof ActStorage);

        // The bug-report row is enabled by calling setBugReport on the screen's private
        // slideSettingBuilder, read by reflection, before the row is tapped.
        Field field = screen.getClass().getDeclaredField("slideSettingBuilder");
        field.setAccessible(true);
        SlideSettingBuilder builder = (SlideSettingBuilder) field.get(screen);
        builder.setBugReport();
        assertTrue(open(screen, R.id.layoutPushHistory) instanceof ActNewsHistory);
        assertEquals(DOMAIN + "/report/bug", open(screen, R.id.layoutBugReport).getIntent().getStringExtra("URL"));
    }

    @Test
    public void noticeAndFaqRowsFollowTheDefinition() throws Exception {
        // The copied definition turns off showNotice and showFaq; Storage is still expected, so
        // only the rows tied to those flags disappear.
        run = new AppRun(AppRun.apps(folder, app -> {
            app.getAsJsonObject("app").addProperty("showNotice", false);
            app.getAsJsonObject("app").addProperty("showFaq", false);
        }));

        List<String> drawer = AppRun.texts(run.launch().findViewById(R.id.layoutSettingMain));
        assertTrue(drawer.contains("Storage"));
        assertFalse(drawer.contains("Notice"));
        assertFalse(drawer.contains("FAQ"));
    }

    @Test
    public void loginOnTheLoginPageFlipsTheDrawerUntilAnAnswerSaysTheSessionEnded() {
        run = new AppRun();
        Activity screen = run.launch();
        Activity loginPage = open(screen, R.id.layoutDrawerLogin);

        // The session is created first, and then the login page's WebView reaches /login_success.
        postLoginForm();
        reach(LaunchTest.mainWebView(loginPage), DOMAIN + "/login_success");
        // Reaching that URL finishes the login page, and returnResult hands its result to the menu
        // screen as the system would.
        assertTrue(loginPage.isFinishing());
        run.returnResult(loginPage, screen);
        assertEquals("Log out", login(screen));
        assertTrue(myShown(screen));

        // After the logout request, the drawer changes only once the next app-info answer for
        // demo-app comes back and settles.
        page("/logout", HttpRequest.Method.GET, null);
        APIConnector.getInstance(screen).requestAppInfo("demo-app", false);
        run.settle();
        assertEquals("Log in", login(screen));
        assertFalse(myShown(screen));
    }

    @Test
    public void pageRedirectsFlipTheDrawerAndOpenLoginOpensTheLoginPage() {
        run = new AppRun();
        Activity screen = run.launch();

        postLoginForm();
        // Here the main screen's own WebView reaches /login_success, so the drawer flips without a
        // separate login page.
        reach(LaunchTest.mainWebView(screen), DOMAIN + "/login_success");
        assertEquals("Log out", login(screen));
        page("/logout", HttpRequest.Method.GET, null);
        // Reaching /logout_success after the logout request flips the drawer back to Log in.
        reach(LaunchTest.mainWebView(screen), DOMAIN + "/logout_success");
        assertEquals("Log in", login(screen));

        ((FragPageCommon.PageViewInterface) Shadows.shadowOf(LaunchTest.mainWebView(screen))
                .getJavascriptInterface("I2LInterface")).NativeOpenLogin("");
        // NativeOpenLogin, called on the object the page sees as I2LInterface, must open the login
        // page at /login.do.
        assertEquals(DOMAIN + "/login.do", run.follow().getIntent().getStringExtra("URL"));
    }
}
