package com.caldedex.layangdungorestu;

/**
 * One entry of the audio cache: where its file is, whether the file is cached, and its status.
 */
public class CacheItem {

    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean cached;
    public ItemStatus status = ItemStatus.READY;
    /**
     * A number the caller keeps with the item, e.g. its position in a list.
     */
    public int id;

    /**
     * @return an item that is in no map
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
