/*
 * Starts the app through AppRun against a local server and checks where each server answer leads.
 * A normal answer gives the side-menu screen with its menus and home page, while an unknown app
 * gives a message and a close. A 503 status opens the domain in a sub page, and a newer version
 * opens the store or shows a toast. Without a network, the app shows a toast and closes.
 * AppRun.apps writes a temporary app-info folder whose JSON each test edits through a lambda. The
 * last test opens the side-menu screen directly to check that it copes without app info.
 */
package kr.co.i2l.platform2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;


import kr.co.i2l.platform2.activity.ActNewPage;
import kr.co.i2l.platform2.menu.ActSideMenuType;

/**
 * J1 launch and J3 side-menu screen, from ActMain against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppRun run;

    @After
    public void stopServer() {
        if (run != null)
            run.stop();
    }

    /**
     * Package-visible so other tests can reach the main page; it throws NullPointerException if no
     * fragment is tagged MAIN_FRAGMENT.
     */
    static WebView mainWebView(Activity activity) {
        View page = ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("MAIN_FRAGMENT").getView();
        return page.findViewById(R.id.webView);
    }

    @Test
    public void launchShowsSideMenuScreenWithMenusAndHomePage() {
        run = new AppRun();
        Activity screen = run.launch();

        assertTrue(screen instanceof ActSideMenuType);
        // The first recorded screen must be finishing once it has handed over to the menu screen.
        assertTrue(run.screens.get(0).isFinishing());
        ExpandableListView menu = screen.findViewById(R.id.expandableListView);
        // The default app info must yield exactly two menu groups.
        assertEquals(2, menu.getExpandableListAdapter().getGroupCount());
        assertEquals("http://demo.appserver.example", Shadows.shadowOf(mainWebView(screen)).getLastLoadedUrl());
        assertTrue(AppRun.texts(screen).contains("Demo App"));
        // No toast at all means no update or error message appeared on a normal launch.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void drawerItemsOpenTheirPages() {
        run = new AppRun();
        Activity screen = run.launch();
        ExpandableListView menu = screen.findViewById(R.id.expandableListView);

        // Each row holds a group index, a child index and the path that item must load; e.g. {"1",
        // "1", "/contents/notice"} is the second child of the second group.
        String[][] items = {{"0", "0", "/page/greeting"}, {"1", "0", "/board/free/list"}, {"1", "1", "/contents/notice"}};
        for (String[] item : items) {
            int group = Integer.parseInt(item[0]), child = Integer.parseInt(item[1]);
            // Children only have flat list positions once their group is expanded;
            // getFlatListPosition turns the packed group and child into the row index that
            // performItemClick needs.
            menu.expandGroup(group);
            int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
            assertTrue(menu.performItemClick(null, flat, 0));
            run.settle();
            assertEquals("http://demo.appserver.example" + item[2], Shadows.shadowOf(mainWebView(screen)).getLastLoadedUrl());
        }
    }

    @Test
    public void failedResultShowsItsMessageAndCloses() throws Exception {
        // Without app info the launch ends with null and shows the server's message, and no screen
        // is recorded beyond the first.
        run = new AppRun(folder.newFolder("empty").toPath());
        Activity last = run.launch();

        assertNull(last);
        assertEquals("No app: demo-app", ShadowToast.getTextOfLatestToast());
        assertEquals(1, run.screens.size());
    }

    @Test
    public void maintenanceOpensTheDomainInSubPage() throws Exception {
        // With _status 503 added to the app info, the launch ends on ActNewPage at the domain
        // instead of the menu, and the first screen finishes.
        run = new AppRun(AppRun.apps(folder, app -> app.addProperty("_status", 503)));
        Activity last = run.launch();

        assertTrue(last instanceof ActNewPage);
        assertEquals("http://demo.appserver.example", last.getIntent().getStringExtra("URL"));
        assertTrue(run.screens.get(0).isFinishing());
    }

    @Test
    public void forcedUpdateOpensStoreAndCloses() throws Exception {
        // An appVersion of 200 together with forceUpdate must end the launch with no screen, after
        // sending the user to this package's store entry.
        run = new AppRun(AppRun.apps(folder, app -> {
            app.addProperty("appVersion", 200);
            app.addProperty("forceUpdate", true);
        }));
        Activity last = run.launch();

        assertNull(last);
        // outside holds intents aimed outside the app, and the first must be the store link.
        Intent store = run.outside.get(0);
        assertEquals("market://details?id=kr.co.i2l.platform2", store.getDataString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.forced_update), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionalUpdateOnlyToasts() throws Exception {
        // The same newer version without forceUpdate gives only a toast, with no outside intent,
        // and the menu screen still opens.
        run = new AppRun(AppRun.apps(folder, app -> app.addProperty("appVersion", 200)));
        Activity last = run.launch();

        assertTrue(last instanceof ActSideMenuType);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.option_update), ShadowToast.getTextOfLatestToast());
        assertTrue(run.outside.isEmpty());
    }

    @Test
    public void noNetworkToastsAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        run = new AppRun();
        Activity last = run.launch();

        assertNull(last);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_not_connect), ShadowToast.getTextOfLatestToast());
        // The server recorded no registration, so the launch stopped before registering.
        assertFalse(run.server.registrations().size() > 0);
    }

    @Test
    public void menuScreenOpensWithoutStartupScreensWhenItsAppInfoCannotBeHad() throws Exception {
        run = new AppRun(folder.newFolder("empty").toPath());
        // Opened directly with no app info, the menu screen must still appear, without the
        // startupContainer view.
        Activity menu = run.start(new Intent(RuntimeEnvironment.getApplication(), ActSideMenuType.class));

        assertTrue(menu instanceof ActSideMenuType);
        assertNull(menu.findViewById(R.id.startupContainer));
    }
}
