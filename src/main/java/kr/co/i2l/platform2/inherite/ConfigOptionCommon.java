package kr.co.i2l.platform2.inherite;

import android.content.Context;
import android.content.res.AssetManager;

import common.lib.utility.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.api.APIConnector;
import kr.co.i2l.platform2.common.BuilderDao;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;

/**
 * Holds the API domain, login and logout URLs and flags read from assets. ApiDomain stays null
 * until init() or enterAppList() runs.
 */
public abstract class ConfigOptionCommon {

	/** 플랫폼 샘플 앱 그룹앱 여부 true 사용 플랫폼 앱id 조회등 여러 앱 설정 false 자기 앱id 만 이용 */ 
	private boolean GROUP_APP;
	
	/** API 서버 도메인 */
	public String ApiDomain;
	/** login duplicate for web link */
	public static String CUSTOMER_PAGE_DOMAIN;
	/** push alarm default status */
	private boolean PUSH_DEFAULT;
	/** storage manage option */
	private boolean SHOW_STORAGE;
	
	/** API 서버 도메인  DOMAIN = [SUB_DOMAIN]+'.appserver.example'*/
	public final static String DOMAIN = "%s.appserver.example";
	
	/** 로그인 후 이동 컨텐츠 주소 */
	public String LoginSuccessRedirectUrl;
	/** 로그아웃 후 이동 컨텐츠 주소 */
	public String LogoutSuccessRedirectUrl;
	
	/** 로그아웃 처리 URL */
	public String LogoutUrl = "/logout";
	/** 로그인 처리 URL */
	public String LoginUrl = "/login.do";

	/** assets folder configuration subdirectory name*/
	private final String PROPERTIES = "config";
	private final String CONFIG_OPTION = "option.i2l";
	
	protected Context mContext;
	
	public ConfigOptionCommon(Context context) {
		mContext = context;
	}
	
	/** load Configurations */
	public void init() {
		Util.logTest("ConfigOptionCommon init");
		// A non-empty domain stored by enterAppList() wins over the bundled sub_domain resource,
		// so a chosen app survives a restart.
		if (!Util.IsEmpty(SharedPrefAppInfo.getInstance(mContext).getAppDomain()).equals("")) {
			// For example, a stored domain "foo" gives "foo.appserver.example".
			ApiDomain = String.format(DOMAIN, SharedPrefAppInfo.getInstance(mContext).getAppDomain());
		} else {
			ApiDomain = String.format(DOMAIN, mContext.getResources().getString(R.string.sub_domain));
		}
		
		Util.logTest("ConfigOption ApiDomain = " + ApiDomain);
		
		LoginSuccessRedirectUrl = ApiDomain + "/login_success";
		LogoutSuccessRedirectUrl = ApiDomain + "/logout_success";
		LoginUrl = "/login.do";
		LogoutUrl = "/logout";
		
		CUSTOMER_PAGE_DOMAIN = "";
		
		// Runs only after ApiDomain and the redirect URLs have their new values.
		APIConnector.getInstance(mContext, true);
	}

	/**
	 * AppID 를 전달 받아서 앱 도메인과 플랫폼 API 기본 설정 변경
	 * @param appId 선택한 플랫폼 앱 ID, 도메인서버 프리픽스
	 */
	public void enterAppList(String appId) {
		// Persisted so a later init() picks up this app's domain instead of sub_domain.
		SharedPrefAppInfo.getInstance(mContext).setAppDomain(appId);
		ApiDomain = String.format(DOMAIN, appId);
		LoginSuccessRedirectUrl = ApiDomain + "/login_success";
		LogoutSuccessRedirectUrl = ApiDomain + "/logout_success";
		
		APIConnector.getInstance(mContext, true);
	}

	/**
	 * 그룹 리스트로 돌아올때 앱 기본 설정 변경
	 */
	public void returnToGroupList() {
		// Push must be unregistered with the current app id before it is overwritten with the
		// bundled app_id below.
		BuilderDao.getInstance().unRegistePushThirdpartyServer(mContext, SharedPrefAppInfo.getInstance(mContext).getAppId());
		SharedPrefAppInfo.getInstance(mContext).setAppId(mContext.getResources().getString(R.string.app_id));
		SharedPrefAppInfo.getInstance(mContext).removeAppDomain();
		// The redirect URLs keep their old values. Only ApiDomain is cleared until init() or
		// enterAppList() sets it again.
		ApiDomain = null;
	}

	/**
	 * Only the first asset named option.i2l under config is read. A missing key parses as false.
	 * If the file is absent or an IOException occurs, the flags keep their previous values.
	 */
	protected void setConfigOption() {
		AssetManager assetManager = mContext.getAssets();
		//load configuration list
		try {
			String[] propertiesList = assetManager.list(PROPERTIES);
			if (propertiesList != null && propertiesList.length > 0) {
	
				//load present properties file
				for (final String properties : propertiesList) {
					Util.logTest("properties list = " + properties);
					if (properties.equals(CONFIG_OPTION)) {
						Properties prop = new Properties();
						InputStream in = mContext.getAssets().open(PROPERTIES + File.separator + properties);
						prop.load(in);
						in.close();
						PUSH_DEFAULT = Boolean.parseBoolean((String) prop.get("PUSH_DEFAULT"));
						SHOW_STORAGE = Boolean.parseBoolean((String) prop.get("SHOW_STORAGE"));
						GROUP_APP = Boolean.parseBoolean((String) prop.get("IS_GROUP_APP"));
						break;
					}
				}
			} else {
				Util.showStackTrace("config asset directory not found or no file in directory", true);
				Util.logTest(" asset directory not found or no file in directory");
			}
		} catch ( IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isPUSH_DEFAULT() {
		return PUSH_DEFAULT;
	}

	public boolean isSHOW_STORAGE() {
		return SHOW_STORAGE;
	}

	public boolean isGROUP_APP() {
		return GROUP_APP;
	}
	
	
}
