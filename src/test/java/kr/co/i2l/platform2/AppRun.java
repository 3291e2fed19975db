package kr.co.i2l.platform2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import common.lib.http.DownloadExecutorService;
import common.lib.http.HttpFileUploadService;
import common.lib.utility.FileManager;
import common.lib.http.HttpRequest;
import common.lib.media.AudioPlayInfo;
import common.lib.media.VideoPlayer;

import kr.co.i2l.platform2.api.APIConnector;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;

import stubs.server.PlatformServer;

/**
 * Runs the app as Android would under Robolectric: starts the stand-in platform server and points
 * the JVM's HTTP proxy at it, launches ActMain from the launcher, and then each service and activity
 * the app starts, idling the main looper while the app's background work finishes.
 */
public class AppRun {

    public final PlatformServer server;
    public final List<Activity> screens = new ArrayList<>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private final Map<String, Service> services = new HashMap<>();
    /** Intents the app started that no activity of its own answers (store, dialer, ...). */
    public final List<Intent> outside = new ArrayList<>();

    /** Services the app binds; Robolectric records a bind as a start too. */
    private static final List<Class<? extends Service>> BOUND = Arrays.asList(DownloadExecutorService.class, HttpFileUploadService.class);

    public AppRun() {
        // Relative to the working directory unless apps.dir is set.
        this(Paths.get(System.getProperty("apps.dir", "stubs/server/apps")));
    }

