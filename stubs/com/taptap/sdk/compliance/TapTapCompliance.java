package com.taptap.sdk.compliance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.compliance.bean.CheckPaymentResult;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the TapTap compliance (anti-addiction) service, not rebuilt here. startup answers
 * 500 for an adult unless a test's own call set another code and age range; payments pass unless a
 * test set a limit.
 */
public class TapTapCompliance {
    private static TapTapComplianceCallback callback;
    private static int nextCode = 500;
    private static int nextAgeRange = 18;
    private static int ageRange = -1;
    private static String accessToken;
    private static int paymentLimit = Integer.MAX_VALUE;
    private static final List<Integer> checkedAmounts = new ArrayList<>();
    private static final List<Integer> submittedAmounts = new ArrayList<>();

    /**
     * For tests: the code and age range the next startups answer with.
     */
    public static void answerStartup(int code, int ageRangeValue) {
        nextCode = code;
        nextAgeRange = ageRangeValue;
    }

    /**
     * For tests: the largest amount a minor may pay.
     */
    public static void setPaymentLimit(int limit) {
        paymentLimit = limit;
    }

    public static List<Integer> getCheckedAmounts() {
        return checkedAmounts;
    }

    public static List<Integer> getSubmittedAmounts() {
        return submittedAmounts;
    }

    public static void registerComplianceCallback(TapTapComplianceCallback complianceCallback) {
        callback = complianceCallback;
    }

    public static void startup(Activity activity, String userIdentifier) {
        accessToken = UUID.randomUUID().toString();
        int code = nextCode;
        int range = nextAgeRange;
        new Handler(Looper.getMainLooper()).post(() -> {
            ageRange = range;
            if (callback != null) {
                callback.onComplianceResult(code, new HashMap<String, Object>());
            }
        });
    }

    public static int getAgeRange() {
        return ageRange;
    }

    public static String getCurrentAccessToken() {
        return accessToken;
    }

    public static void exit() {
        accessToken = null;
        ageRange = -1;
    }

    public static void checkPaymentLimit(Activity activity, int amount, TapTapCallback<CheckPaymentResult> resultCallback) {
        checkedAmounts.add(amount);
        boolean allowed = amount <= paymentLimit;
        new Handler(Looper.getMainLooper()).post(() -> resultCallback.onSuccess(new CheckPaymentResult(allowed)));
    }

    public static void submitPayment(int amount, TapTapCallback resultCallback) {
        submittedAmounts.add(amount);
        new Handler(Looper.getMainLooper()).post(() -> resultCallback.onSuccess(null));
    }
}
