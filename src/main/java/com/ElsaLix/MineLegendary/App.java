/*
 * Application start-up that initializes Umeng analytics with the channel Walle reads from the APK,
 * then initializes the ad SDK holder.
 */
package com.ElsaLix.MineLegendary;

import android.app.Application;

import com.meituan.android.walle.WalleChannelReader;
import com.umeng.commonsdk.UMConfigure;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        UMConfigure.init(this,"YOUR_UMENG_APP_KEY",WalleChannelReader.getChannel(this,"Android_Google"), UMConfigure.DEVICE_TYPE_PHONE,"");

        //穿山甲SDK初始化
        TTAdManagerHolder.init(this);
    }
}
