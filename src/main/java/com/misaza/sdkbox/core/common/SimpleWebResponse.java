/*
 * Captures an HttpURLConnection's status code and full body at construction, so the connection can
 * be closed right after. Statuses below 400 read the input stream and others the error stream, and
 * the bytes are kept both raw and as UTF-8 text. A failure while reading leaves body and raw bytes
 * null, the status at 400 and the exception stored, which SimpleWebRequest uses to choose
 * onFailure.
 */
package com.misaza.sdkbox.core.common;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleWebResponse {
    private String body;
    private String error = "";
    private Exception innerException = null;
    private byte[] rawBody;
    private int responseCode;

    public SimpleWebResponse(HttpURLConnection connection) {
        handleResponse(connection);
    }

    /**
     * getResponseCode has to run first because getRaw picks the stream from responseCode.
     */
    private void handleResponse(HttpURLConnection connection) {
        try {
            responseCode = connection.getResponseCode();
            rawBody = getRaw(connection);
            body = new String(rawBody, StandardCharsets.UTF_8);
        } catch (Exception e) {
            body = null;
            rawBody = null;
            responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
            this.innerException = e;
            this.error = "http response parse fail";
        }
    }

    /**
     * Returns an empty object for a null or empty body, and also for text that is not a JSON
     * object. In the second case it sets the error message, so callers can tell the two apart.
     */
    public JSONObject asJson() {
        if (TextUtils.isEmpty(body)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(body.trim());
        } catch (JSONException e) {
            this.error = "body is not a valid json object";
            return new JSONObject();
        }
    }

    public String getBody() {
        return body;
    }

    public String getErrorMessage() {
        return error;
    }

    public Exception getException() {
        return innerException;
    }

    public byte[] getRaw() {
        return rawBody;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Only status 200 counts; 201 or 204 returns false.
     */
    public boolean isSuccessful() {
        return responseCode == HttpURLConnection.HTTP_OK;
    }

    private byte[] getRaw(HttpURLConnection connection) throws IOException {
        // Error statuses carry their body on the error stream; it is null when there is none.
        InputStream is = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
        if (is == null) {
            return new byte[0];
        }
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        // Copies the stream in 16 KB chunks until read returns -1.
        final int bufferSize = 16384;
        final byte[] buffer = new byte[bufferSize];
        while (true) {
            int read = is.read(buffer, 0, bufferSize);
            if (read == -1) {
                break;
            }
            bao.write(buffer, 0, read);
        }
        bao.flush();
        return bao.toByteArray();
    }
}
