/*
 * Sends HTTP requests through one shared OkHttp client whose cookies live in the Android WebView
 * cookie store. Each request can be answered from, or saved to, a cache keyed by the GET-style
 * URL. The request methods return a ResponseParser holding either an open body stream or a failure
 * code and message. The requestString methods then read that stream into a string and also treat a
 * JSON "result.code" other than 200 as a failure. Static helpers convert streams to text, read
 * result fields, and move parameters into or out of query strings.
 */
package common.lib.http;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import common.lib.db.UrlDBManager;
import common.lib.utility.JSONParser;
import common.lib.utility.SystemUtil;
import common.lib.utility.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Http Request 聯網 Class
 *
 */
public class HttpRequest {

    public static final String HEADER_USER_AGENT       = "User-Agent";
    public static final String HEADER_USER_AGENT_VALUE = "IdeaToLife/2.0";
    public static final String HEADER_ACCEPT           = "Accept";
    public static final String HEADER_ACCEPT_VALUE     = "application/json";
    public static final String HEADER_ACCEPT_LANGUAGE  = "Accept-Language";

    /**
     * Lazily created singleton. The context passed on the first getInstance call is kept for cache
     * access and the Accept-Language header.
     */
    private static HttpRequest   mInstance;
    private        Context       context;
    private        OkHttpClient  client;


    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static HttpRequest getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new HttpRequest();
            mInstance.context = context;
        }
        return mInstance;
    }


    private WebkitCookieManagerProxy proxy;

    /**
     * Installs the proxy both as the JVM-wide default CookieHandler and as the OkHttp cookie jar,
     * so both stacks read and write the same WebView cookies. Each construction replaces the
     * process default handler.
     */
    public HttpRequest() {
        proxy = new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(proxy);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.cookieJar(proxy);
        client = builder.build();
    }


    public enum Method {
        POST, GET, PUT, DELETE
    }


    /**
     * Result of one call. isSucess starts true and is cleared on any failure. resBody is set only
     * on an HTTP 200 or a cache hit, and the caller owns it until something reads or closes it.
     */
    public class ResponseParser {
        private boolean     isSucess     = true;
        private int         resCode;
        private InputStream resBody; // 後端傳回的資料
        private String      resBodyString;
        private String      resMsg; //後端有些會寫錯誤訊息進來

        public boolean isSucess() {
            return isSucess;
        }

        public int getResCode() {
            return resCode;
        }

        public InputStream getResBody() {
            return resBody;
        }

        public String getResBodyString() {
            return resBodyString;
        }

        /**
         * Closes the stream once its text is held here. Readers should use resBodyString
         * afterwards, not resBody.
         */
        public void setResBodyString(String resBodyString) {
            this.resBodyString = resBodyString;
            try {
                if (resBody != null) {
                    resBody.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public String getResMsg() {
            return resMsg;
        }

        /**
         * Prefers the cached string. Otherwise it reads the stream, but only if available()
         * reports bytes, and s2s closes that stream, so this path works once. Either way it
         * returns the top-level "body" object, or null if the text is empty or an IOException
         * occurs.
         */
        public JsonObject getJsonBody() {
            try {
                if (!Util.IsEmpty(resBodyString).equals("")) {
                    return new JsonParser().parse(resBodyString).getAsJsonObject().getAsJsonObject("body");
                } else {
                    if (resBody != null && resBody.available() > 0) {
                        return new JsonParser().parse(HttpRequest.s2s(resBody)).getAsJsonObject().getAsJsonObject("body");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public String toString() {
            StringBuilder msg = new StringBuilder();
            msg.append("\n----- HttpResponse --------\n");
            msg.append("isSucess = " + isSucess + "\n");
            msg.append("resCode = " + resCode + "\n");
            msg.append("resMsg = " + resMsg + "\n");
            if (!Util.IsEmpty(resBodyString).equals("")) {
                msg.append("resBody = " + resBodyString + "\n");
            }
            msg.append("\n----- HttpResponse --------\n");
            return msg.toString();
        }
    }

    public ResponseParser requestString(String strURL, Method method, Map<String, String> params) {
        return requestString(strURL, method, params, false, false);
    }

    public ResponseParser requestString(String strURL, Method method, Map<String, String> params, boolean readCache) {
        return requestString(strURL, method, params, readCache, false);
    }

    /**
     * Two levels of success. First the HTTP status must be 200, then the JSON result.code must be
     * 200. For example, HTTP 200 with {"result":{"code":401,"message":"m"}} ends with isSucess
     * false, resCode 401 and resMsg "m". An empty body gives result code -1, so it also fails.
     */
    public ResponseParser requestString(String strURL, Method method, Map<String, String> params, boolean readCache, boolean saveCache) {

        ResponseParser resp = request(strURL, method, params, readCache, saveCache);

        if (resp.isSucess) {
            resp.setResBodyString(s2s(resp.resBody));
            if (getResultCode(resp.getResBodyString()) != 200) {
                resp.isSucess = false;
                resp.resCode = getResultCode(resp.getResBodyString());
                resp.resMsg = getResultMsg(resp.getResBodyString());
            }
        }

        return resp;
    }

    public ResponseParser request(String strURL, Method method, Map<String, String> params) {
        return request(strURL, method, params, false);
    }

    public ResponseParser request(String strURL, Method method, Map<String, String> params, boolean readCache) {
        return request(strURL, method, params, readCache, false);
    }

    /**
     * Flow is: optional cache lookup, then header setup, then send by method, then status check,
     * then optional cache save. Any exception, including a network failure, is reported as resCode
     * 404 with the exception message.
     */
    public ResponseParser request(String strURL, Method method, Map<String, String> params, boolean readCache, boolean saveCache) {
        Response res = null;
        ResponseParser resp = new ResponseParser();
        try {
            if (readCache) {
                UrlDBManager cManager = new UrlDBManager(context);
                if (readCache) {
                    // Both the lookup key here and the save key below come from makeGetURL with
                    // the params. For PUT and DELETE that map has already gained its _method entry
                    // by save time, so those keys include it.
                    InputStream bodyStream = cManager.getStream(makeGetURL(strURL, params));
                    if (bodyStream != null) {
                        resp.isSucess = true;
                        resp.resCode = 200;
                        resp.resBody = bodyStream;
                        Util.log("!! readCache !!");
                        // A cache hit returns before the network call and before the cookie log at
                        // the end.
                        return resp;
                    }
                }
            }
            okhttp3.Request.Builder request = new okhttp3.Request.Builder();
            request.addHeader(HEADER_USER_AGENT, HEADER_USER_AGENT_VALUE);
            request.addHeader(HEADER_ACCEPT_LANGUAGE, SystemUtil.getLanguage(context));
            request.addHeader(HEADER_ACCEPT, HEADER_ACCEPT_VALUE);
            switch (method) {
                case GET:
                    request.url(new URL(makeGetURL(strURL, params)));
                    okhttp3.Request req = request.build();
                    res = client.newCall(req).execute();
                    break;
                case PUT:
                case DELETE:
                case POST:
                    // PUT and DELETE are sent as POST with a "_method" override field
                    if (method == Method.PUT) {
                        // The caller's map is modified in place. After the call it still holds the
                        // _method entry.
                        params = params == null ? new HashMap<String, String>() : params;
                        params.put("_method", "put");
                    } else if (method == Method.DELETE) {
                        params = params == null ? new HashMap<String, String>() : params;
                        params.put("_method", "delete");
                    }
                    // Non-GET params go only in the form body, not the URL.
                    request.url(new URL(strURL));
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    if (params != null) {
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            formBuilder.add(entry.getKey(), entry.getValue());
                        }
                    }
                    okhttp3.Request reqPost = request.post(formBuilder.build()).build();
                    res = client.newCall(reqPost).execute();
                    break;
                default:
                    throw (new Exception("method undefiend = " + method));
            }

            if (res == null) throw (new Exception("No response"));
            resp.resCode = res.code();
            // Only exactly 200 counts as success. A 201 or 204 is reported as a failure with the
            // HTTP reason phrase, and the response is closed here.
            if (res.code() != 200) {
                resp.isSucess = false;
                resp.resMsg = res.message();
                res.close();
            } else {
                if (res.body() == null) throw (new Exception("No response body"));
                // The body stream is left open for the caller. requestString or getJsonBody reads
                // and closes it.
                resp.resBody = res.body().byteStream();
                resp.isSucess = true;

                if (saveCache) {
                    if (resp.resBody != null) {
                        UrlDBManager cManager = new UrlDBManager(context);
                        // addStream consumes the network stream. On success the body is re-read
                        // from the cache. If addStream returns false, resp.resBody keeps the
                        // already-consumed network stream.
                        if (cManager.addStream(makeGetURL(strURL, params), resp.resBody)) {
                            resp.resBody = cManager.getStream(makeGetURL(strURL, params));
                            Util.log("!! saveCache !!");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp.resCode = 404;
            resp.isSucess = false;
            resp.resMsg = e.getMessage();
        }
        Util.logTest("api after cookie = " + CookieHelper.getCookieString(strURL));
        return resp;
    }

    /**
     * Reads UTF-8 line by line and appends each line without its terminator, so "a\nb" becomes
     * "ab". The stream is closed in every case. After a read error, the text gathered so far is
     * returned.
     */
    public static String s2s(InputStream inputStream) {
        if (inputStream == null)
            return "";
        String line;
        StringBuilder builder = new StringBuilder();
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
            }
        }
        return builder.toString();
    }

    /**
     * Reads result.code from the top-level JSON. A null or empty string gives -1.
     */
    public static int getResultCode(String str) {
        if (!Util.IsEmpty(str).equals("")) {
            return JSONParser.getJSONInteger(JSONParser.getJSONObject(JSONParser.getJSONObject(str), "result"), "code");
        }
        return -1;
    }

    /**
     * Reads result.message, or gives null for an empty string.
     */
    public static String getResultMsg(String str) {
        if (!Util.IsEmpty(str).equals("")) {
            return JSONParser.getJSONString(JSONParser.getJSONObject(JSONParser.getJSONObject(str), "result"), "message");
        }
        return null;
    }

    /**
     * Splits each pair at its first "=" and URL-decodes both sides, so "a=1&b=x%20y" becomes {a=1,
     * b=x y}. A repeated key keeps its first position but takes the last value. A pair with no "="
     * makes substring throw; this variant logs it and returns null. No query also gives null.
     */
    public static Map<String, String> splitQueryFromUri(Uri url) {
        try {
            Map<String, String> query_pairs = new LinkedHashMap<String, String>();
            String query = url.getQuery();
            if (query == null) {
                return null;
            }
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
            return query_pairs;
        } catch (Exception e) {
            Util.showStackTrace(e.getMessage(), false);
            return null;
        }
    }

    /**
     * Same parsing as splitQueryFromUri, but errors are logged and rethrown rather than turned
     * into null.
     */
    public static Map<String, String> splitQueryFromUrl(URL url) throws Exception {
        try {
            Map<String, String> query_pairs = new LinkedHashMap<String, String>();
            String query = url.getQuery();
            if (query == null) {
                return null;
            }
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
            return query_pairs;
        } catch (Exception e) {
            Util.logTest("split 1");
            throw e;
        }
    }

    /**
     * Keys and values are URL-encoded. For example, {a=1,b=x y} gives "u?a=1&b=x+y". A URL that
     * already has a query still gets "?". Order follows the map's iteration order.
     */
    public static String makeGetURL(String strURL, Map<String, String> params) {
        // With null params the URL is returned unchanged, which makes it the cache key for
        // parameterless calls.
        if (params == null)
            return strURL;
        try {
            Object[] keys = params.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                String key = URLEncoder.encode((String) keys[i], "UTF-8");
                // A null value makes encode throw. The catch then returns the URL with only the
                // pairs appended before it.
                String value = URLEncoder.encode(params.get(keys[i]), "UTF-8");
                if (i == 0) {
                    strURL += "?" + key + "=" + value;
                } else {
                    strURL += "&" + key + "=" + value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strURL;
    }
}
