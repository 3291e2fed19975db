/*
 * Carries out push-setting requests that arrive as intents. The app id comes from the intent's
 * "appId" extra or else from SharedPrefAppInfo, and the action selects one of two jobs.
 * ACTION_FCM_ENDPOINARN registers the FCM token with the server, or unregisters the stored
 * endpoint ARN. ACTION_FCM_SUBSCRIBE turns this app's push subscription on or off for that ARN, so
 * it depends on the ARN saved by the first job. Each job runs on its own thread, stores the
 * outcome in SharedPrefAppInfo, and reports to the UI through a local "i2l.app.VALID_PUSH_UI"
 * broadcast that carries "ERROR_MSG" on failure.
 */
package kr.co.i2l.platform2.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.lib.http.HttpRequest;
import common.lib.service.ActionService;
import common.lib.utility.JSONParser;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import kr.co.i2l.platform2.api.APIConnector;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;

public class FCMServiceDo extends ActionService {
    private String appId;
    private SharedPrefAppInfo appInfoDB;

    /**
     * The app id is resolved before dispatch because both jobs send it to the server; with no id
     * from either source the intent is dropped.
     */
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        this.appInfoDB = SharedPrefAppInfo.getInstance(getApplicationContext());
        if (Util.IsEmpty(intent.getStringExtra("appId")).equals("")) {
            this.appId = this.appInfoDB.getAppId();
        } else {
            this.appId = intent.getStringExtra("appId");
        }
        if (Util.IsEmpty(this.appId).equals("")) {
            Util.showStackTrace("GCMServiceDo appIdx is empty", true);
            return;
        }
        String action = intent.getAction();
        // Actions other than the two handled here do no work but still reach the foreground step
        // below.
        switch (action) {
            case "ACTION_FCM_SUBSCRIBE":
                setPushCafe(intent);
                break;
            case "ACTION_FCM_ENDPOINARN":
                setThirdpartyServer(intent);
                break;
        }
        // On Android 8 and later the service is put in the foreground under a default-importance
        // channel with an empty notification, using the same notification id as SharedPrefAppInfo
        // supplies for pushes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("kr.co.i2l.platfarm.FCMServiceDo", "Message Service", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            startForeground(this.appInfoDB.getNotificationId(), new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId()).build());
        }
    }

    /**
     * Passing true also removes the foreground notification.
     */
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }

    /**
     * Reads "NOTIFICATION_PUSH" (register or unregister), "SUBSCRIBE_PUSH_DIRECT" and "token", all
     * captured as finals for the worker thread.
     */
    private void setThirdpartyServer(Intent intent) {
        final boolean isOn = intent.getBooleanExtra("NOTIFICATION_PUSH", false);
        final boolean subscribePushDirect = intent.getBooleanExtra("SUBSCRIBE_PUSH_DIRECT", false);
        final String token = intent.getStringExtra("token");
        // The worker keeps this intent's app id; the field changes with the next intent.
        final String appId = this.appId;
        new Thread(new Runnable() {
            public void run() {
                String errorMsg;
                try {
                    Util.logTest("registerThirdpartyServer token = " + token);
                    errorMsg = null;
                    if (isOn) {
                        String deviceId = SystemUtil.getDeviceId(FCMServiceDo.this.getApplicationContext());
                        // Registration sends the app id, token and device id; on success, the
                        // "body.endpointArn" from the response is stored together with the token
                        // and device id.
                        HttpRequest.ResponseParser responseParser = APIConnector.getInstance(FCMServiceDo.this.getApplicationContext()).registerPushToThirdPartyServer(appId, token, deviceId);
                        if (responseParser.isSucess()) {
                            String endpointArn = JSONParser.getJSONString(JSONParser.getJSONObject(JSONParser.getJSONObject(responseParser.getResBodyString()), "body"), "endpointArn");
                            SharedPrefAppInfo.setRegistrationInfo(FCMServiceDo.this.getApplicationContext(), endpointArn, token, deviceId);
                            // Only when the caller asked for a direct subscription is the app's
                            // push setting also switched on through BuilderDao.
                            if (subscribePushDirect) {
                                BuilderDao.getInstance().setAppPush(FCMServiceDo.this.getApplicationContext(), appId, subscribePushDirect);
                            }
                        } else {
                            Util.showStackTrace("register endpoint failure =" + responseParser.toString(), true);
                            errorMsg = responseParser.getResMsg();
                        }
                    } else {
                        // Unregistering needs the stored ARN. On success, both the ARN and this
                        // app's notification flag are removed; a failed unregister sets no error,
                        // so no broadcast is sent.
                        String endpointArn = FCMServiceDo.this.appInfoDB.getGCMEndpoinArn();
                        if (!endpointArn.equals("")) {
                            if (APIConnector.getInstance(FCMServiceDo.this.getApplicationContext()).unRegisterPushToThirdPartyServer(endpointArn).isSucess()) {
                                FCMServiceDo.this.appInfoDB.removeGCMEndpoinArn();
                                FCMServiceDo.this.appInfoDB.removeNotificationGCM(appId);
                            }
                        } else {
                            Util.showStackTrace("푸시 해제 실패(endpointArn is null)", true);
                            // With no stored ARN the worker logs and exits without broadcasting.
                            return;
                        }
                    }
                } catch (Exception e) {
                    errorMsg = "Error :" + e.getMessage();
                }
                // Only failures broadcast; errorMsg is set by an unsuccessful registration
                // response or by any exception.
                if (!Util.IsEmpty(errorMsg).equals("")) {
                    Intent intent = new Intent("i2l.app.VALID_PUSH_UI");
                    intent.putExtra("ERROR_MSG", "푸시 설정에 실패하였습니다.\n지속적으로 문제가 발생시 관리자에게 문의해주세요.");
                    LocalBroadcastManager.getInstance(FCMServiceDo.this.getApplicationContext()).sendBroadcast(intent);
                }
            }
        }).start();
    }

    /**
     * Subscription needs an endpoint ARN from a prior ACTION_FCM_ENDPOINARN registration; without
     * it nothing is sent and no broadcast is made.
     */
    private void setPushCafe(Intent intent) {
        if (this.appInfoDB.getGCMEndpoinArn().equals("")) {
            Util.showStackTrace("GCMServiceDo GCMEndpoinArn is empty", true);
            return;
        }
        final boolean isOn = intent.getBooleanExtra("NOTIFICATION_PUSH", false);
        final String appId = this.appId;
        new Thread(new Runnable() {
            public void run() {
                String endpointArn = FCMServiceDo.this.appInfoDB.getGCMEndpoinArn();
                // isOn picks registerAppPush or unRegisterAppPush for this app id and ARN.
                HttpRequest.ResponseParser responseParser = isOn ? APIConnector.getInstance(FCMServiceDo.this.getApplicationContext()).registerAppPush(appId, endpointArn) : APIConnector.getInstance(FCMServiceDo.this.getApplicationContext()).unRegisterAppPush(appId, endpointArn);
                Intent intent = new Intent("i2l.app.VALID_PUSH_UI");
                if (responseParser.isSucess()) {
                    FCMServiceDo.this.appInfoDB.setNotificationGCM(isOn, appId);
                } else {
                    // On failure the stored flag is set to the opposite of the request, the state
                    // before the toggle, so a screen reading it shows the setting unchanged.
                    FCMServiceDo.this.appInfoDB.setNotificationGCM(!isOn, appId);
                    intent.putExtra("ERROR_MSG", "알림 설정에 실패하였습니다.\n지속적으로 문제가 발생시 관리자에게 문의해주세요.");
                }
                // Sent on success and failure alike; receivers tell them apart by whether
                // "ERROR_MSG" is present.
                LocalBroadcastManager.getInstance(FCMServiceDo.this.getApplicationContext()).sendBroadcast(intent);
            }
        }).start();
    }
}
