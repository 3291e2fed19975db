/*
 * Shared keys and values for the app, extending CommonConstant. They cover broadcast action names,
 * Intent extra keys, service actions, default theme colors, notification IDs, file chooser request
 * codes and notification channel identifiers. Senders and receivers match only on these string
 * values, so changing a value breaks every pair that relies on it. In BuilderDao, APP_ID, URL,
 * TOKEN, SUBSCRIBE_PUSH_DIRECT and NOTIFICATION_PUSH name the extras passed to FCMServiceDo and
 * ActNewPage.
 */
package kr.co.i2l.platform2.common;

import common.lib.CommonConstant;

public class Constant extends CommonConstant {
    public static final String MAIN_FRAGMENT = "MAIN_FRAGMENT";
    public static final String CHILD_FRAGMENT = "CHILD_FRAGMENT";

    /**
     * Broadcast actions share the "i2l.app." prefix. Some values drop the BROADCAST_ part of the
     * constant name, for example MENU_POSITION_CHANGED, so always refer to the constant rather
     * than the name.
     */
    public static final String BROADCAST_ADD_FRAGMENT = "i2l.app.BROADCAST_ADD_FRAGMENT";
    public static final String BROADCAST_ADD_CHILDFRAGMENT = "i2l.app.BROADCAST_ADD_CHILDFRAGMENT";

    public static final String BROADCAST_CHANGE_FRAGMENT_STACK = "i2l.app.BROADCAST_CHANGE_FRAGMENT_STACK";
    public static final String BROADCAST_MENU_POSITION_CHANGED = "i2l.app.MENU_POSITION_CHANGED";
    public static final String BROADCAST_NAVI_TITLE_CHANGE = "i2l.app.NAVI_TITLE_CHANGE";
    public static final String BROADCAST_UPDATE_NEWS_COUNT = "i2l.app.UPDATE_NEWS_COUNT";
    public static final String BROADCAST_VALID_PUSH_UI = "i2l.app.VALID_PUSH_UI";
    public static final String BROADCAST_LOGIN_LOGOUT_SUBPAGE = "i2l.app.BROADCAST_LOGIN_LOGOUT_SUBPAGE";
    public static final String BROADCAST_VALID_LOGIN_UI = "i2l.app.BROADCAST_VALID_LOGIN_UI";
    public static final String BROADCAST_MENU_RESET = "i2l.app.BROADCAST_MENU_RESET";
    public static final String BROADCAST_REFRESH_DOWNLOAD = "i2l.app.BROADCAST_REFRESH_DOWNLOAD";

    public static final String BROADCAST_SUB_MENU_POSITION_CHANGED = "i2l.app.BROADCAST_SUB_MENU_POSITION_CHANGED";
    public static final String BROADCAST_SUB_NAVI_TITLE_CHANGE = "i2l.app.SUB_NAVI_TITLE_CHANGE";
    public static final String BROADCAST_OPEN_APP = "i2l.app.BROADCAST_OPEN_APP";
    public static final String BROADCAST_OPEN_LOGIN = "i2l.app.BROADCAST_OPEN_LOGIN";


    public static final String PROPERTY_APP_VERSION = "PROPERTY_APP_VERSION";

    /**
     * BuilderDao sends this one action for both registration and unregistration, and tells them
     * apart through the NOTIFICATION_PUSH extra.
     */
    public static final String ACTION_FCM_ENDPOINARN = "ACTION_FCM_ENDPOINARN";
    public static final String ACTION_FCM_SUBSCRIBE = "ACTION_FCM_SUBSCRIBE";
    public static final String ACTION_PUSH_CLICK = "ACTION_PUSH_CLICK"; //푸시클릭
    public static final String ACTION_NFC_DETECT = "ACTION_NFC_DETECT"; //nfc 태그

    public static final String MENU_POSITION = "MENU_POSITION";
    public static final String SUB_MENU_POSITION = "SUB_MENU_POSITION";

    public static final String ALBUM_LIST = "ALBUM_LIST";
    public static final String FILE_PATH = "FILE_PATH";
    public static final String ERROR_MSG = "ERROR_MSG";

    public static final String WITH_NAVIGATION = "WITH_NAVIGATION";

