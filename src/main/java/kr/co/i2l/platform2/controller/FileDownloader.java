/*
 * A started service that accepts download requests from intents carrying a URL and an ACTION_TYPE,
 * hands each one to a bound DownloadExecutorService and mirrors its progress in a notification of
 * its own. onStartCommand turns away a URL already in downloadItemList and, for the FILE type, one
 * already recorded through DownloadFileDao; otherwise it queues a DownloadFileBean and either
 * binds or starts the download at once. The DownloadInterface callbacks update the item's
 * notification builder, record finished FILE downloads in the database or pass media files to the
 * gallery, then drop the item. quitDownloader stops the service once the shared list is empty.
 */
package kr.co.i2l.platform2.controller;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.lib.http.DownloadExecutorService;
import common.lib.http.DownloadInterface;
import common.lib.utility.FileManager;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.common.Constant;
import kr.co.i2l.platform2.dao.DownloadFileBean;
import kr.co.i2l.platform2.dao.DownloadFileDao;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;

public class FileDownloader extends Service {

    /**
     * Requests accepted but not yet completed, stopped or failed; used both to detect duplicate
     * URLs and to decide when the service may stop.
     */
    private ArrayList<DownloadFileBean> downloadItemList;

    /**
     * Null until onServiceConnected runs, and set back to null in onDestroy; whether it is null
     * decides if onStartCommand binds or starts the download directly.
     */
    private DownloadExecutorService downloaderService;

    /**
     * Bound to the main looper, so the posted toasts run on the main thread.
     */
    private Handler handler;

    /**
     * Group key shared by every completed-download notification and the summary notification, so
     * the system shows them together.
     */
    private String NOTIFICATION_GROUP;

    @Override
    public void onCreate() {
        Util.log("onCreate");
        super.onCreate();

        downloadItemList = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());
        // For example, a package name "a.b" gives the group key "a.b.download".
        NOTIFICATION_GROUP = getPackageName() + ".download";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // getProgressBuilder and getGroupBuilder use the same channel id; creating a channel
            // whose id already exists does not add a second channel.
            NotificationChannel notificationChannel = new NotificationChannel("kr.co.i2l.platfarm.DOWNLOAD", "Download Service", NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(notificationChannel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
            // On Android O and later, this must run during start-up so the service is in the
            // foreground; getNotificationId hands out a new id on each call, so this foreground
            // notification's id differs from the per-download notifications'.
            startForeground(SharedPrefAppInfo.getInstance(getApplicationContext()).getNotificationId(), builder.build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // An intent without a URL extra starts nothing, and the service keeps running with
        // whatever it already holds.
        if(intent != null && intent.getStringExtra("URL") != null){
            final String url = intent.getStringExtra("URL");
            // A missing ACTION_TYPE reads as 0, and fromInteger maps 0 and any unknown number to
            // IMAGE.
            FILE_TYPE type = FILE_TYPE.fromInteger(intent.getIntExtra("ACTION_TYPE", 0));
            // This is a directory rather than a file name, and it is null when the directory
            // lookup threw.
            final String path = getDownloadFileDirectory(getApplicationContext(), type, url);

            Util.logTest("FileDownloader url = " + url + ", type = " + type.name() + ", path = " + path + ", " + startId);

            // The in-progress check runs first, so a URL that is both downloading and recorded
            // shows the "already downloading" message.
            if(isDownloadingItem(url)){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.already_downloading, Toast.LENGTH_LONG).show();
                    }
                });
                // The list holds at least the matching item here, so this call never stops the
                // service and the running download carries on.
                quitDownloader();
                return START_REDELIVER_INTENT;
            }

