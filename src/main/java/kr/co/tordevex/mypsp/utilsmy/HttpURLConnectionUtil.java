/*
 * Runs one blocking HTTP GET or form POST against a configurable URL with the Google HTTP client
 * over an Apache transport, and returns the response body, the response cookies, or both. Each
 * execute method builds a new transport and applies optional headers taken from a JSON string set
 * through setHeader. It then starts the request asynchronously and waits on its Future, so
 * setDisconnect on another thread can cancel the wait. Only an HTTP 200 response yields data; any
 * other status or any caught exception gives an empty string or a null JSON object. The transport
 * and Future fields hold state only for the request in progress, and each method's finally block
 * clears them.
 */
package kr.co.tordevex.mypsp.utilsmy;

import android.text.TextUtils;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.util.Charsets;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Instances keep the target URL and the header JSON across calls, so one object can send several
 * requests to the same endpoint. The two per-request fields are overwritten by each call.
 */
public class HttpURLConnectionUtil {

    /**
     * Each execute call creates a new transport through makeHttpTransport, and its finally block
     * shuts it down and nulls it, so the field is normally null between calls.
     */
    private HttpTransport m_urlConnection;
    /**
     * Base URL without a query. GET methods append "?" plus the param string to it; POST methods
     * use it as is.
     */
    private String m_szUrl = "";
    /**
     * Raw JSON text whose selected keys become request headers in setHeaderJsonCombine; an empty
     * value means no custom headers.
     */
    private String m_szHeader = "";
    /**
     * Default connect and read timeout in milliseconds, 30 * 1000 = 30000, used by the overloads
     * that take no timeOut argument.
     */
    private final int networkTimeout = 30 * 1000;

    /**
     * Future of the request now running, or null. It is volatile so that setDisconnect on another
     * thread sees the value set just before the blocking get.
     */
    private volatile Future<HttpResponse> m_execAsync = null;

    /**
     * A null url throws NullPointerException at isEmpty. An empty url falls back to the loopback
     * address, so GenericUrl still receives a parseable URL.
     */
    public HttpURLConnectionUtil(String url) {
        m_urlConnection = null;
        m_execAsync = null;

        if (url.isEmpty()) {
            m_szUrl = "http://127.0.0.1";
        } else {
            m_szUrl = url;
        }

        m_urlConnection = null;
    }

    /**
     * Reads the field once into a local, so a concurrent reset to null in a finally block cannot
     * fall between the null check and cancel. Cancelling with interrupt makes the waiting get
     * throw; the execute method catches that and returns its empty or null result.
     */
    public void setDisconnect() {
        Future<HttpResponse> execAsync = m_execAsync;
        if (execAsync!=null) {
            execAsync.cancel(true);
        }
    }
    /**
     * Unlike the constructor, this applies no fallback for an empty url. The next execute call
     * uses the value as given.
     */
    public void setUrl(String url) {
        m_szUrl = url;
    }
    public String getUrl() {
        return m_szUrl;
    }
    /**
     * Expected to be a JSON object string. It is parsed again on every request, so a change takes
     * effect on the next call.
     */
    public void setHeader(String header) { m_szHeader = header; }

