/*
 * Drives HttpRequest, CookieHelper and HttpImageView against the local server AppRun starts, with
 * a fresh AppRun before each test and a stop after it. String requests are checked for JSON result
 * parsing, session cookie reuse, query values that arrive unchanged, failure codes and messages,
 * and answering from the cache once the server is stopped. Image loads are checked for rounding,
 * disk-cache reloads, the listener seeing the unrounded bitmap, and which of several overlapping
 * loads ends up shown. Image results arrive in timed batches, so those tests advance the clock in
 * steps through settleUntil instead of sleeping.
 */
package kr.co.i2l.platform2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import common.lib.CommonConstant.CACHE_TYPE;
import common.lib.http.CookieHelper;
import common.lib.http.HttpRequest;
import common.lib.http.HttpRequest.Method;
import common.lib.http.HttpRequest.ResponseParser;
import common.lib.utility.ThreadPool;
import common.lib.widget.HttpImageView;

/**
 * J23: the library's HttpRequest and HttpImageView against the stand-in server, as a caller uses them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpLibraryTest {

    private static final String API = "http://demo.appserver.example";

    /**
     * Robolectric's application context, used for HttpRequest.getInstance and the cache directory.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private AppRun run;

    @Before
    public void startApp() throws Exception {
        run = new AppRun();
    }

    @After
    public void stopServer() {
        run.stop();
    }

    /**
     * Pairs alternating key and value arguments; e.g. params("a", "1", "b", "2") gives {a=1, b=2}.
     * An odd count throws ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps
     * its later value.
     */
    private static Map<String, String> params(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            map.put(kv[i], kv[i + 1]);
        return map;
    }

    @Test
    public void requestsReachTheServerWithItsCookieAndAreCached() {
        HttpRequest http = HttpRequest.getInstance(app);
        // This call passes two extra flags; the cached read at the end of the test depends on this
        // response having been stored, so changing them can break that read.
        ResponseParser info = http.requestString(API + "/app/info/demo-app", Method.GET, params("appVersion", "1"), false, true);
        assertTrue(info.isSucess());
        assertEquals("Demo App", info.getJsonBody().getAsJsonObject("app").get("name").getAsString());
        // The server must have set a JSESSIONID cookie, which CookieManager now holds for the
        // address.
        String cookie = CookieManager.getInstance().getCookie(API);
        assertTrue(cookie, cookie.startsWith("JSESSIONID="));

        String endpoint = API + "/sns/endpoint";
        // POST creates a registration and answers with its endpointArn, which the PUT, both
        // DELETEs and the server-side lookup then use as the key.
        String arn = http.requestString(endpoint, Method.POST, params("appId", "demo-app", "udid", "token-1"))
                .getJsonBody().get("endpointArn").getAsString();
        assertTrue(http.requestString(endpoint, Method.PUT, params("endpointArn", arn, "udid", "token-2")).isSucess());
        assertEquals("token-2", run.server.registrations().get(arn).get("udid"));
        assertTrue(http.requestString(endpoint, Method.DELETE, params("endpointArn", arn)).isSucess());
        // Deleting a second time shows how failures surface: a 404 code, isSucess false, and
        // getResMsg carrying the server's message text.
        ResponseParser gone = http.requestString(endpoint, Method.DELETE, params("endpointArn", arn));
        assertFalse(gone.isSucess());
        assertEquals(404, gone.getResCode());
        assertEquals("No endpoint: " + arn, gone.getResMsg());
        // sent back on every call, so the stand-in never had to start another session
        assertEquals(cookie, CookieManager.getInstance().getCookie(API));

        // With the server stopped only the cache can answer; an equal body shows the copy stored
        // by the first request was used.
        run.stop();
        ResponseParser cached = http.requestString(API + "/app/info/demo-app", Method.GET, params("appVersion", "1"), true);
        assertTrue(cached.isSucess());
        assertEquals(info.getResBodyString(), cached.getResBodyString());
    }

    @Test
    public void getValuesReachTheServerAsGiven() {
        HttpRequest http = HttpRequest.getInstance(app);
        // The plus sign must reach the server as given rather than turning into a space; the POST
        // made in the same session then shows which user the server recorded.
        http.requestString(API + "/login.do", Method.GET, params("id", "tom+jerry@mail.example"));
        String arn = http.requestString(API + "/sns/endpoint", Method.POST, params("appId", "demo-app", "udid", "token-1"))
                .getJsonBody().get("endpointArn").getAsString();
        assertEquals("tom+jerry@mail.example", run.server.registrations().get(arn).get("user"));
    }

    @Test
    public void cookiesOfASecureAddressIncludeItsSecureOnes() {
        // A Secure cookie set on the https origin must be included when reading cookies for a path
        // under that origin.
        CookieManager.getInstance().setCookie("https://demo.appserver.example", "token=abc; Secure");
        assertEquals("token=abc", CookieHelper.getCookieString("https://demo.appserver.example/media/guide.txt"));
    }

    @Test
    public void failedCallsReportTheirCode() {
        HttpRequest http = HttpRequest.getInstance(app);
        // A missing image reports its HTTP 404, while /page/greeting reports -1, the same code
        // getResultCode gives for a body with no result object.
        ResponseParser missing = http.requestString(API + "/image/none.png", Method.GET, null);
        assertEquals(404, missing.getResCode());
        assertFalse(missing.isSucess());
        ResponseParser page = http.requestString(API + "/page/greeting", Method.GET, null);
        assertEquals(-1, page.getResCode());
        assertFalse(page.isSucess());
        // Parsing rules: no result object gives -1, no message gives "", and a code sent as the
        // string "200" is read as the number 200.
        assertEquals(-1, HttpRequest.getResultCode("{\"body\":{}}"));
        assertEquals("", HttpRequest.getResultMsg("{\"result\":{\"code\":500}}"));
        assertEquals(200, HttpRequest.getResultCode("{\"result\":{\"code\":\"200\",\"message\":\"OK\"}}"));
    }

    @Test
    public void imageViewLoadsRoundedAndReloadsFromDiskCache() {
        // The round and roundSize attributes come through an attribute set, the way inflation
        // would pass them to the constructor.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HttpImageView image = new HttpImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.common.lib.R.attr.round, "true")
                .addAttribute(android.common.lib.R.attr.roundSize, "20px").build());
        // The 100x100 size fixes the size of the rounded bitmap, which assertRounded checks by
        // width.
        activity.setContentView(image, new ViewGroup.LayoutParams(100, 100));
        run.settle();
        String url = API + "/image/square.png";

        // The first load fetches from the server and keeps the result in the disk cache.
        image.load(url, CACHE_TYPE.TTL_DISK_CACHE);
        settleUntil(() -> shown(image) != null);
        assertRounded(shown(image));

        // After the server stops, the reload clears the view at once and must then refill it from
        // disk.
        run.stop();
        image.load(url, CACHE_TYPE.TTL_DISK_CACHE);
        assertNull(shown(image));
        settleUntil(() -> shown(image) != null);
        assertRounded(shown(image));
    }

    @Test
    public void imageViewListenerGetsTheBitmapBeforeItIsRounded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HttpImageView image = new HttpImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.common.lib.R.attr.round, "true")
                .addAttribute(android.common.lib.R.attr.roundSize, "20px").build());
        activity.setContentView(image, new ViewGroup.LayoutParams(100, 100));
        List<Bitmap> beforeRound = new ArrayList<>();
        // Collects each bitmap handed to the listener.
        image.setImageListener(beforeRound::add);

        image.load(API + "/image/square.png", CACHE_TYPE.NO_CACHE);
        settleUntil(() -> shown(image) != null);
        assertRounded(shown(image));
        // Pixel (0,0) is opaque here but transparent in the shown bitmap, so the listener received
        // the bitmap before its corners were cut.
        assertEquals(0xFF2196F3, beforeRound.get(0).getPixel(0, 0));
    }

    @Test
    public void imageViewGivenAFileKeepsItOverTheUrlItWasLoading() throws Exception {
        HttpImageView image = plainImageView();
        File file = new File(app.getCacheDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // A network load is overtaken by a file load; after 3000 ms, time enough for the network
        // result, the file's red must still be shown.
        image.load(API + "/media/photo.png", CACHE_TYPE.NO_CACHE);
        image.load(file.getPath());
        run.advance(3000);
        assertEquals(Color.RED, shown(image).getPixel(5, 5));
    }

    @Test
    public void imageViewCancelsItsNewLoadAfterAnOldResultArrivesLate() throws InterruptedException {
        HttpImageView image = plainImageView();
        String first = API + "/image/square.png", second = API + "/media/photo.png";
        for (String url : new String[]{first, second}) { // both kept in the disk cache
            image.load(url, CACHE_TYPE.TTL_DISK_CACHE);
            settleUntil(() -> shown(image) != null);
        }

        // Casting the library's pool to ThreadPoolExecutor exposes its completed-task count, which
        // moves when the disk load of first finishes.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadPool.getThreadPool();
        long done = pool.getCompletedTaskCount();
        image.load(first, CACHE_TYPE.TTL_DISK_CACHE);
        // Polls up to 500 times 10 ms, about 5 s of real time, and carries on even if the count
        // never moves.
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() == done; i++)
            Thread.sleep(10); // its result is on the way to the screen
        CountDownLatch busy = new CountDownLatch(1); // the pool's threads busy with other work
        // One blocking task per maximum pool thread keeps any new work queued until busy is
        // counted down.
        for (int i = 0; i < pool.getMaximumPoolSize(); i++)
            pool.submit(() -> {
                busy.await();
                return null;
            });
        // The load of second waits behind the blockers, so it has not started when first's result
        // is delivered on the next line.
        image.load(second, CACHE_TYPE.TTL_DISK_CACHE);
        ShadowLooper.idleMainLooper(); // the first's result arrives, too late to show
        // Loading an empty address must cancel the queued load of second, so after the pool is
        // freed and everything settles, nothing is shown.
        image.load("");
        busy.countDown();
        run.settle();
        assertNull(shown(image));
    }

    /**
     * An image view without rounding, laid out at 100x100 before any load.
     */
    private HttpImageView plainImageView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HttpImageView image = new HttpImageView(activity);
        activity.setContentView(image, new ViewGroup.LayoutParams(100, 100));
        run.settle();
        return image;
    }

    /** Lets time pass until done: Picasso hands results over in timed batches. */
    private void settleUntil(BooleanSupplier done) {
        // At most 50 steps of 250 ms, 12.5 s of clock; it returns whether or not done held,
        // leaving the failure to the following asserts.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
            run.advance(250);
    }

    private static Bitmap shown(HttpImageView image) {
        // Returns null when nothing is set; any other drawable than a BitmapDrawable throws
        // ClassCastException.
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /**
     * A rounded result is the full view width of 100, has a transparent corner at (0,0), and keeps
     * the source colour 0xFF2196F3 at the centre (50,50).
     */
    private static void assertRounded(Bitmap shown) {
        assertEquals(100, shown.getWidth());
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        assertEquals(0xFF2196F3, shown.getPixel(50, 50));
    }
}
