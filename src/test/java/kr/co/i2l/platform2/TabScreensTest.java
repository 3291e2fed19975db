/*
 * Exercises the two tab layouts the app can launch into, each from its own stubbed app definition.
 * One is bottom tabs with home, search and my pages. The other is slide tabs with a home page plus
 * one tab per menu, where a menu with several items becomes a nested slide-tab pager. Pages are
 * identified by the last URL their WebView loaded, read through Robolectric's shadow.
 * run.openWindow plays a page opening a new window, which the app pushes onto a fragment back
 * stack. Other tests cover the back key, a login broadcast that arrives while the screen is
 * stopped, and adapters keeping their fragments across notifyDataSetChanged.
 */
package kr.co.i2l.platform2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Map;

import kr.co.i2l.platform2.contents.AdapterSubSlideTabMenu;
import kr.co.i2l.platform2.contents.FragSlideTabPage;
import kr.co.i2l.platform2.contents.FragSubSlideTabMenu;
import kr.co.i2l.platform2.menu.ActBottomTabLayoutType;
import kr.co.i2l.platform2.menu.ActSlideTabMenuType;
import kr.co.i2l.platform2.menu.AdapterBottomTabPager;
import kr.co.i2l.platform2.menu.AdapterSlideTabMenuPager;

import common.lib.widget.SlidingTabLayout;

/**
 * J4 bottom-tab and J5 slide-tab screens, from ActMain against the stand-in serving
 * stubs/server/apps-btab and apps-stab.
 */
@RunWith(RobolectricTestRunner.class)
public class TabScreensTest {

    /**
     * The host every expected page URL is built on; the home pages load it bare.
     */
    private static final String DOMAIN = "http://demo.appserver.example";

    private AppRun run;

    @After
    public void stopServer() {
        if (run != null)
            run.stop();
    }

    /**
     * Every page fragment holds its WebView under R.id.webView, and the fragment's view must
     * already exist or this throws NullPointerException.
     */
    static WebView webView(Fragment page) {
        return page.getView().findViewById(R.id.webView);
    }

    static String url(Fragment page) {
        // The URL most recently passed to the page WebView's loadUrl, as its shadow recorded it.
        return Shadows.shadowOf(webView(page)).getLastLoadedUrl();
    }

    /** The tab titles of a SlidingTabLayout, tapping the one at tap. */
    static String tabs(SlidingTabLayout tabs, int tap) {
        // The tab views are the children of the layout's first child. Titles are joined with |, so
        // three tabs give Home|About|Community, and the tap happens only after the titles are
        // read.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++)
            titles.append(i == 0 ? "" : "|").append(((TextView) strip.getChildAt(i)).getText());
        strip.getChildAt(tap).performClick();
        return titles.toString();
    }

