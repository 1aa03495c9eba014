/*
 * Initialises the Pangle ad SDK at most once per process, remembering this in sInit, and hands out
 * the SDK's shared ad manager.
 */
package com.ElsaLix.MineLegendary;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

//穿山甲SDK：初始化一次，之后取广告管理器
public class TTAdManagerHolder {
    public static boolean isDebug = false;
    private static boolean sInit;

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context) {
        // Later calls return here, so the SDK only ever sees the first context it was given.
        if (sInit) return;
        TTAdSdk.init(context, new TTAdConfig.Builder().appId("YOUR_TT_APP_ID").build());
        sInit = true;
    }
}
