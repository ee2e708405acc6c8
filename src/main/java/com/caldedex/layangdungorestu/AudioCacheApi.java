package com.caldedex.layangdungorestu;

/**
 * What a bound caller can ask of the audio cache.
 */
public interface AudioCacheApi {

    /**
     * Told of each change of an item's status.
     */
    interface StatusListener {
        void onStatusChanged(String from, CacheItem.ItemStatus status);
    }

    String getCachePath();

    boolean downloadItem(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    void setItemStatus(String key, CacheItem.ItemStatus status);

    void setItemInt(String key, int id);

    void updateItem(String key, int id, CacheItem.ItemStatus status);

    void setItemFlag(String key, boolean value);

    CacheItem getItem(String key);

    boolean isReady(String key);

    String getFilePath(String key);

    String getFileName(String key);
}