    public static final String SERVER_ENDPOINTARN = "SERVER_ENDPOINTARN";
    public static final String GCM_REG_ID = "GCM_REG_ID";

    public static final String START_POSITION = "START_POSITION";
    public static final String AUTOPLAY = "AUTOPLAY";

    /**
     * The value is lowercase "appId", unlike most keys here. BuilderDao also uses this key to
     * carry an endpoint value when unregistering.
     */
    public static final String APP_ID = "appId";
    public static final String DOMAIN = "domain";
    public static final String SUBSCRIBE_PUSH_DIRECT = "SUBSCRIBE_PUSH_DIRECT";

    public static final String IS_ADD = "IS_ADD";

    public static final String NFC_VALUE = "NFC_VALUE";

    //push info
    public static final String TOKEN = "token";
    /**
     * Together with TOKEN above, these are push info keys, and their values mix lower and upper
     * case.
     */
    public static final String INDEX = "index";
    public static final String TITLE = "TITLE";
    public static final String URL = "URL";
    public static final String TYPE = "type";
    public static final String ITEM_IDX = "ITEM_IDX";
    public static final String THUMB = "THUMB";

    /**
     * A query parameter that ProjectUtil.makeCustomerPageUrl appends to customer page URLs, with ?
     * or & as the separator.
     */
    public static final String WEB_HIDE_PARAM = "nav_hide=true";

    //default theme color
    public static final String DEFAULT_NAVI_COLOR = "#F05B3D";
    /**
     * These defaults and DEFAULT_NAVI_COLOR are #RRGGBB strings that Color.parseColor reads in
     * ProjectUtil. They apply when the given color string is blank. For the body colors they also
     * apply when that string fails to parse.
     */
    public static final String DEFAULT_TXT_COLOR = "#FFFFFF";
    public static final String DEFAULT_BODY_BG_COLOR = "#E9E9E9";
    public static final String DEFAULT_BODY_TXT_COLOR = "#000000";

    /**
     * Notification ID values are 2, 90, 100 and 200, so no two of these constants share an ID.
     */
    public static final int NOTIFICATION_MAX_ID = 200;
    public static final int NOTIFICATION_ID = 100;
    public static final int NOTIFICATION_DOWNLOAD_SUMMARY_ID = 90;
    public static final int NOTIFICATION_NEW_CONTENTS_ID = 2;

    /**
     * Two distinct request codes, so the result of each file chooser launch can be told apart.
     */
    public static final int FILECHOOSER_NORMAL_REQ_CODE = 2001;
    public static final int FILECHOOSER_LOLLIPOP_REQ_CODE = 2002;


    /**
     * Notification channel IDs and their names. On Android O and later, the names are shown to
     * users in the system notification settings.
     */
    public static final String CHANNEL_FCM_ID = "kr.co.i2l.platfarm.FCMServiceDo";
    public static final String CHANNEL_FCM_NAME = "Message Service";
    public static final String CHANNEL_DOWNLOAD_ID = "kr.co.i2l.platfarm.DOWNLOAD";
    public static final String CHANNEL_DOWNLOAD_NAME = "Download Service";

    public static final String I2L_WEBVIEW_INTERFACE = "I2LInterface";

    public static final String APP_INFO = "appInfo";

    //Logout
    public static final String LOGIN_STATUS = "LOGIN_STATUS";

    //NFC
    public static final String DEVICE_ID = "DEVICE_ID";

    public static final String DEFINE_CONTROLLER = "DEFINE_CONTROLLER";

    public static final String COOKIE_CLEAR = "COOKIE_CLEAR";

    public static final String DOWNLOAD_URL = "DOWNLOAD_URL";


    public static final String APP_PROPERTIY_DB = "APP_PROPERTIY_DB";
    public static final String NOTIFICATION_ID_DB = "NOTIFICATION_ID_DB";
    /**
     * A boolean extra read by FCMServiceDo. It is true for registration, false for unregistration
     * and isAll for a subscription.
     */
    public static final String NOTIFICATION_PUSH = "NOTIFICATION_PUSH";
    public static final String NOTIFICATION_NETWORK = "NOTIFICATION_NETWORK";

}
