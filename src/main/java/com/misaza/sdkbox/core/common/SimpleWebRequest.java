/*
 * Builds one HTTP request through chained setters, sends it on a shared thread pool and reports
 * the outcome to a Callback from a pool thread. sendWebRequest sends PUT-marked requests down a
 * body-sending path that issues POST with rawContent and contentType. It sends GET requests down a
 * path that appends urlParameters to the URL. Both paths apply a user agent, five-second timeouts
 * and the extra headers in reqParameters, then wrap the connection in a SimpleWebResponse. The
 * setters and the worker share the instance fields without locking, so configuration has to be
 * finished before sendWebRequest.
 */
package com.misaza.sdkbox.core.common;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SimpleWebRequest {
    /**
     * Sent as User-Agent whenever userAgent is null or empty.
     */
    private final static String defaultUA = "Mozilla/5.0 (Linux; Android 13; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/76.0.3809.89 Mobile Safari/537.36";
    public static final String kHttpVerbGET = "GET";
    public static final String kHttpVerbPUT = "PUT";
    /**
     * Shared by all instances; the constructors create it lazily under the class lock, sized at
     * twice the processor count, for example 16 threads on 8 cores.
     */
    static ExecutorService executorService;

    private Callback callback;
    private String contentType = "text/plain";
    /**
     * Query string built by setUrlParameters; only the GET path reads it.
     */
    private String urlParameters;
    /**
     * Extra headers, applied after the default ones, so an entry with the same name, such as
     * Content-Type, replaces the default.
     */
    private Map<String, String> reqParameters = new HashMap<>();
    /**
     * Body bytes for the POST path; null is sent as an empty body.
     */
    private byte[] rawContent;
    private String requestMethod = kHttpVerbGET;
    private String url;
    private String userAgent;

    /**
     * Without a method argument the request is marked PUT, overriding the GET field default, so it
     * takes the body-sending path.
     */
    public SimpleWebRequest(String url) {
        synchronized (SimpleWebRequest.class) {
            if (executorService == null) {
                executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
            }
        }
        requestMethod = kHttpVerbPUT;
        this.url = url;
    }

    public SimpleWebRequest(String url, String requestMethod) {
        synchronized (SimpleWebRequest.class) {
            if (executorService == null) {
                executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
            }
        }
        this.requestMethod = requestMethod;
        this.url = url;
    }

    /**
     * Appends querystring to baseUri, dropping one leading '?' and joining with '&' when baseUri
     * already has a query: 'a?x=1' with '?y=2' gives 'a?x=1&y=2', and 'a' with 'y=2' gives
     * 'a?y=2'.
     */
    private static String combineUri(String baseUri, String querystring) {

        // A null or empty querystring returns baseUri untouched, which also guards the charAt(0)
        // calls below.
        if (TextUtils.isEmpty(querystring)) {
            return baseUri;
        }

        String result;

        if (baseUri.contains("?")) {
            String modifiedQuerystring = querystring;
            if (modifiedQuerystring.charAt(0) == '?' && modifiedQuerystring.length() > 1) {
                modifiedQuerystring = modifiedQuerystring.substring(1);
            }
            if (modifiedQuerystring.charAt(0) != '&') {
                result = baseUri + "&" + modifiedQuerystring;
            } else {
                result = baseUri + modifiedQuerystring;
            }
        } else {
            String modifiedQuerystring = querystring;
            if (modifiedQuerystring.charAt(0) == '?' && modifiedQuerystring.length() > 1) {
                modifiedQuerystring = modifiedQuerystring.substring(1);
            }
            result = baseUri + "?" + modifiedQuerystring;
        }
        return result;
    }

    public static SimpleWebRequest get(String urlPath) {
        return new SimpleWebRequest(urlPath, kHttpVerbGET);
    }

    /**
     * Joins entries as key=value pairs with '&' in map iteration order, URL-encoding only the
     * values in the given charset, so {a=1, b=x y} becomes a=1&b=x+y. Entries with a null value or
     * an empty key are skipped. The trailing '&' is removed, and an encoding failure is printed
     * and returns whatever was built so far.
     */
    private static String prepareRequestForm(Map<String, Object> form, String encode) {
        StringBuffer buffer = new StringBuffer();
        try {
            for (Map.Entry<String, Object> item : form.entrySet()) {
                if (item.getValue() == null || TextUtils.isEmpty(item.getKey())) {
                    continue;
                }
                buffer.append(item.getKey()).append("=").append(URLEncoder.encode(item.getValue().toString(), encode)).append("&");
            }
            if (buffer.length() > 0) {
                buffer.deleteCharAt(buffer.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    public static SimpleWebRequest put(String urlPath) {
        return new SimpleWebRequest(urlPath, kHttpVerbPUT);
    }

    public static SimpleWebRequest get(URL urlPath) {
        return new SimpleWebRequest(urlPath.toString(), kHttpVerbGET);
    }

    public static SimpleWebRequest put(URL urlPath) {
        return new SimpleWebRequest(urlPath.toString(), kHttpVerbPUT);
    }

    /**
     * Runs on the pool and opens the URL with urlParameters appended. It sends GET with a fixed
     * text/html Content-Type unless reqParameters overrides it, and reads the response before
     * disconnecting.
     */
    private void handleHttpGetRequest() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Timeouts are in milliseconds: 5000 for connecting and 5000 for reading.
                    int readTimeout = 5000;
                    String ua = userAgent;
                    if (TextUtils.isEmpty(ua)) {
                        ua = SimpleWebRequest.defaultUA;
                    }
                    int connectTimeout = 5000;
                    URL endpoint;
                    if (!TextUtils.isEmpty(urlParameters)) {
                        endpoint = new URL(combineUri(url, urlParameters));
                    } else {
                        endpoint = new URL(url);
                    }
                    HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
                    connection.setReadTimeout(readTimeout);
                    connection.setConnectTimeout(connectTimeout);
                    connection.setRequestProperty("User-Agent", ua);
                    connection.setRequestMethod(kHttpVerbGET);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Content-Type", "text/html;charset=UTF-8");
                    for (String item : reqParameters.keySet()) {
                        connection.setRequestProperty(item, reqParameters.get(item));
                    }
                    connection.connect();
                    // SimpleWebResponse reads the status and the whole body here, so disconnect
                    // has to come after it.
                    SimpleWebResponse response = new SimpleWebResponse(connection);
                    connection.disconnect();
                    if (callback == null) {
                        return;
                    }
                    // Any status goes to onResponse unless reading the response threw, so a 404
                    // with a readable body still arrives there; only a failed read goes to
                    // onFailure.
                    if (response.isSuccessful() || response.getException() == null) {
                        callback.onResponse(response);
                    } else {
                        callback.onFailure(response.getException());
                    }
                } catch (IOException e) {
                    if (e instanceof SocketTimeoutException) {
                        if (callback != null) {
                            callback.onFailure(e);
                            return;
                        }
                        return;
                    } else if (callback != null) {
                        callback.onFailure(e);
                    }
                } catch (Exception e2) {
                    if (callback != null) {
                        callback.onFailure(e2);
                    }
                }
            }
        };
        executorService.execute(runnable);
    }

    /**
     * Handles requests marked PUT and issues them with the POST verb, with Content-Length taken
     * from the body's byte count, so a missing body sends 0.
     */
    private void handleHttpPostRequest() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] content = rawContent;
                    if (content == null) {
                        content = new byte[0];
                    }
                    int readTimeout = 5000;
                    String ua = userAgent;
                    if (TextUtils.isEmpty(ua)) {
                        ua = SimpleWebRequest.defaultUA;
                    }
                    int connectTimeout = 5000;
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setReadTimeout(readTimeout);
                    connection.setConnectTimeout(connectTimeout);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.addRequestProperty("User-Agent", ua);
                    connection.setRequestProperty("Content-Type", contentType);
                    connection.setRequestProperty("Content-Length", String.valueOf(content.length));
                    for (String item : reqParameters.keySet()) {
                        connection.setRequestProperty(item, reqParameters.get(item));
                    }
                    connection.connect();
                    // The body is written after connect; a write failure disconnects and rethrows
                    // to the outer handler, which reports it through onFailure.
                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(content);
                    } catch (IOException e) {
                        connection.disconnect();
                        throw e;
                    }
                    SimpleWebResponse response = new SimpleWebResponse(connection);
                    connection.disconnect();
                    if (callback == null) {
                        return;
                    }
                    if (response.isSuccessful() || response.getException() == null) {
                        callback.onResponse(response);
                    } else {
                        callback.onFailure(response.getException());
                    }
                } catch (IOException e) {
                    if (e instanceof SocketTimeoutException) {
                        if (callback != null) {
                            callback.onFailure(e);
                            return;
                        }
                        return;
                    } else if (callback != null) {
                        callback.onFailure(e);
                    }
                } catch (Exception e2) {
                    if (callback != null) {
                        callback.onFailure(e2);
                    }
                }
            }
        };
        executorService.execute(runnable);
    }

    /**
     * The worker reads this field when it runs, so set it before sendWebRequest.
     */
    public SimpleWebRequest callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Queues the request on the pool and returns at once; the class lock only serialises the
     * dispatch, not the network work. A method other than PUT or GET queues nothing, and the
     * callback is never called.
     */
    public SimpleWebRequest sendWebRequest() {
        synchronized (SimpleWebRequest.class) {
            if (kHttpVerbPUT.equals(requestMethod)) {
                handleHttpPostRequest();
            } else if (kHttpVerbGET.equals(requestMethod)) {
                handleHttpGetRequest();
            }
        }
        return this;
    }

    /**
     * Replaces both body and content type; any later content setter overwrites them again.
     */
    public SimpleWebRequest setContent(byte[] data, String contentType) {
        this.rawContent = data;
        this.contentType = contentType;
        return this;
    }

    /**
     * Serialises the map as a JSON object in UTF-8; a null map sends an empty body but keeps the
     * JSON content type.
     */
    public SimpleWebRequest setJsonContent(Map<String, Object> data) {
        this.contentType = "application/json";
        if (data == null) {
            this.rawContent = new byte[0];
        } else {
            this.rawContent = (new JSONObject(data)).toString().getBytes(StandardCharsets.UTF_8);
        }
        return this;
    }

    public SimpleWebRequest setRequestProperty(String key, String value) {
        reqParameters.put(key, value);
        return this;
    }

    /**
     * Adds every entry; keys already present get the new value.
     */
    public SimpleWebRequest setRequestProperty(Map<String, String> parameters) {
        reqParameters.putAll(parameters);
        return this;
    }

    public SimpleWebRequest setTextPlainContent(String data) {
        this.contentType = "text/plain";
        if (data == null) {
            this.rawContent = new byte[0];
        } else {
            this.rawContent = data.getBytes(StandardCharsets.UTF_8);
        }
        return this;
    }

    /**
     * Builds the query with Uri.Builder, which encodes keys and values and yields a string
     * starting with '?' that combineUri strips. Values become text by concatenation, so null is
     * sent as the text null. Each call replaces any earlier query rather than merging with it.
     */
    public SimpleWebRequest setUrlParameters(Map<String, Object> argument) {
        Uri.Builder build = new Uri.Builder();
        for (String key : argument.keySet()) {
            build.appendQueryParameter(key, argument.get(key) + "");
        }
        this.urlParameters = build.toString();
        return this;
    }

    public SimpleWebRequest setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    /**
     * Encodes the map with prepareRequestForm in UTF-8; a null map sends an empty body but keeps
     * the form content type.
     */
    public SimpleWebRequest setWWWFormUrlEncodedContent(Map<String, Object> data) {
        contentType = "application/x-www-form-urlencoded";
        if (data == null) {
            this.rawContent = new byte[0];
        } else {
            String form = prepareRequestForm(data, "UTF-8");
            this.rawContent = form.getBytes(StandardCharsets.UTF_8);
        }
        return this;
    }

    /**
     * Same as the map overload, but the body is the object's own toString in UTF-8.
     */
    public SimpleWebRequest setJsonContent(JSONObject data) {
        this.contentType = "application/json";
        if (data == null) {
            this.rawContent = new byte[0];
        } else {
            this.rawContent = data.toString().getBytes(StandardCharsets.UTF_8);
        }
        return this;
    }

    /**
     * Both methods are called on a pool thread, never on the thread that called sendWebRequest.
     */
    public interface Callback {
        void onFailure(Exception e);

        void onResponse(SimpleWebResponse response);
    }
}
