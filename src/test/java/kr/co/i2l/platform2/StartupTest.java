/*
 * Checks that the startup screens named in the app definition appear one after another over the
 * menu screen before it is uncovered, and that a second launch still shows them from cache. A
 * lifecycle callback registered before each test hooks each non-ActMain activity that has a
 * startupContainer, in two ways. Fragment views created in that container record the fragment
 * class and the file name, and removal of the container from its parent records removed.
 * assertShownInTurn checks the shown, times and views lists gathered this way once startupsOver
 * reports the container gone.
 */
package kr.co.i2l.platform2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.i2l.platform2.domain.app.App;
import kr.co.i2l.platform2.menu.ActSideMenuType;

/**
 * J2 startup screens, from ActMain against the stand-in serving stubs/server/apps-startup.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppRun run;
    /**
     * The last screen seen with a startupContainer; startupsOver waits for this screen to lose its
     * container.
     */
    private Activity menuScreen;
    /** What the menu screen's startupContainer showed, in turn ("{fragment} {file}", then "removed"), and when. */
    private final List<String> shown = new ArrayList<>();
    /**
     * The wall-clock time of each entry in shown, at the same index.
     */
    private final List<Long> times = new ArrayList<>();
    /**
     * The startup fragments' views in creation order, kept for the image checks.
     */
    private final List<View> views = new ArrayList<>();

    private void record(String what) {
        shown.add(what);
        times.add(System.currentTimeMillis());
    }

    @Before
    public void watchStartupContainer() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(@NonNull Activity activity, Bundle saved) {
                View container = activity.findViewById(R.id.startupContainer);
                // ActMain is skipped even if it has the container, and screens without a container
                // are ignored.
                if (activity instanceof ActMain || container == null)
                    return;
                // The fragment callback is registered non-recursively, so only fragments of this
                // activity's own manager are seen, not fragments nested inside them.
                menuScreen = activity;
                ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, Bundle saved) {
                        // Only fragments placed in startupContainer count. The entry uses the last
                        // path segment of the first URL in the STARTUP argument, so
                        // .../img/startup_1.png gives startup_1.png.
                        if (f.getId() == R.id.startupContainer) {
                            String url = ((App.Startup) f.getArguments().getParcelable("STARTUP")).getResource().getUrls().get(0).getUrl();
                            record(f.getClass().getSimpleName() + " " + url.substring(url.lastIndexOf('/') + 1));
                            views.add(v);
                        }
                    }
                }, false);
                ((ViewGroup) container.getParent()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                        // The container leaving its parent marks the end of the startups.
                        if (child.getId() == R.id.startupContainer)
                            record("removed");
                    }
                });
            }

            @Override public void onActivityCreated(@NonNull Activity activity, Bundle saved) {}
            @Override public void onActivityStarted(@NonNull Activity activity) {}
            @Override public void onActivityResumed(@NonNull Activity activity) {}
            @Override public void onActivityPaused(@NonNull Activity activity) {}
            @Override public void onActivityStopped(@NonNull Activity activity) {}
            @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle out) {}
            @Override public void onActivityDestroyed(@NonNull Activity activity) {}
        });
    }

    @After
    public void stopServer() {
        if (run != null)
            run.stop();
    }

    /** A copy of stubs/server/apps-startup with the files the stand-in serves beside it; its definition edited by replace. */
    private Path apps(String... replace) throws Exception {
        // Both folders are copied under the temporary root, so the definition can be edited and
        // its images deleted without touching stubs/server.
        Path root = folder.getRoot().toPath();
        for (String dir : new String[]{"apps-startup", "files/img"}) {
            Path to = Files.createDirectories(root.resolve(dir));
            try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs/server", dir))) {
                for (Path f : files)
                    Files.copy(f, to.resolve(f.getFileName()));
            }
        }
        Path definition = root.resolve("apps-startup/demo-app.json");
        String json = new String(Files.readAllBytes(definition), "UTF-8");
        // replace is read in pairs, old text then new text; an odd length throws
        // ArrayIndexOutOfBoundsException on the last pair.
        for (int i = 0; i < replace.length; i += 2)
            json = json.replace(replace[i], replace[i + 1]);
        Files.write(definition, json.getBytes("UTF-8"));
        // The apps-startup folder is returned, which makes files/img its sibling.
        return definition.getParent();
    }

    private boolean startupsOver() {
        // Stays false until a menu screen is seen, then turns true once that screen's
        // startupContainer is no longer found.
        return menuScreen != null && menuScreen.findViewById(R.id.startupContainer) == null;
    }

    /** Runs until the startups are over, then checks they showed in turn, each for its second at least. */
    private void assertShownInTurn(String... expected) {
        // until must report the condition met and shown must match exactly. Each gap between
        // consecutive entries, including the one before removed, must then be at least 1000 ms:
        // entries at 0, 1200 and 2150 ms pass, while 0 and 900 fail.
        assertTrue(run.until(this::startupsOver));
        assertEquals(Arrays.asList(expected), shown);
        for (int i = 1; i < times.size(); i++)
            assertTrue(shown.get(i - 1) + " shown " + (times.get(i) - times.get(i - 1)) + " ms", times.get(i) - times.get(i - 1) >= 1000);
    }

    @Test
    public void enabledStartupsShowInTurnThenTheMenuScreenAndASecondStartUsesTheirCache() throws Exception {
        Path apps = apps();
        run = new AppRun(apps);
        run.launch();

        assertShownInTurn("FragStartupImage startup_1.png", "FragStartupImage startup_2.png", "removed");
        // Each image startup's ImageView must have a drawable set.
        for (View view : views)
            assertNotNull(((ImageView) view.findViewById(R.id.webImg)).getDrawable());
        assertTrue(run.current() instanceof ActSideMenuType);

        // the stand-in no longer has the images: a second start shows them from the cache
        try (DirectoryStream<Path> files = Files.newDirectoryStream(apps.resolveSibling("files/img"))) {
            for (Path f : files)
                Files.delete(f);
        }
        // Recording is reset and menuScreen is cleared, so startupsOver waits for the new launch's
        // screen instead of the old one, which already lacks its container.
        shown.clear();
        times.clear();
        menuScreen = null;
        run.launch();

        assertShownInTurn("FragStartupImage startup_1.png", "FragStartupImage startup_2.png", "removed");
    }

    @Test
    public void gifStartupGoesToTheGifScreen() throws Exception {
        // The first startup's format and URL are changed to GIF and intro.gif by plain text
        // replacement, so the search text must match the stub file character for character.
        run = new AppRun(apps("\"format\": \"PNG\",\n        \"urls\": [{\"width\": 720, \"height\": 1280, \"url\": \"http://demo.appserver.example/img/startup_1.png\"",
                "\"format\": \"GIF\",\n        \"urls\": [{\"width\": 720, \"height\": 1280, \"url\": \"http://demo.appserver.example/img/intro.gif\""));
        // GifDrawable's decoder is native Android code, which this JVM can't load
        LinkageError noDecoder = null;
        // The LinkageError is caught so the recorded startups can still be checked, and the error
        // is required to occur.
        try {
            run.launch();
            run.until(this::startupsOver);
        } catch (LinkageError e) {
            noDecoder = e;
        }

        assertNotNull(noDecoder);
        // The GIF startup's fragment is recorded before the decoder fails, and the image startup
        // and the removal still follow it.
        assertShownInTurn("FragStartupGif intro.gif", "FragStartupImage startup_2.png", "removed");
    }
}
