/*
 * Builds the server URLs from the configured API domain and sends the app's requests through
 * HttpRequest, handing the raw ResponseParser back to the caller. One shared instance, obtained
 * through getInstance, computes all URLs once in its constructor; the getters only format or
 * append an id. The three push-endpoint calls and the non-cached app-info call pass the response
 * body to syncSession. syncSession copies the server's session flag into SharedPrefAppInfo and
 * broadcasts a login-UI event when that flag changes. The two paging helpers are plain arithmetic.
 */
package kr.co.i2l.platform2.api;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.lib.http.HttpRequest;
import common.lib.utility.JSONParser;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import java.util.HashMap;

import kr.co.i2l.platform2.ConfigOption;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;

/**
 * Platform2 Inplants API 호출 및 파라미터 실행
 * 
 * #1 /app/info/{appId}?appVersion={versionCode} : 서비스 정보 요청
 * #2 /sns/endpoint : ThirdParty 정보 등록
 * #3 /sns/endpoint/subscribe : AWS SNS 구독 정보 요청
 * #4 /notification/view/PUSH_ID : Push 메시지 열람
 * #5 /sns/newly/subscribe : Push 메시지 리스트 및 수신 설정 변경
 * #8 /my/menu : MY MENU
 * #9 /search : 검색
 */
public class APIConnector {

    /**
     * Holds the shared instance; it is public and static, so any code can read it, and
     * getInstance(c, true) overwrites it.
     */
    public static APIConnector mInstance = null;

    /**
     * Keeps the Context from whichever call created the instance; later calls that pass another
     * Context do not replace it.
     */
    private Context mContext = null;

    private String API_URL = "";                // API BASE URL
    /**
     * Has two %s slots, filled with the app id and then the version code.
     */
    private String API_APP_INFO = "";            // Client App 정보
    private String BOARD_URL = "";            // Client App 게시판
    private String PAGE_URL = "";                // Client App 페이지
    /**
     * The %s follows "/ftp" directly, with no slash between them.
     */
    private String FTP_URL = "";                // Client App FTP URL

    private String API_THIRDPARTY_GCM = "";    // ThirdParty Server 등록
    private String API_SUBSCRIBE_PUSH = "";    // APP Push 서비스 신청
    /**
     * Ends with a slash, and the push id is appended after it.
     */
    private String PAGE_PUSH        = "";        // Push 메시지 열람
    private String API_PUSH_DETAIL = "";    // Push Subscribe 정보
    private String API_RESOURCE_UPLOAD = "";    // Resource Upload

    private String NOTICE_URL = "";            // Express@ 공지사항
    private String FAQ_URL  = "";                // Express@ FAQ
    private String INQUIRY_URL = "";            // Express@ 1:1 문의

    private String PERSONAL_NOTICE_URL = ""; //1:1 알림 url
    private String BUG_REPORT_URL =""; // bug report
    private String MY_MENU = "";
    private String SEARCH_URL = "";

    private String MEAL_URL = "";

    private String NFC_ATTENDANCE_MANAGE_URL=""; //NFC 출근체크
    private String NFC_ATTENDANCE_CALENDAR_URL =""; // NFC 출근체크 달력 url

    /**
     * Creates the instance on first use and otherwise returns the stored one, so the Context
     * passed on later calls is ignored.
     */
    public static APIConnector getInstance(Context c) {
        if (mInstance == null) mInstance = getInstance(c, true);
        return getInstance(c, false);
    }

    /**
     * With isCreate true, always builds a new instance and replaces the old one along with its
     * URLs. With false, returns the current instance, which is null if none was ever created.
     */
    public static APIConnector getInstance(Context c, boolean isCreate) {
        if (isCreate) mInstance = new APIConnector(c);
        return mInstance;
    }

