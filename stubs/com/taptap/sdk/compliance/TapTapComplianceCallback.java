package com.taptap.sdk.compliance;

import java.util.Map;

/**
 * Stand-in for the TapTap compliance result callback.
 */
public interface TapTapComplianceCallback {
    void onComplianceResult(int code, Map<String, ?> extra);
}
