package common.lib.http;

import android.net.Uri;
import android.webkit.CookieManager;

public class CookieHelper {

	/**
	 * Looks up the cookies CookieManager sends to the whole address, so cookies set for its path
	 * or for secure addresses are included.
	 */
	public static String getCookieString(String sUrl) {
		Uri uri = Uri.parse(sUrl);
		return CookieManager.getInstance().getCookie(uri.toString());
	}
}
