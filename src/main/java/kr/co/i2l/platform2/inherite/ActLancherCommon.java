/*
 * Loads an app's info at launch and then hands off to a menu screen. With appId set, a
 * GetAppInfoTask held in getAppInfoTask fetches the app info JSON in the background, parses it
 * with Gson and stores it in BuilderDao under appId. Back on the UI thread, success applies the
 * group-app domain and calls the subclass's actionAfterAppInfo. Failure opens a web page on a 503
 * or shows the server message, then closes the launcher. startActMainMenu saves appId, registers
 * the Firebase push token when Play Services are available, and opens the menu activity picked
 * from the app's navigation style.
 */
package kr.co.i2l.platform2.inherite;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;

import common.lib.http.HttpRequest;
import common.lib.utility.CommonDialog;
import common.lib.utility.Util;

import kr.co.i2l.platform2.ConfigOption;
import kr.co.i2l.platform2.activity.ActNewPage;
import kr.co.i2l.platform2.api.APIConnector;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;
import kr.co.i2l.platform2.domain.app.AppInfo;
import kr.co.i2l.platform2.menu.ActBottomTabLayoutType;
import kr.co.i2l.platform2.menu.ActSideMenuType;
import kr.co.i2l.platform2.menu.ActSlideTabMenuType;

public abstract class ActLancherCommon extends AppCompatActivity {

    /**
     * Held so onDestroy can cancel a fetch still in flight; onPostExecute clears it once the task
     * ends.
     */
    protected GetAppInfoTask getAppInfoTask;
    /**
     * Key under which app info is fetched, stored in BuilderDao and read back; it must be set
     * before the task runs or startActMainMenu is called.
     */
    protected String appId;
    /**
     * Set by the back key; once true, onPostExecute still hides the dialog but neither navigates
     * nor finishes.
     */
    private boolean canceled = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.log("onCreate");


    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        Util.log("onDestroy");

        // Hides the dim dialog shown by the task's onPreExecute, which would otherwise stay up if
        // the fetch is still running.
        CommonDialog.dismissTransparentDialog();