    public AppRun(Path appsDir) {
        // Statics are cleared before anything below creates new singletons.
        newProcess();
        server = PlatformServer.start(appsDir);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("http.nonProxyHosts", "");
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = Shadows.shadowOf(app);
        shadow.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20); // free storage, as a device has
        for (Class<? extends Service> bound : BOUND) {
            Intent intent = new Intent(app, bound);
            // Each bound service is created once through service(), so a bind and a later start
            // reach the same instance.
            shadow.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(intent).onBind(intent));
        }
    }

    /**
     * A run is a new process, but Robolectric keeps statics between tests: forgets the singletons
     * that hold an earlier run's context, folders or receivers.
     */
    private static void newProcess() {
        try {
            for (Class<?> type : Arrays.asList(FileManager.class, LocalBroadcastManager.class, ConfigOption.class,
                    SharedPrefAppInfo.class, APIConnector.class, BuilderDao.class, HttpRequest.class, VideoPlayer.class,
                    AudioPlayInfo.class)) {
                for (Field field : type.getDeclaredFields()) {
                    // Only static fields typed as their own class, the singleton instances, are
                    // cleared; other statics stay.
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            // FileProvider's static cache is emptied too.
            Field field = FileProvider.class.getDeclaredField("sCache");
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new folder of the given temporary folder holding the shipped definition, changed by edit. */
    public static Path apps(TemporaryFolder folder, Consumer<JsonObject> edit) throws Exception {
        JsonObject app = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get("stubs/server/apps/demo-app.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(app);
        Path dir = folder.newFolder().toPath();
        Files.write(dir.resolve("demo-app.json"), app.toString().getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** The running instance of the service the intent names, created as Android would on first use. */
    public Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            try {
                // Created (onCreate run) on first use and then kept for the rest of this run.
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

    /**
     * Starts an activity from the intent (a SINGLE_TOP intent for the activity on top reaches it
     * through onNewIntent, as Android delivers it), then follows each activity it starts in turn.
     */
    public Activity start(Intent intent) {
        Activity top = current();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && top != null
                && top.getClass().getName().equals(intent.getComponent().getClassName())) {
            // No new screen is added; the activity on top is paused, handed the intent and
            // resumed.
            controllers.get(top).pause().newIntent(intent).resume();
            return follow();
        }
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            // setup runs create, start, postCreate, resume and visible.
            controller.setup();
            screens.add(controller.get());
            controllers.put(controller.get(), controller);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Whatever this activity starts is followed in turn.
        return follow();
    }

    /** Idles until quiet, runs the services the app started, then starts the next activity it asked for, until none is left. */
    public Activity follow() {
        settle();
        ShadowApplication shadow = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        runServices();
        Intent next;
        // Intents the application started are taken before those of each screen.
        while ((next = nextStarted(shadow)) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(
                    RuntimeEnvironment.getApplication().getPackageName())) {
                // Recursion: the new screen's start follows the intents still queued.
                return start(next);
            }
            // Intents for other packages or without a component are only recorded, and the loop
            // goes on.
            outside.add(next);
        }
        return current();
    }

    /**
     * Grows over the whole run, as Android numbers the starts a service receives.
     */
    private int startId;

    private static boolean isBind(Intent intent) {
        for (Class<? extends Service> bound : BOUND)
            if (intent.filterEquals(new Intent(RuntimeEnvironment.getApplication(), bound)))
                return true;
        return false;
    }

    /** Hands each service start the app asked for to its service, as Android would; returns the last. */
    public Service runServices() {
        ShadowApplication shadow = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Service last = null;
        Intent next;
        while ((next = shadow.getNextStartedService()) != null) {
            // Binds were set up in the constructor; they are skipped here so a bind is not run as
            // a start.
            if (isBind(next))
                continue;
            last = service(next);
            last.onStartCommand(next, 0, ++startId);
            // Each start is settled before the next, so work it queues runs before the following
            // start.
            settle();
        }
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

    /** Runs the main looper until it and the app's background work (AsyncTasks, plain threads) have been quiet a while. */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        // Gives up after 60 s even if work never stops.
        long end = quietSince + 60000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
            // Work is queued on the main thread, an AsyncTask runs, or another thread runs the app's code.
            boolean work = !main.isIdle() || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0
                    || appCodeRunning();
            main.idle();
            if (work)
                quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > 600)
                return;
            sleep(50);
        }
    }

    /** True while another thread runs the app's own code (a request, a database task), not sleeping. */
    private static boolean appCodeRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            // Only runnable threads count; idle pool threads waiting for work do not.
            if (entry.getKey() == Thread.currentThread() || entry.getKey().getState() != Thread.State.RUNNABLE)
                continue;
            // Any frame of the app's, the library's, the stubs' or Picasso's packages marks the
            // thread busy.
            for (StackTraceElement frame : entry.getValue())
                if (frame.getClassName().startsWith("kr.co.i2l.") || frame.getClassName().startsWith("common.lib.")
                        || frame.getClassName().startsWith("stubs.")
                        || frame.getClassName().startsWith("com.squareup.picasso."))
                    return true;
        }
        return false;
    }

    /** Hands the result of a screen that finished to the screen that started it for that result. */
    public void returnResult(Activity finished, Activity caller) {
        // The finished screen's own intent is the request intent, by which the caller's request
        // code is matched.
        Shadows.shadowOf(caller).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(),
                Shadows.shadowOf(finished).getResultIntent());
        settle();
    }

    /** Settles until the condition holds or 20 s have passed; whether it holds. */
    public boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // Each settle can last up to 60 s, so this may take longer than 20 s in all.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            settle();
        // The condition is checked once more, so a late success still counts.
        return condition.getAsBoolean();
    }

    /** The page's script opens url in a new window (window.open): the new window's first load. */
    public void openWindow(WebView page, String url) {
        // The message carries the transport in which the chrome client puts the new window's
        // WebView.
        Message created = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = page.new WebViewTransport();
        created.obj = transport;
        Shadows.shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, created);
        WebView window = transport.getWebView();
        // The new window's first URL reaches it through shouldOverrideUrlLoading, as the page's
        // own loads do.
        Shadows.shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, url);
        settle();
    }

    /** Lets the main looper's clock run on by millis, as time passes on a device. */
    public void advance(long millis) {
        // Steps of 100 ms, so 250 ms advances 300.
        for (long step = 0; step < millis; step += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            View root = current() == null ? null : current().getWindow().getDecorView();
            // Drawing a frame runs scrolls and drawer slides on, which move only while frames are
            // drawn.
            if (root != null && root.getWidth() > 0) // a frame: runs scrolls and drawer slides on
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            sleep(20);
        }
        settle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Calls a method of the page's I2LInterface with string arguments, as the page's script would. */
    public void js(WebView webView, String method, String... args) throws Exception {
        Object bridge = Shadows.shadowOf(webView).getJavascriptInterface("I2LInterface");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        // The bridge method must take exactly args.length String parameters.
        bridge.getClass().getMethod(method, types).invoke(bridge, (Object[]) args);
    }

    /** The last started activity that is not finishing. */
    public Activity current() {
        // Screens that are finishing are skipped; null when every screen is finishing.
        for (int i = screens.size() - 1; i >= 0; i--)
            if (!screens.get(i).isFinishing())
                return screens.get(i);
        return null;
    }

    /** The texts shown on the activity, in view order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts a view and its visible children show, such as a closed drawer's. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible is skipped together with its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty texts are left out.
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
        // Before the first layout the window has no size, so a 1080 x 1920 bitmap is used.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality of 100 does not affect it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
