package kr.co.i2l.platform2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import common.lib.http.DownloadExecutorService;
import common.lib.http.HttpFileUploadService;

import stubs.server.PlatformServer;

/**
 * Runs the app as Android would under Robolectric: starts the stand-in platform server and points
 * the JVM's HTTP proxy at it, launches ActMain from the launcher, and then each activity the app
 * starts, idling the main looper while the app's background work finishes.
 */
public class AppRun {

    public final PlatformServer server;
    public final List<Activity> screens = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    /** Intents the app started that no activity of its own answers (store, dialer, ...). */
    public final List<Intent> outside = new ArrayList<>();

    public AppRun() {
        this(Paths.get(System.getProperty("apps.dir", "stubs/server/apps")));
    }

    public AppRun(Path appsDir) {
        server = PlatformServer.start(appsDir);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("http.nonProxyHosts", "");
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = Shadows.shadowOf(app);
        shadow.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        for (Class<? extends Service> bound : Arrays.asList(DownloadExecutorService.class, HttpFileUploadService.class)) {
            Intent intent = new Intent(app, bound);
            shadow.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(intent).onBind(intent));
        }
    }

    /** The running instance of the service the intent names, created as Android would on first use. */
    public Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            try {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return services.get(name);
    }

    public void stop() {
        server.stop();
    }

    /** Launches ActMain as the launcher does and follows the screens it opens. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), ActMain.class.getName());
        return start(intent);
    }

    /** Starts an activity from the intent, then follows each activity it starts in turn. */
    public Activity start(Intent intent) {
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            controller.setup();
            screens.add(controller.get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return follow();
    }

    /** Idles until quiet, then starts the next activity the app asked for, until none is left. */
    public Activity follow() {
        settle();
        ShadowApplication shadow = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent next;
        while ((next = nextStarted(shadow)) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(
                    RuntimeEnvironment.getApplication().getPackageName())) {
                return start(next);
            }
            outside.add(next);
        }
        return current();
    }

    private int startId;

    /** Hands each service start the app asked for to its service, as Android would; returns the last. */
    public Service runServices() {
        ShadowApplication shadow = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Service last = null;
        Intent next;
        while ((next = shadow.getNextStartedService()) != null) {
            last = service(next);
            last.onStartCommand(next, 0, ++startId);
        }
        settle();
        return last;
    }

    private Intent nextStarted(ShadowApplication shadow) {
        Intent next = shadow.getNextStartedActivity();
        if (next != null)
            return next;
        for (Activity activity : screens) {
            next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
        }
        return null;
    }

    /** Runs the main looper until it and the app's background threads have been quiet a while. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
            boolean work = !main.isIdle() || appThreadBusy();
            main.idle();
            if (work)
                quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > 600)
                return;
            sleep(50);
        }
    }

    /** True while another thread runs the app's code or Picasso's (a request, a download). */
    private static boolean appThreadBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (thread.getKey() != Thread.currentThread() && thread.getKey().getState() == Thread.State.RUNNABLE)
                for (StackTraceElement frame : thread.getValue())
                    if (frame.getClassName().matches("(kr\\.co\\.i2l|common\\.lib|com\\.squareup\\.picasso)\\..*"))
                        return true;
        return false;
    }

    /** Lets the main looper's clock run on by millis, as time passes on a device. */
    public void advance(long millis) {
        for (long step = 0; step < millis; step += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            sleep(20);
        }
        settle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Calls a method of the page's I2LInterface with string arguments, as the page's script would. */
    public void js(WebView webView, String method, String... args) throws Exception {
        Object bridge = Shadows.shadowOf(webView).getJavascriptInterface("I2LInterface");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        bridge.getClass().getMethod(method, types).invoke(bridge, (Object[]) args);
    }

    /** The last started activity that is not finishing. */
    public Activity current() {
        for (int i = screens.size() - 1; i >= 0; i--)
            if (!screens.get(i).isFinishing())
                return screens.get(i);
        return null;
    }

    /** The texts shown on the activity, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** A line per screen reached: the activity, its title and the texts it shows. */
    public String describe(Activity activity) {
        return activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closed)" : "")
                + " | title: " + activity.getTitle() + " | texts: " + texts(activity);
    }

    /** Draws the activity's window into a PNG. */
    public static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
