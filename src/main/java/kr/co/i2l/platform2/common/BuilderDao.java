/*
 * A lazily created singleton that holds an in-memory map from appId to AppInfo and builds the
 * app's screens and push service requests. The fragment builders validate the menu data, ask
 * APIConnector for a URL, and wrap that URL in FragSlideTabPage or FragPage according to
 * isSlideTab. The activity intent builders attach appId, and sometimes a URL, as extras. The push
 * methods send actions to FCMServiceDo, starting it as a foreground service from Android O onward.
 */
package kr.co.i2l.platform2.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.fragment.app.Fragment;

import common.lib.utility.Util;

import java.util.HashMap;
import java.util.Map;

import kr.co.i2l.platform2.activity.ActNewPage;
import kr.co.i2l.platform2.activity.ActNewsHistory;
import kr.co.i2l.platform2.activity.ActPushDetail;
import kr.co.i2l.platform2.activity.ActStorage;
import kr.co.i2l.platform2.api.APIConnector;
import kr.co.i2l.platform2.contents.FragPage;
import kr.co.i2l.platform2.contents.FragSlideTabPage;
import kr.co.i2l.platform2.dao.SharedPrefAppInfo;
import kr.co.i2l.platform2.domain.app.AppInfo;
import kr.co.i2l.platform2.domain.app.MainPage;
import kr.co.i2l.platform2.domain.app.Menu;
import kr.co.i2l.platform2.service.FCMServiceDo;

//Application 에 필요한 object 들을 생성한다.
public class BuilderDao {
    /**
     * Created on the first getInstance call and then reused for every later call.
     */
    private static BuilderDao instance;
    /**
     * Null until the first setAppInfo call, and set back to null when its last entry is removed.
     */
    private Map<String, AppInfo> mAppInfoMap;

    public static BuilderDao getInstance() {
        if(instance == null) {
            instance = new BuilderDao();
        }

        return instance;
    }

    //set get app info
    public void setAppInfo(String appId, AppInfo appInfo) throws Exception{
        try {
            // An appId for which Util.IsEmpty yields "" is rejected. A null appInfo is stored as
            // is, and getAppInfo then returns null exactly as it does for an unknown id.
            if(Util.IsEmpty(appId).equals("")) throw new Exception("invalid appId");
            if(mAppInfoMap == null) mAppInfoMap = new HashMap<>();

            mAppInfoMap.put(appId, appInfo);
        }catch (Exception ex) {
            ex.printStackTrace();
            // The exception is logged here and rethrown, so the caller still has to handle it.
            throw ex;
        }
    }

    public AppInfo getAppInfo(String appId) {
        // Returns null for an empty id, when no map exists, or for an id that is not in the map.
        if(Util.IsEmpty(appId).equals("") || mAppInfoMap == null) return null;

        return mAppInfoMap.get(appId);
    }

    public void removeCafeInfo(String appId) {
        if(mAppInfoMap == null) return;
        // Removing an id that is not present leaves the map unchanged.
        mAppInfoMap.remove(appId);
        if(mAppInfoMap.size() <= 0) {
            // Dropping the empty map lets getAppInfo take its map == null shortcut, and the next
            // setAppInfo creates a new map.
            mAppInfoMap = null;
        }
    }

    //
    //라이브러리 기본 객체 생성
    //

    /**
     * 슬라이드 탭 여부에 따라 홈 Fragment 를 생성한다.
     */
    public Fragment getHomeWebFragment(Context context, MainPage mainPage, boolean isSlideTab) throws Exception{
        // Only the presence of mainPage is checked. The URL always comes from the domain URL, not
        // from mainPage.
        if(mainPage == null) {
            Util.showStackTrace("can't get page object", true);
            throw new Exception();
        }

        Fragment fragment = null;

        if(isSlideTab) {
            fragment = FragSlideTabPage.newInstance(APIConnector.getInstance(context).getDomainUrl());
        }else {
            fragment = FragPage.newInstance(APIConnector.getInstance(context).getDomainUrl());
        }

        return fragment;
    }