    /**
     * Copies nine fixed keys from the header JSON onto a new HttpHeaders and installs it on the
     * request, replacing the headers the request had. Keys other than these nine are ignored, and
     * a key whose value is empty is skipped.
     */
    private void setHeaderJsonCombine(HttpRequest headParam){
        if(!TextUtils.isEmpty(m_szHeader)) {
            try {
                JSONObject param = UtilsJson.getJSONObject(m_szHeader);

                // If parsing yields null, the request keeps its default headers untouched.
                if(param != null) {
                    HttpHeaders header = new HttpHeaders();
                    String szBody;

                    // Common headers go through their typed setters; the ones from Referer on use
                    // the generic set with the literal header name.
                    szBody = UtilsJson.getString(param, "User-Agent");
                    if(!szBody.isEmpty())
                        header.setUserAgent(szBody);

                    szBody = UtilsJson.getString(param, "Content-Type");
                    if (!szBody.isEmpty())
                        header.setContentType(szBody);

                    szBody = UtilsJson.getString(param, "Authorization");
                    if (!szBody.isEmpty())
                        header.setAuthorization(szBody);

                    szBody = UtilsJson.getString(param, "Accept-Encoding");
                    if (!szBody.isEmpty())
                        header.setAcceptEncoding(szBody);

                    szBody = UtilsJson.getString(param, "Accept");
                    if (!szBody.isEmpty())
                        header.setAccept(szBody);

                    szBody = UtilsJson.getString(param, "Referer");
                    if (!szBody.isEmpty())
                        header.set("Referer", szBody);

                    szBody = UtilsJson.getString(param, "Accept-Language");
                    if (!szBody.isEmpty())
                        header.set("Accept-Language", szBody);

                    szBody = UtilsJson.getString(param, "Host");
                    if (!szBody.isEmpty())
                        header.set("Host", szBody);

                    szBody = UtilsJson.getString(param, "Upgrade-Insecure-Requests");
                    if (!szBody.isEmpty())
                        header.set("Upgrade-Insecure-Requests", szBody);

                    // setHeaders runs last, so an exception anywhere above leaves the request's
                    // headers unchanged. The exception is swallowed and the request is still sent.
                    if(headParam != null)
                        headParam.setHeaders(header);
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Recovers the raw bytes of text that was decoded one byte per character, then decodes them
     * again as UTF-8. Example: the UTF-8 bytes C3 A9 of an accented e, read as ISO-8859-1, give
     * two characters; getBytes turns them back into C3 A9, and UTF-8 decodes those to the single
     * accented letter. Any failure returns an empty string, so the caller's body is replaced by
     * nothing.
     */
    private String convertDefaultToUTF8(String str, Charset sourceCharset) {
        String res = "";

        try {
            byte[] ptext = str.getBytes(sourceCharset); //ISO_8859_1
            res = new String(ptext, Charsets.UTF_8);
        } catch (Exception e) {}

        return res;
    }

    private HttpTransport makeHttpTransport(String url) throws GeneralSecurityException {
        if(url.startsWith("https://")) {
            return new ApacheHttpTransport.Builder().build();
        } else {
            return new ApacheHttpTransport();
        }
    }

    /**
     * Sends a GET with the 30000 ms default timeouts and returns the body of an HTTP 200 response.
     * Any other status, a cancel, or any exception returns an empty string.
     */
    public String execute(String param) {
        StringBuilder szResponse = new StringBuilder();
        String encodeUrl = m_szUrl;
        if (!TextUtils.isEmpty(param))
            encodeUrl = String.format(Locale.KOREA, "%s?%s", encodeUrl, param);

        HttpResponse resHttp = null;

        try {
            GenericUrl urlGet = new GenericUrl(encodeUrl);
            // The scheme check sees the full URL, including any appended query.
            m_urlConnection = makeHttpTransport(encodeUrl);
            HttpRequestFactory requestFactory = m_urlConnection.createRequestFactory();
            HttpRequest GetReq = requestFactory.buildGetRequest(urlGet);

            GetReq.setLoggingEnabled(false);
            GetReq.setConnectTimeout(networkTimeout);
            GetReq.setReadTimeout(networkTimeout);
            // Headers are applied after the factory has built the request, because
            // setHeaderJsonCombine replaces the request's header object.
            setHeaderJsonCombine(GetReq);

            // The Future is stored before get blocks, so setDisconnect can cancel it while this
            // thread waits. A request failure comes back from get wrapped in ExecutionException,
            // and the catch below absorbs it.
            m_execAsync = GetReq.executeAsync();
            resHttp = m_execAsync.get();

            // Any other status, including other 2xx codes, leaves the result empty.
            if (resHttp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                szResponse.append(resHttp.parseAsString());
                Charset sourceCharset = resHttp.getContentCharset();

                // Only a response whose content charset resolves to ISO-8859-1 is decoded again;
                // any other charset keeps the text that parseAsString produced.
                if(sourceCharset.equals(Charsets.ISO_8859_1)) {
                    //응답이 ISO_8859_1 로 온 경우 UTF-8 로 다시 해석
                    szResponse = new StringBuilder(convertDefaultToUTF8(szResponse.toString(), sourceCharset));
                }
            }
        } catch (Exception e) {
            // Do Nothing
        } finally {
            // Cleanup runs on success and failure alike. It first releases the response, then
            // clears the Future so a late setDisconnect does nothing, and then shuts the transport
            // down.
            if (resHttp != null) {
                try {
                    resHttp.disconnect();
                } catch (IOException e) {

                }
            }
            m_execAsync = null;
            if (m_urlConnection != null) {
                try {
                    m_urlConnection.shutdown();
                    // The field is nulled only when shutdown succeeds. On IOException it keeps the
                    // old transport until the next call replaces it.
                    m_urlConnection = null;
                } catch (IOException e) {

                }
            }
        }
        return szResponse.toString();
    }

    /**
     * Same flow as execute(String), except that connect and read timeouts are both set to timeOut
     * milliseconds instead of the 30000 default.
     */
    public String execute(String param, int timeOut) {
        StringBuilder szResponse = new StringBuilder();
        String encodeUrl = m_szUrl;
        if (!TextUtils.isEmpty(param))
            encodeUrl = String.format(Locale.KOREA, "%s?%s", encodeUrl, param);

        HttpResponse resHttp = null;

        try {
            GenericUrl urlGet = new GenericUrl(encodeUrl);
            m_urlConnection = makeHttpTransport(encodeUrl);
            HttpRequestFactory requestFactory = m_urlConnection.createRequestFactory();
            HttpRequest GetReq = requestFactory.buildGetRequest(urlGet);

            GetReq.setLoggingEnabled(false);
            GetReq.setConnectTimeout(timeOut);
            GetReq.setReadTimeout(timeOut);
            setHeaderJsonCombine(GetReq);

            m_execAsync = GetReq.executeAsync();
            // Blocks the calling thread until the response arrives, a timeout fires, or
            // setDisconnect cancels the Future.
            resHttp = m_execAsync.get();

            if (resHttp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                szResponse.append(resHttp.parseAsString());
                Charset sourceCharset = resHttp.getContentCharset();

                if(sourceCharset.equals(Charsets.ISO_8859_1)) {
                    //응답이 ISO_8859_1 로 온 경우 UTF-8 로 다시 해석
                    szResponse = new StringBuilder(convertDefaultToUTF8(szResponse.toString(), sourceCharset));
                }
            }
        } catch (Exception e) {
            // Do Nothing
        } finally {
            if (resHttp != null) {
                try {
                    resHttp.disconnect();
                } catch (IOException e) {

                }
            }
            m_execAsync = null;
            if (m_urlConnection != null) {
                try {
                    m_urlConnection.shutdown();
                    m_urlConnection = null;
                } catch (IOException e) {

                }
            }
        }
        return szResponse.toString();
    }

    /**
     * GET that returns both body and cookies as {"res": body, "params": cookieText}, where params
     * holds the cookie object as a JSON string rather than as a nested object. It returns null for
     * a non-200 status and on any exception, including a malformed Set-Cookie value that makes
     * HttpCookie.parse throw.
     */
    public JSONObject execute_cookie(String param, int timeOut) {
        StringBuilder szResponse = new StringBuilder();
        JSONObject jCookieResponse = null;
        String encodeUrl = m_szUrl;
        if (!TextUtils.isEmpty(param))
            encodeUrl = String.format(Locale.KOREA, "%s?%s", encodeUrl, param);

        HttpResponse resHttp = null;

        try {
            GenericUrl urlGet = new GenericUrl(encodeUrl);
            m_urlConnection = makeHttpTransport(encodeUrl);
            HttpRequestFactory requestFactory = m_urlConnection.createRequestFactory();
            HttpRequest GetReq = requestFactory.buildGetRequest(urlGet);

            GetReq.setLoggingEnabled(false);
            GetReq.setConnectTimeout(timeOut);
            GetReq.setReadTimeout(timeOut);
            setHeaderJsonCombine(GetReq);

            m_execAsync = GetReq.executeAsync();
            resHttp = m_execAsync.get();

            if (resHttp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                String resStr = "";
                JSONObject jCookieJson = null;

                if(resHttp.getHeaders() != null) {
                    // Every Set-Cookie header line is collected, and each line may hold one or
                    // more cookies for HttpCookie.parse.
                    List<String> stringList = resHttp.getHeaders().getHeaderStringValues("Set-Cookie");

                    if (stringList != null) {
                        jCookieJson = new JSONObject();

                        for (String string : stringList) {
                            List<HttpCookie> cookies = HttpCookie.parse(string);
                            if(cookies!=null && cookies.size()>0)
                            {
                                for (HttpCookie cookie: cookies) {
                                    // Only name and value are kept; attributes such as Path or
                                    // Expires are dropped, and a later cookie with the same name
                                    // overwrites an earlier one. Example: the lines "sid=abc;
                                    // Path=/" and "lang=ko" give {"sid":"abc","lang":"ko"}.
                                    jCookieJson.put(cookie.getName(), cookie.getValue());
                                }
                            }
                        }
                    }

                    // resStr stays empty when there are no headers or no Set-Cookie list. It
                    // becomes "{}" when the list exists but yields no cookies.
                    if(jCookieJson!=null)
                        resStr = jCookieJson.toString();
                }

                szResponse.append(resHttp.parseAsString());
                Charset sourceCharset = resHttp.getContentCharset();

                if(sourceCharset.equals(Charsets.ISO_8859_1)) {
                    //응답이 ISO_8859_1 로 온 경우 UTF-8 로 다시 해석
                    szResponse = new StringBuilder(convertDefaultToUTF8(szResponse.toString(), sourceCharset));
                }

                // The wrapper is built only after the body has been read and decoded, so a failure
                // earlier returns null instead of a partial object.
                jCookieResponse = new JSONObject();
                jCookieResponse.put("res", szResponse.toString());
                jCookieResponse.put("params", resStr);
            }
        } catch (Exception e) {
            // Do Nothing
        } finally {
            if (resHttp != null) {
                try {
                    resHttp.disconnect();
                } catch (IOException e) {

                }
            }
            // Cleared before the transport shutdown, so setDisconnect cannot reach a request that
            // has already finished.
            m_execAsync = null;
            if (m_urlConnection != null) {
                try {
                    m_urlConnection.shutdown();
                    m_urlConnection = null;
                } catch (IOException e) {

                }
            }
        }
        return jCookieResponse;
    }

    /**
     * Like execute_cookie, but returns only the cookie JSON text and never reads the body. A
     * non-200 status or any failure gives an empty string.
     */
    public String execute_cookie_string(String param, int timeOut) {
        String encodeUrl = m_szUrl;
        if (!TextUtils.isEmpty(param))
            encodeUrl = String.format(Locale.KOREA, "%s?%s", encodeUrl, param);
        String resStr = "";

        HttpResponse resHttp = null;

        try {
            GenericUrl urlGet = new GenericUrl(encodeUrl);
            m_urlConnection = makeHttpTransport(encodeUrl);
            HttpRequestFactory requestFactory = m_urlConnection.createRequestFactory();
            HttpRequest GetReq = requestFactory.buildGetRequest(urlGet);


            GetReq.setLoggingEnabled(false);
            GetReq.setConnectTimeout(timeOut);
            GetReq.setReadTimeout(timeOut);
            setHeaderJsonCombine(GetReq);

            m_execAsync = GetReq.executeAsync();
            resHttp = m_execAsync.get();

            // Cookies come from the headers only; the unread body is released by disconnect in the
            // finally block.
            if (resHttp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                JSONObject jCookieJson = null;

                if(resHttp.getHeaders() != null) {
                    List<String> stringList = resHttp.getHeaders().getHeaderStringValues("Set-Cookie");

                    if (stringList != null) {
                        jCookieJson = new JSONObject();

                        for (String string : stringList) {
                            List<HttpCookie> cookies = HttpCookie.parse(string);
                            if(cookies!=null && cookies.size()>0)
                            {
                                for (HttpCookie cookie: cookies) {
                                    jCookieJson.put(cookie.getName(), cookie.getValue());
                                }
                            }
                        }
                    }

                    if(jCookieJson!=null)
                        resStr = jCookieJson.toString();
                }
            }
        } catch (Exception e) {
            // Do Nothing
        } finally {
            if (resHttp != null) {
                try {
                    resHttp.disconnect();
                } catch (IOException e) {

                }
            }
            m_execAsync = null;
            if (m_urlConnection != null) {
                try {
                    m_urlConnection.shutdown();
                    m_urlConnection = null;
                } catch (IOException e) {

                }
            }
        }
        return resStr;
    }

    /**
     * Sends the map as a form-encoded POST body with the 30000 ms default timeouts and returns the
     * body of an HTTP 200 response, or an empty string otherwise. No query string is appended; all
     * parameters travel in the body.
     */
    public String execute_post(HashMap<String, String> param) {
        StringBuilder szResponse = new StringBuilder();
        String encodeUrl = m_szUrl;

        HttpResponse resHttp = null;

        try {
            GenericUrl urlGet = new GenericUrl(encodeUrl);
            UrlEncodedContent postUrl = null;
            // A null map leaves the content null, so the POST is sent without a body.
            if(param != null) postUrl = new UrlEncodedContent(param);
            m_urlConnection = makeHttpTransport(encodeUrl);
            HttpRequestFactory requestFactory = m_urlConnection.createRequestFactory();
            HttpRequest PostReq = requestFactory.buildPostRequest(urlGet, postUrl);

            PostReq.setLoggingEnabled(false);
            PostReq.setConnectTimeout(networkTimeout);
            PostReq.setReadTimeout(networkTimeout);
            setHeaderJsonCombine(PostReq);

            m_execAsync = PostReq.executeAsync();
            resHttp = m_execAsync.get();

            if (resHttp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                szResponse.append(resHttp.parseAsString());
                Charset sourceCharset = resHttp.getContentCharset();

                if(sourceCharset.equals(Charsets.ISO_8859_1)) {
                    //응답이 ISO_8859_1 로 온 경우 UTF-8 로 다시 해석
                    szResponse = new StringBuilder(convertDefaultToUTF8(szResponse.toString(), sourceCharset));
                }
            }
        } catch (Exception e) {
            // Do Nothing
        } finally {
            if (resHttp != null) {
                try {
                    resHttp.disconnect();
                } catch (IOException e) {

                }
            }
            // Reset here, as in every execute method, so the next setDisconnect acts only on a
            // request that is actually running.
            m_execAsync = null;
            if (m_urlConnection != null) {
                try {
                    m_urlConnection.shutdown();
                    m_urlConnection = null;
                } catch (IOException e) {

                }
            }
        }
        return szResponse.toString();
    }

    /**
     * Same as execute_post(HashMap), except that connect and read timeouts are set to timeOut
     * milliseconds.
     */
    public String execute_post(HashMap<String, String> param, int timeOut) {
        StringBuilder szResponse = new StringBuilder();
        String encodeUrl = m_szUrl;

        HttpResponse resHttp = null;

        try {
            GenericUrl urlGet = new GenericUrl(encodeUrl);
            UrlEncodedContent postUrl = null;
            if(param!=null) postUrl = new UrlEncodedContent(param);
            m_urlConnection = makeHttpTransport(encodeUrl);
            HttpRequestFactory requestFactory = m_urlConnection.createRequestFactory();
            HttpRequest PostReq = requestFactory.buildPostRequest(urlGet, postUrl);

            PostReq.setLoggingEnabled(false);
            PostReq.setConnectTimeout(timeOut);
            PostReq.setReadTimeout(timeOut);
            setHeaderJsonCombine(PostReq);

            m_execAsync = PostReq.executeAsync();
            resHttp = m_execAsync.get();

            if (resHttp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                szResponse.append(resHttp.parseAsString());
                Charset sourceCharset = resHttp.getContentCharset();

                if(sourceCharset.equals(Charsets.ISO_8859_1)) {
                    //응답이 ISO_8859_1 로 온 경우 UTF-8 로 다시 해석
                    szResponse = new StringBuilder(convertDefaultToUTF8(szResponse.toString(), sourceCharset));
                }
            }
        } catch (Exception e) {
            // Do Nothing
        } finally {
            if (resHttp != null) {
                try {
                    resHttp.disconnect();
                } catch (IOException e) {

                }
            }
            m_execAsync = null;
            if (m_urlConnection != null) {
                try {
                    m_urlConnection.shutdown();
                    m_urlConnection = null;
                } catch (IOException e) {

                }
            }
        }
        return szResponse.toString();
    }

    /**
     * Form POST counterpart of execute_cookie. It returns {"res": body, "params": cookieText} for
     * HTTP 200, and null for any other status or any exception.
     */
    public JSONObject execute_post_cookie(HashMap<String, String> param, int timeOut) {
        StringBuilder szResponse = new StringBuilder();
        JSONObject jCookieResponse = null;
        String encodeUrl = m_szUrl;

        HttpResponse resHttp = null;

        try {
            GenericUrl urlGet = new GenericUrl(encodeUrl);
            UrlEncodedContent postUrl = null;
            if(param!=null) postUrl = new UrlEncodedContent(param);
            m_urlConnection = makeHttpTransport(encodeUrl);
            HttpRequestFactory requestFactory = m_urlConnection.createRequestFactory();
            HttpRequest PostReq = requestFactory.buildPostRequest(urlGet, postUrl);

            PostReq.setLoggingEnabled(false);
            PostReq.setConnectTimeout(timeOut);
            PostReq.setReadTimeout(timeOut);
            setHeaderJsonCombine(PostReq);

            m_execAsync = PostReq.executeAsync();
            resHttp = m_execAsync.get();

            if (resHttp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                String resStr = "";
                JSONObject jCookieJson = null;

                if(resHttp.getHeaders() != null) {
                    List<String> stringList = resHttp.getHeaders().getHeaderStringValues("Set-Cookie");

                    if (stringList != null) {
                        jCookieJson = new JSONObject();

                        for (String string : stringList) {
                            List<HttpCookie> cookies = HttpCookie.parse(string);
                            if(cookies!=null && cookies.size()>0)
                            {
                                for (HttpCookie cookie: cookies) {
                                    jCookieJson.put(cookie.getName(), cookie.getValue());
                                }
                            }
                        }
                    }

                    if(jCookieJson!=null)
                        resStr = jCookieJson.toString();
                }

                szResponse.append(resHttp.parseAsString());
                Charset sourceCharset = resHttp.getContentCharset();

                if(sourceCharset.equals(Charsets.ISO_8859_1)) {
                    //응답이 ISO_8859_1 로 온 경우 UTF-8 로 다시 해석
                    szResponse = new StringBuilder(convertDefaultToUTF8(szResponse.toString(), sourceCharset));
                }

                // Both keys are always present in a returned object; "params" is an empty string
                // when no cookie list was found.
                jCookieResponse = new JSONObject();
                jCookieResponse.put("res", szResponse.toString());
                jCookieResponse.put("params", resStr);
            }
        } catch (Exception e) {
            // Do Nothing
        } finally {
            if (resHttp != null) {
                try {
                    resHttp.disconnect();
                } catch (IOException e) {

                }
            }
            m_execAsync = null;
            if (m_urlConnection != null) {
                try {
                    m_urlConnection.shutdown();
                    m_urlConnection = null;
                } catch (IOException e) {

                }
            }
        }
        return jCookieResponse;
    }

    /**
     * Form POST counterpart of execute_cookie_string. It returns only the cookie name-value JSON
     * text for HTTP 200 and skips the body; otherwise it returns an empty string.
     */
    public String execute_post_cookie_string(HashMap<String, String> param, int timeOut) {
        String encodeUrl = m_szUrl;
        String resStr = "";

        HttpResponse resHttp = null;

        try {
            GenericUrl urlGet = new GenericUrl(encodeUrl);
            UrlEncodedContent postUrl = null;
            if(param!=null) postUrl = new UrlEncodedContent(param);
            m_urlConnection = makeHttpTransport(encodeUrl);
            HttpRequestFactory requestFactory = m_urlConnection.createRequestFactory();
            HttpRequest PostReq = requestFactory.buildPostRequest(urlGet, postUrl);


            PostReq.setLoggingEnabled(false);
            PostReq.setConnectTimeout(timeOut);
            PostReq.setReadTimeout(timeOut);
            setHeaderJsonCombine(PostReq);

            m_execAsync = PostReq.executeAsync();
            resHttp = m_execAsync.get();

            if (resHttp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                JSONObject jCookieJson = null;

                if(resHttp.getHeaders() != null) {
                    List<String> stringList = resHttp.getHeaders().getHeaderStringValues("Set-Cookie");

                    if (stringList != null) {
                        jCookieJson = new JSONObject();

                        for (String string : stringList) {
                            List<HttpCookie> cookies = HttpCookie.parse(string);
                            if(cookies!=null && cookies.size()>0)
                            {
                                for (HttpCookie cookie: cookies) {
                                    jCookieJson.put(cookie.getName(), cookie.getValue());
                                }
                            }
                        }
                    }

                    if(jCookieJson!=null)
                        resStr = jCookieJson.toString();
                }
            }
        } catch (Exception e) {
            // Do Nothing
        } finally {
            if (resHttp != null) {
                try {
                    resHttp.disconnect();
                } catch (IOException e) {

                }
            }
            // The transport shutdown below runs even when the request was cancelled or threw, so
            // each call leaves no open transport behind unless shutdown itself fails.
            m_execAsync = null;
            if (m_urlConnection != null) {
                try {
                    m_urlConnection.shutdown();
                    m_urlConnection = null;
                } catch (IOException e) {

                }
            }
        }
        return resStr;
    }

}
