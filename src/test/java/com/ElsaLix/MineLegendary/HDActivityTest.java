/*
 * Robolectric tests that start HDActivity and call its bridge methods the way the game's scripts
 * would, then check either Android shadows (alarms, notifications, clipboard, dialogs, broadcasts,
 * toasts) or the messages logged under the tag "Unity". start() must come after any shadow setup
 * that the activity reads while starting, as the billing test shows. sent, last and waitFor read
 * the Unity log in order. waitFor also polls, because the Alipay answer arrives from another
 * thread. The ad, Alipay and channel behaviour checked here comes from the classes under stubs.
 */
package com.ElsaLix.MineLegendary;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HDActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until start() runs; each test builds its own activity.
     */
    private HDActivity activity;

    /**
     * Makes AsyncTask work run inline on the caller, then takes the activity through create, start
     * and resume and drains the main looper, so anything posted during startup has run before the
     * test continues.
     */
    private void start() {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        activity = Robolectric.buildActivity(HDActivity.class).setup().get();
        idle();
    }

    /**
     * Robolectric's main looper is paused, so posted work runs only when the looper is idled; this
     * runs everything that is due now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // What reached the game's scripts through UnityPlayer.UnitySendMessage.
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        // The log is kept in order, so the list ends with the newest message; UnityPlayer.quit
        // also logs under this tag, as "quit".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    private static String last() {
        List<String> messages = sent();
        // Throws if nothing has been sent yet.
        return messages.get(messages.size() - 1);
    }

    private static void waitFor(String message) throws InterruptedException {
        // Up to 200 rounds of 10 ms, about two seconds in all, idling the looper each round so
        // that work posted from a background thread gets to run.
        for (int i = 0; i < 200 && !sent().contains(message); i++) {
            Thread.sleep(10);
            idle();
        }
        // Requires the message to be the newest one, not just present; if it never came, this
        // assert fails or last() throws.
        assertEquals(message, last());
    }

    @Test
    public void startsFromManifestWithChannelAndLabel() {
        start();
        assertTrue(app instanceof App);
        // Robolectric's APK has no channel block, so the default channel, Android_Google, reaches
        // the analytics init.
        assertTrue(ShadowLog.getLogsForTag("UMConfigure").get(0).msg.endsWith("channel Android_Google"));
        assertEquals(app.getString(R.string.app_name), HDActivity.getAppName(activity));
    }

    @Test
    public void channelComesFromSigningBlockElseDefault() throws Exception {
        start();
        assertEquals("Android_Google", activity.ChannelName());

        // The JSON is 21 bytes, so blockSize = 16 + 33 + 24 = 73. That is the first pair (8-byte
        // length, 4-byte ID, 4-byte value), the channel pair (8 + 4 + 21), then the trailing size
        // and the 16-byte magic. The file is 8 + 73 + 22 = 103 bytes once the leading size field
        // and the end record are added.
        byte[] value = "{\"channel\":\"store_b\"}".getBytes(UTF_8);
        long blockSize = (8 + 4 + 4) + (8 + 4 + value.length) + 8 + 16;
        ByteBuffer apk = ByteBuffer.allocate((int) (8 + blockSize + 22)).order(ByteOrder.LITTLE_ENDIAN);
        // a signature pair first, then the channel pair
        apk.putLong(blockSize).putLong(4 + 4).putInt(0x7109871a).putInt(0);
        apk.putLong(4 + value.length).putInt(0x71777777).put(value);
        apk.putLong(blockSize).put("APK Sig Block 42".getBytes(US_ASCII));
        // Position 81, just past the block; the record below stores this at its bytes 16 to 19 as
        // the central-directory offset, and the directory itself is empty.
        int centralDirectory = apk.position();
        // A 22-byte record: the signature, eight zero bytes, a zero directory size, the offset and
        // a zero comment length.
        apk.putInt(0x06054b50).putLong(0).putInt(0).putInt(centralDirectory).putShort((short) 0);
        File file = File.createTempFile("channel", ".apk");
        Files.write(file.toPath(), apk.array());
        // The test relies on ChannelName reading sourceDir on each call. The reader finds offset
        // 81, checks the footer at 57, skips the 16-byte first pair and parses the 21 bytes that
        // follow the second pair's ID.
        activity.getApplicationInfo().sourceDir = file.getPath();
        assertEquals("store_b", activity.ChannelName());
    }

    @Test
    public void withoutStoreNothingIsListedOrBought() {
        start();
        // Robolectric binds no billing service by default, so listing yields an empty string and
        // no purchase screen starts.
        assertEquals("", activity.GooglePayList("a-b"));
        activity.GooglePay("a");
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void storeListsBuysAndConsumes() throws Exception {
        List<String> asked = new ArrayList<>();
        String[] payload = new String[1];
        // A dynamic proxy of the billing AIDL. args[2] is its third argument: the SKU for
        // getBuyIntent and the purchase token for consumePurchase, which the asserts below rely
        // on.
        IInterface store = (IInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IInAppBillingService.class}, (proxy, method, args) -> {
            asked.add(method.getName() + " " + args[2]);
            Bundle answer = new Bundle();
            switch (method.getName()) {
                case "getSkuDetails":
                    ArrayList<String> details = new ArrayList<>();
                    for (String id : ((Bundle) args[3]).getStringArrayList("ITEM_ID_LIST"))
                        details.add("{\"productId\":\"" + id + "\",\"price\":\"$" + id.length() + "\"}");
                    answer.putStringArrayList("DETAILS_LIST", details);
                    return answer;
                case "getBuyIntent":
                    // Keeps the developer payload that the activity sent, so the purchase built
                    // below carries the same one.
                    payload[0] = (String) args[4];
                    // An empty immutable PendingIntent is enough for the activity to start an
                    // IntentSender request.
                    answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
                    return answer;
                case "getPurchases":
                    // One owned purchase, so consuming "gems" finds token-9 here.
                    answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList("{\"productId\":\"gems\",\"purchaseToken\":\"token-9\"}")));
                    return answer;
                default:
                    // Every other call, such as consumePurchase or a support check, gets 0, the
                    // billing API's OK code.
                    return 0;
            }
        });
        Binder binder = new Binder();
        // Attaching the proxy lets queryLocalInterface return it, so the binder is used in-process
        // with no Parcel traffic.
        binder.attachInterface(store, "com.android.vending.billing.IInAppBillingService");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // A bindService call with an intent equal to this action and package connects to the
        // binder above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), binder);
        ResolveInfo billing = new ResolveInfo();
        billing.serviceInfo = new ServiceInfo();
        billing.serviceInfo.packageName = "com.android.vending";
        billing.serviceInfo.name = "Billing";
        // Registers a resolvable service for the same intent, so a package-manager query for
        // billing finds one.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, billing);
        // The activity is started only now, because it makes the billing connection while
        // starting.
        start();

        // The input IDs are split on "-" and the answers are joined with "~", each written as
        // name-price-ID.
        assertEquals("name-$4-coin~name-$4-gems", activity.GooglePayList("coin-gems"));
        activity.GooglePay("coin");
        assertTrue(asked.contains("getBuyIntent coin"));
        assertTrue(shadowOf(activity).getLastIntentSenderRequest() != null);
        activity.GooglePayOver("gems");
        assertTrue(asked.contains("consumePurchase token-9"));

        // the store's answer with a signature that the licence key does not verify is refused
        String purchase = "{\"productId\":\"coin\",\"developerPayload\":\"" + payload[0] + "\",\"purchaseToken\":\"token-1\"}";
        activity.onActivityResult(32459, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
        assertEquals("GlobalPay.PayGoogleCallback()", last());
        // Calling the purchase listener directly skips that check; the callback then carries the
        // data, the signature and the product ID joined by "~".
        activity.onProductPurchased("coin", new TransactionDetails(new PurchaseInfo(purchase, "c2ln")));
        assertEquals("GlobalPay.PayGoogleCallback(" + purchase + "~c2ln~coin)", last());
    }

    @Test
    public void wechatPayGoesToSdk() {
        start();
        // Robolectric has no WeChat app installed; PayWX is only checked not to throw.
        assertFalse(activity.isWXInstalled());
        activity.PayWX("partner", "prepay", "nonce", "1412000000", "Sign=WXPay", "sign");
    }

    @Implements(PayTask.class)
    public static class PaidPayTask {
        @Implementation
        public Map<String, String> payV2(String orderInfo, boolean showLoading) {
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", "9000");
            return result;
        }
    }

    @Test
    public void alipayUnpaidAnswersEmpty() throws Exception {
        start();
        activity.PayALI("app_id=1&biz_content=2");
        // The PayTask under stubs answers unpaid, which gives an empty argument; waitFor is needed
        // because PayALI gets that answer off the main thread.
        waitFor("GlobalPay.PayCallback()");
    }

    @Test
    @Config(shadows = PaidPayTask.class, instrumentedPackages = "com.alipay.sdk")
    public void alipayPaidAnswersZero() throws Exception {
        start();
        activity.PayALI("app_id=1&biz_content=2");
        // Status 9000 becomes the argument 0.
        waitFor("GlobalPay.PayCallback(0)");
    }

    @Test
    public void rewardVideoShowsOnlyOnceLoaded() throws Exception {
        start();
        // Before any ad has loaded, showing sends nothing.
        activity.ShowTTAD();
        idle();
        assertTrue(sent().isEmpty());
        activity.RequestTTAD();
        // The ad loads synchronously in this setup, so it is ready without idling.
        assertTrue(activity.IsTTADLoaded());
        activity.ShowTTAD();
        idle();
        // One completed and verified view gives exactly one TTADCallBack(0), and the ad counts as
        // no longer loaded once it has been shown.
        assertEquals(1, Collections.frequency(sent(), "GlobalAD.TTADCallBack(0)"));
        assertFalse(activity.IsTTADLoaded());

        activity.RequestTTAD();
        // Reads the listener that the activity set on the newly loaded ad, in order to play a view
        // whose reward is not verified.
        Field field = TTRewardVideoAd.class.getDeclaredField("listener");
        field.setAccessible(true);
        TTRewardVideoAd.RewardAdInteractionListener listener = (TTRewardVideoAd.RewardAdInteractionListener) field.get(activity.mTTRewardAD);
        listener.onVideoComplete();
        listener.onRewardVerify(false, 3, "金币");
        listener.onAdClose();
        // An unverified reward adds no TTADCallBack(0), so the count stays at one.
        assertEquals(1, Collections.frequency(sent(), "GlobalAD.TTADCallBack(0)"));
    }

    @Test
    public void notificationIsScheduledPostedAndCleared() {
        start();
        long now = System.currentTimeMillis();
        // The delay is in seconds: 60 puts the alarm about 60000 ms ahead, checked to within a
        // second.
        HDActivity.addLocalNotication(activity, "come back", 60);
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(now + 60000, alarm.getTriggerAtMs(), 1000);
        // The alarm's PendingIntent holds the text as its contentText extra.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("come back", intent.getStringExtra("contentText"));

        // Delivers that intent straight to RemindActionService instead of firing the alarm.
        Robolectric.buildService(RemindActionService.class, intent).create().startCommand(0, 1);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The reminder is posted under notification ID 0 and titled with the app name.
        Notification posted = shadowOf(notifications).getNotification(0);
        assertEquals(HDActivity.getAppName(activity), posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("come back", posted.extras.getString(Notification.EXTRA_TEXT));

        // Clearing by the same text cancels both the pending alarm and the posted notification.
        HDActivity.clearLocalNotication(activity, "come back");
        assertNull(alarms.getNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savesPhotoAsJpgInCameraFolder() throws Exception {
        start();
        File root = Environment.getExternalStorageDirectory();
        // savePng reads its source PNG from this folder under external storage.
        File png = new File(root, "Android/data/com.ztgame.snake/files/shot.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File jpg = new File(root, "DCIM/Camera/shot.jpg");
        activity.savePng(activity, "shot");
        // Without the DCIM/Camera folder nothing is written and no toast shows; savePng does not
        // create the folder.
        assertFalse(jpg.exists());
        assertNull(ShadowToast.getTextOfLatestToast());

        jpg.getParentFile().mkdirs();
        // A missing source PNG also writes nothing.
        activity.savePng(activity, "absent");
        assertFalse(new File(root, "DCIM/Camera/absent.jpg").exists());
        activity.savePng(activity, "shot");
        assertTrue(jpg.length() > 0);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // A successful save asks the media scanner to index the JPEG and shows a toast.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals("照片已保存到相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copiesToClipboardAndTellsUptime() throws Exception {
        start();
        HDActivity.copyTextToClipboard(activity, "invite-42");
        assertEquals("invite-42", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // elapsedRealtime counts whole seconds; idling the paused looper for five seconds moves
        // the clock forward by exactly 5.
        int before = HDActivity.elapsedRealtime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(before + 5, HDActivity.elapsedRealtime());
    }

    @Test
    public void exitDialogNoKeepsPlayingAndBackQuits() {
        start();
        activity.BackButton("Exit", "Leave the game?", "Yes", "No");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit", shadowOf(dialog).getTitle().toString());
        assertEquals("Leave the game?", shadowOf(dialog).getMessage().toString());
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The negative button only dismisses the dialog, and the activity keeps running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Back quits the player, which logs "quit", and finishes the activity.
        activity.onBackPressed();
        idle();
        assertEquals("quit", last());
        assertTrue(activity.isFinishing());
    }
}
