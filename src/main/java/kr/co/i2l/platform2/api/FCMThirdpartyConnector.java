/*
 * Registers the push token with the server on a background AsyncTask and reports failures to the
 * UI through a local broadcast. On success it stores the returned endpointArn with the token and
 * device id, and it can also switch on app push for the app.
 */
package kr.co.i2l.platform2.api;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.lib.http.HttpRequest;
import common.lib.utility.JSONParser;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;

/**
 * Firebase method
 */
@Deprecated
public class FCMThirdpartyConnector {

    /**
     * Returns at once while the work runs in the background. When addPushApp is true,
     * BuilderDao.setAppPush is also called after a successful registration.
     */
    public static void registerThirdpartyServer(final Context context, final boolean addPushApp, final String token) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Stays null when registration succeeds; a server message or exception text
                // replaces it, and onPostExecute acts on that value.
                String errorString = null;
                try {
                    Util.logTest("registerThirdpartyServer token = " + token);
                    String appId = SharedPrefAppInfo.getInstance(context).getAppId();
                    String deviceId = SystemUtil.getDeviceId(context);
                    HttpRequest.ResponseParser rp = APIConnector.getInstance(context).registerPushToThirdPartyServer(appId, token, deviceId);
                    if (rp.isSucess()) {
                        // The endpointArn comes from the response's "body" object and is saved
                        // together with the token and device id.
                        String endpointARN = JSONParser.getJSONString(JSONParser.getJSONObject(JSONParser.getJSONObject(rp.getResBodyString()), "body"), "endpointArn");
                        SharedPrefAppInfo.setRegistrationInfo(context, endpointARN, token, deviceId);
                        if (addPushApp) BuilderDao.getInstance().setAppPush(context, appId, addPushApp);
                    } else {
                        Util.showStackTrace("register endpoint failure =" + rp.toString(), true);
                        errorString = rp.getResMsg();
                    }
                } catch (Exception e) {
                    // Exceptions from any step, including the preference and BuilderDao calls,
                    // become error text instead of ending the task.
                    errorString = "Error :" + e.getMessage();
                }
                return errorString;
            }

            @Override
            protected void onPostExecute(String errorString) {
                Util.logTest("registerThirdpartyServer = " + errorString);
                // Runs on the main thread and broadcasts ERROR_MSG only when Util.IsEmpty leaves a
                // non-empty error string.
                if (!Util.IsEmpty(errorString).equals("")) {
                    Intent intent = new Intent("i2l.app.VALID_PUSH_UI");
                    intent.putExtra("ERROR_MSG", errorString);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }

        }.execute(null, null, null);
    }


}
