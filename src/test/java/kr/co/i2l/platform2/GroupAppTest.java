/*
 * Checks the group build of the app under Robolectric, with each test driving its screens through
 * an AppRun that the After method stops. The custom runner replaces the resource package, so every
 * test sees the group's resources. The first test picks one member app through the page's
 * JavaScript bridge. It then checks that the next start reopens that app, returns to the list, and
 * checks that the next start opens the list again. The second test opens ActGroup directly with an
 * empty app-info folder and expects it to load its home address anyway.
 */
package kr.co.i2l.platform2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import kr.co.i2l.platform2.inherite.FragPageCommon;
import kr.co.i2l.platform2.menu.ActSideMenuType;

/**
 * J11 group app: a build whose option file says IS_GROUP_APP=true, against the group's definitions.
 */
@RunWith(GroupAppTest.GroupBuild.class)
public class GroupAppTest {

    /** Runs a test in the group build: the app's package with the group flavour's assets (build/aapt.sh). */
    public static class GroupBuild extends RobolectricTestRunner {
        public GroupBuild(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        /**
         * Copies the default properties and overrides only the resource package key, so every test
         * in this class loads resources from target/resources-group.ap_ instead of the default
         * build's.
         */
        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            properties.putAll(super.getBuildSystemApiProperties());
            properties.setProperty("android_resource_apk", "target/resources-group.ap_");
            return properties;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test sets this before launching; it stays null if a test fails before creating it,
     * which is why stopServer checks for null.
     */
    private AppRun run;

    @After
    public void stopServer() {
        if (run != null)
            run.stop();
    }

    /**
     * Finds the WebView inside whatever fragment occupies fragmentContainer; throws
     * NullPointerException if no fragment is there or its view is not yet created.
     */
    private static WebView page(Activity screen) {
        return ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)
                .getView().findViewById(R.id.webView);
    }

    private static String home(Activity screen) {
        return Shadows.shadowOf(page(screen)).getLastLoadedUrl();
    }

    /** The screens the next start opens. */
    private List<Class<?>> nextStart() {
        // Counts the screens before the launch, so only the ones it adds are returned as classes;
        // e.g. with 4 recorded and 2 added, subList(4, 6) gives just those two.
        int before = run.screens.size();
        run.launch();
        return run.screens.subList(before, run.screens.size()).stream().map(Object::getClass).collect(Collectors.toList());
    }

    @Test
    public void groupListLaunchesAnAppUntilTheUserReturnsToTheList() {
        run = new AppRun(Paths.get("stubs/server/apps-group"));
        Activity group = run.launch();
        assertTrue(group instanceof ActGroup);
        assertEquals("http://demo.appserver.example/app", home(group));

        ((FragPageCommon.PageViewInterface) Shadows.shadowOf(page(group))
                .getJavascriptInterface("I2LInterface")).NativeLaunchApp("school-a", "schoola");
        // follow picks up the screen opened by the NativeLaunchApp call above, made on the object
        // the page registered as I2LInterface, as page script would call it.
        Activity app = run.follow();
        assertTrue(app instanceof ActSideMenuType);
        assertTrue(AppRun.texts(app).contains("School A"));
        assertEquals("http://schoola.appserver.example", home(app));

        // A fresh start must pass through ActMain and land straight on the chosen app, skipping
        // the group list, so the choice outlives the previous start.
        assertEquals(Arrays.asList(ActMain.class, ActSideMenuType.class), nextStart());
        app = run.current();
        assertEquals("http://schoola.appserver.example", home(app));

        // Clicking layoutGroupExist must lead back to ActGroup, and from then on a new start opens
        // the list again rather than the member app.
        app.findViewById(R.id.layoutGroupExist).performClick();
        group = run.follow();
        assertTrue(group instanceof ActGroup);
        assertEquals("http://demo.appserver.example/app", home(group));
        assertEquals(Arrays.asList(ActMain.class, ActGroup.class), nextStart());
    }

    @Test
    public void groupListOpensWhenItsAppInfoCannotBeHad() throws Exception {
        // An empty folder leaves no app info to serve, so this checks that ActGroup still loads
        // its fixed home address without it.
        run = new AppRun(folder.newFolder("empty").toPath());
        Activity group = run.start(new Intent(RuntimeEnvironment.getApplication(), ActGroup.class));

        assertTrue(group instanceof ActGroup);
        assertEquals("http://demo.appserver.example/app", home(group));
    }
}
