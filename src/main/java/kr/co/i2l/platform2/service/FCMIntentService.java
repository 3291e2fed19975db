/*
 * Turns each incoming Firebase data message into a device notification and a stored push-history
 * row. The payload map is parsed into an FCMInfo, and the push is dropped unless it has a message
 * id. It is also dropped if PushHistoryDao already holds that id. For a new push, an Intent is
 * built that reopens the app's main screen, chosen from the cached app design, on the push's page
 * URL. Then either a big-text notification is posted at once, or a thumbnail is fetched on a
 * worker thread and a big-picture notification is posted, falling back to big-text if the fetch
 * fails. New FCM tokens are handed to BuilderDao for registration.
 */
package kr.co.i2l.platform2.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import common.lib.http.HttpRequest;
import common.lib.utility.ImageUtil;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.api.APIConnector;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.common.ProjectUtil;
import kr.co.i2l.platform2.dao.PushHistoryDao;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;
import kr.co.i2l.platform2.domain.PushHistory;
import kr.co.i2l.platform2.domain.app.AppInfo;
import kr.co.i2l.platform2.domain.common.Url;
import kr.co.i2l.platform2.menu.ActBottomTabLayoutType;
import kr.co.i2l.platform2.menu.ActSideMenuType;
import kr.co.i2l.platform2.menu.ActSlideTabMenuType;

public class FCMIntentService extends FirebaseMessagingService {
    /**
     * Typed view of one push payload, built only from the message's data map; all fields are set
     * once in the constructor.
     */
    public class FCMInfo {
        private PUSH_TYPE type;
        private String desc;
        private String messageId;
        private List<Url> thumbnails;
        private String title;

        public String toString() {
            return "FCMIntentService.FCMInfo(messageId=" + getMessageId() + ", type=" + getType() + ", title=" + getTitle() + ", desc=" + getDesc() + ", thumbnails=" + getThumbnails() + ")";
        }

        public String getMessageId() {
            return this.messageId;
        }

        public PUSH_TYPE getType() {
            return this.type;
        }

        public String getTitle() {
            return this.title;
        }

        public String getDesc() {
            return this.desc;
        }

        public List<Url> getThumbnails() {
            return this.thumbnails;
        }

        /**
         * Reads the keys "messageId", "type", "title", "description" and "extra"; missing keys
         * leave the matching field null, and only a null map is rejected.
         */
        public FCMInfo(Map<String, String> map) throws Exception {
            if (map == null) {
                throw new Exception("data is null");
            }
            this.messageId = map.get("messageId");
            this.type = PUSH_TYPE.fromString(map.get("type"));
            this.title = map.get("title");
            this.desc = map.get("description");
            String extra = map.get("extra");
            // "extra" is expected to be a JSON object whose "thumbnails" member is a list of Url;
            // a blank extra, bad JSON or a wrong shape all end with thumbnails null instead of
            // failing the push.
            if (!Util.IsEmpty(extra).equals("")) {
                try {
                    this.thumbnails = new Gson().fromJson(new JsonParser().parse(extra).getAsJsonObject().get("thumbnails"), new TypeToken<List<Url>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                    this.thumbnails = null;
                }
            } else {
                this.thumbnails = null;
            }
        }
    }

    public enum PUSH_STYLE {
        BASIC,
        BIG_PIC,
        BIG_TXT
    }

    /**
     * Push categories; the int value is what savePushInfoToDB stores in PushHistory, and
     * fromInteger reads it back.
     */
    public enum PUSH_TYPE {
        NONE(0),
        NOTICE(1),
        NEWPRODUCT(2),
        NEWCONTENTS(3),
        SYSTEM(4),
        BOARD_NOTICE(5),
        MESSAGE(6);
        
        private final int value;

        private PUSH_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Matching is exact and case-sensitive, so "Notice" or any unknown string gives NONE,
         * which onMessageReceived does not display.
         */
        public static PUSH_TYPE fromString(String str) {
            if (Util.IsEmpty(str).equals("notice")) {
                return NOTICE;
            }
            if (Util.IsEmpty(str).equals("newproduct")) {
                return NEWPRODUCT;
            }
            if (Util.IsEmpty(str).equals("newcontents")) {
                return NEWCONTENTS;
            }
            if (Util.IsEmpty(str).equals("system")) {
                return SYSTEM;
            }
            if (Util.IsEmpty(str).equals("boardnotice")) {
                return BOARD_NOTICE;
            }
            if (Util.IsEmpty(str).equals("message")) {
                return MESSAGE;
            }
            return NONE;
        }

