/*
 * Persists one byte array per record store through MIDP RMS, always as record id 1. The slot
 * methods map index 0 to 2 onto fixed store names, while the name methods take any store name.
 * Both share currentStore, which holds whichever store was opened last. Saves and loads leave that
 * store open until closeStore is called.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * J2ME 记录存储管理器。
 * <p>
 * 封装 RecordStore 的打开、读写、关闭操作，支持三个预设存档槽位
 * 以及通过自定义名称进行存取。
 * </p>
 */
public final class RecordStorage {

    /** 预定义的存档文件名 */
    private static final String[] storeNames = new String[]{ "game1", "game4", "game3" };

    /** 当前打开的记录存储 */
    private static RecordStore currentStore;

    /** 存储数据到指定槽位。
        如果存档中尚无记录则新增，否则覆盖第一条记录 */
    public static final void saveRecord(byte[] data, int slotIndex) {
        try {
            // A slot index outside 0..2 throws ArrayIndexOutOfBoundsException, which the catch
            // turns into a RuntimeException. Opening with true creates the store when it is
            // missing.
            currentStore = RecordStore.openRecordStore(storeNames[slotIndex], true);
            if (currentStore.getNumRecords() == 0) {
                // The first record added to a new store gets id 1, which setRecord and getRecord
                // later address.
                currentStore.addRecord(data, 0, data.length);
            } else {
                currentStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A slot not written (e.g. a full store) must not pass for saved.
            throw new RuntimeException(e.toString());
        }
    }

    /** 从指定槽位读取数据。
        检查是否存在任何记录存储，读取第一条记录 */
    public static final byte[] loadRecord(int slotIndex) {
        try {
            // Opening with true creates an empty store for an unused slot. getRecord(1) then
            // throws, the catch prints the error and null is returned.
            currentStore = RecordStore.openRecordStore(storeNames[slotIndex], true);
            if (RecordStore.listRecordStores() == null) {
                System.out.println("没有记录!");
                return null;
            }
            return currentStore.getRecord(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 关闭当前记录存储。 */
    public static final void closeStore() {
        try {
            // Closes only the store opened last. Before any open, currentStore is null, and the
            // resulting exception is printed.
            currentStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 使用名称存取方式保存数据到指定名称的存档。 */
    public static final void saveRecordByName(byte[] data, String name) {
        try {
            currentStore = RecordStore.openRecordStore(name, true);
            if (currentStore.getNumRecords() == 0) {
                currentStore.addRecord(data, 0, data.length);
            } else {
                currentStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            // Unlike saveRecord, a failure here is only printed, so the caller cannot tell it
            // apart from success.
            e.printStackTrace();
        }
    }

    /** 检查指定名称的存档是否存在有效记录。
        内部辅助方法，打开并检查后自动关闭 */
    private static boolean hasRecord(String name) {
        try {
            currentStore = RecordStore.openRecordStore(name, true);
            if (currentStore.getNumRecords() == 0) {
                closeStore();
                return false;
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
            closeStore();
            return false;
        }
        closeStore();
        return true;
    }

    /** 通过名称读取数据。
        先检查是否存在有效记录，再读取第一条 */
    public static final byte[] loadRecordByName(String name) {
        try {
            // hasRecord opens and then closes the store, so it is opened again below and left
            // open.
            if (!hasRecord(name)) {
                return null;
            }
            currentStore = RecordStore.openRecordStore(name, true);
            if (RecordStore.listRecordStores() == null) {
                System.out.println("没有  记录!");
                return null;
            }
            return currentStore.getRecord(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
