package common.lib.http;

import android.net.Uri;
import android.webkit.CookieManager;

public class CookieHelper {

	/**
	 * Looks up cookies by host name only, so cookies set for a path or scheme are matched per host
	 * by CookieManager.
	 */
	public static String getCookieString(String sUrl) {
		Uri uri = Uri.parse(sUrl);
		return CookieManager.getInstance().getCookie(uri.getHost());
	}
}
