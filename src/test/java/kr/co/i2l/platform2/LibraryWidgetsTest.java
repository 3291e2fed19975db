/*
 * Exercises library widgets and helpers one at a time on a bare FragmentActivity, under
 * Robolectric with native graphics. The widgets covered are local image loading with its cache,
 * GIF files, popup placement, the map fragment, the looping pager, the parallax header and the
 * media controller bar. Orientation reports from sensor events, aspect-fitting texture views and
 * image-size arithmetic are checked too. show puts a single view on screen at a given size and
 * idles the main looper so layout has run before any assertion. waitFor polls for results posted
 * back from background work, and several tests instead make AsyncTask work run inline.
 */
package kr.co.i2l.platform2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import common.lib.listener.MultiScrollListener;
import common.lib.listener.OrientationCallbackListener;
import common.lib.listener.OrientationCallbackListener.ORIENTATION_TYPE;
import common.lib.media.MediaPlayerController;
import common.lib.media.VideoPlayer;
import common.lib.utility.ImageCalculator;
import common.lib.utility.ImageUtil;
import common.lib.viewcontroller.ParallaxHeaderViewController;
import common.lib.widget.GifView;
import common.lib.widget.InfinitePagerAdapter;
import common.lib.widget.InfiniteViewPager;
import common.lib.widget.LocalImage;
import common.lib.widget.MapViewCustom;
import common.lib.widget.PopupWindowCustom;
import common.lib.widget.ScalableTextureView;
import common.lib.widget.TextureViewCustom;

