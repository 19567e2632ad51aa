/*
 * Ad plugin that does nothing on creation, reports channel name "none" and returns itself as its
 * plugin.
 */
package com.misaza.sdkbox.plugin;

import com.misaza.sdkbox.core.sdkbox.IAdSdkPlugin;
import com.misaza.sdkbox.core.sdkbox.SdkChannelPlugin;

public class EmptyAdSdkPlugin extends SdkChannelPlugin implements IAdSdkPlugin {
    @Override
    public void onCreate() {

    }

    @Override
    public String getChannelName() {
        return "none";
    }

    @Override
    public SdkChannelPlugin asPlugin() {
        return this;
    }
}
