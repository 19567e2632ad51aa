package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * Stand-in for the TapTap sign-in service (not rebuilt): a login succeeds with a new account,
 * answered on the main looper, unless a test's own call asked for cancel or failure.
 */
public class TapTapLogin {
    public static final int ANSWER_SUCCESS = 0;
    public static final int ANSWER_CANCEL = 1;
    public static final int ANSWER_FAIL = 2;

    private static TapTapAccount currentAccount;
    private static int nextAnswer = ANSWER_SUCCESS;

    /**
     * For tests: how the next login answers.
     */
    public static void answerNextLogin(int answer) {
        nextAnswer = answer;
    }

    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        int answer = nextAnswer;
        nextAnswer = ANSWER_SUCCESS;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (answer == ANSWER_CANCEL) {
                callback.onCancel();
            } else if (answer == ANSWER_FAIL) {
                callback.onFail(new TapTapException("login failed"));
            } else {
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), "mac",
                        UUID.randomUUID().toString().replace("-", ""), "hmac-sha-1",
                        new LinkedHashSet<>(Arrays.asList(scopes)));
                currentAccount = new TapTapAccount(UUID.randomUUID().toString(), UUID.randomUUID().toString(), token);
                callback.onSuccess(currentAccount);
            }
        });
    }

    public static TapTapAccount getCurrentTapAccount() {
        return currentAccount;
    }

    public static void logout() {
        currentAccount = null;
    }
}
