package com.taptap.sdk.core;

import android.content.Context;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;

/**
 * Stand-in for the TapTap SDK entry point: init keeps the options.
 */
public class TapTapSdk {
    private static TapTapSdkOptions options;
    private static TapTapComplianceOptions complianceOptions;

    public static void init(Context context, TapTapSdkOptions sdkOptions, TapTapComplianceOptions compliance) {
        options = sdkOptions;
        complianceOptions = compliance;
    }

    public static TapTapSdkOptions getOptions() {
        return options;
    }
}
