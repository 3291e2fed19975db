/*
 * Bridges both java.net's cookie handler and OkHttp's CookieJar onto Android's WebView
 * CookieManager, so cookies from app requests and WebViews are shared. put stores Set-Cookie and
 * Set-Cookie2 values per URL and persists them. get returns the WebView cookie string as one
 * Cookie header. saveFromResponse and loadForRequest adapt OkHttp cookie objects to and from those
 * two methods.
 */
package common.lib.http;

import android.os.Build;
import android.webkit.CookieSyncManager;

import common.lib.utility.Util;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class WebkitCookieManagerProxy extends CookieManager implements CookieJar {

    private android.webkit.CookieManager webkitCookieManager;

    public WebkitCookieManagerProxy() {
        this(null, null);
    }

    /**
     * The store argument is ignored and super receives null. The policy goes to the superclass,
     * but the overridden put and get below don't consult it.
     */
    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(null, cookiePolicy);
        webkitCookieManager = android.webkit.CookieManager.getInstance();
    }

    /**
     * Null arguments are silently ignored here, while get throws for them. Header names match
     * case-insensitively and every value is passed to WebView unchanged.
     */
    @Override
    public void put(URI uri, Map<String, List<String>> stringListMap) throws IOException {
        // make sure our args are valid
        if ((uri == null) || (stringListMap == null)) return;

        Util.log(">>> put to CookieManager1 = " + stringListMap.toString());
        // save our url once
        String url = uri.toString();

        // go over the headers
        for (String headerKey : stringListMap.keySet()) {
            // ignore headers which aren't cookie related
            if ((headerKey == null) || !(headerKey.equalsIgnoreCase("Set-Cookie2") || headerKey.equalsIgnoreCase("Set-Cookie")))
                continue;

            // process each of the headers
            for (String headerValue : stringListMap.get(headerKey)) {
                Util.log(">>> put to CookieManager2 = " + headerValue);
                webkitCookieManager.setCookie(url, headerValue);
            }
        }

        // Before Lollipop, cookies are persisted through CookieSyncManager. From Lollipop on,
        // flush() writes them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            webkitCookieManager.flush();
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> stringListMap) throws IOException {
        // make sure our args are valid
        if ((uri == null) || (stringListMap == null)) throw new IllegalArgumentException("Argument is null");

        // save our url once
        String url = uri.toString();

        // prepare our response
        Map<String, List<String>> res = new java.util.HashMap<String, List<String>>();

        // get the cookie
        String cookie = webkitCookieManager.getCookie(url);

        // return it
        Util.log("$$$ get from CookieManager = " + cookie);
        // WebView gives null when the URL has no cookies. The map is then empty and no Cookie
        // header is added.
        if (cookie != null) {
            res.put("Cookie", Arrays.asList(cookie));
        }
        return res;
    }

    @Override
    public CookieStore getCookieStore() {
        // we don't want anyone to work with this
        // because the webviews handle it on their own
        throw new UnsupportedOperationException();
    }

    @Override
    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
        Map<String, List<String>> cookieMap = new java.util.HashMap<String, List<String>>();
        List<String> cookies = new ArrayList<String>();

        // prepare our cookies
        for (Cookie cookie : list)
            cookies.add(cookie.toString());

        Util.log(">>> saveFromResponse cookie = " + cookies.toString());
        // save our cookies
        cookieMap.put("Set-Cookie", cookies);
        try {
            put(httpUrl.uri(), cookieMap);
        } catch (IOException e) {
            Util.logTest("Error adding cookies through okhttp");
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
        List<Cookie> cookies = new ArrayList<Cookie>();
        try {
            // get our cookies for this URL
            Map<String, List<String>> cookieMap = get(httpUrl.uri(), new java.util.HashMap<String, List<String>>());

            // prepare our cookies
            for (List<String> strList : cookieMap.values()) {
                for (String cookieStr : strList) {
                    // WebView returns all cookies in one "a=1; b=2" string. It is split at ";" and
                    // each piece is parsed as a separate cookie for this URL.
                    String[] cookieStrs = cookieStr.split(";");
                    for (String str : cookieStrs) {
                        cookies.add(Cookie.parse(httpUrl, str));
                    }
                }
            }
        } catch (IOException e) {
            Util.logTest("error making cookie!");
        }
        Util.log("$$$ loadForRequest cookie = " + cookies.toString());

        // return our cookies
        return cookies;
    }
}
