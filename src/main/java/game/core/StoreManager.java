/*
 * Keeps a 16-byte buffer in memory and persists it as record 1 of its own record store. load fills
 * the buffer, readField and writeField touch only memory, and save writes the whole buffer back,
 * so edits are lost unless save follows.
 */
package game.core;

import javax.microedition.rms.RecordStore;

/**
 * {@code StoreManager} — 计费记录与更多游戏轮播顺序的存档，用自己的 RecordStore（不与游戏存档共用）。
 * 字段编码同 GameCanvas.readPacked/writePacked：index 的高位为起始字节，低 4 位为字节数，off 为第几个字段。
 * (1, i)--第 i 个计费点已发送的短信条数  (161, 0~2)--轮播顺序  (161, 3)--上次点击的游戏
 */
public final class StoreManager {
	private static final String STORE_NAME = "qijizhidao_fee";
	private static final int SIZE = 16;
	private static byte[] data = new byte[SIZE];

	public static void load() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			// An empty store gets one zeroed record so that setRecord(1, ...) in save has a record
			// to replace.
			if (store.getNumRecords() == 0) {
				data = new byte[SIZE];
				store.addRecord(data, 0, SIZE);
			} else {
				data = store.getRecord(1);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void save() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int readField(int index, int off) {
		int result = 0;
		int count = index & 0xF;
		int position = (index >> 4) + off * count;
		for (int i = 0; i < count && position < data.length; i++, position++) {
			// Little-endian: byte i is shifted left by 8*i; e.g. index 0x12 (start 1, 2 bytes)
			// with off 3 reads bytes 7 and 8.
			result |= (255 & data[position]) << (i << 3);
		}
		// Casting to byte or short sign-extends one- and two-byte fields, so a stored 0xFF reads
		// as -1.
		if (count <= 1) {
			return (byte) result;
		}
		if (count <= 2) {
			return (short) result;
		}
		return result;
	}

	public static void writeField(int value, int index, int off) {
		int count = index & 0xF;
		int position = (index >> 4) + off * count;
		// Bytes that would fall past the buffer end are skipped.
		for (int i = 0; i < count && position < data.length; i++, position++) {
			data[position] = (byte) (255 & value);
			value >>= 8;
		}
	}
}
