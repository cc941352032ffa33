/*
 * Builds command frames for the device and hands them to the YimiService instance. Each built
 * frame starts with 0xaa and a command byte, followed by an optional payload. sendCommand alone
 * sends the caller's bytes unchanged. Every sender goes through getService, which returns the
 * service only while XwConnection reports a connected state. Otherwise the exception is caught and
 * printed, the void senders return quietly, and the boolean senders return false. The helpers
 * share no state, so they can be called in any order.
 */
package com.pelvano.bluetooth.command;

import com.pelvano.bluetooth.connection.XwConnection;
import com.pelvano.bluetooth.entity.YimiColor;
import com.pelvano.bluetooth.service.YimiService;
import com.pelvano.bluetooth.utils.LogSDK;
import com.pelvano.bluetooth.utils.SdkUtils;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Command
 */

public class YimiCommand {
    private static final String TAG = "VB10Command";

    /**
     * Fails unless an instance exists and the link is connected. Every sender catches this, so
     * sending while disconnected does nothing beyond a stack trace.
     */
    private static YimiService getService() throws Exception {
        if (YimiService.getInstance(null) != null && XwConnection.getConnectionState() == XwConnection.STATE_CONNECTED) {
            return YimiService.getInstance(null);
        } else {
            throw new Exception();
        }
    }