        /**
         * Inverse of getValue for 1 to 6; any other number, including 0, gives NONE.
         */
        public static PUSH_TYPE fromInteger(int i) {
            if (i == 1) {
                return NOTICE;
            }
            if (i == 2) {
                return NEWPRODUCT;
            }
            if (i == 3) {
                return NEWCONTENTS;
            }
            if (i == 4) {
                return SYSTEM;
            }
            if (i == 5) {
                return BOARD_NOTICE;
            }
            if (i == 6) {
                return MESSAGE;
            }
            return NONE;
        }
    }

    /**
     * Each token refresh is forwarded with false as the second argument; what that flag controls
     * lives in BuilderDao.
     */
    public void onNewToken(String token) {
        super.onNewToken(token);
        BuilderDao.getInstance().registePushThirdpartyServer(getApplicationContext(), false, token);
    }

    /**
     * FirebaseMessagingService calls this on a background thread, which is why
     * makePendingIntentForPush may block on a network call here.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
        FCMInfo info;
        Map data = remoteMessage.getData();
        StringBuilder sb = new StringBuilder();
        // Builds a "key = value" line per data entry purely for the test log; a failure on one
        // entry is printed and the loop continues.
        for (String key : remoteMessage.getData().keySet()) {
            try {
                sb.append(key + " = " + data.get(key) + "\n");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Util.logTest("GCM Message = " + sb.toString());
        try {
            info = new FCMInfo(data);
            Util.logTest("GCMInfo = " + info.toString());
        } catch (Exception e) {
            Util.showStackTrace(e.getMessage(), true);
            e.printStackTrace();
            return;
        }
        // A message id is required because it is both the duplicate-check key and the source of
        // the push page URL.
        if (Util.IsEmpty(info.getMessageId()).equals("")) {
            Util.showStackTrace("GCM message or MessageId is empty", true);
            return;
        }
        PushHistoryDao pushHistoryDao = new PushHistoryDao(getApplicationContext());
        // A repeated delivery with an id already in history is ignored entirely: no notification
        // and no second row.
        if (pushHistoryDao.selectDao(info.getMessageId()) == null) {
            Intent pushIntent = makePendingIntentForPush(info.getMessageId());
            // Every type except NONE is displayed; a NONE push skips this switch but is still
            // written to history below.
            switch (info.getType()) {
                case NEWCONTENTS:
                case NEWPRODUCT:
                case BOARD_NOTICE:
                case NOTICE:
                case SYSTEM:
                case MESSAGE:
                    // A thumbnail is picked from the payload list using the screen width in
                    // pixels; a null result means the notification is posted without an image.
                    Url thumbnail = ProjectUtil.getSimilarSizeWithView(info.getThumbnails(), SystemUtil.getScreenSize(getApplicationContext()).x);
                    generateNotification(info.type, info.getTitle(), info.getDesc(), thumbnail == null ? null : thumbnail.getUrl(), pushIntent);
                    break;
            }
            // The history row is written right after the notification is requested, before any
            // thumbnail download finishes.
            savePushInfoToDB(info, pushHistoryDao);
        }
        // Closed on both paths, including when the id was already present.
        pushHistoryDao.close();
    }

    /**
     * Inserts the row, then calls deleteMaxOverColumn to trim history; any database error is
     * printed and swallowed, so a failed save never stops the notification.
     */
    private synchronized void savePushInfoToDB(FCMInfo info, PushHistoryDao pushHistoryDao) {
        try {
            pushHistoryDao.createDao(new PushHistory(info.getMessageId(), info.getType().getValue(), info.getTitle(), info.getDesc()));
            pushHistoryDao.deleteMaxOverColumn();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the tap target for a push. If BuilderDao has no app info cached for the stored app
     * id, it is fetched synchronously from the API and cached first.
     */
    private Intent makePendingIntentForPush(String messageId) {
        Intent intent;
        Util.logTest("makePendingIntentForPush");
        String appId = SharedPrefAppInfo.getInstance(getApplicationContext()).getAppId();
        // A fetch whose body cannot be parsed leaves the cache empty; the switch below then throws
        // and falls back.
        if (BuilderDao.getInstance().getAppInfo(appId) == null) {
            HttpRequest.ResponseParser response = APIConnector.getInstance(getApplicationContext()).requestAppInfo(appId, true);
            try {
                BuilderDao.getInstance().setAppInfo(appId, new Gson().fromJson(response.getJsonBody(), AppInfo.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Util.logTest("\nget appInfo cache \n" + response.toString() + "\n\n");
        }
        try {
            // The navigation style picks the activity: SLIDE opens ActSideMenuType, B_TAB opens
            // ActBottomTabLayoutType, and S_TAB or any other style opens ActSlideTabMenuType.
            switch (BuilderDao.getInstance().getAppInfo(appId).getApp().getDesign().getNaviStyle()) {
                case SLIDE:
                    intent = new Intent(getApplicationContext(), ActSideMenuType.class);
                    break;
                case B_TAB:
                    intent = new Intent(getApplicationContext(), ActBottomTabLayoutType.class);
                    break;
                case S_TAB:
                    intent = new Intent(getApplicationContext(), ActSlideTabMenuType.class);
                    break;
                default:
                    intent = new Intent(getApplicationContext(), ActSlideTabMenuType.class);
                    break;
            }
        } catch (Exception e) {
            // Missing app info or a null part of the design chain ends here, so a tap always has
            // some activity to open.
            intent = new Intent(getApplicationContext(), ActSlideTabMenuType.class);
        }
        // NEW_TASK is required to start an activity from a service context; SINGLE_TOP with
        // CLEAR_TOP reuses an open instance of the activity rather than stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("ACTION_PUSH_CLICK");
        // The receiving activity reads "URL" to open the page for this message id;
        // generateNotification also hashes it for the request code.
        intent.putExtra("URL", APIConnector.getInstance(getApplicationContext()).getPushPageUrl(messageId));
        intent.putExtra("appId", appId);
        return intent;
    }

    /**
     * Chooses the notification style from imageUrl. A blank URL posts big-text immediately;
     * otherwise the post happens later on the download thread.
     */
    private void generateNotification(PUSH_TYPE pushType, String title, String msg, String imageUrl, Intent intent) {
        PendingIntent pendingIntent;
        if (intent != null) {
            // The request code comes from the push's page URL, so separate pushes get distinct
            // PendingIntents and don't overwrite each other's extras.
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), intent.getStringExtra("URL").hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = null;
        }
        // No thumbnail, so the big-text layout is used with the type label as heading.
        if (Util.IsEmpty(imageUrl).equals("")) {
            postNotification(makeNotificationStyle(PUSH_STYLE.BIG_TXT, pushType, R.drawable.notice_new_notice, title, msg, pendingIntent, null));
            return;
        }
        // Both callbacks run on the DownloadImageTask thread and post directly from there.
        BitmapDownloadCallback callback = new BitmapDownloadCallback() {
            public void downloadComplete(Bitmap bitmap) {
                FCMIntentService.this.postNotification(FCMIntentService.this.makeNotificationStyle(PUSH_STYLE.BIG_PIC, pushType, R.drawable.notice_new_notice, title, msg, pendingIntent, bitmap));
            }

            public void downloadFailure() {
                FCMIntentService.this.postNotification(FCMIntentService.this.makeNotificationStyle(PUSH_STYLE.BIG_TXT, pushType, R.drawable.notice_new_notice, title, msg, pendingIntent, null));
            }
        };
        // The method returns right away; the notification appears only once the download ends.
        new DownloadImageTask(imageUrl, callback).start();
    }

    /**
     * Builds but does not post the notification. On Android 8 and later, the channel id and name
     * are both the push type's enum name, for example "NOTICE", giving one channel per type.
     */
    private Notification makeNotificationStyle(PUSH_STYLE pushStyle, PUSH_TYPE pushType, int smallIcon, String title, String msg, PendingIntent pendingIntent, Bitmap bitmap) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Re-creating an existing channel does not change its sound, vibration or light
            // settings, so edits to the values below reach only channels that do not yet exist.
            NotificationChannel notificationChannel = new NotificationChannel(pushType.name(), pushType.name(), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableLights(true);
            // Vibration pattern: wait 0 ms, vibrate 500 ms, pause 1000 ms.
            notificationChannel.setVibrationPattern(new long[]{0, 500, 1000});
            notificationChannel.enableVibration(true);
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }
        // setWhen uses the build time, not the send time; auto-cancel dismisses the notification
        // once it is tapped.
        builder.setSmallIcon(smallIcon).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)).setWhen(System.currentTimeMillis()).setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        // Big-picture keeps the push title as heading and shows the message as summary under the
        // image.
        if (pushStyle == PUSH_STYLE.BIG_PIC) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setBigContentTitle(title).setSummaryText(msg));
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        } else if (pushStyle == PUSH_STYLE.BIG_TXT) {
            // For title "Sale" and msg "Today", the HTML is "<br>Sale<br><br>Today"; converted to
            // text, the title follows a line break and the message sits one blank line below it.
            // An empty msg leaves just "<br>Sale".
            StringBuilder sb = new StringBuilder();
            sb.append("<br>");
            sb.append(title);
            if (!Util.IsEmpty(msg).equals("")) {
                msg = "<br><br>" + msg;
            } else {
                msg = "";
            }
            sb.append(msg);
            String html = sb.toString();
            // The two-argument Html.fromHtml exists only from Android 7 (N); older versions use
            // the one-argument form.
            String text = new SpannableString(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Html.fromHtml(html) : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)).toString();
            // In big-text layout the type label (for example the notice label) becomes the heading
            // and collapsed title, and the push title moves down to the content text.
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle().setBigContentTitle(getTitle(pushType)).bigText(text);
            builder.setStyle(bigText);
            builder.setContentTitle(getTitle(pushType));
            builder.setContentText(title);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        return builder.build();
    }

