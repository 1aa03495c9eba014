/*
 * Unity host activity that lets the Unity side call payments, rewarded-video ads, local
 * notifications and small utilities, and reports outcomes back with UnitySendMessage to the
 * GlobalPay and GlobalAD objects. Google Play billing starts in onCreate and accepts purchases
 * only after onBillingInitialized sets readyToPurchase. Purchase results come back through the
 * IBillingHandler callbacks. Rewarded videos follow RequestTTAD, then IsTTADLoaded, then ShowTTAD:
 * mTTADLoaded is set when the video is cached and cleared when it closes. Alipay runs on a worker
 * thread and hands its result map to mHandler on the main thread, while WeChat pay only sends the
 * request through the api registered in onCreate.
 */
package com.ElsaLix.MineLegendary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.meituan.android.walle.WalleChannelReader;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HDActivity extends UnityPlayerActivity implements BillingProcessor.IBillingHandler {
    /**
     * Set to this activity in onCreate; ChannelName and the debug ad toasts rely on it, so they
     * must not run before onCreate.
     */
    Context mContext = null;

    //穿山甲相关
    TTRewardVideoAd mTTRewardAD;
    TTAdNative mTTAdNative;
    /**
     * True only between onRewardVideoCached and onAdClose; it gates both new requests and showing,
     * so each successful load allows one show.
     */
    boolean mTTADLoaded = false;
    /**
     * Bound to the main looper, so ShowTTAD runs the show call on the UI thread whatever thread
     * invokes it.
     */
    private Handler mTTADHandler = new Handler(Looper.getMainLooper());

    private BillingProcessor bp;
    /**
     * Set by onBillingInitialized; until then GooglePay and GooglePayList return without
     * contacting the billing service.
     */
    private boolean readyToPurchase = false;

    //微信接口
    private IWXAPI api;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            String resultInfo = payResult.getResult(); // 同步返回需要验证的信息
            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                // 支付成功
                UnityPlayer.UnitySendMessage("GlobalPay", "PayCallback", "0");
            } else {
                // 其他状态值则为支付失败
                UnityPlayer.UnitySendMessage("GlobalPay", "PayCallback", "");
            }
        }
    };

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        mContext = this;
        // initialize() connects to the billing service asynchronously; onBillingInitialized or
        // onBillingError reports the outcome later.
        bp = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
        bp.initialize();

        //微信注册
        api = WXAPIFactory.createWXAPI(this, HDStatic.APP_ID);
        // Registers the same APP_ID that PayWX puts into every PayReq; isWXInstalled also uses
        // this api, so both depend on onCreate having run.
        api.registerApp(HDStatic.APP_ID);

        //穿山甲初始化
        TTAdManager manager = TTAdManagerHolder.get();
        TTAdManagerHolder.get().requestPermissionIfNecessary(this);
        // The loader gets the application context rather than the activity; the activity is passed
        // only when showing, in ShowTTADMain.
        mTTAdNative = manager.createAdNative(getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor sees the purchase flow's result first; only results it does not
        // claim reach the default handling.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String message) {
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        // Unity receives the response data, signature and product id joined by '~', e.g.
        // "{…}~abc==~gem1", so a receiver splitting on '~' gets three fields.
        UnityPlayer.UnitySendMessage("GlobalPay", "PayGoogleCallback", details.purchaseInfo.responseData + "~" + details.purchaseInfo.signature + "~" + details.purchaseInfo.purchaseData.productId);
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
        // Every billing error, whatever its code, reaches Unity as the same empty string; the code
        // and throwable are not passed on.
        UnityPlayer.UnitySendMessage("GlobalPay", "PayGoogleCallback", "");
    }

    @Override
    public void onBillingInitialized() {
        readyToPurchase = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing service connection opened by initialize() in onCreate.
        if (bp != null)
            bp.release();
    }

    @Override
    public void onBackPressed() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The Unity player is quit on the UI thread before the default back handling
                // finishes the activity.
                mUnityPlayer.quit();
            }
        });

        super.onBackPressed();
    }

    /*保存图片*/
    public void savePng(Activity activity, final String FileName) {
        // Delegates to HDStatic.savePng, which does the decoding and writing on the activity's UI
        // thread.
        HDStatic.savePng(activity, FileName);
    }

    public static void copyTextToClipboard(Activity activity, String content) throws Exception {
        // The calling thread gets a looper if it has none, so the clipboard service is fetched on
        // a thread that has one.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("data", content));
    }

    //开机到现在的时间，单位秒
    public static int elapsedRealtime() {
        // Milliseconds since boot, counting deep sleep, truncated to whole seconds: 3,725,400 ms
        // gives 3725.
        return (int) (SystemClock.elapsedRealtime() / 1000);
    }

    public static void addLocalNotication(Activity activity, String content, int inSeconds) {
        /* 启动时间 */
        long startTime = System.currentTimeMillis();
        // The trigger is wall-clock time, so an inSeconds of 3600 fires one hour after this call;
        // RTC_WAKEUP wakes the device for it.
        startTime = startTime + (inSeconds * 1000);
        // 启动推送通知的Service
        Intent intent = new Intent(activity, RemindActionService.class);
        // RemindActionService reads these two extras as the notification title and text; the title
        // is the app label from getAppName.
        intent.putExtra("title", getAppName(activity));
        intent.putExtra("contentText", content);

        // Request code 0 and the same service component make every call share one PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in the newest title and text, and set() on it replaces any
        // alarm still pending, so only one reminder is scheduled at a time.
        PendingIntent pi = PendingIntent.getService(activity, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // 设置启动闹钟
        AlarmManager am = (AlarmManager) activity
                .getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, startTime, pi);

    }

    public static void clearLocalNotication(Activity activity, String content) {
        // 推送通知的Service
        Intent intent = new Intent(activity, RemindActionService.class);
        intent.putExtra("title", getAppName(activity));
        intent.putExtra("contentText", content);
        // Built the same way as in addLocalNotication so that cancel() matches it; extras are not
        // part of that match, so content does not change which alarm is removed.
        PendingIntent pi = PendingIntent.getService(activity, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // 取消闹钟
        AlarmManager am = (AlarmManager) activity
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);

        NotificationManager mNotificationManager = (NotificationManager) activity
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, including one already shown by
        // RemindActionService.
        mNotificationManager.cancelAll();
    }

    //获取App的名称
    public static String getAppName(Context context) {

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // The name comes from the label's resource id; on NameNotFoundException the method
            // logs and returns null, which addLocalNotication would then put in as the title.
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isWXInstalled() {
        return api.isWXAppInstalled();
    }

    public void BackButton(String title, String message, String btn1, String btn2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HDActivity.this.finish();
                // Finishing and then calling System.exit ends the whole process; the negative
                // button has no listener, so it only dismisses the dialog.
                System.exit(0);
            }
        });
        builder.setNegativeButton(btn2, null);
        builder.show();
    }

    public String ChannelName() {
        // Reads the channel Walle embedded in the APK and falls back to "Android_Google" when none
        // is present, the same default App passes to Umeng.
        return WalleChannelReader.getChannel(mContext, "Android_Google");
    }

    public void RequestTTAD() {
        // A request is skipped while a cached video is waiting; the flag resets only in onAdClose,
        // after the previous video has been closed.
        if (mTTADLoaded) return;
        String rewardName = "金币";
        int rewardAmount = 3;
        String codeId = "YOUR_TT_REWARD_CODE_ID";

        //创建广告请求参数
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1080, 1920)
                .setRewardName(rewardName) //奖励的名称
                .setRewardAmount(rewardAmount)  //奖励的数量
                .setUserID("")//用户id
                .setOrientation(1) //期望视频的播放方向：竖屏
                .build();
        //请求广告，调用激励视频异步请求接口
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // Load errors show as a toast only when TTAdManagerHolder.isDebug is set; Unity
                // gets no message and mTTADLoaded stays false.
                if (TTAdManagerHolder.isDebug)
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                if (TTAdManagerHolder.isDebug)
                    UnityPlayer.UnitySendMessage("GlobalAD", "TTADCallMessage", "rewardVideoAd loaded");
                // The ad is stored here, but ShowTTADMain uses it only after onRewardVideoCached
                // has set mTTADLoaded.
                mTTRewardAD = ad;
                mTTRewardAD.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        if (TTAdManagerHolder.isDebug)
                            UnityPlayer.UnitySendMessage("GlobalAD", "TTADCallMessage", "rewardVideoAd show");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        if (TTAdManagerHolder.isDebug)
                            UnityPlayer.UnitySendMessage("GlobalAD", "TTADCallMessage", "rewardVideoAd bar click");
                    }

                    @Override
                    public void onAdClose() {
                        if (TTAdManagerHolder.isDebug)
                            UnityPlayer.UnitySendMessage("GlobalAD", "TTADCallMessage", "rewardVideoAd close");
                        // Clearing the flag lets RequestTTAD load the next video and makes
                        // ShowTTADMain ignore this finished one.
                        mTTADLoaded = false;
                    }

                    @Override
                    public void onVideoComplete() {
                        if (TTAdManagerHolder.isDebug)
                            UnityPlayer.UnitySendMessage("GlobalAD", "TTADCallMessage", "rewardVideoAd complete");
                    }

                    @Override
                    public void onVideoError() {
                        if (TTAdManagerHolder.isDebug)
                            UnityPlayer.UnitySendMessage("GlobalAD", "TTADCallMessage", "rewardVideoAd error");
                    }


                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                        //奖励验证回调
                        if (TTAdManagerHolder.isDebug)
                            UnityPlayer.UnitySendMessage("GlobalAD", "TTADCallMessage", "rewardVideoAd Verify");
                        // Only a verified reward sends "0" to TTADCallBack; a failed verification
                        // sends nothing apart from the debug message.
                        if (rewardVerify)
                            UnityPlayer.UnitySendMessage("GlobalAD", "TTADCallBack", "0");         //success
                    }
                });
                // Download events for advertised apps are received, but every handler is empty.
                mTTRewardAD.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {

                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {

                    }
                });
            }


            @Override
            public void onRewardVideoCached() {
                if (TTAdManagerHolder.isDebug)
                    UnityPlayer.UnitySendMessage("GlobalAD", "TTADCallMessage", "rewardVideoAd video cached");
                // A load counts as usable only once the video is cached, and that is the state
                // IsTTADLoaded reports to Unity.
                mTTADLoaded = true;
            }
        });
    }

    public void ShowTTAD() {
        // Posting to the main-looper handler lets the show run on the UI thread even when the
        // caller is another thread.
        mTTADHandler.post(new Runnable() {
            @Override
            public void run() {
                ShowTTADMain();
            }
        });
    }

    void ShowTTADMain() {
        // Does nothing when no cached video is waiting, so callers learn of that only through
        // IsTTADLoaded.
        if (!mTTADLoaded) return;
        mTTRewardAD.showRewardVideoAd(HDActivity.this);
    }

    public boolean IsTTADLoaded() {
        return mTTADLoaded;
    }

    public void GooglePay(String goodsId) {
        // Each guard returns without a callback, so Unity hears nothing if billing is not
        // initialized, unavailable, or lacks one-time purchases.
        if (!readyToPurchase) return;

        if (!BillingProcessor.isIabServiceAvailable(this)) {
            return;
        }

        if (!bp.isOneTimePurchaseSupported()) {
            return;
        }

        // The outcome arrives later in onProductPurchased or onBillingError.
        bp.purchase(this, goodsId);
    }

    public void GooglePayOver(String purchaseToken) {
        // Passes the string from Unity straight to consumePurchase, so that a consumed one-time
        // product can be bought again.
        bp.consumePurchase(purchaseToken);
    }

    //这里的参数和返回值都是Unity的格式
    public String GooglePayList(String goodsIdList) {
        if (!readyToPurchase) return "";

        if (!BillingProcessor.isIabServiceAvailable(this)) {
            return "";
        }

        // Ids arrive joined by '-', so "gem1-gem2" queries gem1 and gem2.
        String[] goodsIdArray = goodsIdList.split("-");
        ArrayList<String> goodsIdArrayList = new ArrayList<String>();
        for (int i = 0; i < goodsIdArray.length; i++)
            goodsIdArrayList.add(goodsIdArray[i]);

        //查询订单详情
        List<SkuDetails> purchases = bp.getPurchaseListingDetails(goodsIdArrayList);
        // A failed query returns the same empty string as the not-ready cases.
        if (purchases == null) return "";
        //返回支付列表，name-priceText-productId 这一串，每条记录用~分隔
        String ret = "";
        for (int i = 0; i < purchases.size(); i++) {
            // A '~' goes before every record except the first; two products give something like
            // "name-$0.99-gem1~name-$4.99-gem2", with the literal word name at the start of each
            // record.
            if (ret != "") ret = ret + "~";
            SkuDetails info = purchases.get(i);
            ret = ret + "name-" + info.priceText + "-" + info.productId;
        }
        return ret;
    }

    public void PayWX(String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String sign) {
        PayReq req = new PayReq();
        req.appId = HDStatic.APP_ID;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.packageValue = packageValue;
        req.sign = sign;

        // sendReq only hands the order to WeChat; nothing in this class reports the payment result
        // to Unity.
        api.sendReq(req);
    }

    public void PayALI(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(HDActivity.this);
                // payV2 blocks until the Alipay flow ends, so it runs on its own thread; the
                // result map is then handed to mHandler.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());
                Message msg = new Message();
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // Each call starts a new thread for one payment.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

}