    @Test
    public void bottomTabsShowHomeSearchAndMyAndBackPopsThenExits() {
        run = new AppRun(Paths.get("stubs/server/apps-btab"));
        Activity screen = run.launch();

        // The btab definition launches straight into the bottom-tab screen, without a
        // startupContainer.
        assertTrue(screen instanceof ActBottomTabLayoutType);
        assertEquals(null, screen.findViewById(R.id.startupContainer));
        TabLayout tabs = screen.findViewById(R.id.tabs);
        ViewPager pager = screen.findViewById(R.id.viewpager);
        AdapterBottomTabPager pages = (AdapterBottomTabPager) pager.getAdapter();
        assertEquals(3, tabs.getTabCount());
        String[] urls = {DOMAIN, DOMAIN + "/search", DOMAIN + "/my/menu"};
        // Tapping tab i must select pager page i, and that page's WebView must have loaded
        // urls[i].
        for (int i = 0; i < 3; i++) {
            ((View) tabs.getTabAt(i).view).performClick();
            run.settle();
            assertEquals(i, pager.getCurrentItem());
            assertEquals(urls[i], url(pages.getRegisteredFragment(i)));
        }

        // only my has the gear, which opens its settings drawer
        View my = pages.getRegisteredFragment(2).getView();
        // Home's gear is INVISIBLE, which keeps its space in the layout, rather than GONE.
        assertEquals(View.INVISIBLE, pages.getRegisteredFragment(0).getView().findViewById(R.id.actionBarSetting).getVisibility());
        my.findViewById(R.id.actionBarSetting).performClick();
        // advance(1000) moves the clock so the drawer can finish opening before isDrawerOpen is
        // read.
        run.advance(1000);
        assertTrue(((DrawerLayout) my.findViewById(R.id.layoutDrawer)).isDrawerOpen(my.findViewById(R.id.drawerSetting)));
        assertEquals(screen.getString(R.string.login), ((TextView) my.findViewById(R.id.txtLogin)).getText().toString());

        // home's page opens a window: pushed over home with a back arrow, popped by back
        ((View) tabs.getTabAt(0).view).performClick();
        Fragment home = pages.getRegisteredFragment(0);
        // openWindow plays home's WebView asking for a new window at the board URL, and the page
        // for it must land on home's child back stack.
        run.openWindow(webView(home), DOMAIN + "/board/free/view/1");
        FragmentManager stack = home.getChildFragmentManager();
        assertEquals(1, stack.getBackStackEntryCount());
        assertEquals(DOMAIN + "/board/free/view/1", url(stack.findFragmentById(R.id.webViewContainer)));
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.actionBarBack).getVisibility());
        // The first back pops that page and hides the arrow, and no toast is shown.
        screen.onBackPressed();
        run.settle();
        assertEquals(0, stack.getBackStackEntryCount());
        assertEquals(View.INVISIBLE, home.getView().findViewById(R.id.actionBarBack).getVisibility());
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // With nothing left to pop, back shows the exit toast and keeps the screen open; a second
        // back finishes it.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(screen.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void slideTabsShowHomeAndATabPerMenuWithSubTabsAndPushedPages() {
        run = new AppRun(Paths.get("stubs/server/apps-stab"));
        Activity screen = run.launch();

        assertTrue(screen instanceof ActSlideTabMenuType);
        ViewPager pager = screen.findViewById(R.id.viewPager);
        AdapterSlideTabMenuPager pages = (AdapterSlideTabMenuPager) pager.getAdapter();
        // Page 0 is the home tab, loaded with the bare domain.
        assertEquals(DOMAIN, url(pages.getFragment(0)));

        // a menu of one item: its page
        assertEquals("Home|About|Community", tabs(screen.findViewById(R.id.slidingTabs), 1));
        run.settle();
        assertEquals(1, pager.getCurrentItem());
        // The About menu has one item, so its tab holds a single page rather than a sub-pager.
        assertTrue(pages.getFragment(1) instanceof FragSlideTabPage);
        assertEquals(DOMAIN + "/page/greeting", url(pages.getFragment(1)));

        // a menu of three items: its sub-tabs
        tabs(screen.findViewById(R.id.slidingTabs), 2);
        run.settle();
        assertEquals(2, pager.getCurrentItem());
        Fragment community = pages.getFragment(2);
        assertTrue(community instanceof FragSubSlideTabMenu);
        ViewPager subPager = community.getView().findViewById(R.id.viewPager);
        String[] subUrls = {"/board/free/list", "/contents/notice", "/ftp/public"};
        // Sub-tabs are walked from last to first, so every tap changes the page away from the
        // default first tab; each pass also checks the titles again.
        for (int i = 2; i >= 0; i--) {
            assertEquals("Free board|Notice|Files", tabs(community.getView().findViewById(R.id.slidingTabs), i));
            run.settle();
            assertEquals(i, subPager.getCurrentItem());
            assertEquals(DOMAIN + subUrls[i], url(((AdapterSubSlideTabMenu) subPager.getAdapter()).getFragment(i)));
        }

        // the board's page opens a window: pushed over the pager with a back arrow, popped by back
        run.openWindow(webView(((AdapterSubSlideTabMenu) subPager.getAdapter()).getFragment(0)), DOMAIN + "/board/free/view/1");
        FragmentManager stack = ((FragmentActivity) screen).getSupportFragmentManager();
        assertEquals(1, stack.getBackStackEntryCount());
        assertEquals(DOMAIN + "/board/free/view/1", url(stack.findFragmentById(R.id.fragmentContainer)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.actionBarBack).getVisibility());
        // The back arrow pops the page, and the arrow then becomes GONE rather than INVISIBLE.
        screen.findViewById(R.id.actionBarBack).performClick();
        run.settle();
        assertEquals(0, stack.getBackStackEntryCount());
        assertEquals(View.GONE, screen.findViewById(R.id.actionBarBack).getVisibility());
        assertFalse(screen.isFinishing());
    }

    /** The controller AppRun drives the screen with, to take it through stop and restart. */
    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> controller(Activity screen) throws Exception {
        // AppRun keeps its controllers in a private map keyed by activity; the one for this screen
        // is read by reflection and is null if AppRun never drove the screen.
        Field controllers = AppRun.class.getDeclaredField("controllers");
        controllers.setAccessible(true);
        return ((Map<Activity, ActivityController<? extends Activity>>) controllers.get(run)).get(screen);
    }

    @Test
    public void loginChangeWhileTheBottomTabsAreStoppedResetsTheirPagesOnReturn() throws Exception {
        run = new AppRun(Paths.get("stubs/server/apps-btab"));
        Activity screen = run.launch();
        AdapterBottomTabPager pages = (AdapterBottomTabPager) ((ViewPager) screen.findViewById(R.id.viewpager)).getAdapter();
        Fragment home = pages.getRegisteredFragment(0);
        run.openWindow(webView(home), DOMAIN + "/board/free/view/1");
        assertEquals(1, home.getChildFragmentManager().getBackStackEntryCount());

        // another screen covers the tabs; a server answer then says the login changed
        ActivityController<? extends Activity> controller = controller(screen);
        // Pausing and then stopping the controller plays another screen covering the tabs.
        controller.pause().stop();
        // LOGIN_STATUS true reports a login. LocalBroadcastManager's sendBroadcast delivers on the
        // main looper rather than at once, so settle() runs the receivers.
        Intent login = new Intent("i2l.app.BROADCAST_VALID_LOGIN_UI").putExtra("LOGIN_STATUS", true);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(login);
        run.settle();
        // While the screen is stopped, home keeps its pushed page.
        assertEquals(1, home.getChildFragmentManager().getBackStackEntryCount());

        // After restart and resume, home's back stack is emptied and its page shows the bare
        // domain again.
        controller.restart().resume();
        run.settle();
        assertEquals(0, home.getChildFragmentManager().getBackStackEntryCount());
        assertEquals(DOMAIN, url(home));
    }

    @Test
    public void slideTabPagersStillReachTheirShownPagesAfterADataChange() {
        run = new AppRun(Paths.get("stubs/server/apps-stab"));
        Activity screen = run.launch();
        AdapterSlideTabMenuPager pages = (AdapterSlideTabMenuPager) ((ViewPager) screen.findViewById(R.id.viewPager)).getAdapter();
        tabs(screen.findViewById(R.id.slidingTabs), 2);
        run.settle();
        Fragment community = pages.getFragment(2);
        AdapterSubSlideTabMenu subPages = (AdapterSubSlideTabMenu) ((ViewPager) community.getView().findViewById(R.id.viewPager)).getAdapter();
        Fragment board = subPages.getFragment(0);

        // notifyDataSetChanged on both pagers must not replace their fragments: the same instances
        // must come back for the tab and sub-tab that are shown.
        pages.notifyDataSetChanged();
        subPages.notifyDataSetChanged();
        run.settle();

        assertSame(community, pages.getFragment(2));
        assertSame(board, subPages.getFragment(0));
    }
}