        if (getAppInfoTask != null) {
            // With cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so no
            // navigation starts from a destroyed activity.
            getAppInfoTask.cancel(true);
            getAppInfoTask = null;
        }
    }

    @Override
    public void onBackPressed() {
        //성공실패와 관계없이 종료
        canceled = true;
        super.onBackPressed();
    }


    /**
     * Inner class, so it reads appId and canceled and calls the activity's methods; the params
     * given to execute are not read.
     */
    public class GetAppInfoTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Kept in a field so onPostExecute can read the status code and message of a failed
         * request.
         */
        HttpRequest.ResponseParser response = null;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request starts; onPostExecute hides it by passing false.
            CommonDialog.showDimTransparentDialog(ActLancherCommon.this, true);

        }

        @Override
        protected Boolean doInBackground(String... params) {


            // Runs off the UI thread and passes false, whereas ActMainCommon's onCreate passes
            // true for its cached load.
            response = APIConnector.getInstance(getApplicationContext()).requestAppInfo(appId, false);
            if (response.isSucess()) {
                try {
                    Gson gson = new Gson();
                    // A parse error or any exception while storing lands in the catch and reports
                    // failure, so success means the info is in BuilderDao.
                    AppInfo appInfo = gson.fromJson(response.getJsonBody(), AppInfo.class);
                    BuilderDao.getInstance().setAppInfo(appId, appInfo);
                } catch (Exception e) {
                    Util.showStackTrace(e.getMessage(), true);

                    return false;
                }
                return true;
            } else {
                return false;
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            //Spash dismiss
            CommonDialog.showDimTransparentDialog(ActLancherCommon.this, false);
            // The dialog is hidden even when the user backed out, but then the only other step is
            // clearing the task field.
            if (!canceled) {
                if (success) {
                    try {
                        // Wrapped on its own so a break anywhere in the app, domain chain only
                        // prints a trace and actionAfterAppInfo still runs.
                        domainChange(BuilderDao.getInstance().getAppInfo(appId).getApp().getDomain());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    actionAfterAppInfo();
                } else {

                    if (response != null) {
                        if (response.getResCode() == 503) {
                            // 503 응답이면 도메인 페이지를 연다
                            Intent intent = new Intent(getApplicationContext(), ActNewPage.class);
                            intent.putExtra("URL", APIConnector.getInstance(getApplicationContext()).getDomainUrl());
                            intent.putExtra("appId", appId);
                            startActivity(intent);
                        } else {
                            Toast.makeText(ActLancherCommon.this, response.getResMsg(), Toast.LENGTH_LONG).show();

                        }
                    }
                    // Every failure branch, whether it opened the 503 page, showed a toast or
                    // neither, ends by closing the launcher without a transition animation.
                    finish();
                    overridePendingTransition(0, 0); // 액티비티 전환 애니메이션  삭제
                }
            }
            // Cleared so a later onDestroy finds no task to cancel.
            getAppInfoTask = null;
        }
    }

    /**
     * Called on the UI thread after a successful fetch and the domain step, with the app info
     * already in BuilderDao under appId.
     */
    public abstract void actionAfterAppInfo();

    /**
     * Only group apps with a non-empty domain pass it to ConfigOption.enterAppList; for other apps
     * the value is ignored.
     */
    protected void domainChange(String appDomain) {
        if (ConfigOption.getInstance(getApplicationContext()).isGROUP_APP()) {
            if (!Util.IsEmpty(appDomain).equals("")) {
                ConfigOption.getInstance(getApplicationContext()).enterAppList(appDomain);
            }
        }


    }

    /**
     * Saves appId for later launches, registers the push token, then opens the menu screen, also
     * when the token can't be had or the screen stopped meanwhile (not when it is closing).
     * Without Play Services it skips push and opens the menu directly.
     */
    protected void startActMainMenu() {
        SharedPrefAppInfo.getInstance(getApplicationContext()).setAppId(appId);
        if (checkPlayServices()) {
            // 등록된 greg arm 이 없을때 gcm서버에 등록 신청

            if (Util.IsEmpty(SharedPrefAppInfo.getRegistrationArn(getApplicationContext())).equals("")) {
                // With no stored registration ARN, the token is registered with the flag set to
                // the inverse of isGROUP_APP(); with one stored, the else branch passes false.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(Task<InstanceIdResult> task) {
                                if (task.isSuccessful()) {
                                    String newToken = task.getResult().getToken();
                                    BuilderDao.getInstance().registePushThirdpartyServer(getApplicationContext(), !ConfigOption.getInstance(getApplicationContext()).isGROUP_APP(), newToken);
                                }
                                // The callback arrives later, so isFinishing keeps a launcher that
                                // is already closing from starting the menu.
                                if (!isFinishing())
                                    runMenuActivity();
                            }
                        });

            } else {
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                            @Override
                            public void onComplete(Task<InstanceIdResult> task) {
                                if (task.isSuccessful()) {
                                    String newToken = task.getResult().getToken();
                                    BuilderDao.getInstance().registePushThirdpartyServer(getApplicationContext(), false, newToken);
                                }
                                if (!isFinishing())
                                    runMenuActivity();
                            }
                        });
            }
        } else {
            // Logs through Util and opens the menu at once; checkPlayServices may already have
            // posted Google's error dialog.
            Util.showStackTrace("No valid Google Play Services APK found.", true);
            runMenuActivity();

        }
    }

    /**
     * Starts the menu screen and finishes the launcher so back from the menu does not return here.
     */
    private void runMenuActivity() {
        Intent intent;
        try {
            // Example: naviStyle B_TAB opens ActBottomTabLayoutType; an unlisted style, or an
            // exception anywhere in the chain such as missing app info or a null style, falls back
            // to ActSlideTabMenuType.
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

            }
        } catch (Exception e) {
            intent = new Intent(getApplicationContext(), ActSlideTabMenuType.class);

        }


        startActivity(intent);
        // Placed right after startActivity so the switch to the menu runs without animation.
        overridePendingTransition(0, 0); // 액티비티 전환 애니메이션  삭제

        finish();
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; for user-resolvable problems it also posts
     * Google's error dialog, with request code 900, through runOnUiThread so it shows on the UI
     * thread whichever thread calls this.
     */
    protected boolean checkPlayServices() {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        final int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        googleAPI.getErrorDialog(ActLancherCommon.this, result, 900).show();
                    }
                });
            }
            // Resolvable and unresolvable errors both return false, so push setup is skipped
            // either way.
            return false;
        }
        return true;
    }
}