    /**
     * 메뉴 아이템용 Fragment 를 생성한다.
     */
    public Fragment getMenuItemFragment(Context context, Menu.Item menuItem, boolean isSlideTab) {
        Fragment fragment = null;

        try {
            //Item.Type 별로 사용할 Fragment 를 서로 다르게 생성한다.
            switch (menuItem.getGubun()) {
                case PAGE:
                    fragment = getMenuPageFragment(context, menuItem.getPage(), isSlideTab);
                    break;
                case BOARD:
                    fragment = getBoardFragment(context, menuItem.getBoard(), isSlideTab);
                    break;
                case FTP:
                    fragment = getFtpFragment(context, menuItem.getFtp(), isSlideTab);
                    break;
                case NOTICE:
                case FAQ:
                case INQUIRY:
                case MEAL:
                    // These four types share one builder that maps the type to its URL.
                    fragment = getBasicBoardFragment(context, menuItem.getGubun(), isSlideTab);
                    break;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return fragment;
    }

    private Fragment getBasicBoardFragment(Context context, Menu.ITEM_TYPE itemType, boolean isSlideTab) throws Exception{
        String url = null;

        switch (itemType) {
            case NOTICE:
                url = APIConnector.getInstance(context).getNoticeUrl();
                break;
            case FAQ:
                url = APIConnector.getInstance(context).getFAQUrl();
                break;
            case INQUIRY:
                url = APIConnector.getInstance(context).getInquiryUrl();
                break;
            case MEAL:
                url = APIConnector.getInstance(context).getMealUrl();
                break;
            default:
                // Reached only for item types other than the four above, which getMenuItemFragment
                // never passes.
                throw new Exception();
        }

        Fragment fragment = null;

        if(isSlideTab) {
            fragment = FragSlideTabPage.newInstance(url);
        }else {
            fragment = FragPage.newInstance(url);
        }

        return fragment;
    }

    //board type 메뉴용 fragment 생성
    private Fragment getBoardFragment(Context context, Menu.Item.Board boardInfo, boolean isSlideTab) throws Exception {
        // A missing board, or a board code for which Util.IsEmpty yields "", raises an exception.
        // getMenuItemFragment turns that exception into a null fragment.
        if(boardInfo == null) {
            Util.showStackTrace("can't get board object", true);
            throw new Exception();
        }
        if(Util.IsEmpty(boardInfo.getBoardCode()).equals("")) {
            Util.showStackTrace("invalid board code", true);
            throw new Exception();
        }


        Fragment fragment = null;

        if(isSlideTab) {
            fragment = FragSlideTabPage.newInstance(APIConnector.getInstance(context).getBoardUrl(boardInfo.getBoardCode()));
        }else {
            fragment = FragPage.newInstance(APIConnector.getInstance(context).getBoardUrl(boardInfo.getBoardCode()));
        }


        return fragment;
    }

    //menu.pageType 용 fragment 생성
    private Fragment getMenuPageFragment(Context context, Menu.Item.Page pageInfo, boolean isSlideTab) throws Exception {
        // Uses the same checks as the board builder, applied to the page code.
        if(pageInfo == null) {
            Util.showStackTrace("can't get page object", true);
            throw new Exception();
        }
        if(Util.IsEmpty(pageInfo.getPageCode()).equals("")) {
            Util.showStackTrace("invalid pageCode", true);
            throw new Exception();
        }

        Fragment fragment = null;

        if(isSlideTab) {
            fragment = FragSlideTabPage.newInstance(APIConnector.getInstance(context).getPageUrl(pageInfo.getPageCode()));
        }else {
            fragment = FragPage.newInstance(APIConnector.getInstance(context).getPageUrl(pageInfo.getPageCode()));
        }

        return fragment;
    }

    //ftp type 메뉴용 fragment 생성
    private Fragment getFtpFragment(Context context, Menu.Item.Ftp ftpInfo, boolean isSlideTab) throws Exception {
        // Uses the same checks as the board builder, applied to the ftp path.
        if(ftpInfo == null) {
            Util.showStackTrace("can't get ftp object", true);
            throw new Exception();
        }
        if(Util.IsEmpty(ftpInfo.getPath()).equals("")) {
            Util.showStackTrace("invalid ftp path", true);
            throw new Exception();
        }


        Fragment fragment = null;

        if(isSlideTab) {
            fragment = FragSlideTabPage.newInstance(APIConnector.getInstance(context).getFtpUrl(ftpInfo.getPath()));
        }else {
            fragment = FragPage.newInstance(APIConnector.getInstance(context).getFtpUrl(ftpInfo.getPath()));
        }

        return  fragment;
    }
    //
    //라이브러리 기본 객체 생성 끝
    //

    //
    //라이브러리 기본 액티비티 intent 생성
    //
    //과거 새소식
    public Intent getNewHistoryActivityIntent(Context context, String appId) {
        // The only extra is appId, stored under Constant.APP_ID. The push detail and storage
        // intents below follow the same pattern.
        Intent intent = new Intent(context, ActNewsHistory.class);
        intent.putExtra(Constant.APP_ID, appId);
        return intent;
    }

    //푸시 상세 액티비티
    public Intent getPushDetailActivityIntent(Context context, String appId) {
        Intent intent = new Intent(context, ActPushDetail.class);
        intent.putExtra(Constant.APP_ID, appId);
        return intent;
    }

    // 자료실 웹뷰 게시판 액티비티
    public Intent getStorageActivityIntent(Context context, String  appId) {
        Intent intent = new Intent(context, ActStorage.class);
        intent.putExtra(Constant.APP_ID, appId);
        return intent;
    }

    //fcm 서버 등록
    public void registePushThirdpartyServer(Context context, boolean isSubscribeDirect, String token) {
        SharedPrefAppInfo.getInstance(context).getAppId();

        // Registration and unregistration send the same action. The service can tell them apart by
        // the NOTIFICATION_PUSH extra, which is true here.
        Intent intent = new Intent(context, FCMServiceDo.class);
        intent.setAction(Constant.ACTION_FCM_ENDPOINARN);
        intent.putExtra(Constant.SUBSCRIBE_PUSH_DIRECT, isSubscribeDirect);
        intent.putExtra(Constant.TOKEN, token);

        intent.putExtra(Constant.NOTIFICATION_PUSH, true);

        // From Android O, startForegroundService is used, and under that API FCMServiceDo must
        // then call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
    //fcm 서버 식제
    public void unRegistePushThirdpartyServer(Context context, String appEndpointArn) {
        Intent intent = new Intent(context, FCMServiceDo.class);
        intent.setAction(Constant.ACTION_FCM_ENDPOINARN);
        // The endpoint value travels under the APP_ID key, with NOTIFICATION_PUSH set to false.
        intent.putExtra(Constant.APP_ID, appEndpointArn);
        intent.putExtra(Constant.NOTIFICATION_PUSH, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    //push 관리 설정
    public void setAppPush(Context context, String appId, boolean isAll) {
        Intent intent = new Intent(context, FCMServiceDo.class);
        // The subscribe action carries appId, and passes isAll through the NOTIFICATION_PUSH
        // extra.
        intent.setAction(Constant.ACTION_FCM_SUBSCRIBE);
        intent.putExtra(Constant.APP_ID, appId);
        intent.putExtra(Constant.NOTIFICATION_PUSH, isAll);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public Intent getMyMenuActivityIntent(Context context, String appId) {
        Intent intent = new Intent(context, ActNewPage.class);
        // Opens ActNewPage on the my-menu URL, the same activity that
        // getDefaultBoardActivityIntent uses.
        intent.putExtra(Constant.URL, APIConnector.getInstance(context).getMyMenuUrl());
        intent.putExtra(Constant.APP_ID, appId);

        return intent;
    }

    //부가기능(공지사항, faq, 1대 1 문의 등) 액티비티 intent 생성
    public Intent getDefaultBoardActivityIntent(Context context, DEFAULT_BOARD_TYPE type, String appId) {
        String url = null;
        // Every DEFAULT_BOARD_TYPE constant has a case. A null type throws NullPointerException
        // out of this method, because nothing here catches it.
        switch (type) {
            case NOTICE:
                url = APIConnector.getInstance(context).getNoticeUrl(); //공지사항
                break;

            case FAQ:
                url = APIConnector.getInstance(context).getFAQUrl(); // FAQ
                break;

            case INQUIRY:
                url = APIConnector.getInstance(context).getInquiryUrl();
                break;

            case PERSONAL_NOTICE:
                url = APIConnector.getInstance(context).getPersonalNoticeUrl();
                break;

            case BUG_REPORT:
                url = APIConnector.getInstance(context).getBugReportUrl();	// 버그제보
                break;
        }
        
        Util.logTest("getDefaultBoardActivityIntent = " + url);
		Intent intent = new Intent(context, ActNewPage.class);
        intent.putExtra(Constant.URL, url);
        intent.putExtra(Constant.APP_ID, appId);

        return intent;
    }

    /**
     * Separate from Menu.ITEM_TYPE: it adds PERSONAL_NOTICE and BUG_REPORT, and it has no MEAL.
     */
    public enum DEFAULT_BOARD_TYPE {
        NOTICE,
        FAQ,
        INQUIRY,
        PERSONAL_NOTICE,
        BUG_REPORT;
    }
    //
    //라이브러리 기본 액티비티 intent 생성 끝
    //
}