    /**
     * ConfigOption's ApiDomain is read only here, so if the domain changes, getInstance(c, true)
     * must be called to rebuild the URLs.
     */
    public APIConnector(Context c) {
        mContext = c;

        //#1 Platform Domain
        API_URL = String.format("http://%s", ConfigOption.getInstance(c).ApiDomain);
        //#2 App 정보
        API_APP_INFO = API_URL + "/app/info/%s?appVersion=%s";
        //#3 App 컨텐츠 게시판 목록
        BOARD_URL = API_URL + "/board/%s/list";
        //#4 App 컨텐츠 일반 페이지
        PAGE_URL = API_URL + "/page/%s";
        //#4 App 컨텐츠 FTP URL
        FTP_URL = API_URL + "/ftp%s";

        //#5 ThirdParty 정보 등록
        API_THIRDPARTY_GCM = API_URL + "/sns/endpoint";
        //#6 APP Push 서비스 신청
        API_SUBSCRIBE_PUSH = API_URL + "/sns/endpoint/subscribe";
        //#7 Push 메시지 열람
        PAGE_PUSH = API_URL + "/notification/view/";
        //#8 Push Subscribe 정보
        API_PUSH_DETAIL = API_URL + "/sns/newly/subscribe";
        //# Resource Upload
        API_RESOURCE_UPLOAD = API_URL + "/contents/ckeditor/upload";

        //#10 Express@ 공지사항
        NOTICE_URL = API_URL + "/contents/notice";
        //#11 Express@ FAQ
        FAQ_URL = API_URL + "/contents/faq";
        //#12 Express@ 1:1 문의
        INQUIRY_URL = API_URL + "/contents/inquiry";
        //#13 Express@ 1:1 개별 알림 url
        PERSONAL_NOTICE_URL = API_URL + "/contents/notice";
        //#14 Bug Report URL
        BUG_REPORT_URL = API_URL + "/report/bug";

        //#15 MyMenu URL
        MY_MENU = API_URL + "/my/menu";
        //#16 검색 pageId url
        SEARCH_URL = API_URL + "/search";

        //#17 급식안내
        MEAL_URL = API_URL + "/meals";

        //#18 NFC 출근체크
        NFC_ATTENDANCE_MANAGE_URL = API_URL + "/attendance/manage";
        //#19 NFC 출근체크 달력 url
        NFC_ATTENDANCE_CALENDAR_URL = API_URL + "/attendance/calendar/";
    }

    public String getDomainUrl() {
        return API_URL;
    }

    /**
     * Fills the board id into the template, e.g. "7" gives API_URL + "/board/7/list".
     */
    public String getBoardUrl(String boardId) {
        return String.format(BOARD_URL, boardId);
    }

    public String getPageUrl(String pageId) {
        return String.format(PAGE_URL, pageId);
    }

    /**
     * The permission is inserted right after "/ftp", so "/read" yields ".../ftp/read" while "read"
     * yields ".../ftpread".
     */
    public String getFtpUrl(String permission) {
        return String.format(FTP_URL, permission);
    }

    /**
     * Appends the id to the push page URL, e.g. "42" gives ".../notification/view/42".
     */
    public String getPushPageUrl(String pushId) {
        return PAGE_PUSH + pushId;
    }


    public String getUploadResourceUrl() {
        return API_RESOURCE_UPLOAD;
    }

    public String getMyMenuUrl() {return MY_MENU;}

    public String getSearchUrl() {return SEARCH_URL;}

    public String getNoticeUrl() {
        return NOTICE_URL;
    }


    public String getFAQUrl() {
        return FAQ_URL;
    }

    public String getInquiryUrl() { return INQUIRY_URL; }

    public String getMealUrl() {return MEAL_URL;}

    public String getPersonalNoticeUrl() {
        return PERSONAL_NOTICE_URL;
    }

    public String getBugReportUrl() {
        return BUG_REPORT_URL;
    }

    public String getNfcAttendanceManageUrl() { return NFC_ATTENDANCE_MANAGE_URL;}

    public String getNfcAttendanceCalendarUrl() {return NFC_ATTENDANCE_CALENDAR_URL; }


    /**
     * #1 앱 버전 정보 요청
     *
     * @param appId 앱 식별자
     * @param getCache 캐시 사용 여부
     * @return ResponseParser
     */
    public HttpRequest.ResponseParser requestAppInfo(String appId, boolean getCache) {
        // Fills the app id and this package's version code, e.g. appId "A1" with version code 12
        // gives ".../app/info/A1?appVersion=12".
        String url = String.format(API_APP_INFO, appId, SystemUtil.getPackageVersionCode(mContext));
        Util.logTest("requestAppInfo = " + appId + ", " + API_APP_INFO);
        Util.log( url + "(GET), getCache = " + getCache);
        HttpRequest.ResponseParser rp;
        // The cached request passes true and skips syncSession entirely.
        if (getCache) rp = HttpRequest.getInstance(mContext).requestString(url, HttpRequest.Method.GET, null, true);
        else {
            // The non-cached request passes false plus an extra true, then syncs the session flag
            // from the fresh body.
            rp = HttpRequest.getInstance(mContext).requestString(url, HttpRequest.Method.GET, null, false, true);
            syncSession(rp.getResBodyString());
        }
        Util.log(url + "(POST) Response = " + rp.toString());
        return rp;
    }

