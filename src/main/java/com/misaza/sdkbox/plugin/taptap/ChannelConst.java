/*
 * Source-only annotation type used as a holder for the channel name constant.
 */
package com.misaza.sdkbox.plugin.taptap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ChannelConst {
    @Retention(RetentionPolicy.SOURCE)
    public @interface CONFIG {
        String CHANNEL_NAME = "tap";
    }
}