    /**
     * Posts under the id from SharedPrefAppInfo; posts that share an id replace one another. Any
     * failure, including a SecurityException, is printed and dropped.
     */
    private void postNotification(Notification notification) {
        try {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(SharedPrefAppInfo.getInstance(getApplicationContext()).getNotificationId(), notification);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-shot worker thread that fetches a thumbnail and reports the result through
     * BitmapDownloadCallback.
     */
    private class DownloadImageTask extends Thread {
        private BitmapDownloadCallback callBackListener;
        private String url;

        public DownloadImageTask(String url, BitmapDownloadCallback callBackListener) {
            this.url = url;
            this.callBackListener = callBackListener;
        }

        public void run() {
            super.run();
            InputStream inputStream = null;
            try {
                // Plain GET with no body; the two flags are passed through to HttpRequest as
                // given.
                HttpRequest.ResponseParser response = HttpRequest.getInstance(FCMIntentService.this.getApplicationContext()).request(this.url, HttpRequest.Method.GET, null, true, false);
                if (response.isSucess()) {
                    inputStream = response.getResBody();
                    // The decoded bitmap is resized by ImageUtil before it goes into the
                    // big-picture style.
                    Bitmap bitmap = ImageUtil.resizeBitmapUsingOpenGLMaxSize(BitmapFactory.decodeStream(inputStream));
                    if (this.callBackListener != null) {
                        this.callBackListener.downloadComplete(bitmap);
                    }
                } else {
                    // A non-success response falls back to big-text through downloadFailure.
                    this.callBackListener.downloadFailure();
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.callBackListener.downloadFailure();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Localised heading for each type; NONE and any unmatched value give an empty string.
     */
    private String getTitle(PUSH_TYPE pushType) {
        switch (pushType) {
            case NONE:
                return "";
            case NOTICE:
                return getApplicationContext().getResources().getString(R.string.news_new_notice);
            case NEWPRODUCT:
                return getApplicationContext().getResources().getString(R.string.news_new_product);
            case NEWCONTENTS:
                return getApplicationContext().getResources().getString(R.string.news_new_contents);
            case SYSTEM:
                return getApplicationContext().getResources().getString(R.string.news_new_system_notice);
            case BOARD_NOTICE:
                return getApplicationContext().getResources().getString(R.string.news_new_board_notice);
            case MESSAGE:
                return getApplicationContext().getResources().getString(R.string.news_new_message);
            default:
                return "";
        }
    }

    /**
     * Result hook for DownloadImageTask: downloadComplete receives the resized bitmap,
     * downloadFailure covers bad responses and exceptions. Both are called on the worker thread.
     */
    public interface BitmapDownloadCallback {
        void downloadComplete(Bitmap bitmap);

        void downloadFailure();
    }
}