            // Only FILE requests consult the database, so an image or video can be downloaded
            // again.
            if(type == FILE_TYPE.FILE && hasDownloadItem(url)){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.already_downloaded, Toast.LENGTH_LONG).show();
                    }
                });
                // The list may be empty at this point, in which case the service stops itself.
                quitDownloader();
                return START_REDELIVER_INTENT;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.download_start, Toast.LENGTH_LONG).show();
                }
            });

            // The bean starts with the directory path; onDownloadComplete replaces it with the
            // final file path.
            DownloadFileBean itemBean = new DownloadFileBean(url, path, type);

            downloadItemList.add(itemBean);

            // The first request after the service starts only binds; onServiceConnected then
            // starts every item of the list, so requests that arrive before the bind completes
            // wait in the list until then.
            if(downloaderService == null){
                //ServiceBind
                bindService(new Intent(this, DownloadExecutorService.class), mConnection, Context.BIND_AUTO_CREATE);
            }else{
                //excute
                excuteDownload(itemBean, SharedPrefAppInfo.getInstance(getApplicationContext()).getNotificationId());
            }
        }

        // If the process is killed before the service stops, the system restarts the service and
        // delivers the intent again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so other components cannot bind to this service; it is driven only by
        // start requests.
        return null;
    }

    @Override
    public void onDestroy() {
        Util.log("onDestory");
        super.onDestroy();

        if (mConnection != null) {
            if (downloaderService != null) {
                downloaderService = null;
            }
            // unbindService throws when the connection is not bound, for example when the service
            // is destroyed before any request caused a bind, so the exception is ignored.
            try {
                this.unbindService(mConnection);
            } catch (Exception e) {
            }
            mConnection = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Removes the foreground notification that onCreate posted.
            stopForeground(true);
        }
    }


    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works only when the bound service returns a DownloadExecutorBinder.
            DownloadExecutorService.DownloadExecutorBinder binder = (DownloadExecutorService.DownloadExecutorBinder) service;
            downloaderService = binder.getService();

            excuteDownload();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {}
    };


    /**
     * Starts every queued item, those added while binding included. Iterates over a copy, since
     * the download callbacks remove items from the list on their own threads.
     */
    private void excuteDownload(){
        // Each item fetches a fresh notification id, so items queued together still get separate
        // notifications.
        for(DownloadFileBean item : new ArrayList<>(downloadItemList)){
            excuteDownload(item, SharedPrefAppInfo.getInstance(getApplicationContext()).getNotificationId());
        }
    }

    /**
     * Each call gets a new id from getNotificationId, so concurrent downloads keep notifications
     * and tap intents of their own.
     */
    private void excuteDownload(DownloadFileBean item, int notiId){

        Util.logTest("excuteDownload = " + item.getUrl() + ", path = " + item.getPath() + ", notiId = " + notiId);

        // A bean that already has a builder keeps its current notification. A new one is posted
        // indeterminate until the first percent callback arrives.
        if(item.getBuilder() == null){
            NotificationCompat.Builder downloadBuilder = getProgressBuilder(item.getPath());
            item.setBuilder(downloadBuilder);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notiId, downloadBuilder.build());
        }

        // Every callback captures item and notiId, so all notification changes for one download go
        // to the same id.
        downloaderService.excuteDownload(item.getUrl(), item.getPath(), new DownloadInterface() {
            @Override
            public void onDownloadStart(String url, String path) {
                NotificationCompat.Builder builder = item.getBuilder();
                // Replaces the directory path, which was shown until now, with the file name.
                builder.setContentText(new File(path).getName());

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notiId, builder.build());
            }

            @Override
            public void onDownloadError(String url, String msg) {
                NotificationCompat.Builder builder = item.getBuilder();
                builder.setContentTitle("Error(" + msg + ")");
                // Progress (0, 0, false) removes the bar, and setOngoing(false) with setAutoCancel
                // lets the user dismiss the error.
                builder.setProgress(0, 0, false);
                builder.setOngoing(false);
                builder.setAutoCancel(true);
                builder.setPriority(NotificationCompat.PRIORITY_MAX);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The builder has setOnlyAlertOnce set, so updating in place would stay silent.
                // Cancelling first makes the system post the notification anew, and that alerts
                // the user.
                notificationManager.cancel(notiId);
                notificationManager.notify(notiId, builder.build());

                // Removing the item before quitDownloader lets the service stop when this was the
                // last download.
                downloadItemList.remove(item);
                quitDownloader();
            }

            @Override
            public void onDownloadComplete(String url, String filePath) {

                // filePath from the executor names the actual file, so the database record and the
                // tap intent below point to it rather than to the directory.
                item.setPath(filePath);

                // Only FILE downloads go into the database that the storage list reads; images and
                // videos are handed to the gallery through SystemUtil instead.
                if (item.getType() == FILE_TYPE.FILE) {
                    saveDownloadInfoToDB(item);
                } else {
                    SystemUtil.updateGallery(getApplicationContext(), filePath);
                }

                NotificationCompat.Builder builder = item.getBuilder();
                builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                builder.setContentTitle(getResources().getString(R.string.download_complate));
                builder.setProgress(0, 0, false);
                builder.setContentText(new File(filePath).getName());
                builder.setTicker(getResources().getString(R.string.download_complate));
                builder.setOngoing(false);
                builder.setAutoCancel(true);
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setGroup(NOTIFICATION_GROUP);
                // notiId also serves as the request code, which keeps each download's
                // PendingIntent distinct. With a shared code, a later completion would overwrite
                // an earlier tap action.
                builder.setContentIntent(makePendingIntentForPush(item, notiId));

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notiId);
                notificationManager.notify(notiId, builder.build());
                // Summary notification with its fixed id groups all completed downloads under
                // NOTIFICATION_GROUP.
                notificationManager.notify(Constant.NOTIFICATION_DOWNLOAD_SUMMARY_ID, getGroupBuilder().build());

                downloadItemList.remove(item);
                quitDownloader();
            }

            @Override
            public void onDownloadWatting(String url) {

            }

            @Override
            public void onDownloadStop(String url) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // A stopped download leaves no notification and no database record.
                notificationManager.cancel(notiId);

                downloadItemList.remove(item);
                quitDownloader();
            }

            @Override
            public void onDownloadPercent(String path, int per) {

                NotificationCompat.Builder builder = item.getBuilder();
                // The maximum is 100, so per is read as a percentage; for example, 40 fills
                // two-fifths of the bar.
                builder.setProgress(100, per, false);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notiId, builder.build());
            }
        });

    }

    private void saveDownloadInfoToDB(DownloadFileBean item) {

        // The insert runs on a separate thread. The refresh broadcast sits in finally, so
        // listeners refresh even when the insert failed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadFileDao downloadDao = new DownloadFileDao(getApplicationContext());

                try {
                    downloadDao.createDao(item);
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    downloadDao.close();

                    // Receivers registered with LocalBroadcastManager for this action get the
                    // refresh.
                    Intent intent = new Intent("i2l.app.BROADCAST_REFRESH_DOWNLOAD");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }

            }
        }).start();

    }


    /**
     * Looks up the record keyed by the MD5 string of the URL, on the calling thread, which for
     * onStartCommand is the main thread.
     */
    private boolean hasDownloadItem(String url){
        String fileName = Util.stringToMD5(url);

        DownloadFileDao downloadDao = new DownloadFileDao(getApplicationContext());
        DownloadFileBean mFileBean = downloadDao.selectContents(fileName);
        downloadDao.close();

        return (mFileBean != null) ? true : false;
    }

    /**
     * Exact string comparison, so URLs that differ in any character, such as a trailing slash,
     * count as different downloads.
     */
    private boolean isDownloadingItem(String url){
        for(DownloadFileBean item : downloadItemList){
            if(item.getUrl().equals(url)){
                return true;
            }
        }
        return false;
    }


    /**
     * Called after every removal and every rejected request; the service stops only when nothing
     * is queued or running.
     */
    private void quitDownloader(){
        if(downloadItemList.size() <= 0){
            stopSelf();
        }
    }

    /**
     * The builder is ongoing so the user cannot swipe it away during the download. It starts
     * indeterminate, and setOnlyAlertOnce keeps progress updates from alerting each time.
     */
    private NotificationCompat.Builder getProgressBuilder(String filePath){

        NotificationCompat.Builder downloadBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("kr.co.i2l.platfarm.DOWNLOAD", "Download Service", NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(notificationChannel);

            downloadBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
        } else{
            downloadBuilder = new NotificationCompat.Builder(getApplicationContext());
        }

        downloadBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        downloadBuilder.setContentTitle("Downloading");
        downloadBuilder.setContentText(filePath);
        downloadBuilder.setTicker("Download start");
        downloadBuilder.setOnlyAlertOnce(true);
        downloadBuilder.setOngoing(true);
        // No tap action while downloading; the completion callback adds one.
        downloadBuilder.setContentIntent(null);
        downloadBuilder.setProgress(100, 0, true);
        return downloadBuilder;
    }

    /**
     * A summary builder in NOTIFICATION_GROUP; the system uses it to collapse the
     * completed-download notifications into one group.
     */
    private NotificationCompat.Builder getGroupBuilder(){

        NotificationCompat.Builder groupNotiBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("kr.co.i2l.platfarm.DOWNLOAD", "Download Service", NotificationManager.IMPORTANCE_DEFAULT);

            notificationManager.createNotificationChannel(notificationChannel);

            groupNotiBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
        } else{
            groupNotiBuilder = new NotificationCompat.Builder(getApplicationContext());
        }

        groupNotiBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        groupNotiBuilder.setContentTitle(getResources().getString(R.string.app_name));
        groupNotiBuilder.setAutoCancel(true);
        groupNotiBuilder.setGroupSummary(true);
        groupNotiBuilder.setGroup(NOTIFICATION_GROUP);
        return groupNotiBuilder;
    }

    private PendingIntent makePendingIntentForPush(DownloadFileBean item, int requestCode){

        Intent notificationIntent;

        // FILE opens the app's storage screen through BuilderDao. VIDEO opens a video viewer, and
        // anything else (IMAGE) an image viewer, on a URI of the downloaded file with read
        // permission granted.
        if(item.getType() == FILE_TYPE.FILE){
            notificationIntent = BuilderDao.getInstance().getStorageActivityIntent(getApplicationContext(), SharedPrefAppInfo.getInstance(getApplicationContext()).getAppId());
        }else if(item.getType() == FILE_TYPE.VIDEO){
            Uri uri = SystemUtil.getFileToUri(getApplicationContext(), new File(item.getPath()));
            notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setDataAndType(uri, "video/*");
            notificationIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }else{
            Uri uri = SystemUtil.getFileToUri(getApplicationContext(), new File(item.getPath()));
            notificationIntent = new Intent(Intent.ACTION_VIEW);
            notificationIntent.setDataAndType(uri, "image/*");
            notificationIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so
        // the extras and data are always current.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        return contentIntent;
    }


    /**
     * The int values match the ACTION_TYPE extra that onStartCommand reads.
     */
    public enum FILE_TYPE {
        IMAGE(0),
        VIDEO(1),
        FILE(2);

        private final int value;

        FILE_TYPE(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        /**
         * Unknown numbers fall back to IMAGE; for example, 7 gives IMAGE.
         */
        public static FILE_TYPE fromInteger(int value) {
            switch(value) {
                case 0:
                    return IMAGE;
                case 1:
                    return VIDEO;
                case 2:
                    return FILE;
            }
            return IMAGE;
        }

        /**
         * The match is case-sensitive, so "file", null or any other string gives IMAGE.
         */
        public static FILE_TYPE fromString(String string){
            if("IMAGE".equals(string)){
                return IMAGE;
            }else if("VIDEO".equals(string)){
                return VIDEO;
            }else if("FILE".equals(string)){
                return FILE;
            }
            return IMAGE;
        }
    }

    /**
     * Returns an absolute directory path: a "Storage" location under Downloads for FILE, and the
     * public Pictures or Movies directory for images and videos. Returns null when FileManager
     * throws.
     */
    private String getDownloadFileDirectory(Context context, FILE_TYPE type, String url){

        try {
            switch (type) {
                case FILE:
                    return FileManager.getInstance(context).getExternalFile("Storage", null, Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                case IMAGE:
                    return FileManager.getInstance(context).getExternalPublicFile(null, null, Environment.DIRECTORY_PICTURES).getAbsolutePath();
                case VIDEO:
                    return FileManager.getInstance(context).getExternalPublicFile(null, null, Environment.DIRECTORY_MOVIES).getAbsolutePath();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
