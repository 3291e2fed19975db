/*
 * Static helpers for theme colors, image choice and URL adjustment. The navigation colors prefer
 * the app's color resources, then the passed hex string, then the Constant default. The body
 * colors parse the passed string and use the default when it is blank or invalid.
 * getSimilarSizeWithView picks the image whose width is closest to the view's. makeCustomerPageUrl
 * adds Constant.WEB_HIDE_PARAM to customer-domain URLs.
 */
package kr.co.i2l.platform2.common;

import android.content.Context;
import android.graphics.Color;

import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import java.util.List;

import kr.co.i2l.platform2.ConfigOption;
import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.domain.common.Url;

public class ProjectUtil {
    public static int getNaviTxtColorInt(Context context, String color) {
        try {
            return SystemUtil.getColor(context, R.color.serviceNavigationTxtColor);
        }catch (Exception ex) {
            // This fallback runs inside the catch block, so an unparsable color string propagates
            // its exception to the caller, unlike in the body color helpers.
            return !Util.IsEmpty(color).equals("") ? Color.parseColor(color) : Color.parseColor(Constant.DEFAULT_TXT_COLOR);
        }
    }

    public static int getNaviBgColorInt(Context context, String color) {
        try {
            return SystemUtil.getColor(context, R.color.serviceNavigationColor);
        }catch (Exception ex) {
            return !Util.IsEmpty(color).equals("") ? Color.parseColor(color) : Color.parseColor(Constant.DEFAULT_NAVI_COLOR);
        }
    }

    public static int getBodyBgColorInt(String color) {
        try {
            // A parse failure is caught and printed, and then the default color is returned.
            if(!Util.IsEmpty(color).equals("")) return Color.parseColor(color);
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return Color.parseColor(Constant.DEFAULT_BODY_BG_COLOR);
    }

    public static int getBodyTxtColorInt(String color) {
        try {
            if(!Util.IsEmpty(color).equals("")) return Color.parseColor(color);
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        return Color.parseColor(Constant.DEFAULT_BODY_TXT_COLOR);
    }

    //뷰 사이즈랑 가장 유사한 이미지 정보 가져오기
    public static Url getSimilarSizeWithView(List<Url> urlList, int viewWidth) {
        if(urlList == null || urlList.size() <= 0) {
            return null;
        }else if(urlList.size() == 1) {
            return urlList.get(0);
        }else {
            int viewWidthSub = 0;
            int targetSize = 0;
            int selPosition = -1;

            // The first entry seeds the best match, and a later entry replaces it only when it is
            // strictly closer. With viewWidth 300 and widths 200, 400 and 320, the differences are
            // 100, 100 and 20, so index 2 wins. On a tie, the earlier entry is kept.
            for(int i=0;i<urlList.size();i++) {
                targetSize = Math.abs(viewWidth - urlList.get(i).getWidth());

                if(selPosition == -1) {
                    viewWidthSub = targetSize;
                    selPosition = i;
                }else if(targetSize < viewWidthSub) {
                    viewWidthSub = targetSize;
                    selPosition = i;
                }
            }

            return urlList.get(selPosition);
        }
    }

    public static String makeCustomerPageUrl(String url) {
        // The url argument must not be null. A blank CUSTOMER_PAGE_DOMAIN leaves every url
        // unchanged, and a url that already contains the parameter does not get a second copy.
        if(!Util.IsEmpty(ConfigOption.CUSTOMER_PAGE_DOMAIN).equals("") && url.contains(ConfigOption.CUSTOMER_PAGE_DOMAIN) && !url.contains(Constant.WEB_HIDE_PARAM)) {
            if(url.contains("?")) {
                // For example, "page?a=1" becomes "page?a=1&nav_hide=true", while "page" becomes
                // "page?nav_hide=true".
                url += "&" + Constant.WEB_HIDE_PARAM;
            }else {
                url += "?" + Constant.WEB_HIDE_PARAM;
            }
        }

        return url;
    }
}
