/*
 * Holds one signed-in user's channel identity, tokens and age-related limits, and turns them into
 * a JSON string. SdkStorageProvider keeps a single instance and updates it in place through
 * copyFrom, so anyone holding that instance sees later logins. The sandbox flag and the aak limit
 * fields are written to JSON only when set, while aakAgeRange is always written and stays -1 until
 * a setter changes it.
 */
package com.misaza.sdkbox.core.sdkbox;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalUser {
    private String channel;
    private String unionId;
    private String uid;
    private String accessToken;
    private String sessionToken;
    private String objectId;
    private boolean isAuthenticated;
    private boolean aakRestricted;
    private int aakUserLimit;
    private int aakPaymentLimit;
    /**
     * Starts at -1, and toJson writes it even then, so readers get -1 rather than a missing key.
     */
    private int aakAgeRange = -1;

    private boolean sandbox;

    public int getAakAgeRange() {
        return aakAgeRange;
    }

    public int getAakPaymentLimit() {
        return aakPaymentLimit;
    }

    public int getAakUserLimit() {
        return aakUserLimit;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getChannel() {
        return channel;
    }

    public String getObjectId() {
        return objectId;
    }

    private String openId = null;

    public String getOpenId() {
        return openId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getUid() {
        return uid;
    }

    public String getUnionId() {
        return unionId;
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    public boolean isAakRestricted() {
        return aakRestricted;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    /**
     * Only channel is checked: a user counts as valid when channel is non-null and non-empty,
     * whatever its tokens or ids hold.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(channel);
    }

    /**
     * Copies every field except objectId, which keeps this instance's value. The limit fields are
     * copied only when the incoming user is restricted, because aakRestricted has already been
     * overwritten on the line before. An unrestricted copy therefore leaves the old limits in
     * place.
     */
    public void copyFrom(LocalUser other) {
        this.channel = other.channel;
        this.openId = other.openId;
        this.unionId = other.unionId;
        this.accessToken = other.accessToken;
        this.sessionToken = other.sessionToken;
        this.isAuthenticated = other.isAuthenticated;
        this.aakRestricted = other.aakRestricted;
        if (aakRestricted) {
            this.aakUserLimit = other.aakUserLimit;
            this.aakPaymentLimit = other.aakPaymentLimit;
        }
        this.aakAgeRange = other.aakAgeRange;
        this.sandbox = other.sandbox;
        this.uid = other.uid;
    }

    public void setAakAgeRange(int aakAgeRange) {
        this.aakAgeRange = aakAgeRange;
    }

    public void setAakPaymentLimit(int aakPaymentLimit) {
        this.aakPaymentLimit = aakPaymentLimit;
    }

    public void setAakRestricted(boolean aakRestricted) {
        this.aakRestricted = aakRestricted;
    }

    public void setAakUserLimit(int aakUserLimit) {
        this.aakUserLimit = aakUserLimit;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAuthenticated(boolean authenticated) {
        isAuthenticated = authenticated;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setSandbox(boolean sandbox) {
        this.sandbox = sandbox;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    /**
     * Keys whose string value is null end up absent, because org.json's put with a null value
     * removes the key. For example, a user with only channel set yields just channel,
     * isAuthenticated and aakAgeRange.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("channel", channel);
            json.put("openId", openId);
            json.put("unionId", unionId);

            json.put("accessToken", accessToken);
            json.put("sessionToken", sessionToken);

            json.put("isAuthenticated", isAuthenticated);

            // The three aak keys appear together and only for restricted users, so a missing
            // aakRestricted means false.
            if (aakRestricted) {
                json.put("aakRestricted", aakRestricted);
                json.put("aakUserLimit", aakUserLimit);
                json.put("aakPaymentLimit", aakPaymentLimit);
            }
            if (uid != null) {
                json.put("uid", uid);
            }
            if (sandbox) {
                json.put("sandbox", true);
            }
            json.put("aakAgeRange", aakAgeRange);
        } catch (JSONException e) {
        }

        // A JSONException stops filling partway, and the keys added before it are still returned.
        return json.toString();
    }

    @Override
    public String toString() {
        String json = this.toJson();
        return json != null ? json : super.toString();
    }

}
