// Stand-in for the TouTiao ad SDK's constants: the interaction type of an app-download ad.
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
    public static final int INTERACTION_TYPE_DOWNLOAD = 4;
}
