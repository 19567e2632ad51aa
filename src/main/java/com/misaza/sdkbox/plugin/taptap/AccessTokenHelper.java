/*
 * Serializes a TapTap login access token into a JSON string with snake_case keys and a
 * space-separated scope list.
 */
package com.misaza.sdkbox.plugin.taptap;

import com.taptap.sdk.login.AccessToken;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessTokenHelper {
    public static String toJson(AccessToken token){
        JSONObject object  = new JSONObject();

        // A JSONException is printed, and the object built so far is still returned.
        try {
            object.put("kid",token.getKid());
            object.put("token_type",token.getTokenType());
            object.put("mac_key",token.getMacKey());
            object.put("mac_algorithm",token.getMacAlgorithm());

            Set<String> scopes =  token.getScopes();
            object.put("scope",convertSetToString(scopes));
        }catch (JSONException e){
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Joins with single spaces and trims the trailing one, e.g. {basic, public} gives "basic
     * public" in set iteration order; null or empty gives an empty string.
     */
    public static String convertSetToString(Set<String> set){
        StringBuilder builder = new StringBuilder();
        if(set !=null&&!set.isEmpty()){
            for(String s:set){
                builder.append(s).append(" ");
            }
        }
        return builder.toString().trim();
    }
}
