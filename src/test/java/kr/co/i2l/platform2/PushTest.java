/*
 * Drives push registration, topic subscription, message receipt and the push history screen
 * through the real app under Robolectric, using an AppRun that holds the launched screens and a
 * test server that records registrations and subscriptions. Each test builds its own AppRun and
 * stores it in run so the @After hook can stop it. fcm() needs run to be set first, because it
 * asks AppRun for the FCMIntentService. Firebase's callbacks are replayed by calling onNewToken
 * and onMessageReceived directly. run.follow() or run.settle() then lets the resulting requests,
 * broadcasts and activity starts finish before the assertions read the screens, the server's
 * records, the notification manager and the PushHistoryDao database.
 */
package kr.co.i2l.platform2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kr.co.i2l.platform2.activity.ActNewPage;
import kr.co.i2l.platform2.activity.ActNewsHistory;
import kr.co.i2l.platform2.activity.ActPushDetail;
import kr.co.i2l.platform2.dao.PushHistoryDao;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;
import kr.co.i2l.platform2.domain.PushHistory;
import kr.co.i2l.platform2.inherite.ConfigOptionCommon;
import kr.co.i2l.platform2.menu.ActSideMenuType;
import kr.co.i2l.platform2.service.FCMIntentService;

/**
 * J12 push registration and subscription, J13 receiving a push, J14 the push history screen,
 * with Firebase's part played by calling FCMIntentService as its service does.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Gives the notification test a fresh directory for its copied app definition and served
     * files, and JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The Robolectric application used by every helper: it is the context for settings, shared
     * preferences, the notification manager and the history database.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until a test builds its AppRun, so stopServer has nothing to stop when a test fails
     * before that point.
     */
    private AppRun run;

    @Before
    public void deviceId() {
        // ANDROID_ID is set before each test, so any code that reads the device id gets the same
        // fixed value in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopServer() {
        if (run != null)
            run.stop();
    }

    /**
     * AppRun creates the messaging service the way the system would, so calls on it run with a
     * real service context; run must already be set, or this throws NullPointerException.
     */
    private FCMIntentService fcm() {
        return (FCMIntentService) run.service(new Intent(app, FCMIntentService.class));
    }

    /** Launches the app, then Firebase hands it a new token. */
    private Activity launchWithToken() {
        Activity screen = run.launch();
        // Replays Firebase issuing token-1, and the first test checks that this registers token-1
        // on the server under the endpoint ARN the app saves.
        fcm().onNewToken("token-1");
        // follow() lets the registration finish; it returns the next screen, which is dropped here
        // because callers need the launched screen.
        run.follow();
        return screen;
    }

    /**
     * The endpoint ARN the app saved after registering; the server's registration and subscription
     * records are read by this key.
     */
    private String arn() {
        return SharedPrefAppInfo.getInstance(app).getGCMEndpoinArn();
    }

    /**
     * Builds a data-only message with type, title and a description derived from the title;
     * messageId and extra are added only when non-null, so a null id yields a message with no
     * messageId entry at all.
     */
    private static RemoteMessage message(String id, String type, String title, String extra) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", type).addData("title", title).addData("description", "Details of " + title);
        if (id != null)
            builder.addData("messageId", id);
        if (extra != null)
            builder.addData("extra", extra);
        return builder.build();
    }

    /** The notifications posted in a push type's channel. */
    private List<Notification> notifications() {
        // Keeps only the notifications whose channel id equals the name of a PUSH_TYPE constant,
        // so any other notification the app posts is not counted.
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().filter(n -> Arrays.stream(FCMIntentService.PUSH_TYPE.values()).anyMatch(t -> t.name().equals(n.getChannelId())))
                .collect(Collectors.toList());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newTokenRegistersAndDrawerSwitchSubscribes() {
        run = new AppRun();
        Activity screen = launchWithToken();
        // Registration is checked on the server side: the record under the saved ARN must carry
        // token-1 as its udid.
        assertEquals("token-1", run.server.registrations().get(arn()).get("udid"));

        CheckBox push = screen.findViewById(R.id.checkBoxPush);
        // Tapping the drawer's push switch subscribes the endpoint to the app's topic, demo-app;
        // follow() waits for the request, so the switch state read next reflects the server's
        // answer.
        push.performClick();
        run.follow();
        assertEquals(Set.of("demo-app"), run.server.subscriptions(arn()));
        assertTrue(push.isChecked());

        // A second tap unsubscribes, which leaves the endpoint with no topics and the switch off.
        push.performClick();
        run.follow();
        assertTrue(run.server.subscriptions(arn()).isEmpty());
        assertFalse(push.isChecked());
    }

    @Test
    public void failedSubscribeShowsItsMessageAndSwitchGoesBack() {
        run = new AppRun();
        Activity screen = launchWithToken();
        // Replacing the saved ARN after registration makes the next subscribe name an endpoint the
        // server never registered, so that request is expected to fail.
        SharedPrefAppInfo.getInstance(app).setGCMEndpoinArn("arn:stand-in:endpoint/gone");

        CheckBox push = screen.findViewById(R.id.checkBoxPush);
        push.performClick();
        run.follow();
        // Only the start of the toast is compared, so any detail the app appends after the failure
        // message is not checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("알림 설정에 실패하였습니다."));
        // After the failed call, the switch must be back in its unchecked state.
        assertFalse(push.isChecked());
    }

    @Test
    public void withoutPushDefaultThePushRowOpensPushDetailWhichChangesEntries() throws Exception {
        run = new AppRun();
        // PUSH_DEFAULT is set to false by reflection on the ConfigOption singleton before launch,
        // so the drawer is built without the default push behaviour.
        Field option = ConfigOptionCommon.class.getDeclaredField("PUSH_DEFAULT");
        option.setAccessible(true);
        option.set(ConfigOption.getInstance(app), false);
        Activity screen = launchWithToken();
        // With the option off, the inline switch is hidden, and the push row is tapped instead to
        // open a screen.
        assertEquals(View.GONE, screen.findViewById(R.id.checkBoxPush).getVisibility());

        screen.findViewById(R.id.layoutSetPush).performClick();
        Activity detail = run.follow();
        assertTrue(detail instanceof ActPushDetail);
        // The detail screen's checkboxes sit two first-child levels below the content view, so the
        // first child is taken twice to reach their container.
        ViewGroup list = (ViewGroup) ((ViewGroup) detail.findViewById(android.R.id.content)).getChildAt(0);
        list = (ViewGroup) list.getChildAt(0);
        // Two rows are expected; the second is the Notice type, which starts unchecked.
        assertEquals(2, list.getChildCount());
        CheckBox notice = (CheckBox) list.getChildAt(1);
        assertEquals("Notice", notice.getText().toString());
        assertFalse(notice.isChecked());

        notice.performClick();
        run.settle();
        // Checking Notice must leave exactly one entry in newlySubscriptions,
        // CONTENTS_NOTICE:2002; the values are compared as a set, so the map's keys are not
        // checked.
        assertEquals(Set.of("CONTENTS_NOTICE:2002"), Set.copyOf(run.server.newlySubscriptions(arn()).values()));
        notice.performClick();
        run.settle();
        // Unchecking removes that entry again.
        assertTrue(run.server.newlySubscriptions(arn()).isEmpty());
    }

    @Test
    public void dataMessageNotifiesInItsChannelSavesHistoryAndTapOpensItsPage() throws Exception {
        // The definition is copied into a temporary apps folder, and a files folder beside it
        // holds thumb.png, which the message's thumbnail URL names, so the notification can fetch
        // the picture from AppRun's server.
        Path apps = folder.newFolder("apps").toPath();
        Files.copy(Paths.get("stubs/server/apps/demo-app.json"), apps.resolve("demo-app.json"));
        Path files = Files.createDirectory(folder.getRoot().toPath().resolve("files"));
        // The base64 text is decoded and written as the bytes of thumb.png.
        Files.write(files.resolve("thumb.png"), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        run = new AppRun(apps);
        run.launch();

        // The extra carries a thumbnails array with a single 1 by 1 entry pointing at thumb.png on
        // the app's domain.
        fcm().onMessageReceived(message("m1", "notice", "Parent meeting",
                "{\"thumbnails\":[{\"url\":\"http://demo.appserver.example/thumb.png\",\"width\":1,\"height\":1}]}"));
        run.settle();
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("NOTICE", notification.getChannelId());
        // With a thumbnail, the notification must use the big-picture template, and its title must
        // be the message's own title.
        assertEquals("android.app.Notification$BigPictureStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Parent meeting", notification.extras.getString(Notification.EXTRA_TITLE));
        // The history row is looked up by message id, and the DAO is closed so its database handle
        // does not outlive the test.
        PushHistoryDao dao = new PushHistoryDao(app);
        assertEquals("Parent meeting", dao.selectDao("m1").getTitle());
        dao.close();

        // Sending the content intent plays the user tapping the notification.
        notification.contentIntent.send();
        Activity page = run.follow();
        // The screen just below the new page must be the side-menu screen, so the tap brings up
        // the app's menu screen as well as the page.
        assertTrue(run.screens.get(run.screens.size() - 2) instanceof ActSideMenuType);
        assertTrue(page instanceof ActNewPage);
        // The page URL is the notification view path on the app's domain with the message id
        // appended.
        assertEquals("http://demo.appserver.example/notification/view/m1", page.getIntent().getStringExtra("URL"));
    }

    @Test
    public void twoQuickPushesEachOpenTheirOwnPage() throws Exception {
        run = new AppRun();
        run.launch();
        // Two messages of different types arrive back to back, before anything has a chance to
        // settle.
        fcm().onMessageReceived(message("hb-2001", "notice", "First", null));
        fcm().onMessageReceived(message("hb-2002", "message", "Second", null));
        run.settle();
        assertEquals(2, notifications().size());

        for (Notification notification : notifications()) {
            notification.contentIntent.send();
            // Ids are matched by title: the notice type's notification is titled Notice and the
            // other is not, and each tap must open the page for its own id, not the page of the
            // message received last.
            String id = notification.extras.getString(Notification.EXTRA_TITLE).equals("Notice") ? "hb-2001" : "hb-2002";
            assertEquals("http://demo.appserver.example/notification/view/" + id, run.follow().getIntent().getStringExtra("URL"));
        }
    }

    @Test
    public void repeatedOrUnidentifiedMessagesAddNothing() {
        run = new AppRun();
        run.launch();

        fcm().onMessageReceived(message("m1", "message", "Hello", null));
        // The same messageId arrives twice; only the first produces a notification and a history
        // row.
        fcm().onMessageReceived(message("m1", "message", "Hello", null));
        // A message with no messageId produces neither a notification nor a history row.
        fcm().onMessageReceived(message(null, "message", "No id", null));
        run.settle();
        assertEquals(1, notifications().size());
        // The one notification left belongs to the message type, titled Message.
        assertEquals("Message", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        PushHistoryDao dao = new PushHistoryDao(app);
        assertEquals(1, dao.getPushHistoryCount());
        dao.close();
    }

    @Test
    public void historyListsNewestFirstReadsAllDeletesReadAndOpensARow() {
        run = new AppRun();
        // Both messages arrive before launch, so the main screen's count of 2 comes from the
        // stored history when the screen is built.
        fcm().onMessageReceived(message("m1", "notice", "First", null));
        fcm().onMessageReceived(message("m2", "message", "Second", null));
        Activity screen = run.launch();
        assertEquals("2", text(screen, R.id.txtPushCount));

        screen.findViewById(R.id.layoutPushHistory).performClick();
        Activity history = run.follow();
        assertTrue(history instanceof ActNewsHistory);
        ListView list = history.findViewById(android.R.id.list);
        // The header formats the not_read_news string with the unread count, here 2.
        assertEquals(app.getString(R.string.not_read_news, 2), text(history, R.id.txtPushCount));
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is m2, the later message, so the list is newest first; the row's title is the
        // type's label and its description is the message's title.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Message", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Second", ((TextView) row.findViewById(R.id.txtDesc)).getText().toString());

        // Read-all marks every row as read, which brings the count to 0.
        history.findViewById(R.id.btnWholeRead).performClick();
        run.settle();
        assertEquals(app.getString(R.string.not_read_news, 0), text(history, R.id.txtPushCount));

        // m3 arrives after read-all, so it is the only unread row, and deleting read items leaves
        // just that one.
        fcm().onMessageReceived(message("m3", "system", "Third", null));
        history.findViewById(R.id.btnDeleteReadItem).performClick();
        run.settle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("m3", ((PushHistory) list.getAdapter().getItem(0)).getMessageId());

        // Tapping the remaining row opens the same notification view page, built from m3.
        list.performItemClick(null, 0, 0);
        Activity page = run.follow();
        assertTrue(page instanceof ActNewPage);
        assertEquals("http://demo.appserver.example/notification/view/m3", page.getIntent().getStringExtra("URL"));
    }

    @Test
    public void tapOnTheHistoryWhileItReloadsWaitsForItsRows() {
        run = new AppRun();
        fcm().onMessageReceived(message("m1", "notice", "First", null));
        run.launch().findViewById(R.id.layoutPushHistory).performClick();
        Activity history = run.follow();
        ListView list = history.findViewById(android.R.id.list);
        // The first row's view is taken from the layout before the reload, so the touch can be
        // aimed at it.
        View row = list.getChildAt(0);

        // the read-all button's broadcast starts a reload; a finger taps the row before its rows come
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("i2l.app.UPDATE_NEWS_COUNT"));
        long down = SystemClock.uptimeMillis();
        // The touch lands at the row's centre in list coordinates: half its width, and its top
        // plus half its height.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // A real down and up pair 50 ms apart is dispatched to the list, so it goes through the
        // list's own touch handling rather than performItemClick.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        run.settle();

        // After settling, the list must hold its reloaded row, m1, and only that one.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("m1", ((PushHistory) list.getAdapter().getItem(0)).getMessageId());
    }
}
