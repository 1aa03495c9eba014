// Replacement for Walle's channel reader: the channel is the "channel" key of the JSON value
// under ID 0x71777777 in the APK Signing Block, which stands just before the ZIP central directory.
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONObject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class WalleChannelReader {
    private static final int CHANNEL_ID = 0x71777777;

    public static String getChannel(Context context, String defaultChannel) {
        try (RandomAccessFile apk = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            int tailSize = (int) Math.min(apk.length(), 22 + 0xffff);
            ByteBuffer tail = read(apk, apk.length() - tailSize, tailSize);
            for (int eocd = tailSize - 22; eocd >= 0; eocd--) {
                if (tail.getInt(eocd) != 0x06054b50) continue;
                long centralDirectory = tail.getInt(eocd + 16) & 0xffffffffL;
                ByteBuffer footer = read(apk, centralDirectory - 24, 24);
                if (!"APK Sig Block 42".equals(new String(footer.array(), 8, 16, StandardCharsets.US_ASCII)))
                    return defaultChannel;
                long blockSize = footer.getLong(0);
                // The key-value pairs are read using only the size in the block's footer; Walle's
                // own reader also requires the size copy at the block's start to match it, a check
                // this stub skips.
                ByteBuffer pairs = read(apk, centralDirectory - blockSize, (int) blockSize - 24);
                while (pairs.remaining() >= 12) {
                    int next = (int) (pairs.position() + 8 + pairs.getLong());
                    if (pairs.getInt() == CHANNEL_ID) {
                        String json = new String(pairs.array(), pairs.position(), next - pairs.position(), StandardCharsets.UTF_8);
                        return new JSONObject(json).optString("channel", defaultChannel);
                    }
                    pairs.position(next);
                }
                return defaultChannel;
            }
        } catch (Exception e) {
            // no APK, or no readable block: the default stands
        }
        return defaultChannel;
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int size) throws java.io.IOException {
        byte[] bytes = new byte[size];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