    /**
     * Sends a POST to /sns/endpoint with the push token under "udid" and the platform fixed to
     * "GCM", then checks the response for the session flag.
     */
    public HttpRequest.ResponseParser registerPushToThirdPartyServer(String appId, String pushToken, String deviceId) {
        String url = API_THIRDPARTY_GCM;
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", appId);
        params.put("udid", pushToken);
        params.put("deviceId", deviceId);
        params.put("platform", "GCM");

        Util.log(url + "(POST) Request = " + params.toString());
        HttpRequest.ResponseParser rp = HttpRequest.getInstance(mContext).requestString(url, HttpRequest.Method.POST, params);
        Util.log(url + "(POST) Response = " + rp.toString());
        syncSession(rp.getResBodyString());
        return rp;
    }

    /**
     * Uses a PUT to the same endpoint, sending the existing endpointArn together with the current
     * token and device id.
     */
    public HttpRequest.ResponseParser refreshPushToThirdPartyServer(String appId, String pushToken, String endpointARN, String deviceId) {
        String url = API_THIRDPARTY_GCM;
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", appId);
        params.put("udid", pushToken);
        params.put("endpointArn", endpointARN);
        params.put("deviceId", deviceId);

        Util.log(url + "(PUT) = " + params.toString());
        HttpRequest.ResponseParser rp = HttpRequest.getInstance(mContext).requestString(url, HttpRequest.Method.PUT, params);
        Util.log(url + "(PUT) = " + rp.toString());
        syncSession(rp.getResBodyString());
        return rp;
    }

    /**
     * Uses a DELETE to the same endpoint, keyed only by endpointArn.
     */
    public HttpRequest.ResponseParser unRegisterPushToThirdPartyServer(String endpointARN) {
        String url = API_THIRDPARTY_GCM;
        HashMap<String, String> params = new HashMap<>();
        params.put("endpointArn", endpointARN);

        Util.log(url + "(DELETE) = " + params.toString());
        HttpRequest.ResponseParser rp = HttpRequest.getInstance(mContext).requestString(url, HttpRequest.Method.DELETE, params);
        Util.log(url + "(DELETE) = " + rp.toString());
        syncSession(rp.getResBodyString());
        return rp;
    }

    /**
     * #3 App Push 메뉴 허용여부 변경
     *
     * @param appId       APP 식별자
     * @param endpointArn SNS ENDPOINT
     * @return ResponseParser
     */
    public HttpRequest.ResponseParser registerAppPush(String appId, String endpointArn) {
        // Unlike the /sns/endpoint calls, the subscribe calls here never pass their response to
        // syncSession.
        String url = API_SUBSCRIBE_PUSH;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appId", appId);
        params.put("endpointArn", endpointArn);
        Util.log(url + "(POST) Request = " + params.toString());
        HttpRequest.ResponseParser rp = HttpRequest.getInstance(mContext).requestString(url, HttpRequest.Method.POST, params);
        Util.log(url + "(POST) Response = " + rp.toString());
        return rp;
    }

    /**
     * App Push 구독 해제
     *
     * @param appId       APP 식별자
     * @param endpointArn SNS ENDPOINT
     * @return ResponseParser
     */
    public HttpRequest.ResponseParser unRegisterAppPush(String appId, String endpointArn) {
        String url = API_SUBSCRIBE_PUSH;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("appId", appId);
        params.put("endpointArn", endpointArn);
        Util.log(url + "(DELETE) Request = " + params.toString());
        HttpRequest.ResponseParser rp = HttpRequest.getInstance(mContext).requestString(url, HttpRequest.Method.DELETE, params);
        Util.log(url + "(DELETE) Response = " + rp.toString());
        return rp;
    }

