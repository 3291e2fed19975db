/*
 * Keeps app-wide settings in one LocalSharedPreferences file named APP_PROPERTIY_DB: the push
 * endpoint, registration id, device id, app id, domain, app version, login flag, a cookie-clear
 * flag, per-id notification switches and a rotating notification id. Each setter or remover stages
 * its change and commits it at once. The static helpers tie these values together.
 * setRegistrationInfo saves the registration values along with the current version code.
 * getRegistrationArn returns the endpoint only while that saved version still matches the
 * installed one.
 */
package kr.co.i2l.platform2.dao;

import android.app.NotificationManager;
import android.content.Context;

import common.lib.db.LocalSharedPreferences;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.common.Constant;

public class SharedPrefAppInfo {

	/**
	 * Created by the first getInstance call with that call's Context. Later calls return the same
	 * object, whatever context they pass.
	 */
	public static SharedPrefAppInfo mInstance;
	
	public static SharedPrefAppInfo getInstance(Context context)
	{		
		if (mInstance == null)
		{
			mInstance = new SharedPrefAppInfo(context);
		}
		
		return mInstance;
	}
	
	private LocalSharedPreferences mAppInfoDB = null;
	private Context context;
	
	public SharedPrefAppInfo(Context context) {
		mAppInfoDB = new LocalSharedPreferences(context, "APP_PROPERTIY_DB");
		this.context = context;
	}
	
	/**
	 * Like every setter and remover here, it stages the change with addValueEditor or removeValue
	 * and then commits at once, so each call is written on its own.
	 */
	public void setGCMEndpoinArn(String endpoinArn) {
		mAppInfoDB.addValueEditor("SERVER_ENDPOINTARN", endpoinArn);
		mAppInfoDB.commit();
	}
    public String getGCMEndpoinArn() {
    	return mAppInfoDB.getValue("SERVER_ENDPOINTARN", "");
    }
    public void removeGCMEndpoinArn() {
    	mAppInfoDB.removeValue("SERVER_ENDPOINTARN");
    	mAppInfoDB.commit();
    }
	
	/**
	 * Keys are built per id, so id "A" is stored under NOTIFICATION_PUSHA. Ids that were never set
	 * read as false.
	 */
	public void setNotificationGCM(boolean status, String id) {
		Util.logTest("setGCM = NOTIFICATION_PUSH" + id + ", " + status);
		mAppInfoDB.addValueEditor("NOTIFICATION_PUSH" + id, status);
		mAppInfoDB.commit();
	}
    public boolean getNotificationGCM(String id) {
    	Util.logTest("getGCM = NOTIFICATION_PUSH" + id);
        return mAppInfoDB.getValue("NOTIFICATION_PUSH" + id, false);
    }
    public void removeNotificationGCM(String id) {
    	Util.logTest("removeGCM = NOTIFICATION_PUSH" + id);
    	mAppInfoDB.removeValue("NOTIFICATION_PUSH" + id);
    	mAppInfoDB.commit();
    }
    
    public void setNotificationNetwork(boolean status) {
		mAppInfoDB.addValueEditor("NOTIFICATION_NETWORK", status);
		mAppInfoDB.commit();
	}
    public boolean getNotificationNetwork() {
        // Unlike the other flags, this one reads as true when it was never set.
        return mAppInfoDB.getValue("NOTIFICATION_NETWORK", true);
    }
    public void removeNotificationNetwork() {
    	mAppInfoDB.removeValue("NOTIFICATION_NETWORK");
    	mAppInfoDB.commit();
    }
    
