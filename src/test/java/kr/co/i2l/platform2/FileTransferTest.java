/*
 * Drives file uploads and downloads the way a page does, through the object the launched screen's
 * main WebView exposes as I2LInterface, and checks what reached the server, the disk, the
 * notifications, the download table and the storage screen's list. Before each test, launch()
 * mounts storage, reports free space, starts the app through AppRun, takes that bridge object and
 * clears the scripts recorded during startup, so every assertion on RecordingWebView.scripts sees
 * only what the test caused. Picker and camera requests are read from run.outside and answered
 * through the screen's activity result, and run.follow() or run.settle() lets the queued work
 * finish before anything is checked. The later tests call DownloadExecutorService and
 * HttpFileUploadService directly, one of them against a local HttpServer that ignores Range.
 */
package kr.co.i2l.platform2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.DaoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import common.lib.http.DownloadExecutorService;
import common.lib.http.DownloadInterface;
import common.lib.http.HttpFileUploadItem;
import common.lib.http.HttpFileUploadService;
import common.lib.http.HttpFileUploadServiceInterface;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import kr.co.i2l.platform2.activity.ActStorage;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.dao.DownloadFileBean;
import kr.co.i2l.platform2.dao.DownloadFileDao;
import kr.co.i2l.platform2.inherite.FragPageCommon;

