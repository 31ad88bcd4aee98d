/*
 * Axis-aligned rectangle with a centre-distance overlap test, plus two static helpers that keep
 * one UTF string as record 1 of the RMS store "/data.db". Each helper opens and closes the store
 * per call, and reports failure by returning false or null.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 简单矩形辅助类，并提供基于本地 RMS 的存档读写
 */
public class Rect {

    /**
     * 设置游戏矩形的位置
     *
     * @param x 矩形的横坐标
     * @param y 矩形的纵坐标
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * 判断两个矩形是否重叠
     *
     * @param rect1 矩形1
     * @param rect2 矩形2
     * @return 如果不重叠则返回 false
     * 如果重叠则返回 true
     */
    public static boolean intersects(Rect rect1, Rect rect2) {
        if (rect1 == null || rect2 == null) {
            return false;
        }
        // Rectangles overlap when their centres are strictly closer than the summed half-widths
        // and half-heights, so rectangles that only touch do not count. For example, (0,0,10,10)
        // and (10,0,10,10) have a centre gap of 10 and a half-sum of 10, so the result is false.
        // Halves use integer division, so odd sizes round down.
        if (Math.abs(rect1.centerX() - rect2.centerX()) < rect1.width / 2 + rect2.width / 2
                && Math.abs(rect1.centerY() - rect2.centerY()) < rect2.height / 2 + rect1.height / 2) {
            return true;
        } else {
            return false;
        }
    }
	/**
	 * 获取矩形的横坐标的中心点
	 * @return 矩形横坐标的中心点
	 */
    private int centerX() {
        return x + width / 2;
    }

    /**
     * 获取矩形纵坐标的中心点
     *
     * @return 矩形纵坐标的中心点
     */
    private int centerY() {
        return y + height / 2;
    }

    /**
     * 矩形的横坐标
     */
    public int x;

    /**
     * 矩形的纵坐标
     */
    public int y;

    /**
     * 矩形的宽
     */
    public int width;

    /**
     * 矩形的高
     */
    public int height;

    /**
     * 构造方法，设置矩形的位置与大小
     */
    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect() {
    }


	public static boolean saveString(String data) {
        RecordStore rn = null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            // writeUTF prefixes the byte length, which loadString's readUTF relies on.
            out.writeUTF(data);
            byte[] b = bo.toByteArray();
            // The store is created if missing; an existing record 1 is overwritten, and an empty
            // store gets its first record through addRecord.
            rn = RecordStore.openRecordStore("/data.db", true);
            if (rn.getNumRecords() > 0) {
                rn.setRecord(1, b, 0, b.length);
            } else {
                rn.addRecord(b, 0, b.length);
            }
            rn.closeRecordStore();
            rn = null;
            return true;
        } catch (Exception e) {
            // Any failure, whether encoding or store access, closes the store if it was opened and
            // returns false.
            try {
                if (rn != null) {
                    rn.closeRecordStore();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            e.printStackTrace();
            return false;
        }
    }

    public static String loadString() {
        RecordStore rn = null;
        try {
            rn = RecordStore.openRecordStore("/data.db", true);
            String str = null;
            // An empty store returns null, the same as a failure.
            if (rn.getNumRecords() > 0) {
                byte[] data = rn.getRecord(1);
                ByteArrayInputStream bi = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(bi);
                str = in.readUTF();
            }
            rn.closeRecordStore();
            rn = null;
            return str;
        } catch (Exception e) {
            try {
                if (rn != null) {
                    rn.closeRecordStore();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            return null;
        }
    }
}
