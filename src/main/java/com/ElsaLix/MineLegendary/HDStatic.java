/*
 * Copies a game picture into the photo gallery. On the UI thread it decodes a PNG from a fixed app
 * files folder on external storage, re-encodes it as a JPEG at quality 100 in DCIM/Camera, asks
 * the media scanner to index it and shows a toast. For a FileName of "shot1" it reads shot1.png
 * and writes DCIM/Camera/shot1.jpg.
 */
package com.ElsaLix.MineLegendary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class HDStatic {
    public static String APP_ID = "YOUR_WECHAT_APP_ID";
    public static String ALI_ID = "YOUR_ALIPAY_APP_ID";

    /*保存图片*/
    public static Activity _activity;
    public static void savePng(Activity activity, final String FileName) {
        _activity = activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap bm = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/Android/data/com.ztgame.snake/files/" + FileName + ".png");
                // A missing or undecodable PNG ends the save with no message.
                if (bm == null) return;
                File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera", FileName + ".jpg");
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    Log.w("cat", e.toString());
                    // If the JPEG file cannot be created, the save stops here without a toast.
                    return;
                }
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                try {
                    out.flush();
                } catch (IOException e) {
                    Log.w("cat", e.toString());
                }
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w("cat", e.toString());
                }
                bm.recycle();
                //发送广播通知更新相册
                _activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/DCIM/Camera/" + FileName + ".jpg")));

                Toast.makeText(_activity, "照片已保存到相册", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