    public void setDeviceId(String deviceId) {
		mAppInfoDB.addValueEditor("DEVICE_ID", deviceId);
		mAppInfoDB.commit();
	}
    public String getDeviceId() {
    	return mAppInfoDB.getValue("DEVICE_ID", "");
    }
    public void removeDeviceId() {
    	mAppInfoDB.removeValue("DEVICE_ID");
    	mAppInfoDB.commit();
    }
    public void setGCMRegId(String regId) {
    	mAppInfoDB.addValueEditor("GCM_REG_ID", regId);
    	mAppInfoDB.commit();
    } 
    public String getGCMRegId() {
    	return mAppInfoDB.getValue("GCM_REG_ID", "");
    }
    public void removeGCMRegId() {
    	mAppInfoDB.removeValue("GCM_REG_ID");
    	mAppInfoDB.commit();
    }
    public void setAppId(String appid) {
		mAppInfoDB.addValueEditor("appId", appid );
		mAppInfoDB.commit();
	}
    public String getAppId() {
    	// Falls back to the app_id string resource when the stored value is empty as judged by
    	// Util.IsEmpty, so removeAppId restores the resource default.
    	if( Util.IsEmpty( mAppInfoDB.getValue("appId", "") ).equals("") )
    		return context.getResources().getString(R.string.app_id);
    	else
    		return mAppInfoDB.getValue("appId", "");
    }
    public void removeAppId() {
    	mAppInfoDB.removeValue("appId");
    	mAppInfoDB.commit();
    }
    public void setAppDomain(String domain) {
		mAppInfoDB.addValueEditor("domain", domain );
		mAppInfoDB.commit();
	}
    public String getAppDomain() {
    	return mAppInfoDB.getValue("domain", "");
    }
    public void removeAppDomain() {
    	mAppInfoDB.removeValue("domain");
    	mAppInfoDB.commit();
    }
    public void setAppVersion(int version) {
    	mAppInfoDB.addValueEditor("PROPERTY_APP_VERSION", version);
    	mAppInfoDB.commit();
    }
    public int getAppVersion() {    	
    	// The Integer.MIN_VALUE default means an unset version never equals a real version code,
    	// so getRegistrationArn treats it as a version change.
    	return mAppInfoDB.getValue("PROPERTY_APP_VERSION", Integer.MIN_VALUE);
    }
    public void removeAppVersion() {
    	mAppInfoDB.removeValue("PROPERTY_APP_VERSION");
    	mAppInfoDB.commit();
    }
    public void setLoginSync(boolean isLogin) {
    	mAppInfoDB.addValueEditor("LOGIN_STATUS", isLogin);
    	mAppInfoDB.commit();
    }
    public boolean getLoginSync() {
    	return mAppInfoDB.getValue("LOGIN_STATUS", false);
    }
    public void setCookieClear() {
    	// Only ever stores 1. getCookieClear returns 0 until this has been called.
    	mAppInfoDB.addValueEditor("COOKIE_CLEAR", 1);
    	mAppInfoDB.commit();
    }
    public int  getCookieClear() {
    	return mAppInfoDB.getValue("COOKIE_CLEAR", 0);
    }    
    /**
     * Returns the next notification id, kept in NOTIFICATION_ID_DB and starting from
     * Constant.NOTIFICATION_ID. Below the maximum, the stored value is incremented, saved and
     * returned. At or above Constant.NOTIFICATION_MAX_ID, it cancels the notification posted under
     * the base id and resets the counter to the base. So a stored value of MAX_ID-1 yields MAX_ID,
     * and the next call yields the base id again. The return value is read back after commit.
     */
    public int  getNotificationId() {
    	int id = mAppInfoDB.getValue("NOTIFICATION_ID_DB", Constant.NOTIFICATION_ID);
    	
        if (id >= Constant.NOTIFICATION_MAX_ID) {
        	NotificationManager mNotificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        	mNotificationManager.cancel(Constant.NOTIFICATION_ID);
            
        	mAppInfoDB.addValueEditor("NOTIFICATION_ID_DB", Constant.NOTIFICATION_ID);
        	
        } else {
        	id++;
        	mAppInfoDB.addValueEditor("NOTIFICATION_ID_DB", id);
        }
        
        mAppInfoDB.commit();
        return mAppInfoDB.getValue("NOTIFICATION_ID_DB", Constant.NOTIFICATION_ID);
    }    
  
    /**
     * Returns "" when no endpoint is stored. When the saved version code differs from the
     * installed package's version code, it removes the endpoint and returns "", so callers
     * register again after an app update.
     */
    public static String getRegistrationArn(Context context) 
    {	    	
		SharedPrefAppInfo preference = getInstance(context);
		
    	String registrationId = preference.getGCMEndpoinArn();
    	if (registrationId.equals(""))
    	{            
        	Util.log("gcm endpointArn id is null" );
            return "";
    	}        

        int registeredVersion = preference.getAppVersion();
        int currentVersion = SystemUtil.getPackageVersionCode(context);
        
        Util.log("registeredVersion = " + registeredVersion + ", currentVersion = " + currentVersion );
        if (registeredVersion != currentVersion) 
        {
        	Util.log("App version changed." );
        	preference.removeGCMEndpoinArn();
            return "";
        }
        
        return registrationId;
    }
    
    /**
     * Stamps the current version code together with the ids, so the endpoint stays valid in
     * getRegistrationArn until the installed version changes.
     */
    public static void setRegistrationInfo(Context context, String endPoinArn, String regId, String deviceId) {
    	
        int appVersion = SystemUtil.getPackageVersionCode(context);
        
        SharedPrefAppInfo appInfo = SharedPrefAppInfo.getInstance(context);
        
        appInfo.setGCMRegId(regId);
        appInfo.setAppVersion(appVersion);
        appInfo.setGCMEndpoinArn(endPoinArn);
        appInfo.setDeviceId(deviceId);    	
    }
}