/**
 * J24: the library's widgets that no screen uses yet, each used on a screen as a caller would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryWidgetsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FragmentActivity activity;

    @Before
    public void openScreen() {
        // Each test gets a fresh activity, created, started and resumed by setup().
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Puts the view alone on the screen at that size and lets it lay out. */
    private <V extends View> V show(V view, int width, int height) {
        // A FrameLayout parent makes the given width and height the view's layout params.
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        activity.setContentView(root);
        idle();
        return view;
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next 100 ms of clock, including posted layout
        // passes.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of idling plus 50 ms of real sleep, about 10 s, letting background
        // decoding finish and post back; it gives up silently, and the assertions then fail.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void localImageShowsTheFileReducedToTheViewWidth() throws Exception {
        File photo = folder.newFile("photo.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalImage image = show(new LocalImage(activity), 100, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Capacity of 4 entries; load must put the decoded bitmap here under the file path.
        LruCache<String, Bitmap> cache = new LruCache<>(4);

        image.load(photo.getPath(), -1, cache);
        // Waits for the 400x200 file to be scaled to the 100 px width, 200 * 100 / 400 = 50 px
        // high, and for the wrap_content view to grow to that height.
        waitFor(() -> image.getDrawable() != null && image.getHeight() == 50);

        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(100, shown.getWidth());
        assertEquals(50, shown.getHeight());
        assertEquals(50, image.getHeight());
        // The same bitmap object that is shown must be the one cached under the path.
        assertSame(shown, cache.get(photo.getPath()));
    }

    /** A blue picture of that size in a file. */
    private File picture(String name, int width, int height) throws Exception {
        File file = folder.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void localImageLoadedBeforeLayoutShowsTheWholeFile() throws Exception {
        // AsyncTask work now runs inside load; the view is never laid out, so its width is 0 and
        // the full 400 px picture is shown unscaled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the task runs within load
        File photo = picture("photo.png", 400, 200);
        LocalImage image = new LocalImage(activity);

        image.load(photo.getPath(), -1, new LruCache<>(4));
        idle();
        assertEquals(400, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void localImageShowsNothingForAFileThatIsNoPicture() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File notes = folder.newFile("notes.txt");
        // A text file cannot be decoded, and the view must stay empty.
        Files.write(notes.toPath(), "no picture".getBytes());
        LocalImage image = show(new LocalImage(activity), 100, 100);

        image.load(notes.getPath(), -1, new LruCache<>(4));
        idle();
        assertNull(image.getDrawable());
    }

    @Test
    public void localImageReusedForAMissingFileKeepsItsPlaceholder() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LocalImage image = show(new LocalImage(activity), 100, 100);
        LruCache<String, Bitmap> cache = new LruCache<>(4);

        // Reusing the view for a missing file with black as the second argument must leave the
        // ColorDrawable placeholder instead of the earlier picture.
        image.load(picture("photo.png", 400, 200).getPath(), -1, cache);
        image.load(new File(folder.getRoot(), "gone.png").getPath(), android.R.color.black, cache);
        idle();
        assertTrue(image.getDrawable() instanceof ColorDrawable);
    }

    @Test
    public void gifViewOpensItsFileForMovie() throws Exception {
        GifView gif = show(new GifView(activity), 80, 80);
        // Before a file is given, drawGif throws NullPointerException.
        assertThrows(NullPointerException.class, gif::drawGif);

        gif.setGifImageFile(new File("src/test/resources/gif/two-frames.gif"));
        gif.drawGif();
        // Robolectric has no Movie decoder (decodeStream gives null), so no frame is drawn here
        gif.draw(new Canvas(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void popupShowsBelowItsAnchorAndClosesOnOutsideTouch() {
        View anchor = show(new View(activity), 200, 100);
        TextView content = new TextView(activity);
        content.setText("Popup");
        PopupWindowCustom popup = new PopupWindowCustom(anchor, content, false, false);
        // Shifts the popup left by a tenth of its content width.
        popup.setPaddingSide(0.1f);

        popup.show();
        idle();
        assertTrue(content.isShown());
        int[] at = new int[2];
        anchor.getLocationOnScreen(at);
        WindowManager.LayoutParams placed = (WindowManager.LayoutParams) content.getRootView().getLayoutParams();
        // Expected x is the anchor's left plus half its 200 px width minus 10% of the content
        // width, e.g. 0 + 100 - 6 = 94 for content 60 px wide; expected y is the anchor's top plus
        // its 100 px height, just below it.
        assertEquals(at[0] + 100 - (int) (0.1f * content.getMeasuredWidth()), placed.x);
        assertEquals(at[1] + 100, placed.y);

        // An ACTION_OUTSIDE touch on the popup's root view must dismiss it and detach the content.
        content.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        idle();
        assertFalse(content.isAttachedToWindow());
    }

    @Test
    public void mapViewAddsALiteMapFragmentAndReusesIt() {
        MapViewCustom map = new MapViewCustom(activity);
        // Gives the view an id, as a fragment container needs one.
        map.setId(View.generateViewId());
        show(map, 300, 200);
        FragmentManager fm = activity.getSupportFragmentManager();

        map.setInitialize(fm, 37.5665, 126.978, "City Hall");
        idle();
        // The fragment, found by the tag MapViewCustom.class.getName(), must sit inside the map
        // view with lite mode set in its MapOptions argument.
        Fragment fragment = fm.findFragmentByTag(MapViewCustom.class.getName());
        assertTrue(fragment instanceof SupportMapFragment);
        assertSame(map, fragment.getView().getParent());
        GoogleMapOptions options = fragment.getArguments().getParcelable("MapOptions");
        assertTrue(options.getLiteMode());

        // Play services' map renderer is not on this host, so onMapReady (camera, marker) never comes
        map.setInitialize(fm, 35.1796, 129.0756, "Station");
        idle();
        // A second setInitialize reuses the existing fragment instead of adding another.
        assertEquals(Collections.singletonList(fragment), fm.getFragments());
    }

    @Test
    public void infiniteViewPagerWrapsFromTheLastPageToTheFirst() {
        InfiniteViewPager pager = show(new InfiniteViewPager(activity), 400, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Height follows the width: 400 * 0.5 = 200, which is checked below.
        pager.setHeightRatio(0.5f);
        pager.setAdapter(new InfinitePagerAdapter() {
            @Override
            public int getRealCount() {
                // Three real pages; position % getRealCount() maps wrapped positions back to 0 to
                // 2.
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                page.setText("Page " + position % getRealCount());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        idle();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(200, pager.getHeight());

        // From the last real page, 2, showNext wraps round to 0.
        pager.setCurrentItem(2);
        pager.showNext();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void infiniteViewPagerLetsGoOfItsAdapter() {
        InfiniteViewPager pager = show(new InfiniteViewPager(activity), 400, 200);
        // A null adapter must be accepted and leave the current item at 0.
        pager.setAdapter(null);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void parallaxHeaderMovesAtHalfTheListScroll() {
        ListView list = new ListView(activity);
        MultiScrollListener scroll = new MultiScrollListener();
        ParallaxHeaderViewController parallax = new ParallaxHeaderViewController();
        // A ratio of 0.5 moves the header half the scrolled distance.
        parallax.setParallaxHeader(new View(activity), scroll, 0.5f);
        list.addHeaderView(parallax.getCustomHeader());
        list.setOnScrollListener(scroll);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 40; i++)
            rows.add("Row " + i);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        show(list, 400, 600);
        assertEquals(200, parallax.getCustomHeader().getHeight());

        // Scrolling 100 px must translate the header by 100 * 0.5 = 50 px, within 0.5 px.
        list.scrollListBy(100);
        idle();
        assertEquals(50f, parallax.getCustomHeader().getTranslationY(), 0.5f);
    }

    /** A button of the platform's media controller bar on screen. */
    private static View controlButton(String name) {
        // Looks up the platform's own id by name, e.g. pause or ffwd, and searches every window
        // view, since the controller bar is not in the activity's view tree; only a shown button
        // counts.
        int id = Resources.getSystem().getIdentifier(name, "id", "android");
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            View button = window.findViewById(id);
            if (button != null && button.isShown())
                return button;
        }
        throw new AssertionError("no " + name + " button shown");
    }

    @Test
    public void mediaPlayerControllerPlaysPausesAndSeeksThePlayer() throws Exception {
        TextureViewCustom video = show(new TextureViewCustom(activity), 320, 180);
        String url = "http://demo.appserver.example/video/clip.mp4";
        // Registers a 60000 ms clip for the URL so ShadowMediaPlayer can prepare and play it with
        // no network.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        VideoPlayer player = VideoPlayer.getInstance(activity);
        player.start(url, video.getSurface());
        idle();
        assertTrue(player.isPlaying());

        new MediaPlayerController(activity, false, video).enable();
        idle();
        // The pause button toggles, so the first click pauses and the second resumes.
        controlButton("pause").performClick();
        assertFalse(player.isPlaying());
        int at = player.getMediaPlayer().getCurrentPosition();
        controlButton("ffwd").performClick();
        idle();
        // ffwd must move 15000 ms ahead of the paused position.
        assertEquals(at + 15000, player.getMediaPlayer().getCurrentPosition());
        controlButton("pause").performClick();
        assertTrue(player.isPlaying());
        // Stops the player got from getInstance, so it is not left playing.
        player.stopVideo();
    }

    @Test
    public void orientationListenerReportsATurnOfTheDevice() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Adds an accelerometer to the shadow SensorManager so the listener has one to register
        // with.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        List<ORIENTATION_TYPE> turns = new ArrayList<>();
        OrientationCallbackListener orientation = new OrientationCallbackListener(activity, turns::add);
        orientation.enableListener();

        // gravity along the device's y axis (upright), then along its x axis (on its side)
        for (float[] gravity : new float[][]{{0, 9.8f, 0}, {0, 9.8f, 0}, {9.8f, 0, 0}})
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(gravity).build());
        // Two upright readings followed by one on the side must give exactly one LANDSCAPE report,
        // with nothing reported for the upright ones.
        assertEquals(Collections.singletonList(ORIENTATION_TYPE.LANDSCAPE), turns);

        orientation.disableListener();
        // disableListener must unregister from the sensor manager.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void scalableTextureViewKeepsTheContentAspect() {
        ScalableTextureView video = show(new ScalableTextureView(activity), 1080, 1920);
        // Fires the surface callback by hand with the view's 1080x1920 size.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1080, 1920);

        video.setContentSize(1920, 1080);
        idle();
        assertEquals(1080, video.getWidth());
        // 16:9 content in a 1080 px wide view gives a height of 1080 * 1080 / 1920 = 607.5, shown
        // as 608.
        assertEquals(608, video.getHeight());
    }

    @Test
    public void scalableTextureViewFitsAContentSizeGivenBeforeItsSurface() {
        ScalableTextureView video = show(new ScalableTextureView(activity), 1080, 1920);
        // Giving the content size before the surface must give the same 608 height, so the size is
        // kept and applied once the surface arrives.
        video.setContentSize(1920, 1080);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1080, 1920);
        idle();
        assertEquals(608, video.getHeight());
    }

    @Test
    public void imageSizesFitInsideOrCropAroundTheTarget() throws Exception {
        // FIT_CENTER of 200x100 into 100x100 scales by 0.5 to 100x50, centred with (100 - 50) / 2
        // = 25 px above.
        ImageCalculator fit = new ImageCalculator(ScaleType.FIT_CENTER, 200, 100, 100, 100);
        assertEquals(100, fit.getResizedImageWidth());
        assertEquals(50, fit.getResizedImageHeight());
        assertEquals(25, fit.getImgStartY());
        // CENTER_CROP of 100x200 fills the 100 px width, keeping a height of 200, with a start of
        // 50, half the 100 px overflow.
        ImageCalculator crop = new ImageCalculator(ScaleType.CENTER_CROP, 100, 200, 100, 100);
        assertEquals(200, crop.getResizedImageHeight());
        assertEquals(50, crop.getImgStartY());
        // A zero target size and FIT_XY both throw.
        assertThrows(Exception.class, () -> new ImageCalculator(ScaleType.FIT_CENTER, 200, 100, 0, 0));
        assertThrows(Exception.class, () -> new ImageCalculator(ScaleType.FIT_XY, 200, 100, 100, 100));

        Bitmap wide = Bitmap.createBitmap(301, 100, Bitmap.Config.ARGB_8888);
        // The odd 301 px width must still crop to exactly 100x100.
        Bitmap cropped = ImageUtil.resizeScaleType(wide, 100, 100, ScaleType.CENTER_CROP);
        assertEquals(100, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
        // A zero target size returns the same bitmap, unresized.
        assertSame(wide, ImageUtil.resizeBitmap(wide, 0, 0));
        byte[] png = ImageUtil.bitmapToByteArray(wide);
        // A 301x100 PNG aimed at 100x40 gives a sample size of 2, and a zero target gives 0.
        assertEquals(2, ImageUtil.getSampleSizeCalculation(100, 40, png));
        assertEquals(0, ImageUtil.getSampleSizeCalculation(0, 0, png));
    }
}
