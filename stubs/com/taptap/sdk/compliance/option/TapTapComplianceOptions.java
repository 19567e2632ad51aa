/*
 * Only stores both flags and offers no getters.
 */
package com.taptap.sdk.compliance.option;

/**
 * Stand-in for the TapTap compliance options.
 */
public class TapTapComplianceOptions {
    private final boolean showSwitchAccount;
    private final boolean useAgeRange;

    public TapTapComplianceOptions(boolean showSwitchAccount, boolean useAgeRange) {
        this.showSwitchAccount = showSwitchAccount;
        this.useAgeRange = useAgeRange;
    }
}
