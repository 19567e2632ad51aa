/*
 * Describes a login failure as a category code, a lower-level error code and a message, and can
 * render them as a JSON string.
 */
package com.misaza.sdkbox.core.sdkbox.login;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginError {
    /**
     * Values meant for code; the constructor accepts any int and does not check it against them.
     */
    public static final int LOGIN_CANCEL = 100;
    public static final int LOGIN_FAIL = 101;

    private int code;
    private int innerErrorCode;
    private String message;

    public LoginError(int code, int innerErrorCode, String message) {
        this.code = code;
        this.innerErrorCode = innerErrorCode;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public int getInnerErrorCode() {
        return innerErrorCode;
    }

    public String getMessage() {
        return message;
    }


    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        // A JSONException is swallowed, so the text returned holds whichever fields were put
        // before the error.
        try {
            jsonObject.put("code", code);
            jsonObject.put("innerErrorCode", innerErrorCode);
            jsonObject.put("message", message);
        } catch (JSONException e) {
        }

        return jsonObject.toString();
    }

    @Override
    public String toString() {
        // Uses the JSON form, falling back to Object.toString only if that text comes back null.
        String s = toJson();
        if (s != null) return s;
        return super.toString();
    }
}
