/*
 * Marks an ad plugin, which exposes itself as a SdkChannelPlugin for initialization.
 */
package com.misaza.sdkbox.core.sdkbox;

public interface IAdSdkPlugin {
    SdkChannelPlugin asPlugin();
}