    /**
     * #1 Push Subscribe 정보
     *
     * @param endpointArn SNS ENDPOINT
     * @return ResponseParser
     */
    public HttpRequest.ResponseParser getPushDetail(String endpointArn) {
        // One URL serves GET, POST and DELETE for subscription details, and the HTTP method
        // selects the operation.
        String url = API_PUSH_DETAIL;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("endpointArn", endpointArn);
        Util.log(url + "(GET) Request = " + params.toString());
        HttpRequest.ResponseParser rp = HttpRequest.getInstance(mContext).requestString(url, HttpRequest.Method.GET, params);
        Util.log(url + "(GET) Response = " + rp.toString());
        return rp;
    }

    /**
     * #2 Push 수신 여부 변경
     *
     * @param idx         항목 번호
     * @param gubun       수신 구분
     * @param endpointArn SNS ENDPOINT
     * @return ResponseParser
     */
    public HttpRequest.ResponseParser postPushDetail(int idx, String gubun, String endpointArn) {
        String url = API_PUSH_DETAIL;
        HashMap<String, String> params = new HashMap<String, String>();
        // idx is sent as a decimal string because the params map holds only strings.
        params.put("idx", Integer.toString(idx));
        params.put("gubun", gubun);
        params.put("endpointArn", endpointArn);
        Util.log(url + "(POST) Request = " + params.toString());
        HttpRequest.ResponseParser rp = HttpRequest.getInstance(mContext).requestString(url, HttpRequest.Method.POST, params);
        Util.log(url + "(POST) Response = " + rp.toString());
        return rp;
    }

    /**
     * #3 Push Subscribe 삭제
     *
     * @param subscribeArn 구독 코드
     * @return ResponseParser
     */
    public HttpRequest.ResponseParser deletePushDetail(String subscribeArn) {
        String url = API_PUSH_DETAIL;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("subscribeArn", subscribeArn);
        Util.log(url + "(DELETE) Request = " + params.toString());
        HttpRequest.ResponseParser rp = HttpRequest.getInstance(mContext).requestString(url, HttpRequest.Method.DELETE, params);
        Util.log(url + "(DELETE) Response = " + rp.toString());
        return rp;
    }

    public int getTotalPage(int pagePerCount, int totalCount) {
        int totalPage = 0;
        // Either input being zero or negative gives 0, which also avoids dividing by zero.
        if ((pagePerCount > 0) && (totalCount > 0)) {
            // Rounds up, e.g. 25 items at 10 per page gives 25/10 = 2 plus 1 for the remainder 5,
            // so 3; exactly 20 items gives 2.
            totalPage = (totalCount / pagePerCount) + ((totalCount % pagePerCount) > 0 ? 1 : 0);
        }
        return totalPage;
    }

    public void syncSession(String response) {
        // Walks body, then app, then loginType, then value through the JSONParser helpers; the
        // result is used only in the log line below.
        String val = JSONParser.getJSONString(JSONParser.getJSONObject(JSONParser.getJSONObject(JSONParser.getJSONObject(JSONParser.getJSONObject(response), "body"), "app"), "loginType"), "value");

        // Reads result.session as a boolean; whatever JSONParser returns when the key is absent is
        // what gets compared.
        boolean sync = JSONParser.getJSONBoolean(JSONParser.getJSONObject(JSONParser.getJSONObject(response), "result"), "session");
        Util.logTest("syncSession = " + val + ", session = " + sync);
        // When Util.IsEmpty(CUSTOMER_PAGE_DOMAIN) yields a non-empty string, returns before the
        // stored flag or the broadcast is touched.
        if (!Util.IsEmpty(ConfigOption.CUSTOMER_PAGE_DOMAIN).equals("")) return;
        // Only a change triggers storing and broadcasting, so repeated responses carrying the same
        // flag send nothing.
        if (sync != SharedPrefAppInfo.getInstance(mContext).getLoginSync()) {
            SharedPrefAppInfo.getInstance(mContext).setLoginSync(sync);
            // LOGIN_STATUS carries the new flag, and LocalBroadcastManager delivers it only to
            // receivers inside this app.
            Intent intent = new Intent("i2l.app.BROADCAST_VALID_LOGIN_UI");
            intent.putExtra("LOGIN_STATUS", sync);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    public boolean isMorePage(int pageIdx, int pageCount) {
        // Returns true only when there is more than one page and pageIdx is below pageCount, e.g.
        // index 2 of 3 gives true, index 3 of 3 gives false, and a pageCount of 1 always gives
        // false.
        return (pageCount > 1 && pageIdx < pageCount);
    }
}