    /**
     * 发送命令
     *
     * @param data 命令
     */
    public static void sendCommand(byte[] data) {
        try {
            // Passes the caller's bytes through as they are, with no 0xaa header added.
            getService().sendMessage(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除请求队列
     */
    public static void clearRequestQueue() {
        try {
            getService().clearRequestQueue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 升级
     *
     * @return 是否发送
     */
    public static boolean sendDFUMessage() {
        try {
            // True only means sendMessage returned without throwing. It does not show how the
            // device handled the request.
            getService().sendMessage(new byte[]{(byte) 0xaa, (byte) 0x07});
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 发送关机命令
     */
    public static void sendTrunOff() {
        try {
            getService().sendMessage(new byte[]{(byte) 0xaa, (byte) 0x03});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送开机命令
     */
    public static void sendTrunOn() {
        try {
            getService().sendMessage(new byte[]{(byte) 0xaa, (byte) 0x02});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送获取当前电量
     */
    public static void sendGetDeviceBattery() {
        try {
            getService().sendMessage(new byte[]{(byte) 0xaa, (byte) 0x04});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送获取当前版本号
     */
    public static void sendGetDeviceVersion() {
        try {
            getService().sendMessage(new byte[]{(byte) 0xaa, (byte) 0x06});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送获取设备使用时间
     */
    public static void sendGetDeviceUserTime() {
        try {
            getService().sendMessage(new byte[]{(byte) 0xaa, (byte) 0x08});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送设置设备UTC时间
     */
    public static void sendSetDeviceUTCTime() {
        // Whole seconds since the epoch, cast to int. putInt writes them big-endian, ByteBuffer's
        // default order, at bytes 2 to 5. For example, 0x01020304 gives the frame aa 09 01 02 03
        // 04 08.
        int utc = (int) (System.currentTimeMillis() / 1000);
        ByteBuffer mByteBuffer = ByteBuffer.allocate(7);
        mByteBuffer.put((byte) 0xaa);
        mByteBuffer.put((byte) 0x09);
        mByteBuffer.putInt(utc);
        mByteBuffer.put((byte) 0x08);//时区默认设置为东八区

        try {
            getService().sendMessage(mByteBuffer.array());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送设置自动开关灯时间
     *
     * @param startTime 设置开始时间 如 08 : 00
     * @param endTime   设置结束时间 如 19 : 00
     */
    public static void sendSetTheAutoLighTime(String startTime, String endTime) {
        // Only the length and the presence of a colon are checked here. Text such as "0800:"
        // passes this test and is rejected later by the parse.
        if (startTime == null || endTime == null || startTime.length() != 5 || endTime.length() != 5
                || !startTime.contains(":") || !endTime.contains(":")) {
            LogSDK.e(TAG, "the startTime or the endTime maybe wrong");
            return;
        }
        // Layout is header, command 0x0a, start hour, start minute, end hour, end minute. For
        // example, "08:00" and "19:00" give aa 0a 08 00 13 00.
        ByteBuffer mByteBuffer = ByteBuffer.allocate(6);
        mByteBuffer.put((byte) 0xaa);
        mByteBuffer.put((byte) 0x0a);
        // Both values must be "ff:ff" to send four 0xff bytes. "ff:ff" paired with a normal time
        // reaches the decimal parse below, which rejects it.
        if (startTime.equals("ff:ff") && endTime.equals("ff:ff")) {
            mByteBuffer.put((byte) 0xff);
            mByteBuffer.put((byte) 0xff);
            mByteBuffer.put((byte) 0xff);
            mByteBuffer.put((byte) 0xff);
        } else {
            // Parsing is decimal, so "08:00" gives 8 and 0. Text that is not two numbers around
            // the colon, such as "ff:ff" beside a normal time, is rejected and nothing is sent.
            try {
                // Byte.valueOf accepts any decimal from -128 to 127, so the hour and minute ranges
                // are not checked here.
                byte startHour = Byte.valueOf(startTime.substring(0, 2));
                byte startMinuter = Byte.valueOf(startTime.substring(3, 5));

                byte endHour = Byte.valueOf(endTime.substring(0, 2));
                byte endMinuter = Byte.valueOf(endTime.substring(3, 5));

                mByteBuffer.put(startHour);
                mByteBuffer.put(startMinuter);

                mByteBuffer.put(endHour);
                mByteBuffer.put(endMinuter);
            } catch (NumberFormatException e) {
                LogSDK.e(TAG, "the startTime or the endTime maybe wrong");
                return;
            }
        }
        try {
            getService().sendMessage(mByteBuffer.array());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送获取自动开关灯时间
     */
    public static void sendGetTheAutoTrunOnTime() {
        // A fixed two-byte query frame, aa 0b, with no payload.
        ByteBuffer mByteBuffer = ByteBuffer.allocate(2);
        mByteBuffer.put((byte) 0xaa);
        mByteBuffer.put((byte) 0x0b);
        try {
            getService().sendMessage(mByteBuffer.array());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送设置颜色
     *
     * @param yimiColorList        list
     * @param isNeedTrunOffInLast  isNeedTrunOffInLast
     */
    public static boolean sendSetColors(List<YimiColor> yimiColorList, boolean isNeedTrunOffInLast) {
        // Exactly seven entries are required. Null or any other size returns false and sends
        // nothing.
        if (yimiColorList != null && yimiColorList.size() == 7) {

            int TempRGB;
            ByteBuffer mByteBuffer = ByteBuffer.wrap(new byte[]{(byte) 0xaa, (byte) 0x15,
                    (byte) 0xff,//对应的idex
                    (byte) 0xff,//不需要设置的颜色默认为ff
                    (byte) 0xff,//不需要设置的颜色默认为ff
                    (byte) 0xff,//不需要设置的颜色默认为ff
                    (byte) 0xff,//不需要设置的颜色默认为ff
                    (byte) 0xff,//不需要设置的颜色默认为ff
                    (byte) 0xff,//不需要设置的颜色默认为ff
                    (byte) 0xff,//不需要设置的颜色默认为ff
                    (byte) 0xff,//不需要设置的颜色默认为ff
                    (byte) 0xff,//不需要设置的颜色默认为ff
                    (byte) 0xff,//不需要设置的颜色默认为ff
                    (byte) 0xff,//不需要设置的颜色默认为ff
                    (byte) 0xff,//不需要设置的颜色默认为ff
                    (byte) 0xff,//不需要设置的颜色默认为ff
                    (byte) 0xff,//不需要设置的颜色默认为ff
                    (byte) 0xff,//不需要设置的颜色默认为ff
                    (byte) 0xff//不需要设置的颜色默认为ff
            });
            mByteBuffer.mark();
            // Colours are then written as consecutive shorts, so the first one overwrites the byte
            // at index 2. Seven colours plus the off entry fill bytes 2 to 17, and byte 18 stays
            // 0xff. Any slot left unwritten keeps its 0xff filler.
            mByteBuffer.position(2);//从第三个字节开始依次写入颜色

            LogSDK.e("BluetoothGatt", SdkUtils.byteArrayToHexString(mByteBuffer.array()));
            for (int i = 0; i < yimiColorList.size(); i++) {
                TempRGB = yimiColorList.get(i).RGB;
                LogSDK.e(TAG, "INDEX = " + i + " RGB = " + TempRGB);
                // Each 0–255 channel is scaled down to 0–10 and truncated, and the result is
                // stored back into the caller's list entries. For example, 0xFF8000 gives R = 255
                // / 25.5 = 10, G = 128 / 25.5 = 5, B = 0.
                yimiColorList.get(i).R = (int) (((TempRGB >> 16) & 0xff) / 25.5);
                yimiColorList.get(i).G = (int) (((TempRGB >> 8) & 0xff) / 25.5);
                yimiColorList.get(i).B = (int) ((TempRGB & 0xff) / 25.5);
                //转回原来使用的时候需要乘以25.5

                LogSDK.e("BluetoothGatt", "-R = " + yimiColorList.get(i).R + " - G-=" + yimiColorList.get(i).G + " - B = " + yimiColorList.get(i).B);
                // An entry is skipped when all three scaled channels are 0 or its flag is 0. A
                // channel below 26 scales to 0. A skipped entry leaves no gap, because the next
                // accepted colour takes the following slot.
                if (yimiColorList.get(i).R != 0 || yimiColorList.get(i).G != 0 || yimiColorList.get(i).B != 0) {
                    if (yimiColorList.get(i).flag != 0x00) {

                        int RGB = 0;
                        // Each channel keeps only its low four bits, which is enough for the
                        // scaled range 0–10. For example, R = 10, G = 5, B = 0 packs to 0x0A50,
                        // written as the bytes 0a 50.
                        RGB = (RGB | ((yimiColorList.get(i).R & 0xf) << 8));
                        RGB = (RGB | ((yimiColorList.get(i).G & 0xf) << 4));
                        RGB = (RGB | (yimiColorList.get(i).B & 0xf));
                        mByteBuffer.putShort((short) RGB);
                    }
                }


            }

            if (isNeedTrunOffInLast) {
                // The off entry is appended straight after the last accepted colour, not at a
                // fixed slot.
                mByteBuffer.putShort((short) 0x0000);//RGB 为0 表示关闭
            }

            LogSDK.e("BluetoothGatt", "--" + SdkUtils.byteArrayToHexString(mByteBuffer.array()));
            try {
                // The whole 19-byte array is sent, including any unused 0xff filler after the last
                // written entry.
                getService().sendMessage(mByteBuffer.array());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * 发送当前颜色
     */
    public static void sendCurrentColor(byte index) {
        // The frame is aa 12 followed by the caller's index byte, with no range check on the
        // index.
        ByteBuffer mByteBuffer = ByteBuffer.allocate(3);
        mByteBuffer.put((byte) 0xaa);
        mByteBuffer.put((byte) 0x12);
        mByteBuffer.put(index);
        try {
            getService().sendMessage(mByteBuffer.array());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送获取当前跳变颜色
     */
    public static void sendGetTheAutoJumpColors() {
        ByteBuffer mByteBuffer = ByteBuffer.allocate(2);
        mByteBuffer.put((byte) 0xaa);
        mByteBuffer.put((byte) 0x0d);
        try {
            getService().sendMessage(mByteBuffer.array());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送自定义颜色
     */
    public static void sendColor() {
        // Takes no arguments and always sends the same six bytes: aa 11 07 07 07 07.
        ByteBuffer mByteBuffer = ByteBuffer.allocate(6);
        mByteBuffer.put((byte) 0xaa);
        mByteBuffer.put((byte) 0x11);
        mByteBuffer.put((byte) 7);

        mByteBuffer.put((byte) 7);
        mByteBuffer.put((byte) 7);
        mByteBuffer.put((byte) 7);

        try {
            getService().sendMessage(mByteBuffer.array());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送恢复默认设置
     */
    public static void sendSetTheDefaultSetting() {
        // A fixed two-byte frame, aa 14, with no payload.
        ByteBuffer mByteBuffer = ByteBuffer.allocate(2);
        mByteBuffer.put((byte) 0xaa);
        mByteBuffer.put((byte) 0x14);
        try {
            getService().sendMessage(mByteBuffer.array());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