/**
 * J15 upload, J16 download and J17 storage screen, from ActMain against the stand-in server: the
 * page's script is played through I2LInterface, the picker and camera through the activity result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileTransferTest.RecordingWebView.class)
public class FileTransferTest {

    /** Keeps every script the app runs in a page, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because a shadow exists per WebView while the tests read the list without holding
         * one; it is shared across tests and only emptied in launch().
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before delegating, so the list keeps the order in which scripts were run
            // even if running one leads to another.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * A download of SERVER plus a name is checked against served(name), the bytes under
     * stubs/server/files/media with that name.
     */
    private static final String SERVER = "http://demo.appserver.example/media/";
    /**
     * Sent with every Native* upload call; the server must report boardId as "free" and the number
     * seq 7 as the string "7".
     */
    private static final String FIELDS = "{\"boardId\":\"free\",\"seq\":7}";
    /**
     * Must be the last script after each upload, whether it succeeded, was cancelled or failed.
     */
    private static final String FINISHED = "nativeInterface.callbackFinishedUpload();";
    /**
     * Matched whole with matches(), so a script with anything around the call is not counted;
     * group 2 is the numeric upload id, e.g. '12' gives 12.
     */
    private static final Pattern DISPATCHED = Pattern.compile("nativeInterface\\.dispatchUploadFile\\('(.+)','(\\d+)','(.+)'\\);");

    private final Application app = RuntimeEnvironment.getApplication();
    private AppRun run;
    private Activity screen;
    private FragPageCommon.PageViewInterface page;
    private HttpServer other;

    @Before
    public void launch() {
        // a device with its storage mounted, holding the public folders, and space free
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Points external storage at the folder Environment reports for public directories, so the
        // Pictures and Movies folders looked up later lie under the mounted storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // Registers 1 << 20 = 1,048,576 blocks at "/", with 1 << 19 = 524,288 free and available,
        // so any free-space check sees half the blocks free.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        run = new AppRun();
        screen = run.launch();
        // The bridge object the page's script would call; tests call its Native* methods directly
        // instead of running page script.
        page = (FragPageCommon.PageViewInterface) Shadows.shadowOf(LaunchTest.mainWebView(screen)).getJavascriptInterface("I2LInterface");
        // Without this, scripts run while launching would come first and break the exact script
        // counts asserted below.
        RecordingWebView.scripts.clear();
    }

    @After
    public void stopServer() {
        run.stop();
        if (other != null)
            other.stop(0);
    }

    private static byte[] served(String name) throws Exception {
        // Read relative to the working directory, so the tests expect to run from the project
        // root.
        return Files.readAllBytes(Paths.get("stubs/server/files/media", name));
    }

    /** The picker or camera the page asked for. */
    private Intent asked() {
        // Follow first so the request the page caused has been started and recorded; with nothing
        // recorded, get(-1) throws and the test fails there.
        run.follow();
        return run.outside.get(run.outside.size() - 1);
    }

    /** The picker or camera answers as it does on a device. */
    private void answer(Intent request, int result, Intent data) {
        // Delivers the result to the screen's onActivityResult as the platform would, then lets
        // the resulting upload run to its end.
        Shadows.shadowOf(screen).receiveResult(request, result, data);
        run.follow();
    }

    /** A picked item: a content uri whose bytes the media provider serves. */
    private Intent picked(String path, byte[] bytes) {
        Uri uri = Uri.parse("content://media/external/" + path);
        Shadows.shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return new Intent().setData(uri);
    }

    /** Upload ids the page was given by dispatchUploadFile, in order. */
    private static List<Integer> dispatchedIds() {
        List<Integer> ids = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            // Scripts that are not a whole dispatchUploadFile call are skipped, so progress and
            // finish calls add no ids.
            Matcher m = DISPATCHED.matcher(script);
            if (m.matches())
                ids.add(Integer.parseInt(m.group(2)));
        }
        return ids;
    }

    /** The bytes the app sent for that upload: its resized copy in the cache folder. */
    private byte[] sent(Path kept) throws Exception {
        // The server's stored file is compared with this cache copy of the same name instead of
        // with the picked bytes, since pictures are resized before sending; videos are compared
        // with served("clip.mp4") instead.
        return Files.readAllBytes(new File(app.getCacheDir(), kept.getFileName().toString()).toPath());
    }

    private Notification notification(String title) {
        // Returns the first posted notification whose title matches, or null; String.valueOf turns
        // a missing title into "null" instead of throwing.
        for (Notification n : Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                return n;
        return null;
    }

    private DownloadFileBean row(String url) {
        DownloadFileDao dao = new DownloadFileDao(app);
        try {
            // Rows are keyed by the MD5 of the download url, so the exact url string must be
            // passed; the dao is closed in finally even when the select throws.
            return dao.selectContents(Util.stringToMD5(url));
        } finally {
            dao.close();
        }
    }

    private List<View> rows(Activity storage) {
        RecyclerView list = storage.findViewById(R.id.recyclerView);
        // A RecyclerView creates row views only once measured and laid out; the exact 1080 by 1920
        // size is used so its children are the rows that fit on that screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    /** A finger held on the view past the long-press time, then lifted. */
    private void longPress(View view) {
        // Both events share one down time so the view treats them as one gesture at the same
        // point.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Running the main looper 200 ms past the long-press timeout lets the long-press callback
        // fire before the finger lifts.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        run.follow();
    }

    private DownloadExecutorService downloads() {
        // Gives the running service object so tests can call its methods and register listeners on
        // it directly.
        return (DownloadExecutorService) run.service(new Intent(app, DownloadExecutorService.class));
    }

    /** A caller of the download service: the callbacks it heard, each also handed to on. */
    private static class Caller implements DownloadInterface {
        /**
         * Copy-on-write because callbacks can arrive on worker threads while the test thread reads
         * the list.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();
        Consumer<String> on = event -> {};

        private void hear(String event) {
            heard.add(event);
            on.accept(event);
        }

        /**
         * Waiting and percent callbacks are not recorded, so heard holds only start, stop,
         * complete and error in the order they came.
         */
        public void onDownloadWatting(String url) {}
        public void onDownloadStart(String url, String path) { hear("start"); }
        public void onDownloadStop(String url) { hear("stop"); }
        public void onDownloadPercent(String url, int percent) {}
        public void onDownloadComplete(String url, String path) { hear("complete"); }
        public void onDownloadError(String url, String message) { hear("error"); }
    }

    /** A client of the upload service: what it was told, and what it does once told of completion. */
    private static class UploadClient implements HttpFileUploadServiceInterface {
        /**
         * Copy-on-write for the same reason as in Caller: the service may call back from its own
         * threads.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();
        Runnable onCompleted = () -> {};

        public void onStart(int count) {}
        public void onProgress(int fileno, int percent, long size) {}
        public void onCompleted(String json) { heard.add("completed"); onCompleted.run(); }
        public void onError(String message) { heard.add("error " + message); }
    }

    /** Another host's file server, reached directly: it sends guide.txt whole whatever Range asks, chunked with no length or not. */
    private String otherServer(boolean chunked) throws Exception {
        byte[] guide = served("guide.txt");
        // Port 0 lets the system choose a free port, read back below through getAddress().
        other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            // With the JDK server a length of 0 sends a chunked body with no Content-Length;
            // otherwise the exact length is sent.
            ex.sendResponseHeaders(200, chunked ? 0 : guide.length);
            ex.getResponseBody().write(guide);
            ex.close();
        });
        other.start();
        // Keeps requests to the loopback address off any configured proxy; the property stays set
        // for the rest of the run.
        System.setProperty("http.nonProxyHosts", "127.0.0.1");
        return "http://127.0.0.1:" + other.getAddress().getPort() + "/guide.txt";
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.txtTitle)).getText().toString();
    }

    private static int icon(View row) {
        // Gives the drawable resource the row's type icon was made from, compared with R.drawable
        // ids.
        return Shadows.shadowOf(((ImageView) row.findViewById(R.id.imgFileType)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pickedPictureIsUploadedWithThePageFieldsAndThePageIsTold() throws Exception {
        page.NativePickPic(FIELDS);
        Intent picker = asked();
        // Picking a picture opens the generic content picker rather than a camera.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        answer(picker, Activity.RESULT_OK, picked("images/media/31", served("photo.png")));

        List<String> scripts = RecordingWebView.scripts;
        // Exactly three scripts: full progress, the one dispatch with the server url and id, and
        // the finish call.
        assertEquals(3, scripts.size());
        assertEquals("nativeInterface.dispatchProgress(100);", scripts.get(0));
        Matcher dispatched = DISPATCHED.matcher(scripts.get(1));
        assertTrue(scripts.get(1), dispatched.matches());
        assertEquals(FINISHED, scripts.get(2));
        int id = Integer.parseInt(dispatched.group(2));
        Path kept = run.server.uploadedFile(id);
        // The url handed to the page ends in /uploads/<id>/<name the server stored the file
        // under>.
        assertTrue(dispatched.group(1).endsWith("/uploads/" + id + "/" + kept.getFileName()));
        assertArrayEquals(sent(kept), Files.readAllBytes(kept));
        assertEquals("free", run.server.uploadFields(id).get("boardId"));
        assertEquals("7", run.server.uploadFields(id).get("seq"));
    }

    @Test
    public void takenPictureAndPickedOrTakenVideosReachTheSameUpload() throws Exception {
        page.NativeTakePic(FIELDS);
        Intent camera = asked();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes into the uri the app passed as EXTRA_OUTPUT and answers with no data,
        // so the test writes the photo there before answering.
        try (OutputStream photo = app.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.write(served("photo.png"));
        }
        answer(camera, Activity.RESULT_OK, null);
        page.NativePickVideo(FIELDS);
        answer(asked(), Activity.RESULT_OK, picked("video/media/5", served("clip.mp4")));
        page.NativeTakeVideo(FIELDS);
        answer(asked(), Activity.RESULT_OK, picked("video/media/6", served("clip.mp4")));

        List<Integer> ids = dispatchedIds();
        // One dispatch for each of the three uploads: the taken picture, the picked video and the
        // taken video.
        assertEquals(3, ids.size());
        assertArrayEquals(sent(run.server.uploadedFile(ids.get(0))), Files.readAllBytes(run.server.uploadedFile(ids.get(0))));
        assertArrayEquals(served("clip.mp4"), Files.readAllBytes(run.server.uploadedFile(ids.get(1))));
        assertArrayEquals(served("clip.mp4"), Files.readAllBytes(run.server.uploadedFile(ids.get(2))));
        for (int id : ids)
            assertEquals("free", run.server.uploadFields(id).get("boardId"));
        assertEquals(FINISHED, RecordingWebView.scripts.get(RecordingWebView.scripts.size() - 1));
    }

    @Test
    public void cancelledPickOnlyEndsTheUploadAndServerErrorToastsAndEndsIt() throws Exception {
        page.NativePickPic(FIELDS);
        // A cancelled picker must still finish the upload so the page leaves its waiting state,
        // and nothing is dispatched.
        answer(asked(), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(FINISHED), RecordingWebView.scripts);

        RecordingWebView.scripts.clear();
        page.NativePickVideo(FIELDS);
        // An empty picked file is refused by the server; the page is only told the upload
        // finished, and the server's message appears in a toast.
        answer(asked(), Activity.RESULT_OK, picked("video/media/7", new byte[0]));
        assertEquals(Arrays.asList(FINISHED), RecordingWebView.scripts);
        assertEquals("Upload error = Empty file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadedFileIsStoredNotifiedAndShownOnTheStorageScreen() throws Exception {
        // Opened before the download so the test sees the list update itself while the screen
        // stays open.
        Activity storage = run.start(BuilderDao.getInstance().getStorageActivityIntent(app, app.getString(R.string.app_id)));
        assertTrue(rows(storage).isEmpty());

        String url = SERVER + "guide.txt";
        page.NativeDownloadFile(url);
        run.follow();

        // Files from NativeDownloadFile go to Storage under the app's own downloads folder, not to
        // public storage.
        File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Storage/guide.txt");
        assertArrayEquals(served("guide.txt"), Files.readAllBytes(saved.toPath()));
        assertEquals(saved.getPath(), row(url).getPath());
        Notification done = notification(app.getString(R.string.download_complate));
        assertEquals("guide.txt", String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Tapping the completion notification opens the storage screen.
        assertEquals(ActStorage.class.getName(), Shadows.shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("guide.txt", title(rows(storage).get(0)));

        // Asking again for a url that already has a row gives a toast and no second file; the
        // folder still holds one entry.
        page.NativeDownloadFile(url);
        run.follow();
        assertEquals(app.getString(R.string.already_downloaded), ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved.getParentFile().list().length);
    }

    @Test
    public void picturesAndVideosGoToTheGalleryUnderFreeNames() throws Exception {
        page.NativeDownloadPicture(SERVER + "photo.png");
        run.follow();
        page.NativeDownloadPicture(SERVER + "photo.png");
        // The second picture of the same name must not overwrite the first, so it is saved as
        // photo(1).png.
        run.follow();
        page.NativeDownloadVideo(SERVER + "clip.mp4");
        run.follow();

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        List<File> saved = Arrays.asList(new File(pictures, "photo.png"), new File(pictures, "photo(1).png"), new File(movies, "clip.mp4"));
        for (File file : saved)
            assertArrayEquals(served(file.getName().replace("(1)", "")), Files.readAllBytes(file.toPath()));
        assertEquals(new HashSet<>(Arrays.asList(saved.get(0).getPath(), saved.get(1).getPath(), saved.get(2).getPath())),
                ShadowMediaScannerConnection.getSavedPaths());
        // Pictures and videos go to the gallery through the media scanner and get no download row.
        assertNull(row(SERVER + "photo.png"));
    }

    @Test
    public void downloadsAskedBeforeTheServiceConnectsAllFinish() throws Exception {
        page.NativeDownloadFile(SERVER + "guide.txt");
        page.NativeDownloadPicture(SERVER + "photo.png");
        // both requests reach the service before its bind to the executor connects
        ShadowApplication shadow = Shadows.shadowOf(app);
        // Both start intents are taken in order and handed to one service with start ids 1 and 2
        // before follow(), so both arrive before the executor is bound.
        Intent first = shadow.getNextStartedService(), second = shadow.getNextStartedService();
        Service downloader = run.service(first);
        downloader.onStartCommand(first, 0, 1);
        downloader.onStartCommand(second, 0, 2);
        run.follow();

        File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Storage/guide.txt");
        assertArrayEquals(served("guide.txt"), Files.readAllBytes(saved.toPath()));
        File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo.png");
        assertArrayEquals(served("photo.png"), Files.readAllBytes(picture.toPath()));
        // Once both downloads end, the service stops itself.
        assertTrue(Shadows.shadowOf(downloader).isStoppedBySelf());
    }

    @Test
    public void missingFileEndsInAnErrorNotificationWithoutRow() {
        String url = SERVER + "missing.txt";
        page.NativeDownloadFile(url);
        run.follow();

        // A url the server has no file for ends in a notification titled with the error.
        assertTrue(notification("Error(Invalid file path)") != null);
        assertNull(row(url));
        // The Storage folder must exist but be empty: list() on a missing folder returns null and
        // this line would throw.
        assertEquals(0, new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Storage").list().length);
    }

    @Test
    public void storageScreenListsOpensSharesAndDeletesDownloads() throws Exception {
        page.NativeDownloadFile(SERVER + "guide.txt");
        run.follow();
        page.NativeDownloadFile(SERVER + "photo.png");
        run.follow();
        Notification done = notification(app.getString(R.string.download_complate));
        // The storage screen is opened with the intent the completion notification carries.
        Activity storage = run.start(Shadows.shadowOf(done.contentIntent).getSavedIntent());

        List<View> rows = rows(storage);
        assertEquals(2, rows.size());
        // The later download, photo.png, is listed first, and each row's icon follows the file's
        // type.
        assertEquals("photo.png", title(rows.get(0)));
        assertEquals(R.drawable.t_img, icon(rows.get(0)));
        View guide = rows.get(1);
        assertEquals("guide.txt", title(guide));
        assertEquals(R.drawable.t_txt, icon(guide));

        File file = new File(row(SERVER + "guide.txt").getPath());
        guide.performClick();
        run.follow();
        Intent open = run.outside.get(run.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        // Tapping a row opens the file for viewing with its text type and the uri
        // SystemUtil.getFileToUri gives for it.
        assertEquals(SystemUtil.getFileToUri(app, file), open.getData());

        guide.findViewById(R.id.btnShare).performClick();
        run.follow();
        // The share button starts a chooser; the send intent it wraps carries the same uri as the
        // view intent.
        Intent share = run.outside.get(run.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(open.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        int started = run.outside.size();
        longPress(guide);
        // A long press starts nothing outside the app; it only shows the options dialog, whose
        // first item is taken here.
        assertEquals(started, run.outside.size());
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 0, 0);
        run.follow();
        // Choosing that item deletes the file and its row, and the open list drops it to just
        // photo.png.
        assertFalse(file.exists());
        assertNull(row(SERVER + "guide.txt"));
        rows = rows(storage);
        assertEquals(1, rows.size());
        assertEquals("photo.png", title(rows.get(0)));
    }

    @Test
    public void downloadReplacesWhatAFailedAttemptLeftInItsTempFile() throws Exception {
        File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Storage/guide.txt");
        saved.getParentFile().mkdirs();
        // A leftover partial file named with the _TEMP suffix must be replaced, not appended to or
        // kept.
        Files.write(Paths.get(saved.getPath() + "_TEMP"), "cut short".getBytes());
        page.NativeDownloadFile(SERVER + "guide.txt");
        run.follow();
        assertArrayEquals(served("guide.txt"), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void completeFileAtTheTargetPathStaysThere() throws Exception {
        File file = new File(app.getFilesDir(), "guide.txt");
        Files.write(file.toPath(), served("guide.txt"));
        // A file already complete at the target path is left as it is; the null caller means no
        // callbacks are heard.
        downloads().excuteDownload(SERVER + "guide.txt", file.getPath(), null);
        run.settle();
        assertArrayEquals(served("guide.txt"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void resumeFromAServerIgnoringRangeKeepsTheWholeFileOnly() throws Exception {
        File file = new File(app.getFilesDir(), "guide.txt");
        // Only the first 10 bytes are present, so the download resumes; the server answers with
        // the whole file, and the result must be the whole file, not those 10 bytes plus it.
        Files.write(file.toPath(), Arrays.copyOf(served("guide.txt"), 10));
        downloads().excuteDownload(otherServer(false), file.getPath(), null);
        run.settle();
        assertArrayEquals(served("guide.txt"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void replyWithNoLengthIsReadToItsEnd() throws Exception {
        File file = new File(app.getFilesDir(), "guide.txt");
        // With no Content-Length the reply must be read until the stream ends.
        downloads().excuteDownload(otherServer(true), file.getPath(), null);
        run.settle();
        assertArrayEquals(served("guide.txt"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadStoppedAndAskedForAgainKeepsItsNewEntry() {
        DownloadExecutorService downloads = downloads();
        String url = SERVER + "guide.txt";
        String path = new File(app.getFilesDir(), "guide.txt").getPath();
        List<Boolean> downloading = new ArrayList<>();
        Caller caller = new Caller();
        // On the first start the download is stopped and asked for again; on any later start the
        // test records whether the url counts as downloading, so [true] means one restart that is
        // seen as running.
        caller.on = event -> {
            if (event.equals("start") && !caller.heard.contains("stop")) { // stopped at once and asked for again
                downloads.cancelPreDownload(url);
                downloads.excuteDownload(url, path, null);
            } else if (event.equals("start")) {
                downloading.add(downloads.isDownloading(url));
            }
        };
        // Registered as a client so it hears downloads started by intent, which carry no caller of
        // their own.
        downloads.setClient(caller);
        // started by intent: one worker, so the new download waits for the stopped one to end
        app.startService(new Intent(app, DownloadExecutorService.class).setAction(DownloadExecutorService.ACTION_START_DOWNLOAD)
                .putExtra(DownloadExecutorService.PARAMETER_DOWNLOAD_URL, url).putExtra(DownloadExecutorService.PARAMETER_FILE_PATH, path));
        run.follow();
        assertEquals(Arrays.asList(true), downloading);
    }

    @Test
    public void eachClientHearsTheEndThoughOneStopsListeningOnIt() {
        DownloadExecutorService downloads = downloads();
        Caller first = new Caller(), second = new Caller();
        // The first client removes itself while the completion is being reported; the second must
        // still hear start and complete.
        first.on = event -> {
            if (event.equals("complete"))
                downloads.removeClient(first);
        };
        downloads.setClient(first);
        downloads.setClient(second);
        downloads.excuteDownload(SERVER + "guide.txt", new File(app.getFilesDir(), "guide.txt").getPath(), null);
        run.settle();
        assertEquals(Arrays.asList("start", "complete"), second.heard);
    }

    @Test
    public void serviceDestroyedMidDownloadStillTellsItsCaller() {
        DownloadExecutorService downloads = downloads();
        Caller caller = new Caller();
        // Ending the service inside the start callback must still report an error to the caller
        // after start.
        caller.on = event -> {
            if (event.equals("start"))
                downloads.onDestroy(); // the system ends the service while the download runs
        };
        downloads.excuteDownload(SERVER + "guide.txt", new File(app.getFilesDir(), "guide.txt").getPath(), caller);
        run.settle();
        assertEquals(Arrays.asList("start", "error"), caller.heard);
    }

    @Test
    public void eachUploadClientHearsTheEndThoughOneUnbindsOnIt() throws Exception {
        HttpFileUploadService uploads = (HttpFileUploadService) run.service(new Intent(app, HttpFileUploadService.class));
        UploadClient first = new UploadClient(), second = new UploadClient();
        // Same case as for downloads: the first client removes itself on completion, and the
        // second must still hear it once.
        first.onCompleted = () -> uploads.removeClient(first);
        uploads.setClient(first);
        uploads.setClient(second);
        File photo = new File(app.getCacheDir(), "photo.png");
        Files.write(photo.toPath(), served("photo.png"));
        // Started by intent as the app would, with one file part named "file" pointing at the
        // cache copy.
        app.startService(new Intent(app, HttpFileUploadService.class).setAction(HttpFileUploadService.ACTION_UPLOAD)
                .putExtra(HttpFileUploadService.URL, "http://demo.appserver.example/contents/ckeditor/upload")
                .putParcelableArrayListExtra(HttpFileUploadService.UPLOAD_ITEM_LIST, new ArrayList<>(Arrays.asList(
                        new HttpFileUploadItem(HttpFileUploadItem.UPLOAD_ITEM_TYPE.FILE, "file", "photo.png", photo.getPath())))));
        run.follow();
        assertEquals(Arrays.asList("completed"), second.heard);
    }

    /** True while the storage screen's load waits on its way into the database. */
    private static boolean waitingInLoad() {
        // A thread BLOCKED with a frame of the storage screen's load task is the first load
        // waiting on the class lock the test holds.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet())
            if (entry.getKey().getState() == Thread.State.BLOCKED)
                for (StackTraceElement frame : entry.getValue())
                    if (frame.getClassName().endsWith("ActStorage$GetContentsInfoTask"))
                        return true;
        return false;
    }

    @Test
    public void refreshWhileTheListStillLoadsShowsEachDownloadOnce() throws Exception {
        page.NativeDownloadFile(SERVER + "guide.txt");
        run.follow();
        page.NativeDownloadFile(SERVER + "photo.png");
        run.follow();

        Activity storage;
        // the first load is held in its database read while a finished download asks for a refresh
        synchronized (DaoManager.class) {
            // Built directly, not through run, so its first load starts while the test still holds
            // the lock.
            storage = Robolectric.buildActivity(ActStorage.class, BuilderDao.getInstance().getStorageActivityIntent(app,
                    app.getString(R.string.app_id))).setup().get();
            // Waits up to 20000 ms for the load to block before sending the refresh, so the two
            // loads overlap.
            for (long end = System.currentTimeMillis() + 20000; !waitingInLoad() && System.currentTimeMillis() < end; )
                Thread.sleep(10);
            // Sent synchronously while the first load is still held, so a second load starts
            // before the first finishes.
            LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("i2l.app.BROADCAST_REFRESH_DOWNLOAD"));
        }
        // Releasing the lock lets both loads run; the list must end with two rows, not each
        // download twice.
        run.settle();

        List<View> rows = rows(storage);
        assertEquals(2, rows.size());
        assertEquals("photo.png", title(rows.get(0)));
        assertEquals("guide.txt", title(rows.get(1)));
    }
}
